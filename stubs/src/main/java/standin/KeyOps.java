package standin;

import com.syrorex.isecurity2_0.DESKeyValue;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.RSAKeyValue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

import standin.StandIn.Fail;
import standin.StandIn.Op;
import standin.StandIn.Req;

/**
 * Stand-in for the i-Security server: the HSM key store, the software key store and the key,
 * cipher, MAC, RSA and PIN operations on them.
 */
class KeyOps {

    /** One stored key: a symmetric value, or (Private/Public) one half of an RSA pair. */
    static final class Key {
        final String type;
        final String alg;
        final int bits;
        final byte[] value;
        final KeyPair pair;
        final boolean extractable;

        Key(String type, String alg, int bits, byte[] value, KeyPair pair, boolean extractable) {
            this.type = type;
            this.alg = alg;
            this.bits = bits;
            this.value = value;
            this.pair = pair;
            this.extractable = extractable;
        }

        boolean isPrivate() {
            return KeyInfo.TYPE_PRIVATE.equals(type);
        }
    }

    /** label -> key, in label order. */
    static final Map<String, Key> HSM = Collections.synchronizedMap(new TreeMap<String, Key>());
    static final Map<String, Key> SOFT = Collections.synchronizedMap(new TreeMap<String, Key>());
    static final SecureRandom RANDOM = new SecureRandom();

    static {
        for (String name : StandIn.OWN.stringPropertyNames()) {
            if (name.startsWith("seed.")) {
                String[] v = StandIn.OWN.getProperty(name).trim().split(":");
                HSM.put(name.substring(5), new Key(KeyInfo.TYPE_SECURE, v[0], v[1].length() * 4,
                        unhex(v[1]), null, true));
            }
        }
    }

    static void register(Map<Integer, Op> ops) {
        ops.put(5003, r -> genRSA(r, HSM));
        ops.put(5503, r -> genRSA(r, SOFT));
        ops.put(5004, KeyOps::rsaPublicKey);
        ops.put(5005, r -> genSecret(r, false));
        ops.put(5014, r -> genSecret(r, true));
        ops.put(5006, KeyOps::random);
        ops.put(5007, r -> load(r, false));
        ops.put(5012, r -> load(r, true));
        ops.put(5008, r -> {
            r.count(2);
            return list(HSM, r.s(1), r.s(2));
        });
        ops.put(5508, r -> list(SOFT, "ALL", "ALL"));
        ops.put(5009, r -> delete(r, HSM));
        ops.put(5509, r -> delete(r, SOFT));
        ops.put(5010, KeyOps::wrap);
        ops.put(5011, KeyOps::unwrap);
        ops.put(5013, KeyOps::rename);
        ops.put(5022, r -> crypt(r, true));
        ops.put(5023, r -> crypt(r, false));
        ops.put(5024, KeyOps::mac);
        ops.put(5025, KeyOps::encryptedKey);
        ops.put(5026, KeyOps::loadEncryptedKey);
        ops.put(5027, KeyOps::genWithRandom);
        ops.put(5028, KeyOps::loadWithRandom);
        ops.put(5029, KeyOps::password);
        ops.put(5031, KeyOps::verify);
        ops.put(5034, KeyOps::abCode);
        ops.put(5035, r -> diverse(r, false));
        ops.put(5041, r -> diverse(r, true));
        ops.put(5036, r -> rsa(r, Cipher.ENCRYPT_MODE, rkv(r.b(2))));
        ops.put(5037, r -> rsa(r, Cipher.DECRYPT_MODE, privateKey(HSM, r.s(2))));
        ops.put(5046, r -> rsa(r, Cipher.ENCRYPT_MODE, privateKey(HSM, r.s(2))));
        ops.put(5047, r -> rsa(r, Cipher.DECRYPT_MODE, rkv(r.b(2))));
        ops.put(5049, r -> rsa(r, Cipher.ENCRYPT_MODE, privateKeyOf(cert(r.b(2)).getPublicKey())));
        ops.put(5038, r -> explicit(r, true, false));
        ops.put(5039, r -> explicit(r, false, false));
        ops.put(5044, r -> explicit(r, true, true));
        ops.put(5045, r -> explicit(r, false, true));
        ops.put(5040, KeyOps::explicitMac);
        ops.put(5048, KeyOps::checkChangeKey);
        ops.put(5510, KeyOps::softWrap);
        ops.put(5511, KeyOps::softUnwrap);
        ops.put(6001, r -> {
            r.count(2);
            String pin = pin(r.s(1), r.b(2));
            return StandIn.reply(pin, pin.length());
        });
        ops.put(26001, r -> {
            r.count(3);
            Key k = secret(r.s(3), null);
            return StandIn.reply(ecb(k, pin(r.s(1), r.b(2)).getBytes(), true));
        });
        ops.put(6002, KeyOps::pinSUIP);
    }

