package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityExpiredException;
import com.syrorex.isecurity2_0.ISecurityFileNotFoundException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityIssuerNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerVerifyException;
import com.syrorex.isecurity2_0.ISecurityNoPrivateKeyException;
import com.syrorex.isecurity2_0.ISecurityNotRegisterException;
import com.syrorex.isecurity2_0.ISecurityOperationException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecuritySuspendException;
import com.syrorex.isecurity2_0.ISecurityTemplateFormatException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/** iSecurity XML Signature Proc
 */
public class XMLSignatureProc{
	/**
	 * SimpleDateFormat is not thread-safe, so one instance must not be shared across threads that
	 * sign or verify at the same time.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
	public static final String defaultEncode = "UTF-8";
	public byte[] templateContent = null;
	public String templateFile = null;
	public String signatureId = null;
	public String signerCert = null;
	public byte[] signedData = null;
	/**
	 * Sent as-is in logs, so it must not be null; "" is the default.
	 */
	public String trnsId = "";
	public String verifyMsg = null;
	public byte[] signValue = null;
	/**
	 * Reference URIs and their documents are added in pairs at the same index.
	 */
	private Vector uriVector = null;
	private Vector docVector = null;
	private Vector objVector = null;
	private String xmlEncode = defaultEncode;

	//憑證驗證結果
	static final int CERT_IS_CORRECT = 0;
	static final int CERT_IS_REVOKED = 1;
	static final int CERT_IS_UNKNOWN = 2;
	static final int CERT_IS_UNREGISTERED = 3;
	static final int CERT_IS_UNKNOWN_WO_OCSP = 4;
	static final int CERT_IS_UNREGISTERED_WO_OCSP = 5;
	static final int CERT_IS_INVALID = 6;
	static final int CERT_IS_IN_CRL = 7;

	//記錄簽章與驗證Log (API Server)
	private static boolean bWriteSignLog = true;
	private static boolean bWriteVerifyLog = true;

	public XMLSignatureProc(){
		uriVector = new Vector();
		docVector = new Vector();
		objVector = new Vector();
	}

	/** Set whether signing writes a log on the server
	 * @param bWrite - true (write log), false (Not write log)
	 */
	public static void setWriteSignLog(boolean bWrite){
		bWriteSignLog = bWrite;
	}

	/** Set whether verifying writes a log on the server
	 * @param bWrite - true (write log), false (Not write log)
	 */
	public static void setWriteVerifyLog(boolean bWrite){
		bWriteVerifyLog = bWrite;
	}

	/** Add reference document path to xml signature object by file path.
	 * @param referenceURI The reference document uri.
	 * @param documentPath The reference document path.
	 * @throws ISecurityException
	 */
	public void addURIDocumentByFile(String referenceURI, String documentPath)
			throws ISecurityException {
		File file = new File(documentPath);
		if(!file.exists()) {
			throw new ISecurityFileNotFoundException(documentPath + " file not found !");
		}
		// Both lists are appended together, keeping each URI paired with its document at the same
		// index.
		uriVector.add(referenceURI);
		docVector.add(documentPath);
	}
	/**	Add reference document string to xml signature object.
	 * @param referenceURI The reference document uri.
	 * @param documentContent The reference document string.
	 * @throws ISecurityException
	 */
	public void addURIDocumentByString(String referenceURI,
			String documentContent) throws ISecurityException {
		uriVector.add(referenceURI);
		docVector.add(documentContent);
	}
	/** Add object document path to xml signature object as an object element.
	 * @param objectDocPath The object document path.
	 * @param objectId The attribute value of object tag of input object document.
	 * @param objectMime The attribute value of obejct tag of output base64 object document.
	 * @param objectEncode The attribute value of obejct tag of output base64 object document.
	 * @throws ISecurityException
	 */
	public void addObjectByFile(String objectDocPath, String objectId,
			String objectMime, String objectEncode) throws ISecurityException {
		File file = new File(objectDocPath);
		if(!file.exists()) {
			throw new ISecurityFileNotFoundException(objectDocPath + " file not found !");
		}
		// Only the path is stored; the id, MIME and encoding arguments are not kept.
		objVector.add(objectDocPath);
	}
	/** Add object document string to xml signature object as an object element.
	 * @param objectDocContent The object document string.
	 * @param objectId The attribute value of object tag of input object document.
	 * @param objectMime The attribute value of obejct tag of output base64 object document.
	 * @param objectEncode The attribute value of obejct tag of output base64 object document.
	 * @throws ISecurityException
	 */
	public void addObjectByString(String objectDocContent, String objectId,
			String objectMime, String objectEncode) throws ISecurityException {
		objVector.add(objectDocContent);
	}
	/** Add reference template the document. (Not used yet)
	 * @param referenceTemplate The reference template.
	 * @throws ISecurityException
	 */
	public void addReference(String referenceTemplate) throws ISecurityException {
		objVector.add(referenceTemplate);
	}
	/** Sign the document and return the signed data of input certificate.
	 * @param signerCert The uuencode signer certificate to sign the document.
	 * @throws ISecurityException
	 */
	public void sign(String signerCert) throws ISecurityException {
		sign(signerCert,defaultEncode);
	}

