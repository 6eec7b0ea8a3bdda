package standin;

import com.syrorex.isecurity2_0.ISecurityCertInfo;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.X500NameStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import standin.KeyOps.Key;
import standin.StandIn.Fail;
import standin.StandIn.Op;
import standin.StandIn.Req;

/**
 * Stand-in for the i-Security server: certificate parsing and verification, the certificate
 * database, CSRs, the online CA calls, PKCS#12 and encryption-key import.
 */
class CertOps {

    /** One certificate DB record. */
    static final class Rec {
        X509Certificate cert;
        X500NameStruct issuer;
        X500NameStruct subject;
        String oldNew = ISecurityCertInfo.OLDNEW_NEW;
        String status = ISecurityCertInfo.STATUS_VALID;
        String certType;
        String nameId;
        String keyLabel;

        String issuerKey() {
            return issuer.getX500NameString();
        }

        String subjectKey() {
            return subject.getX500NameString();
        }
    }

    /** What the DB keeps per issuer name. */
    static final class Issuer {
        final List<X509CRL> crls = new ArrayList<X509CRL>();
        String crlURL;
        String ocspURL;
        String renewString;
        final Map<String, Object[]> refs = new HashMap<String, Object[]>();
    }

    static final List<Rec> DB = new ArrayList<Rec>();
    static final Map<String, Issuer> ISSUERS = new HashMap<String, Issuer>();
    static String defaultOcspURL;

