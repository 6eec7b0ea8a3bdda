package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.AESKeyValue;
import com.syrorex.isecurity2_0.DESKeyValue;
import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.X500NameStruct;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

/**
 * Client wrapper for key-management requests; each method borrows a pooled connection, sends its
 * arguments as ordered byte parameters, runs one numbered operation and returns the connection.
 */
public class KeyMangProc {

	/**
	 * @param loginID
	 *            登入ID
	 * @param loginPassword
	 *            登入密碼
	 * @throws ISecurityException
	 */
	public KeyMangProc(String loginID, String loginPassword) throws ISecurityException {
	}

	/**
	 * Takes a connection and returns it at once, so this only checks that one can be obtained; any
	 * failure is rewrapped as an ISecurityException carrying the original exception's text.
	 */
	public void openSession(String loginId, String loginPassword) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
		} catch (Exception ex) {
			throw new ISecurityException(ex.toString());
		} finally {
			// Runs even when getConnection threw, so returnConnection may receive null here.
			ClientEnv.returnConnection(conn);
		}
	}

	public void closeSession() throws ISecurityException {
	}

	/**
	 * Description:產生DES 金錀
	 * 請參考javadoc上KeyInfo的相關 使用說明.
	 * <p>
	 * Using Samples:
	 * <p>
	 * KeyInfo desKey = new KeyInfo();
	 * <p>
	 * desKey.setLabel("DESKEYLABEL");
	 * <p>
	 * desKey.setAlgorithm("DES-24");
	 * <p>
	 * desKey.setPurpose("ENC-DEC");
	 * <p>
	 * desKey.setComments("desKey example");
	 * 
	 * @param desKey
	 * @throws ISecurityException
	 */
	public void genDESKey(KeyInfo desKey) throws ISecurityException {
		// The one-argument form always asks for an extractable key.
		genDESKey(desKey, true);
	}

	/**
	 * Description:產生DES 金鑰
	 * 
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo desKey = new KeyInfo();
	 * <p>
	 * desKey.setLabel("DESKEYLABEL");
	 * <p>
	 * desKey.setAlgorithm("DES-24");
	 * <p>
	 * desKey.setPurpose("ENC-DEC");
	 * <p>
	 * desKey.setComments("desKey example");
	 * <p>
	 * genDESKey (desKey,false);
	 * 
	 * @param desKey
	 *            KeyInfo
	 * @param extractable
	 *            Input false
	 * @throws ISecurityException
	 */
	public void genDESKey(KeyInfo desKey, boolean extractable) throws ISecurityException {
		// Parameter order is key info, then the extractable flag as the text "true" or "false";
		// the server reads them by position, so reordering changes the request.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			// Clears parameters left from the connection's earlier use so that only this call's
			// values are sent.
			conn.clearParameters();
			conn.addBytes(desKey.getBytes());
			conn.addBytes(String.valueOf(extractable).getBytes());

			conn.execute(ISecurityAPI.OP_KEY_GEN_DES_KEY);
		} finally {
			// The connection goes back to the pool on every path, including when execute throws;
			// exceptions from execute propagate unchanged.
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:產生AES 金錀
	 *
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo aesKey = new KeyInfo();
	 * <p>
	 * aesKey.setLabel("AESKEYLABEL");
	 * <p>
	 * aesKey.setAlgorithm("AES-128");
	 * <p>
	 * aesKey.setPurpose("ENC-DEC");
	 * <p>
	 * aesKey.setComments("sample");
	 * <p>
	 * <b>genAESKey (aesKey); </b>
	 *
	 * @param aesKey
	 *            KeyInfo
	 * @throws ISecurityException
	 */
	public void genAESKey(KeyInfo aesKey) throws ISecurityException {
		// The one-argument form always asks for an extractable key.
		this.genAESKey(aesKey, true);
	}

	/**
	 * Description:產生AES 金鑰
	 *
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo aesKey = new KeyInfo();
	 * <p>
	 * aesKey.setLabel("AESKEYLABEL");
	 * <p>
	 * aesKey.setAlgorithm("AES-128");
	 * <p>
	 * aesKey.setPurpose("ENC-DEC");
	 * <p>
	 * aesKey.setComments("sample");
	 * <p>
	 * <b>genAESKey (aesKey,false); </b>
	 *
	 * @param aesKey
	 *            KeyInfo
	 * @param extractable
	 *            input true
	 * @throws ISecurityException
	 */
	public void genAESKey(KeyInfo aesKey, boolean extractable) throws ISecurityException {
		// Same layout as genDESKey: key info, then the flag as text, but sent under a different
		// operation number.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.clearParameters();
			conn.addBytes(aesKey.getBytes());
			conn.addBytes(String.valueOf(extractable).getBytes());

			conn.execute(ISecurityAPI.OP_KEY_GEN_AES_KEY);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:產生RSA 配對金鑰
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo privateKey = new KeyInfo();
	 * <p>
	 * privateKey.setLabel("PRIVATEKEYLABEL");
	 * <p>
	 * privateKey.setAlgorithm("RSA-1024");
	 * <p>
	 * privateKey.setPurpose("SIGN-VERIFY");
	 * <p>
	 * privateKey.setComments("sample");
	 * <p>
	 * <p>
	 * KeyInfo publicKey = new KeyInfo();
	 * <p>
	 * publicKey.setLabel("PUBLICKEYLABEL");
	 * <p>
	 * publicKey.setAlgorithm("RSA-1024");
	 * <p>
	 * publicKey.setPurpose("SIGN-VERIFY");
	 * <p>
	 * publicKey.setComments("sample");
	 * <p>
	 * <b>genRSAKeyPair (privateKey, publicKey); </b>
	 *
	 * @param privateKey
	 *            KeyInfo
	 * @param publicKey
	 *            KeyInfo
	 * @throws ISecurityException
	 */
	public void genRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey) throws ISecurityException {
		// The two-argument form always asks for an extractable pair.
		this.genRSAKeyPair(privateKey, publicKey, true);
	}

	/**
	 * Description:產生RSA 配對金鑰
	 *
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo privateKey = new KeyInfo();
	 * <p>
	 * privateKey.setLabel("PRIVATEKEYLABEL");
	 * <p>
	 * privateKey.setAlgorithm("RSA-1024");
	 * <p>
	 * privateKey.setPurpose("SIGN-VERIFY");
	 * <p>
	 * privateKey.setComments("sample");
	 * <p>
	 * <p>
	 * KeyInfo publicKey = new KeyInfo();
	 * <p>
	 * publicKey.setLabel("PUBLICKEYLABEL");
	 * <p>
	 * publicKey.setAlgorithm("RSA-1024");
	 * <p>
	 * publicKey.setPurpose("SIGN-VERIFY");
	 * <p>
	 * publicKey.setComments("sample");
	 * <p>
	 * <b>genRSAKeyPair (privateKey, publicKey, true); </b>
	 *
	 * @param privateKey
	 *            KeyInfo
	 * @param publicKey
	 *            KeyInfo
	 * @param extractable
	 *            input false
	 * @throws ISecurityException
	 */
	public void genRSAKeyPair(KeyInfo privateKey, KeyInfo publicKey, boolean extractable) throws ISecurityException {
		// Positional order is private key info, public key info, then the flag as text; swapping
		// the two KeyInfo arguments swaps the server's roles for them.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(privateKey.getBytes());
			conn.addBytes(publicKey.getBytes());
			conn.addBytes(String.valueOf(extractable).getBytes());

			conn.execute(ISecurityAPI.OP_KEY_GEN_RSA_KEYPAIR);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * 取出RSA 公鑰的RSAKeyValue.
	 *
	 * <p>
	 * Using Sample:
	 * <p>
	 * <b>RSAKeyValue rsaKeyValue = getRSAPublicKey (publicKey); </b>
	 *
	 * @param publickey
	 *            KeyInfo
	 * @return rsaPublicKeyValue RSAKeyValue
	 * @throws ISecurityException
	 */
	public RSAKeyValue getRSAPublicKey(KeyInfo publickey) throws ISecurityException {
		// Sends one KeyInfo and builds the result from the first returned value; results are read
		// with 1-based indexes.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(publickey.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GET_RSA_PUBLICKEY);
			// RSAKeyValue is built here, while the connection is still held, because the finally
			// block returns it right after.
			return new RSAKeyValue(conn.getBytes(1));

		} finally {
			ClientEnv.returnConnection(conn);
		}

	}

	/**
	 * Description:產生亂數
	 * <p>
	 * Using samples : byte[] random = genRandom (length);
	 *
	 * @param bitLength
	 *            int
	 * @return byte[]
	 * @throws ISecurityException
	 */
	public byte[] genRandom(int bitLength) throws ISecurityException {
		// The length travels as decimal text, e.g. 128 is sent as the bytes "128"; the name says
		// bits but no conversion is done here.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(Integer.toString(bitLength).getBytes());

			conn.execute(ISecurityAPI.OP_KEY_GEN_RANDOM);

			// The first result is returned as raw bytes without any length check.
			return conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:填入DES Key, keyInfo and keyValue are necessary. After loading key,
	 * check with getkeylist().
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo desKey = new KeyInfo();
	 * <p>
	 * desKey.setLabel("DESKEYLABEL");
	 * <p>
	 * desKey.setAlgorithm("DES-24");
	 * <p>
	 * desKey.setPurpose("ENC-DEC");
	 * <p>
	 * desKey.setComments("desKey example");
	 * <p>
	 * <p>
	 * DESKeyValue desKeyValue = new DESKeyValue("DES-24");
	 * <p>
	 * <b>loadDESKey (desKey, desKeyValue); </b>
	 *
	 * @param desKeyInfo
	 * @param desKeyValue
	 * @throws ISecurityException
	 */
	public void loadDESKey(KeyInfo desKeyInfo, DESKeyValue desKeyValue) throws ISecurityException {
		// The two-argument form never overwrites an existing key.
		loadDESKey(desKeyInfo, desKeyValue, false);
	}

	/**
	 * Description:填入DES Key
	 * 
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo desKey = new KeyInfo();
	 * <p>
	 * desKey.setLabel("DESKEYLABEL");
	 * <p>
	 * desKey.setAlgorithm("DES-24");
	 * <p>
	 * desKey.setPurpose("ENC-DEC");
	 * <p>
	 * desKey.setComments("desKey example");
	 * <p>
	 * <p>
	 * DESKeyValue desKeyValue = new DESKeyValue("DES-24");
	 * <p>
	 * <b>loadDESKey (desKey, desKeyValue,true); </b>
	 * 
	 * @param desKeyInfo
	 *            KeyInfo
	 * @param desKeyValue
	 *            DESKeyValue
	 * @param overwrite
	 *            boolean true->覆寫既有金鑰
	 * @throws ISecurityException
	 */
	public void loadDESKey(KeyInfo desKeyInfo, DESKeyValue desKeyValue, boolean overwrite) throws ISecurityException {
		// Key info is sent first, then the key value bytes.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(desKeyInfo.getBytes());
			conn.addBytes(desKeyValue.getBytes());

			// The overwrite flag is not sent as a parameter; it picks which operation runs
			// instead.
			if (overwrite)
				conn.execute(ISecurityAPI.OP_KEY_LOAD_DESKEY_OVERWRITE);
			else
				conn.execute(ISecurityAPI.OP_KEY_LOAD_DESKEY);

		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:填入AES Key, keyInfo and keyValue are necessary. After loading key,
	 * check with getkeylist().
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo aesKey = new KeyInfo();
	 * <p>
	 * aesKey.setLabel("AESKEYLABEL");
	 * <p>
	 * aesKey.setAlgorithm("AES-128");
	 * <p>
	 * aesKey.setPurpose("ENC-DEC");
	 * <p>
	 * aesKey.setComments("sample");
	 * <p>
	 * <p>
	 * AESKeyValue aesKeyValue = new AESKeyValue("AES-128");
	 * <p>
	 * aesKeyValue.importAESKeyValue("ABCDEFGHIJKLMNOP");
	 * <p>
	 * <b>loadAESKey (aesKey, aesKeyValue); </b>
	 *
	 * @param aesKeyInfo
	 *            KeyInfo
	 * @param aesKeyValue
	 *            AESKeyValue
	 * @throws ISecurityException
	 */
	public void loadAESKey(KeyInfo aesKeyInfo, AESKeyValue aesKeyValue) throws ISecurityException {
		// The two-argument form never overwrites an existing key; it goes through loadDESKey with
		// the AES value object.
		loadDESKey(aesKeyInfo, aesKeyValue, false);
	}

	/**
	 * Description:填入AES Key
	 *
	 * <p>
	 * Using Sample:
	 * <p>
	 * KeyInfo aesKey = new KeyInfo();
	 * <p>
	 * aesKey.setLabel("AESKEYLABEL");
	 * <p>
	 * aesKey.setAlgorithm("AES-128");
	 * <p>
	 * aesKey.setPurpose("ENC-DEC");
	 * <p>
	 * aesKey.setComments("sample");
	 * <p>
	 * <p>
	 * AESKeyValue aesKeyValue = new AESKeyValue("AES-128");
	 * <p>
	 * aesKeyValue.importAESKeyValue("ABCDEFGHIJKLMNOP");
	 * <p>
	 * <b>loadAESKey (aesKey, aesKeyValue, true); </b>
	 *
	 * @param aesKeyInfo
	 *            KeyInfo
	 * @param aesKeyValue
	 *            AESKeyValue
	 * @param overwrite
	 *            boolean true->覆寫既有金鑰
	 * @throws ISecurityException
	 */

	public void loadAESKey(KeyInfo aesKeyInfo, AESKeyValue aesKeyValue, boolean overwrite) throws ISecurityException {
		// Delegates to loadDESKey, so the AES value uses the same parameter layout and operation
		// numbers.
		loadDESKey(aesKeyInfo, aesKeyValue, overwrite);
	}

	/**
	 * Description:列出 Key list<br>
	 * 金錀類別 SYMMETRIC (DES,AES), ASYMMETRIC, ISSER (CA)<br>
	 *
	 * <p>
	 * Using samples:
	 * <p>
	 * String keytype, algorithm;
	 * <p>
	 * <p>
	 * KeyInfo[] keyinfo = getKeyList (keytype, algorithm);
	 *
	 * @param keyType
	 *            String ("ALL" => ALL)
	 * @param algorithm
	 *            String ("ALL" => ALL)
	 * @return KeyInfo[], null when no key is found
	 * @throws ISecurityException
	 */
	public KeyInfo[] getKeyList(String keyType, String algorithm) throws ISecurityException {
		// Both filters are sent as given; the javadoc says "ALL" means no filter, and a null
		// filter throws before any request.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(keyType.getBytes());
			conn.addBytes(algorithm.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_GET_KEYLIST);

			// Stays null when the server returns no results, so callers get null and not an empty
			// array.
			KeyInfo keyInfo[] = null;
			if (conn.getResultCount() > 0)
				keyInfo = new KeyInfo[conn.getResultCount()];

			// Result indexes are 1-based, so array slot i holds result i + 1; e.g. three results
			// fill slots 0 to 2 from results 1 to 3.
			for (int i = 0; i < conn.getResultCount(); i++)
				keyInfo[i] = new KeyInfo(conn.getBytes(i + 1));

			return keyInfo;

		} finally {
			ClientEnv.returnConnection(conn);
		}

	}

	/**
	 * Description:移去Key.
	 *
	 * <p>
	 * Using samples:
	 * <p>
	 * KeyInfo keyInfo = new KeyInfo (); //請補足你的 keyInfo
	 * <p>
	 * deleteKey (keyInfo);
	 * <p>
	 *
	 * @param keyInfo
	 *            KeyInfo
	 * @throws ISecurityException
	 */
	public void deleteKey(KeyInfo keyInfo) throws ISecurityException {
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(keyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_DELETE_KEY);

		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:金鑰輸出key.
	 * <p>
	 * Using Sample:
	 * <p>
	 * <b> byte[] wrapedValue = wrapKey (wrapingKeyInfo, wrapedKeyInfo);</b>
	 *
	 * @param wrapingKeyInfo
	 *            KeyInfo : the wrapping key
	 * @param wrapedKeyInfo
	 *            KeyInfo : the key to be wrapped
	 * @return byte [] : wrapped Value.
	 * @throws ISecurityException
	 */
	public byte[] wrapKey(KeyInfo wrapingKeyInfo, KeyInfo wrapedKeyInfo) throws ISecurityException {
		// The wrapping key goes first and the key to be wrapped second; the first result is the
		// wrapped value.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(wrapingKeyInfo.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_WRAP_KEY);

			return conn.getBytes(1);

		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:金鑰存入key.
	 * <p>
	 * Using Sample:
	 * <p>
	 * <b> byte[] wrapedValue = wrapKey (wrapingKeyInfo, wrapedKeyInfo);</b>
	 * <p>
	 * <b>unWrapKey (wrapingKeyInfo, wrapedKeyInfo, wrapedValue);</b>
	 *
	 * @param wrapingKeyInfo
	 *            KeyInfo : the wrapping key
	 * @param wrapedKeyInfo
	 *            KeyInfo : the key to be stored
	 * @param wrapedValue
	 *            byte[]
	 * @throws ISecurityException
	 */
	public void unWrapKey(KeyInfo wrapingKeyInfo, KeyInfo wrapedKeyInfo, byte[] wrapedValue) throws ISecurityException {
		// Takes the two KeyInfo arguments in the same order as wrapKey, followed by the wrapped
		// bytes that wrapKey returned.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();
			conn.addBytes(wrapingKeyInfo.getBytes());
			conn.addBytes(wrapedKeyInfo.getBytes());
			conn.addBytes(wrapedValue);
			conn.execute(ISecurityAPI.OP_KEY_UNWRAP_KEY);

		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

	/**
	 * Description:注入 PKCS12 格式金鑰 與憑證 <br>
	 * 輸入PKCS12檔案路徑
	 * <p>
	 * Using Sample:
	 * <p>
	 * <b>importPKCS12("password", "/path/to/key.p12", "keyLabel"); </b>
	 *
	 * @param password
	 * @param pkcs12file
	 * @param keyLabel
	 *            PKCS12中 金鑰與憑證關連的Label
	 * @throws ISecurityException
	 */
	public void importPKCS12(String password, String pkcs12file, String keyLabel) throws ISecurityException {
		// The PKCS12 file is sent by path through addFilePath and sits between the password and
		// the label in the parameter order.
		ClientConnection connKeyServer = null;
		try {
			connKeyServer = ClientEnv.getConnection();
			connKeyServer.addBytes(password.getBytes());
			connKeyServer.addFilePath(pkcs12file);
			connKeyServer.addBytes(keyLabel.getBytes());
			connKeyServer.execute(ISecurityAPI.OP_CERTDB_IMPORT_PKCS12_ISEC2);

		} finally {
			ClientEnv.returnConnection(connKeyServer);
		}
	}

	/**
	 * Description:匯出 PKCS12 格式金鑰 與憑證 <br>
	 * 
	 * <p>
	 * Using Sample:
	 * <p>
	 * <b>byte[] pkcs12 = exportPKCS12(x500, serialNumber, "keyLabel", "password");
	 * </b>
	 * 
	 * @param certIssuer
	 * 
	 * @param cerSerialNumber
	 *            下傳證書的唯一識別碼.
	 * @param keyLabel
	 *            PKCS12中 金鑰與憑證關連的Label
	 * @param password
	 * @return PKCS12 傳回的PKCS12的二進制
	 * @throws ISecurityException
	 *             , ISecurityDataNotFoundException
	 */
	public byte[] exportPKCS12(X500NameStruct certIssuer, String cerSerialNumber, String keyLabel, String password)
			throws ISecurityException {
		byte[] expPKCS12;
		ClientConnection connCertServer = null;

		// Input is checked before a connection is taken, so a bad request never holds a pooled
		// connection.
		if (certIssuer == null)
			throw new ISecurityDataNotFoundException("issuer Name not set !");
		// Rejected only when all four name parts are null; one set part is enough to pass.
		if (certIssuer.countryName == null && certIssuer.organizationName == null
				&& certIssuer.organizationUnitName == null && certIssuer.commonName == null)
			throw new ISecurityDataNotFoundException("issuer Name not set !");
		if (cerSerialNumber == null)
			throw new ISecurityDataNotFoundException("certificate serial number not set !");

		try {
			connCertServer = ClientEnv.getConnection();

			connCertServer.addBytes(certIssuer.getBytes());
			connCertServer.addBytes(cerSerialNumber.getBytes());
			// Label and password are not null-checked like the issuer and serial; a null here
			// throws NullPointerException inside the try.
			connCertServer.addBytes(keyLabel.getBytes());
			connCertServer.addBytes(password.getBytes());
			connCertServer.execute(ISecurityAPI.OP_CERTDB_EXPORT_PKCS12_ISEC2);

			expPKCS12 = connCertServer.getBytes(1);

			return expPKCS12;

		} finally {
			ClientEnv.returnConnection(connCertServer);
		}
	}

	/**
	 * Description:註冊憑證並存入對應的私鑰. 若存入私鑰失敗，會移除已註冊的憑證.
	 *
	 * @param keyData
	 *            金鑰資料
	 * @param certificate
	 *            憑證內容
	 * @param privateKeylabel
	 *            私鑰Label
	 * @throws ISecurityException
	 */
	public void importEncCertPrivateKey(String keyData, String certificate, String privateKeylabel)
			throws ISecurityException {
		ClientConnection connCertServer = null;

		// Only the certificate is checked up front; null key data or label fail later, inside the
		// try.
		if (certificate == null)
			throw new ISecurityDataNotFoundException("certificate content not set !");

		try {
			connCertServer = ClientEnv.getConnection();

			String cert = null;

			connCertServer.addBytes(certificate.getBytes());
			connCertServer.addBytes(privateKeylabel.getBytes());
			// Step 1 registers the certificate; the first result is the certificate text used for
			// the rest of the method.
			connCertServer.execute(ISecurityAPI.OP_CERTDB_IMPORT_ENC_CERT_P7B);

			cert = new String(connCertServer.getBytes(1));
			System.out.println(cert);

			// Step 2 stores the private key on the same connection; clearParameters is required so
			// the step 1 parameters are not sent again.
			try {
				connCertServer.clearParameters();
				connCertServer.addBytes(keyData.getBytes());
				connCertServer.addBytes(cert.getBytes());
				connCertServer.addBytes(privateKeylabel.getBytes());

				connCertServer.execute(ISecurityAPI.OP_KEY_IMPORT_ENCCERT_PRIVATEKEY);

			} catch (Exception ex) {
				// roll back the certificate registered above
				CertInfo certinfo = new CertInfo(Base64.decode(cert));
				X500NameStruct x500 = new X500NameStruct();
				String SerialNO = certinfo.getSerialNumber();
				x500.putX500NameString(certinfo.getIssuerName().getX500NameString());

				CertificateDBProc certProc = new CertificateDBProc();
				certProc.removeCertificateBySerial(x500, SerialNO);

				// After the rollback the original failure goes out as an ISecurityException with
				// its text only; if the rollback itself throws, that exception goes out instead.
				throw new ISecurityException(ex.toString());
			}

		} finally {
			ClientEnv.returnConnection(connCertServer);
		}
	}

	/**
	 * Description:改變K2或K3及私鑰帳戶連動
	 * <p>
	 * Using Sample:
	 * <p>
	 * <b>checkChangeKey (workingKeyValue, keySyncData, keySyncIV, newKeySync, keyActiveData, keyActiveIV);</b>
	 * @param workingKeyValue 工作金鑰明文
	 * @param keySyncData 連動資料密文
	 * @param keySyncIV 連動資料初始向量
	 * @param newKeySync 新連動值比對值MIC
	 * @param keyActiveData 連動金鑰密文
	 * @param keyActiveIV 連動金鑰初始向量
	 * @return checkValue: MIC for new Key Sync value
	 * @throws ISecurityException
	 */
	public byte[] checkChangeKey(byte[] workingKeyValue, byte[] keySyncData, byte[] keySyncIV, byte[] newKeySync,
			byte[] keyActiveData, byte[] keyActiveIV) throws ISecurityException {

		byte[] activeKeySync = null;
		ClientConnection conn = null;
		try {
			// The six byte arrays are sent in the same order as the parameters; the server reads
			// them by position.
			conn = ClientEnv.getConnection();

			conn.addBytes(workingKeyValue);
			conn.addBytes(keySyncData);
			conn.addBytes(keySyncIV);
			conn.addBytes(newKeySync);
			conn.addBytes(keyActiveData);
			conn.addBytes(keyActiveIV);
			conn.execute(ISecurityAPI.OP_KEY_CHECK_CHANGE_KEY);

			activeKeySync = conn.getBytes(1);
		} finally {
			ClientEnv.returnConnection(conn);
		}

		// Null only if execute returns normally without setting a result; errors from execute
		// propagate as thrown.
		return activeKeySync;
	}

	/**
	 * Description:改變K2或K3或key 的Label.
	 *
	 * <p>
	 * Using samples:
	 * <p>
	 * <b>changeKeyLabel (keyInfo, oldKeyLabel, newKeyLabel); </b>
	 *
	 * @param keyInfo
	 *            : KeyInfo
	 * @param oldKeyLabel
	 *            : String
	 * @param newKeyLabel
	 *            : String
	 * @throws ISecurityException
	 */
	public void changeKeyLabel(KeyInfo keyInfo, String oldKeyLabel, String newKeyLabel) throws ISecurityException {
		// Key info, old label and new label are sent in that order.
		ClientConnection conn = null;
		try {
			conn = ClientEnv.getConnection();

			conn.addBytes(keyInfo.getBytes());
			conn.addBytes(oldKeyLabel.getBytes());
			conn.addBytes(newKeyLabel.getBytes());
			conn.execute(ISecurityAPI.OP_KEY_CHANGE_KEY_LABEL);

		} finally {
			ClientEnv.returnConnection(conn);
		}
	}

}
