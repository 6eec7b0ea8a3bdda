package com.syrorex.isecurity2_0.wrapper;

import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityKeyNotFoundException;
import com.syrorex.isecurity2_0.ISecurityNoPrivateKeyException;

import java.io.UnsupportedEncodingException;

/**
 * Static facade over one shared processor. The processor's type is fixed by whichever initialize
 * call runs first.
 */
public class BHOPreventUtil {
	
	/**
	 * Once set, it is never replaced. A later initialize of the other kind forwards to the
	 * existing processor, which may throw "not support this function".
	 */
	private static BHOPreventProc proc = null; 
	
	private static Object lock = new Object();
	
    /**
     * Generate the key pair, protect it and save it to the given file. 
     * @param int keyLength
     * @param String kekKeyLabel : 加密此keyPair所使用的密碼的設定值所代表的identity. 為在加密裝置中所對應的key label.
     * @param String strKeyFilePath : 欲存放此key之檔案所在的路徑.
     * @throws ISecurityException
     */
	public static void genKey(
			int keyLength
			, String kekKeyLabel
			, String strKeyFilePath
	) throws ISecurityException
	{
		BHOPreventProc4EncPrivateKey.genKey(keyLength, kekKeyLabel, strKeyFilePath);
	}
	
	/**
	 * Load the private key into memory and instantialize the object
	 * @param String kekKeyLabel : 加密此keyPair所使用的密碼的設定值所代表的identity. 為在加密裝置中所對應的key label.
	 * @param String strKeyFilePath : 欲存放此key之檔案所在的路徑.
	 * @throws ISecurityException
	 */
	public static void initialize(String kekKeyLabel, String strKeyFilePath) 
	throws ISecurityException
	{
		// The lock guards only creation of proc. The initialize call below runs outside it, so
		// concurrent callers may load keys at the same time.
		synchronized(lock){
			if(proc==null)
				proc = new BHOPreventProc4EncPrivateKey();
		}
		
		// If proc was first created as a once-key processor, this call always throws.
		proc.initialize(kekKeyLabel, strKeyFilePath);
	}

	/**
	 * Load the public key into memory and instantialize the object
	 * @param int keyLength : key長度
	 * @param String b64KeyValue : base64編碼之模數
	 * @param String b64Exponent : base64編碼之指數
	 * @throws ISecurityException
	 */
	public static void initialize(int keyLength, String b64KeyValue, String b64Exponent)
	throws ISecurityException
	{
		synchronized(lock){
			if(proc==null)
				proc = new BHOPreventProc4OncePrivateKey();
		}
		
		// If proc is an encrypted-file processor, this call always throws.
		proc.initializePublicKey(keyLength, b64KeyValue, b64Exponent);
	}
	
	/**
	 * Generate the key for verify or encrypt only (will not save it)
	 * @param int keyLength : key length
	 * @throws ISecurityException
	 */
	public static void initialize(int keyLength) throws ISecurityException{
		initialize(keyLength, false);
	}
	
	/**
	 * Generate the key for verify or encrypt only (may force to renew one)
	 * @param int keyLength : key length
	 * @param boolean regen : set to true if you want to force regeneration
	 * @throws ISecurityException
	 */
	public static void initialize(int keyLength, boolean regen) throws ISecurityException
	{
		// Same creation race guard as above. regen=false keeps an existing pair.
		synchronized(lock){
			if(proc==null){
				proc = new BHOPreventProc4OncePrivateKey();
			}
		}
		
		proc.initialize(keyLength, regen);
	}
	
	/**
	 * 
	 * @return String
	 * @throws ISecurityKeyNotFoundException
	 */
    public static String getPublicKey()
	    throws ISecurityKeyNotFoundException
	{
		// A null proc means no initialize call has run. Whether a key is actually loaded is left
		// to the processor.
		if(proc == null)
			throw new ISecurityKeyNotFoundException("this object is not initilized properly");
		
		return proc.getPublicKey();
	}
	
    /**
     * Verify a cipherText and get the plainText form it. [Usually applied with 公鑰]
     * @param cipher
     * @return byte[]
     * @throws ISecurityException
     */
	public static byte[] decryptProtectedDataByPublic(String cipher)
		throws ISecurityException
	{
		// Each operation checks proc, so calling one before initialize fails fast instead of
		// throwing NullPointerException.
		if(proc == null)
			throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
		
		return proc.decryptProtectedDataByPublic(cipher);
	}
	
	/**
	 * Verify a cipherText is correlate to a plainText. [Usually applied with 公鑰]
	 * @param cipher
	 * @param plain
	 * @return boolean
	 * @throws ISecurityException
	 */
	public static boolean verifyProtectedDataByPublic(String cipher, String plain)
		throws ISecurityException
	{
		if(proc == null)
			throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
		
		return proc.verifyProtectedDataByPublic(cipher, plain);
	}
	
	/**
     * Verify a cipherText and get the plainText form it. [Usually applied with 私鑰]
     * @param cipher
     * @return byte[]
     * @throws ISecurityException
     */
	public static byte[] decryptProtectedDataByPrivate(String cipher)
		throws ISecurityException
	{
		if(proc == null)
			throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
		
		return proc.decryptProtectedDataByPrivate(cipher);
	}

	/**
	 * Verify a cipherText is correlate to a plainText. [Usually applied with 私鑰]
	 * @param cipher
	 * @param plain
	 * @return boolean
	 * @throws ISecurityException
	 */
	public static boolean verifyProtectedDataByPrivate(String cipher, String plain)
	throws ISecurityException
	{
		if(proc == null)
			throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
	
		return proc.verifyProtectedDataByPrivate(cipher, plain);
	}
	
	private BHOPreventUtil(){}
	
	/**
	 * This method has two purposes:<br> 
	 * <ol>
	 *  <li>For client side data protection. (if you want to encrypt BigInteger data by 私鑰 use Ex:Base64 encode to encode cipher text)</li>
	 *  <li>For server side data protection.</li>
	 * </ol>
	 * @param String plain Data
	 * @return String ciphera Text
	 * @throws ISecurityException
	 */
	public static String getProtectedDataByPublic(String plain)
		throws ISecurityException
	{
		if(proc==null)
			throw new ISecurityException("this object is not initilized properly");
		
		return proc.getProtectedDataByPublic(plain);
	}

	/**
	 * This method has two purposes:<br>
	 * <ol>
	 * <li> For creating a credential. </li>
	 * <li> For client side data signing (if you want to send BigInteger data use Ex:Base64 encode to encode cipher text)</li>
	 * </ol>
	 * @param String plain Data
	 * @return String ciphera Text
	 * @throws ISecurityException
	 */
	public static String getProtectedDataByPrivate(String plain)
		throws ISecurityException
	{
		if(proc==null)
			throw new ISecurityException("this object is not initilized properly");
		
		return proc.getProtectedDataByPrivate(plain);
	}
	
	/**
	 * Set default plain encoding for encrypt and decrypt operations
	 * @param String encoding name
	 * @throws UnsupportedEncodingException	
	 * @throws ISecurityException	
	 */
	public static void setPlainEncoding(String encoding) 
		throws UnsupportedEncodingException, ISecurityException
	{
		if(proc==null)
			throw new ISecurityException("this object is not initilized properly");
		
		// Changes the encoding on the shared processor, which affects every caller of this class.
		proc.setPlainEncoding(encoding);
	}
}