    static void register(Map<Integer, Op> ops) {
        Map<Integer, Op> m = new LinkedHashMap<Integer, Op>();
        m.put(3001, r -> {
            r.count(1);
            X509Certificate c = KeyOps.cert(r.b(1));
            return StandIn.reply(ci(c, find(name(c.getIssuerX500Principal()).getX500NameString(), c.getSerialNumber())).getBytes());
        });
        m.put(3014, r -> {
            r.count(1);
            X509Certificate c = leaf(bag(r.b(1)));
            return StandIn.reply(ci(c, find(name(c.getIssuerX500Principal()).getX500NameString(), c.getSerialNumber())).getBytes());
        });
        m.put(3005, r -> {
            r.count(1);
            return StandIn.reply(fetchCrl(r.s(1)));
        });
        m.put(3007, CertOps::verifyFromCrl);
        m.put(3009, r -> {
            r.count(2);
            return StandIn.reply(radb(key(r, 1), serial(r.s(2))));
        });
        m.put(3010, r -> {
            r.count(1);
            return StandIn.reply(verifySelf(KeyOps.cert(r.b(1))));
        });
        m.put(3011, CertOps::request);
        m.put(3012, CertOps::revoke);
        m.put(3013, r -> {
            r.count(1);
            if (!(KeyOps.cert(r.b(1)).getPublicKey() instanceof RSAPublicKey)) {
                throw new Fail(25, "not an RSA certificate");
            }
            RSAPublicKey pub = (RSAPublicKey) KeyOps.cert(r.b(1)).getPublicKey();
            RSAKeyValue v = new RSAKeyValue();
            v.modulusBits = pub.getModulus().bitLength();
            v.modulus = KeyOps.unsigned(pub.getModulus());
            v.publicExp = KeyOps.unsigned(pub.getPublicExponent());
            return StandIn.reply(v.getBytes());
        });
        m.put(5032, CertOps::csr);
        m.put(23006, r -> {
            r.count(1);
            return StandIn.reply(verify(r.b(1)));
        });
        m.put(23008, CertOps::ocsp);
        m.put(23015, r -> {
            r.count(5);
            int code = verify(r.b(1));
            StandIn.txlog(23015, r.s(2), "Verify", code == 0 ? "0" : "1", r.s(5), b64(r.b(3)),
                    code == 6 ? "" : b64(KeyOps.cert(r.b(1)).getEncoded()), b64(r.b(4)));
            return StandIn.reply(code);
        });
        m.put(4001, r -> {
            r.count(2);
            return StandIn.reply(b64(rec(r, 1, 2).cert.getEncoded()));
        });
        m.put(4037, r -> {
            r.count(1);
            BigInteger s = serial(r.s(1));
            List<byte[]> out = new ArrayList<byte[]>();
            for (Rec x : DB) {
                if (x.cert.getSerialNumber().equals(s)) {
                    out.add(b64(x.cert.getEncoded()).getBytes());
                }
            }
            return out;
        });
        m.put(4036, r -> {
            r.count(2);
            Rec x = rec(r, 1, 2);
            if (x.keyLabel == null) {
                throw new Fail(14, "no key label for this certificate");
            }
            return StandIn.reply(x.keyLabel);
        });
        m.put(4002, r -> {
            r.count(4);
            String issuer = key(r, 1);
            String subject = key(r, 2);
            return cis(x -> x.issuerKey().equals(issuer) && x.subjectKey().equals(subject)
                    && usage(x.cert).equals(r.s(3)) && x.oldNew.equals(r.s(4)));
        });
        m.put(4003, r -> cis(x -> ISecurityCertInfo.TYPE_SELF.equals(x.certType)));
        m.put(4004, r -> cis(x -> ISecurityCertInfo.TYPE_PARTNER.equals(x.certType)));
        m.put(4006, r -> cis(x -> ISecurityCertInfo.TYPE_CA.equals(x.certType)));
        m.put(4005, r -> {
            r.count(1);
            String subject = key(r, 1);
            return cis(x -> ISecurityCertInfo.TYPE_PARTNER.equals(x.certType) && x.subjectKey().equals(subject));
        });
        m.put(4021, r -> {
            r.count(1);
            return cis(x -> ISecurityCertInfo.TYPE_PARTNER.equals(x.certType) && r.s(1).equals(x.subject.commonName));
        });
        m.put(4007, CertOps::chain);
        m.put(4008, r -> {
            r.count(1);
            String d = date(r.s(1));
            return cis(x -> utc(x.cert.getNotAfter()).substring(0, 8).compareTo(d) <= 0);
        });
        m.put(4020, r -> {
            r.count(1);
            String d = date(r.s(1));
            DB.removeIf(x -> utc(x.cert.getNotAfter()).substring(0, 8).compareTo(d) <= 0);
            return KeyOps.none();
        });
        m.put(5033, r -> {
            r.count(2);
            Key k = KeyOps.get(KeyOps.HSM, r.s(2));
            X509Certificate c;
            try {
                c = KeyOps.cert(r.b(1));
            } catch (Fail f) {
                return StandIn.reply("false");
            }
            return StandIn.reply(String.valueOf(k.isPrivate() && k.pair.getPublic().equals(c.getPublicKey())));
        });
        m.put(4009, r -> {
            r.count(2);
            store(KeyOps.cert(r.b(1)), ISecurityCertInfo.TYPE_SELF, null, r.s(2));
            return KeyOps.none();
        });
        m.put(4033, r -> {
            r.count(2);
            List<X509Certificate> bag = bag(r.b(1));
            X509Certificate leaf = leaf(bag);
            matchKey(leaf, r.s(2));
            store(leaf, ISecurityCertInfo.TYPE_SELF, null, r.s(2));
            storeCAs(bag, leaf);
            return KeyOps.none();
        });
        m.put(4010, r -> {
            r.count(2);
            store(KeyOps.cert(r.b(1)), ISecurityCertInfo.TYPE_PARTNER, r.s(2), null);
            return KeyOps.none();
        });
        m.put(4011, r -> {
            r.count(2);
            store(KeyOps.cert(r.b(1)), ISecurityCertInfo.TYPE_CA, r.s(2), null);
            return KeyOps.none();
        });
        m.put(4012, r -> {
            r.count(3);
            Rec x = rec(r, 1, 2);
            if (!Arrays.asList("Valid", "Suspend", "Revoked", "Valid_Uncheck", "Suspend_Uncheck", "Revoked_Uncheck")
                    .contains(r.s(3))) {
                throw new Fail(2, "unknown status " + r.s(3));
            }
            x.status = r.s(3);
            return KeyOps.none();
        });
        m.put(4019, r -> {
            r.count(2);
            DB.remove(rec(r, 1, 2));
            return KeyOps.none();
        });
        m.put(4013, CertOps::updateCrl);
        m.put(4014, r -> get(r, issuer(key(r, 1)).crlURL));
        m.put(4016, r -> {
            r.count(2);
            issuer(key(r, 1)).crlURL = r.s(2);
            return KeyOps.none();
        });
        m.put(4015, r -> {
            String url = issuer(key(r, 1)).ocspURL;
            return get(r, url != null ? url : defaultOcspURL);
        });
        m.put(4017, r -> {
            r.count(2);
            issuer(key(r, 1)).ocspURL = r.s(2);
            return KeyOps.none();
        });
        m.put(4018, r -> {
            r.count(1);
            defaultOcspURL = r.s(1);
            return KeyOps.none();
        });
        m.put(4030, r -> get(r, issuer(key(r, 1)).renewString));
        m.put(4031, r -> {
            r.count(2);
            issuer(key(r, 1)).renewString = r.s(2);
            return KeyOps.none();
        });
        String[] refs = { "ocspSigner", "ocspResponder", "ocspResponderCA" };
        for (int i = 0; i < 3; i++) {
            final String ref = refs[i];
            m.put(4024 + i, r -> {
                r.count(1);
                Object[] at = issuer(key(r, 1)).refs.get(ref);
                if (at == null) {
                    throw new Fail(20, ref + " not set");
                }
                Rec x = find((String) at[0], (BigInteger) at[1]);
                if (x == null) {
                    throw new Fail(5, ref + " certificate not found");
                }
                return StandIn.reply(b64(x.cert.getEncoded()));
            });
            m.put(4027 + i, r -> {
                r.count(3);
                Rec x = rec(r, 2, 3);
                issuer(key(r, 1)).refs.put(ref, new Object[] { x.issuerKey(), x.cert.getSerialNumber() });
                return KeyOps.none();
            });
        }
        m.put(4032, CertOps::crlCertInfos);
        m.put(4038, r -> {
            r.count(1);
            byte[] b;
            try {
                b = Files.readAllBytes(Paths.get(r.s(1)));
            } catch (IOException e) {
                throw new Fail(21, "file not found: " + r.s(1));
            }
            return StandIn.reply(b.length > 0 && b[0] == 0x30 ? b64(b) : b);
        });
        m.put(4035, r -> {
            r.count(2);
            X509Certificate c = r.b(1).length > 0 && isCert(r.b(1)) ? KeyOps.cert(r.b(1)) : leaf(bag(r.b(1)));
            store(c, ISecurityCertInfo.TYPE_SELF, null, r.s(2));
            return StandIn.reply(b64(c.getEncoded()));
        });
        m.put(5043, CertOps::importKey);
        m.put(24022, CertOps::importPkcs12);
        m.put(24034, CertOps::exportPkcs12);
        for (Map.Entry<Integer, Op> e : m.entrySet()) {
            ops.put(e.getKey(), locked(e.getValue()));
        }
    }

