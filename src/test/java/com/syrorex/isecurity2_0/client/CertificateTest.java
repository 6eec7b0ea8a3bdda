/*
 * Exercises certificate issuance, verification, revocation and certificate database queries
 * through CertificateProc, CertificateDBProc and KeyMangProc, against the server that TestServer
 * starts and the CA server from CaServer. loadCA runs first and fills the shared static state: the
 * CA base URL, the CA certificate text, the key manager, and the CA entry stored in the database
 * under the name id "StubCA". The issue helper generates an RSA-1024 key pair on the server,
 * builds a CSR for it and has the CA sign it online, returning the Base64 certificate with its
 * private key label. Tests then load these certificates into the one static db as self or partner
 * entries and check how each verify call and query answers.
 */
package com.syrorex.isecurity2_0.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.ISecurityCertInfo;
import com.syrorex.isecurity2_0.ISecurityCertNotFoundException;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityExpiredException;
import com.syrorex.isecurity2_0.ISecurityIssuerNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerVerifyException;
import com.syrorex.isecurity2_0.ISecurityNotRegisterException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityPasswordException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecuritySuspendException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.RSAKeyValue;
import com.syrorex.isecurity2_0.TestServer;
import com.syrorex.isecurity2_0.X500NameStruct;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CaServer;

public class CertificateTest {

    /**
     * Base URL of the CA server; paths such as /request, /revoke, /crl and /ocsp are appended to
     * it, and a non-null value marks loadCA as done.
     */
    static String ca;
    /**
     * CA certificate text exactly as fetched from /cacert; certificateBagsInPkcs7 decodes it again
     * to put the CA into a PKCS#7 bag.
     */
    static String caB64;
    /**
     * Created in loadCA with the same id and password pair that KeyCryptoTest uses.
     */
    static KeyMangProc km;
    static CertificateProc cp = new CertificateProc();
    public static CertificateDBProc db = new CertificateDBProc();
    /**
     * Counter behind the key labels made by issue; it is incremented before use, so the first
     * label is "cert-key-1", and it is never reset.
     */
    static int labels;

    @BeforeClass
    public static synchronized void loadCA() throws Exception {
        if (ca != null) {
            return;
        }
        TestServer.start();
        ca = CaServer.get().base();
        km = new KeyMangProc("id", "pswd");
        InputStream in = new URL(ca + "/cacert").openStream();
        caB64 = new String(readAll(in));
        // Registers the CA under the name id "StubCA", which databaseQueries reads back through
        // getNameId and the CRL query in requestVerifyRevokeFlow selects by.
        db.loadCACertificate(caB64, "StubCA");
    }

