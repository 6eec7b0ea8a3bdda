/*
 * Adapts the Log interface to a log4j Category named after the instance. The file name argument is
 * not used, so where output goes and which levels pass depend on log4j's own configuration.
 */
package com.syrorex.isecurity2_0.client.util;

import com.syrorex.isecurity2_0.ISecurityException;

import org.apache.log4j.Category;

public class Log4jWrapper extends Log {

	Category LOG = null;

	
	public Log4jWrapper(String sLogFile, String sInstance) {
		
		LOG = Category.getInstance(sInstance);
	}

	/**
	 * The String variants join the function name and message with ", " into a single message.
	 */
	@Override
	public void debug(String funcName, String logmsg) {
		LOG.debug(funcName + ", " + logmsg);
	}

	/**
	 * The Throwable variants pass the function name as the message and the throwable separately,
	 * so log4j prints the stack trace.
	 */
	@Override
	public void debug(String funcName, Throwable logmsg) {
		LOG.debug(funcName, logmsg);
	}

	@Override
	public void info(String funcName, String logmsg) {
		LOG.info(funcName + ", " + logmsg);
	}

	@Override
	public void info(String funcName, Throwable logmsg) {
		LOG.info(funcName, logmsg);
	}

	@Override
	public void error(String funcName, String logmsg) {
		LOG.error(funcName + ", " + logmsg);
	}

	@Override
	public void error(String funcName, Throwable logmsg) {
		LOG.error(funcName, logmsg);
	}

	
	@Override
	public void warn(String funcName, String logmsg) {
		LOG.warn(funcName + ", " + logmsg);
	}

	@Override
	public void warn(String funcName, Throwable logmsg) {
		LOG.warn(funcName, logmsg);
	}

	@Override
	public void fatal(String funcName, String logmsg) {
		LOG.fatal(funcName + ", " + logmsg);
	}

	@Override
	public void fatal(String funcName, Throwable logmsg) {
		LOG.fatal(funcName, logmsg);
	}

	/**
	 * Always throws, so the level cannot be changed through this backend.
	 */
	public void modifyLogLevel(String sLogLevel) throws ISecurityException {
		throw new ISecurityException("change log level in log4j 1.1.1 does not support");
	}
}
