/*
 * Provides hybrid encryption of string data: the text is turned into bytes, encrypted with a fresh
 * random triple-DES session key, and that session key is encrypted with one of the cached RSA
 * keys. Both results are Base64 encoded and joined as "data|key". The decrypt and verify methods
 * reverse this. They split on '|', decode both parts, recover the session key with the opposite
 * RSA key, pick DES or triple DES from the key's length, then return the plaintext bytes or
 * compare them with a given string. All methods share the cached key fields, which setKeyCached
 * fills, and the optional plaintext charset set through setPlainEncoding.
 */
package com.syrorex.isecurity2_0.wrapper;

import com.syrorex.isecurity2_0.ISecurityCryptoException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityKeyLengthException;
import com.syrorex.isecurity2_0.ISecurityKeyNotFoundException;
import com.syrorex.isecurity2_0.ISecurityNoPrivateKeyException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.util.Base64;
import com.syrorex.isecurity2_0.util.Utility;

import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class definite the methods of encryption and decryption
 * for sensitive data and BHO preventing solution.
 *
 */
public abstract class BHOPreventProc {

    /**
     * When true, the decrypt and verify methods print the split input parts, the session key
     * length and the hex form of the plaintext to standard output.
     */
    protected boolean _DEBUG_LOG = false;

    /**
     * Used by the ...ByPrivate methods. It stays null until setKeyCached runs, and the private-key
     * decrypt and verify methods refuse to work while it is null.
     */
    protected RSAPrivateKey priKeyCached = null;
    protected RSAPublicKey  pubKeyCached = null;

    protected static String strKEKMethod = "DES";
	protected static String strKeyMethod = "RSA";

    /**
     * A null value means String.getBytes() uses the platform default charset. setPlainEncoding
     * only stores a name after checking that the JVM supports it.
     */
    protected String strPlainEncoding = null;
    /**
     * Holds the Base64 text of the public key's encoded form, with line breaks removed, and is
     * filled only by setKeyCached. getPublicKey returns this string.
     */
    protected String strPubKeyCached = null;

