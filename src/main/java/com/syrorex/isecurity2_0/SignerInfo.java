/*
 * Carries one signer's certificate text, digest and signature algorithm names, signature bytes and
 * a validity flag, and converts all but the flag to and from a byte array. getBytes and the byte[]
 * constructor share one field order. isValid is not serialized, so a decoded SignerInfo starts
 * with isValid false until setValid is called.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SignerInfo {
	protected String signerCert = null;

	/**
	 * The defaults "SHA1" and "RSA" survive only in the no-argument constructor; the other
	 * constructors may overwrite them, including with null.
	 */
	protected String digestMethod = "SHA1";

	protected String signatureMethod = "RSA";

	protected byte signedVal[] = null;

	/**
	 * Holds a verification result that is set from outside through setValid; it is not part of the
	 * serialized form.
	 */
	protected boolean isValid = false;

	public byte[] getBytes() {
		// Layout: an int length plus the bytes of signerCert, digestMethod and signatureMethod,
		// then an int length plus signedVal. Example: a default object with no cert or signature
		// yields 4 + (4+4) + (4+3) + 4 = 23 bytes. Null and empty values both encode as length 0,
		// and strings use the platform default charset.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);

		try {
			// signerCert
			if (this.signerCert == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = null;
				data = this.signerCert.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			// digestMethod
			if (this.digestMethod == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.digestMethod.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			// signatureMethod
			if (this.signatureMethod == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.signatureMethod.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			// signedVal
			if (this.signedVal == null) {
				dataOut.writeInt(0);
			} else {
				byte data[] = this.signedVal;
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		} catch (IOException e) {
		}

		return byteOut.toByteArray();
	}

	public SignerInfo() {

	}

	public SignerInfo(byte objData[]) {

		// Field initializers run before this body, so if the data ends before a prefix, the caught
		// EOFException leaves later fields at their initial values, which are "SHA1" and "RSA" for
		// the two method names. A length of 0, by contrast, sets the field to null rather than
		// restoring that default.
		ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
		DataInputStream dataIn = new DataInputStream(byteIn);
		try {
			int len = 0;
			len = dataIn.readInt();
			// signerCert
			if (len == 0) {
				this.signerCert = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.signerCert = new String(data);
			}

			len = dataIn.readInt();
			// digestMethod
			if (len == 0) {
				this.digestMethod = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.digestMethod = new String(data);
			}

			len = dataIn.readInt();
			// signatureMethod
			if (len == 0) {
				this.signatureMethod = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.signatureMethod = new String(data);
			}

			len = dataIn.readInt();
			// signedVal
			if (len == 0) {
				this.signedVal = null;
			} else {
				byte data[] = new byte[len];
				dataIn.read(data, 0, len);
				this.signedVal = data;
			}

		} catch (IOException e) {
		}
	}

	/**
	 * 建構子
	 * 
	 * @param signerCert
	 *            簽章者憑證
	 * @param digestMethod
	 *            雜湊值計算所選定的digest演算法
	 * @param signatureMethod
	 *            簽章值計算所選定的signature演算法
	 */
	public SignerInfo(String signerCert, String digestMethod,
			String signatureMethod) {
		// Arguments are stored as given, nulls included; signedVal stays null and isValid stays
		// false until they are set elsewhere.
		this.signerCert = signerCert;
		this.digestMethod = digestMethod;
		this.signatureMethod = signatureMethod;

	}

	/**
	 * 取得雜湊值計算所使用的digest演算法
	 * 
	 * @return digest演算法 (預設 SHA1)
	 */
	public String getDigestMethod() {
		return this.digestMethod;
	}

	/**
	 * 取得簽章者憑證內容
	 * 
	 * @return 簽章者憑證
	 */
	public String getSignerCert() {
		return this.signerCert;
	}

	/**
	 * 簽章值驗證結果
	 * 
	 * @return .true:表示此SignerInfo驗章結果是有效. false:表示此SignerInfo驗章結果是無效
	 */
	public boolean isValid() {
		return this.isValid;
	}

	/**
	 * 設定digest演算法，預設為SHA1
	 * 
	 * @param digestMethod
	 *            digest演算法
	 */
	public void setDigestMethod(String digestMethod) {
		this.digestMethod = digestMethod;
	}

	/**
	 * 簽章者憑證
	 * 
	 * @param cert
	 */
	public void setSignerCert(String cert) {
		this.signerCert = cert;
	}

	/**
	 * true:表示此SignerInfo驗章結果是有效. false:表示此SignerInfo驗章結果是無效
	 * 
	 * @param isValid
	 */
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	/**
	 * 取得簽章值計算所使用的signature演算法
	 * 
	 * @return signature演算法 (預設 RSA)
	 */
	public String getSignatureMethod() {
		return this.signatureMethod;
	}

}