	/**
	 * signedData is cleared first, so after a failure the getters report that the document is
	 * unsigned.
	 */
	public void sign(String signerCert, String encode) throws ISecurityException {
		signedData = null;
		this.signerCert = signerCert;
		if(templateContent==null && templateFile==null) {
			throw new ISecurityDataNotFoundException("Tempalte document not set !");
		}
		if(this.signerCert==null) {
			throw new ISecurityDataNotFoundException("Signer certificate not set !");
		}
		if(signatureId==null) {
			throw new ISecurityDataNotFoundException("Signature Id not set !");
		}
		// Recorded so getSignedDocumentByString() decodes with the charset used to sign.
		xmlEncode = encode;
		ClientConnection connSecServer = null;
		try {
			connSecServer = ClientEnv.getConnection();
			if(templateContent!=null) {
				connSecServer.addBytes(templateContent);
			}else {
				connSecServer.addFilePath(templateFile);
			}
			// signerCert must be Base64 text; it is decoded to raw bytes before sending.
			connSecServer.addBytes(Base64.decode(this.signerCert));
			connSecServer.addBytes(signatureId.getBytes());
			// The parameter order is fixed: template, certificate, id, encoding, log flag,
			// transaction id, timestamp, encoding. The encoding is sent twice.
			connSecServer.addBytes(encode.getBytes());

			//--記錄簽章Log--
			connSecServer.addBytes(String.valueOf(bWriteSignLog).getBytes());
			if(bWriteSignLog){
				connSecServer.addBytes(trnsId.getBytes());
				connSecServer.addBytes(sdf.format(new Date()).getBytes());
			}else{
				byte[] tmp = "".getBytes();
				connSecServer.addBytes(tmp);
				connSecServer.addBytes(tmp);
			}

			connSecServer.addBytes(encode.getBytes());
			connSecServer.execute(ISecurityAPI.OP_XML_SIGN_ISEC2);
			signedData = connSecServer.getBytes(1);
			signValue = connSecServer.getBytes(2);
		} catch (ISecurityFormatException ex) {
			throw ex;
		} catch(ISecurityNoPrivateKeyException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ISecurityOperationException("API ERROR: "+ex.getMessage());
		} finally {
			ClientEnv.returnConnection(connSecServer);
		}
	}

	/** Sign the given scope together with the template.
	 * @param scope The scope will be signed.
	 * @throws ISecurityException
	 */
	public void signXcom1024(byte[] scope) throws ISecurityException {
		if(templateContent==null && templateFile==null) {
			throw new ISecurityDataNotFoundException("Tempalte document not set !");
		}
		ClientConnection connSecServer = null;
		try {
			connSecServer = ClientEnv.getConnection();
			if(templateContent!=null) {
				connSecServer.addBytes(templateContent);
			}else {
				connSecServer.addFilePath(templateFile);
			}
			connSecServer.addBytes(scope);

			//--記錄簽章Log--
			connSecServer.addBytes(String.valueOf(bWriteSignLog).getBytes());
			if(bWriteSignLog){
				connSecServer.addBytes(trnsId.getBytes());
				connSecServer.addBytes(sdf.format(new Date()).getBytes());
			}else{
				byte[] tmp = "".getBytes();
				connSecServer.addBytes(tmp);
				connSecServer.addBytes(tmp);
			}

			connSecServer.execute(ISecurityAPI.OP_XCOM_XML_1024_SIGN_ISEC2);
			signedData = connSecServer.getBytes(1);
			signValue = connSecServer.getBytes(2);
		} catch (ISecurityFormatException ex) {
			throw ex;
		} catch(ISecurityNoPrivateKeyException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ISecurityOperationException("API ERROR: "+ex.getMessage());
		} finally {
			ClientEnv.returnConnection(connSecServer);
		}
	}