    static {
        // every cipher call below asks for the "BC" provider by name
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Does no work itself, so the key fields stay null until a subclass loads or generates keys.
     */
    protected BHOPreventProc() {}

    /**
     * Key setup is left to subclasses, and the methods below rely on the cached key fields being
     * filled before they are called.
     */
    public abstract void initialize(String filename, String password) throws ISecurityException;
    public abstract void initialize( int keySize, boolean bIncludePrivate ) throws ISecurityException;
    public abstract void initializePublicKey( int keySize, String modulusBase64, String exponentBase64 ) throws ISecurityException;

    /**
     * Returns the string form prepared by setKeyCached and throws ISecurityKeyNotFoundException
     * until that has happened.
     */
    public String getPublicKey() throws ISecurityKeyNotFoundException {
        if( strPubKeyCached == null ) {
            throw new ISecurityKeyNotFoundException("no public key data exist; please initialize first");
        }

        return strPubKeyCached;
    }

    /**
     * Set the string type encoding. If you have set this value, this module
     * will convert string-type plaintext to byte[] first before encrypting.
     *
     * The initial value is null.
     *
     * @param encoding String
     */
    public void setPlainEncoding( String encoding )
        throws UnsupportedEncodingException {
        // fails with UnsupportedEncodingException if the encoding is unknown
        byte[] bChk = new byte[8];
        // The decoded String is thrown away; only the exception matters here.
        new String(bChk, encoding);
        // This line is reached only when the check passed, so an unknown name leaves the previous
        // encoding in place.
        strPlainEncoding = encoding;
    }

    /**
     * set private and public keys as object cached (including string form data)
     *
     * @param prKey RSAPrivateKey
     * @param puKey RSAPublicKey
     */
    protected void setKeyCached( RSAPrivateKey prKey, RSAPublicKey puKey ) {
        // Both key objects are replaced together, so private-key and public-key operations always
        // use keys from the same call.
        priKeyCached = prKey;
        pubKeyCached = puKey;

        // A null puKey throws NullPointerException at getEncoded, after both key fields have
        // already been assigned.
        strPubKeyCached = Base64.encode( puKey.getEncoded() );
        // The character class removes every CR, LF and '|' character, so the published key is one
        // unbroken line.
        if( strPubKeyCached != null ) strPubKeyCached = strPubKeyCached.replaceAll("[\\r|\\n]", "");
    }

    /**
     * decrypt the binary ciphertext and return the raw data from this. The encrypted
     * format should be like "[ciphertext]|[encrypted session key]". The return format
     * is byte[].
     *
     * @param cipher String
     * @throws ISecurityException
     * @return byte[]
     */
    public byte[] decryptProtectedDataByPrivate( String cipher )
        throws ISecurityException {
        // Null and empty input are rejected before any key or crypto work is done.
        if( cipher == null || cipher.length() == 0 ) {
            throw new ISecurityParameterException("ciphertext cannot be null or empty");
        }

        // Session key recovery here needs the private key, so a missing key is reported before any
        // parsing.
        if( priKeyCached == null ) {
            throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
        }

        // The '|' sits inside a character class so that split treats it literally and not as regex
        // alternation. split drops trailing empty strings, so "abc|" gives one part.
        String[] ciphers = cipher.split("[|]");

        // Only prints when debug logging is switched on.
        if(_DEBUG_LOG){
            System.out.println("-- splitString cipher -----------------------");
            System.out.println(ciphers[0]);
            System.out.println(ciphers[1]);
        }

        // Exactly two parts are accepted: index 0 is the data ciphertext and index 1 is the
        // RSA-wrapped session key. For example, "a|b|c" gives three parts and is rejected.
        if( ciphers == null || ciphers.length != 2 ) {
            throw new ISecurityParameterException("invalid cipher format");
        }

        //decode the ciphertext and the encrypted session key
        byte[] binCipherData = Base64.decode( ciphers[0] );
        // This part is the session key encrypted by the RSA key, as produced by the
        // getProtectedData methods.
        byte[] binCiphertextKey = Base64.decode( ciphers[1] );
        byte[] decryptedSeKey = null;

        //decrypt session key by private key
        try {
            // The wrapped key is decrypted with the private key, which pairs with
            // getProtectedDataByPublic. Any failure, such as a wrong key or damaged bytes, is
            // rethrown as ISecurityCryptoException carrying the original message.
            Cipher cp = Cipher.getInstance("RSA/PKCS1/PKCS1PADDING", "BC");
            cp.init(Cipher.DECRYPT_MODE, priKeyCached);
            decryptedSeKey = cp.doFinal( binCiphertextKey );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt session key fail: " + th.getMessage());
        }

        // This guards the switch below, which reads the array length.
        if( decryptedSeKey == null ) {
            throw new ISecurityCryptoException("decrypt session key result in null");
        }

        if(_DEBUG_LOG){
            System.out.println("-- decryptedSeKey -----------------------");
            System.out.println("length: " + decryptedSeKey.length);
        }

        SecretKey sk = null;
        String    strDecryptMethod = null;

        //convert session key byte[] to SecretKey object
        switch( decryptedSeKey.length ) {
            // The recovered key's length chooses the algorithm. 8 bytes means single DES, 16 means
            // two-key triple DES, 24 means three-key triple DES, and any other length raises
            // ISecurityKeyLengthException.
            case 8:
                strDecryptMethod = "DES";

                try {
                    // DESKeySpec takes the first 8 bytes as the DES key, which here is the whole
                    // array.
                    DESKeySpec deskey = new DESKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(deskey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 16:
                strDecryptMethod = "DESede";

                try {
                    // Two-key triple DES is widened to the 24-byte form K1K2K1. The first copy
                    // writes all 16 bytes to offsets 0 to 15. The second copies 24 - 16 = 8 bytes
                    // from the start, which is K1, into offsets 16 to 23.
                    byte[] bUsingKeyVal = new byte[24];
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, 0, decryptedSeKey.length);
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, decryptedSeKey.length, bUsingKeyVal.length - decryptedSeKey.length);

                    // DESedeKeySpec needs at least 24 bytes, which is why the 16-byte key was
                    // expanded above.
                    DESedeKeySpec desEdekey = new DESedeKeySpec(bUsingKeyVal);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 24:
                strDecryptMethod = "DESede";

                try {
                    // A 24-byte key already has the length DESedeKeySpec needs, so it is used as
                    // is.
                    DESedeKeySpec desEdekey = new DESedeKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            default:
                // For example, a 32-byte result from RSA decryption ends here, before any data is
                // decrypted.
                throw new ISecurityKeyLengthException("unsupported session key length: " + decryptedSeKey.length);
        }

        // Every case of the switch either sets sk or throws, so this only catches a factory that
        // returned null.
        if( sk == null ) {
            throw new ISecurityCryptoException("cannot create session key object");
        }

        //decrypt data by session key
        byte[] binDecryptedPlain = null;

        try {
            // Only the algorithm name is given, so the provider's default mode and padding apply.
            // The encrypt methods here also name only "DESede", so both sides use the same
            // defaults.
            Cipher cp = Cipher.getInstance(strDecryptMethod, "BC");
            cp.init(Cipher.DECRYPT_MODE, sk);
            // A wrong session key or corrupted ciphertext usually fails here on padding, and that
            // failure is rethrown as ISecurityCryptoException.
            binDecryptedPlain = cp.doFinal( binCipherData );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt ciphertext fail: " + th.getMessage());
        }

        if(_DEBUG_LOG){
            System.out.println("-- binDecryptedPlain -----------------------");
            System.out.println(Utility.bin2HexStr(binDecryptedPlain));
        }

        // Raw bytes are returned; turning them back into text is left to the caller and its
        // charset.
        return binDecryptedPlain;
    }

    /**
     * verify the raw data and the binary cipher data. Return true if the same data,
     * otherwise the false value.
     *
     * @param cipher String
     * @param plain String
     * @throws ISecurityException
     * @return boolean
     */
    public boolean verifyProtectedDataByPrivate( String cipher, String plain )
        throws ISecurityException {
        // The plaintext is checked before the ciphertext, so when both are empty the plaintext
        // message is the one reported.
        if( plain == null || plain.length() == 0 ) {
            throw new ISecurityParameterException("plaintext cannot be null or empty");
        }

        if( cipher == null || cipher.length() == 0 ) {
            throw new ISecurityParameterException("ciphertext cannot be null or empty");
        }

        if( priKeyCached == null ) {
            throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
        }

        // Uses the same literal-pipe split and two-part rule as decryptProtectedDataByPrivate.
        String[] ciphers = cipher.split("[|]");

        if(_DEBUG_LOG){
            System.out.println("-- splitString cipher -----------------------");
            System.out.println(ciphers[0]);
            System.out.println(ciphers[1]);
        }

        if( ciphers == null || ciphers.length != 2 ) {
            throw new ISecurityParameterException("invalid cipher format");
        }

        //convert input plain text to byte[]
        byte[] binPlain = null;
        // The string must be converted exactly as the encrypt methods convert it. The comparison
        // only succeeds when strPlainEncoding matches the one used when the data was protected.
        if( strPlainEncoding == null ) {
            binPlain = plain.getBytes();
        }
        else {
            try {
                binPlain = plain.getBytes( strPlainEncoding );
            }
            catch( UnsupportedEncodingException e ) {
                // setPlainEncoding has already checked the stored name, and this wraps the checked
                // exception into the module's own type.
                throw new ISecurityParameterException("convert plaintext to byte array fail:" + e.getMessage());
            }
        }
        if(_DEBUG_LOG){
            System.out.println("-- binPlain -----------------------");
            System.out.println(Utility.bin2HexStr(binPlain));
        }

        //decode the ciphertext and the encrypted session key
        byte[] binCipherData = Base64.decode( ciphers[0] );
        byte[] binCiphertextKey = Base64.decode( ciphers[1] );
        byte[] decryptedSeKey = null;

        //decrypt session key by private key
        try {
            // The session key is unwrapped with the private key, the same way as in
            // decryptProtectedDataByPrivate.
            Cipher cp = Cipher.getInstance("RSA/PKCS1/PKCS1PADDING", "BC");
            cp.init(Cipher.DECRYPT_MODE, priKeyCached);
            decryptedSeKey = cp.doFinal( binCiphertextKey );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt session key fail: " + th.getMessage());
        }

        if( decryptedSeKey == null ) {
            throw new ISecurityCryptoException("decrypt session key result in null");
        }

        if(_DEBUG_LOG){
            System.out.println("-- decryptedSeKey -----------------------");
            System.out.println("length: " + decryptedSeKey.length);
        }

        SecretKey sk = null;
        String    strDecryptMethod = null;

        //convert session key byte[] to SecretKey object
        switch( decryptedSeKey.length ) {
            // The length-to-algorithm mapping here is the same as in
            // decryptProtectedDataByPrivate.
            case 8:
                strDecryptMethod = "DES";

                try {
                    DESKeySpec deskey = new DESKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(deskey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 16:
                strDecryptMethod = "DESede";

                try {
                    // Expands K1K2 to K1K2K1 in the same way: bytes 0 to 15 are copied, then bytes
                    // 0 to 7 again into offsets 16 to 23.
                    byte[] bUsingKeyVal = new byte[24];
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, 0, decryptedSeKey.length);
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, decryptedSeKey.length, bUsingKeyVal.length - decryptedSeKey.length);

                    DESedeKeySpec desEdekey = new DESedeKeySpec(bUsingKeyVal);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 24:
                strDecryptMethod = "DESede";

                try {
                    DESedeKeySpec desEdekey = new DESedeKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            default:
                throw new ISecurityKeyLengthException("unsupported session key length: " + decryptedSeKey.length);
        }

        if( sk == null ) {
            throw new ISecurityCryptoException("cannot create session key object");
        }

        //decrypt data by session key, and check if same as input plain
        byte[] binDecryptedPlain = null;

        try {
            Cipher cp = Cipher.getInstance(strDecryptMethod, "BC");
            cp.init(Cipher.DECRYPT_MODE, sk);
            // A decryption failure throws instead of returning false, so false only ever means the
            // bytes differ.
            binDecryptedPlain = cp.doFinal( binCipherData );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt ciphertext fail: " + th.getMessage());
        }

        if(_DEBUG_LOG){
            System.out.println("-- binDecryptedPlain -----------------------");
            System.out.println(Utility.bin2HexStr(binDecryptedPlain));
        }

        // Comparing lengths first keeps the loop inside both arrays. For example, "ab" against a
        // decrypted "abc" returns false here.
        if( binPlain.length != binDecryptedPlain.length ) {
            return false;
        }
        else {
            for( int i = 0; i < binPlain.length; i++ ) {
                // The loop returns at the first mismatch. For example, "abc" against "abd" returns
                // false at i = 2.
                if( binPlain[i] != binDecryptedPlain[i] ) return false;
            }
        }

        // Reached only when both arrays have equal length and every byte matches.
        return true;
    }

    /**
     * decrypt the binary cipher data and return as raw data. The encrypted format
     * should be like "[ciphertext]|[encrypted session key]". The return data
     * format is byte[].
     *
     * @param cipher String
     * @throws ISecurityException
     * @return byte[]
     */
    public byte[] decryptProtectedDataByPublic( String cipher )
        throws ISecurityException {
        if( cipher == null || cipher.length() == 0 ) {
            throw new ISecurityParameterException("ciphertext cannot be null or empty");
        }

        // Here the public key is the one required. A missing key still raises
        // ISecurityNoPrivateKeyException.
        if( pubKeyCached == null ) {
            throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
        }

        // Uses the same literal-pipe split, with part 0 the data and part 1 the wrapped key.
        String[] ciphers = cipher.split("[|]");

        if(_DEBUG_LOG){
            System.out.println("-- splitString cipher -----------------------");
            System.out.println(ciphers[0]);
            System.out.println(ciphers[1]);
        }

        if( ciphers == null || ciphers.length != 2 ) {
            throw new ISecurityParameterException("invalid cipher format");
        }

        //decode the ciphertext and the encrypted session key
        byte[] binCipherData = Base64.decode( ciphers[0] );
        byte[] binCiphertextKey = Base64.decode( ciphers[1] );
        byte[] decryptedSeKey = null;

        //decrypt session key by public key
        try {
            // Decrypting with the public key reverses the private-key encryption done in
            // getProtectedDataByPrivate.
            Cipher cp = Cipher.getInstance("RSA/PKCS1/PKCS1PADDING", "BC");
            cp.init(Cipher.DECRYPT_MODE, pubKeyCached);
            decryptedSeKey = cp.doFinal( binCiphertextKey );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt session key fail: " + th.getMessage());
        }

        if( decryptedSeKey == null ) {
            throw new ISecurityCryptoException("decrypt session key result in null");
        }

        if(_DEBUG_LOG){
            System.out.println("-- decryptedSeKey -----------------------");
            System.out.println("length: " + decryptedSeKey.length);
        }

        SecretKey sk = null;
        String    strDecryptMethod = null;

        //convert session key byte[] to SecretKey object
        switch( decryptedSeKey.length ) {
            // Uses the same length mapping: 8 bytes means DES, 16 or 24 bytes mean DESede, and any
            // other length is rejected.
            case 8:
                strDecryptMethod = "DES";

                try {
                    DESKeySpec deskey = new DESKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(deskey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 16:
                strDecryptMethod = "DESede";

                try {
                    byte[] bUsingKeyVal = new byte[24];
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, 0, decryptedSeKey.length);
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, decryptedSeKey.length, bUsingKeyVal.length - decryptedSeKey.length);

                    DESedeKeySpec desEdekey = new DESedeKeySpec(bUsingKeyVal);
                    // This lookup names no provider, so the JCA picks the first registered
                    // provider that supports DESede.
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod);
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 24:
                strDecryptMethod = "DESede";

                try {
                    // The full 24-byte key is used without expansion.
                    DESedeKeySpec desEdekey = new DESedeKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            default:
                throw new ISecurityKeyLengthException("unsupported session key length: " + decryptedSeKey.length);
        }

        if( sk == null ) {
            throw new ISecurityCryptoException("cannot create session key object");
        }

        //decrypt data by session key
        byte[] binDecryptedPlain = null;

        try {
            // Uses the provider's default mode and padding, which match the bare "DESede" used by
            // the encrypt methods.
            Cipher cp = Cipher.getInstance(strDecryptMethod, "BC");
            cp.init(Cipher.DECRYPT_MODE, sk);
            binDecryptedPlain = cp.doFinal( binCipherData );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt ciphertext fail: " + th.getMessage());
        }

        if(_DEBUG_LOG){
            System.out.println("-- binDecryptedPlain -----------------------");
            System.out.println(Utility.bin2HexStr(binDecryptedPlain));
        }

        // Returns the plaintext bytes, as decryptProtectedDataByPrivate does.
        return binDecryptedPlain;
    }

    /**
     * verify the raw plain text whether equal to the binary cipher. Return
     * true if same, and the false value if different.
     *
     * @param cipher String
     * @param plain String
     * @throws ISecurityException
     * @return boolean
     */
    public boolean verifyProtectedDataByPublic( String cipher, String plain )
        throws ISecurityException {
        if( plain == null || plain.length() == 0 ) {
            throw new ISecurityParameterException("plaintext cannot be null or empty");
        }

        if( cipher == null || cipher.length() == 0 ) {
            throw new ISecurityParameterException("ciphertext cannot be null or empty");
        }

        // Verification by public key needs pubKeyCached, and a missing key is reported before any
        // parsing.
        if( pubKeyCached == null ) {
            throw new ISecurityNoPrivateKeyException("this object is not initilized properly");
        }

        String[] ciphers = cipher.split("[|]");

        if(_DEBUG_LOG){
            System.out.println("-- splitString cipher -----------------------");
            System.out.println(ciphers[0]);
            System.out.println(ciphers[1]);
        }

        if( ciphers == null || ciphers.length != 2 ) {
            throw new ISecurityParameterException("invalid cipher format");
        }

        //convert input plain text to byte[]
        byte[] binPlain = null;
        // The plaintext is converted with the same charset rule as in encryption, so the bytes can
        // match.
        if( strPlainEncoding == null ) {
            binPlain = plain.getBytes();
        }
        else {
            try {
                binPlain = plain.getBytes( strPlainEncoding );
            }
            catch( UnsupportedEncodingException e ) {
                throw new ISecurityParameterException("convert plaintext to byte array fail:" + e.getMessage());
            }
        }
        if(_DEBUG_LOG){
            System.out.println("-- binPlain -----------------------");
            System.out.println(Utility.bin2HexStr(binPlain));
        }

        //decode the ciphertext and the encrypted session key
        byte[] binCipherData = Base64.decode( ciphers[0] );
        byte[] binCiphertextKey = Base64.decode( ciphers[1] );
        byte[] decryptedSeKey = null;

        //decrypt session key by public key
        try {
            // The public key unwraps a session key that was encrypted by
            // getProtectedDataByPrivate.
            Cipher cp = Cipher.getInstance("RSA/PKCS1/PKCS1PADDING", "BC");
            cp.init(Cipher.DECRYPT_MODE, pubKeyCached);
            decryptedSeKey = cp.doFinal( binCiphertextKey );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt session key fail: " + th.getMessage());
        }

        if( decryptedSeKey == null ) {
            throw new ISecurityCryptoException("decrypt session key result in null");
        }

        if(_DEBUG_LOG){
            System.out.println("-- decryptedSeKey -----------------------");
            System.out.println("length: " + decryptedSeKey.length);
        }

        SecretKey sk = null;
        String    strDecryptMethod = null;

        //convert session key byte[] to SecretKey object
        switch( decryptedSeKey.length ) {
            // Uses the same length mapping: 8 bytes means DES, 16 or 24 bytes mean DESede.
            case 8:
                strDecryptMethod = "DES";

                try {
                    DESKeySpec deskey = new DESKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(deskey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 16:
                strDecryptMethod = "DESede";

                try {
                    // Builds K1K2K1 from a 16-byte key, as in the other decrypt paths.
                    byte[] bUsingKeyVal = new byte[24];
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, 0, decryptedSeKey.length);
                    System.arraycopy(decryptedSeKey, 0, bUsingKeyVal, decryptedSeKey.length, bUsingKeyVal.length - decryptedSeKey.length);

                    DESedeKeySpec desEdekey = new DESedeKeySpec(bUsingKeyVal);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            case 24:
                strDecryptMethod = "DESede";

                try {
                    DESedeKeySpec desEdekey = new DESedeKeySpec(decryptedSeKey);
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(strDecryptMethod, "BC");
                    sk = skf.generateSecret(desEdekey);
                }
                catch( Throwable th ) {
                    throw new ISecurityCryptoException("convert session key value to object fail: " + th.getMessage());
                }

                break;
            default:
                throw new ISecurityKeyLengthException("unsupported session key length: " + decryptedSeKey.length);
        }

        if( sk == null ) {
            throw new ISecurityCryptoException("cannot create session key object");
        }

        //decrypt data by session key, and check if same as input plain
        byte[] binDecryptedPlain = null;

        try {
            Cipher cp = Cipher.getInstance(strDecryptMethod, "BC");
            cp.init(Cipher.DECRYPT_MODE, sk);
            // A wrong key or damaged data throws here rather than giving a false result.
            binDecryptedPlain = cp.doFinal( binCipherData );
        }
        catch( Throwable th ) {
            throw new ISecurityCryptoException("decrypt ciphertext fail: " + th.getMessage());
        }

        if(_DEBUG_LOG){
            System.out.println("-- binDecryptedPlain -----------------------");
            System.out.println(Utility.bin2HexStr(binDecryptedPlain));
        }

        // Same comparison as verifyProtectedDataByPrivate: lengths first, then each byte in order.
        if( binPlain.length != binDecryptedPlain.length ) {
            return false;
        }
        else {
            for( int i = 0; i < binPlain.length; i++ ) {
                if( binPlain[i] != binDecryptedPlain[i] ) return false;
            }
        }

        // Returns true only when every byte of the decrypted data matches the converted plaintext.
        return true;
    }

    /**
     * encrypt the raw data by public key, return format
     * "[ciphertext]|[encrypted session key]".
     *
     * @param plain String
     * @throws ISecurityException
     * @return String
     */
    public String getProtectedDataByPublic( String plain )
        throws ISecurityException {


        // The input is not checked, so a null plain throws NullPointerException at getBytes. An
        // empty string is accepted here, even though the verify methods reject empty plaintext.
        byte[] binPlain = null;
        if( strPlainEncoding == null ) {
            binPlain = plain.getBytes();
        }
        else {
            try {
                binPlain = plain.getBytes( strPlainEncoding );
            }
            catch( UnsupportedEncodingException e ) {
                throw new ISecurityParameterException("convert plaintext to byte array fail:" + e.getMessage());
            }
        }

        SecretKey sk = null;
        byte[] binSk = null;
        byte[] dataCipher = null;
        byte[] skCipher = null;


        try{
            // Each call creates a new random DESede key, so protecting the same text twice gives
            // different output.
            KeyGenerator kg = KeyGenerator.getInstance("DESede", "BC");
            sk = kg.generateKey();
            // These raw key bytes are what gets RSA-wrapped. Their length later decides the
            // algorithm on the decrypt side.
            binSk = sk.getEncoded();
        }catch(Throwable th){
            throw new ISecurityCryptoException("generate random session key fail: " + th.getMessage());
        }


        try{
            // Only the algorithm name is given, matching the bare "DESede" cipher the decrypt
            // methods use.
            Cipher c = Cipher.getInstance("DESede", "BC");
            c.init(Cipher.ENCRYPT_MODE, sk);
            dataCipher = c.doFinal(binPlain);
        }catch(Throwable th){
            throw new ISecurityCryptoException("encrypt data by random session key fail: " + th.getMessage());
        }


        try{
            // Wraps the session key with the public key, so only the private key holder can read
            // it through decryptProtectedDataByPrivate or verifyProtectedDataByPrivate. A null
            // pubKeyCached makes init fail, and that is rethrown as ISecurityCryptoException.
            Cipher c = Cipher.getInstance("RSA/NONE/PKCS1PADDING", "BC");
            c.init(Cipher.ENCRYPT_MODE, pubKeyCached);
            skCipher = c.doFinal(binSk);
        }catch(Throwable th){
            throw new ISecurityCryptoException("encrypt random session key fail: " + th.getMessage());
        }



        // Data comes first and the key second, which is the order the decrypt methods expect after
        // splitting on '|'.
        String strRet = Base64.encode(dataCipher) + "|" + Base64.encode(skCipher);

        return strRet;
    }

    /**
     * encrypt the raw data by private key, return format
     * "[ciphertext]|[encrypted session key]".
     *
     * @param plain String
     * @throws ISecurityException
     * @return String
     */
    public String getProtectedDataByPrivate( String plain )
        throws ISecurityException {
        // Converts the string with the same charset rule as the public-key variant, and a null
        // plain fails the same way.
        byte[] binPlain = null;
        if( strPlainEncoding == null ) {
            binPlain = plain.getBytes();
        }
        else {
            try {
                binPlain = plain.getBytes( strPlainEncoding );
            }
            catch( UnsupportedEncodingException e ) {
                throw new ISecurityParameterException("convert plaintext to byte array fail:" + e.getMessage());
            }
        }

        SecretKey sk = null;
        byte[] binSk = null;
        byte[] dataCipher = null;
        byte[] skCipher = null;


        try{
            // Each call generates a new random DESede session key, just as the public-key variant
            // does.
            KeyGenerator kg = KeyGenerator.getInstance("DESede", "BC");
            sk = kg.generateKey();
            binSk = sk.getEncoded();
        }catch(Throwable th){
            throw new ISecurityCryptoException("generate random session key fail: " + th.getMessage());
        }


        try{
            Cipher c = Cipher.getInstance("DESede", "BC");
            c.init(Cipher.ENCRYPT_MODE, sk);
            // Encrypts the data with the provider's default DESede mode and padding.
            dataCipher = c.doFinal(binPlain);
        }catch(Throwable th){
            throw new ISecurityCryptoException("encrypt data by random session key fail: " + th.getMessage());
        }


        try{
            Cipher c = Cipher.getInstance("RSA/NONE/PKCS1PADDING", "BC");
            // Wraps the session key with the private key, so the result can only be opened by
            // decryptProtectedDataByPublic or verifyProtectedDataByPublic. A null priKeyCached
            // makes init fail, and that is rethrown as ISecurityCryptoException.
            c.init(Cipher.ENCRYPT_MODE, priKeyCached);
            skCipher = c.doFinal(binSk);
        }catch(Throwable th){
            throw new ISecurityCryptoException("encrypt random session key fail: " + th.getMessage());
        }



        // Produces the same "data|key" layout as getProtectedDataByPublic, with each part Base64
        // encoded.
        String strRet = Base64.encode(dataCipher) + "|" + Base64.encode(skCipher);

        return strRet;
    }



}
