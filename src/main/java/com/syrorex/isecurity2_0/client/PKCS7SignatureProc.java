/*
 * Client-side wrapper that sends PKCS7 signing and verification work to a remote security server
 * over pooled connections. To sign, the caller sets the data as a string or a file path and adds
 * signers with sign; getSignedEnvelop then sends the data, the signer count, each signer's bytes
 * and the log fields, and reads the envelope back. Parsing an envelope (parseSignedEnvelop* or
 * verifyEx) replaces dataContent and refills signerVector and failedVector from the server's
 * numbered reply fields. verify and verifyNoCertVerify then look a signer up in those lists and
 * write an operation log record through the server before throwing on failure. Every server call
 * returns its connection in a finally block.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityExpiredException;
import com.syrorex.isecurity2_0.ISecurityFileNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerVerifyException;
import com.syrorex.isecurity2_0.ISecurityNotRegisterException;
import com.syrorex.isecurity2_0.ISecurityOperationException;
import com.syrorex.isecurity2_0.ISecurityReferenceValidException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecuritySignatureValidException;
import com.syrorex.isecurity2_0.ISecuritySuspendException;
import com.syrorex.isecurity2_0.ISecurityTemplateFormatException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.SignerInfo;
import com.syrorex.isecurity2_0.SignerInfoEx;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;
import com.syrorex.isecurity2_0.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 電子簽章處理類別。
 */
public class PKCS7SignatureProc { 

	/**
	 * Transaction code sent with sign logs and verify log records; it starts empty, so records
	 * carry an empty code when setTransId is never called.
	 */
	public String trnsId = "";
	/**
	 * dataContent and dataPath are the two data sources; each setter clears the other, and
	 * getSignedEnvelop sends dataContent when it is set.
	 */
	private String dataContent = null;
	private String dataPath = null;
	/**
	 * Holds signers added by sign, or the first signer list returned by the server after parsing;
	 * failedVector holds the second list, which getSigners places after this one.
	 */
	private java.util.Vector signerVector = null;
	private java.util.Vector failedVector = null;	
	/**
	 * Status codes compared against SignerInfoEx.getVerifyStatus in verifyEx, where only a
	 * non-CERT_IS_CORRECT value is reported.
	 */
	final static int CERT_IS_CORRECT      = 0;
	final static int CERT_IS_REVOKED      = 1;
	final static int CERT_IS_UNKNOWN      = 2;
	final static int CERT_IS_UNREGISTERED = 3;
	
	/**
	 * Static, so the setter changes logging for every instance; getSignedEnvelop reads the value
	 * at call time.
	 */
	private static boolean bWriteSignLog = true;
	private static boolean bWriteVerifyLog = true;

	/**
	 * 建構式。
	 * 
	 */
	public PKCS7SignatureProc() {
		signerVector = new java.util.Vector();
		failedVector = new java.util.Vector();
	}
	
	public static void setWriteSignLog(boolean bWrite) {
		PKCS7SignatureProc.bWriteSignLog = bWrite;
	}

	public static void setWriteVerifyLog(boolean bWrite) {
		PKCS7SignatureProc.bWriteVerifyLog = bWrite;
	}
	
	/**
	 * 指定待簽章資料路徑。
	 * 
	 * @param dataPath
	 *            待簽章資料路徑
	 * @throws ISecurityException
	 */
	public void setDataContentByFile(String dataPath)
			throws ISecurityException {

		// Only existence is checked here; the file itself is read later by the server through
		// addFilePath in getSignedEnvelop.
		java.io.File file = new java.io.File(dataPath);
		if (!file.exists()) { // File does not exist.
			throw new ISecurityFileNotFoundException(dataPath + " file not found !");
		}
		// Clearing dataContent makes getSignedEnvelop send the path instead of inline bytes.
		this.dataContent = null;
		this.dataPath = dataPath;
	}

	/**
	 * 指定待簽章資料。
	 * 
	 * @param dataContent
	 *            待簽章資料
	 * @throws ISecurityException
	 */
	public void setDataContentByString(String dataContent) throws ISecurityException {

		this.dataPath = null;
		this.dataContent = dataContent;
	}

