/*
 * Writes timestamped log lines to a per-day file, configured once from the isec2api resource
 * bundle when the class loads. The static initializer fills the shared settings: the on/off
 * switch, directory, name gap, console echo and level. The constructor then builds the file prefix
 * and checks that the file can be opened. Each public level method checks the switch and the
 * threshold and hands off to writeLog, which formats the line and appends it under a lock shared
 * by all instances. An unknown level name or a failed open check turns logging off for every
 * instance.
 */
package com.syrorex.isecurity2_0.client.util;

import com.syrorex.isecurity2_0.ISecurityException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class HTLog extends Log {

	/**
	 * Threshold compared with the DEBUG..FATAL constants: a message is written when logLevel is at
	 * most its own level, so 3 (WARN) keeps WARN, ERROR and FATAL. It stays 0 if never set, which
	 * lets every level through.
	 */
	private static int logLevel = 0;

	/**
	 * Global switch shared by all instances. Only the static initializer sets it true; setLogLevel
	 * or a failed constructor check clears it, and nothing sets it back.
	 */
	private static boolean writeLog = false;

	/**
	 * Directory plus the caller's file name, without the date suffix that getLogFile adds.
	 */
	private String m_sLogFile = "";

	private String m_sInstance = "";

	private static boolean systemOutDebug = false;

	private static String logFilePath = "";

	/**
	 * Separator used both before the date and between its year, month and day parts.
	 */
	private static String logFileNameGap = "-";

	/**
	 * Prints the stack trace into an in-memory buffer so it is written as one block, starting on a
	 * new line after the header.
	 */
	private void writeLog(String type, String funcName, Throwable err) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos, true);
		err.printStackTrace(pw);
		writeLog(type, funcName, "\n" + new String(baos.toByteArray()));
	}

	private void writeLog(String type, String funcName, String logmsg) {
		// Five-letter names get no padding while INFO and WARN get an extra tab, so the message
		// columns line up.
		if (type.length() <= 4)
			type = type + "\t";
		BufferedWriter bw = null;
		String outStr = "";
		// The lock is static, so writes from different instances, possibly to the same file, do
		// not interleave.
		synchronized (lock) {
			try {
				String strDay = getTimeByFormat("yyyy-MM-dd HH:mm:ss,SSS");

				outStr = strDay + " :: " + type + "\t" + Thread.currentThread()
						+ "[" + m_sInstance + "] " + funcName + "() -> "
						+ logmsg + "\n";

				// Opened in append mode and closed on every call, so a new day's file is used as
				// soon as the date changes.
				bw = new BufferedWriter(new FileWriter(getLogFile(), true));

				// Echoes to the console only when the threshold is exactly DEBUG and log.systemOut
				// was "1".
				if (logLevel == DEBUG && systemOutDebug)
					System.out.print(outStr);

				bw.write(outStr);
				bw.flush();
			} catch (IOException ioe) {
				// If the file cannot be opened or written, the line goes to standard output
				// instead.
				System.out.println(outStr);
			} finally {
				try {
					if (bw != null)
						bw.close();
				} catch (Exception e) {
				}
			}

		}
	} // end of writeLog()

	public final void info(String funcName, String logmsg) {
		// Every level method follows this pattern: the global switch first, then the threshold.
		if (!writeLog)
			return;
		if (logLevel <= INFO)
			writeLog("INFO", funcName, logmsg);
	}

	public final void debug(String funcName, String logmsg) {
		if (!writeLog)
			return;

		if (logLevel <= DEBUG)
			writeLog("DEBUG", funcName, logmsg);
	}

	public final void debug(String funcName, Throwable logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= DEBUG)
			writeLog("DEBUG", funcName, logmsg);

	}

	public final void error(String funcName, String logmsg) {
		if (!writeLog)
			return;

		if (logLevel <= ERROR)
			writeLog("ERROR", funcName, logmsg);

	}

	public final void error(String funcName, Throwable logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= ERROR)
			writeLog("ERROR", funcName, logmsg);

	}

	public final void warn(String funcName, String logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= WARN)
			writeLog("WARN", funcName, logmsg);

	}

	public final void warn(String funcName, Throwable logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= WARN)
			writeLog("WARN", funcName, logmsg);

	}

	public final void fatal(String funcName, String logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= FATAL)
			writeLog("FATAL", funcName, logmsg);
	}

	public final void fatal(String funcName, Throwable logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= FATAL)
			writeLog("FATAL", funcName, logmsg);
	}

	public static final String getTimeByFormat(String sDateFormat) {
		Date day = new Date();
		// A new formatter per call, because SimpleDateFormat instances must not be shared between
		// threads.
		DateFormat DaytoStrFmt = new SimpleDateFormat(sDateFormat);
		return new String(DaytoStrFmt.format(day));
	}

	public String getCurrentTime() {
		Date day = new Date();
		DateFormat DaytoStrFmt = new SimpleDateFormat("yyyyMMddHHmmss");
		return new String(DaytoStrFmt.format(day));
	}

	public static String getLogFileNameGap() {
		return logFileNameGap;
	}

	/**
	 * Example: prefix "dir/app" with gap "_" gives "dir/app_yyyy_MM_dd.log" with today's date
	 * filled in.
	 */
	private final String getLogFile() {
		return m_sLogFile + logFileNameGap
				+ getTimeByFormat("yyyy" + logFileNameGap + "MM" +logFileNameGap+"dd")
				+ ".log";
	}

	/**
	 * Does nothing when logging is already off, leaving the prefix empty. Otherwise it opens the
	 * file once for append so an unwritable path is caught here.
	 */
	public HTLog(String sLogFile, String sInstance) {
		if (!writeLog)
			return;
		m_sLogFile = logFilePath + "/" + sLogFile;
		m_sInstance = sInstance;

		try {
			BufferedWriter bw = new BufferedWriter(
					new FileWriter(getLogFile(), true));

			bw.close();
		} catch (Exception ex) {
			// Because the switch is static, one failed open silences every HTLog instance.
			writeLog = false;
		}
	} // end of Log constructor

	public static void main(String args[]) {
		HTLog LOG = new HTLog("log", "LOG");
		try {
			LOG.debug("main", "Start of main()");

			LOG.info("main", "Just testing a log message with priority set to INFO");

			LOG.warn("main", "Just testing a log message with priority set to WARN");

			LOG.error("main", "Just testing a log message with priority set to ERROR");

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@Override
	public void info(String funcName, Throwable logmsg) {
		if (!writeLog)
			return;
		if (logLevel <= INFO)
			writeLog("INFO", funcName, logmsg);
	}

	/**
	 * Checks the name against the five levels first, so an unknown name throws here instead of
	 * reaching setLogLevel, which would switch logging off.
	 */
	public void modifyLogLevel(String sLogLevel) throws ISecurityException {
		boolean doEx = true;
		if ("DEBUG".equalsIgnoreCase(sLogLevel)) {
			doEx = false;
		} else if ("INFO".equalsIgnoreCase(sLogLevel)) {
			doEx = false;
		} else if ("WARN".equalsIgnoreCase(sLogLevel)) {
			doEx = false;
		} else if ("ERROR".equalsIgnoreCase(sLogLevel)) {
			doEx = false;
		} else if ("FATAL".equalsIgnoreCase(sLogLevel)) {
			doEx = false;
		}
		if (doEx)
			throw new ISecurityException("unknow level name: " + sLogLevel);

		setLogLevel(sLogLevel);
	}

	/**
	 * Matching is case-insensitive. Any other name, including null, turns logging off rather than
	 * leaving the level unchanged.
	 */
	private static void setLogLevel(String sLogLevel) {
		if ("DEBUG".equalsIgnoreCase(sLogLevel)) {
			logLevel = DEBUG;
		} else if ("INFO".equalsIgnoreCase(sLogLevel)) {
			logLevel = INFO;
		} else if ("WARN".equalsIgnoreCase(sLogLevel)) {
			logLevel = WARN;
		} else if ("ERROR".equalsIgnoreCase(sLogLevel)) {
			logLevel = ERROR;
		} else if ("FATAL".equalsIgnoreCase(sLogLevel)) {
			logLevel = FATAL;
		} else
			writeLog = false;
	}

	final static int DEBUG = 1;

	final static int INFO = 2;

	final static int WARN = 3;

	final static int ERROR = 4;

	final static int FATAL = 5;

	private static Object lock = new Object();
	static {
		// Prefers a properties file whose path is given by system.directory.set in the classpath
		// bundle; if that key or file is missing, it falls back to the classpath bundle itself.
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

			// Set before the required keys are read. A missing log.file.path or log.level jumps to
			// the outer catch, which clears it again.
			writeLog = true;
			logFilePath = bundle.getString("log.file.path").trim();

			// The gap and console echo keys are optional and keep their defaults when absent.
			try {
				logFileNameGap = bundle.getString("log.file.name.gap").trim();
			} catch (Exception ex) {
			}
			try {
				systemOutDebug = bundle.getString("log.systemOut").trim().equals("1")?true:false;
			} catch (Exception ex) {
			}

			String sLogLevel = bundle.getString("log.level");
			setLogLevel(sLogLevel);
		} catch (Exception ex) {
			writeLog = false;
			System.err.println("i-Security log is disable");
		}
	}
}