	/** Sign the given scope together with the template.
	 * @param scope The scope will be signed.
	 * @throws ISecurityException
	 */
	public void signXcom(byte[] scope) throws ISecurityException {
		if(templateContent==null && templateFile==null) {
			throw new ISecurityDataNotFoundException("Tempalte document not set !");
		}
		ClientConnection connSecServer = null;
		try {
			connSecServer = ClientEnv.getConnection();
			if(templateContent!=null) {
				connSecServer.addBytes(templateContent);
			}else {
				connSecServer.addFilePath(templateFile);
			}
			connSecServer.addBytes(scope);

			//--記錄簽章Log--
			connSecServer.addBytes(String.valueOf(bWriteSignLog).getBytes());
			if(bWriteSignLog){
				connSecServer.addBytes(trnsId.getBytes());
				connSecServer.addBytes(sdf.format(new Date()).getBytes());
			}else{
				byte[] tmp = "".getBytes();
				connSecServer.addBytes(tmp);
				connSecServer.addBytes(tmp);
			}

			connSecServer.execute(ISecurityAPI.OP_XCOM_XML_SIGN_ISEC2);
			signedData = connSecServer.getBytes(1);
			signValue = connSecServer.getBytes(2);
		} catch (ISecurityFormatException ex) {
			throw ex;
		} catch(ISecurityNoPrivateKeyException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ISecurityOperationException("API ERROR: "+ex.getMessage());
		} finally {
			ClientEnv.returnConnection(connSecServer);
		}
	}

	/** Verify the digest values.
	 * @throws ISecurityException
	 */
	public void verify() throws ISecurityException {
		// "X" is passed as the verify template when the caller gives none.
		verifyByTemplate("X");
	}
	/** Verify the digest values by the template of signature and object element.
	 * @param verifyTemplate The template for verifying the signature.
	 * @throws ISecurityException
	 */
	public void verifyByTemplate(String verifyTemplate) throws ISecurityException {
		verifyByServer(verifyTemplate,true);
	}
	/** Verify the digest values without certificate verifying.
	 * @throws ISecurityException
	 */
	public void verifyNoCertVerify() throws ISecurityException {
		verifyByTemplateNoCertVerify("X");
	}
	/** Verify the digest values by the template of signature and object element without certificate verifying.
	 * @param verifyTemplate The template for verifying the signature.
	 * @throws ISecurityException
	 */
	public void verifyByTemplateNoCertVerify(String verifyTemplate) throws ISecurityException {
		verifyByServer(verifyTemplate,false);
	}

