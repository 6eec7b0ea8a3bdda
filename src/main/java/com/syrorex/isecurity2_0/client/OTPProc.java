package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityCryptoException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.OTPException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Client for one-time password requests; each method borrows its own connection, and the conn
 * field is not used by the methods shown.
 */
public class OTPProc {

	protected String trnsId = "";
	protected boolean writeTxLog = true;
	protected ClientConnection conn = null;

	protected void setCertConn(ClientConnection conn) {
		this.conn = conn;
	}

	protected void setWriteTxLog(boolean flag) {
		writeTxLog = flag;
	}

	public void setTransId(String transId) {
		trnsId = transId;
	}

	/**
	 * Description: 用今日日期產生有時效性的一次性密碼
	 *
	 * <p>
	 * Using Samples:
	 * <p>
	 * OTPProc otp = new OTPProc ();
	 * <p>
	 * String password = otp.getOTPByDate (seed, 8, charCount, true, passwordKeepSecond, 10);
	 *
	 * @param seed
	 *            種子
	 * @param passwordLength
	 *            密碼長度
	 * @param charCount
	 * @param isUpper
	 * @param passwordKeepSecond
	 * @param passwordCount
	 * @return 一次性密碼
	 * @throws ISecurityException
	 */

	public String getOTPByDate(String seed, int passwordLength, int charCount, boolean isUpper,
			int passwordKeepSecond, int passwordCount) throws ISecurityException {

		byte[] password = null;
		// This local hides the conn field, so a connection set through setCertConn is not used
		// here.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			conn.addBytes(seed.getBytes());
			conn.addBytes(String.valueOf(passwordLength).getBytes());
			conn.addBytes(String.valueOf(charCount).getBytes());
			conn.addBytes(String.valueOf(isUpper).getBytes());
			conn.addBytes(String.valueOf(passwordKeepSecond).getBytes());
			conn.addBytes(String.valueOf(passwordCount).getBytes());

			// Server errors are mapped to OTP error codes, but only for ISecurityException; other
			// runtime errors pass through unchanged.
			conn.execute(ISecurityAPI.OP_GET_OTP_DATE);

			password = conn.getBytes(1);
			// Bytes are decoded with the platform default charset.
			return new String(password);
		} catch (ISecurityException e) {
			throw new ISecurityException(OTPException.errorCode(e.getMessage()));
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description: 用記次數產一次性產生密碼
	 *
	 * <p>
	 * Using Samples:
	 * <p>
	 * OTPProc otp = new OTPProc ();
	 * <p>
	 * String password = otp.getOTPByCount (seed, 8, charCount, true, passwordVerifyCount, 10);
	 *
	 * @param seed
	 * @param passwordLength
	 * @param charCount
	 * @param isUpper
	 * @param passwordVerifyCount
	 * @param passwordCount
	 * @return 一次性密碼
	 * @throws ISecurityException
	 */
	public String getOTPByCount(String seed, int passwordLength, int charCount, boolean isUpper, int passwordVerifyCount,
			int passwordCount) throws ISecurityException {
		byte[] password = null;
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			conn.addBytes(seed.getBytes());
			conn.addBytes(String.valueOf(passwordLength).getBytes());
			conn.addBytes(String.valueOf(charCount).getBytes());
			conn.addBytes(String.valueOf(isUpper).getBytes());
			conn.addBytes(String.valueOf(passwordVerifyCount).getBytes());
			conn.addBytes(String.valueOf(passwordCount).getBytes());

			conn.execute(ISecurityAPI.OP_GET_OTP_COUNT);
			password = conn.getBytes(1);
		} catch (ISecurityException e) {
			throw new ISecurityException(OTPException.errorCode(e.getMessage()));
		} finally {
			ClientEnv.returnConnection(conn);
		}
		// Built after the finally block; reached only when execute succeeded.
		return new String(password);
	}

	/**
	 * Description: 驗證一次性密碼
	 *
	 * <p>
	 * Using Samples:
	 * <p>
	 * OTPProc otp = new OTPProc ();
	 * <p>
	 * int result = otp.verifyOTP (seed, password);
	 *
	 * @param seed
	 * @param password
	 * @return int : 伺服器傳回的驗證結果
	 * @throws ISecurityException
	 */

	public int verifyOTP(String seed, String password) throws ISecurityException {
		ClientConnection conn = null;
		byte[] result = null;
		byte[] encPassword = null;

		MessageDigest md = null;

		/*
		 * 密碼先做MD5，再轉為十六進位字串送出
		 */
		try {

			// The password is never sent as given; only its MD5 digest is sent, as hex text, so
			// the server compares digests.
			md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes());

			encPassword = md.digest();

		} catch (NoSuchAlgorithmException e) {
			// Reported as a crypto exception, unlike the server errors below, which pass through
			// unchanged and are not mapped to OTP codes.
			throw new ISecurityCryptoException(e.toString());
		}

		try {
			conn = ClientEnv.getConnection();

			conn.clearParameters();
			conn.addBytes(seed.getBytes());
			conn.addBytes(Utility.bin2HexStr(encPassword).getBytes());

			conn.execute(ISecurityAPI.OP_VERIFY_OTP);

			result = conn.getBytes(1);

			// The server result must be decimal text; anything else throws NumberFormatException,
			// which is not wrapped.
			return Integer.parseInt(new String(result));
		} finally

		{
			ClientEnv.returnConnection(conn);
		}
	}
}
