/*
 * Holds RSA key components as raw byte arrays plus a modulus size, and converts them to and from
 * one byte array. getBytes and the byte[] constructor walk the same fixed field order, so changing
 * one without the other breaks decoding of stored data.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RSAKeyValue {

	/**
	 * modulusBits is serialized first as a plain int, and 0 is its unset value.
	 */
	public int modulusBits = 0;

	public byte modulus[] = null;

	public byte publicExp[] = null;

	/**
	 * privateExp through coefficient can stay null for a public-only key; each null field then
	 * costs only a four-byte zero prefix.
	 */
	public byte privateExp[] = null;

	public byte prime1[] = null;

	public byte prime2[] = null;

	public byte exponent1[] = null;

	public byte exponent2[] = null;

	public byte coefficient[] = null;

	/**
	 * 將RSAKeyValue物件內容轉換成byte array
	 * 
	 * @return 回傳byte array
	 */
	public final byte[] getBytes() {
		// Layout: an int modulusBits, then, for modulus, publicExp, privateExp, prime1, prime2,
		// exponent1, exponent2 and coefficient in that order, an int length followed by the bytes.
		// Example: modulusBits 2048 with a 256-byte modulus, a 3-byte publicExp and the rest null
		// gives 4 + 260 + 7 + 6*4 = 295 bytes. Arrays are written as stored, neither trimmed nor
		// padded.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);

		try {
			// modulusBits
			dataOut.writeInt(this.modulusBits);

			// modulus
			if (this.modulus == null) {
				dataOut.writeInt(0);
			} else {
				// The field arrays are written directly, so a zero-length array encodes exactly
				// like null and is read back as null.
				byte data[] = this.modulus;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// publicExp
			if (this.publicExp == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.publicExp;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// privateExp
			if (this.privateExp == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.privateExp;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// prime1
			if (this.prime1 == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.prime1;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// prime2
			if (this.prime2 == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.prime2;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// exponent1
			if (this.exponent1 == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.exponent1;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// exponent2
			if (this.exponent2 == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.exponent2;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// coefficient
			if (this.coefficient == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.coefficient;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		} catch (IOException e) {}

		return byteOut.toByteArray();
	}

	/**
	 * 建構子
	 * 
	 * @param objData
	 *            Byte array資料格式
	 */
	public RSAKeyValue(byte objData[]) {

		// Decodes the getBytes layout into newly allocated arrays, so the result shares no array
		// with objData. A length of 0 gives null. If objData ends before a length prefix, the
		// EOFException is caught and the later components stay null, with modulusBits left at 0 if
		// even the first int is missing.
		ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
		DataInputStream dataIn = new DataInputStream(byteIn);

		try {
			int len = 0;
			// modulusBits
			this.modulusBits = dataIn.readInt();

			// modulus
			len = dataIn.readInt();
			if (len == 0) {
				this.modulus = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.modulus = data;
			}

			// publicExp
			len = dataIn.readInt();
			if (len == 0) {
				this.publicExp = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.publicExp = data;
			}

			// privateExp
			len = dataIn.readInt();
			if (len == 0) {
				this.privateExp = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.privateExp = data;
			}

			// prime1
			len = dataIn.readInt();
			if (len == 0) {
				this.prime1 = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.prime1 = data;
			}

			// prime2
			len = dataIn.readInt();
			if (len == 0) {
				this.prime2 = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.prime2 = data;
			}

			// exponent1
			len = dataIn.readInt();
			if (len == 0) {
				this.exponent1 = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.exponent1 = data;
			}

			// exponent2
			len = dataIn.readInt();
			if (len == 0) {
				this.exponent2 = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.exponent2 = data;
			}

			// coefficient
			len = dataIn.readInt();
			if (len == 0) {
				this.coefficient = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.coefficient = data;
			}

		} catch (IOException e) {}

	}

	/**
	 * 預設的建構子
	 */
	public RSAKeyValue() {

	}

}