    /**
     * Reads one byte at a time until read returns -1, then closes the stream; the result is the
     * raw bytes with no charset applied.
     */
    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) {
            b.write(c);
        }
        in.close();
        return b.toByteArray();
    }

    static X500NameStruct name(String dn) throws Exception {
        return new X500NameStruct(dn);
    }

    /** A new stand-in key pair and a certificate for it from the CA stand-in; returns {B64 cert, label}. */
    public static String[] issue(String cn, String usage, String query) throws Exception {
        String label = "cert-key-" + (++labels);
        KeyInfo priv = new KeyInfo();
        priv.algorithm = "RSA-1024";
        priv.keyLabel = label;
        KeyInfo pub = new KeyInfo();
        pub.algorithm = "RSA-1024";
        pub.keyLabel = label + "-pub";
        km.genRSAKeyPair(priv, pub);
        String csr = cp.getCSR(label, label + "-pub", name("C=TW,O=Test Org,OU=Unit,CN=" + cn), usage);
        return new String[] { cp.onLineRequestCertificate(csr, ca + "/request" + query), label };
    }

    static CertInfo info(String b64) throws Exception {
        // The certificate text is decoded to DER before CertificateProc parses it.
        return CertificateProc.getCertInfo(Base64.decode(b64));
    }

    static String today() {
        // The day is taken in UTC and written as eight digits, year then month then day, the form
        // the expiry and CRL queries accept.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static boolean has(CertInfo[] list, String serial) {
        // A null list counts as no match, since queries such as getPartnerCertInfosBySubjectCN
        // return null when nothing is found.
        for (int i = 0; list != null && i < list.length; i++) {
            if (serial.equals(list[i].getSerialNumber())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void requestVerifyRevokeFlow() throws Exception {
        try {
            // A Base64 string that is not a CSR must be refused with a format exception before any
            // certificate is issued.
            cp.onLineRequestCertificate("bm90LWEtY3Ny", ca + "/request");
            fail();
        } catch (ISecurityFormatException expected) {
        }
        String[] c = issue("Flow User", "Sign", "");
        byte[] der = cp.decodeCertBase64(c[0]);
        // Decoding and encoding again must give back exactly the same text, so callers can compare
        // certificates as strings.
        assertEquals(c[0], cp.encodeCertBase64(der));
        CertInfo ci = new CertInfo(der);
        assertEquals("Flow User", ci.getSubjectName().commonName);
        assertEquals("Sign", ci.getKeyUsage());
        // The certificate type is still null because this certificate has not been loaded into the
        // database yet; after loadSelfCertificate, TYPE_SELF is reported.
        assertNull(ci.getCertType());
        RSAKeyValue rkv = cp.getCertPublicKey(der);
        // The modulus in the issued certificate must equal the one the server holds for the
        // private key label, which ties the certificate to the generated pair.
        assertArrayEquals(rkv.modulus, km.getRSAPublicKey(keyInfo(c[1])).modulus);
        assertTrue(cp.verifyCertificateSelf(der));

        // Loading the certificate as a self certificate binds it to its private key label; the RA
        // DB and OCSP checks below rely on this entry.
        db.loadSelfCertificate(c[0], c[1]);
        assertEquals(ISecurityCertInfo.TYPE_SELF, new CertInfo(der, false).getCertType());
        assertTrue(cp.verifyCertificate(der));
        X500NameStruct issuer = ci.getIssuerName();
        String serial = ci.getSerialNumber();
        assertTrue(cp.verifyCertificateFromRADB(issuer, serial));
        assertTrue(cp.verifyCertificateFromOCSP(issuer, serial));

        try {
            // The CA server accepts the revocation only with "revoke-pass", so a wrong password
            // must map to ISecurityPasswordException.
            cp.onLineRevokeCertificate(issuer, serial, "wrong", ca + "/revoke");
            fail();
        } catch (ISecurityPasswordException expected) {
        }
        // a CRL before and one after the revocation, fetched with no pause: the one stored last counts
        File before = File.createTempFile("stub", ".crl");
        File crl = File.createTempFile("stub", ".crl");
        before.deleteOnExit();
        crl.deleteOnExit();
        cp.onLineGetCRL(before.getPath(), ca + "/crl");
        cp.onLineRevokeCertificate(issuer, serial, "revoke-pass", ca + "/revoke");
        cp.onLineGetCRL(crl.getPath(), ca + "/crl");
        // The earlier CRL is stored first and the later one second; if the two calls were swapped,
        // the final CRL check would still see the serial as valid.
        db.updateCRL(issuer, before.getPath());
        assertTrue(cp.verifyCertificateFromCRL(issuer, serial));
        db.updateCRL(issuer, crl.getPath());
        // verifyCertificateFromCRL reports revocation by returning false, whereas
        // verifyCertificate and verifyCertificateFromOCSP below throw ISecurityRevokedException.
        assertFalse(cp.verifyCertificateFromCRL(issuer, serial));
        try {
            cp.verifyCertificate(der);
            fail();
        } catch (ISecurityRevokedException expected) {
        }
        try {
            cp.verifyCertificateFromOCSP(issuer, serial);
            fail();
        } catch (ISecurityRevokedException expected) {
        }
        // Asks for the "StubCA" CRL entries from today to today, so the serial revoked above must
        // be among them.
        CertInfo[] revoked = db.getCRLCertInfos("StubCA", today(), today());
        assertTrue(has(revoked, serial));
    }

    /**
     * Only the label is set, which is enough for getRSAPublicKey to find the key.
     */
    static KeyInfo keyInfo(String label) {
        KeyInfo k = new KeyInfo();
        k.keyLabel = label;
        return k;
    }

    @Test
    public void eachVerifyStatusMapsToItsException() throws Exception {
        // no issuer: signed by a CA the DB does not hold
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair other = g.generateKeyPair();
        // Both certificates are signed by a locally generated key. The first names an issuer the
        // database does not hold; the second reuses the CA's subject DN but not its key, so the
        // issuer is found and the signature check fails.
        byte[] unknownIssuer = selfMade("CN=Other CA", "CN=Orphan", other);
        byte[] forged = selfMade("C=TW,O=iSecurity Stub,CN=Stub Root CA", "CN=Forged", other);
        expect(unknownIssuer, ISecurityIssuerNotFoundException.class);
        expect(forged, ISecurityIssuerVerifyException.class);
        // The CA server issues this certificate already expired, so verification must raise the
        // expired exception.
        expect(Base64.decode(issue("Expired", "Sign", "?expired=true")[0]), ISecurityExpiredException.class);
        byte[] partner = Base64.decode(issue("Partner Status", "Sign", "")[0]);
        // A valid certificate not yet in the database must be reported as not registered; after it
        // is loaded as a partner, its status decides the result.
        expect(partner, ISecurityNotRegisterException.class);
        db.loadPartnerCertificate(Base64.encode(partner), "partner");
        CertInfo ci = new CertInfo(partner);
        // The status is set to "suspend", so both verifyCertificate and verifyCertificateFromRADB
        // throw ISecuritySuspendException until the status is set back to "Valid".
        db.updateCertificateStatus(ci.getIssuerName(), ci.getSerialNumber(), "suspend");
        expect(partner, ISecuritySuspendException.class);
        try {
            cp.verifyCertificateFromRADB(ci.getIssuerName(), ci.getSerialNumber());
            fail();
        } catch (ISecuritySuspendException expected) {
        }
        db.updateCertificateStatus(ci.getIssuerName(), ci.getSerialNumber(), "Valid");
        assertTrue(cp.verifyCertificate(partner));
    }

    static byte[] selfMade(String issuer, String subject, KeyPair signer) throws Exception {
        // Serial 10, valid from now for 86400000 ms (one day), with the signer's public key as the
        // subject key and any issuer DN, signed SHA256withRSA by the signer's private key.
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), signer.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded();
    }

    /**
     * The exception class must match exactly, so a subclass of the expected type fails. The
     * AssertionError from fail is not an ISecurityException, so it is not caught and the test
     * fails with the expected type's name.
     */
    static void expect(byte[] cert, Class<? extends ISecurityException> type) throws Exception {
        try {
            cp.verifyCertificate(cert);
            fail(type.getSimpleName());
        } catch (ISecurityException ex) {
            assertEquals(type, ex.getClass());
        }
    }

    @Test
    public void databaseQueries() throws Exception {
        // Three self certificates share the CN "DB Self": oldSelf is issued before newSelf, and
        // enc has the usage "Encrypt".
        String[] oldSelf = issue("DB Self", "Sign", "");
        String[] newSelf = issue("DB Self", "Sign", "");
        String[] enc = issue("DB Self", "Encrypt", "");
        String[] partner = issue("DB Partner", "Sign", "");
        db.loadSelfCertificate(oldSelf[0], oldSelf[1]);
        db.loadSelfCertificate(newSelf[0], newSelf[1]);
        db.loadSelfCertificate(enc[0], enc[1]);
        db.loadPartnerCertificate(partner[0], "partner-1");
        CertInfo o = info(oldSelf[0]);
        CertInfo n = info(newSelf[0]);
        CertInfo p = info(partner[0]);
        X500NameStruct issuer = o.getIssuerName();

        assertEquals("Encrypt", info(enc[0]).getKeyUsage());
        // The issuer and serial lookup returns the Base64 text exactly as loaded. The serial-only
        // overload returns an array, and it returns null for an unknown serial, whereas the issuer
        // form throws for an unknown serial, as the end of this test shows.
        assertEquals(newSelf[0], db.getCertificateBySerial(issuer, n.getSerialNumber()));
        assertEquals(newSelf[0], db.getCertificateBySerial(n.getSerialNumber())[0]);
        assertNull(db.getCertificateBySerial("ABCDEF0123"));
        assertEquals(newSelf[1], db.getCertificatePrivateKeyLabelBySerial(issuer, n.getSerialNumber()));
        // With "new", the lookup must return exactly one certificate, the newer one; with "Old",
        // the older one must be among the results. The mixed letter case of "sign", "Sign" and
        // "Old" is expected to be accepted.
        CertInfo[] news = db.getCertificateBySubjectAndUsage(issuer, n.getSubjectName(), "sign", "new");
        assertEquals(1, news.length);
        assertEquals(n.getSerialNumber(), news[0].getSerialNumber());
        assertTrue(has(db.getCertificateBySubjectAndUsage(issuer, n.getSubjectName(), "Sign", "Old"), o.getSerialNumber()));
        // Self and partner certificates are kept in separate lists: the partner serial never shows
        // up among the self certificates, and the self one never among the partners.
        assertTrue(has(db.getAllSelfCertInfos(), o.getSerialNumber()));
        assertFalse(has(db.getAllSelfCertInfos(), p.getSerialNumber()));
        assertTrue(has(db.getAllPartnerCertInfos(), p.getSerialNumber()));
        assertTrue(has(db.getPartnerCertInfosBySubject(p.getSubjectName()), p.getSerialNumber()));
        assertTrue(has(db.getPartnerCertInfosBySubjectCN("DB Partner"), p.getSerialNumber()));
        // No match gives null rather than an empty array.
        assertNull(db.getPartnerCertInfosBySubjectCN("Nobody"));
        // Assumes "StubCA" is the first CA in the database, which holds while loadCA's entry is
        // the only CA loaded.
        assertEquals("StubCA", db.getAllCACertInfos()[0].getNameId());
        CertInfo[] chain = db.getCertChain(n);
        // The chain runs from the certificate itself at index 0 up to the root CA at index 1,
        // since the CA server signs directly with its root.
        assertEquals(2, chain.length);
        assertEquals("Stub Root CA", chain[1].getSubjectName().commonName);

        db.setCRLURL(issuer, ca + "/crl");
        assertEquals(ca + "/crl", db.getCRLURL(issuer));
        // The default OCSP URL answers for an issuer that has no URL of its own; setting a
        // per-issuer URL afterwards must override it, so the order of these calls matters.
        db.setDefaultOCSPURL(ca + "/ocsp");
        assertEquals(ca + "/ocsp", db.getOCSPURL(issuer));
        db.setOCSPURL(issuer, "http://127.0.0.1:1/ocsp");
        assertEquals("http://127.0.0.1:1/ocsp", db.getOCSPURL(issuer));
        db.setCARenewString(issuer, "renew-me");
        assertEquals("renew-me", db.getCARenewString(issuer));
        // Each OCSP setter points at a different loaded certificate, so each getter proves that
        // its own slot was stored.
        db.setOCSPSignerCertIssuerSerial(issuer, issuer, p.getSerialNumber());
        db.setOCSPResponderCertIssuerSerial(issuer, issuer, n.getSerialNumber());
        db.setOCSPResponderCACertIssuerSerial(issuer, issuer, o.getSerialNumber());
        assertEquals(partner[0], db.getOCSPSignerCert(issuer));
        assertEquals(newSelf[0], db.getOCSPResponderCert(issuer));
        assertEquals(oldSelf[0], db.getOCSPResponderCACert(issuer));

        File sig = File.createTempFile("sig", ".txt");
        sig.deleteOnExit();
        Files.write(sig.toPath(), "signature text".getBytes());
        // getSignatureData returns the file's contents as text.
        assertEquals("signature text", db.getSignatureData(sig.getPath()));

        String[] expired = issue("DB Expired", "Sign", "?expired=true");
        // Loaded as a partner so that the expiry query and the removal by expiry date both have a
        // target; the fresh newSelf certificate must not be caught by either.
        db.loadPartnerCertificate(expired[0], "expired");
        CertInfo e = info(expired[0]);
        assertTrue(has(db.getExpiredCertInfos(today()), e.getSerialNumber()));
        assertFalse(has(db.getExpiredCertInfos(today()), n.getSerialNumber()));
        db.removeCertificatesByExpireDate(today());
        assertFalse(has(db.getAllPartnerCertInfos(), e.getSerialNumber()));

        // After removal, the issuer and serial lookup throws ISecurityCertNotFoundException
        // instead of returning null.
        db.removeCertificateBySerial(issuer, p.getSerialNumber());
        try {
            db.getCertificateBySerial(issuer, p.getSerialNumber());
            fail();
        } catch (ISecurityCertNotFoundException expected) {
        }
    }

    @Test
    public void certificateBagsInPkcs7() throws Exception {
        String[] c = issue("P7 User", "Sign", "");
        // Builds a PKCS#7 SignedData with no signers and no content, used only as a bag that
        // carries the CA certificate and the user certificate.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new JcaCertStore(java.util.Arrays.asList(
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(caB64))),
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(c[0]))))));
        byte[] p7 = gen.generate(new CMSAbsentContent()).getEncoded();
        // Even with the CA first in the bag, CertInfo with true must pick the user's certificate,
        // named "P7 User".
        assertEquals("P7 User", new CertInfo(p7, true).getSubjectName().commonName);
        // The certificate is loaded from the bag and bound to the issued key label, which the
        // label lookup by serial then confirms.
        db.loadSelfCertificateByPKCS7(Base64.encode(p7), c[1]);
        CertInfo ci = info(c[0]);
        assertEquals(c[1], db.getCertificatePrivateKeyLabelBySerial(ci.getIssuerName(), ci.getSerialNumber()));
        assertTrue(cp.verifyCertificate(Base64.decode(c[0])));
    }

    @Test
    public void libraryArgumentChecks() throws Exception {
        try {
            // An empty X500NameStruct cannot match any stored issuer and is reported as data not
            // found.
            db.getCertificateBySerial(new X500NameStruct(), "01");
            fail();
        } catch (ISecurityDataNotFoundException expected) {
        }
        try {
            // Dates must be eight digits without separators, so a dashed date is a parameter
            // error.
            db.getExpiredCertInfos("2024-01-01");
            fail();
        } catch (ISecurityParameterException expected) {
        }
        try {
            // An end date with month 13 and day 99 is rejected as a parameter error even though
            // its form is right.
            db.getCRLCertInfos("StubCA", "20240101", "20241399");
            fail();
        } catch (ISecurityParameterException expected) {
        }
        try {
            // "Auth" is not among the key usages the CSR accepts.
            cp.getCSR("a", "b", name("CN=x"), "Auth");
            fail();
        } catch (ISecurityParameterException expected) {
        }
        try {
            // The age selector accepts only new or old, so "Newest" is refused.
            db.getCertificateBySubjectAndUsage(name("CN=a"), name("CN=b"), "Sign", "Newest");
            fail();
        } catch (ISecurityParameterException expected) {
        }
    }

    @Test
    public void pkcs12AndEncryptionKeyImport() throws Exception {
        String[] c = issue("P12 User", "Sign", "");
        db.loadSelfCertificate(c[0], c[1]);
        CertInfo ci = info(c[0]);
        // The private key is exported together with the certificate under the PKCS#12 password
        // "p12-pass"; the file is then imported under a new label.
        byte[] p12 = km.exportPKCS12(ci.getIssuerName(), ci.getSerialNumber(), c[1], "p12-pass");
        File f = File.createTempFile("key", ".p12");
        f.deleteOnExit();
        Files.write(f.toPath(), p12);
        try {
            km.importPKCS12("wrong", f.getPath(), "p12-imported");
            fail();
        } catch (ISecurityPasswordException expected) {
        }
        km.importPKCS12("p12-pass", f.getPath(), "p12-imported");
        SecurityUtil su = new SecurityUtil();
        byte[] data = "pkcs12".getBytes();
        // RSA encryption of the same six bytes under the original and the imported label must give
        // the same bytes, which shows the imported key is the original key.
        assertArrayEquals(su.encryptByRSA("RSA", c[1], data, 0, 6), su.encryptByRSA("RSA", "p12-imported", data, 0, 6));

        // an encryption certificate and its private key made outside
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        // The CSR is built locally, so the private key exists outside the server until
        // importEncCertPrivateKey sends its PKCS#8 encoding with the issued certificate.
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("C=TW,CN=Enc User"), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        String cert = cp.onLineRequestCertificate(Base64.encode(csr), ca + "/request");
        km.importEncCertPrivateKey(Base64.encode(kp.getPrivate().getEncoded()), cert, "enc-imported");
        byte[] sig = su.encryptByRSA("RSA", "enc-imported", data, 0, 6);
        X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(cert)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, x.getPublicKey());
        // The JDK's PKCS#1 cipher opens the result with the certificate's public key, so "RSA"
        // under the imported label is a private-key operation with PKCS#1 padding.
        assertArrayEquals(data, rsa.doFinal(sig));
        assertEquals("enc-imported", db.getCertificatePrivateKeyLabelBySerial(info(cert).getIssuerName(),
                info(cert).getSerialNumber()));

        // a key that does not belong to the certificate: the registration is rolled back
        String cert2 = cp.onLineRequestCertificate(Base64.encode(csr), ca + "/request");
        KeyPair wrong = g.generateKeyPair();
        try {
            km.importEncCertPrivateKey(Base64.encode(wrong.getPrivate().getEncoded()), cert2, "enc-wrong");
            fail();
        } catch (ISecurityException expected) {
        }
        // The lookup must fail: the certificate from the refused import must not remain in the
        // database.
        try {
            db.getCertificateBySerial(info(cert2).getIssuerName(), info(cert2).getSerialNumber());
            fail();
        } catch (ISecurityCertNotFoundException expected) {
        }
    }
}
