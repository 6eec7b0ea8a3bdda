package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityFileNotFoundException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.File;
import java.io.FileInputStream;

/** iSecurity XML Signature Create Proc
 */
public class XMLSignatureCreater {
	/**
	 * Charset used to turn String templates and signed documents into bytes when the caller names
	 * none.
	 */
	public static final String defaultEncode = "UTF-8";
	/** Constructor
	 */
	public XMLSignatureCreater() {

	}

	/** Create XMLSignatureProc object from a xml file.
	 * @param templateFile The template xml file path.
	 * @param signatureId The id of the signature element.
	 * @return The xml signature object.
	 * @throws ISecurityException
	 */
	public XMLSignatureProc createTemplateByFile(String templateFile,String signatureId) throws ISecurityException {
		// Only existence is checked; the file is not read here and its path is kept for sign to
		// pass on.
		File file = new File(templateFile);
		if(!file.exists()) {
			throw new ISecurityFileNotFoundException(templateFile + " file not found !");
		}
		XMLSignatureProc xc = new XMLSignatureProc();
		// Exactly one of templateContent and templateFile is set, and sign prefers templateContent
		// when both are present.
		xc.templateContent = null;
		xc.templateFile = templateFile;
		xc.signatureId = signatureId;
		return xc;
	}
	/** Create XMLSignatureProc object from a xml string.
	 * @param templateContent The xml template string.
	 * @param signatureId The id of the signature element.
	 * @return The xml signature object.
	 * @throws ISecurityException
	 */
	public XMLSignatureProc createTemplateByString(String templateContent,String signatureId) throws ISecurityException {
		return createTemplateByString(templateContent,signatureId,defaultEncode);
	}
	public XMLSignatureProc createTemplateByString(String templateContent,
			String signatureId, String encode)
			throws ISecurityException {
		byte[] tmp = null;
		try {
			// An unknown charset name surfaces as ISecurityFormatException.
			tmp = templateContent.getBytes(encode);
		}catch(Exception ex) {
			throw new ISecurityFormatException(ex.getMessage());
		}
		return createTemplateByBytes(tmp,signatureId);
	}
	/** Create XMLSignatureProc object from a xml bytes.
	 * @param _templateContent The xml template byte form.
	 * @param signatureId The id of the signature element.
	 * @return The xml signature object.
	 * @throws ISecurityException
	 */
	public XMLSignatureProc createTemplateByBytes(byte[] _templateContent,String signatureId) throws ISecurityException {
		// The array is stored as given, so later changes by the caller show up when signing.
		XMLSignatureProc xc = new XMLSignatureProc();
		xc.templateContent = _templateContent;
		xc.templateFile = null;
		xc.signatureId = signatureId;
		return xc;
	}
	/** Create XMLSignatureProc object array from a xml signed file.
	 * When verifying the signature, use array object to verify signature one by one.
	 * @param signedDocPath xml signed document path.
	 * @return The xml signature object array.
	 * @throws ISecurityException
	 */
	public XMLSignatureProc[] parseSignedDocumentFile(String signedDocPath) throws ISecurityException {
		byte[] tmp = null;
		try (FileInputStream fis = new FileInputStream(signedDocPath)) {
			// available() is taken as the whole file size, and a single read is assumed to fill
			// the buffer.
			tmp = new byte[fis.available()];
			fis.read(tmp);
			// The limit is 1024 * 10000 = 10,240,000 bytes; it is checked only after the whole
			// file has been read.
			if(tmp.length>1024 * 10000){
				fis.close();
				System.out.println("File size is too large !");
				throw new ISecurityException("File size is too large !");
			}
			fis.close();
		}catch(Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			throw new ISecurityException(ex.getMessage());
		}

		return parseSignedDocument(tmp);
	}
	/** Create XMLSignatureProc object array from a xml signed string.
	 * When verifying the signature, use array object to verify signature one by one.
	 * @param signedDocContent xml signed document string.
	 * @return The xml signature object array.
	 * @throws ISecurityException
	 */
	public XMLSignatureProc[] parseSignedDocumentString(String signedDocContent) throws ISecurityException {
		return parseSignedDocumentString(signedDocContent,defaultEncode);
	}
	public XMLSignatureProc[] parseSignedDocumentString(String signedDocContent, String encode)
			throws ISecurityException {
		byte[] tmp = null;
		try {
			tmp = signedDocContent.getBytes(encode);
		}catch(Exception ex) {
			throw new ISecurityFormatException(ex.getMessage());
		}
		return parseSignedDocumentBytes(tmp);
	}
	/** Create XMLSignatureProc object array from a xml signed byte form.
	 * When verifying the signature, use array object to verify signature one by one.
	 * @param signedDocContent xml signed document byte form.
	 * @return The xml signature object array.
	 * @throws ISecurityException
	 */
	public XMLSignatureProc[] parseSignedDocumentBytes(byte[] signedDocContent) throws ISecurityException {
		return parseSignedDocument(signedDocContent);
	}

	private XMLSignatureProc[] parseSignedDocument(byte[] signedDocContent) throws ISecurityException {
		ClientConnection connSecServer = null;
		try {
			// The reply holds slot 1 with the signature count, then four slots per signature: id,
			// certificate, signature value and verify message.
			int dataIndex = 1,xmlsigNo;
			connSecServer = ClientEnv.getConnection();
			connSecServer.addBytes(signedDocContent);
			connSecServer.execute(ISecurityAPI.OP_XML_PARSE);
			xmlsigNo = Integer.parseInt(new String(connSecServer.getBytes(dataIndex++)));
			// A negative count makes this throw NegativeArraySizeException, and a count of zero
			// yields an empty array.
			XMLSignatureProc sXsp[] = new XMLSignatureProc[xmlsigNo];
			// Reassigns the value the post-increment already left, so the first signature always
			// starts at slot 2.
			dataIndex = 2;
			for(int i=0;i<xmlsigNo;i++){
				sXsp[i] = new XMLSignatureProc();
				// Every entry shares the same document array, and each signature is checked on its
				// own against it.
				sXsp[i].signedData = signedDocContent;
				sXsp[i].signatureId =  new String(connSecServer.getBytes(dataIndex++));
				byte[] tmp = connSecServer.getBytes(dataIndex++);
				// a 4-byte entry means no signer certificate
				if(tmp.length==4){
					sXsp[i].signerCert = null;
				}else{
					// The raw certificate bytes are Base64-encoded here, which is the form sign
					// and verifyByServer take.
					sXsp[i].signerCert = Base64.encode(tmp);
				}
				sXsp[i].signValue = connSecServer.getBytes(dataIndex++);
				// Setting verifyMsg here lets verifyByServer skip its own server check and reuse
				// this result.
				sXsp[i].verifyMsg = new String(connSecServer.getBytes(dataIndex++));
			}
			return sXsp;
		} finally {
			ClientEnv.returnConnection(connSecServer);
		}
	}
}
