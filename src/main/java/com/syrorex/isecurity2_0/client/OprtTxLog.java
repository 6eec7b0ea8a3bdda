/*
 * Sends operation log records to the server through a pooled ClientConnection: a timestamp, the
 * data content, the signer certificate, a Base64 signature value, a status flag, the operation
 * type and the transaction id. The public write and writeFEDI methods differ only in the operation
 * code they pass on. With throwErr true the record is sent on the caller's thread and failures
 * reach the caller; with throwErr false a TxLogThread sends it in the background and failures are
 * only printed.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *交易記錄
 */
public class OprtTxLog {
	/**
	 * One shared formatter gives the timestamp for every log record, including the records written
	 * from background threads; SimpleDateFormat is not thread-safe, so each use holds its lock.
	 */
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	public static void write(byte[] dataContent, String signerCert, String signValueB64, boolean procStts,
			String oprtType, String transId) throws ISecurityException {
		// Defaults throwErr to true, so the caller waits for the send and sees any failure.
		write(dataContent, signerCert, signValueB64, procStts, oprtType, transId, true);
	}

	public static void write(byte[] dataContent, String signerCert, String signValueB64, boolean procStts,
			String oprtType, String transId, boolean throwErr) throws ISecurityException {
		if (throwErr)
			write(dataContent, signerCert, signValueB64, procStts, oprtType, transId,
					ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
		else {
			// The caller returns at once and never learns whether the record was stored.
			TxLogThread txLog = new TxLogThread(dataContent, signerCert, signValueB64, procStts, oprtType, transId,
					ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
			txLog.start();
		}
	}

	//通用電子發票
	public static void writeFEDI(byte[] dataContent, String signerCert, String signValueB64, boolean procStts,
			String oprtType, String transId) throws ISecurityException {
		writeFEDI(dataContent, signerCert, signValueB64, procStts, oprtType, transId, true);
	}

	//通用電子發票
	public static void writeFEDI(byte[] dataContent, String signerCert, String signValueB64, boolean procStts,
			String oprtType, String transId, boolean throwErr) throws ISecurityException {
		if (throwErr)
			write(dataContent, signerCert, signValueB64, procStts, oprtType, transId,
					ISecurityAPI.OP_FEDI_CERTDB_INSERT_ISEC_OPRT);
		else {
			TxLogThread txLog = new TxLogThread(dataContent, signerCert, signValueB64, procStts, oprtType, transId,
					ISecurityAPI.OP_FEDI_CERTDB_INSERT_ISEC_OPRT);
			txLog.start();
		}
	}

	private static void write(byte[] dataContent, String signerCert, String signValueB64, boolean procStts,
			String oprtType, String transId, int txType) throws ISecurityException {
		String now_dttm;
		synchronized (sdf) {
			// The timestamp is taken when the send runs, so for a background write it is the
			// thread's run time, not the time of the original call.
			now_dttm = sdf.format(new Date());
		}
		// A successful procStts is sent as "0" and a failed one as "1".
		String stts = procStts ? "0" : "1";
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			conn.addBytes(now_dttm.getBytes());
			conn.addBytes(dataContent);
			// A null certificate is sent as an empty parameter. The other string arguments are not
			// checked, so a null there raises a NullPointerException, which the Throwable branch
			// below wraps.
			if (signerCert == null)
				signerCert = "";
			conn.addBytes(signerCert.getBytes());
			conn.addBytes(signValueB64.getBytes());
			conn.addBytes(stts.getBytes());
			conn.addBytes(oprtType.getBytes());
			conn.addBytes(transId.getBytes());
			conn.execute(txType);

		} catch (ISecurityException err) {
			System.out.println("isecurity write tx log ISecurityException:" + err);
			throw err;
		} catch (Throwable err) {
			err.printStackTrace();
			System.out.println("isecurity write tx log err:" + err);
			throw new ISecurityException("write txlog err:" + err.getMessage());
		} finally {
			// Runs after success and after both failure branches.
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Holds references to the caller's arguments, not copies, so changes the caller makes to
	 * dataContent before the thread runs are what gets sent.
	 */
	private static class TxLogThread extends Thread {
		byte[] dataContent;
		String signerCert;
		String signValueB64;
		boolean procStts;
		String oprtType;
		String transId;
		int txType;

		TxLogThread(byte[] dataContent, String signerCert, String signValueB64, boolean procStts, String oprtType,
				String transId, int txType) {
			this.dataContent = dataContent;
			this.signerCert = signerCert;
			this.signValueB64 = signValueB64;
			this.procStts = procStts;
			this.oprtType = oprtType;
			this.transId = transId;
			this.txType = txType;
		}

		@Override
		public void run() {
			try {
				// run cannot throw checked exceptions, so every failure here ends as a printed
				// message and is lost to the caller.
				OprtTxLog.write(dataContent, signerCert, signValueB64, procStts, oprtType, transId, txType);
			} catch (Throwable err) {
				System.out.println("isecurity write log err:" + err.getMessage());
			}
		}
	}
}