    // ---- algorithms and lookups ----

    /** {canonical alg, bits} of a KeyInfo alg text: DES, DES2, DES3, AES, RSA or their -n forms. */
    static Object[] alg(String alg, int bits) throws Fail {
        String a = alg == null ? "" : alg.trim().toUpperCase();
        int dash = a.indexOf('-');
        String base = dash < 0 ? a : a.substring(0, dash);
        int n = 0;
        if (dash >= 0) {
            try {
                n = Integer.parseInt(a.substring(dash + 1));
            } catch (NumberFormatException ex) {
                throw new Fail(26, "unknown algorithm " + alg);
            }
        }
        if (base.equals("DES") && (n == 0 || n == 8)) {
            return new Object[] { "DES", 64 };
        }
        if (base.equals("DES2") || (base.equals("DES") && n == 16)) {
            return new Object[] { "DES2", 128 };
        }
        if (base.equals("DES3") || (base.equals("DES") && n == 24)) {
            return new Object[] { "DES3", 192 };
        }
        if (base.equals("AES")) {
            int b = n != 0 ? n : bits != 0 ? bits : 128;
            if (b != 128 && b != 192 && b != 256) {
                throw new Fail(27, "AES key length " + b);
            }
            return new Object[] { "AES", b };
        }
        if (base.equals("RSA")) {
            return new Object[] { "RSA", n != 0 ? n : bits != 0 ? bits : 2048 };
        }
        throw new Fail(26, "unknown algorithm " + alg);
    }

    static int keylen(String alg) throws Fail {
        return (Integer) alg(alg, 0)[1] / 8;
    }

    static Key get(Map<String, Key> store, String label) throws Fail {
        Key k = store.get(label);
        if (k == null) {
            throw new Fail(28, "key not found: " + label);
        }
        return k;
    }

    /** A symmetric key of the store; alg (when given) must be of the key's kind. */
    static Key secret(String label, String alg) throws Fail {
        Key k = get(HSM, label);
        if (k.value == null || (alg != null && !alg(alg, k.bits)[0].equals(k.alg))) {
            throw new Fail(25, "key " + label + " is " + k.alg + ", not " + (alg == null ? "symmetric" : alg));
        }
        return k;
    }

    static Key rsaKey(Map<String, Key> store, String label) throws Fail {
        Key k = get(store, label);
        if (k.pair == null) {
            throw new Fail(25, "key " + label + " is not RSA");
        }
        return k;
    }

    static PrivateKey privateKey(Map<String, Key> store, String label) throws Fail {
        Key k = rsaKey(store, label);
        if (!k.isPrivate()) {
            throw new Fail(14, "no private key under " + label);
        }
        return k.pair.getPrivate();
    }

    /** The stored private key whose public half is pub. */
    static PrivateKey privateKeyOf(PublicKey pub) throws Fail {
        synchronized (HSM) {
            for (Key k : HSM.values()) {
                if (k.isPrivate() && k.pair.getPublic().equals(pub)) {
                    return k.pair.getPrivate();
                }
            }
        }
        throw new Fail(14, "no private key for this public key");
    }

