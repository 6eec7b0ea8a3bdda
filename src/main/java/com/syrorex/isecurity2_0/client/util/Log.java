/*
 * Common logging interface with a factory that picks the backend. The static initializer selects
 * HTLog when the isec2api bundle, or the file named by its system.directory.set key, provides
 * log.file.path. Otherwise getLog tries the log4j wrapper and switches to HTLog for good if that
 * fails.
 */
package com.syrorex.isecurity2_0.client.util;

import com.syrorex.isecurity2_0.ISecurityException;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public abstract class Log {

	/**
	 * Once true it stays true, so later getLog calls skip log4j.
	 */
	private static boolean isUseHTLog = false;

	private static String logFileNameGap = "-";

	public static Log getLog(String sLogFile, String sInstance) {
		if (isUseHTLog)
			return new HTLog(sLogFile, sInstance);
		
		try{
			return new Log4jWrapper(sLogFile, sInstance);
		}catch(Throwable th){
			isUseHTLog = true;
			return new HTLog(sLogFile, sInstance);
		}
	} // end of getLog()

	public abstract void debug(String funcName, String logmsg);

	public abstract void debug(String funcName, Throwable logmsg);

	public abstract void info(String funcName, String logmsg);

	public abstract void info(String funcName, Throwable logmsg);

	public abstract void error(String funcName, String logmsg);

	public abstract void error(String funcName, Throwable logmsg);

	public abstract void warn(String funcName, String logmsg);

	public abstract void warn(String funcName, Throwable logmsg);

	public abstract void fatal(String funcName, String logmsg);

	public abstract void fatal(String funcName, Throwable logmsg);

	public abstract void modifyLogLevel(String sLogLevel) throws ISecurityException;

	/**
	 * Read from the same bundle key as HTLog's value but stored separately; HTLog declares its own
	 * static method with this name.
	 */
	public static String getLogFileNameGap() {
		return logFileNameGap;
	}

	static {
		ResourceBundle bundle = null;
		try {
			try {
				bundle = ResourceBundle.getBundle("isec2api");
				FileInputStream fis = new FileInputStream(bundle
						.getString("system.directory.set"));
				try {
					bundle = new PropertyResourceBundle(fis);
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				bundle = ResourceBundle.getBundle("isec2api");
			}
			// Only checks that the key exists. A missing key throws and leaves isUseHTLog false,
			// so log4j is tried.
			bundle.getString("log.file.path");
			try {
				logFileNameGap = bundle.getString("log.file.name.gap").trim();
			} catch (Exception ex) {
			}

			isUseHTLog = true;
			System.err.println("use HTLog");
		} catch (Exception ex) {
			
		}
	}
}
