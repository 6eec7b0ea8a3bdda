/*
 * Holds an int length tag and an optional byte array, and converts both to and from one big-endian
 * layout. The layout is the tag, then a byte count, then the bytes. The constructor reverses
 * getBytes. The tag is stored as given and is never compared with value.length.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BinaryValue {
	public int length = 0;
	public byte[] value = null;

	public final byte[] getBytes() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(this.length);

			// Null and an empty array both write count 0, so both decode back as null.
			if (this.value == null) {
				dataOutputStream.writeInt(0);
			} else {
				int len = this.value.length;
				dataOutputStream.writeInt(len);
				dataOutputStream.write(this.value, 0, len);
			}
		} catch (Exception e) {
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Example: length 5 and value {1,2} encode as ten bytes: 00000005, 00000002, then 01 02. Any
	 * exception on short input is swallowed, leaving the fields as set so far.
	 */
	public BinaryValue(byte[] objData) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objData);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		try {
			int len = 0;
			this.length = dataInputStream.readInt();

			len = dataInputStream.readInt();
			if (len == 0) {
				this.value = null;
			} else {
				byte[] data = new byte[len];
				dataInputStream.read(data, 0, len);
				this.value = data;
			}
		} catch (Exception e) {
		}
	}

	public BinaryValue() {
	}
}
