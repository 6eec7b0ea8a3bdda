package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityCertInfo;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityExpiredException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityIssuerNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerVerifyException;
import com.syrorex.isecurity2_0.ISecurityNotRegisterException;
import com.syrorex.isecurity2_0.ISecurityOperationException;
import com.syrorex.isecurity2_0.ISecurityOthersException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecuritySuspendException;
import com.syrorex.isecurity2_0.ISecurityURLException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.X500NameStruct;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * class 名稱: CertificateProc<br>
 * 功能說明: 憑證處理相關Class<br>
 * 處理基本憑證相關動作，可以使用的方法說明
 <pre>
 
	1.encodeCertBase64
	(1)功能:將 Certificate 格式轉為Base64 格式的字串
	(2)參數
	[IN]certificate 為X.509 之 Certificate 的byte-stream 資料
	[OUT]Base64 格式之字串
 	
 	2.decodeCertBase64
 	(1)功能:將Base64 格式之字串轉回 Certificate 格式
 	(2)參數
 	[IN]Base64cert 為Base64 格式之字串
 	[OUT]憑證 byte 資料
 	
 	3.verifyCertificate
 	(1)功能:透過伺服器驗證憑證狀態
 	(2)參數
 	[IN]certificate 為X.509 之 Certificate 的byte-stream 資料
 	[OUT]TRUE(代表本憑證有效)，否則丟出對應的 Exception
 	
 	4.verifyCertificateSelf
 	(1)功能:驗證憑證本身之正確性
 	(2)參數
 	[IN]certificate 為X.509 之 Certificate 的byte-stream 資料
 	[OUT]伺服器傳回的驗證結果

 	5.verifyCertificateFromCRL
 	(1)功能:透過 Certificate Revoke List 檢查憑證是否已被撤銷
 	(2)參數
 	[IN]certIssuerName 憑證發行者主體名稱
 	certSerialNumber 憑證之序號
 	[OUT]伺服器傳回的驗證結果

 	6.verifyCertificateFromRADB
 	(1)功能:向伺服器查詢憑證狀態
 	(2)參數
 	[IN]certIssuerName 憑證發行者主體名稱
 	certSerialNumber 憑證之序號
 	[OUT]TRUE，狀態有誤時丟出對應的 Exception

	7.verifyCertificateFromOCSP
	(1)功能:透過 OCSP 檢查憑證是否已被撤銷
	(2)參數
	[IN]certIssuerName 憑證發行者主體名稱
		certSerialNumber 憑證之序號
	[OUT]TRUE，已廢止或狀態不明時丟出對應的 Exception

	8.getCSR
	(1)功能:取得憑證要求檔 CSR (Certificate Signed Request)
	(2)參數
	[IN]privateKeyLabel - 私密金鑰代號
			publicKeyLabel - 公開金鑰代號
			subjectname - 憑證者主體名稱
			keyUsage - 憑證使用目的，Sign：簽章用，Encrypt：加密用
	[OUT]CSR - 憑證要求檔(Certificate Signed Request)

	9.renewCert
	(1)功能:產生更新憑證用的簽章字串與 CSR

	10.onLineRequestCertificate
	(1)功能:線上要求申請憑證
	(2)參數
	[IN]csrBase64：Base64 格式的 CSR Content
    requestURL：申請憑證之 URL
	[OUT]伺服器傳回的內容

	11.onLineRevokeCertificate
	(1)功能:線上透過CA server 廢止憑證
	(2)參數
	[IN] certIssuerName 憑證發行者主體名稱
    certSerialNumber 憑證之序號
    revokePass - 廢止密碼
    revokeURL - CA 廢止憑證Server URL
	[OUT]無
	
	12.onLineGetCRL
	(1)功能:線上自CA server 取得CRL
	(2)參數
	[IN]crlPath - CRL儲存路徑
    	crlGetURL - 取得CRL之URL
	[OUT]無

	13.getCertPublicKey
	(1)功能:取得憑證公開金鑰
	(2)參數
	[IN]certificate 為X.509 之 Certificate 的byte-stream 資料
	[OUT]RSAKeyValue 代表憑證所包含的公開金鑰

	14.getCertInfo
	(1)功能:取出 Certificate 格式的 Bean
	(2)參數
	[IN]certificate 憑證 byte 資料
	[OUT]CertInfo
   
</pre>
 *
 */
public class CertificateProc {

