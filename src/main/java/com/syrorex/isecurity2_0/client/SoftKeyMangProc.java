/*
 * Sends software-key management requests to a server: RSA key pair generation, listing keys,
 * deleting a key, and wrapping or unwrapping a key value. Each method borrows a ClientConnection
 * from ClientEnv, adds its byte parameters in call order, runs one ISecurityAPI operation, reads
 * results by 1-based index and returns the connection in a finally block. The constructor,
 * openSession and closeSession keep no session state.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

/** iSecurity S/W Key Handle
 */
public class SoftKeyMangProc {
	public SoftKeyMangProc(String loginID,String loginPassword) throws ISecurityException {

	}

	public void openSession(String loginId,String loginPassword) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

		} catch (Exception ex) {
			throw new ISecurityException(ex.toString());
		} finally {
			// Runs on success or failure; conn is still null here if getConnection threw.
			ClientEnv.returnConnection(conn);
		}
	}

	public void closeSession() throws ISecurityException {

	}

	public void genSoftwareRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey)
			throws ISecurityException {
		// Defaults to an extractable key pair.
		genSoftwareRSAKeyPair(privateKey, publicKey, true);
	}

	public void genSoftwareRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey,
			boolean extractable) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(privateKey.getBytes());
			conn.addBytes(publicKey.getBytes());
			// The flag travels as the text bytes of "true" or "false".
			conn.addBytes(String.valueOf(extractable).getBytes());
			conn.execute(ISecurityAPI.OP_SOFT_KEY_GEN_RSA_KEYPAIR);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	public KeyInfo[] getSoftwareKeyList() throws ISecurityException {
		KeyInfo[] keyInfo = null;
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.execute(ISecurityAPI.OP_SOFT_KEY_GET_KEYLIST);

			// With zero results keyInfo stays null, the loop below does not run, and the method
			// returns null rather than an empty array.
			if (conn.getResultCount() > 0) {
				keyInfo = new KeyInfo[conn.getResultCount()];
			}
			for (int i = 0; i < conn.getResultCount(); i++) {
				// Result indices start at 1, so entry i reads index i + 1; three results read
				// indices 1, 2 and 3.
				keyInfo[i] = new KeyInfo(conn.getBytes(i + 1));
			}
		} finally {
			ClientEnv.returnConnection(conn);
		}
		return keyInfo;
	}

	public void deleteSoftwareKey(KeyInfo keyInfo) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(keyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_SOFT_KEY_DELETE_KEY);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	public byte[] wrapKey(byte[] keyvalue, String algorithm, KeyInfo wrapedKeyInfo)
			throws ISecurityException {

		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(keyvalue);
			conn.addBytes(algorithm.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_SOFT_KEY_WRAP_KEY);
			// The wrapped key is the first result, read before the finally block returns the
			// connection.
			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}

	}

	public void unWrapKey(byte[] encryptedWrapingKey, String algorithm,
			String keyLabel, byte[] wrapedValue) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(encryptedWrapingKey);
			conn.addBytes(algorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(wrapedValue);
			// No result is read back; only a thrown ISecurityException signals a failure.
			conn.execute(ISecurityAPI.OP_SOFT_KEY_UNWRAP_KEY);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}
}
