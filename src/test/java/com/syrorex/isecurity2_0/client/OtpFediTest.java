/*
 * Exercises the one-time-password calls and the FEDI certificate, CRL and message-signature calls
 * against a server started once per class. The class setup builds a self-signed RSA root that
 * carries a CRL distribution point. It loads the root into the certificate database under a
 * password and keeps the root's signer in a static field, so issue can turn CSRs into end-entity
 * certificates and the last steps can sign a CRL with the same root. The FEDI test runs in a fixed
 * order: keys, CSRs, self and partner certificates, message signing, and finally revocation of the
 * self certificate. After revocation, the checks that passed before must throw a revocation
 * exception.
 */
package com.syrorex.isecurity2_0.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityPasswordException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.TestServer;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CaServer;

public class OtpFediTest {

    /**
     * Only written into the root's distribution-point extension and read back through getCRLURL;
     * the CRL that is actually downloaded comes from the CaServer address instead.
     */
    static final String CRL_URL = "http://127.0.0.1:1/fedi-root.crl";
    /**
     * Root key pair, its DER certificate and its signer are shared by the setup, by issue and by
     * the CRL built at the end of the FEDI test.
     */
    static KeyPair root;
    static byte[] rootCert;
    static ContentSigner rootSigner;

    @BeforeClass
    public static void fediRoot() throws Exception {
        // The server must be running before the root is loaded into the database at the end of
        // this method.
        TestServer.start();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        root = g.generateKeyPair();
        rootSigner = new JcaContentSignerBuilder("SHA256withRSA").build(root.getPrivate());
        // Subject and issuer are the same name, so the certificate is self-signed; validity runs
        // from one minute ago to one day ahead (86400000 ms), so it is valid at once and for the
        // whole run.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("O=FEDI,CN=FEDI Root"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name("O=FEDI,CN=FEDI Root"), root.getPublic());
        // Marked critical with the CA flag set, so the root can act as issuer when chains are
        // checked.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(
                    new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL))), null, null) }));
        rootCert = b.build(rootSigner).getEncoded();
        // The public key and the password "root pass" given here are what verifyCACert must be
        // handed later to succeed.
        new FEDICertificateDBProc().loadCACertificate(rootCert, root.getPublic().getEncoded(), "root pass");
    }

    /** A certificate from the FEDI root for the CSR's subject and key. */
    static byte[] issue(String csrB64, long serial) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrB64));
        return new X509v3CertificateBuilder(new X500Name("O=FEDI,CN=FEDI Root"), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                csr.getSubject(), csr.getSubjectPublicKeyInfo()).build(rootSigner).getEncoded();
    }

    /**
     * The public key gets the label plus "-pub"; the private label is returned so a call can be
     * used inline as an argument.
     */
    static String keyPair(String label) throws Exception {
        KeyInfo priv = new KeyInfo();
        priv.algorithm = "RSA-1024";
        priv.keyLabel = label;
        KeyInfo pub = new KeyInfo();
        pub.algorithm = "RSA-1024";
        pub.keyLabel = label + "-pub";
        new KeyMangProc("id", "pswd").genRSAKeyPair(priv, pub);
        return label;
    }

    /**
     * The fail call throws an AssertionError, which this catch does not take, so a call that
     * succeeds still fails the test; a thrown error must carry exactly the expected code as its
     * message.
     */
    static void otpError(String expected, String seed, int len, int chars, int keep, int count) {
        try {
            new OTPProc().getOTPByDate(seed, len, chars, true, keep, count);
            fail(expected);
        } catch (ISecurityException ex) {
            assertEquals(expected, ex.getMessage());
        }
    }

    @Test
    public void oneTimePasswords() throws Exception {
        OTPProc otp = new OTPProc();
        otp.setTransId("OTP-TX");
        // Length 8 with 2 letters; with the flag true, the letters are upper case, as the pattern
        // and the digit-stripping count check.
        String pwd = otp.getOTPByDate("seed-date", 8, 2, true, 60, 3);
        assertTrue(pwd, pwd.matches("[0-9A-Z]{8}") && pwd.replaceAll("[0-9]", "").length() == 2);
        // A wrong password gives 1, the right one gives 0, and verifying the same password again
        // gives 3.
        assertEquals(1, otp.verifyOTP("seed-date", "wrong"));
        assertEquals(0, otp.verifyOTP("seed-date", pwd));
        assertEquals(3, otp.verifyOTP("seed-date", pwd));

        // Kept for one second; after a 1.2 s sleep, the verify result is the code 2.
        String shortLived = otp.getOTPByDate("seed-expire", 6, 0, false, 1, 1);
        Thread.sleep(1200);
        assertEquals(2, otp.verifyOTP("seed-expire", shortLived));

        // Created with the flag false, so letters are lower case; here only two attempts are kept,
        // and after two wrong tries even the right password is refused with 1.
        String counted = otp.getOTPByCount("seed-count", 6, 1, false, 2, 1);
        assertTrue(counted.matches("[0-9a-z]{6}"));
        assertEquals(1, otp.verifyOTP("seed-count", "bad-1"));
        assertEquals(1, otp.verifyOTP("seed-count", "bad-2"));
        assertEquals(1, otp.verifyOTP("seed-count", counted));

        // Seed "seed-e" is never issued, so only the parameter check decides here: a count of 11
        // gives "1".
        otpError("1", "seed-e", 6, 0, 60, 11);
        // Must run before the next line: issuing for "seed-full" makes the second request for it
        // fail with "2".
        otp.getOTPByDate("seed-full", 6, 0, false, 60, 1);
        otpError("2", "seed-full", 6, 0, 60, 1);
        // "seed-date", already issued and verified above, gives "3"; keep 0 gives "4", an empty
        // seed "5", 7 letters in a 6-character password "6", and length 17 "7".
        otpError("3", "seed-date", 6, 0, 60, 1);
        otpError("4", "seed-e", 6, 0, 0, 1);
        otpError("5", "", 6, 0, 60, 1);
        otpError("6", "seed-e", 6, 7, 60, 1);
        otpError("7", "seed-e", 17, 0, 60, 1);
    }

    @Test
    public void fediCertificatesAndMessages() throws Exception {
        FEDICertificateProc proc = new FEDICertificateProc();
        FEDICertificateDBProc db = new FEDICertificateDBProc();
        // A wrong CA password throws ISecurityPasswordException rather than returning false.
        assertTrue(proc.verifyCACert(rootCert, root.getPublic().getEncoded(), "root pass"));
        try {
            proc.verifyCACert(rootCert, root.getPublic().getEncoded(), "not the pass");
            fail();
        } catch (ISecurityPasswordException expected) {
        }

        String label = keyPair("fedi-self");
        // Organisation and user become the O and CN of the request's subject, in that order.
        String csr = proc.getCSR("ORG1", "USER1", "0000", label);
        assertEquals("O=ORG1,CN=USER1", new PKCS10CertificationRequest(Base64.decode(csr)).getSubject().toString());
        byte[] self = issue(csr, 0x100);
        assertTrue(proc.verifyCertMatchKey(self, label));
        // Also creates the "fedi-other" key that the partner CSR below needs, so these two lines
        // keep their order.
        assertFalse(proc.verifyCertMatchKey(self, keyPair("fedi-other")));
        db.loadSelfCertificate(self, label);
        byte[] partner = issue(proc.getCSR("ORG2", "USER2", "0000", "fedi-other"), 0x101);
        db.loadPartnerCertificate(partner);

        // Before revocation, all three checks pass; the RA database check takes the hex serial
        // string.
        assertTrue(proc.verifyCert(self));
        assertTrue(proc.verifyCertFromCertChain(self));
        assertTrue(proc.verifyCertFromRADB("100"));
        FEDICertInfo[] infos = FEDICertInfo.parse(self);
        assertEquals("ORG1", infos[0].getSubjectSID1());
        assertEquals("USER1", infos[0].getSubjectSID2());
        assertEquals("FEDI Root", infos[0].getIssuerSID2());
        assertEquals("Self", infos[0].getCertType());
        // Two PEM blocks in one buffer parse into an array in file order, so index 1 is the
        // partner certificate.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encode(self) + "\n-----END CERTIFICATE-----\n"
                + "-----BEGIN CERTIFICATE-----\n" + Base64.encode(partner) + "\n-----END CERTIFICATE-----\n";
        assertEquals("USER2", FEDICertInfo.parse(pem.getBytes())[1].getSubjectSID2());
        assertEquals("100", db.getAllSelfCertInfos()[0].getSerialNumber());
        assertEquals("101", db.getAllPartnerCertInfos()[0].getSerialNumber());
        assertEquals("FEDI Root", db.getAllCACertInfos()[0].getSubjectSID2());
        assertEquals(Base64.encode(self), db.getCertBySerial("100"));
        // Looked up by the root's CN and read from the distribution-point extension set in the
        // setup.
        assertEquals(CRL_URL, db.getCRLURL("FEDI Root"));
        // generateCRL throws on bytes that are not a CRL, so a non-null result shows that the
        // download parsed as X.509.
        assertTrue(CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
                proc.onLineGetCRL(CaServer.get().base() + "/crl"))) != null);

        FEDIMessageSignatureProc msg = new FEDIMessageSignatureProc();
        msg.setTransId("FEDI-TX");
        String signed = msg.signByFEDICert(Base64.encode(self), "UNB+UNOC:3+ORG1+ORG2'");
        assertTrue(msg.verifyByFEDICert(signed));
        assertTrue(msg.verifyByFEDICertNoCertVerify(signed.getBytes()));
        // A changed message makes verify return false rather than throw, unlike the revoked case
        // below.
        assertFalse(msg.verifyByFEDICert(signed.replace("ORG2'", "ORG3'")));
        String x509Signed = msg.signByX509Cert(Base64.encode(self), "x509 message".getBytes());
        assertTrue(msg.verifyByX509Cert(x509Signed));
        assertTrue(msg.verifyByX509CertNoCertVerify(x509Signed.getBytes()));
        // The signed output holds the message text in clear, so changing it makes the check fail.
        assertFalse(msg.verifyByX509CertNoCertVerify(x509Signed.replace("x509", "X509")));
        // The output is the content, a newline, then "FEDI-SIGNATURE:" and the hex serial of the
        // signer.
        assertTrue(msg.signByFEDICert(Base64.encode(self), "bytes".getBytes()).startsWith("bytes\nFEDI-SIGNATURE:100:"));
        assertTrue(msg.signByX509Cert(Base64.encode(self), "text").startsWith("text\n"));
        // The server appends tab-separated records to this file: operation code first, then
        // operation name, status, transaction id and the Base64 of the data.
        String log = new String(Files.readAllBytes(Paths.get("target/standin-txlog.txt")), "UTF-8");
        assertTrue(log.contains("8058\t"));
        assertTrue(log.contains("\tSign\t0\tFEDI-TX\t" + Base64.encode("UNB+UNOC:3+ORG1+ORG2'".getBytes())));
        assertTrue(log.contains("9022\t"));

        // the CRL lists the self certificate
        X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("O=FEDI,CN=FEDI Root"), new Date());
        // The CRL is signed by the same root and lists serial 0x100, the self certificate, while
        // 0x101 (the partner) stays unlisted.
        crl.addCRLEntry(BigInteger.valueOf(0x100), new Date(), CRLReason.keyCompromise);
        db.updateCRL("FEDI Root", crl.build(rootSigner).getEncoded());
        // The CRL check reports revocation as false, while the calls below throw
        // ISecurityRevokedException instead.
        assertFalse(proc.verifyCertFromCRL("FEDI Root", "100"));
        assertTrue(proc.verifyCertFromCRL("FEDI Root", "101"));
        try {
            proc.verifyCert(self);
            fail();
        } catch (ISecurityRevokedException expected) {
        }
        try {
            // A message signed before the CRL was loaded is refused once its certificate is
            // listed.
            msg.verifyByFEDICert(signed);
            fail();
        } catch (ISecurityRevokedException expected) {
        }
        try {
            // The RA database check also reflects the CRL loaded through updateCRL.
            proc.verifyCertFromRADB("100");
            fail();
        } catch (ISecurityRevokedException expected) {
        }
    }
}