	/**
	 * Status codes returned by the certificate server; checkCertVerifyResult maps each one to an
	 * exception, and only CERT_IS_CORRECT passes. Code 12 has no constant and falls to the default
	 * branch.
	 */
	static final int CERT_IS_CORRECT         =  0;
	static final int CERT_IS_REVOKED         =  1;
	static final int CERT_IS_UNKNOWN         =  2;
	static final int CERT_IS_UNREGISTERED    =  3;
	static final int CERT_IS_PARTNER_W_OCSP  =  4;
	static final int CERT_IS_PARTNER_WO_OCSP =  5;
	static final int CERT_IS_INVALID         =  6;
	static final int CERT_IS_IN_CRL          =  7;
	static final int CERT_IS_SUSPEND         =  8;
	static final int CERT_IS_EXPIRED         =  9;
	static final int CERT_IS_WO_ISSUER       = 10;
	static final int CERT_IS_FAIL_IN_ISSUER_VERIFY = 11;
	static final int CERT_IS_UNCHECK		 = 13;
	/**
	 * Status strings are declared here but no method below reads them.
	 */
	static final String STATUS_VALID         = "Valid";
	static final String STATUS_SUSPEND       = "Suspend";
	static final String STATUS_REVOKED       = "Revoked";
	
/**
 * method 名稱: checkCertVerifyResult<br>
 * 功能說明: 驗證Certificate狀態代碼<br>
 * <p>
 * <pre>
 *  狀態代碼為正常時直接返回，其他狀態則丟出對應的 Exception，
 *  以保持各項憑證狀態檢查的一致性。
 * </pre>
 * </p>
 * 
 * @param iCertVerifyResult
 *            狀態代碼 <br>
 * @throws ISecurityException 狀態不為正常時丟出
 */
	protected static void checkCertVerifyResult(int iCertVerifyResult) 
	throws ISecurityException {
		// Every code other than CERT_IS_CORRECT throws, so callers can treat a normal return as
		// "valid". Unlisted codes, including CERT_IS_UNKNOWN and the partner codes 4 and 5, end up
		// as ISecurityOthersException.
		switch(iCertVerifyResult) {
			case CERT_IS_CORRECT:
				return;
			case CERT_IS_REVOKED:
				throw new ISecurityRevokedException("憑證廢止");
			case CERT_IS_UNREGISTERED:
				throw new ISecurityNotRegisterException("憑證未登記");
			case CERT_IS_WO_ISSUER:
				throw new ISecurityIssuerNotFoundException("憑證無簽發單位憑證");
			case CERT_IS_INVALID:
				throw new ISecurityVerifyException("憑證無效(錯誤)");
			case CERT_IS_IN_CRL:
				throw new ISecurityRevokedException("憑證廢止(CRL)");
			case CERT_IS_SUSPEND:
				throw new ISecuritySuspendException("憑證暫禁");
			case CERT_IS_EXPIRED:
				throw new ISecurityExpiredException("憑證過期");
			case CERT_IS_FAIL_IN_ISSUER_VERIFY:
				throw new ISecurityIssuerVerifyException("憑證鏈檢核有誤");
			// CERT_IS_UNCHECK is reported with the same exception type as CERT_IS_UNREGISTERED, so
			// callers catching that type see both cases.
			case CERT_IS_UNCHECK:
				throw new ISecurityNotRegisterException("憑證未確認");
			default:
				throw new ISecurityOthersException("憑證狀態未明");
		}
	}
	
	
/**
 * method 名稱: encodeCertBase64<br>
 * 功能說明: 將 Certificate 格式轉為Base64 格式的字串<br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *               byte[] ucert; 
 *               字串 Base64cert; 
 *               建立 code_Certificate 物件; 
 *               ucert = 讀取之憑證檔案; 
 *               Base64cert=code_Certificate.encodeCertBase64(ucert); 
 *
 *      
 * </pre>
 * </p>
 * 
 * @param certificate
 *            X.509 之Certificate 的byte-stream 資料
 * @return 以字串傳回Base64 格式之憑證byte 內容 <br>
 * @throws ISecurityException
 */
	public String encodeCertBase64(byte[] certificate) throws ISecurityException {
		if (certificate == null) {
            throw new ISecurityDataNotFoundException("certificate not set !");
        }	    
		// Any failure inside Base64 is rewrapped as ISecurityFormatException, keeping only the
		// message text.
		try {
			return Base64.encode(certificate);
		} catch (Exception e) {
			throw new ISecurityFormatException(e.getMessage());
		}
	}


/**
 * method 名稱: decodeCertBase64<br>
 * 功能說明: 將Base64 格式的字串轉回 Certificate 格式<br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                byte[] str;
 *                字串 Base64cert; 
 *                建立 code_Certificate 物件; 
 *                str = code_Certificate.decodeCertBase64(Base64cert); 
 *
 *      
 * </pre>
 * </p>
 * 
 * @param certBase64
 *            Base64 格式之字串
 * @return 傳回解碼後之憑證byte 內容 <br>
 * @throws ISecurityException
 */
	public byte[] decodeCertBase64(String certBase64) throws ISecurityException {
		if (certBase64 == null) {
            throw new ISecurityDataNotFoundException("Base64 certificate not set !");
        }
		try {			
			return Base64.decode(certBase64);
		} catch (Exception e) {
			throw new ISecurityFormatException(e.getMessage());
		}
	}

/**
 * method 名稱: verifyCertificate<br>
 * 功能說明: 透過伺服器驗證憑證狀態<br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                    byte[] ucert ; 
 *                    建立 code_Certificate 物件; 
 *                    ucert = 讀取Certificate 憑證檔案; 
 *                    boolean result = code_Certificate.verifyCertificate(ucert);
 *
 *      
 * </pre>
 * </p>
 * 
 * @param subjectCertificate
 *            X.509 之Certificate 的byte-stream 資料
 * @return TRUE(代表本憑證有效) <br>
 * @throws ISecurityException 憑證狀態有誤時丟出
 */
	public boolean verifyCertificate(byte[] subjectCertificate) 
	throws ISecurityException {
		return verifyCertificate(null, subjectCertificate);
	}
	
	
	/**
	 * When the caller passes a connection it stays owned by the caller and is neither fetched nor
	 * returned here; only a connection borrowed in this method goes back to the pool.
	 */
	protected boolean verifyCertificate(ClientConnection inConnCert
			                            , byte[] subjectCertificate) 
	throws ISecurityException {
		if (subjectCertificate == null) {
            throw new ISecurityDataNotFoundException("certificate not set !");
        }	
		ClientConnection connCertServer = null;
		try{

			// Use the caller's connection if given, otherwise borrow one
			if( inConnCert == null ){
				connCertServer = ClientEnv.getConnection();
			} else {
				connCertServer = inConnCert;
			}
			/* Set servlet's parameters */
			connCertServer.clearParameters();
			connCertServer.addBytes(subjectCertificate);
			
			/* Invoke servlet to verify user certificate */
			connCertServer.execute(ISecurityAPI.OP_CERT_VERIFY_CERT_ISEC2);
			byte[] rtn = connCertServer.getBytes(1);
			// The reply is a decimal status code as text; non-numeric text makes parseInt throw
			// NumberFormatException, which is not an ISecurityException.
			String tmpST = new String(rtn);
			int verifyStatus = Integer.parseInt(tmpST);
			// The result is always true when the method returns; every bad status leaves through
			// the exception thrown by checkCertVerifyResult.
			boolean isVerifyOK =true ;
			System.out.println("verifyStatus : "+verifyStatus);
			checkCertVerifyResult(verifyStatus);
			return isVerifyOK;
		} finally{
			if( inConnCert == null ){ 
				ClientEnv.returnConnection(connCertServer);
			}
		}
	}

