/*
 * Generates an RSA key pair and joins its modulus and exponents as four Base64 fields separated by
 * '|'. It encrypts that text through SecurityUtil under a caller-named key label and writes the
 * Base64 result to a file. initialize reverses the path: it reads the file, decrypts with the same
 * label, splits the four fields and passes the rebuilt private and public keys to setKeyCached.
 * The file must already exist from genKey before initialize is called with the same label and
 * path.
 */
package com.syrorex.isecurity2_0.wrapper;

import com.syrorex.isecurity2_0.ISecurityCryptoException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.client.SecurityUtil;
import com.syrorex.isecurity2_0.util.Base64;
import com.syrorex.isecurity2_0.util.Utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class BHOPreventProc4EncPrivateKey extends BHOPreventProc{

	/**
	 * Protected, so instances come from this package or from subclasses, such as BHOPreventUtil
	 * creating one on its first file-based initialize.
	 */
	protected BHOPreventProc4EncPrivateKey()
	{}
	
	public static void genKey(int keyLength, String kekKeyLabel, String strKeyFilePath)
		throws ISecurityException
	{
		//check arguments
		if(kekKeyLabel==null || kekKeyLabel.length()==0)
			throw new ISecurityParameterException("key label cannot be null or empty");
		if(strKeyFilePath==null || strKeyFilePath.length()==0)
			throw new ISecurityParameterException("key file cannot be null or empty");
		
		String strB64KeyInfo = null;
		
		//generate keypair
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance(strKeyMethod);

			// An unsupported keyLength makes the generator throw, and the catch below wraps that
			// like any other failure.
			kpg.initialize(keyLength, new SecureRandom());

			KeyPair kp = kpg.genKeyPair();
			RSAPublicKey rsaPubKey = (RSAPublicKey)kp.getPublic();
			RSAPrivateKey rsaPriKey = (RSAPrivateKey)kp.getPrivate();
			
			//serialize key parts as "modulus|privateExponent|modulus|publicExponent"
			byte[] bObjPrivateKey = new StringBuilder()
				.append(Base64.encode(rsaPriKey.getModulus().toByteArray()))
				.append("|")
				.append(Base64.encode(rsaPriKey.getPrivateExponent().toByteArray()))
				.append("|")
				.append(Base64.encode(rsaPubKey.getModulus().toByteArray()))
				.append("|")
				.append(Base64.encode(rsaPubKey.getPublicExponent().toByteArray()))
				.toString().getBytes();
			
			//call crypt object to protect the private key

			SecurityUtil su = new SecurityUtil();
			// The whole serialized text is encrypted in one call, from offset 0 for its full
			// length.
			byte[] bEncryptedObjPrivateKey = su.encrypt(strKEKMethod
					,kekKeyLabel
					,bObjPrivateKey
					,0
					,bObjPrivateKey.length);
			
			//Base64 encode the protected key
			strB64KeyInfo = Base64.encode(bEncryptedObjPrivateKey);
		} catch (Throwable th) {
			// Any failure here, including a failed cast or a failed encryption, becomes one crypto
			// exception carrying only the cause's message, and nothing is written.
			throw new ISecurityCryptoException(
					new StringBuilder()
					.append("generating RSA key pair fail: ")
					.append(th.getMessage())
					.toString()
			);
		}
		
		//save to file
		FileOutputStream fos = null;
		try {
			// FileOutputStream replaces any existing content at this path.
			fos = new FileOutputStream(strKeyFilePath);
			fos.write(strB64KeyInfo.getBytes());
			fos.flush();
		} catch (Throwable th) {
			throw new ISecurityException(
					new StringBuilder()
					.append("saving key info fail: ")
					.append(th.getMessage())
					.toString()
			);
		} finally {
			// Close errors are swallowed so they cannot replace a write failure thrown above.
			if(fos!=null)
				try{fos.close();}catch(IOException ce){}
		}
		
		return;
	}
	
	public void initialize(String kekKeyLabel, String strKeyFilePath) throws ISecurityException
	{
		//check arguments
		if(kekKeyLabel==null || kekKeyLabel.length()==0)
			throw new ISecurityParameterException("key label cannot be null or empty");
		if(strKeyFilePath==null)
			throw new ISecurityParameterException("key file cannot be null or empty");
		
		//load the protected key info from file
		String encryptedKeyInfo=null;
		try {
			// The text is read with the platform default charset, the same default getBytes used
			// when writing it.
			encryptedKeyInfo = new String(Utility.readFile(strKeyFilePath));
		} catch (IOException e) {
			throw new ISecurityException(
					new StringBuilder()
					.append("load key info fail: ")
					.append(e.getMessage()).toString()
			);
		}
		
		//decrypt from B64 formated private key
		byte[] bEncryptedObjPrivateKey = Base64.decode(encryptedKeyInfo);
		SecurityUtil su = new SecurityUtil();
		// This call sits outside any try, so its exceptions reach the caller unwrapped.
		byte[] bObjPriKey = su.decrypt(
				strKEKMethod
				,kekKeyLabel
				,bEncryptedObjPrivateKey
				,0
				,bEncryptedObjPrivateKey.length
		);
		
		// The split relies on the Base64 fields containing no '|'. A text like "m|d|m|e" yields
		// four parts, and any other count is rejected below.
		String[] strKeyInfo = new String(bObjPriKey).split("[|]");
		
		if(strKeyInfo==null || strKeyInfo.length!=4)
			throw new ISecurityFormatException("invalid private key data");
		
		//build Java RSA Keys and store them in cache
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance("RSA");
			// toByteArray may have added a leading zero sign byte. Reading the bytes with signum 1
			// treats them as an unsigned magnitude, so that byte leaves the value unchanged.
			RSAPrivateKey rsaPriKey = (RSAPrivateKey)kf.generatePrivate(
					new RSAPrivateKeySpec(
							new BigInteger(1, Base64.decode(strKeyInfo[0]))
							, new BigInteger(1, Base64.decode(strKeyInfo[1]))
					)
			);
			RSAPublicKey rsaPubKey = (RSAPublicKey)kf.generatePublic(
					new RSAPublicKeySpec(
							new BigInteger(1, Base64.decode(strKeyInfo[2]))
							, new BigInteger(1, Base64.decode(strKeyInfo[3]))
					)
			);
			
			setKeyCached(rsaPriKey, rsaPubKey);
		} catch (Throwable th) {
			// Clearing these two fields keeps a failed load from leaving keys from an earlier call
			// in place.
			priKeyCached = null;
			strPubKeyCached = null;
			throw new ISecurityCryptoException(
					new StringBuilder()
					.append("PKCS1 encoding fail: ")
					.append(th.getMessage())
					.toString()
			);
		}

	}

	/**
	 * This class works only from the protected key file; the in-memory paths are handled by
	 * BHOPreventProc4OncePrivateKey.
	 */
	public void initializePublicKey(int keyLength, String b64Moduls, String b64Exponent) throws ISecurityException
	{
		throw new ISecurityException("BHOPreventProc4EncPrivateKey not support this function");
	}
	
	public void initialize(int keyLength, boolean regen) throws ISecurityException
	{
		throw new ISecurityException("BHOPreventProc4EncPrivateKey not support this function");
	}

}