	private void verifyByServer(String verifyTemplate,boolean verifyCert) throws ISecurityException {
		if(signedData==null) {
			throw new ISecurityDataNotFoundException("Signed document not set !");
		}
		if(signatureId==null) {
			throw new ISecurityTemplateFormatException("Signature Id not set !");
		}
		if(verifyTemplate==null) {
			throw new ISecurityTemplateFormatException("Template document not set !");
		}
		ClientConnection connSecServer = null;
		try {
			// A message already set by parseSignedDocument skips the server check. It serves one
			// verify only: the finally below clears it, so the next call checks signedData again.
			if(verifyMsg==null){
				connSecServer = ClientEnv.getConnection();
				connSecServer.addBytes(signedData);
				connSecServer.addBytes(signatureId.getBytes());
				connSecServer.addBytes(verifyTemplate.getBytes());
				connSecServer.execute(ISecurityAPI.OP_XML_VERIFY);
				verifyMsg = new String(connSecServer.getBytes(1));
				// Here the certificate comes back already as text and is stored without
				// re-encoding.
				signerCert = new String(connSecServer.getBytes(2));
				signValue = connSecServer.getBytes(3);
			}

			// The certificate is checked only when the digest check passed; otherwise the result
			// is just logged.
			if(verifyCert && verifyMsg.equalsIgnoreCase("OK")){
				boolean isVerifyOK = false;
				CertificateProc cp = new CertificateProc();
				byte[] cert_x509 = Base64.decode(signerCert);
				String now_dttm = sdf.format(new Date());
				try{
					//--憑證驗證(Verify)--
					if(bWriteVerifyLog){
						// connSecServer may be null when verifyMsg was already set beforehand.
						isVerifyOK = cp.verifyCertificateThenTxlog(connSecServer, cert_x509,now_dttm, signedData, signValue, trnsId);
					}else{
						isVerifyOK = cp.verifyCertificate(connSecServer, cert_x509);
					}
					if(!isVerifyOK){
						verifyMsg = "Certificate verify fail";
					}
				}catch(Exception e){
					verifyMsg = e.getMessage();
				}
			}else{
				String now_dttm = sdf.format(new Date());
				String stts = null;
				String oprt_type = "Verify";
				if(verifyMsg.equalsIgnoreCase("OK")){
					// Status "0" marks success and "1" marks failure in the verify log.
					stts = "0";
				}else{
					stts = "1";
				}
				if(bWriteVerifyLog){
					// A connection is opened only now when the digest check was skipped earlier.
					if(connSecServer==null) connSecServer = ClientEnv.getConnection();
					// Clears the parameters left from the earlier digest check on this connection
					// before adding the log parameters.
					connSecServer.clearParameters();
					connSecServer.addBytes(now_dttm.getBytes());
					connSecServer.addBytes(signedData);
					if(signerCert==null){
						connSecServer.addBytes("".getBytes());
					}else{
						connSecServer.addBytes(signerCert.getBytes());
					}
					// signValue must be non-null here, or Base64.encode receives null.
					connSecServer.addBytes(Base64.encode(signValue).getBytes());
					connSecServer.addBytes(stts.getBytes());
					connSecServer.addBytes(oprt_type.getBytes());
					connSecServer.addBytes(trnsId.getBytes());
					connSecServer.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
				}
			}

			// The server's text messages are mapped to exception types; any text other than "OK"
			// that no branch matches throws ISecurityVerifyException.
			if(verifyMsg.equalsIgnoreCase("憑證廢止")) {
				throw new ISecurityRevokedException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證無效(錯誤)")) {
				throw new ISecurityVerifyException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證廢止(CRL)")) {
				throw new ISecurityRevokedException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證暫禁")) {
				throw new ISecuritySuspendException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證過期")) {
				throw new ISecurityExpiredException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證無簽發單位憑證")) {
				throw new ISecurityIssuerNotFoundException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證鏈檢核有誤")) {
				throw new ISecurityIssuerVerifyException(verifyMsg);
			}else if(verifyMsg.equalsIgnoreCase("憑證未登記")) {
				throw new ISecurityNotRegisterException(verifyMsg);
			}else if(!verifyMsg.equalsIgnoreCase("OK")) {
				throw new ISecurityVerifyException(verifyMsg);
			}
		} finally {
			verifyMsg = null;
			ClientEnv.returnConnection(connSecServer);
		}
	}

	/** Get the signed xml document.
	 * @param signedDocPath The path of signed xml document.
	 * @throws ISecurityException
	 */
	public void getSignedDocumentByFile(String signedDocPath) throws ISecurityException {
		if(signedData==null) {
			throw new ISecurityOperationException("The document has not been signed !");
		}
		// Overwrites any existing file.
		try (FileOutputStream out = new FileOutputStream(signedDocPath)) {
			out.write(signedData);
		} catch (FileNotFoundException e) {
			throw new ISecurityFileNotFoundException(e.getMessage());
		} catch (IOException e) {
			throw new ISecurityOperationException(e.getMessage());
		}
	}
	/** Get the signed xml document.
	 * @return The signed xml document.
	 * @throws ISecurityException
	 */
	public String getSignedDocumentByString() throws ISecurityException {
		return getSignedDocumentByString(xmlEncode);
	}
	/** Get the signed xml document.
	 * @param encode The encoding of signed xml document string.
	 * @return The signed xml document.
	 * @throws ISecurityException
	 */
	public String getSignedDocumentByString(String encode) throws ISecurityException {
		if(signedData==null) {
			throw new ISecurityOperationException("The document has not been signed !");
		}
		try {
			return new String(signedData,encode);
		}catch(Exception ex) {
			throw new ISecurityFormatException(ex.getMessage());
		}
	}
	/** Get the signed xml document byte form.
	 * @return The signed xml document byte form.
	 * @throws ISecurityException
	 */
	public byte[] getSignedDocumentByBytes() throws ISecurityException {
		if(signedData==null) {
			throw new ISecurityOperationException("The document has not been signed !");
		}
		// Returns the internal array itself, so changes by the caller alter this object's signed
		// data.
		return signedData;
	}
	/** Get the signature id of signed xml signature object.
	 * @return The signature id.
	 * @throws ISecurityException
	 */
	public String getSignatureId() throws ISecurityException {
		return signatureId;
	}
	/** Get the signer certificate information.
	 * @return The signer certificate.
	 * @throws ISecurityException
	 */
	public String getSignerCert() throws ISecurityException {
		return signerCert;
	}

	public void setTransId(String trnsId) throws ISecurityException {
		this.trnsId = trnsId;
	}
	public String getTransId() throws ISecurityException {
		return this.trnsId;
	}
}