	/**
	 * 設定簽章資訊。為第一次簽章時呼叫。
	 * 
	 * @param signerCert
	 *            簽章者憑證，限定使用Base64編碼格式之字串，不包含開頭結尾文字
	 * @param digestMethod
	 *            摘要演算法
	 * @param signatureMethod
	 *            簽章演算法
	 * @throws ISecurityException
	 */
	public void sign(String signerCert, String digestMethod, String signatureMethod)                                           
			throws ISecurityException {

		// Signers accumulate: each call appends one, and all of them are sent in insertion order
		// by the next getSignedEnvelop.
		SignerInfo signer = new SignerInfo(signerCert, digestMethod, signatureMethod);
		signerVector.add(signer);
	}

	/**
	 * Decides the result only from list membership, without checking the certificate, then logs
	 * the outcome and throws if it is not OK.
	 */
	public void verifyNoCertVerify(SignerInfo signer) throws ISecurityException{
		String verifyMsg     = "OK";;
		if(signerVector==null){
			verifyMsg  ="NG";
		}
		String sign_value = "";
		// envelop and byFile are set by parseSignedEnvelop only when this flag was on at parse
		// time; a file envelope is re-read and Base64 encoded, while a string envelope is logged
		// as given.
		if (ClientEnv.isWritePKCS7SignValueLog) {			
			try {
				if(byFile)
					sign_value = Base64.encode(Utility.readFile(envelop));
				else
					sign_value = envelop;
			} catch(Exception ex) { 
				throw new ISecurityException(ex.getMessage()); 
			}
		}
		// Membership in signerVector wins; a signer found only in failedVector gives "Invalid",
		// and one found in neither list gives "NG".
		if(signerVector.contains(signer)){
			verifyMsg = "OK";
		}else {
			if(failedVector.contains(signer)){
				verifyMsg = "Invalid";
			}else{
				verifyMsg  = "NG";
			}
		}

		ClientConnection connCertServer = null;
		try {
			connCertServer = ClientEnv.getConnection();
			
			//Write signtxlog
			String now_dttm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new java.util.Date());
			String stts = null;
			String oprt_type = "Verify";

			
			// Status "0" marks success in the log record, and "1" marks any other outcome.
			if (verifyMsg.equalsIgnoreCase("OK")){
				stts = "0";
			}else{
				stts = "1";
			}
			
			// A signer without a certificate is logged with empty certificate bytes.
			byte[] tmpSignCert = "".getBytes();
			if(signer.getSignerCert()!=null)
				tmpSignCert = signer.getSignerCert().getBytes();
			
			// The field order below, time, data, certificate, sign value, status, operation type
			// and trnsId, must match what OP_CERTDB_INSERT_ISEC_OPRT expects.
			connCertServer.clearParameters();		//清除參數資料
			connCertServer.addBytes(now_dttm.getBytes());
			connCertServer.addBytes(dataContent.getBytes());
			connCertServer.addBytes(tmpSignCert);
			connCertServer.addBytes(sign_value.getBytes());//sign_value
			connCertServer.addBytes(stts.getBytes());//stts
			connCertServer.addBytes(oprt_type.getBytes());
			connCertServer.addBytes(trnsId.getBytes());
			connCertServer.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
			
			if (verifyMsg.equalsIgnoreCase("Signature Validation has failed, but Reference Validation was successful !"))
				throw new ISecuritySignatureValidException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("Reference Validation has failed, but Signatured Validation was successful !"))
				throw new ISecurityReferenceValidException(verifyMsg);
			
