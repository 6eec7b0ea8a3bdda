/*
 * Encrypts and decrypts byte arrays with AES or DES-family block ciphers through the JCE, choosing
 * algorithm and transformation from the key length. The AES calls use ECB with PKCS5 padding. The
 * DES calls use ECB when no IV is given and CBC when an 8-byte IV is passed first. A 16-byte DES
 * key is first widened to a 24-byte triple-DES key by setupTriKey, while 8- and 24-byte keys go to
 * the cipher as they are. Each call builds its own key and Cipher, so calls share no state, and
 * cipher failures are rethrown with their cause attached.
 */
package com.syrorex.isecurity2_0.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SymKey {
    
    private static final String ALG_AES = "AES";
    private static final String ALG_DES = "DES";
    private static final String ALG_TRIDES = "DESede";
    
    /**
     * Text labels for the cipher families; no method in this class selects a cipher through them,
     * since each one decides by key length.
     */
    public static enum ALG {
        
        DES("DES"),
        DES2("DES2"),
        DES3("DES3"),
        AES("AES");
        
        private String _inf;
        
        ALG(String level) {
            _inf=level;
        }

        @Override
        public String toString() {
            return String.valueOf(_inf);
        }
        
    }
    
    private final static byte[] null_icv = {(byte)0x00
                                            ,(byte)0x00
                                            ,(byte)0x00
                                            ,(byte)0x00
                                            ,(byte)0x00
                                            ,(byte)0x00
                                            ,(byte)0x00
                                            ,(byte)0x00};
    
    public final static String dbPswd_hexStr = "0000000000000000";
    
    public static final byte[] aes_encrypt(byte[] keyvalue, byte[] data) throws Exception{
        // Lengths 16, 24 and 32 give AES-128, -192 and -256. The check runs before the try, so a
        // bad length surfaces with this message rather than as a wrapped cipher error, and a null
        // key fails here with a NullPointerException.
        if(keyvalue.length!=16&&keyvalue.length!=24&&keyvalue.length!=32)
            throw new Exception("Key length must be 16 or 24 or 32");
        
        SecretKey key;
        key = new SecretKeySpec(keyvalue, 0, keyvalue.length, ALG_AES);

        byte[] rtn = null;
        try {
            // PKCS5 padding is always added, so the output is the input rounded up to the next
            // multiple of 16: 20 bytes give 32, and exactly 16 bytes also give 32.
            Cipher desCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");        

            desCipher.init(Cipher.ENCRYPT_MODE, key);
                    
            rtn = desCipher.doFinal(data);
        }
        catch(Exception ex){
            // Wrapping keeps the original exception, such as a padding failure, reachable through
            // getCause.
            throw new Exception(ex);
        }
        return rtn;
    }
    
    public static final byte[] aes_decrypt(byte[] keyvalue, byte[] data) throws Exception{
        if(keyvalue.length!=16&&keyvalue.length!=24&&keyvalue.length!=32)
            throw new Exception("Key length must be 16 or 24 or 32");
        
        SecretKey key;
        key = new SecretKeySpec(keyvalue, 0, keyvalue.length, ALG_AES);

        byte[] rtn = null;
        try {
            Cipher desCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");        

            desCipher.init(Cipher.DECRYPT_MODE, key);
                    
            // Input whose length is not a multiple of 16 fails in doFinal, and bytes made with a
            // different key usually fail the padding check; either way the failure arrives here
            // wrapped.
            rtn = desCipher.doFinal(data);
        }
        catch(Exception ex){
            throw new Exception(ex);
        }
        return rtn;
    }
    
    public static final byte[] des_encrypt(byte[] keyvalue, byte[] data) throws Exception{
        if(keyvalue.length!=8&&keyvalue.length!=16&&keyvalue.length!=24)
            throw new Exception("Key length must be 8 or 16 or 24");
        
        // These empty defaults are never used, because the length check above leaves exactly one
        // of the three branches to set both strings.
        String alg="";
        String transform="";
        if(keyvalue.length==8){
            alg=ALG_DES;
            transform="DES/ECB/PKCS5Padding";
        }
        else if(keyvalue.length==16){
            // A 16-byte key is widened to 24 bytes so DESede gets its full key length; the
            // caller's array is left as it is, because setupTriKey fills a new one.
            alg=ALG_TRIDES;
            keyvalue=setupTriKey(keyvalue);
            transform="DESede/ECB/PKCS5Padding";
        }
        else if(keyvalue.length==24){
            alg=ALG_TRIDES;
            transform="DESede/ECB/PKCS5Padding";
        }
        SecretKey key;
        key = new SecretKeySpec(keyvalue, 0, keyvalue.length, alg);

        byte[] rtn = null;
        try {
            Cipher desCipher = Cipher.getInstance(transform);        

            desCipher.init(Cipher.ENCRYPT_MODE, key);
                    
            // DES works on 8-byte blocks, so output is rounded up to the next multiple of 8, with
            // a full pad block on exact fits: 10 bytes give 16, and 8 bytes also give 16.
            rtn = desCipher.doFinal(data);
        }
        catch(Exception ex){
            throw new Exception(ex);
        }
        return rtn;
    }
    
    public static final byte[] des_encrypt(byte[] icv,byte[] keyvalue, byte[] data) throws Exception{
        if(keyvalue.length!=8&&keyvalue.length!=16&&keyvalue.length!=24)
            throw new Exception("Key length must be 8 or 16 or 24");
        
        // The IV must be one DES block long; decryption needs this same IV and key to get the
        // plaintext back.
        if(icv.length!=8)
            throw new Exception("icv length must be 8");
        
        String alg="";
        String transform="";
        if(keyvalue.length==8){
            alg=ALG_DES;
            // Same key-length mapping as the ECB overload, but in CBC mode each block depends on
            // the one before it and the first one depends on the IV.
            transform="DES/CBC/PKCS5Padding";
        }
        else if(keyvalue.length==16){
            alg=ALG_TRIDES;
            keyvalue=setupTriKey(keyvalue);
            transform="DESede/CBC/PKCS5Padding";
        }
        else if(keyvalue.length==24){
            alg=ALG_TRIDES;
            transform="DESede/CBC/PKCS5Padding";
        }
        SecretKey key;
        key = new SecretKeySpec(keyvalue, 0, keyvalue.length, alg);

        byte[] rtn = null;
        try {
            
            IvParameterSpec iv = new IvParameterSpec(icv);
            
            Cipher desCipher = Cipher.getInstance(transform);        

            desCipher.init(Cipher.ENCRYPT_MODE, key,iv);
                    
            rtn = desCipher.doFinal(data);
        }
        catch(Exception ex){
            throw new Exception(ex);
        }
        return rtn;
    }
    
    public static final byte[] des_decrypt(byte[] keyvalue, byte[] data) throws Exception{
        if(keyvalue.length!=8&&keyvalue.length!=16&&keyvalue.length!=24)
            throw new Exception("Key length must be 8 or 16 or 24");
        
        String alg="";
        String transform="";
        
        if(keyvalue.length==8){
            alg=ALG_DES;
            transform="DES/ECB/PKCS5Padding";
        }
        else if(keyvalue.length==16){
            alg=ALG_TRIDES;
            // Decryption widens a 16-byte key the same way, so it matches the 24-byte key that
            // encryption used.
            keyvalue=setupTriKey(keyvalue);
            transform="DESede/ECB/PKCS5Padding";
        }
        else if(keyvalue.length==24){
            alg=ALG_TRIDES;
            transform="DESede/ECB/PKCS5Padding";
        }
        
        SecretKey key;
        key = new SecretKeySpec(keyvalue, 0, keyvalue.length, alg);

        byte[] rtn = null;
        try {
            Cipher desCipher = Cipher.getInstance(transform);        

            desCipher.init(Cipher.DECRYPT_MODE, key);
                    
            // Input must be a whole number of 8-byte blocks, as produced by des_encrypt; otherwise
            // doFinal throws and the error is wrapped.
            rtn = desCipher.doFinal(data);
        }
        catch(Exception ex){
            throw new Exception(ex);
        }
        return rtn;
    }
    
    public static final byte[] des_decrypt(byte[] icv,byte[] keyvalue, byte[] data) throws Exception{
        if(keyvalue.length!=8&&keyvalue.length!=16&&keyvalue.length!=24)
            throw new Exception("Key length must be 8 or 16 or 24");
        
        if(icv.length!=8)
            throw new Exception("icv length must be 8");
        
        String alg="";
        String transform="";
        
        if(keyvalue.length==8){
            alg=ALG_DES;
            transform="DES/CBC/PKCS5Padding";
        }
        else if(keyvalue.length==16){
            alg=ALG_TRIDES;
            keyvalue=setupTriKey(keyvalue);
            transform="DESede/CBC/PKCS5Padding";
        }
        else if(keyvalue.length==24){
            alg=ALG_TRIDES;
            transform="DESede/CBC/PKCS5Padding";
        }
        
        SecretKey key;
        key = new SecretKeySpec(keyvalue, 0, keyvalue.length, alg);

        byte[] rtn = null;
        try {
            
            IvParameterSpec iv = new IvParameterSpec(icv);
            
            Cipher desCipher = Cipher.getInstance(transform);        

            // This must be the IV used to encrypt; in CBC a different IV corrupts only the first
            // 8-byte block, and the remaining blocks still decrypt.
            desCipher.init(Cipher.DECRYPT_MODE, key,iv);
                    
            rtn = desCipher.doFinal(data);
        }
        catch(Exception ex){
            throw new Exception(ex);
        }
        return rtn;
    }
    
    // Expands a 16-byte two-key 3DES key to 24 bytes as K1|K2|K1.
    private static byte[] setupTriKey(byte[] key) {
        byte[] keyrtn = new byte[24];
        // Any other length comes back as the same array, unchanged; within this class the method
        // is only called with 16-byte keys.
        if(key.length==16){
            for(int i=0;i<8;i++){
                keyrtn[i]=key[i];
            }
            for(int i=0;i<8;i++){
                keyrtn[i+8]=key[8+i];
            }
            // Copying the first half again gives the first and third DES stages the same key, so
            // the 24-byte result encrypts the same as the two-key 16-byte form.
            for(int i=0;i<8;i++){
                keyrtn[i+16]=key[i];
            }
            return keyrtn;
        }
        else{
            return key;
        }
    }
    
}
