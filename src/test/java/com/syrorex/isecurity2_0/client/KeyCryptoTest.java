/*
 * Checks the symmetric and RSA key operations of KeyMangProc, SecurityUtil, SoftKeyMangProc,
 * PasswordServer and PasswordProc on the server started by TestServer, comparing their outputs
 * with the JDK's ciphers run on the same known key bytes. The keys method loads a 16-byte DES2
 * key, an 8-byte DES key and a 16-byte AES key under "kc-" labels and generates an RSA pair before
 * any test; all tests read those labels and make further keys under their own prefixes. The jdk
 * helper is the reference: ECB when no IV is given, CBC otherwise, and never padded, so the data
 * it gets must already be whole blocks.
 */
package com.syrorex.isecurity2_0.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.AESKeyValue;
import com.syrorex.isecurity2_0.DESKeyValue;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityKeyExistException;
import com.syrorex.isecurity2_0.ISecurityKeyNotFoundException;
import com.syrorex.isecurity2_0.ISecurityNoPrivilegeException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.TestServer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCryptoTest {

    static final byte[] DES2 = hex("00112233445566778899AABBCCDDEEFF");
    static final byte[] DES = hex("0123456789ABCDEF");
    static final byte[] AES = hex("000102030405060708090A0B0C0D0E0F");

    static KeyMangProc km;
    static SecurityUtil su = new SecurityUtil();

    /**
     * Runs once for the class. The "kc-" labels must not exist yet, because loading an existing
     * label throws ISecurityKeyExistException, as keyManagement shows.
     */
    @BeforeClass
    public static void keys() throws Exception {
        TestServer.start();
        km = new KeyMangProc("id", "pswd");
        km.loadDESKey(ki(null, "DES2", "kc-des2"), value(DES2, new DESKeyValue()));
        km.loadDESKey(ki(null, "DES-8", "kc-des"), value(DES, new DESKeyValue()));
        // AESKeyValue is passed where a DESKeyValue is expected, so it is a subtype of it; the
        // cast gives back the type that loadAESKey takes.
        km.loadAESKey(ki(null, "AES-128", "kc-aes"), (AESKeyValue) value(AES, new AESKeyValue()));
        km.genRSAKeyPair(ki(null, "RSA-1024", "kc-rsa"), ki(null, "RSA-1024", "kc-rsa-pub"));
    }

    static KeyInfo ki(String type, String alg, String label) {
        KeyInfo k = new KeyInfo();
        k.keyType = type;
        k.algorithm = alg;
        k.keyLabel = label;
        return k;
    }

    /**
     * Sets the key length in bits from the byte count: 16 bytes give 128 and 8 bytes give 64.
     */
    static DESKeyValue value(byte[] v, DESKeyValue kv) {
        kv.keyValue = v;
        kv.keyLength = v.length * 8;
        return kv;
    }

    static byte[] hex(String s) {
        return SecurityUtil.hex2Bin(s.getBytes());
    }

    /** JDK cipher, no padding; a 16-byte DES key is two-key 3DES. */
    static byte[] jdk(String alg, byte[] key, byte[] iv, byte[] data, int mode) throws Exception {
        // A 16-byte key other than AES is extended to 24 bytes by copying bytes 0 to 7 into bytes
        // 16 to 23, the K1K2K1 form DESede needs.
        if (!alg.equals("AES") && key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        // The cipher is picked by key length, not by the name passed: an 8-byte key gives DES and
        // 16 or 24 bytes give DESede, whether alg is "DES", "DES2" or "DES3".
        String name = alg.equals("AES") ? "AES" : key.length == 8 ? "DES" : "DESede";
        // With NoPadding, doFinal throws unless the data is a whole number of blocks: 8 bytes for
        // DES and 16 for AES.
        Cipher c = Cipher.getInstance(name + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        if (iv == null) {
            c.init(mode, new SecretKeySpec(key, name));
        } else {
            c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    static byte[] enc(String alg, byte[] key, byte[] data) throws Exception {
        return jdk(alg, key, null, data, Cipher.ENCRYPT_MODE);
    }

    static PublicKey pub(RSAKeyValue v) throws Exception {
        // BigInteger(1, ...) reads the bytes as unsigned, so a leading byte of 0x80 or more does
        // not give a negative modulus or exponent.
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, v.modulus), new BigInteger(1, v.publicExp)));
    }

    static int count(KeyInfo[] list, String label) {
        // Counts exact label matches, and a null list counts as zero.
        int n = 0;
        for (int i = 0; list != null && i < list.length; i++) {
            n += list[i].keyLabel.equals(label) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void keyManagement() throws Exception {
        km.openSession("id", "pswd");
        // The second argument, false, is the same one that later makes kt-fixed refused by wrapKey
        // in keyTransport.
        km.genDESKey(ki(null, "DES3", "km-des3"), false);
        km.genAESKey(ki(null, "AES-256", "km-aes"));
        // The list is filtered by key class and algorithm: the DES3 key appears under DES3 only,
        // and the lowercase "private" and "rsa" still find the RSA key.
        assertEquals(1, count(km.getKeyList("Secure", "DES3"), "km-des3"));
        assertEquals(0, count(km.getKeyList("Secure", "AES"), "km-des3"));
        assertEquals(1, count(km.getKeyList("ALL", "ALL"), "km-aes"));
        assertEquals(1, count(km.getKeyList("private", "rsa"), "kc-rsa"));
        // An unknown algorithm gives null rather than an empty array.
        assertNull(km.getKeyList("Secure", "DES9"));
        // The argument is in bits: 256 bits make 32 bytes.
        assertEquals(32, km.genRandom(256).length);

        RSAKeyValue rkv = km.getRSAPublicKey(ki(null, null, "kc-rsa-pub"));
        assertEquals(1024, rkv.modulusBits);

        // The type and algorithm select which key to relabel; afterwards the old label must no
        // longer be listed.
        km.changeKeyLabel(ki("Secure", "AES", null), "km-aes", "km-aes2");
        assertEquals(0, count(km.getKeyList("ALL", "ALL"), "km-aes"));
        km.deleteKey(ki(null, null, "km-aes2"));
        assertEquals(0, count(km.getKeyList("ALL", "ALL"), "km-aes2"));
        try {
            // Deleting the same label a second time must report the key as missing.
            km.deleteKey(ki(null, null, "km-aes2"));
            fail();
        } catch (ISecurityKeyNotFoundException expected) {
        }
        try {
            // Loading under a label that is already in use is refused unless the overwrite flag is
            // set, as in the call below.
            km.loadDESKey(ki(null, "DES2", "kc-des2"), value(DES2, new DESKeyValue()));
            fail();
        } catch (ISecurityKeyExistException expected) {
        }
        // overwrite replaces the value
        km.genDESKey(ki(null, "DES", "km-over"));
        km.loadDESKey(ki(null, "DES", "km-over"), value(DES, new DESKeyValue()), true);
        byte[] data = "8 bytes!".getBytes();
        // km-over was generated with a random value, so matching the JDK's DES result under the
        // known DES bytes shows the overwrite replaced it.
        assertArrayEquals(enc("DES", DES, data), su.encrypt("DES", "km-over", data, 0, 8));
        km.closeSession();
    }

    @Test
    public void encryptDecryptAndMac() throws Exception {
        byte[] data = "--some data to encrypt--".getBytes();
        byte[] slice = Arrays.copyOfRange(data, 2, 21); // 19 bytes, zero-padded to 24
        byte[] padded = Arrays.copyOf(slice, 24);
        byte[] iv = hex("0102030405060708");

        // Offset 2 and length 19 encrypt just the slice, and the result must equal the JDK's ECB
        // encryption of that slice zero-padded to 24 bytes.
        byte[] ecb = su.encrypt("DES2", "kc-des2", data, 2, 19);
        assertArrayEquals(enc("DES2", DES2, padded), ecb);
        // Decryption returns all 24 bytes, zero padding included; the library does not strip it.
        assertArrayEquals(padded, su.decrypt("DES2", "kc-des2", ecb, 0, ecb.length));
        byte[] cbc = su.encrypt(iv, "DES2", "kc-des2", data, 2, 19);
        assertArrayEquals(jdk("DES2", DES2, iv, padded, Cipher.ENCRYPT_MODE), cbc);
        assertArrayEquals(padded, su.decrypt(iv, "DES2", "kc-des2", cbc, 0, cbc.length));
        // The MAC must equal bytes 16 to 23 of the CBC cipher text with the same IV, that is, its
        // last block.
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), su.dataMAC("DES2", "kc-des2", iv, data, 2, 19));

        // Sixteen bytes are exactly one AES block, so the result is compared with no padding
        // added.
        byte[] aes = su.encrypt("AES", "kc-aes", data, 0, 16);
        assertArrayEquals(enc("AES", AES, Arrays.copyOf(data, 16)), aes);

        // explicit keys: zero padding, PKCS#5, and the same MAC as the stored key
        assertArrayEquals(ecb, su.encryptByExplictKey("DES2", DES2, data, 2, 19));
        assertArrayEquals(padded, su.decryptByExplictKey("DES2", DES2, ecb, 0, 24));
        Cipher p5 = Cipher.getInstance("AES/ECB/PKCS5Padding");
        p5.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES, "AES"));
        // PKCS#5 pads the 19-byte slice to 32 bytes, adding 13 bytes of value 13, and decryption
        // strips them to return exactly the slice.
        byte[] pkcs5 = su.encryptByExplictKeyPKCS5("AES", AES, data, 2, 19);
        assertArrayEquals(p5.doFinal(slice), pkcs5);
        assertArrayEquals(slice, su.decryptByExplictKeyPKCS5("AES", AES, pkcs5, 0, pkcs5.length));
        assertArrayEquals(su.dataMAC("DES2", "kc-des2", iv, data, 2, 19),
                su.dataMACByExplictKey("DES2", DES2, iv, data, 2, 19));

        // refused by the library before sending
        try {
            // Zero-length data is refused with a parameter error.
            su.encrypt("DES2", "kc-des2", new byte[0], 0, 0);
            fail();
        } catch (ISecurityParameterException expected) {
        }
        try {
            // An unknown label gives ISecurityKeyNotFoundException, not a general error.
            su.encrypt("DES2", "no-such-label", data, 0, 8);
            fail();
        } catch (ISecurityKeyNotFoundException expected) {
        }
    }

    @Test
    public void keyTransport() throws Exception {
        // wrap under a DES2 key and under an RSA key, unwrap to a new label: same key
        byte[] data = "transport check!".getBytes();
        // Wrapping the 8-byte DES key under kc-des2 is plain DES2 ECB of its key bytes.
        byte[] wrapped = km.wrapKey(ki(null, null, "kc-des2"), ki(null, null, "kc-des"));
        assertArrayEquals(enc("DES2", DES2, DES), wrapped);
        km.unWrapKey(ki(null, null, "kc-des2"), ki(null, "DES", "kt-unwrapped"), wrapped);
        // Sixteen bytes are two DES blocks, so the unwrapped key can be checked against the JDK
        // with no padding.
        assertArrayEquals(enc("DES", DES, data), su.encrypt("DES", "kt-unwrapped", data, 0, 16));
        // Under RSA the wrapped bytes are not compared; only the unwrapped key is checked by using
        // it to encrypt.
        byte[] rsaWrapped = km.wrapKey(ki(null, null, "kc-rsa-pub"), ki(null, null, "kc-aes"));
        km.unWrapKey(ki(null, null, "kc-rsa"), ki(null, "AES", "kt-rsa-unwrapped"), rsaWrapped);
        assertArrayEquals(enc("AES", AES, data), su.encrypt("AES", "kt-rsa-unwrapped", data, 0, 16));
        km.genDESKey(ki(null, "DES2", "kt-fixed"), false);
        try {
            // kt-fixed was generated with the false flag, and wrapping it is refused with
            // ISecurityNoPrivilegeException.
            km.wrapKey(ki(null, null, "kc-des2"), ki(null, null, "kt-fixed"));
            fail();
        } catch (ISecurityNoPrivilegeException expected) {
        }

        // The key's label comes first and the wrapping key's label second; the result must equal
        // the wrapKey output above.
        byte[] encKey = su.getEncryptedKey("DES", "kc-des", "kc-des2");
        assertArrayEquals(wrapped, encKey);
        su.loadEncryptedKey("DES", "kt-loaded", "kc-des2", encKey);
        assertArrayEquals(enc("DES", DES, data), su.encrypt("DES", "kt-loaded", data, 0, 16));

        byte[] r0 = new byte[8];
        byte[] r1 = new byte[8];
        byte[] r2 = new byte[8];
        // The returned new key is under kc-des2, and r0, r1 and r2 are filled with 8 bytes each.
        // The checks below decrypt the new key, decrypt r0 under it, XOR each byte with 0x55, and
        // expect re-encrypting that to give r1.
        byte[] newKey = su.genEncryptedKeyWithRandom("DES2", "kt-random", "kc-des2", r0, r1, r2);
        // The new key decrypts to 16 bytes, so the jdk helper treats it as a two-key DES2 key.
        byte[] k = jdk("DES2", DES2, null, newKey, Cipher.DECRYPT_MODE);
        byte[] rnd = jdk("DES2", k, null, r0, Cipher.DECRYPT_MODE);
        byte[] x55 = rnd.clone();
        for (int i = 0; i < 8; i++) {
            x55[i] ^= 0x55;
        }
        assertArrayEquals(enc("DES2", k, x55), r1);
        byte[] c1 = new byte[8];
        byte[] c2 = new byte[8];
        // Loading the same encrypted key with the same r0 must reproduce r1 and r2 into c1 and c2.
        su.loadEncryptedDESKeyWithRandom("DES2", "kt-random2", "kc-des2", newKey, r0, c1, c2);
        assertArrayEquals(r1, c1);
        assertArrayEquals(r2, c2);

        // Output buffers for genABCode, sized 8, 16, 8, 16 and 8 bytes. Only the first three are
        // checked: ab[0] is kc-des2 encrypting a zero block, ab[1] is a 16-byte key under kc-des2,
        // and ab[2] is that key encrypting a zero block.
        byte[][] ab = { new byte[8], new byte[16], new byte[8], new byte[16], new byte[8] };
        su.genABCode("DES2", "kc-des2", ab[0], ab[1], ab[2], ab[3], ab[4]);
        assertArrayEquals(enc("DES2", DES2, new byte[8]), ab[0]);
        byte[] a = jdk("DES2", DES2, null, ab[1], Cipher.DECRYPT_MODE);
        assertArrayEquals(enc("DES2", a, new byte[8]), ab[2]);

        byte[] pwd = new byte[6];
        byte[] encPwd = new byte[8];
        // Fills pwd with six random ASCII digits and encPwd with the digits zero-padded to 8 bytes
        // and encrypted under kc-des.
        su.genPassword(6, "kc-des", pwd, encPwd);
        assertTrue(new String(pwd).matches("[0-9]{6}"));
        assertArrayEquals(Arrays.copyOf(pwd, 8), jdk("DES", DES, null, encPwd, Cipher.DECRYPT_MODE));

        byte[] div = new byte[16];
        // The 8-byte input is zero-padded to 16 bytes, two blocks, and encrypted with DES2 ECB
        // into div.
        su.keyDiverse("PAN12345".getBytes(), "kc-des2", 16, div);
        assertArrayEquals(enc("DES2", DES2, Arrays.copyOf("PAN12345".getBytes(), 16)), div);
        // div is overwritten here, and every byte of the result must have an odd number of set
        // bits.
        su.keyDiverseOdd("PAN12345".getBytes(), "kc-des2", 16, div);
        for (byte b : div) {
            assertEquals(1, Integer.bitCount(b & 0xff) % 2);
        }

        // checkChangeKey: the active key A and sync data S come encrypted under W (CBC)
        byte[] sIv = hex("1111111111111111");
        byte[] aIv = hex("2222222222222222");
        byte[] sync = "SYNCDATA12345678".getBytes();
        byte[] active = hex("0F0E0D0C0B0A09080706050403020100");
        byte[] encSync = jdk("DES2", DES2, sIv, sync, Cipher.ENCRYPT_MODE);
        byte[] encActive = jdk("DES2", DES2, aIv, active, Cipher.ENCRYPT_MODE);
        // The new sync value is the second block of CBC under the active key with a zero IV, so it
        // depends on the whole 16-byte sync data.
        byte[] newSync = Arrays.copyOfRange(jdk("DES2", active, new byte[8], sync, Cipher.ENCRYPT_MODE), 8, 16);
        byte[] check = km.checkChangeKey(DES2, encSync, sIv, newSync, encActive, aIv);
        // The returned check value is the last CBC block of the sync data under the key passed in,
        // with a zero IV.
        assertArrayEquals(Arrays.copyOfRange(jdk("DES2", DES2, new byte[8], sync, Cipher.ENCRYPT_MODE), 8, 16), check);
        try {
            // A new sync value that does not match is reported with the exception id EX_Verify.
            km.checkChangeKey(DES2, encSync, sIv, new byte[8], encActive, aIv);
            fail();
        } catch (ISecurityException expected) {
            assertEquals(ISecurityException.EX_Verify, expected.getExId());
        }
    }

    @Test
    public void rsaBothWays() throws Exception {
        RSAKeyValue rkv = km.getRSAPublicKey(ki(null, null, "kc-rsa"));
        byte[] data = "rsa plain text".getBytes();
        // "RSA" with the public key value encrypts and the private label decrypts; "PKCS1" below
        // runs the other way, private label first.
        byte[] c = su.encryptByRSA("RSA", rkv, data, 0, data.length);
        assertArrayEquals(data, su.decryptByRSA("RSA", "kc-rsa", c, 0, c.length));
        byte[] s = su.encryptByRSA("PKCS1", "kc-rsa", data, 0, data.length);
        assertArrayEquals(data, su.decryptByRSA("PKCS1", rkv, s, 0, s.length));
        // The JDK's PKCS#1 cipher opening it with the public key shows the block carries standard
        // PKCS#1 padding.
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, pub(rkv));
        assertArrayEquals(data, jdk.doFinal(s));

        // a SHA1withRSA signature made by the private key verifies
        byte[] digestInfo = hex("3021300906052B0E03021A05000414");
        // The 15-byte fixed prefix and the 20-byte SHA-1 digest fill the 35-byte block that the
        // private key encrypts.
        byte[] toSign = new byte[35];
        System.arraycopy(digestInfo, 0, toSign, 0, 15);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, toSign, 15, 20);
        byte[] sig = su.encryptByRSA("RSA", "kc-rsa", toSign, 0, 35);
        assertTrue(su.verify("kc-rsa", sig, data));
        // The same signature checked against different data must fail.
        assertFalse(su.verify("kc-rsa", sig, "other text".getBytes()));

        // a certificate of the key: encrypted with the matching private key
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        // The certificate is signed by a key made only for this test and is valid for one day from
        // now; only its subject public key, kc-rsa's, matters to the result.
        KeyPair issuer = g.generateKeyPair();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=kc-rsa"),
                SubjectPublicKeyInfo.getInstance(pub(rkv).getEncoded()));
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())).getEncoded();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        byte[] byCert = su.encryptByRSAWithCert("RSA", com.syrorex.isecurity2_0.util.Base64.encode(cert.getEncoded()), data, 0, data.length);
        // The result must equal s, which was made with "PKCS1" directly under kc-rsa.
        assertArrayEquals(s, byCert);
    }

    @Test
    public void softwareKeys() throws Exception {
        SoftKeyMangProc soft = new SoftKeyMangProc("id", "pswd");
        soft.openSession("id", "pswd");
        // Software keys are listed by getSoftwareKeyList and must not show up in the server's own
        // key list.
        soft.genSoftwareRSAKeyPair(ki(null, "RSA-1024", "sk-priv"), ki(null, "RSA-1024", "sk-pub"));
        assertEquals(1, count(soft.getSoftwareKeyList(), "sk-pub"));
        assertEquals(0, count(km.getKeyList("ALL", "ALL"), "sk-pub"));

        // the transport key goes out under the software RSA key; the key under the transport key
        byte[] transport = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
        byte[] key = hex("C1C2C3C4C5C6C7C8D1D2D3D4D5D6D7D8");
        // The 16-byte transport key is wrapped under the software public key, then unwrapped
        // together with the key encrypted under it by DES2 ECB, which loads the key as
        // "sk-unwrapped".
        byte[] encTransport = soft.wrapKey(transport, "DES2", ki(null, null, "sk-pub"));
        soft.unWrapKey(encTransport, "DES2", "sk-unwrapped", enc("DES2", transport, key));
        byte[] data = "12345678".getBytes();
        // The unwrapped key is used through SecurityUtil, and its 8-byte DES2 result must match
        // the JDK under the known key bytes.
        assertArrayEquals(enc("DES2", key, data), su.encrypt("DES2", "sk-unwrapped", data, 0, 8));

        soft.deleteSoftwareKey(ki(null, null, "sk-pub"));
        soft.deleteSoftwareKey(ki(null, null, "sk-priv"));
        // After both deletes, the private label must no longer be listed.
        assertEquals(0, count(soft.getSoftwareKeyList(), "sk-priv"));
        soft.closeSession();
    }

    @Test
    public void pinBlocks() throws Exception {
        RSAKeyValue rkv = km.getRSAPublicKey(ki(null, null, "kc-rsa-pub"));
        byte[] pin = "123456".getBytes();
        // The PIN is RSA-encrypted under the public key and passed as hex text, the form
        // PasswordServer takes.
        String randomBlock = new String(SecurityUtil.bin2Hex(su.encryptByRSA("RSA", rkv, pin, 0, pin.length)));
        PasswordServer ps = new PasswordServer();
        assertArrayEquals(pin, ps.decrypt(randomBlock, rkv, new byte[8]));
        byte[] block = new byte[8];
        // The block is filled with the PIN zero-padded to 8 bytes and encrypted with DES2 ECB
        // under kc-des2.
        ps.encryptPINTranslate(randomBlock, rkv, "kc-des2", block);
        assertArrayEquals(enc("DES2", DES2, Arrays.copyOf(pin, 8)), block);

        byte[] b1 = new byte[8];
        byte[] b2 = new byte[8];
        // b1 gets the PIN block and b2 the "TX01" value zero-padded to 8 bytes, each encrypted
        // under kc-des2.
        ps.encryptPINTranslateSUIP("1234", "TX01", "kc-des2", "400012345678", b1, b2);
        byte[] iso0 = hex("041234FFFFFFFFFF");
        byte[] pan = hex("0000400012345678");
        // The fixed block is XORed byte by byte with the block built from the account digits
        // before encryption is compared.
        for (int i = 0; i < 8; i++) {
            iso0[i] ^= pan[i];
        }
        assertArrayEquals(enc("DES2", DES2, iso0), b1);
        assertArrayEquals(enc("DES2", DES2, Arrays.copyOf("TX01".getBytes(), 8)), b2);
        try {
            // An account number of only four digits is too short to build that block and is
            // reported as a format error.
            ps.encryptPINTranslateSUIP("1234", "TX01", "kc-des2", "4000", b1, b2);
            fail();
        } catch (ISecurityFormatException expected) {
        }
    }

    @Test
    public void passwordTranslateUsesTheSlice() throws Exception {
        // Only bytes 4 to 11 of the 16-byte buffer hold the PIN block, and the zero bytes around
        // it must be ignored.
        byte[] pinBlock = enc("DES", DES, "PIN-0042".getBytes());
        byte[] data = new byte[16];
        System.arraycopy(pinBlock, 0, data, 4, 8);
        byte[] out = PasswordProc.translate(data, "DES", "kc-des", "DES2", "kc-des2", 4, 8);
        // The result is DES2 encryption of the plain PIN as hex text: 8 bytes become 16 hex
        // characters, which are two DES2 blocks.
        assertArrayEquals(enc("DES2", DES2, SecurityUtil.bin2Hex("PIN-0042".getBytes())), out);
    }
}
