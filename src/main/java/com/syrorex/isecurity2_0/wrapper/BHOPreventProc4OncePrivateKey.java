/*
 * Builds RSA keys only in memory and hands them to setKeyCached, either by generating a fresh pair
 * or by rebuilding keys from a Base64 modulus and exponent. Nothing is written to disk, and the
 * file-based initialize only throws.
 */
package com.syrorex.isecurity2_0.wrapper;

import com.syrorex.isecurity2_0.ISecurityCryptoException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * 這是會產生一組新的 key 並不將其儲存的 Processor類別.
 */
public class BHOPreventProc4OncePrivateKey extends BHOPreventProc{
	
	public void initialize(int keyLength, boolean regen) throws ISecurityException
	{
		//generate keypair
		if(priKeyCached==null || pubKeyCached==null || regen){
			KeyPairGenerator kpg = null;
			try {
				kpg = KeyPairGenerator.getInstance(strKeyMethod);
				
				kpg.initialize(keyLength, new SecureRandom());
				
				KeyPair kp = kpg.genKeyPair();
				RSAPublicKey rsaPubKey = (RSAPublicKey)kp.getPublic();
				RSAPrivateKey rsaPriKey = (RSAPrivateKey)kp.getPrivate();
				setKeyCached(rsaPriKey, rsaPubKey);
			} catch (Throwable th) {
				throw new ISecurityCryptoException(
						new StringBuilder()
						.append("generating RSA key pair fail: ")
						.append(th.getMessage())
						.toString()
				);
			}
		}
	}

	public void initialize(String kekKeyLabel, String strKeyFilePath) throws ISecurityException
	{
		throw new ISecurityException("BHOPreventProc4OncePrivateKey not support this function");
	}
	
	public void initializePublicKey(int keyLength, String b64Moduls, String b64Exponent) throws ISecurityException
	{
		// keyLength is not read here; the key size follows from the decoded modulus.
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance("RSA");
			// Signum 1 reads each decoded byte array as an unsigned magnitude, so a value whose
			// high bit is set stays positive.
			RSAPrivateKey rsaPriKey = (RSAPrivateKey)kf.generatePrivate(
					new RSAPrivateKeySpec(
							new BigInteger(1, Base64.decode(b64Moduls))
							, new BigInteger(1, Base64.decode(b64Exponent))
					)
			);
			RSAPublicKey rsaPubKey = (RSAPublicKey)kf.generatePublic(
					new RSAPublicKeySpec(
							new BigInteger(1, Base64.decode(b64Moduls))
							, new BigInteger(1, Base64.decode(b64Exponent))
					)
			);
			
			setKeyCached(rsaPriKey, rsaPubKey);
		} catch (Throwable th) {
			// On any failure these two cached fields are cleared before the crypto exception is
			// thrown.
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

	

}
