/*
 * Describes a key by type, algorithm, length and label, and converts that description to and from
 * one flat byte array. getBytes writes the fields in a fixed order and the byte[] constructor
 * reads them back in that same order, so the two must always change together. Strings pass through
 * the platform default charset on both sides.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 
 * KeyInfo資訊
 *
 */
public class KeyInfo {
	/**
	 * Nothing here checks that keyType matches a TYPE_ constant; any string, including null, is
	 * serialized.
	 */
	public String keyType = null;

	public static final String TYPE_PUBLIC = "Public";

	public static final String TYPE_PRIVATE = "Private";

	public static final String TYPE_SECURE = "Secure";

	public String algorithm = null;

	public static final String ALG_RSA = "RSA";

	public static final String ALG_DES = "DES";

	public static final String ALG_DES2 = "DES2";

	public static final String ALG_DES3 = "DES3";

	public static final String ALG_AES = "AES";

	/**
	 * keyLength is written as a bare four-byte int, so it has no null state and 0 is its unset
	 * value.
	 */
	public int keyLength = 0;

	public static final int KEY_LENGTH_RSA_1024 = 1024;

	public static final int KEY_LENGTH_RSA_2048 = 2048;

	public static final int KEY_LENGTH_RSA_4096 = 4096;

	public static final int KEY_LENGTH_AES_128 = 128;

	public static final int KEY_LENGTH_AES_192 = 192;

	public static final int KEY_LENGTH_AES_256 = 256;

	public static final int KEY_LENGTH_DES = 64;

	public static final int KEY_LENGTH_DES2 = 128;

	public static final int KEY_LENGTH_DES3 = 192;

	public String keyLabel = null;

	/**
	 * 將KeyInfo資料轉成Bytes
	 * 
	 * @return 回傳byte array
	 */
	public final byte[] getBytes() {
		// Layout, big-endian via DataOutputStream: an int length plus the bytes of keyType, the
		// same for algorithm, a bare int keyLength, then length plus bytes of keyLabel. Example:
		// keyType "Public", algorithm "RSA", keyLength 2048 and keyLabel null give 4+6 + 4+3 + 4 +
		// 4 = 25 bytes. Null and the empty string both write length 0.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);

		try {
			// keyType
			if (this.keyType == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.keyType.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			// algorithm
			if (this.algorithm == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.algorithm.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			// keyLength
			dataOut.writeInt(this.keyLength);

			// keyLabel
			if (this.keyLabel == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.keyLabel.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		} catch (IOException e) {
		}

		// Writes go to an in-memory stream, so the caught IOException does not arise from
		// ByteArrayOutputStream itself.
		return byteOut.toByteArray();
	}

	public KeyInfo() {

	}

	/**
	 * 將byte 轉成keyinfo 物件
	 * 
	 * @param objData
	 */
	public KeyInfo(byte objData[]) {

		// Reads the layout getBytes produces, and a length of 0 yields null, so an empty string
		// does not survive a round trip. If the data ends before an int prefix, readInt throws
		// EOFException, which is caught, and the remaining fields keep their null or 0 defaults.
		ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
		DataInputStream dataIn = new DataInputStream(byteIn);

		try {
			int len = 0;
			len = dataIn.readInt();
			// keyType
			if (len == 0) {
				this.keyType = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.keyType = new String(data);
			}

			len = dataIn.readInt();
			// algorithm
			if (len == 0) {
				this.algorithm = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.algorithm = new String(data);
			}

			// keyLength
			this.keyLength = dataIn.readInt();

			len = dataIn.readInt();
			// keyLabel
			if (len == 0) {
				this.keyLabel = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.keyLabel = new String(data);
			}
		} catch (IOException e) {
		}

	}

}