    /** The op, run while holding the certificate DB. */
    static Op locked(Op op) {
        return r -> {
            synchronized (DB) {
                return op.run(r);
            }
        };
    }

    interface Match {
        boolean test(Rec r) throws Fail;
    }

    // ---- names, serials, dates, encodings ----

    /** The X500NameStruct of a DN, filled in DER RDN order. */
    static X500NameStruct name(X500Principal p) {
        X500NameStruct n = new X500NameStruct();
        for (RDN rdn : X500Name.getInstance(p.getEncoded()).getRDNs()) {
            AttributeTypeAndValue a = rdn.getFirst();
            String v = a.getValue() instanceof ASN1String ? ((ASN1String) a.getValue()).getString()
                    : a.getValue().toString();
            ASN1ObjectIdentifier t = a.getType();
            if (t.equals(BCStyle.C)) {
                n.countryName = v;
            } else if (t.equals(BCStyle.O)) {
                if (n.organizationNameVector == null) {
                    n.organizationNameVector = new java.util.Vector();
                }
                n.organizationNameVector.add(v);
                n.organizationName = v;
            } else if (t.equals(BCStyle.OU)) {
                if (n.organizationUnitName == null) {
                    n.organizationUnitName = new java.util.Vector();
                }
                n.organizationUnitName.add(v);
            } else if (t.equals(BCStyle.CN)) {
                n.commonName = v;
            } else if (t.equals(BCStyle.L)) {
                n.localityName = v;
            } else if (t.equals(BCStyle.ST)) {
                n.stateName = v;
            }
        }
        return n;
    }

    static String key(Req r, int i) {
        return new X500NameStruct(r.b(i)).getX500NameString();
    }

    static BigInteger serial(String s) throws Fail {
        try {
            return new BigInteger(s.trim(), 16);
        } catch (NumberFormatException e) {
            throw new Fail(2, "serial is not hex: " + s);
        }
    }