	/**
	 * Sends certificate, timestamp, text, signature and transaction id in this order for
	 * OP_CERT_VERIFY_CERT_TXLOG; the server reads them by position. now_dttm and trsId must not be
	 * null, or getBytes throws NullPointerException before execute.
	 */
	protected boolean verifyCertificateThenTxlog(ClientConnection inConnCert
			, byte[] subjectCertificate, String now_dttm, byte[] text, byte[] signedVal, String trsId) 
	throws ISecurityException {
		if (subjectCertificate == null) {
            throw new ISecurityDataNotFoundException("certificate not set !");
        }
		ClientConnection connCertServer = null;
		try{
			if( inConnCert == null ){
				connCertServer = ClientEnv.getConnection();
			} else {
				connCertServer = inConnCert;
			}
			/* Set servlet's parameters */
			connCertServer.clearParameters();
			connCertServer.addBytes(subjectCertificate);
			connCertServer.addBytes(now_dttm.getBytes());
			connCertServer.addBytes(text);
			connCertServer.addBytes(signedVal);
			connCertServer.addBytes(trsId.getBytes());
			
			/* Invoke servlet to verify user certificate */
			connCertServer.execute(ISecurityAPI.OP_CERT_VERIFY_CERT_TXLOG);

			byte[] rtn = connCertServer.getBytes(1);
			String tmpST = new String(rtn);
			int verifyStatus = Integer.parseInt(tmpST);
			boolean isVerifyOK =true ;
			checkCertVerifyResult(verifyStatus);
			return isVerifyOK;
		}
		finally   {
			// Same ownership rule as verifyCertificate: a connection supplied by the caller is
			// left open for the caller.
			if( inConnCert == null ){ 
				ClientEnv.returnConnection(connCertServer);
			}
		}

	}
	

