/*
 * Decrypts a PKCS7 digital envelope remotely: the Base64 envelope and encryption certificate are
 * decoded to bytes, sent to the security server over a connection borrowed from ClientEnv, and the
 * plaintext it returns is handed back as a String.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

/**
 * 实现PKCS7数字信封解密
 */
public class PKCS7EnvelopedProc {
	/**
	 * 私钥解密数字信封
	 *
	 * @param envelopedData
	 *            待解密的数字信封包.
	 * @param encryptCert
	 *            用于加密密钥对称密钥的加密证书.
	 * @return 数据明文.
	 * @exception ISecurityException
	 */
	public String decodeEnvelopedData(String envelopedData, String encryptCert) throws ISecurityException {
		String dataContent = null;
		ClientConnection connSecServer = null;
		try {
			connSecServer = ClientEnv.getConnection();
			// The envelope is added before the certificate; the server request receives them in
			// this order.
			connSecServer.addBytes(Base64.decode(envelopedData));
			connSecServer.addBytes(Base64.decode(encryptCert));
			connSecServer.execute(ISecurityAPI.OP_PKCS7_DECODE_ENVELOPED);
			// Result slot 1 holds the plaintext bytes, decoded with the platform default charset.
			dataContent = new String(connSecServer.getBytes(1));
		} finally {
			// Runs even when getConnection or execute throws, so conn may still be null here.
			ClientEnv.returnConnection(connSecServer);
		}

		return dataContent;
	}
}
