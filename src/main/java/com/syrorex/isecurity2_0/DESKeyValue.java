/*
 * Holds a keyLength tag and optional key bytes and serializes them in the same layout as
 * BinaryValue. The layout is a big-endian int keyLength, an int byte count, then the bytes. The
 * byte[] constructor reverses getBytes.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DESKeyValue {
	public int keyLength = 0;
	public byte[] keyValue = null;

	public final byte[] getBytes() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(this.keyLength);
			if (this.keyValue == null) {
				dataOutputStream.writeInt(0);
			} else {
				int len = this.keyValue.length;
				dataOutputStream.writeInt(len);
				dataOutputStream.write(this.keyValue, 0, len);
			}
		} catch (IOException e) {
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Only IOException is caught. An EOFException from a short input is swallowed and leaves
	 * fields as read so far. A negative count leads to a NegativeArraySizeException, which
	 * propagates out of the constructor.
	 */
	public DESKeyValue(byte[] objData) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objData);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		try {
			int len = 0;
			this.keyLength = dataInputStream.readInt();

			// A count of 0 yields a null keyValue, so an empty key array comes back as null after
			// a round trip.
			len = dataInputStream.readInt();
			if (len == 0) {
				this.keyValue = null;
			} else {
				byte[] data = new byte[len];
				dataInputStream.read(data, 0, len);
				this.keyValue = data;
			}
		} catch (IOException e) {
		}
	}

	public DESKeyValue() {
	}
}
