package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityCertInfo;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

/**
 * <p>
 * class 名稱: CertInfo<br>
 * 功能說明: 取出 Certificate 格式的 Bean<br>
 * 該Class 繼承 ISecurityCertInfo，主要功能就是取得X500 Certificate 的內容<br>
 * </p>
 */
public class CertInfo extends ISecurityCertInfo {

	public CertInfo() {
	}

	/**
	 * method 名稱: CertInfo<br>
	 * 功能說明: 由伺服器解析憑證，取出 Certificate 格式的 Bean<br>
	 * <p>
	 * 
	 * <pre>
	 * 使用範例說明
	 *
	 *       example:
	 *         CertInfo CertInfo_o = null; 
	 *         CertInfo_o = new CertInfo(certificate) ;  
	 *         return CertInfo_o ; 
	 *      
	 * </pre>
	 * </p>
	 * 
	 * @param certificate
	 *            憑證的 byte-stream 資料
	 * @see com.syrorex.isecurity2_0.client.CertInfo
	 */

	public CertInfo(byte[] certificate) throws ISecurityException {
		if (certificate == null) {
			throw new ISecurityDataNotFoundException("certificate not set !");
		}
		// The connection is declared outside the try so the finally block can hand it back even
		// when getConnection or execute throws; returnConnection may then receive null.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(certificate);
			conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT);
			// The server reply is read from slot 1 and loaded into this bean through putBytes; an
			// empty reply leaves whatever putBytes makes of it.
			byte[] cert = conn.getBytes(1);
			putBytes(cert);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * 功能說明: 由伺服器解析憑證，PKCS7 為 true 時以 PKCS7 格式解析<br>
	 * 
	 * @param certificate
	 *            憑證的 byte-stream 資料
	 * @param PKCS7
	 *            憑證資料是否為 PKCS7 格式
	 */
	public CertInfo(byte[] certificate, boolean PKCS7) throws ISecurityException {
		if (certificate == null) {
			throw new ISecurityDataNotFoundException("certificate not set !");
		}
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(certificate);
			// PKCS7 selects OP_CERT_ANLZ_CERT_PKCS7, otherwise the same OP_CERT_ANLZ_CERT parse used
			// by the single-argument constructor, so both paths fill the bean the same way.
			if (PKCS7) {
				conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT_PKCS7);
			} else {
				conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT);
			}
			byte[] cert = conn.getBytes(1);
			putBytes(cert);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}
}