	/**
	 * method 名稱: verifyCertificateSelf<br>
	 * 功能說明: 驗證憑證本身之正確性<br>
	 * <p>
	 * 
	 * <pre>
	 * 使用範例說明
	 *    example:
	 *                    byte[] ucert ; 
	 *                    建立 code_Certificate 物件; 
	 *                    ucert = 讀取Certificate 憑證檔案; 
	 *                    boolean result = code_Certificate.verifyCertificateSelf(ucert);
	 *
	 *      
	 * </pre>
	 * </p>
	 * 
	 * @param certificateByte
	 *            X.509 之Certificate 的byte-stream 資料
	 * @return 伺服器傳回的驗證結果
	 * @throws ISecurityException
	 */    
   public boolean verifyCertificateSelf(byte[] certificateByte)
   throws ISecurityException {
       if (certificateByte == null) {
           throw new ISecurityDataNotFoundException("certificate not set !");
       }
       ClientConnection conn = null;
       try {
           conn = ClientEnv.getConnection();
           conn.addBytes(certificateByte);
           conn.execute(ISecurityAPI.OP_CERT_VERIFY_SELF);
           byte[] rtn = conn.getBytes(1);
           String tmpST = new String(rtn);
           // The reply text is read as a boolean; anything other than "true" in any case gives
           // false, not an exception.
           return new Boolean(tmpST).booleanValue();
       }finally {
           ClientEnv.returnConnection(conn);
       }
   }
   
	
	