			// "Invalid" and "NG" both end here as ISecurityVerifyException, after the log record
			// has been written.
			if(!verifyMsg.equalsIgnoreCase("OK"))
				throw new ISecurityVerifyException(verifyMsg);
		} finally {
			// Runs on success, on a server failure and on the thrown verify exceptions alike, so
			// the pooled connection always goes back.
			ClientEnv.returnConnection(connCertServer);
		}
	}
	
	/**
	 * 驗證指定簽章者之簽章合法性，並檢核其憑證。
	 * 
	 * @param signer
	 *            簽章者資訊
	 * @throws ISecurityException
	 */
	
	public void verify(SignerInfo signer) throws ISecurityException {

		boolean isVerifyOK = true; 

		String verifyMsg     = "OK";;
		if(signerVector.isEmpty()){
			verifyMsg  ="NG";
		}
		
		// Each non-matching element sets NG, and a match sets OK and stops; for example, with
		// signers [A, B] and signer B, i=0 gives NG and i=1 gives OK. An empty list keeps the NG
		// set above.
		for (int i = 0; i < signerVector.size(); i++) {
			SignerInfo si = (SignerInfo) signerVector.elementAt(i);	

			if (si.equals(signer)) {
				verifyMsg = "OK";
				break;
			}
			verifyMsg  ="NG";
		}
		
		// Only a signer already found in signerVector is looked up in failedVector; a match there
		// replaces OK and so skips the certificate check below.
		if(verifyMsg.equalsIgnoreCase("OK")){
			for (int i = 0; i < failedVector.size(); i++) {
				SignerInfo si = (SignerInfo) failedVector.elementAt(i);	

				if (si.equals(signer)) {
					verifyMsg = "failedVector Reference Validation has failed, but Signatured Validation was successful !";
					break;
				}
			}
		}

		ClientConnection connCertServer = null;
		try {
			connCertServer = ClientEnv.getConnection();
			
			if(verifyMsg.equalsIgnoreCase("OK"))
			{
				try {
					// The stored certificate is Base64-decoded and checked by CertificateProc; any
					// exception's message becomes verifyMsg, so it is logged and mapped to an
					// exception type below.
					CertificateProc cp = new CertificateProc();
					byte byCert[] = Base64.decode(signer.getSignerCert());
					isVerifyOK = cp.verifyCertificate(byCert);
					if(!isVerifyOK)
						verifyMsg = "Certificate verify fail";
				}catch(Exception e){
					verifyMsg = e.getMessage();
				}
			}
			//Write signtxlog
			String now_dttm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new java.util.Date());
			String stts = null;
			String oprt_type = "Verify";
			String sign_value = "";
			if (ClientEnv.isWritePKCS7SignValueLog) {			
				try {
					if(byFile)
						sign_value = Base64.encode(Utility.readFile(envelop));
					else
						sign_value = envelop;
				} catch(Exception ex) { 
					throw new ISecurityException(ex.getMessage()); 
				}
			}
			if (verifyMsg.equalsIgnoreCase("OK")){
				stts = "0";
			}else{
				stts = "1";
			}
			
			// The log record is written before any exception is thrown, so failures are recorded
			// too; the field order matches verifyNoCertVerify.
			connCertServer.clearParameters();		//清除參數資料
			connCertServer.addBytes(now_dttm.getBytes());
			connCertServer.addBytes(dataContent.getBytes());
			connCertServer.addBytes(signer.getSignerCert().getBytes());
			connCertServer.addBytes(sign_value.getBytes());//sign_value
			connCertServer.addBytes(stts.getBytes());//stts
			connCertServer.addBytes(oprt_type.getBytes());
			connCertServer.addBytes(trnsId.getBytes());
			connCertServer.execute(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT);
			
			// Messages are matched case-insensitively against the whole string to choose the
			// exception type; any other non-OK message becomes ISecurityVerifyException.
			if (verifyMsg.equalsIgnoreCase("Signature Validation has failed, but Reference Validation was successful !"))
				throw new ISecuritySignatureValidException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("Reference Validation has failed, but Signatured Validation was successful !"))
				throw new ISecurityReferenceValidException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證廢止"))
				throw new ISecurityRevokedException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證無效(錯誤)"))
				throw new ISecurityVerifyException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證廢止(CRL)"))
				throw new ISecurityRevokedException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證暫禁"))
				throw new ISecuritySuspendException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證過期"))
				throw new ISecurityExpiredException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證無簽發單位憑證"))
				throw new ISecurityIssuerNotFoundException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證鏈檢核有誤"))
				throw new ISecurityIssuerVerifyException(verifyMsg);
			if(verifyMsg.equalsIgnoreCase("憑證未登記"))
				throw new ISecurityNotRegisterException(verifyMsg);
			if(!verifyMsg.equalsIgnoreCase("OK"))
				throw new ISecurityVerifyException(verifyMsg);
		} finally {
			ClientEnv.returnConnection(connCertServer);
		}
	}

	 

	/**
	 * 取得簽屬後PKCS7 Signed Data 資料
	 * 
	 * @param envelopPath
	 *            PKCS7 Signed Data路徑
	 * @throws ISecurityException
	 */
	public void getSignedEnvelopByFile(String envelopPath)
			throws ISecurityException {

		// Signing runs on the server before the file is opened, so a signing failure leaves no
		// file behind; an existing file at the path is overwritten.
		byte envelop[] = getSignedEnvelop();
		try (java.io.FileOutputStream out =
				new java.io.FileOutputStream(envelopPath)) {
			out.write(envelop);
		} catch (java.io.FileNotFoundException ex) { 
			throw new ISecurityFileNotFoundException(ex.getMessage());
		} catch (java.io.IOException ex) {
			throw new ISecurityOperationException(ex.getMessage());
		}
	}

	/**
	 * 取得簽屬後PKCS7 Signed Data 資料
	 * 
	 * @return PKCS7 Signed Data，使用Base64編碼
	 * @throws ISecurityException
	 */
	public String getSignedEnvelopByString() throws ISecurityException {

		byte envelop[] = getSignedEnvelop();
		// The raw envelope bytes are Base64-encoded for string transport; parseSignedEnvelopString
		// expects the same encoding.
		return Base64.encode(envelop);
	}
	
	/**
	 * 將引進來的簽章檔資料給予解析。並且放到dataContent、signerVector、failedVector裡面
	 * 
	 * @param envelopPath
	 *            PKCS7 Signed Data路徑
	 * @throws ISecurityException
	 */
	public void parseSignedEnvelopFile(String envelopPath) throws ISecurityException {

		parseSignedEnvelop(envelopPath, true);
	}

	/**
	 * 將引進來的簽章資料給予解析。並且放到dataContent、signerVector、failedVector裡面
	 * 
	 * @param envelopContent
	 *            PKCS7 Signed Data 採Base64編碼後資料
	 * @throws ISecurityException
	 */
	public void parseSignedEnvelopString(String envelopContent) throws ISecurityException {

		parseSignedEnvelop(envelopContent, false);
	}

	/**
	 * 取得簽章者資料陣列。陣列長度為signerVector與failedVector數目之總和，
	 * 先放signerVector中的簽章者，再放failedVector中的簽章者。
	 * 
	 * @return 簽章者資料陣列
	 * @throws ISecurityException
	 */
	public SignerInfo[] getSigners() throws ISecurityException {

		// Both lists are concatenated; for example, with 2 signers and 1 failed, the array has
		// length 3 and index 2 holds failedVector element 0.
		SignerInfo[] signers = new SignerInfo[signerVector.size() + failedVector.size()];
		for (int i = 0; i < signerVector.size(); i++)
			signers[i] = (SignerInfo) signerVector.elementAt(i);
		for (int i = signerVector.size(); i < 
				signerVector.size() + failedVector.size(); i++)
			signers[i] = (SignerInfo) failedVector.elementAt(i - 
					signerVector.size());
		return signers;
	}

	/**
	 * 取得簽章者資料陣列(延伸)。陣列長度為signerVector與failedVector數目之總和，
	 * 先放signerVector中的簽章者，再放failedVector中的簽章者。
	 * 
	 * @return 簽章者資料陣列(延伸)
	 * @throws ISecurityException
	 */
	public SignerInfoEx[] getSignersEx() throws ISecurityException {

		// Every stored signer is a SignerInfoEx after verifyEx, the failed ones included.
		SignerInfoEx[] signers = new SignerInfoEx[signerVector.size() + failedVector.size()];
		for (int i = 0; i < signerVector.size(); i++)
			signers[i] = (SignerInfoEx) signerVector.elementAt(i);
		for (int i = signerVector.size(); i < 
				signerVector.size() + failedVector.size(); i++)
			signers[i] = (SignerInfoEx) failedVector.elementAt(i - 
					signerVector.size());
		return signers;
	}

	/**
	 * 將待簽章資料寫入檔案。
	 * 
	 * @param dataPath
	 *            待簽章資料路徑
	 * @throws ISecurityException
	 */
	public void getDataContentFile(String dataPath) throws ISecurityException {

		// Writes dataContent in the platform default charset and replaces any existing file.
		try (java.io.FileOutputStream out =
				new java.io.FileOutputStream(dataPath)) {
			out.write(dataContent.getBytes());
		} catch (java.io.IOException ex) {
			throw new ISecurityException(ex.getMessage());
		}
	}

	/**
	 * 取得待簽章資料。
	 * 
	 * @return 待簽章資料
	 * @throws ISecurityException
	 */
	public String getDataContentString() throws ISecurityException {

		return this.dataContent;
	}
	
	/**
	 * 當電子文件第一次簽章時，設定附加簽章者資訊。設定交易代碼，為第一次簽章功能的選用項目。
	 * 
	 * @param trnsId
	 *            交易代碼
	 * @throws ISecurityException
	 */
	public void setTransId(String trnsId) throws ISecurityException {

		this.trnsId = trnsId;
	}

	/**
	 * 產生電子文件簽章資料，使用PKCS7編碼方式。
	 * 
	 * @return PKCS7 Signed Data 資料
	 * @throws ISecurityException
	 */
	private byte[] getSignedEnvelop() throws ISecurityException {

		// Requires a data source and at least one signer before any connection is taken.
		if (dataContent == null && dataPath == null)
			throw new ISecurityDataNotFoundException("DataContent or DataPath not set !");
		if (signerVector.size() == 0)
			throw new ISecurityDataNotFoundException("Signers not set !");

		ClientConnection connSecServer = null;
		try {
			connSecServer = ClientEnv.getConnection();	// 向connection pool要求一條connection
			
			if (dataContent != null) {
				connSecServer.addBytes(dataContent.getBytes());
			}
			else {
				connSecServer.addFilePath(dataPath);
			}

			// Set signer data. 
			int signerNo = signerVector.size();
			// The signer count goes as decimal text before the signer entries.
			connSecServer.addBytes(Integer.toString(signerNo).getBytes());
			for (int i = 0; i < signerNo; i++) {
				SignerInfo signer = (SignerInfo) signerVector.get(i);
				
				connSecServer.addBytes(signer.getBytes()); 
			}
			
			// Sign log flag, followed by trnsId and current time (empty when logging is off)
			connSecServer.addBytes(String.valueOf(bWriteSignLog).getBytes());
			// Two fields are always sent after the flag, empty when logging is off, so the request
			// has the same number of fields either way.
			if(bWriteSignLog) {
				connSecServer.addBytes(this.trnsId.getBytes());			
				connSecServer.addBytes(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()).getBytes());
			}else{
				byte[] tmp = "".getBytes();
				connSecServer.addBytes(tmp);
				connSecServer.addBytes(tmp);
			}
		
			// Use server to sign.
			connSecServer.execute(ISecurityAPI.OP_PKCS7_SIGN_ISEC2);
			// The signed envelope is read from reply field 1.
			byte[] signedData = connSecServer.getBytes(1);
			
			return signedData;
		} finally {
			ClientEnv.returnConnection(connSecServer);
		}
	}
	
	/**
	 * Remembered by parseSignedEnvelop for the sign-value field of the verify log records.
	 */
	private String envelop;
	private boolean byFile;

	/**
	 * 將引進來的簽章檔資料給予解析。並且放到dataContent、signerVector、failedVector裡面
	 * 
	 * @param envelop
	 *            PKCS7 Signed Data 或採Base64編碼後資料或檔案路徑
	 * @param byFile
	 *            true ：envelop為檔案路徑，false ：envelop為String資料
	 * @throws ISecurityException
	 */
	private void parseSignedEnvelop(String envelop, boolean byFile) throws ISecurityException {

		// State is cleared before the server call, so a failed parse leaves no data and empty
		// signer lists rather than stale ones.
		this.dataContent = null;
		this.dataPath = null;
		this.signerVector.clear();
		this.failedVector.clear();

		ClientConnection connSecServer = null;	
		try {
			connSecServer = ClientEnv.getConnection();	// 向connection pool要求一條connection
			try {
				// A path, or the decoded bytes of a Base64 string, is sent; a decoding failure is
				// reported as ISecurityTemplateFormatException.
				if (byFile)
					connSecServer.addFilePath(envelop);
				else
					connSecServer.addBytes(Base64.decode(envelop));
			} catch(Exception e) { throw new ISecurityTemplateFormatException(e.getMessage()); }

			connSecServer.execute(ISecurityAPI.OP_PKCS7_VERIFY);
			// Reply layout: field 1 holds the data, field 2 the signer count, then one field per
			// signer, then the failed count and the failed signers. With 2 signers and 1 failed,
			// fields 3 and 4 are signers, field 5 holds "1" and field 6 is the failed signer.
			this.dataContent = new String(connSecServer.getBytes(1));
			int signerNo = Integer.parseInt(new String(connSecServer.getBytes(2)));
			int index = 3;
			for (int i = 0; i < signerNo; i++) {
				SignerInfo signer = new SignerInfo(connSecServer.getBytes(index++));
				signerVector.add(signer);
			}
			int failedNo = Integer.parseInt(new String(connSecServer.getBytes(index++)));
			for (int i = 0; i < failedNo; i++) {
				SignerInfo signer = new SignerInfo(connSecServer.getBytes(index++));
				failedVector.add(signer);
			}
			
			// Kept only when sign-value logging is on at parse time; otherwise any earlier values
			// remain.
			if (ClientEnv.isWritePKCS7SignValueLog) {
				this.envelop = envelop;
				this.byFile = byFile;
			}
			
		} finally {
			ClientEnv.returnConnection(connSecServer);	// 歸還connection給connection pool
		}
	}
	
	/**
	 * 驗證SignerInfo內容
	 * isWriteTxLog會依據ClientEnv.isWriteTxLog 設定值決定開關
	 *@param  strBase64P7B
	 *@param  sPersonId
	 *@param  transId
	 *@return 
	 *		 0==OK，否則為第一個驗章狀態不為0之簽章者的狀態值
	 * @throws ISecurityException
	 */
	public int verifyEx(String strBase64P7B, String sPersonId, String transId)
			throws ISecurityException {

		// A null or empty envelope is rejected before a connection is taken; a null sPersonId is
		// sent as empty bytes.
		if (strBase64P7B == null || strBase64P7B.length() == 0)
			throw new ISecurityDataNotFoundException("Source P7B not set !");

		if (sPersonId == null)
			sPersonId = "";

		String now_dttm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new java.util.Date());

		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			// Request order: decoded envelope, person id, tx-log flag, transId, timestamp and
			// sign-value-log flag, each as bytes.
			conn.addBytes(Base64.decode(strBase64P7B));
			conn.addBytes(sPersonId.getBytes());
			conn.addBytes(String.valueOf(ClientEnv.isWriteTxLog).getBytes());
			conn.addBytes(transId.getBytes());
			conn.addBytes(now_dttm.getBytes());
			conn.addBytes(String.valueOf(ClientEnv.isWritePKCS7SignValueLog).getBytes());
			
			conn.execute(ISecurityAPI.OP_ISEC3_PKCS7_VERIFY);
			// Same reply layout as parseSignedEnvelop, but each entry is built as SignerInfoEx so
			// that verify statuses are available.
			int index = 1;
			this.dataContent = new String(conn.getBytes(index++));
			int signerNo = Integer.parseInt(new String(conn.getBytes(index++)));
			this.signerVector.clear();
			this.failedVector.clear();
			for (int i = 0; i < signerNo; i++) {
				SignerInfoEx signer = new SignerInfoEx(conn.getBytes(index++));
				signerVector.add(signer);
			}
			int failedNo = Integer.parseInt(new String(conn.getBytes(index++)));
			for (int i = 0; i < failedNo; i++) {
				SignerInfoEx signer = new SignerInfoEx(conn.getBytes(index++));
				failedVector.add(signer);
			}
			// Returns the status of the first signer in signerVector whose status is not
			// CERT_IS_CORRECT; for example, statuses [0, 2] return 2. Statuses in failedVector are
			// not examined.
			for (int i = 0; i < signerVector.size(); i++) {
				int stts = ((SignerInfoEx) signerVector.get(i)).getVerifyStatus();
				if (stts != CERT_IS_CORRECT)
					return stts;
			}
			return CERT_IS_CORRECT;
		} catch (ISecurityException ex) {
			throw new ISecurityException(ex.toString());
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

}
