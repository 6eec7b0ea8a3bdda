/*
 * Client-side calls to the security server for PIN block operations. Each method validates
 * argument lengths, sends its string arguments as bytes on a pooled connection, executes one
 * server operation, and either returns a reply field or copies reply fields into the caller's
 * arrays. Each method takes its connection from ClientEnv and returns it in a finally block.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

/**
 * 密碼相關SERVER端執行類別。
 */
public class PasswordServer {

	public void encryptPINTranslate(String randomBlock, RSAKeyValue pubKeyValue, 
	String ppKeyId, byte[] PINBlock) throws ISecurityException {
 
		// A PINBlock whose length is not a multiple of 8 is rejected before any connection is
		// taken; a zero-length array passes this check.
		if (PINBlock.length%8 != 0)
			throw new ISecurityFormatException("PINBlock byte array size is " +
					"not 8-multiple !");

		ClientConnection connKey = null;
		try {
			connKey = ClientEnv.getConnection();	// 向connection pool要求一條connection
			connKey.addBytes(randomBlock.getBytes());
			connKey.addBytes(pubKeyValue.getBytes());
			connKey.addBytes(ppKeyId.getBytes());
			System.out.println("Key_Server execute begin");
			connKey.execute(ISecurityAPI.OP_PSWD_ENCRYPT_PIN_ISEC2); 
			System.out.println("Key_Server execute OK");
			byte[] pin = connKey.getBytes(1);
			System.out.println("PINBlock length = " + pin.length);
			// The result reaches the caller by filling PINBlock with the first PINBlock.length
			// bytes of reply field 1; a shorter reply makes arraycopy throw
			// IndexOutOfBoundsException.
			System.arraycopy(pin, 0, PINBlock, 0, PINBlock.length);
		} finally {
			ClientEnv.returnConnection(connKey);	// 歸還connection給connection pool
		}
	}

	public byte[] decrypt(String randomBlock, RSAKeyValue pubKeyValue, 
			byte[] PINBlock) throws ISecurityException { 
		if (PINBlock.length%8 != 0)
			throw new ISecurityFormatException("PINBlock byte array size is " +
					"not 8-multiple !");

		ClientConnection connSec = null;
		try {
			connSec = ClientEnv.getConnection();	// 向connection pool要求一條connection
			connSec.addBytes(randomBlock.getBytes());
			connSec.addBytes(pubKeyValue.getBytes());
			connSec.execute(ISecurityAPI.OP_PSWD_ENCRYPT_PIN); 
			// Reply field 1 is returned; field 2 is read and then dropped.
			byte[] password = connSec.getBytes(1);
			connSec.getBytes(2);
			return password;
		} finally {
			ClientEnv.returnConnection(connSec);	// 歸還connection給connection pool
		}
	}
	
	public void encryptPINTranslateSUIP(String randomBlock, String transaction, 
			String keyId, String PANData, byte[] PINBlock1, byte[] PINBlock2) 
			throws ISecurityException {

		// transaction and keyId must be 1 to 8 characters long, and PANData exactly 12.
		if (transaction.length() < 1 || transaction.length() > 8)
			throw new ISecurityFormatException("transaction string length is " +
					"not between 1 to 8 !");
		if (keyId.length() < 1 || keyId.length() > 8)
			throw new ISecurityFormatException("keyId string length is not " +
					"between 1 to 8 !");
		if (PANData.length() != 12)
			throw new ISecurityFormatException("PANData string length is not " +
					"12 !");
		// Each output array needs at least 8 bytes, and only its first 8 are filled, from reply
		// fields 1 and 2.
		if (PINBlock1.length < 8)
			throw new ISecurityFormatException("PINBlock1 byte array size is " +
					"not 8 !");
		if (PINBlock2.length < 8)
			throw new ISecurityFormatException("PINBlock2 byte array size is " +
					"not 8 !");

		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();	// 向connection pool要求一條connection
			conn.addBytes(randomBlock.getBytes());
			conn.addBytes(transaction.getBytes());
			conn.addBytes(keyId.getBytes());
			conn.addBytes(PANData.getBytes());
			conn.execute(ISecurityAPI.OP_PSWD_ENCRYPT_PIN_SUIP); 
			byte[] pin1 = conn.getBytes(1);
			byte[] pin2 = conn.getBytes(2);
			System.arraycopy(pin1, 0, PINBlock1, 0, 8);
			System.arraycopy(pin2, 0, PINBlock2, 0, 8);
		} finally {
			ClientEnv.returnConnection(conn);	// 歸還connection給connection pool
		}
	}
}