	/**
	 * Asks the server's registration store for the certificate status; returns true or throws.
	 */
	public boolean verifyCertificateFromRADB(X500NameStruct certIssuerName,
            String certSerialNumber) 
	throws ISecurityException {

	if (certIssuerName == null)
		throw new ISecurityDataNotFoundException("Issuer Name not set !");
	// An issuer name counts as set if any of country, organization, unit or common name is
	// present; only all four null is rejected.
	if(certIssuerName.countryName == null && 
			certIssuerName.organizationName == null && 
			certIssuerName.organizationUnitName == null){
		if(certIssuerName.commonName == null ){
			throw new ISecurityDataNotFoundException("Issuer Name not set !");
		}
    }

	if (certSerialNumber == null) {
		throw new ISecurityDataNotFoundException("certificate serial number not set !");
	}
	
	ClientConnection conn = null;
	
	try {
	         conn = ClientEnv.getConnection();

	         /* Set servlet's parameters */
	         conn.addBytes(certIssuerName.getBytes());
	         conn.addBytes(certSerialNumber.getBytes());

         /* Invoke snca-servlet to realize the job */
         conn.execute(ISecurityAPI.OP_CERT_VERIFY_FROM_RADB);

         /* Get servlet's return values */
         String rtnkey = new String(conn.getBytes(1));
         int     rtn = new Integer(rtnkey).intValue();
         // These cases override checkCertVerifyResult for this query: unregistered becomes
         // ISecurityOthersException and unchecked becomes ISecurityExpiredException. All other
         // codes, including 0, go through the shared mapping.
         switch (rtn){
                case CERT_IS_REVOKED:
                       throw new ISecurityRevokedException("憑證廢止");
                case CERT_IS_UNREGISTERED:
                       throw new ISecurityOthersException("憑證未註冊");
                case CERT_IS_SUSPEND:
                       throw new ISecuritySuspendException("憑證暫禁");
                case CERT_IS_EXPIRED:
                       throw new ISecurityExpiredException("憑證過期");
                case CERT_IS_UNCHECK:
                       throw new ISecurityExpiredException("憑證未確認");
                default:
                       checkCertVerifyResult(rtn);
              
          }
     } finally {ClientEnv.returnConnection(conn);}
     return true;
}

/**
 * method 名稱: verifyCertificateFromCRL<br>
 * 功能說明: 透過 Certificate Revocation List 驗證憑證是否已被撤銷 <br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                boolean result = verifyCertificateFromCRL(X500NameStruct certIssuerName, String certSerialNumber);
 *
 *      
 * </pre>
 * </p>
 * 
 * @param certIssuerName
 *            憑證發行者主體名稱
 * @param certSerialNumber
 *            憑證之序號
 * @return 伺服器傳回的驗證結果 <br>
 * @throws ISecurityException
 */
public boolean verifyCertificateFromCRL(X500NameStruct certIssuerName,
		String certSerialNumber) throws ISecurityException {

	if (certIssuerName == null)
		throw new ISecurityDataNotFoundException("Issuer Name not set !");

	if(certIssuerName.countryName == null && 
			certIssuerName.organizationName == null && 
			certIssuerName.organizationUnitName == null){
		if(certIssuerName.commonName == null ){
			throw new ISecurityDataNotFoundException("Issuer Name not set !");
		}
    }

	if (certSerialNumber == null) {
		throw new ISecurityDataNotFoundException("certificate serial number not set !");
	}
    ClientConnection conn = null;
    try {
			conn = ClientEnv.getConnection();

			/* Set servlet's parameters */
			conn.addBytes(certIssuerName.getBytes());
			conn.addBytes(certSerialNumber.getBytes());
			
			/* Invoke snca-servlet to realize the job */
			conn.execute(ISecurityAPI.OP_CERT_VERIFY_FROM_CRL);
			
			/* Get servlet's return values */
			byte[] rtn = null;
			// As with verifyCertificateSelf, only the text "true" (any case) gives true; CRL
			// status is reported as a boolean, not an exception.
			rtn = conn.getBytes(1);
			String tmpST = new String(rtn);
			return new Boolean(tmpST).booleanValue();        
		}
		finally   {
			ClientEnv.returnConnection(conn);
		}
	}


/**
 * method 名稱: verifyCertificateFromOCSP<br>
 * 功能說明: 透過 OCSP (Online Certificate Status Protocol) 驗證憑證是否已被撤銷 <br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                boolean result = verifyCertificateFromOCSP(X500NameStruct certIssuerName, String certSerialNumber);
 *
 *      
 * </pre>
 * </p>
 * 
 * @param certIssuerName
 *            憑證發行者主體名稱
 * @param certSerialNumber
 *            憑證之序號
 * @return TRUE，已廢止或狀態不明時丟出 Exception <br>
 * @throws ISecurityException
 */
  public boolean verifyCertificateFromOCSP(X500NameStruct certIssuerName, String certSerialNumber) 
  throws ISecurityException {
      if (certIssuerName == null)
          throw new ISecurityDataNotFoundException("Issuer Name not set !");

      if(certIssuerName.countryName == null && 
    		  certIssuerName.organizationName == null && 
    		  certIssuerName.organizationUnitName == null){
    	  if(certIssuerName.commonName == null ){
    		  throw new ISecurityDataNotFoundException("Issuer Name not set !");
    	  }
      }

      if (certSerialNumber == null) {
          throw new ISecurityDataNotFoundException("certificate serial number not set !");
      }
      
      ClientConnection connCertServer = null;
      String checkCert_Base64=null;
      byte[] subjectCertificate=null;
      try{
    	  
          // The connection is borrowed before the database lookup, so it is held while the stored
          // certificate is fetched and decoded.
          connCertServer = ClientEnv.getConnection();
          
          //由SN取得原Certificate
          CertificateDBProc CertDB = new CertificateDBProc();
          // OCSP is checked against the stored certificate, found by issuer and serial, not
          // against bytes from the caller.
          checkCert_Base64 = CertDB.getCertificateBySerial(certIssuerName, certSerialNumber);
          subjectCertificate = decodeCertBase64(checkCert_Base64);

          /* Set servlet's parameters */
          connCertServer.clearParameters();
          connCertServer.addBytes(subjectCertificate);
          
          /* Invoke servlet to verify user certificate */
          connCertServer.execute(ISecurityAPI.OP_CERT_VERIFY_FROM_OCSP_ISEC2);
          
          /* Get servlet's return values */
          int rtn = new Integer(new String(connCertServer.getBytes(1))).intValue();
          
          // CERT_IS_UNKNOWN is turned into a verify failure here, whereas the shared mapping would
          // report it as an unclear status.
          switch (rtn){
              case CERT_IS_REVOKED:
                      throw new ISecurityRevokedException("憑證廢止");
              case CERT_IS_UNKNOWN:
                    throw new ISecurityVerifyException("憑證狀態不明");
              default:
                    checkCertVerifyResult(rtn);
          }
          
      }
      finally   {
          ClientEnv.returnConnection(connCertServer);
      }
      return true;
  }

/**
 * method 名稱: getCSR<br>
 * 功能說明: 取得憑證要求檔 CSR (Certificate Signed Request) <br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *               String cSR = 取得憑證方法.getCSR(String privateKeyLabel, String publicKeyLabel, X500NameStruct subjectname, String keyUsage);
 *
 *    可以使用同一把 Key，也可使用不同兩把 Key 去產生簽章用以及加密用的 CSR：
 *               1. 如使用同一把 Key：以相同的私密金鑰代號與公開金鑰代號，分別以 "Sign" 與 "Encrypt" 取得 CSR。
 *               2. 如使用不同兩把 Key：以 "簽章用" 的金鑰代號取得簽章用的 CSR，以 "加密用" 的金鑰代號取得加密用的 CSR。
 *      
 * </pre>
 * </p>
 * 
 * @param privateKeyLabel - 私密金鑰代號
 * @param publicKeyLabel - 公開金鑰代號
 * @param subjectname - 憑證者主體名稱
 * @param skeyUsage - 憑證使用目的，Sign：簽章用，Encrypt：加密用
 * @return 伺服器傳回的 CSR 字串<br>
 * @throws ISecurityException
 */

