/*
 * Wraps the JCE RSA cipher for one-shot encryption and decryption of a byte array. The byte-array
 * overloads build a key from an unsigned big-endian modulus and exponent, check the modulus size,
 * then pass the key to a Cipher. The key-object overloads skip both steps and go straight to the
 * cipher. Each call creates its own KeyFactory and Cipher, so calls share no state and need no
 * setup order; failures inside the cipher work reach the caller as a plain Exception.
 */
package com.syrorex.isecurity2_0.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class AsymKey {
    
    /**
     * Exponent used by both two-argument byte-array overloads; like the other key parts, it is
     * read as an unsigned big-endian number.
     */
    private static final byte[] DEF_EXP = {(byte)1,(byte)0,(byte)1};
    
    ///RSA加密
    public static final byte[] encrypt(byte[] keyvalue,byte[] data) throws Exception {
        return encrypt(keyvalue,DEF_EXP,data);
    }

    ///RSA加密
    public static final byte[] encrypt(byte[] keyvalue,byte[] keyexp,byte[] data) throws Exception {
        // The modulus is read as unsigned, so leading zero bits do not count: a 128-byte array
        // passes as 1024 bits only if its first byte is 0x80 or more, while 0x7F there gives 1023
        // bits and is rejected.
        int keyLength=(new BigInteger(1,keyvalue)).bitLength();
        if(keyLength!=512 && keyLength!=1024 && keyLength!=2048 && keyLength!= 4096){
            throw new Exception("key length is illigal ("+keyLength+")");
        }
        byte[] res = null;

        RSAPublicKeySpec keySpec = 
        		new RSAPublicKeySpec(new BigInteger(1,keyvalue),new BigInteger(1,keyexp));
        try {
            KeyFactory kf=KeyFactory.getInstance("RSA");
            PublicKey key=kf.generatePublic(keySpec);
            
            // A fresh SHA1PRNG instance supplies the randomness the cipher may need for padding,
            // which is why decryption is initialised without one.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // The transformation names only the algorithm, so mode and padding come from the
            // provider's defaults; the decrypt methods use the same name.
            Cipher cp=Cipher.getInstance("RSA");
            cp.init(Cipher.ENCRYPT_MODE,key,random);
            res=cp.doFinal(data);                  
        }
        catch (Exception ex) {
            // Only the message is kept, so callers cannot tell a bad key spec from an over-long
            // input by the exception type.
            throw new Exception(ex.getMessage());
        }
        return res;
    }
    ///RSA解密
    public static final byte[] decrypt(byte[] keyvalue,byte[] data) throws Exception {
        return decrypt(keyvalue,DEF_EXP,data);
    }
    ///RSA解密
    public static final byte[] decrypt(byte[] keyvalue,byte[] keyexp,byte[] data) throws Exception {
        // Same size check as encryption, applied to the modulus of the private key before any
        // cipher work.
        int keyLength=(new BigInteger(1,keyvalue)).bitLength();
        if(keyLength!=512 && keyLength!=1024 && keyLength!=2048 && keyLength!= 4096){
            throw new Exception("key length is illigal ("+keyLength+")");
        }
        byte[] res = null;

        RSAPrivateKeySpec keySpec = 
        		new RSAPrivateKeySpec(new BigInteger(1,keyvalue),new BigInteger(1,keyexp));

        try {
            KeyFactory kf=KeyFactory.getInstance("RSA");
            PrivateKey key=kf.generatePrivate(keySpec);
            Cipher cp=Cipher.getInstance("RSA");
            cp.init(Cipher.DECRYPT_MODE,key);
            res=cp.doFinal(data);
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return res;
    }

    /**
     * Takes an already built key, so no modulus size check runs here.
     */
    public static final byte[] encrypt(PublicKey key,byte[] data) throws Exception {
        byte[] res = null;
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            Cipher cp = Cipher.getInstance("RSA");
            cp.init(Cipher.ENCRYPT_MODE,key,random);
            res=cp.doFinal(data);                  
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return res;
    }
    ///RSA解密
    public static final byte[] decrypt(PrivateKey key,byte[] data) throws Exception {
        byte[] res = null;
        try {
            Cipher cp=Cipher.getInstance("RSA");
            cp.init(Cipher.DECRYPT_MODE,key);
            res=cp.doFinal(data);
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return res;
    }
    
    /**
     * Names the four modulus sizes the byte-array overloads accept; toInt parses the stored text,
     * so LEN_2048 gives 2048.
     */
    public static enum RSA_KEY_LENGTH {
        
        LEN_512("512"),
        LEN_1024("1024"),
        LEN_2048("2048"),
        LEN_4096("4096");
        
        private String _inf;
        
        RSA_KEY_LENGTH(String level) {
            _inf=level;
        }

        @Override
        public String toString() {
            return String.valueOf(_inf);
        }
        
        public Integer toInt() {
            return Integer.parseInt(_inf);
        }
        
    }
    
}
