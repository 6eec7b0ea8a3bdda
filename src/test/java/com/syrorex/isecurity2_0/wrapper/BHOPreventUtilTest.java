/*
 * Tests BHOPreventUtil against a TestServer started once for the class. The static proc field is
 * cleared before each case, so every test begins uninitialized. The cases cover refusal before
 * initialize, a key pair made once and reused unless a new one is forced, protection for an
 * outside public key, and a key file protected under a DES key label.
 */
package com.syrorex.isecurity2_0.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.DESKeyValue;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityKeyNotFoundException;
import com.syrorex.isecurity2_0.ISecurityNoPrivateKeyException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.TestServer;
import com.syrorex.isecurity2_0.client.KeyMangProc;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BHOPreventUtilTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /** Each case starts from a BHOPreventUtil that nothing has initialized. */
    @Before
    public void reset() throws Exception {
        Field f = BHOPreventUtil.class.getDeclaredField("proc");
        f.setAccessible(true);
        // Without this, a key from an earlier case would remain, and initialize(1024) would appear
        // to keep a key this case never made.
        f.set(null, null);
    }

    /**
     * Checks both directions, public-key protection undone with the private key and the reverse;
     * in each, verifying against a changed plain text must fail.
     */
    static void roundTrips(String plain) throws Exception {
        String byPublic = BHOPreventUtil.getProtectedDataByPublic(plain);
        assertEquals(plain, new String(BHOPreventUtil.decryptProtectedDataByPrivate(byPublic), "UTF-8"));
        assertTrue(BHOPreventUtil.verifyProtectedDataByPrivate(byPublic, plain));
        assertFalse(BHOPreventUtil.verifyProtectedDataByPrivate(byPublic, plain + "x"));
        String byPrivate = BHOPreventUtil.getProtectedDataByPrivate(plain);
        assertEquals(plain, new String(BHOPreventUtil.decryptProtectedDataByPublic(byPrivate), "UTF-8"));
        assertTrue(BHOPreventUtil.verifyProtectedDataByPublic(byPrivate, plain));
        assertFalse(BHOPreventUtil.verifyProtectedDataByPublic(byPrivate, "other"));
    }

    @Test
    public void refusedBeforeInitialize() throws Exception {
        try {
            BHOPreventUtil.getPublicKey();
            fail();
        } catch (ISecurityKeyNotFoundException expected) {
        }
        try {
            // The input only needs the two-part form; the case expects the missing private key to
            // be reported.
            BHOPreventUtil.decryptProtectedDataByPrivate("a|b");
            fail();
        } catch (ISecurityNoPrivateKeyException expected) {
        }
        try {
            BHOPreventUtil.getProtectedDataByPublic("plain");
            fail();
        } catch (ISecurityException expected) {
        }
    }

    @Test
    public void onceKeyProtectsBothWays() throws Exception {
        BHOPreventUtil.initialize(1024);
        // The round trip decodes with UTF-8, so the plain encoding must match it for non-ASCII
        // text to survive.
        BHOPreventUtil.setPlainEncoding("UTF-8");
        roundTrips("身分證 A123456789");
        String first = BHOPreventUtil.getPublicKey();
        // A second initialize with the same size keeps the existing key; passing true forces a new
        // pair, so the public key must change.
        BHOPreventUtil.initialize(1024);
        assertEquals(first, BHOPreventUtil.getPublicKey());
        BHOPreventUtil.initialize(1024, true);
        assertNotEquals(first, BHOPreventUtil.getPublicKey());
    }

    @Test
    public void givenPublicKeyProtectsForItsOwner() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        // The modulus and exponent go in as Base64 of BigInteger's big-endian two's-complement
        // bytes; getPublicKey must then return the Base64 X.509 encoding of that same key.
        BHOPreventUtil.initialize(1024, Base64.encode(pub.getModulus().toByteArray()),
                Base64.encode(pub.getPublicExponent().toByteArray()));
        assertEquals(Base64.encode(pub.getEncoded()), BHOPreventUtil.getPublicKey());

        String cipher = BHOPreventUtil.getProtectedDataByPublic("secret");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // The protected form is Base64 DESede ciphertext, then '|', then the Base64 session key
        // wrapped with RSA PKCS#1. Unwrapping the key with the outside private key and then
        // decrypting shows the data is readable by that key's owner. The default DESede
        // transformation is ECB with PKCS5 padding in the JDK provider.
        byte[] sessionKey = rsa.doFinal(Base64.decode(cipher.split("[|]")[1]));
        Cipher des = Cipher.getInstance("DESede");
        des.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(sessionKey, "DESede"));
        assertEquals("secret", new String(des.doFinal(Base64.decode(cipher.split("[|]")[0]))));
    }

    @Test
    public void encryptedKeyFile() throws Exception {
        KeyInfo kek = new KeyInfo();
        kek.algorithm = "DES";
        kek.keyLabel = "bho-kek";
        DESKeyValue v = new DESKeyValue();
        v.keyValue = new byte[] { 1, 35, 69, 103, -119, -85, -51, -17 };
        new KeyMangProc("id", "pswd").loadDESKey(kek, v, true);

        File file = File.createTempFile("bho", ".key");
        // deleteOnExit removes the key file when the test JVM ends.
        file.deleteOnExit();
        // genKey writes a new 1024-bit key to the file under the named key label, and initialize
        // reads it back with the same label.
        BHOPreventUtil.genKey(1024, "bho-kek", file.getPath());
        BHOPreventUtil.initialize("bho-kek", file.getPath());
        roundTrips("card 4000-1234");
        try {
            // An unknown label must give ISecurityKeyNotFoundException even though the file
            // exists.
            BHOPreventUtil.initialize("no-such-kek", file.getPath());
            fail();
        } catch (ISecurityKeyNotFoundException expected) {
        }
    }
}
