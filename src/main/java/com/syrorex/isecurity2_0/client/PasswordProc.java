package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityException;

/**
 * 密碼相關處理類別。
 */
public class PasswordProc {

	/**
	 * 翻譯 PIN Block
	 * 將加密的PIN代碼 (例如：從網絡用戶或ATM來),轉換成另一個密鑰密碼
	 * 
	 * @param data
	 *            Source PIN代码
	 * @param decMethod
	 *            Source 解密方法 (DES, DES2, DES3)
	 * @param decKeyId
	 *            Source key ID
	 * @param encMethod
	 *            Target 加密方法 (DES, DES2, DES3)
	 * @param encKeyId
	 *            Target key ID
	 * @param startPos
	 *            Data 開始點
	 * @param length
	 *            Data 長度 (byte 單位)
	 * @return 翻譯後的資料
	 * @throws ISecurityException
	 */
	public static byte[] translate(byte[] data, String decMethod, 
			String decKeyId, String encMethod, String encKeyId, int startPos, 
			int length) throws ISecurityException {

		SecurityUtil secUtil = new SecurityUtil();

		// -- Use Source key to decrypt. --
		byte[] plain = secUtil.decrypt(decMethod, decKeyId, data, startPos, 
				length);

		// -- Transform PIN code from binary to HEX format. --
		byte[] plainHEX = SecurityUtil.bin2Hex(plain);

		System.out.println("plainHEX length: " + plainHEX.length);

		// -- Use Dest key to encrypt. --
		return secUtil.encrypt(encMethod, encKeyId, plainHEX, 0, 
				plainHEX.length);
	}

	public static void main(String[] args) throws Exception {

		// Sample run with an 8-byte input.
		byte[] inData = "12345678".getBytes();
		byte[] outData = PasswordProc.translate(inData, "DES", "ATMTest", 
				"DES2", "LDAPDES2", 0, inData.length);
		System.out.println("result: " + new String(SecurityUtil.bin2Hex(outData)));
	}

}
