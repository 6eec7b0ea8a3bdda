/*
 * Forwards cryptographic requests (hashing, symmetric and RSA encryption, MACs, wrapped-key export
 * and import, password generation and key derivation) to a remote service, and converts bytes to
 * and from hex text locally. Every remote method borrows a ClientConnection from ClientEnv and
 * appends its arguments with addBytes in a fixed positional order. Strings go in the platform
 * default charset and ints as decimal text. It then runs one ISecurityAPI operation code, reads
 * numbered result slots with getBytes and hands the connection back in a finally block. The class
 * has no fields, so instances carry no state between calls.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityAlgorithmException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

public class SecurityUtil {
	/**
	 * Rejects any identifier other than SHA1, SHA256, SHA512 or MD5 (compared ignoring case)
	 * before a connection is taken, so an unsupported name costs no round trip. The identifier is
	 * then sent in the case the caller gave. sourceData is sent whole, with startPos and length
	 * alongside as text rather than cut on this side; startPos 4 and length 16 go as "4" and "16".
	 * The digest is read from result slot 1.
	 */
	public static byte[] hash(String hashDigestIdentifier,
			byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		if (!hashDigestIdentifier.equalsIgnoreCase("SHA1")
				&& !hashDigestIdentifier.equalsIgnoreCase("SHA256")
				&& !hashDigestIdentifier.equalsIgnoreCase("SHA512")
				&& !hashDigestIdentifier
						.equalsIgnoreCase("MD5"))
			throw new ISecurityAlgorithmException(
					"Hash method not support: " + hashDigestIdentifier);

		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(hashDigestIdentifier.getBytes());
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_HASH);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Returns uppercase ASCII hex, two output bytes per input byte, so the result is twice as long
	 * as the input. For {0x0F, 0xA0} it yields the bytes of "0FA0", and an empty array gives an
	 * empty array.
	 */
	public static byte[] bin2Hex(byte[] bin) {
		byte[] hex = new byte[bin.length * 2];

		int j = 0;
		for (int i = 0; i < bin.length; i++) {
			// byte-->int
			int iByte = bin[i];
			// Java bytes are signed, so 0xAF reads as -81; adding 256 gives 175, which stops the
			// shift below from carrying the sign into the high nibble.
			if (iByte < 0) {
				iByte += 256;
			}

			// High nibble of the unsigned byte; 0..9 map to '0'..'9' ('0'+n) and 10..15 to
			// uppercase 'A'..'F' ('A'+n-10), so 0xAF gives "AF".
			int i4Bit = iByte >> 4;
			if (i4Bit < 10) {
				hex[j] = (byte) ('0' + i4Bit);
			} else {
				hex[j] = (byte) ('A' + (i4Bit - 10));
			}

			// Low nibble by mask: 175 & 0xF = 15, written as 'F' at the odd position j + 1.
			i4Bit = iByte & 0x000F;
			if (i4Bit < 10) {
				hex[j + 1] = (byte) ('0' + i4Bit);
			} else {
				hex[j + 1] = (byte) ('A' + (i4Bit - 10));
			}

			j += 2;
		}

		return hex;
	}

	/**
	 * Reverses bin2Hex for uppercase digits, turning each pair of characters into one byte. The
	 * output size is hex.length / 2, so with an odd length the last character is dropped. For
	 * "1F", '1' gives 1 and 'F' gives 70 - 48 = 22, less 7 = 15, so the byte is 0x1F.
	 */
	public static byte[] hex2Bin(byte[] hex) {
		byte[] bin = new byte[hex.length / 2];

		int j = 0;
		for (int i = 0; i < bin.length; i++) {
			int iL;
			int iR;
			// Both branches subtract '0'; for letters the extra 7 closes the gap of seven ASCII
			// characters between '9' and 'A', so 'A' maps to 10.
			if (hex[j] <= '9') {
				iL = hex[j] - '0';
			} else {
				iL = hex[j] - '0';
				if (iL > 9) {
					iL -= 7;
				}
			}
			// Moves the first digit into the high nibble so the OR below can merge the second
			// digit, e.g. 1 becomes 0x10.
			iL <<= 4;

			if (hex[j + 1] <= '9') {
				iR = hex[j + 1] - '0';
			} else {
				iR = hex[j + 1] - '0';
				if (iR > 9) {
					iR -= 7;
				}
			}
			bin[i] = (byte) (iL | iR);

			j += 2;
		}

		return bin;
	}

	/**
	 * Same as the six-argument form with no ICV, so the request carries five parameters instead of
	 * six.
	 */
	public byte[] encrypt(String symmetricAlgorithm, String keyLabel,
			byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		return encrypt(null, symmetricAlgorithm, keyLabel, sourceData, startPos,
				length);
	}

	/**
	 * Null or empty sourceData is refused with ISecurityParameterException before a connection is
	 * borrowed. When an ICV is given it is sent as the first parameter, and when it is null it is
	 * left out, so the service sees six or five parameters. Ciphertext is read from result slot 1.
	 */
	public byte[] encrypt(byte[] icv, String symmetricAlgorithm,
			String keyLabel, byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		if (sourceData == null)
			throw new ISecurityParameterException("sourceData not set !");
		if (sourceData.length == 0) {
			throw new ISecurityParameterException("sourceData can't be empty !");
		}
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			if (icv != null)
				conn.addBytes(icv);
			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_ENCRYPT);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Delegates with a null ICV, so no ICV parameter is sent.
	 */
	public byte[] decrypt(String symmetricAlgorithm, String keyLabel,
			byte[] encryptedData, int startPos, int length)
			throws ISecurityException {
		return decrypt(null, symmetricAlgorithm, keyLabel, encryptedData,
				startPos, length);
	}

	/**
	 * Mirrors encrypt: null or empty encryptedData fails locally before any connection is taken,
	 * and an ICV is prepended only when non-null. The plaintext comes back in result slot 1.
	 */
	public byte[] decrypt(byte[] icv, String symmetricAlgorithm,
			String keyLabel, byte[] encryptedData, int startPos, int length)
			throws ISecurityException {
		if (encryptedData == null)
			throw new ISecurityParameterException("encryptedData not set !");
		if (encryptedData.length == 0) {
			throw new ISecurityParameterException(
					"encryptedData can't be empty !");
		}
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			if (icv != null)
				conn.addBytes(icv);
			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(encryptedData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DECRYPT);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Unlike encrypt there is no local check of the inputs; iv and data are appended as given
	 * after the algorithm and key label, and the MAC is read from result slot 1.
	 */
	public byte[] dataMAC(String symmetricAlgorithm, String keyLabel,
			byte[] iv, byte[] sourceDaTa, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(iv);
			conn.addBytes(sourceDaTa);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DATA_MAC);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Asks for the key named keyLabel wrapped under the key named keyEncryptionKeyLabel and
	 * returns the wrapped bytes from result slot 1.
	 */
	public byte[] getEncryptedKey(String keyAlgorithm, String keyLabel,
			String keyEncryptionKeyLabel) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(keyAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(keyEncryptionKeyLabel.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GET_ENCRYPTEDKEY);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Sends the wrapped value with its algorithm, target label and wrapping key label; nothing is
	 * read back from the connection after execute.
	 */
	public void loadEncryptedKey(String keyAlgorithm, String keyLabel,
			String keyEncryptionKeyLabel, byte[] encryptedKeyValue)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(keyAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(keyEncryptionKeyLabel.getBytes());
			conn.addBytes(encryptedKeyValue);
			conn.execute(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * The three encryptedRND arrays are outputs, not inputs: only the algorithm and the two labels
	 * are sent. Result slots 2, 3 and 4 are then copied into them in that order, and slot 1 is
	 * returned. Each caller array must be at least as long as its slot, or the copy throws
	 * ArrayIndexOutOfBoundsException partway through.
	 */
	public byte[] genEncryptedKeyWithRandom(String keyAlgorithm,
			String keyLabel, String keyEncryptionKeyLabel,
			byte[] encryptedRND, byte[] encryptedRND1, byte[] encryptedRND2)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(keyAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(keyEncryptionKeyLabel.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_ENCRYPTEDKEY_WITH_RANDOM);

			byte[] rtrnTemp = null;
			rtrnTemp = conn.getBytes(2);
			for (int i = 0; i < rtrnTemp.length; ++i)
				encryptedRND[i] = rtrnTemp[i];

			rtrnTemp = conn.getBytes(3);
			for (int i = 0; i < rtrnTemp.length; ++i)
				encryptedRND1[i] = rtrnTemp[i];

			rtrnTemp = conn.getBytes(4);
			for (int i = 0; i < rtrnTemp.length; ++i) {
				encryptedRND2[i] = rtrnTemp[i];
			}

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Only keyAlgorithm and kabkLabel are sent. The five byte arrays are outputs filled from
	 * result slots 1 to 5 in parameter order: kabkMac, AKey, AKeyMac, BKey, BKeyMac. Each must be
	 * preallocated at least as long as its slot; a short array throws after earlier arrays were
	 * already filled.
	 */
	public void genABCode(String keyAlgorithm, String kabkLabel, byte[] kabkMac,
			byte[] AKey, byte[] AKeyMac, byte[] BKey, byte[] BKeyMac)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(keyAlgorithm.getBytes());
			conn.addBytes(kabkLabel.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_AB_CODE);

			byte[] rtrnTemp;
			rtrnTemp = conn.getBytes(1);
			for (int i = 0; i < rtrnTemp.length; i++) {
				kabkMac[i] = rtrnTemp[i];
			}
			rtrnTemp = conn.getBytes(2);
			for (int i = 0; i < rtrnTemp.length; i++) {
				AKey[i] = rtrnTemp[i];
			}
			rtrnTemp = conn.getBytes(3);
			for (int i = 0; i < rtrnTemp.length; i++) {
				AKeyMac[i] = rtrnTemp[i];
			}
			rtrnTemp = conn.getBytes(4);
			for (int i = 0; i < rtrnTemp.length; i++) {
				BKey[i] = rtrnTemp[i];
			}
			rtrnTemp = conn.getBytes(5);
			for (int i = 0; i < rtrnTemp.length; i++) {
				BKeyMac[i] = rtrnTemp[i];
			}
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * encryptedValue and encryptedRND are sent as inputs, while encryptedRND1 and encryptedRND2
	 * are outputs filled from result slots 1 and 2. Both outputs must be preallocated at least as
	 * long as the returned data.
	 */
	public void loadEncryptedDESKeyWithRandom(String keyAlgorithm,
			String keyLabel, String keyEncryptionKeyLabel, byte[] encryptedValue,
			byte[] encryptedRND, byte[] encryptedRND1, byte[] encryptedRND2)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(keyAlgorithm.getBytes());
			conn.addBytes(keyLabel.getBytes());
			conn.addBytes(keyEncryptionKeyLabel.getBytes());
			conn.addBytes(encryptedValue);
			conn.addBytes(encryptedRND);
			conn.execute(ISecurityAPI.OP_KEY_LOAD_ENCRYPTEDKEY_WITH_RANDOM);

			byte[] rtrnTemp = null;
			rtrnTemp = conn.getBytes(1);
			for (int i = 0; i < rtrnTemp.length; i++) {
				encryptedRND1[i] = rtrnTemp[i];
			}
			rtrnTemp = conn.getBytes(2);
			for (int i = 0; i < rtrnTemp.length; i++)
				encryptedRND2[i] = rtrnTemp[i];
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * pwdLength goes as decimal text, e.g. 8 becomes "8". The plain password from slot 1 and its
	 * encrypted form from slot 2 are copied into sourcePwd and encryptedPwd, which must already be
	 * at least that long.
	 */
	public void genPassword(int pwdLength, String encryptKeyLabel,
			byte[] sourcePwd, byte[] encryptedPwd) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(String.valueOf(pwdLength).getBytes());
			conn.addBytes(encryptKeyLabel.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GEN_PASSWORD);

			byte[] rtrnTemp = null;
			rtrnTemp = conn.getBytes(1);
			for (int i = 0; i < rtrnTemp.length; i++) {
				sourcePwd[i] = rtrnTemp[i];
			}
			rtrnTemp = conn.getBytes(2);
			for (int i = 0; i < rtrnTemp.length; i++)
				encryptedPwd[i] = rtrnTemp[i];
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * The reply in slot 1 is parsed with the Boolean(String) constructor, so only the text "true"
	 * in any letter case gives true; any other reply gives false.
	 */
	public boolean verify(String keyData, byte[] signature,
			byte[] signedData) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(keyData.getBytes());
			conn.addBytes(signature);
			conn.addBytes(signedData);
			conn.execute(ISecurityAPI.OP_KEY_VERIFY);

			return new Boolean(new String(conn.getBytes(1))).booleanValue();
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * The derived key from slot 1 is copied into the start of diversedKey with System.arraycopy,
	 * so diversedKey must be at least as long as the reply. Bytes past the reply keep their old
	 * values. diversedKeyLength is only sent to the service and does not size the copy.
	 */
	public void keyDiverse(byte[] diversingData, String diversingKeyLabel,
			int diversedKeyLength, byte[] diversedKey) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(diversingData);
			conn.addBytes(diversingKeyLabel.getBytes());
			conn.addBytes(String.valueOf(diversedKeyLength).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_KEYDIVERSE);

			byte[] returnValue = conn.getBytes(1);
			System.arraycopy(returnValue, 0, diversedKey, 0, returnValue.length);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Same request and copy as keyDiverse, under OP_KEY_KEYDIVERSE_ODD instead.
	 */
	public void keyDiverseOdd(byte[] diversingData, String diversingKeyLabel,
			int diversedKeyLength, byte[] diversedKey) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(diversingData);
			conn.addBytes(diversingKeyLabel.getBytes());
			conn.addBytes(String.valueOf(diversedKeyLength).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_KEYDIVERSE_ODD);

			byte[] returnValue = conn.getBytes(1);
			System.arraycopy(returnValue, 0, diversedKey, 0, returnValue.length);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Overloaded on the key argument: an RSAKeyValue goes to OP_KEY_ENCRYPT_BYRSA, a private key
	 * label goes to OP_KEY_ENCRYPT_BYRSA_PRIVATE.
	 */
	public byte[] encryptByRSA(String algorithmIdentifier,
			RSAKeyValue publicKey, byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		// The key is serialized with RSAKeyValue.getBytes and sent where the label overload sends
		// a label; the result comes back in slot 1.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(algorithmIdentifier.getBytes());
			conn.addBytes(publicKey.getBytes());
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYRSA);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * The private key is named by label, so only the label's bytes are sent in the key position,
	 * not key material.
	 */
	public byte[] encryptByRSA(String algorithmIdentifier,
			String privateKeyLabel, byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(algorithmIdentifier.getBytes());
			conn.addBytes(privateKeyLabel.getBytes());
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYRSA_PRIVATE);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * cert is sent as the bytes of the string in the key position, under
	 * OP_KEY_ENCRYPT_BYRSA_PRIVATE_WITH_CERT; slot 1 is returned.
	 */
	public byte[] encryptByRSAWithCert(String algorithmIdentifier, String cert,
			byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(algorithmIdentifier.getBytes());
			conn.addBytes(cert.getBytes());
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYRSA_PRIVATE_WITH_CERT);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Takes a key label; the RSAKeyValue overload below sends key bytes and uses
	 * OP_KEY_DECRYPT_BYRSA_PUBLIC instead.
	 */
	public byte[] decryptByRSA(String algorithmIdentifier,
			String privateKeyLabel, byte[] encryptedData, int startPos,
			int length) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(algorithmIdentifier.getBytes());
			conn.addBytes(privateKeyLabel.getBytes());
			conn.addBytes(encryptedData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYRSA);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	public byte[] decryptByRSA(String algorithmIdentifier,
			RSAKeyValue publicKey, byte[] encryptedData, int startPos,
			int length) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(algorithmIdentifier.getBytes());
			conn.addBytes(publicKey.getBytes());
			conn.addBytes(encryptedData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYRSA_PUBLIC);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Raw key bytes go in the position the label-based methods use for the label. Unlike encrypt,
	 * there is no local check for null or empty data.
	 */
	public byte[] encryptByExplictKey(String symmetricAlgorithm,
			byte[] keyValue, byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyValue);
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYEXPLICTKEY);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	public byte[] decryptByExplictKey(String symmetricAlgorithm,
			byte[] keyValue, byte[] encryptedData, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyValue);
			conn.addBytes(encryptedData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYEXPLICTKEY);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Same parameter layout as encryptByExplictKey; only the operation code differs.
	 */
	public byte[] encryptByExplictKeyPKCS5(String symmetricAlgorithm,
			byte[] keyValue, byte[] sourceData, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyValue);
			conn.addBytes(sourceData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_ENCRYPT_BYEXPLICTKEY_PKCS5);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Counterpart of encryptByExplictKeyPKCS5 with the same parameter layout.
	 */
	public byte[] decryptByExplictKeyPKCS5(String symmetricAlgorithm,
			byte[] keyValue, byte[] encryptedData, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(symmetricAlgorithm.getBytes());
			conn.addBytes(keyValue);
			conn.addBytes(encryptedData);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DECRYPT_BYEXPLICTKEY_PKCS5);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Same order as dataMAC, with macMethod in the algorithm position and explicit key bytes in
	 * place of the label.
	 */
	public byte[] dataMACByExplictKey(String macMethod, byte[] keyValue,
			byte[] iv, byte[] sourceDaTa, int startPos, int length)
			throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(macMethod.getBytes());
			conn.addBytes(keyValue);
			conn.addBytes(iv);
			conn.addBytes(sourceDaTa);
			conn.addBytes(String.valueOf(startPos).getBytes());
			conn.addBytes(String.valueOf(length).getBytes());
			conn.execute(ISecurityAPI.OP_KEY_MAC_BYEXPLICTKEY);

			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}
}
