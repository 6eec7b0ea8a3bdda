package standin;

import com.syrorex.isecurity2_0.client.FEDICertInfo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import standin.KeyOps.Key;
import standin.StandIn.Fail;
import standin.StandIn.Op;
import standin.StandIn.Req;

/**
 * Stand-in for the i-Security server: FEDI certificates, the FEDI certificate DB and signed FEDI
 * messages.
 */
class FediOps {

    /** One FEDI DB record. */
    static final class Rec {
        X509Certificate cert;
        String type;
        String keyLabel;
        byte[] caPrimaryPK;
        String passPhrase;
        X509CRL crl;
    }

    static final List<Rec> DB = new ArrayList<Rec>();
    static final String TRAILER = "\nFEDI-SIGNATURE:";

    static void register(Map<Integer, Op> ops) {
        Map<Integer, Op> m = new HashMap<Integer, Op>();
        m.put(8001, r -> {
            r.count(1);
            List<byte[]> out = new ArrayList<byte[]>();
            for (X509Certificate c : certs(r.b(1))) {
                out.add(info(c, find(c)).getBytes());
            }
            return out;
        });
        m.put(8002, r -> {
            r.count(1);
            return StandIn.reply(CertOps.fetchCrl(r.s(1)));
        });
        m.put(8003, r -> {
            r.count(1);
            X509Certificate c = cert(r.b(1));
            int s = status(c);
            Rec x = find(c);
            return StandIn.reply(s != 0 ? s : "Partner".equals(x.type) ? 5 : 12);
        });
        m.put(8004, r -> {
            r.count(3);
            Rec ca = null;
            for (Rec x : DB) {
                ca = "CA".equals(x.type) && Arrays.equals(x.caPrimaryPK, r.b(2)) ? x : ca;
            }
            if (ca == null) {
                throw new Fail(7, "no CA loaded with this primary key");
            }
            if (!ca.passPhrase.equals(r.s(3))) {
                throw new Fail(22, "wrong pass phrase");
            }
            X509Certificate c = cert(r.b(1));
            return StandIn.reply(CertOps.signedBy(c, spki(r.b(2))) && CertOps.inDates(c));
        });
        m.put(8005, r -> {
            r.count(1);
            X509Certificate c = cert(r.b(1));
            Rec ca = ca(c);
            return StandIn.reply(ca != null && CertOps.signedBy(c, ca.cert.getPublicKey()) && CertOps.inDates(c)
                    && CertOps.inDates(ca.cert));
        });
        m.put(8006, r -> {
            r.count(1);
            Rec x = bySerial(CertOps.serial(r.s(1)));
            if (x == null) {
                return StandIn.reply(3);
            }
            String st = crlStatus(x.cert);
            return StandIn.reply(st.equals("Revoked") ? 1 : st.equals("Suspend") ? 8 : CertOps.inDates(x.cert) ? 12 : 9);
        });
        m.put(8007, r -> {
            r.count(2);
            Rec ca = caByCN(r.s(1));
            if (ca.crl == null) {
                throw new Fail(20, "no CRL stored for " + r.s(1));
            }
            return StandIn.reply(ca.crl.getRevokedCertificate(CertOps.serial(r.s(2))) == null);
        });
        m.put(8052, r -> {
            r.count(1);
            Rec x = bySerial(CertOps.serial(r.s(1)));
            if (x == null) {
                throw new Fail(5, "no certificate with serial " + r.s(1));
            }
            return StandIn.reply(CertOps.b64(x.cert.getEncoded()));
        });
        m.put(8053, r -> infos("Self"));
        m.put(8054, r -> infos("Partner"));
        m.put(8055, r -> infos("CA"));
        m.put(8056, r -> {
            r.count(1);
            byte[] ext = caByCN(r.s(1)).cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (ext != null) {
                for (DistributionPoint dp : CRLDistPoint.getInstance(
                        org.bouncycastle.asn1.ASN1OctetString.getInstance(ext).getOctets()).getDistributionPoints()) {
                    if (dp.getDistributionPoint() != null) {
                        for (GeneralName g : GeneralNames.getInstance(dp.getDistributionPoint().getName()).getNames()) {
                            if (g.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                return StandIn.reply(((ASN1String) g.getName()).getString());
                            }
                        }
                    }
                }
            }
            throw new Fail(20, "the CA certificate names no CRL URL");
        });
        m.put(8057, r -> {
            r.count(2);
            Rec ca = caByCN(r.s(1));
            X509CRL crl = CertOps.crl(r.b(2));
            try {
                if (!crl.getIssuerX500Principal().equals(ca.cert.getSubjectX500Principal())) {
                    throw new Exception("issuer differs");
                }
                crl.verify(ca.cert.getPublicKey());
            } catch (Exception e) {
                throw new Fail(33, "the CRL is not the CA's: " + e.getMessage());
            }
            ca.crl = crl;
            return KeyOps.none();
        });
        m.put(8059, r -> {
            r.count(3);
            X509Certificate c = cert(r.b(1));
            if (c.getBasicConstraints() < 0) {
                throw new Fail(6, "not a CA certificate");
            }
            if (!CertOps.signedBy(c, spki(r.b(2)))) {
                throw new Fail(33, "the certificate does not verify under the primary key");
            }
            Rec x = store(c, "CA");
            x.caPrimaryPK = r.b(2);
            x.passPhrase = r.s(3);
            return KeyOps.none();
        });
        m.put(8060, r -> {
            r.count(2);
            X509Certificate c = issued(r.b(1));
            Key k = KeyOps.get(KeyOps.HSM, r.s(2));
            if (!k.isPrivate()) {
                throw new Fail(14, "not an RSA private key: " + r.s(2));
            }
            if (!k.pair.getPublic().equals(c.getPublicKey())) {
                throw new Fail(15, "the key does not belong to the certificate");
            }
            store(c, "Self").keyLabel = r.s(2);
            return KeyOps.none();
        });
        m.put(8061, r -> {
            r.count(1);
            store(issued(r.b(1)), "Partner");
            return KeyOps.none();
        });
        m.put(9001, r -> {
            r.count(4);
            if (r.s(1).isEmpty() || r.s(2).isEmpty()) {
                throw new Fail(2, "both SIDs are needed");
            }
            Key k = privateKey(r.s(4));
            byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("O=" + r.s(1) + ",CN=" + r.s(2)),
                    k.pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.pair.getPrivate()))
                    .getEncoded();
            return StandIn.reply(CertOps.b64(csr));
        });
        m.put(9002, r -> {
            r.count(2);
            X509Certificate c = cert(r.b(1));
            return StandIn.reply(privateKey(r.s(2)).pair.getPublic().equals(c.getPublicKey()));
        });
        m.put(9004, r -> {
            r.count(4);
            return StandIn.reply(CryptoOps.verify(SignOps.sigAlg(r.s(2)), cert(r.b(1)).getPublicKey(), r.b(3), r.b(4)));
        });
        m.put(9005, r -> {
            r.count(2);
            X509Certificate c = cert(r.b(1));
            return sign(r, c, KeyOps.privateKeyOf(c.getPublicKey()), "SHA1withRSA");
        });
        m.put(9006, r -> {
            r.count(2);
            X509Certificate c = cert(r.b(1));
            Rec x = find(c);
            if (x == null || !"Self".equals(x.type)) {
                throw new Fail(5, "not a stored Self certificate");
            }
            return sign(r, c, KeyOps.privateKey(KeyOps.HSM, x.keyLabel), "MD5withRSA");
        });
        m.put(9007, r -> {
            r.count(1);
            Object[] p = parse(r.b(1));
            return StandIn.reply(p[0], p[1], p[2]);
        });
        m.put(9021, r -> verifyMessage(r, true));
        m.put(9022, r -> verifyMessage(r, false));
        for (Map.Entry<Integer, Op> e : m.entrySet()) {
            ops.put(e.getKey(), CertOps.locked(e.getValue()));
        }
    }

    // ---- certificates ----

    static X509Certificate cert(byte[] b) throws Fail {
        return KeyOps.cert(b);
    }

    /** Every certificate of the input: DER, or one or more PEM blocks. */
    static List<X509Certificate> certs(byte[] b) throws Fail {
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            if (b.length > 0 && b[0] == 0x30) {
                out.add((X509Certificate) f.generateCertificate(new ByteArrayInputStream(b)));
            } else if (new String(b, StandardCharsets.ISO_8859_1).contains("-----BEGIN")) {
                for (Object c : f.generateCertificates(new ByteArrayInputStream(b))) {
                    out.add((X509Certificate) c);
                }
            } else {
                out.add(cert(b));
            }
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail(6, "no certificate parses: " + e.getMessage());
        }
        if (out.isEmpty()) {
            throw new Fail(6, "no certificate parses");
        }
        return out;
    }

    static PublicKey spki(byte[] b) throws Fail {
        try {
            return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(b));
        } catch (Exception e) {
            throw new Fail(6, "caPrimaryPK is not a SubjectPublicKeyInfo");
        }
    }

    static String sid(X500Name n, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        RDN[] rdns = n.getRDNs(type);
        return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
    }

    static X500Name x500(javax.security.auth.x500.X500Principal p) {
        return X500Name.getInstance(p.getEncoded());
    }

    static Key privateKey(String label) throws Fail {
        Key k = KeyOps.get(KeyOps.HSM, label);
        if (k.pair == null || !k.isPrivate()) {
            throw new Fail(14, "not an RSA private key: " + label);
        }
        return k;
    }

    // ---- the FEDI DB ----

    static Rec find(X509Certificate c) {
        for (Rec x : DB) {
            if (x.cert.getIssuerX500Principal().equals(c.getIssuerX500Principal())
                    && x.cert.getSerialNumber().equals(c.getSerialNumber())) {
                return x;
            }
        }
        return null;
    }

    static Rec bySerial(BigInteger serial) {
        for (Rec x : DB) {
            if (x.cert.getSerialNumber().equals(serial)) {
                return x;
            }
        }
        return null;
    }

    static Rec ca(X509Certificate c) {
        for (Rec x : DB) {
            if ("CA".equals(x.type) && x.cert.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                return x;
            }
        }
        return null;
    }

    static Rec caByCN(String cn) throws Fail {
        for (Rec x : DB) {
            if ("CA".equals(x.type) && cn.equals(sid(x500(x.cert.getSubjectX500Principal()), BCStyle.CN))) {
                return x;
            }
        }
        throw new Fail(7, "no CA " + cn);
    }

    static Rec store(X509Certificate c, String type) {
        Rec old = find(c);
        if (old != null) {
            DB.remove(old);
        }
        Rec x = new Rec();
        x.cert = c;
        x.type = type;
        DB.add(x);
        return x;
    }

    /** A certificate whose issuer is a stored CA that signed it. */
    static X509Certificate issued(byte[] b) throws Fail {
        X509Certificate c = cert(b);
        Rec ca = ca(c);
        if (ca == null) {
            throw new Fail(7, "issuer is not a stored CA");
        }
        if (!CertOps.signedBy(c, ca.cert.getPublicKey())) {
            throw new Fail(8, "the issuer's key does not verify the certificate");
        }
        return c;
    }

    /** Revoked, Suspend (certificateHold) or Valid, from the issuer's stored CRL. */
    static String crlStatus(X509Certificate c) {
        Rec ca = ca(c);
        X509CRLEntry e = ca == null || ca.crl == null ? null : ca.crl.getRevokedCertificate(c.getSerialNumber());
        if (e == null) {
            return "Valid";
        }
        return e.getRevocationReason() == java.security.cert.CRLReason.CERTIFICATE_HOLD ? "Suspend" : "Revoked";
    }

    /** S(c) with 0 for a registered certificate. */
    static int status(X509Certificate c) {
        Rec ca = ca(c);
        if (ca == null) {
            return 10;
        }
        if (!CertOps.signedBy(c, ca.cert.getPublicKey())) {
            return 11;
        }
        if (!CertOps.inDates(c)) {
            return 9;
        }
        String st = crlStatus(c);
        if (!st.equals("Valid")) {
            return st.equals("Suspend") ? 8 : 7;
        }
        return find(c) == null ? 3 : 0;
    }

    static FEDICertInfo info(X509Certificate c, Rec x) throws Exception {
        FEDICertInfo i = new FEDICertInfo();
        X500Name issuer = x500(c.getIssuerX500Principal());
        X500Name subject = x500(c.getSubjectX500Principal());
        i.setIssuerSID1(sid(issuer, BCStyle.O));
        i.setIssuerSID2(sid(issuer, BCStyle.CN));
        i.setSubjectSID1(sid(subject, BCStyle.O));
        i.setSubjectSID2(sid(subject, BCStyle.CN));
        i.setSerialNumber(c.getSerialNumber().toString(16).toUpperCase());
        i.setStartDate(CertOps.utc(c.getNotBefore()));
        i.setEndDate(CertOps.utc(c.getNotAfter()));
        i.setStatus(crlStatus(c));
        if (x != null) {
            i.setCertType(x.type);
            i.setKeyLabl(x.keyLabel);
        }
        i.setNameId(subject.toString());
        return i;
    }

    static List<byte[]> infos(String type) throws Exception {
        List<byte[]> out = new ArrayList<byte[]>();
        for (Rec x : DB) {
            if (type.equals(x.type)) {
                out.add(info(x.cert, x).getBytes());
            }
        }
        return out;
    }

    // ---- signed messages ----


    static List<byte[]> sign(Req r, X509Certificate c, PrivateKey key, String alg) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initSign(key);
        s.update(r.b(2));
        byte[] sig = s.sign();
        String m = new String(r.b(2), StandardCharsets.ISO_8859_1);
        String signed = m + TRAILER + c.getSerialNumber().toString(16).toUpperCase() + ":" + CertOps.b64(sig) + "\n";
        return StandIn.reply(signed.getBytes(StandardCharsets.ISO_8859_1), sig, r.b(2));
    }

    /** {serial, M, signature} of a signed FEDI message. */
    static Object[] parse(byte[] signed) throws Fail {
        String s = new String(signed, StandardCharsets.ISO_8859_1);
        int at = s.lastIndexOf(TRAILER);
        String[] t = at < 0 ? new String[0] : s.substring(at + TRAILER.length()).trim().split(":");
        if (t.length != 2) {
            throw new Fail(6, "no FEDI-SIGNATURE trailer");
        }
        try {
            return new Object[] { t[0], s.substring(0, at).getBytes(StandardCharsets.ISO_8859_1),
                java.util.Base64.getDecoder().decode(t[1]) };
        } catch (IllegalArgumentException e) {
            throw new Fail(6, "malformed FEDI-SIGNATURE trailer");
        }
    }

    static List<byte[]> verifyMessage(Req r, boolean x509) throws Exception {
        r.count(5);
        Object[] p = parse(r.b(1));
        BigInteger serial = CertOps.serial((String) p[0]);
        X509Certificate signer = null;
        if (x509) {
            for (CertOps.Rec x : CertOps.DB) {
                signer = signer == null && x.cert.getSerialNumber().equals(serial) ? x.cert : signer;
            }
        }
        boolean fedi = signer == null;
        if (fedi) {
            Rec x = bySerial(serial);
            if (x == null) {
                throw new Fail(5, "no certificate with serial " + p[0]);
            }
            signer = x.cert;
        }
        boolean ok = CryptoOps.verify(x509 ? "SHA1withRSA" : "MD5withRSA", signer.getPublicKey(), (byte[]) p[1], (byte[]) p[2]);
        int status = !"true".equals(r.s(2)) ? 13 : fedi ? status(signer) : CertOps.verify(signer.getEncoded());
        String cert = CertOps.b64(signer.getEncoded());
        if ("true".equals(r.s(3))) {
            StandIn.txlog(r.op, r.s(4), "Verify", ok ? "0" : "1", r.s(5), CertOps.b64((byte[]) p[1]), cert,
                    CertOps.b64((byte[]) p[2]));
        }
        return StandIn.reply(ok, status, cert, p[2]);
    }
}