    public String getCSR(String privateKeyLabel, String publicKeyLabel, X500NameStruct subjectname, String skeyUsage) 
    throws ISecurityException {
        if (privateKeyLabel == null) {
            throw new ISecurityDataNotFoundException("private Key Lable not set !");
        }
        if (publicKeyLabel == null) {
            throw new ISecurityDataNotFoundException("public Key Lable not set !");
        }
        if (subjectname == null){
            throw new ISecurityDataNotFoundException("subject Name not set !");
        }
        if(subjectname.countryName == null && 
        		subjectname.organizationName == null && 
        		subjectname.organizationUnitName == null){
        	if(subjectname.commonName == null ){
        		throw new ISecurityDataNotFoundException("subject Name not set !");
        	}
        }
        if (skeyUsage == null) {
            throw new ISecurityDataNotFoundException("key Usage not set !");
        }
        // Usage is matched without regard to case and sent in its canonical spelling, e.g. "sign"
        // is sent as "Sign".
        if (skeyUsage.equalsIgnoreCase(ISecurityCertInfo.USAGE_SIGN)) {
            skeyUsage = ISecurityCertInfo.USAGE_SIGN;
        } else if (skeyUsage.equalsIgnoreCase(ISecurityCertInfo.USAGE_ENC)) {
            skeyUsage = ISecurityCertInfo.USAGE_ENC;
        } else {
            throw new ISecurityParameterException("Key Usage must be Sign or Encrypt");
        }

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            /* Set servlet's parameters */
            conn.addBytes(privateKeyLabel.getBytes());
            conn.addBytes(publicKeyLabel.getBytes());
            conn.addBytes(subjectname.getBytes());
            conn.addBytes(skeyUsage.getBytes());

            conn.execute(ISecurityAPI.OP_KEY_GET_CSR);

            byte[] rtn = conn.getBytes(1);
            String tmpST = new String(rtn);
            return tmpST;
        }
        finally   {
            ClientEnv.returnConnection(conn);
        }
    }

  /**
   * method 名稱: renewCert<br>
   * 功能說明: 更新憑證，產生簽章後的更新字串與 CSR<br>
   * <p>
   * 
   * <pre>
   * 流程說明
   *               1. 由序號取得原憑證並解析其內容
   *               2. 取得 CA 的更新字串，以原憑證做 SHA1 / RSA 簽章
   *               3. 以原憑證的主體名稱與金鑰用途產生 CSR
   *               4. 回傳 "** Renew String **" 與 "** CSR **" 兩段組合的字串
   *      
   * </pre>
   * </p>
   * 
   * @param certIssuerName
   *            憑證發行者主體名稱
   * @param certSerialNumber
   *            憑證之序號
   * @param privateKeyLabel - 私密金鑰代號
   * @param publicKeyLabel - 公開金鑰代號
   * 
   * @return 簽章後之更新字串與 CSR <br>
   * 
   * @throws ISecurityException
   */
	public String renewCert(X500NameStruct certIssuerName,
            String certSerialNumber, String privateKeyLabel, String publicKeyLabel) 
    throws ISecurityException {
        if (certIssuerName == null) {
            throw new ISecurityDataNotFoundException("Issuer Name not set !");
        }

        if (certIssuerName.countryName == null
        		&& certIssuerName.organizationName == null
        		&& certIssuerName.organizationUnitName == null) {
        	if (certIssuerName.commonName == null) {
        		throw new ISecurityDataNotFoundException(
        				"Issuer Name not set !");
        	}
        }

        if (certSerialNumber == null) {
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        }
        if (privateKeyLabel == null) {
            throw new ISecurityDataNotFoundException("private Key Lable not set !");
        }
        if (publicKeyLabel == null) {
            throw new ISecurityDataNotFoundException("public Key Lable not set !");
        }

        String cert = null;
        String renewString = null;
        String signedRenewString = null;
        String csrString = null;
        CertificateDBProc cdbp = new CertificateDBProc();
        CertificateProc cp = new CertificateProc();
        PKCS7SignatureProc psp = new PKCS7SignatureProc();
        // The stored certificate is Base64 text; it is decoded for parsing but passed as text to
        // sign.
        cert = cdbp.getCertificateBySerial(certIssuerName, certSerialNumber);
        CertInfo ci = getCertInfo(Base64.decode(cert));
        // The renew string from the CA is signed with SHA1/RSA, and the new CSR reuses the old
        // certificate's subject and key usage, so key usage must be "Sign" or "Encrypt" or getCSR
        // throws.
        renewString = cdbp.getCARenewString(certIssuerName);
        psp.setDataContentByString(renewString);
        psp.sign(cert, "SHA1", "RSA");
        signedRenewString = psp.getSignedEnvelopByString();
        csrString = cp.getCSR(privateKeyLabel, publicKeyLabel, ci
				.getSubjectName(), ci.getKeyUsage());
		// Output is two labelled blocks, e.g. "** Renew String **\r\n<signed>\r\n\n** CSR
		// **\r\n<csr>", so a reader can split on the markers.
		return "** Renew String **\r\n" + signedRenewString + "\r\n\n"
				+ "** CSR **" + "\r\n" + csrString;
    }

  /**
   * method 名稱: onLineRequestCertificate<br>
   * 功能說明: 線上要求申請憑證 <br>
   * <p>
   * 
   * <pre>
   * 使用範例說明
   *    example:
   *               CertificateProc csi = new CertificateProc(); 
   *               String csr = csi.getCSR(privateKeyLabel, publicKeyLabel, subjectname, keyUsage); 
   *               String vReplyCert = csi.onLineRequestCertificate(csr, requestURL); 
   *      
   * </pre>
   * </p>
   * 
   * @param csrBase64
   *            Base64 格式的 CSR Content
   * @param requestURL
   *            申請憑證之 URL。請注意：URL 的格式，依照不同的CA Server的格式與內容有差異。
   * 
   * @return 伺服器傳回的內容 <br>
   * 
   * @throws ISecurityException
   */
    public String
            onLineRequestCertificate(String csrBase64, String requestURL)
                    throws ISecurityException {
        if (csrBase64 == null) {
            throw new ISecurityDataNotFoundException("Base64 Certificate not set !");
        }

        if (requestURL == null) {
            throw new ISecurityDataNotFoundException("request certificate URL not set !");
        }

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            /* Set servlet's parameters */
            conn.addBytes(csrBase64.getBytes());
            conn.addBytes(requestURL.getBytes());

            /* Invoke servlet to request user certificate */
            conn.execute(ISecurityAPI.OP_CERT_ONLINE_REQ_CERT);

            /* Get servlet's return values */
            String rtn = new String(conn.getBytes(1));
            return rtn;
        }
        finally   {
            ClientEnv.returnConnection(conn);
        }
    }
    

