package standin;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.StandIn.Fail;
import standin.StandIn.Op;
import standin.StandIn.Req;

/**
 * Stand-in for the i-Security server: hashing and the symmetric cipher helpers the op groups share.
 */
class CryptoOps {

    static void register(Map<Integer, Op> ops) {
        ops.put(5021, CryptoOps::hash);
    }

    /** 5021: digest of a slice. */
    static List<byte[]> hash(Req req) throws Exception {
        req.count(4);
        MessageDigest md = digest(req.s(1));
        return StandIn.reply(md.digest(slice(req.b(2), req.n(3), req.n(4))));
    }

    /** SHA1 (also when empty), SHA256, SHA512 or MD5, case-insensitive, hyphen allowed; else 26. */
    static MessageDigest digest(String name) throws Exception {
        String n = name.toUpperCase().replace("-", "");
        if (n.isEmpty() || n.equals("SHA1")) {
            return MessageDigest.getInstance("SHA-1");
        }
        if (n.equals("SHA256") || n.equals("SHA512")) {
            return MessageDigest.getInstance("SHA-" + n.substring(3));
        }
        if (n.equals("MD5")) {
            return MessageDigest.getInstance("MD5");
        }
        throw new Fail(26, "digest not supported: " + name);
    }

    /** data[s, s+n), or code 2 when that is outside the data. */
    static byte[] slice(byte[] data, int s, int n) throws Fail {
        if (s < 0 || n < 0 || s + n > data.length) {
            throw new Fail(2, "slice " + s + "," + n + " outside " + data.length + " bytes");
        }
        return Arrays.copyOfRange(data, s, s + n);
    }

    /**
     * ECB, or CBC with an iv; encrypt pads with zero bytes to the block, decrypt does not unpad.
     * AES by name, else DES by key length: 8 DES, 16 two-key 3DES (K1K2K1), 24 3DES.
     */
    static byte[] cipher(String alg, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        boolean aes = alg.toUpperCase().startsWith("AES");
        int block = aes ? 16 : 8;
        byte[] k = key;
        if (!aes && key.length == 16) {
            k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
        }
        String name = aes ? "AES" : k.length == 8 ? "DES" : "DESede";
        if (encrypt) {
            data = Arrays.copyOf(data, (data.length + block - 1) / block * block);
        } else if (data.length % block != 0) {
            throw new Fail(27, "data length " + data.length + " is not a multiple of " + block);
        }
        try {
            Cipher c = Cipher.getInstance(name + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
            SecretKeySpec ks = new SecretKeySpec(k, name);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) {
                c.init(mode, ks);
            } else {
                c.init(mode, ks, new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (java.security.InvalidKeyException ex) {
            throw new Fail(27, "bad key: " + ex.getMessage());
        } catch (java.security.InvalidAlgorithmParameterException ex) {
            throw new Fail(27, "bad iv: " + ex.getMessage());
        }
    }

    /** true iff sig is a valid alg signature of data under key; a malformed signature is false. */
    static boolean verify(String alg, java.security.PublicKey key, byte[] data, byte[] sig) throws Exception {
        java.security.Signature s = java.security.Signature.getInstance(alg);
        s.initVerify(key);
        s.update(data);
        try {
            return s.verify(sig);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
