/*
 * Extends SignerInfo with a verification status and converts the signer's certificate text, digest
 * and signature method names, signed value and that status to and from a byte array. getBytes
 * writes each field as a 4-byte big-endian length followed by its bytes. The byte-array
 * constructor reads them back in the same order: certificate, digest method, signature method,
 * signed value, status. A zero length stands for null, so both sides must keep this field order in
 * step.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SignerInfoEx extends SignerInfo {

	/**
	 * Defaults to 3 here, and also when a decoded buffer holds a zero length for the status.
	 */
	private int verifyStatus = 3;

	public SignerInfoEx() {
		super();
	}

	/**
	 * Copies the signer fields from an existing SignerInfo; signedVal is assigned by reference, so
	 * both objects share the same array.
	 */
	public SignerInfoEx(SignerInfo si, int verifyStatus) {
		super();
		this.digestMethod = si.digestMethod;
		this.isValid = si.isValid;
		this.signatureMethod = si.signatureMethod;
		this.signedVal = si.signedVal;
		this.signerCert = si.signerCert;
		this.verifyStatus = verifyStatus;
	}

	/**
	 * Reads the layout written by getBytes, decoding strings with the platform default charset as
	 * getBytes encoded them. If the stream ends early, the IOException is caught and the fields
	 * not yet reached keep their defaults.
	 */
	public SignerInfoEx(byte byteArray[]) {
		super();
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteArray);
		DataInputStream dataIn = new DataInputStream(byteIn);
		try {
			int len = 0;

			// signerCert
			len = dataIn.readInt();
			if (len == 0) {
				this.signerCert = null;
			}
			else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.signerCert = new String(data);
			}

			// digestMethod
			len = dataIn.readInt();
			if (len == 0) {
				this.digestMethod = null;
			}
			else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.digestMethod = new String(data);
			}

			// signatureMethod
			len = dataIn.readInt();
			if (len == 0) {
				this.signatureMethod = null;
			}
			else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.signatureMethod = new String(data);
			}

			// signedVal
			len = dataIn.readInt();
			if (len == 0) {
				this.signedVal = null;
			}
			else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.signedVal = data;
			}

			// verifyStatus
			len = dataIn.readInt();
			if (len == 0) {
				this.verifyStatus = 3;
			}
			else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				String tokenStr = new String(data);
				// The status travels as decimal text, so a status of 3 arrives as length 1
				// followed by the single byte for '3'.
				this.verifyStatus = Integer.parseInt(tokenStr);
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * isValid is not part of the encoding, so it is not carried through a round trip; an empty
	 * string encodes as length 0 and therefore decodes as null.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		try {
			byte data[] = null;

			// signerCert
			if (this.signerCert == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.signerCert.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// digestMethod
			if (this.digestMethod == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.digestMethod.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// signatureMethod
			if (this.signatureMethod == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.signatureMethod.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// signedVal
			if (this.signedVal == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.signedVal;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			// verifyStatus
			String tokenStr = String.valueOf(this.verifyStatus);
			data = tokenStr.getBytes();
			dataOut.writeInt(data.length);
			dataOut.write(data, 0, data.length);
		}
		catch (IOException e) {
		}

		return byteOut.toByteArray();
	}

	// wrap method
	public String getDigestMethod() {
		return this.digestMethod;
	}

	public String getSignerCert() {
		return this.signerCert;
	}

	public boolean isValid() {
		return this.isValid;
	}

	public void setDigestMethod(String digestMethod) {
		this.digestMethod = digestMethod;
	}

	public void setSignerCert(String cert) {
		this.signerCert = cert;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public void setVerifyStatus(int verifyStatus) {
		this.verifyStatus = verifyStatus;
	}

	public String getSignatureMethod() {
		return signatureMethod;
	}

	public int getVerifyStatus() {
		return verifyStatus;
	}

}