/**
 * method 名稱: onLineRevokeCertificate<br>
 * 功能說明: 線上透過CA server 廢止憑證 <br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                onLineRevokeCertificate(X500NameStruct certIssuerName, String certSerialNumber, String revokePass, String revokeURL); 
 *
 *      
 * </pre>
 * </p>
 * 
 * @param certIssuerName
 *            憑證發行者主體名稱
 * @param certSerialNumber
 *            憑證之序號
 * @param revokePass
 *            廢止密碼
 * @param revokeURL
 *            CA 廢止憑證Server URL
 * 
 * @throws ISecurityException
 */
	public void onLineRevokeCertificate(X500NameStruct certIssuerName,
            String certSerialNumber, String revokePass, String revokeURL) 
	  throws ISecurityException {
		
	  if (certIssuerName == null)
		throw new ISecurityDataNotFoundException("Issuer Name not set !");

	  if(certIssuerName.countryName == null && 
			certIssuerName.organizationName == null && 
			certIssuerName.organizationUnitName == null){
		if(certIssuerName.commonName == null ){
			throw new ISecurityDataNotFoundException("Issuer Name not set !");
		}
	  }

	  if (certSerialNumber == null) {
		throw new ISecurityDataNotFoundException("certificate serial number not set !");
	  }
	
	  if (revokePass == null) {
		throw new ISecurityDataNotFoundException("Revoke Password not set !");
	  }
	  
	  if (revokeURL == null) {
		throw new ISecurityDataNotFoundException("Revoke URL not set !");
	  }

      ClientConnection conn = null;
      try {
        conn = ClientEnv.getConnection();

        /* Set servlet's parameters */
        conn.addBytes(certIssuerName.getBytes());
        conn.addBytes(certSerialNumber.getBytes());
        conn.addBytes(revokePass.getBytes());
        conn.addBytes(revokeURL.getBytes());
        
        /* Invoke servlet to revoke user certificate */
        conn.execute(ISecurityAPI.OP_CERT_ONLINE_REVK_CERT);
        
      }
      finally   {
        ClientEnv.returnConnection(conn);
      }
   }
    
    

	