    /** The public key of an RSAKeyValue. */
    static PublicKey rkv(byte[] b) throws Fail {
        RSAKeyValue v = new RSAKeyValue(b);
        if (v.modulus == null || v.publicExp == null) {
            throw new Fail(6, "bad RSAKeyValue");
        }
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, v.modulus), new BigInteger(1, v.publicExp)));
        } catch (Exception ex) {
            throw new Fail(6, "bad RSAKeyValue: " + ex.getMessage());
        }
    }

    static X509Certificate cert(byte[] b) throws Fail {
        try {
            byte[] der = CertOps.der(b);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(der));
        } catch (Exception ex) {
            throw new Fail(6, "bad certificate: " + ex.getMessage());
        }
    }

    static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] ecb(Key k, byte[] data, boolean encrypt) throws Exception {
        return CryptoOps.cipher(k.alg, k.value, null, data, encrypt);
    }

    static byte[] rnd(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A fresh symmetric key value; DES kinds get odd parity. */
    static byte[] newValue(String alg, int bits) {
        byte[] v = rnd(bits / 8);
        return alg.startsWith("DES") ? oddParity(v) : v;
    }

    static byte[] oddParity(byte[] v) {
        for (int i = 0; i < v.length; i++) {
            int b = v[i] & 0xfe;
            v[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
        return v;
    }

    static int block(String alg) {
        return alg.startsWith("AES") ? 16 : 8;
    }

    static byte[] kcv(String alg, byte[] key) throws Exception {
        return CryptoOps.cipher(alg, key, null, new byte[block(alg)], true);
    }

    static byte[] mac(String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
        byte[] c = CryptoOps.cipher(alg, key, iv, data, true);
        return Arrays.copyOfRange(c, c.length - block(alg), c.length);
    }

    static void put(Map<String, Key> store, String label, Key k, boolean replace) throws Fail {
        synchronized (store) {
            if (!replace && store.containsKey(label)) {
                throw new Fail(30, "key exists: " + label);
            }
            store.put(label, k);
        }
    }

    static List<byte[]> none() {
        return Collections.emptyList();
    }

    // ---- key management ----

    static List<byte[]> genRSA(Req r, Map<String, Key> store) throws Exception {
        r.count(3);
        KeyInfo priv = new KeyInfo(r.b(1));
        KeyInfo pub = new KeyInfo(r.b(2));
        Object[] a = alg(priv.algorithm, priv.keyLength);
        if (!"RSA".equals(a[0])) {
            throw new Fail(25, "not an RSA algorithm: " + priv.algorithm);
        }
        int bits = (Integer) a[1];
        if (bits < 512 || bits > 4096) {
            throw new Fail(27, "RSA key length " + bits);
        }
        if (priv.keyLabel == null || pub.keyLabel == null || priv.keyLabel.equals(pub.keyLabel)) {
            throw new Fail(2, "private and public labels must differ and be set");
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits, RANDOM);
        KeyPair kp = g.generateKeyPair();
        boolean ext = Boolean.parseBoolean(r.s(3));
        synchronized (store) {
            if (store.containsKey(priv.keyLabel) || store.containsKey(pub.keyLabel)) {
                throw new Fail(30, "key exists");
            }
            store.put(priv.keyLabel, new Key(KeyInfo.TYPE_PRIVATE, "RSA", bits, null, kp, ext));
            store.put(pub.keyLabel, new Key(KeyInfo.TYPE_PUBLIC, "RSA", bits, null, kp, ext));
        }
        return none();
    }

    static List<byte[]> rsaPublicKey(Req r) throws Exception {
        r.count(1);
        Key k = rsaKey(HSM, new KeyInfo(r.b(1)).keyLabel);
        RSAPublicKey pub = (RSAPublicKey) k.pair.getPublic();
        RSAKeyValue v = new RSAKeyValue();
        v.modulusBits = pub.getModulus().bitLength();
        v.modulus = unsigned(pub.getModulus());
        v.publicExp = unsigned(pub.getPublicExponent());
        return StandIn.reply(v.getBytes());
    }

    static List<byte[]> genSecret(Req r, boolean aes) throws Exception {
        r.count(2);
        KeyInfo ki = new KeyInfo(r.b(1));
        Object[] a = alg(ki.algorithm, ki.keyLength);
        String alg = (String) a[0];
        if (aes != alg.equals("AES") || alg.equals("RSA")) {
            throw new Fail(25, "wrong algorithm for this key: " + ki.algorithm);
        }
        int bits = (Integer) a[1];
        put(HSM, ki.keyLabel, new Key(KeyInfo.TYPE_SECURE, alg, bits, newValue(alg, bits), null,
                Boolean.parseBoolean(r.s(2))), false);
        return none();
    }

    static List<byte[]> random(Req r) throws Fail {
        r.count(1);
        int bits = r.n(1);
        if (bits < 8 || bits > 8192 || bits % 8 != 0) {
            throw new Fail(2, "bit length must be a multiple of 8 in 8..8192");
        }
        return StandIn.reply(rnd(bits / 8));
    }

    static List<byte[]> load(Req r, boolean replace) throws Exception {
        r.count(2);
        KeyInfo ki = new KeyInfo(r.b(1));
        byte[] v = new DESKeyValue(r.b(2)).keyValue;
        Object[] a = alg(ki.algorithm, v == null ? 0 : v.length * 8);
        if ("RSA".equals(a[0])) {
            throw new Fail(25, "not a symmetric algorithm: " + ki.algorithm);
        }
        if (v == null || v.length * 8 != (Integer) a[1]) {
            throw new Fail(27, "key value length does not fit " + ki.algorithm);
        }
        put(HSM, ki.keyLabel, new Key(KeyInfo.TYPE_SECURE, (String) a[0], (Integer) a[1], v, null, true), replace);
        return none();
    }

    static List<byte[]> list(Map<String, Key> store, String type, String alg) {
        List<byte[]> out = new ArrayList<byte[]>();
        synchronized (store) {
            for (Map.Entry<String, Key> e : store.entrySet()) {
                Key k = e.getValue();
                if ((type.equalsIgnoreCase("ALL") || type.equalsIgnoreCase(k.type))
                        && (alg.equalsIgnoreCase("ALL") || alg.equalsIgnoreCase(k.alg))) {
                    KeyInfo ki = new KeyInfo();
                    ki.keyType = k.type;
                    ki.algorithm = k.alg;
                    ki.keyLength = k.bits;
                    ki.keyLabel = e.getKey();
                    out.add(ki.getBytes());
                }
            }
        }
        return out;
    }

    static List<byte[]> delete(Req r, Map<String, Key> store) throws Fail {
        r.count(1);
        String label = new KeyInfo(r.b(1)).keyLabel;
        if (store.remove(label) == null) {
            throw new Fail(28, "key not found: " + label);
        }
        return none();
    }

    static List<byte[]> wrap(Req r) throws Exception {
        r.count(2);
        Key w = get(HSM, new KeyInfo(r.b(1)).keyLabel);
        Key k = secret(new KeyInfo(r.b(2)).keyLabel, null);
        if (!k.extractable) {
            throw new Fail(35, "key is not extractable");
        }
        if (w.pair != null) {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, w.pair.getPublic());
            return StandIn.reply(c.doFinal(k.value));
        }
        return StandIn.reply(ecb(w, k.value, true));
    }

    static List<byte[]> unwrap(Req r) throws Exception {
        r.count(3);
        Key w = get(HSM, new KeyInfo(r.b(1)).keyLabel);
        KeyInfo ki = new KeyInfo(r.b(2));
        Object[] a = alg(ki.algorithm, ki.keyLength);
        byte[] v;
        if (w.pair != null) {
            if (!w.isPrivate()) {
                throw new Fail(14, "unwrapping needs the private key");
            }
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, w.pair.getPrivate());
            v = c.doFinal(r.b(3));
        } else {
            v = ecb(w, r.b(3), false);
        }
        int len = (Integer) a[1] / 8;
        if (v.length < len) {
            throw new Fail(27, "unwrapped value too short");
        }
        put(HSM, ki.keyLabel, new Key(KeyInfo.TYPE_SECURE, (String) a[0], (Integer) a[1],
                Arrays.copyOf(v, len), null, true), false);
        return none();
    }

    static List<byte[]> rename(Req r) throws Fail {
        r.count(3);
        KeyInfo ki = new KeyInfo(r.b(1));
        String from = r.s(2);
        String to = r.s(3);
        synchronized (HSM) {
            Key k = get(HSM, from);
            if ((ki.keyType != null && !ki.keyType.equalsIgnoreCase(k.type))
                    || (ki.algorithm != null && !alg(ki.algorithm, k.bits)[0].equals(k.alg))) {
                throw new Fail(25, "key " + from + " is " + k.type + "/" + k.alg);
            }
            put(HSM, to, k, false);
            HSM.remove(from);
        }
        return none();
    }

    // ---- ciphers and MACs ----

    static List<byte[]> crypt(Req r, boolean encrypt) throws Exception {
        r.count(5, 6);
        int o = r.size() - 5;
        byte[] iv = o == 1 ? r.b(1) : null;
        Key k = secret(r.s(o + 2), r.s(o + 1));
        byte[] data = CryptoOps.slice(r.b(o + 3), r.n(o + 4), r.n(o + 5));
        return StandIn.reply(CryptoOps.cipher(k.alg, k.value, iv, data, encrypt));
    }

    static List<byte[]> mac(Req r) throws Exception {
        r.count(6);
        Key k = secret(r.s(2), r.s(1));
        return StandIn.reply(mac(k.alg, k.value, r.b(3), CryptoOps.slice(r.b(4), r.n(5), r.n(6))));
    }

    static List<byte[]> encryptedKey(Req r) throws Exception {
        r.count(3);
        Key k = secret(r.s(2), r.s(1));
        Key kek = secret(r.s(3), null);
        if (!k.extractable) {
            throw new Fail(35, "key is not extractable");
        }
        if (k.value.length % block(kek.alg) != 0) {
            throw new Fail(27, "key length is not a multiple of the KEK's block");
        }
        return StandIn.reply(ecb(kek, k.value, true));
    }

    static List<byte[]> loadEncryptedKey(Req r) throws Exception {
        r.count(4);
        Key kek = secret(r.s(3), null);
        storeDecrypted(r.s(1), r.s(2), kek, r.b(4));
        return none();
    }

    /** Stores the first keylen(alg) bytes of D_KEK(enc) under the label; returns the new key. */
    static Key storeDecrypted(String alg, String label, Key kek, byte[] enc) throws Exception {
        Object[] a = alg(alg, 0);
        if ("RSA".equals(a[0])) {
            throw new Fail(25, "not a symmetric algorithm: " + alg);
        }
        byte[] v = ecb(kek, enc, false);
        int len = (Integer) a[1] / 8;
        if (v.length < len) {
            throw new Fail(27, "encrypted key too short");
        }
        Key k = new Key(KeyInfo.TYPE_SECURE, (String) a[0], (Integer) a[1], Arrays.copyOf(v, len), null, true);
        put(HSM, label, k, false);
        return k;
    }

    /** E_K(R xor 55..), E_K(R xor AA..). */
    static byte[][] randomChecks(Key k, byte[] rnd) throws Exception {
        byte[] r1 = rnd.clone();
        byte[] r2 = rnd.clone();
        for (int i = 0; i < rnd.length; i++) {
            r1[i] ^= 0x55;
            r2[i] ^= (byte) 0xAA;
        }
        return new byte[][] { ecb(k, r1, true), ecb(k, r2, true) };
    }

    static List<byte[]> genWithRandom(Req r) throws Exception {
        r.count(3);
        Object[] a = alg(r.s(1), 0);
        if ("RSA".equals(a[0])) {
            throw new Fail(25, "not a symmetric algorithm: " + r.s(1));
        }
        Key kek = secret(r.s(3), null);
        String alg = (String) a[0];
        Key k = new Key(KeyInfo.TYPE_SECURE, alg, (Integer) a[1], newValue(alg, (Integer) a[1]), null, true);
        byte[] encKey = ecb(kek, k.value, true);
        byte[] rnd = rnd(block(alg));
        byte[][] checks = randomChecks(k, rnd);
        put(HSM, r.s(2), k, false);
        return StandIn.reply(encKey, ecb(k, rnd, true), checks[0], checks[1]);
    }

    static List<byte[]> loadWithRandom(Req r) throws Exception {
        r.count(5);
        Key kek = secret(r.s(3), null);
        Object[] a = alg(r.s(1), 0);
        byte[] v = ecb(kek, r.b(4), false);
        int len = (Integer) a[1] / 8;
        if ("RSA".equals(a[0]) || v.length < len) {
            throw new Fail(27, "encrypted key does not fit " + r.s(1));
        }
        Key k = new Key(KeyInfo.TYPE_SECURE, (String) a[0], (Integer) a[1], Arrays.copyOf(v, len), null, true);
        byte[][] checks = randomChecks(k, ecb(k, r.b(5), false));
        put(HSM, r.s(2), k, false);
        return StandIn.reply(checks[0], checks[1]);
    }

    static List<byte[]> password(Req r) throws Exception {
        r.count(2);
        int len = r.n(1);
        if (len < 1 || len > 64) {
            throw new Fail(2, "password length must be 1..64");
        }
        Key k = secret(r.s(2), null);
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < len; i++) {
            pwd.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return StandIn.reply(pwd.toString(), ecb(k, pwd.toString().getBytes(), true));
    }

    static List<byte[]> verify(Req r) throws Exception {
        r.count(3);
        Key k = rsaKey(HSM, r.s(1));
        return StandIn.reply(CryptoOps.verify("SHA1withRSA", k.pair.getPublic(), r.b(3), r.b(2)));
    }

    static List<byte[]> abCode(Req r) throws Exception {
        r.count(2);
        Object[] a = alg(r.s(1), 0);
        Key kabk = secret(r.s(2), r.s(1));
        String alg = (String) a[0];
        byte[] ka = newValue(alg, (Integer) a[1]);
        byte[] kb = newValue(alg, (Integer) a[1]);
        return StandIn.reply(kcv(kabk.alg, kabk.value), ecb(kabk, ka, true), kcv(alg, ka),
                ecb(kabk, kb, true), kcv(alg, kb));
    }

    static List<byte[]> diverse(Req r, boolean odd) throws Exception {
        r.count(3);
        int len = r.n(3);
        if (len != 8 && len != 16 && len != 24) {
            throw new Fail(2, "diversified key length must be 8, 16 or 24");
        }
        Key k = secret(r.s(2), null);
        byte[] v = Arrays.copyOf(ecb(k, Arrays.copyOf(r.b(1), len), true), len);
        return StandIn.reply(odd ? oddParity(v) : v);
    }

    static List<byte[]> rsa(Req r, int mode, java.security.Key key) throws Exception {
        r.count(5);
        String a = r.s(1).toUpperCase();
        String padding = a.equals("RAW") ? "NoPadding" : a.equals("RSA") || a.equals("PKCS1") ? "PKCS1Padding" : null;
        if (padding == null) {
            throw new Fail(26, "unknown RSA algorithm " + r.s(1));
        }
        byte[] data = CryptoOps.slice(r.b(3), r.n(4), r.n(5));
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/" + padding);
            c.init(mode, key);
            return StandIn.reply(c.doFinal(data));
        } catch (java.security.GeneralSecurityException ex) {
            throw new Fail(24, "RSA failed: " + ex.getMessage());
        }
    }

    static List<byte[]> explicit(Req r, boolean encrypt, boolean pkcs5) throws Exception {
        r.count(5);
        Object[] a = alg(r.s(1), r.b(2).length * 8);
        byte[] key = r.b(2);
        if ("RSA".equals(a[0])) {
            throw new Fail(26, "not a symmetric algorithm: " + r.s(1));
        }
        if (key.length * 8 != (Integer) a[1]) {
            throw new Fail(27, "key length " + key.length + " does not fit " + r.s(1));
        }
        byte[] data = CryptoOps.slice(r.b(3), r.n(4), r.n(5));
        if (!pkcs5) {
            return StandIn.reply(CryptoOps.cipher((String) a[0], key, null, data, encrypt));
        }
        int block = block((String) a[0]);
        if (encrypt) {
            int pad = block - data.length % block;
            data = Arrays.copyOf(data, data.length + pad);
            Arrays.fill(data, data.length - pad, data.length, (byte) pad);
            return StandIn.reply(CryptoOps.cipher((String) a[0], key, null, data, true));
        }
        byte[] p = CryptoOps.cipher((String) a[0], key, null, data, false);
        int pad = p.length == 0 ? 0 : p[p.length - 1] & 0xff;
        if (pad < 1 || pad > block) {
            throw new Fail(24, "bad PKCS#5 padding");
        }
        return StandIn.reply(Arrays.copyOf(p, p.length - pad));
    }

    static List<byte[]> explicitMac(Req r) throws Exception {
        r.count(6);
        Object[] a = alg(r.s(1), r.b(2).length * 8);
        if ("RSA".equals(a[0]) || r.b(2).length * 8 != (Integer) a[1]) {
            throw new Fail(27, "key does not fit " + r.s(1));
        }
        return StandIn.reply(mac((String) a[0], r.b(2), r.b(3), CryptoOps.slice(r.b(4), r.n(5), r.n(6))));
    }

    static List<byte[]> checkChangeKey(Req r) throws Exception {
        r.count(6);
        byte[] w = r.b(1);
        if (w.length != 8 && w.length != 16 && w.length != 24) {
            throw new Fail(27, "working key length " + w.length);
        }
        byte[] sync = CryptoOps.cipher("DES", w, r.b(3), r.b(2), false);
        byte[] active = CryptoOps.cipher("DES", w, r.b(6), r.b(5), false);
        if (active.length != 8 && active.length != 16 && active.length != 24) {
            throw new Fail(27, "active key length " + active.length);
        }
        if (!MessageDigest.isEqual(mac("DES", active, new byte[8], sync), r.b(4))) {
            throw new Fail(33, "new key sync value does not match");
        }
        return StandIn.reply(mac("DES", w, new byte[8], sync));
    }

    static List<byte[]> softWrap(Req r) throws Exception {
        r.count(3);
        byte[] v = r.b(1);
        if (v.length != keylen(r.s(2))) {
            throw new Fail(27, "key value length does not fit " + r.s(2));
        }
        Key k = rsaKey(SOFT, new KeyInfo(r.b(3)).keyLabel);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, k.pair.getPublic());
        return StandIn.reply(c.doFinal(v));
    }

    static List<byte[]> softUnwrap(Req r) throws Exception {
        r.count(4);
        Object[] a = alg(r.s(2), 0);
        int len = (Integer) a[1] / 8;
        List<Key> keys;
        synchronized (SOFT) {
            keys = new ArrayList<Key>(SOFT.values());
        }
        for (Key k : keys) {
            if (!k.isPrivate()) {
                continue;
            }
            byte[] kw;
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, k.pair.getPrivate());
                kw = c.doFinal(r.b(1));
            } catch (java.security.GeneralSecurityException ex) {
                continue;
            }
            if (kw.length == len) {
                byte[] v = Arrays.copyOf(CryptoOps.cipher((String) a[0], kw, null, r.b(4), false), len);
                put(HSM, r.s(3), new Key(KeyInfo.TYPE_SECURE, (String) a[0], (Integer) a[1], v, null, true), false);
                return none();
            }
        }
        throw new Fail(24, "no software private key unwraps this key");
    }

    // ---- PIN ----

    /** The PIN in an RSA PKCS#1 v1.5 cipher text (hex) made with the public key rkv. */
    static String pin(String hexBlock, byte[] rkv) throws Exception {
        PublicKey pub = rkv(rkv);
        PrivateKey priv = privateKeyOf(pub);
        byte[] block;
        try {
            block = unhex(hexBlock.trim());
        } catch (NumberFormatException ex) {
            throw new Fail(6, "random block is not hex");
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, priv);
            return new String(c.doFinal(block), "ISO-8859-1");
        } catch (java.security.GeneralSecurityException ex) {
            throw new Fail(24, "random block does not decrypt: " + ex.getMessage());
        }
    }

    static List<byte[]> pinSUIP(Req r) throws Exception {
        r.count(4);
        String pin = r.s(1);
        String pan = r.s(4);
        if (!pin.matches("[0-9]{4,12}") || !pan.matches("[0-9]{12}")) {
            throw new Fail(18, "PIN must be 4-12 digits and PAN 12 digits");
        }
        Key k = secret(r.s(3), null);
        StringBuilder p = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (p.length() < 16) {
            p.append('F');
        }
        byte[] pinBlock = unhex(p.toString());
        byte[] panBlock = unhex("0000" + pan);
        for (int i = 0; i < 8; i++) {
            pinBlock[i] ^= panBlock[i];
        }
        return StandIn.reply(ecb(k, pinBlock, true), ecb(k, r.b(2), true));
    }
}