    static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(ISecurityCertInfo.DATE_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String date(String yyyyMMdd) throws Fail {
        if (!yyyyMMdd.matches("[0-9]{8}")) {
            throw new Fail(2, "bad date " + yyyyMMdd);
        }
        return yyyyMMdd;
    }

    static String b64(byte[] b) {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    /** DER as it is (first byte 0x30), else PEM or bare Base64 text decoded. */
    static byte[] der(byte[] b) {
        if (b.length > 0 && b[0] == 0x30) {
            return b;
        }
        return java.util.Base64.getMimeDecoder().decode(new String(b).replaceAll("-----[^-]+-----", ""));
    }

    static boolean isCert(byte[] b) {
        try {
            KeyOps.cert(b);
            return true;
        } catch (Fail f) {
            return false;
        }
    }

    static String usage(X509Certificate c) {
        boolean[] ku = c.getKeyUsage();
        boolean enc = ku != null && (ku[2] || ku[3] || ku[4]) && !(ku[0] || ku[1]);
        return enc ? ISecurityCertInfo.USAGE_ENC : ISecurityCertInfo.USAGE_SIGN;
    }

    static boolean selfSigned(X509Certificate c) {
        return c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
    }

    // ---- the DB ----

    static ISecurityCertInfo ci(X509Certificate c, Rec r) {
        ISecurityCertInfo ci = new ISecurityCertInfo();
        ci.issuerName = name(c.getIssuerX500Principal());
        ci.subjectName = name(c.getSubjectX500Principal());
        ci.serialNumber = c.getSerialNumber().toString(16).toUpperCase();
        ci.startDate = utc(c.getNotBefore());
        ci.endDate = utc(c.getNotAfter());
        ci.keyUsage = usage(c);
        if (r != null) {
            ci.oldNew = r.oldNew;
            ci.status = r.status;
            ci.certType = r.certType;
            ci.nameId = r.nameId;
            ci.keyLabl = r.keyLabel;
        }
        return ci;
    }

    static List<byte[]> cis(Match m) throws Fail {
        List<byte[]> out = new ArrayList<byte[]>();
        for (Rec r : DB) {
            if (m.test(r)) {
                out.add(ci(r.cert, r).getBytes());
            }
        }
        return out;
    }

    static Rec find(String issuer, BigInteger serial) {
        for (Rec r : DB) {
            if (r.issuerKey().equals(issuer) && r.cert.getSerialNumber().equals(serial)) {
                return r;
            }
        }
        return null;
    }

    /** The record named by the N and S fields, or code 5. */
    static Rec rec(Req req, int n, int s) throws Fail {
        Rec r = find(key(req, n), serial(req.s(s)));
        if (r == null) {
            throw new Fail(5, "certificate not found");
        }
        return r;
    }

    /** The CA record whose subject is this name. */
    static Rec ca(String subject) {
        for (Rec r : DB) {
            if (ISecurityCertInfo.TYPE_CA.equals(r.certType) && r.subjectKey().equals(subject)) {
                return r;
            }
        }
        return null;
    }

    static Issuer issuer(String name) {
        Issuer i = ISSUERS.get(name);
        if (i == null) {
            i = new Issuer();
            ISSUERS.put(name, i);
        }
        return i;
    }

    static List<byte[]> get(Req r, String value) throws Fail {
        r.count(1);
        if (value == null) {
            throw new Fail(20, "not set");
        }
        return StandIn.reply(value);
    }

    static Rec store(X509Certificate c, String type, String nameId, String keyLabel) {
        Rec r = new Rec();
        r.cert = c;
        r.issuer = name(c.getIssuerX500Principal());
        r.subject = name(c.getSubjectX500Principal());
        r.certType = type;
        r.nameId = nameId;
        r.keyLabel = keyLabel;
        Rec old = find(r.issuerKey(), c.getSerialNumber());
        if (old != null) {
            DB.remove(old);
        }
        if (ISecurityCertInfo.TYPE_SELF.equals(type)) {
            for (Rec x : DB) {
                if (ISecurityCertInfo.TYPE_SELF.equals(x.certType) && x.issuerKey().equals(r.issuerKey())
                        && x.subjectKey().equals(r.subjectKey()) && usage(x.cert).equals(usage(c))) {
                    x.oldNew = ISecurityCertInfo.OLDNEW_OLD;
                }
            }
        }
        DB.add(r);
        return r;
    }

    static void storeCAs(List<X509Certificate> bag, X509Certificate leaf) {
        for (X509Certificate c : bag) {
            if (c != leaf && c.getBasicConstraints() >= 0
                    && find(name(c.getIssuerX500Principal()).getX500NameString(), c.getSerialNumber()) == null) {
                store(c, ISecurityCertInfo.TYPE_CA, name(c.getSubjectX500Principal()).commonName, null);
            }
        }
    }

    /** The certificates of a PKCS#7 (DER, PEM or Base64), first signer's first. */
    static List<X509Certificate> bag(byte[] in) throws Fail {
        try {
            CMSSignedData sd = new CMSSignedData(der(in));
            List<X509Certificate> out = new ArrayList<X509Certificate>();
            JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
            Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
            if (!signers.isEmpty()) {
                for (Object h : sd.getCertificates().getMatches(signers.iterator().next().getSID())) {
                    out.add(conv.getCertificate((X509CertificateHolder) h));
                }
            }
            for (Object h : sd.getCertificates().getMatches(null)) {
                X509Certificate c = conv.getCertificate((X509CertificateHolder) h);
                if (!out.contains(c)) {
                    out.add(c);
                }
            }
            if (out.isEmpty()) {
                throw new Fail(6, "no certificate in the PKCS#7");
            }
            return out;
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail(6, "not a PKCS#7: " + e.getMessage());
        }
    }

    /** The first signer's certificate, else the one that issued no other certificate in the bag. */
    static X509Certificate leaf(List<X509Certificate> bag) {
        for (X509Certificate c : bag) {
            boolean issuesOther = false;
            for (X509Certificate o : bag) {
                issuesOther |= o != c && o.getIssuerX500Principal().equals(c.getSubjectX500Principal());
            }
            if (!issuesOther) {
                return c;
            }
        }
        return bag.get(0);
    }

    static void matchKey(X509Certificate c, String label) throws Fail {
        Key k = KeyOps.HSM.get(label);
        if (k == null || !k.isPrivate()) {
            throw new Fail(28, "no private key " + label);
        }
        if (!k.pair.getPublic().equals(c.getPublicKey())) {
            throw new Fail(15, "key " + label + " does not match the certificate");
        }
    }

    // ---- verification ----

    static boolean signedBy(X509Certificate c, java.security.PublicKey key) {
        try {
            c.verify(key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean inDates(X509Certificate c) {
        Date now = new Date();
        return !now.before(c.getNotBefore()) && !now.after(c.getNotAfter());
    }

    static X509CRL currentCrl(String issuer) {
        X509CRL cur = null;
        for (X509CRL crl : issuer(issuer).crls) {
            // on an equal thisUpdate (whole seconds) the CRL stored last counts
            if (cur == null || !crl.getThisUpdate().before(cur.getThisUpdate())) {
                cur = crl;
            }
        }
        return cur;
    }

    /** V(cert): the verify code of a certificate. */
    static int verify(byte[] in) {
        X509Certificate c;
        try {
            c = KeyOps.cert(in);
        } catch (Fail f) {
            return 6;
        }
        String issuer = name(c.getIssuerX500Principal()).getX500NameString();
        Rec ca = ca(issuer);
        if (ca == null) {
            return 10;
        }
        if (!signedBy(c, ca.cert.getPublicKey())) {
            return 11;
        }
        if (!inDates(c)) {
            return 9;
        }
        Rec r = find(issuer, c.getSerialNumber());
        if (r == null) {
            return 3;
        }
        int st = status(r.status);
        if (st != 0) {
            return st;
        }
        X509CRL crl = currentCrl(issuer);
        return crl != null && crl.getRevokedCertificate(c.getSerialNumber()) != null ? 7 : 0;
    }

    static int status(String s) {
        return s.equals("Revoked") ? 1 : s.equals("Suspend") ? 8 : s.endsWith("_Uncheck") ? 13 : 0;
    }

    /** R(N,S): the RA DB code. */
    static int radb(String issuer, BigInteger serial) {
        Rec r = find(issuer, serial);
        if (r == null) {
            return 3;
        }
        int st = status(r.status);
        return st != 0 ? st : new Date().after(r.cert.getNotAfter()) ? 9 : 0;
    }

    static String verifySelf(X509Certificate c) {
        Rec ca = ca(name(c.getIssuerX500Principal()).getX500NameString());
        java.security.PublicKey key = ca != null ? ca.cert.getPublicKey() : selfSigned(c) ? c.getPublicKey() : null;
        return String.valueOf(key != null && signedBy(c, key) && inDates(c));
    }

    static List<byte[]> verifyFromCrl(Req r) throws Exception {
        r.count(2);
        String issuer = key(r, 1);
        Rec ca = ca(issuer);
        if (ca == null) {
            throw new Fail(7, "no CA certificate for " + issuer);
        }
        X509CRL crl = currentCrl(issuer);
        if (crl == null && issuer(issuer).crlURL != null) {
            crl = crl(fetchCrl(issuer(issuer).crlURL));
            try {
                crl.verify(ca.cert.getPublicKey());
            } catch (Exception e) {
                throw new Fail(8, "CRL signature does not verify");
            }
            issuer(issuer).crls.add(crl);
        }
        if (crl == null) {
            throw new Fail(20, "no CRL and no CRL URL for " + issuer);
        }
        return StandIn.reply(String.valueOf(crl.getRevokedCertificate(serial(r.s(2))) == null));
    }

    static X509CRL crl(byte[] b) throws Fail {
        try {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der(b)));
        } catch (Exception e) {
            throw new Fail(6, "not a CRL: " + e.getMessage());
        }
    }

    static List<byte[]> updateCrl(Req r) throws Exception {
        r.count(2);
        String issuer = key(r, 1);
        X509CRL crl = crl(r.b(2));
        if (!name(crl.getIssuerX500Principal()).getX500NameString().equals(issuer)) {
            throw new Fail(2, "the CRL's issuer is not " + issuer);
        }
        Rec ca = ca(issuer);
        if (ca == null) {
            throw new Fail(7, "no CA certificate for " + issuer);
        }
        try {
            crl.verify(ca.cert.getPublicKey());
        } catch (Exception e) {
            throw new Fail(8, "CRL signature does not verify");
        }
        issuer(issuer).crls.add(crl);
        return KeyOps.none();
    }

    static List<byte[]> crlCertInfos(Req r) throws Exception {
        r.count(3);
        Rec ca = null;
        for (Rec x : DB) {
            if (ISecurityCertInfo.TYPE_CA.equals(x.certType) && r.s(1).equals(x.nameId)) {
                ca = x;
            }
        }
        if (ca == null) {
            throw new Fail(7, "no CA named " + r.s(1));
        }
        String from = date(r.s(2));
        String to = date(r.s(3));
        Map<BigInteger, byte[]> out = new LinkedHashMap<BigInteger, byte[]>();
        for (X509CRL crl : issuer(ca.subjectKey()).crls) {
            for (X509CRLEntry e : crl.getRevokedCertificates() == null ? new ArrayList<X509CRLEntry>()
                    : new ArrayList<X509CRLEntry>(crl.getRevokedCertificates())) {
                String d = utc(e.getRevocationDate()).substring(0, 8);
                if (d.compareTo(from) < 0 || d.compareTo(to) > 0 || out.containsKey(e.getSerialNumber())) {
                    continue;
                }
                Rec x = find(ca.subjectKey(), e.getSerialNumber());
                ISecurityCertInfo ci;
                if (x != null) {
                    ci = ci(x.cert, x);
                } else {
                    ci = new ISecurityCertInfo();
                    ci.issuerName = ca.subject;
                    ci.serialNumber = e.getSerialNumber().toString(16).toUpperCase();
                }
                ci.status = ISecurityCertInfo.STATUS_REVOKED;
                out.put(e.getSerialNumber(), ci.getBytes());
            }
        }
        return new ArrayList<byte[]>(out.values());
    }

    static List<byte[]> chain(Req r) throws Exception {
        r.count(1);
        ISecurityCertInfo in = new ISecurityCertInfo();
        in.putBytes(r.b(1));
        if (in.issuerName == null || in.serialNumber == null) {
            throw new Fail(2, "issuer and serial are needed");
        }
        Rec x = find(in.issuerName.getX500NameString(), serial(in.serialNumber));
        if (x == null) {
            throw new Fail(5, "certificate not found");
        }
        List<byte[]> out = new ArrayList<byte[]>();
        while (x != null && out.size() < 16) {
            out.add(ci(x.cert, x).getBytes());
            x = selfSigned(x.cert) ? null : ca(x.issuerKey());
        }
        return out;
    }

    // ---- outside servers ----

    /** {HTTP code, body} of a request, or code 23 when the server can't be reached. */
    static Object[] http(String url, String method, String type, byte[] body) throws Fail {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new Object[] { code, in == null ? new byte[0] : CaServer.read(in) };
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(23, "can't reach " + url + ": " + e.getMessage());
        }
    }

    static byte[] fetchCrl(String url) throws Fail {
        Object[] res = http(url, "GET", null, null);
        if ((Integer) res[0] != 200) {
            throw new Fail(23, url + " answered HTTP " + res[0]);
        }
        crl((byte[]) res[1]);
        return (byte[]) res[1];
    }

    static List<byte[]> request(Req r) throws Exception {
        r.count(2);
        Object[] res = http(r.s(2), "POST", "text/plain", r.b(1));
        int code = (Integer) res[0];
        if (code == 400) {
            throw new Fail(6, "the CA refused the request");
        }
        if (code != 200) {
            throw new Fail(23, "the CA answered HTTP " + code);
        }
        return StandIn.reply((byte[]) res[1]);
    }

    static List<byte[]> revoke(Req r) throws Exception {
        r.count(4);
        String issuer = key(r, 1);
        String form = "issuer=" + URLEncoder.encode(issuer, "UTF-8") + "&serial=" + URLEncoder.encode(r.s(2), "UTF-8")
                + "&password=" + URLEncoder.encode(r.s(3), "UTF-8");
        int code = (Integer) http(r.s(4), "POST", "application/x-www-form-urlencoded", form.getBytes("UTF-8"))[0];
        if (code == 403) {
            throw new Fail(22, "wrong revoke password");
        }
        if (code == 404) {
            throw new Fail(5, "the CA does not know this certificate");
        }
        if (code != 200) {
            throw new Fail(23, "the CA answered HTTP " + code);
        }
        Rec x = find(issuer, serial(r.s(2)));
        if (x != null) {
            x.status = ISecurityCertInfo.STATUS_REVOKED;
        }
        return KeyOps.none();
    }

    static List<byte[]> ocsp(Req r) throws Exception {
        r.count(1);
        X509Certificate c = KeyOps.cert(r.b(1));
        String issuer = name(c.getIssuerX500Principal()).getX500NameString();
        Rec ca = ca(issuer);
        if (ca == null) {
            return StandIn.reply(10);
        }
        String url = null;
        byte[] aia = c.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aia != null) {
            for (AccessDescription d : AuthorityInformationAccess.getInstance(
                    org.bouncycastle.asn1.ASN1OctetString.getInstance(aia).getOctets()).getAccessDescriptions()) {
                if (d.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                    url = d.getAccessLocation().getName().toString();
                }
            }
        }
        url = url != null ? url : issuer(issuer).ocspURL != null ? issuer(issuer).ocspURL : defaultOcspURL;
        if (url == null) {
            throw new Fail(23, "no OCSP URL");
        }
        byte[] nonce = KeyOps.rnd(16);
        OCSPReq req = new OCSPReqBuilder()
                .addRequest(new JcaCertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                        ca.cert, c.getSerialNumber()))
                .setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                        new DEROctetString(nonce))))
                .build();
        Object[] res = http(url, "POST", "application/ocsp-request", req.getEncoded());
        OCSPResp resp;
        try {
            resp = new OCSPResp((byte[]) res[1]);
        } catch (IOException e) {
            throw new Fail(23, "not an OCSP response");
        }
        if ((Integer) res[0] != 200 || resp.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new Fail(23, "OCSP request failed: HTTP " + res[0] + ", status " + resp.getStatus());
        }
        BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
        Extension n = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca.cert.getPublicKey())) || n == null
                || !Arrays.equals(n.getExtnValue().getOctets(), nonce)) {
            throw new Fail(33, "OCSP response signature or nonce does not verify");
        }
        SingleResp s = basic.getResponses()[0];
        Object status = s.getCertStatus();
        if (status instanceof RevokedStatus) {
            RevokedStatus rs = (RevokedStatus) status;
            return StandIn.reply(rs.hasRevocationReason() && rs.getRevocationReason() == CRLReason.certificateHold ? 8 : 1);
        }
        return StandIn.reply(status instanceof UnknownStatus ? 2 : 0);
    }

    // ---- keys with certificates ----

    static List<byte[]> csr(Req r) throws Exception {
        r.count(4);
        PrivateKey priv = KeyOps.privateKey(KeyOps.HSM, r.s(1));
        Key pub = KeyOps.rsaKey(KeyOps.HSM, r.s(2));
        if (!((RSAPublicKey) pub.pair.getPublic()).getModulus()
                .equals(((java.security.interfaces.RSAKey) priv).getModulus())) {
            throw new Fail(15, "the two keys are not a pair");
        }
        X500NameStruct n = new X500NameStruct(r.b(3));
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        add(b, BCStyle.C, n.countryName);
        add(b, BCStyle.ST, n.stateName);
        add(b, BCStyle.L, n.localityName);
        if (n.organizationNameVector != null) {
            for (Object o : n.organizationNameVector) {
                add(b, BCStyle.O, (String) o);
            }
        } else {
            add(b, BCStyle.O, n.organizationName);
        }
        if (n.organizationUnitName != null) {
            for (Object o : n.organizationUnitName) {
                add(b, BCStyle.OU, (String) o);
            }
        }
        add(b, BCStyle.CN, n.commonName);
        int ku = "Encrypt".equals(r.s(4)) ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(b.build(), pub.pair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                        new Extensions(new Extension(Extension.keyUsage, true, new KeyUsage(ku).getEncoded())))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(priv)).getEncoded();
        return StandIn.reply(b64(csr));
    }

    static void add(X500NameBuilder b, ASN1ObjectIdentifier t, String v) {
        if (v != null) {
            b.addRDN(t, v);
        }
    }

    static List<byte[]> importKey(Req r) throws Exception {
        r.count(3);
        X509Certificate c = KeyOps.cert(r.b(2));
        byte[] der = der(r.b(1));
        PrivateKey priv;
        KeyFactory kf = KeyFactory.getInstance("RSA");
        try {
            priv = kf.generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            try {
                org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(der);
                priv = kf.generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                        k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(),
                        k.getCoefficient()));
            } catch (Exception e2) {
                throw new Fail(6, "not an RSA private key");
            }
        }
        if (!((RSAPublicKey) c.getPublicKey()).getModulus().equals(((java.security.interfaces.RSAKey) priv).getModulus())) {
            throw new Fail(15, "the key does not belong to the certificate");
        }
        KeyOps.put(KeyOps.HSM, r.s(3), new Key(KeyInfo.TYPE_PRIVATE, "RSA",
                ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength(), null, new KeyPair(c.getPublicKey(), priv), true),
                false);
        return KeyOps.none();
    }

    static List<byte[]> importPkcs12(Req r) throws Exception {
        r.count(3);
        char[] pw = r.s(1).toCharArray();
        String label = r.s(3);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(r.b(2)), pw);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new Fail(22, "wrong PKCS#12 password");
            }
            throw new Fail(6, "not a PKCS#12: " + e.getMessage());
        }
        String alias = ks.isKeyEntry(label) ? label : null;
        for (String a : java.util.Collections.list(ks.aliases())) {
            alias = alias == null && ks.isKeyEntry(a) ? a : alias;
        }
        if (alias == null) {
            throw new Fail(6, "no key in the PKCS#12");
        }
        PrivateKey priv = (PrivateKey) ks.getKey(alias, pw);
        Certificate[] chain = ks.getCertificateChain(alias);
        X509Certificate leaf = (X509Certificate) chain[0];
        KeyOps.put(KeyOps.HSM, label, new Key(KeyInfo.TYPE_PRIVATE, "RSA",
                ((RSAPublicKey) leaf.getPublicKey()).getModulus().bitLength(), null,
                new KeyPair(leaf.getPublicKey(), priv), true), false);
        store(leaf, ISecurityCertInfo.TYPE_SELF, null, label);
        List<X509Certificate> bag = new ArrayList<X509Certificate>();
        for (Certificate c : chain) {
            bag.add((X509Certificate) c);
        }
        storeCAs(bag, leaf);
        return KeyOps.none();
    }

    static List<byte[]> exportPkcs12(Req r) throws Exception {
        r.count(4);
        Rec x = rec(r, 1, 2);
        Key k = KeyOps.get(KeyOps.HSM, r.s(3));
        matchKey(x.cert, r.s(3));
        if (!k.extractable) {
            throw new Fail(35, "key is not extractable");
        }
        List<Certificate> chain = new ArrayList<Certificate>();
        for (Rec c = x; c != null && chain.size() < 16; c = selfSigned(c.cert) ? null : ca(c.issuerKey())) {
            chain.add(c.cert);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] pw = r.s(4).toCharArray();
        ks.setKeyEntry(r.s(3), k.pair.getPrivate(), pw, chain.toArray(new Certificate[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);
        return StandIn.reply(out.toByteArray());
    }
}
