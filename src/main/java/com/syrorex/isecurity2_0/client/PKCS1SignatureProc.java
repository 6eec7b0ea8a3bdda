package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 实现PKCS1签名及验证
 */
public class PKCS1SignatureProc {
	protected String trnsId = "";
	protected boolean writeTxLog = true;

	/**
	 * Shared by every instance, so turning logging off through one object turns it off for all
	 * callers in the JVM.
	 */
	private static boolean bWriteSignLog = true;
	private static boolean bWriteVerifyLog = true;

	// 外部传入的连接对象, 仅用于验证签名时, 验证证书有效性的情况.
	protected ClientConnection certConn = null;

	/**
	 * 设定用于证书验证的连接对象.
	 *
	 * @param conn
	 */
	protected void setCertConn(ClientConnection conn) {
		this.certConn = conn;
	}

	/**
	 * Changes this instance's flag and both static log flags, so the setting reaches every other
	 * instance too.
	 */
	protected void setWriteTxLog(boolean flag) {
		this.writeTxLog = flag;
		setWriteSignLog(flag);
		setWriteVerifyLog(flag);
	}

	public static void setWriteSignLog(boolean bWrite) {
		PKCS1SignatureProc.bWriteSignLog = bWrite;
	}

	public static void setWriteVerifyLog(boolean bWrite) {
		PKCS1SignatureProc.bWriteVerifyLog = bWrite;
	}

	/**
	 * 设定外部事务号
	 *
	 * @param transId
	 */
	public void setTransId(String transId) {
		this.trnsId = transId;
	}

	/**
	 * PKCS1的签名, 使用签章作签名者.
	 *
	 * @param signerCert
	 *            签名证书.
	 * @param digestMethod
	 *            Hash method. 'SHA1', 'SHA256', 'SHA512'，or 'MD5'
	 * @param data
	 *            待签名数据.
	 * @return 签名.
	 * @exception ISecurityException
	 */
	public byte[] sign(String signerCert, String digestMethod, byte[] data) throws ISecurityException {
		byte[] signature = null;
		ClientConnection conn = null;
		// check digestMethod is valid
		if (!"SHA1".equalsIgnoreCase(digestMethod) && !"SHA256".equalsIgnoreCase(digestMethod)
				&& !"SHA512".equalsIgnoreCase(digestMethod) && !"MD5".equalsIgnoreCase(digestMethod)) {
			throw new ISecurityParameterException("digest method muse be 'SHA1', 'SHA256', 'SHA512' or 'MD5'");
		}

		try {
			// connect to ISecurity2.0 server.
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			// The server reads fields by position: certificate, digest, data, log flag,
			// transaction id, timestamp. Keep this order.
			conn.addBytes(signerCert.getBytes());
			conn.addBytes(digestMethod.getBytes());
			conn.addBytes(data);

			// The flag goes as the text "true" or "false", encoded with the platform default
			// charset like the other strings.
			conn.addBytes(String.valueOf(bWriteSignLog).getBytes());
			if (bWriteSignLog) {
				conn.addBytes(this.trnsId.getBytes());
				// A new formatter is made on every call, so threads share no formatter state.
				// Example value: 2024/01/05 09:03:07.042.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
				conn.addBytes(sdf.format(new Date()).getBytes());
			} else {
				// With logging off, two empty fields still fill the id and timestamp slots, so the
				// field count stays the same.
				byte[] tmp = "".getBytes();
				conn.addBytes(tmp);
				conn.addBytes(tmp);
			}
			conn.execute(ISecurityAPI.OP_PKCS1_SIGN_ISEC2);
			// The result is read from position 1 of the response.
			signature = conn.getBytes(1);
		} finally {
			// The connection goes back to the pool even when the call throws.
			ClientEnv.returnConnection(conn);
		}
		return signature;
	}