/**
 * method 名稱: onLineGetCRL<br>
 * 功能說明: 線上自CA server 取得CRL，並存入指定路徑 <br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                onLineGetCRL(String crlPath, String crlGetURL); 
 *
 *      
 * </pre>
 * </p>
 * 
 * @param crlPath CRL儲存路徑
 * @param crlGetURL 取得CRL之URL
 * @throws ISecurityException
 */

    public void onLineGetCRL(String crlPath, String crlGetURL)
    throws ISecurityException {
        if (crlPath == null)
            throw new ISecurityDataNotFoundException("CRL path not set !");

        if (crlGetURL == null)
            throw new ISecurityURLException("CRL URL not set !");
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            /* Set servlet's parameters */
            conn.addBytes(crlGetURL.getBytes());
            
            /* Invoke servlet's command to get data */
            conn.execute(ISecurityAPI.OP_CERT_GET_CRL);

            /* Get servlet's return values */
            FileOutputStream outputStream = 
            	new FileOutputStream(crlPath);
            outputStream.write(conn.getBytes(1));
            outputStream.close();
        }
        catch(ISecurityURLException sue){
        	throw new ISecurityURLException(sue.toString());
        }
        catch(ISecurityException se){
        	throw new ISecurityException(se.toString());
        }
        catch(IOException ioe){
        	throw new ISecurityOperationException(ioe.toString());
        }
        finally   {
            ClientEnv.returnConnection(conn);
        }
    }

	
/**
 * method 名稱: getCertPublicKey<br>
 * 功能說明: 取得憑證公開金鑰 <br>
 * <p>
 * 
 * <pre>
 * 使用範例說明
 *    example:
 *                RSAKeyValue publickeyvalue = code_Certificate.getCertPublicKey(byte[] certificate); 
 *                byte[] 模數 = publickeyvalue.getModulus(); 
 *                byte[] 指數 = publickeyvalue.getExponent(); 
 *
 *      
 * </pre>
 * </p>
 * 
 * @param certificate 為X.509 之Certificate 的byte-stream 資料
 * @return 以RSAKeyValue 格式傳回, 代表憑證所包含的公開金鑰 <br>
 * @throws ISecurityException
 */

    public RSAKeyValue getCertPublicKey(byte[] certificate) throws ISecurityException {
        RSAKeyValue publicValue = null;
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            
            /* Set servlet's parameters */
            conn.addBytes(certificate);
            /* Invoke servlet to get certificate public key */
            conn.execute(ISecurityAPI.OP_CERT_GET_CERT_PUBLICKEY);
            publicValue = new RSAKeyValue(conn.getBytes(1));
        } finally {
            ClientEnv.returnConnection(conn);
        }
        return publicValue;

    }


	
   /**
    * method 名稱: getCertInfo<br>
    * 功能說明: 取出 Certificate 格式的 Bean<br>
    * <p>
    * 
    * <pre>
    * 使用範例說明
    *    example:
    *             CertInfo c = CertificateProc.getCertInfo(byte[] data);
    *        
    * </pre>
    * </p>
    * 
    * @param certData
    *            憑證的 byte-stream 資料
    * @return 以CertInfo 格式傳回 <br>
    * @throws ISecurityException
    * @see com.syrorex.isecurity2_0.client.CertInfo
    */
    
    public static CertInfo getCertInfo(byte[] certData) throws
        ISecurityException {
        if (certData == null)
            throw new ISecurityDataNotFoundException("certificate not set !");
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            conn.addBytes(certData);
            /* Invoke servlet to get certificate struct */
            conn.execute(ISecurityAPI.OP_CERT_ANLZ_CERT);
            byte[] cert = conn.getBytes(1);
            CertInfo rtn = new CertInfo();
            rtn.putBytes(cert);
            return rtn;
        }
        finally   {
            ClientEnv.returnConnection(conn);
        }
    }
}
