/*
 * Reads and changes the remote service's log level and checks that the service answers. Each call
 * borrows a connection from ClientEnv and returns it in finally, but only if one was obtained.
 * Both log-level calls use OP_LOGLEVEL, with a first parameter of "GET" or "SET" choosing the
 * action.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

public class ServiceMangProc {
	public static final String LOG_LV_DEBUG = "DEBUG";
	public static final String LOG_LV_INFO = "INFO";
	public static final String LOG_LV_WARN = "WARN";
	public static final String LOG_LV_ERROR = "ERROR";
	public static final String LOG_LV_FATAL = "FATAL";
	private static final String LOG_LVGET = "GET";
	private static final String LOG_LVSET = "SET";

	public void setServerLogLevel(String logLevel) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			// Starts from an empty parameter list so the action word is the first parameter the
			// service reads.
			conn.clearParameters();
			conn.addBytes(LOG_LVSET.getBytes());
			conn.addBytes(logLevel.getBytes());
			conn.execute(ISecurityAPI.OP_LOGLEVEL);
		} finally {
			if (conn != null)
				ClientEnv.returnConnection(conn);
		}
	}

	public String getServerLogLevel() throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.clearParameters();
			conn.addBytes(LOG_LVGET.getBytes());
			conn.execute(ISecurityAPI.OP_LOGLEVEL);

			return new String(conn.getBytes(1));
		} finally {
			if (conn != null)
				ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Sends OP_HELLO with no parameters. Any failure, including an ISecurityException, is rethrown
	 * as a new ISecurityException carrying only the message text.
	 */
	public void handShake() throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			conn.execute(ISecurityAPI.OP_HELLO);
		} catch (Exception ex) {
			throw new ISecurityException(ex.getMessage());
		} finally {
			if (conn != null)
				ClientEnv.returnConnection(conn);
		}
	}
}