	/**
	 * PKCS1的签名, 按密钥标签指定签名密钥.
	 *
	 * @param keyLabel
	 *            密钥标签.
	 * @param digestMethod
	 *            Hash method. 'SHA1', 'SHA256', 'SHA512'，or 'MD5'
	 * @param data
	 *            待签名数据.
	 * @return 签名.
	 * @exception ISecurityException
	 */
	public byte[] signByKeyLabel(String keyLabel, String digestMethod, byte[] data) throws ISecurityException {
		byte[] signature = null;
		ClientConnection conn = null;
		// check digestMethod is valid
		if (!"SHA1".equalsIgnoreCase(digestMethod) && !"SHA256".equalsIgnoreCase(digestMethod)
				&& !"SHA512".equalsIgnoreCase(digestMethod) && !"MD5".equalsIgnoreCase(digestMethod)) {
			throw new ISecurityParameterException("digest method muse be 'SHA1', 'SHA256', 'SHA512' or 'MD5'");
		}

		try {
			// connect to ISecurity2.0 server.
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			// Same field layout as sign, except the first field is a key label instead of a
			// certificate.
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(digestMethod.getBytes());
			conn.addBytes(data);

			conn.addBytes(String.valueOf(bWriteSignLog).getBytes());
			if (bWriteSignLog) {
				conn.addBytes(this.trnsId.getBytes());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
				conn.addBytes(sdf.format(new Date()).getBytes());
			} else {
				byte[] tmp = "".getBytes();
				conn.addBytes(tmp);
				conn.addBytes(tmp);
			}
			conn.execute(ISecurityAPI.OP_PKCS1_SIGN_BY_LABEL_ISEC2);
			signature = conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
		return signature;
	}
	/**
	 * 对指定的数据使用签章密钥进行PKCS1的验签, 并校验证书有效性.
	 *
	 * @param signerCert
	 *            签名证书.
	 * @param digestMethod
	 *            Hash method. 'SHA1', 'SHA256', 'SHA512'，or 'MD5'
	 * @param data
	 *            被签名数据.
	 * @param signature
	 *            签名数据.
	 * @return 证书验证结果; 验签不通过时抛出 ISecurityVerifyException.
	 * @exception ISecurityException
	 */
	public boolean verify(String signerCert, String digestMethod, byte[] data, byte[] signature)
			throws ISecurityException {
		// Certificate checking is on by default, so success also needs a valid certificate.
		return verify(signerCert, digestMethod, data, signature, true);
	}

	/**
	 * 对指定的数据使用签章密钥进行PKCS1的验签, 不校验证书有效性.
	 *
	 * @param signerCert
	 *            签名证书.
	 * @param digestMethod
	 *            Hash method. 'SHA1', 'SHA256', 'SHA512'，or 'MD5'
	 * @param data
	 *            被签名数据.
	 * @param signature
	 *            签名数据.
	 * @return 验签通过时为 true; 验签不通过时抛出 ISecurityVerifyException.
	 * @exception ISecurityException
	 */
	public boolean verifyNoCertVerify(String signerCert, String digestMethod, byte[] data, byte[] signature)
			throws ISecurityException {
		return verify(signerCert, digestMethod, data, signature, false);
	}

	/**
	 * 对指定的数据使用签章密钥进行PKCS1的验签.
	 *
	 * @param signerCert
	 *            签名证书.
	 * @param digestMethod
	 *            Hash method. 'SHA1', 'SHA256', 'SHA512'，or 'MD5'
	 * @param data
	 *            被签名数据.
	 * @param signature
	 *            签名数据.
	 * @param isVerifyCert
	 *            为 true, 表示验签通过之后还需验证证书有效性.
	 * @return 验签结果; 验签不通过时抛出 ISecurityVerifyException, 需验证证书时返回证书验证结果.
	 * @exception ISecurityException
	 */
	private boolean verify(String signerCert, String digestMethod, byte[] data, byte[] signature, boolean isVerifyCert)
			throws ISecurityException {
		boolean verify = false;
		ClientConnection conn = null;
		// check digestMethod is valid
		if (!"SHA1".equalsIgnoreCase(digestMethod) && !"SHA256".equalsIgnoreCase(digestMethod)
				&& !"SHA512".equalsIgnoreCase(digestMethod) && !"MD5".equalsIgnoreCase(digestMethod)) {
			throw new ISecurityParameterException("digest method muse be 'SHA1', 'SHA256', 'SHA512' or 'MD5'");
		}

		try {
			// connect to ISecurity2.0 server.
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			// The certificate text is sent as is here, while the later certificate check
			// Base64-decodes it. It must therefore be Base64.
			conn.addBytes(signerCert.getBytes());
			conn.addBytes(digestMethod.getBytes());
			conn.addBytes(data);
			conn.addBytes(signature);
			// The server also receives whether a certificate check follows. This shifts the log
			// fields one position later than in sign.
			conn.addBytes(String.valueOf(isVerifyCert).getBytes());

			conn.addBytes(String.valueOf(bWriteVerifyLog).getBytes());
			if (bWriteVerifyLog) {
				conn.addBytes(this.trnsId.getBytes());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
				conn.addBytes(sdf.format(new Date()).getBytes());
			} else {
				byte[] tmp = "".getBytes();
				conn.addBytes(tmp);
				conn.addBytes(tmp);
			}

			conn.execute(ISecurityAPI.OP_PKCS1_VERIFY_ISEC2);
			String b = new String(conn.getBytes(1));
			// Any reply other than "true", in any case, counts as a failed signature check and
			// throws. A false return can only come from the certificate check.
			verify = ("true".equalsIgnoreCase(b)) ? true : false;
			if (!verify) {
				throw new ISecurityVerifyException("verify fail");
			}

			if (isVerifyCert) {
				CertificateProc cert = new CertificateProc();
				// Uses the connection given through setCertConn, not the pooled one. It stays null
				// if that setter was never called.
				verify = cert.verifyCertificate(this.certConn, Base64.decode(signerCert));
			}
		} catch (ISecurityException ex) {
			verify = false;
			throw ex;
		} catch (Exception ex) {
			verify = false;
			// Other exceptions are wrapped keeping only their message. The original type and stack
			// trace are lost.
			throw new ISecurityException(ex.getMessage());
		} finally {
			ClientEnv.returnConnection(conn);
		}
		return verify;
	}
}
