/*
 * Covers PKCS#7 signing, parsing and verification, in memory and by file, plus enveloped-data
 * decoding, PKCS#1 signatures, template-based XML signatures, Xcom signing, certificate renewal
 * and direct transaction-log writes. The class setup issues two signing certificates through
 * CertificateTest's CA helpers and loads them as self certificates. In each signer array, index 0
 * is the Base64 certificate and index 1 its key label. Many results are checked twice, through the
 * library and through BouncyCastle or the JDK. Several tests read the tab-separated transaction
 * log written by the server under target.
 */
package com.syrorex.isecurity2_0.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.SignerInfo;
import com.syrorex.isecurity2_0.SignerInfoEx;
import com.syrorex.isecurity2_0.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureTest {

    /**
     * Reference URI "" with the enveloped-signature transform signs the whole document except the
     * signature itself; DigestValue and SignatureValue start empty for sign to fill, and Id "Sig1"
     * selects this element.
     */
    static final String TEMPLATE = "<Doc><Data Id=\"d1\">hello</Data><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Sig1\">"
            + "<ds:SignedInfo><ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
            + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
            + "<ds:Reference URI=\"\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/></ds:Transforms>"
            + "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue/></ds:Reference>"
            + "</ds:SignedInfo><ds:SignatureValue/></ds:Signature></Doc>";

    /**
     * Index 0 is the Base64 certificate, index 1 the key label.
     */
    static String[] signerA;
    static String[] signerB;

    @BeforeClass
    public static void signers() throws Exception {
        // The CA must be loaded before certificates can be issued from it.
        CertificateTest.loadCA();
        signerA = CertificateTest.issue("Signer A", "Sign", "");
        signerB = CertificateTest.issue("Signer B", "Sign", "");
        CertificateTest.db.loadSelfCertificate(signerA[0], signerA[1]);
        CertificateTest.db.loadSelfCertificate(signerB[0], signerB[1]);
    }

    /**
     * Decodes a Base64 certificate into a JDK certificate for checks made outside the library.
     */
    static X509Certificate x509(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(b64)));
    }

    /**
     * Reads the whole file each call, so each check sees the records appended so far.
     */
    static String txlog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/standin-txlog.txt")), "UTF-8");
    }

    @Test
    public void pkcs7SignParseVerify() throws Exception {
        PKCS7SignatureProc p7 = new PKCS7SignatureProc();
        p7.setDataContentByString("pay 100 to Bob");
        // Two signers with different digests, so the envelope carries two signer infos.
        p7.sign(signerA[0], "SHA256", "RSA");
        p7.sign(signerB[0], "SHA1", "RSA");
        // Set after signing, yet the id reaches the log, so it is read when the envelope is built.
        p7.setTransId("P7-TX");
        String env = p7.getSignedEnvelopByString();
        CMSSignedData sd = new CMSSignedData(Base64.decode(env));
        // Each signer is verified by BouncyCastle against the certificate the envelope carries for
        // its identifier.
        for (SignerInformation s : sd.getSignerInfos().getSigners()) {
            assertTrue(s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
                    (org.bouncycastle.cert.X509CertificateHolder) sd.getCertificates().getMatches(s.getSID()).iterator().next())));
        }
        assertTrue(txlog().contains("P7-TX"));

        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopString(env);
        assertEquals("pay 100 to Bob", parsed.getDataContentString());
        SignerInfo[] signers = parsed.getSigners();
        assertEquals(2, signers.length);
        // a DER SET orders the signers by their encoding
        SignerInfo a = signerA[0].equals(signers[0].getSignerCert()) ? signers[0] : signers[1];
        assertEquals(signerA[0], a.getSignerCert());
        assertEquals("SHA256", a.getDigestMethod());
        // One signer is checked with certificate verification and the other without it.
        parsed.verify(signers[0]);
        parsed.verifyNoCertVerify(signers[1]);

        // by file
        File data = File.createTempFile("pkcs7", ".txt");
        File out = File.createTempFile("pkcs7", ".p7b");
        File back = File.createTempFile("pkcs7", ".out");
        Files.write(data.toPath(), "file content".getBytes());
        PKCS7SignatureProc byFile = new PKCS7SignatureProc();
        byFile.setDataContentByFile(data.getPath());
        byFile.sign(signerA[0], "SHA512", "RSA");
        byFile.getSignedEnvelopByFile(out.getPath());
        PKCS7SignatureProc fileParsed = new PKCS7SignatureProc();
        fileParsed.parseSignedEnvelopFile(out.getPath());
        fileParsed.getDataContentFile(back.getPath());
        assertEquals("file content", new String(Files.readAllBytes(back.toPath())));

        // the content altered: the signer fails
        String altered = Base64.encode(new String(Base64.decode(env), "ISO-8859-1").replace("Bob", "Eve")
                .getBytes("ISO-8859-1"));
        PKCS7SignatureProc bad = new PKCS7SignatureProc();
        bad.parseSignedEnvelopString(altered);
        SignerInfo failed = bad.getSigners()[0];
        try {
            bad.verify(failed);
            fail();
        } catch (ISecurityVerifyException expected) {
        }
        PKCS7SignatureProc ex = new PKCS7SignatureProc();
        // verifyEx reports through its return value and getSignersEx instead of throwing; here it
        // returns 0 and still lists both signers.
        assertEquals(0, ex.verifyEx(altered, "A123", "EX-TX"));
        SignerInfoEx[] exSigners = ex.getSignersEx();
        assertEquals(2, exSigners.length);

        // the library's own checks
        try {
            // With no content set, building fails; with content but no signer, it fails the same
            // way.
            new PKCS7SignatureProc().getSignedEnvelopByString();
            fail();
        } catch (ISecurityDataNotFoundException expected) {
        }
        PKCS7SignatureProc noSigner = new PKCS7SignatureProc();
        noSigner.setDataContentByString("x");
        try {
            noSigner.getSignedEnvelopByString();
            fail();
        } catch (ISecurityDataNotFoundException expected) {
        }
    }

    @Test
    public void noValidSignerAndRepeatedVerifyEx() throws Exception {
        PKCS7SignatureProc p7 = new PKCS7SignatureProc();
        p7.setDataContentByString("one signer to Bob");
        p7.sign(signerA[0], "SHA256", "RSA");
        String env = p7.getSignedEnvelopByString();
        PKCS7SignatureProc good = new PKCS7SignatureProc();
        good.parseSignedEnvelopString(env);
        SignerInfo valid = good.getSigners()[0];

        // no signature of the altered envelope is valid: a signer it does not hold is refused
        String altered = Base64.encode(new String(Base64.decode(env), "ISO-8859-1").replace("Bob", "Eve")
                .getBytes("ISO-8859-1"));
        PKCS7SignatureProc bad = new PKCS7SignatureProc();
        bad.parseSignedEnvelopString(altered);
        try {
            // The signer info comes from the unaltered envelope.
            bad.verify(valid);
            fail();
        } catch (ISecurityVerifyException expected) {
        }

        // verifyEx after a parse, and again, on one object: the signers of the last call only
        good.verifyEx(env, "A123", "EX-AGAIN");
        assertEquals(0, good.verifyEx(env, "A123", "EX-AGAIN"));
        assertEquals(1, good.getSignersEx().length);
    }

    @Test
    public void revokedSigner() throws Exception {
        // A fresh certificate, so that revoking it does not affect the signers shared with other
        // tests.
        String[] c = CertificateTest.issue("Signer Revoked", "Sign", "");
        CertificateTest.db.loadSelfCertificate(c[0], c[1]);
        PKCS7SignatureProc p7 = new PKCS7SignatureProc();
        p7.setDataContentByString("revoked later");
        p7.sign(c[0], "SHA256", "RSA");
        String env = p7.getSignedEnvelopByString();
        CertInfo ci = CertificateTest.info(c[0]);
        // Marked revoked in the database after signing, so an envelope made while it was valid is
        // refused.
        CertificateTest.db.updateCertificateStatus(ci.getIssuerName(), ci.getSerialNumber(), "Revoked");
        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopString(env);
        try {
            parsed.verify(parsed.getSigners()[0]);
            fail();
        } catch (ISecurityRevokedException expected) {
        }
        PKCS7SignatureProc ex = new PKCS7SignatureProc();
        // With a null second argument, verifyEx returns 1 and the signer's status is also 1.
        assertEquals(1, ex.verifyEx(env, null, "EX-REVOKED"));
        assertEquals(1, ex.getSignersEx()[0].getVerifyStatus());
    }

    @Test
    public void envelopedDataDecodes() throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        // BouncyCastle builds the envelope for signer A's certificate with AES-128-CBC; the
        // library decodes it from that certificate.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509(signerA[0])));
        byte[] env = gen.generate(new CMSProcessableByteArray("secret letter".getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        assertEquals("secret letter", new PKCS7EnvelopedProc().decodeEnvelopedData(Base64.encode(env), signerA[0]));
    }

    @Test
    public void pkcs1SignAndVerify() throws Exception {
        PKCS1SignatureProc p1 = new PKCS1SignatureProc();
        p1.setTransId("P1-TX");
        byte[] data = "pkcs1 data".getBytes();
        byte[] sig = p1.sign(signerA[0], "SHA256", data);
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(x509(signerA[0]).getPublicKey());
        jdk.update(data);
        // The JDK accepts the signature as SHA256withRSA over the raw data with the certificate's
        // key.
        assertTrue(jdk.verify(sig));
        assertTrue(p1.verify(signerA[0], "SHA256", data, sig));
        // Signed through the key label with MD5 and checked through the matching certificate.
        byte[] byLabel = p1.signByKeyLabel(signerA[1], "MD5", data);
        assertTrue(p1.verifyNoCertVerify(signerA[0], "MD5", data, byLabel));
        try {
            // Wrong data throws rather than returning false.
            p1.verifyNoCertVerify(signerA[0], "SHA256", "other".getBytes(), sig);
            fail();
        } catch (ISecurityVerifyException expected) {
        }
        try {
            // SHA384 is refused as a parameter error, not an algorithm error.
            p1.sign(signerA[0], "SHA384", data);
            fail();
        } catch (ISecurityParameterException expected) {
        }
        String log = txlog();
        assertTrue(log.contains("27001\t"));
        // The record holds operation, status, transaction id, Base64 data, certificate and Base64
        // signature, separated by tabs.
        assertTrue(log.contains("\tSign\t0\tP1-TX\t" + Base64.encode(data) + "\t" + signerA[0] + "\t" + Base64.encode(sig)));
    }

    @Test
    public void xmlSignParseVerify() throws Exception {
        XMLSignatureCreater creater = new XMLSignatureCreater();
        XMLSignatureProc xs = creater.createTemplateByString(TEMPLATE, "Sig1");
        xs.setTransId("XML-TX");
        xs.sign(signerA[0]);
        assertEquals("Sig1", xs.getSignatureId());
        String signed = xs.getSignedDocumentByString();
        assertTrue(signed.contains("SignatureValue"));
        File f = File.createTempFile("signed", ".xml");
        xs.getSignedDocumentByFile(f.getPath());

        // The file holds one signature, carrying signer A's certificate.
        XMLSignatureProc[] parsed = creater.parseSignedDocumentFile(f.getPath());
        assertEquals(1, parsed.length);
        assertEquals(signerA[0], parsed[0].getSignerCert());
        parsed[0].verify();
        // verifyByTemplate also checks that the signed document still matches the given template.
        creater.parseSignedDocumentBytes(xs.getSignedDocumentByBytes())[0].verifyByTemplate(TEMPLATE);
        XMLSignatureProc fresh = creater.createTemplateByBytes(xs.getSignedDocumentByBytes(), "Sig1");
        // The field is set directly, so the object checks these bytes rather than its own
        // document.
        fresh.signedData = xs.getSignedDocumentByBytes();
        fresh.verifyByTemplateNoCertVerify(TEMPLATE);
        // new signed data on the same object is checked anew, not given the earlier result
        fresh.signedData = signed.replace(">hello<", ">hellx<").getBytes("UTF-8");
        try {
            fresh.verifyByTemplateNoCertVerify(TEMPLATE);
            fail();
        } catch (ISecurityVerifyException expected) {
        }
        try {
            // Template check fails with its own message when the signature method differs from the
            // signed one.
            XMLSignatureProc other = creater.createTemplateByBytes(null, "Sig1");
            other.signedData = xs.getSignedDocumentByBytes();
            other.verifyByTemplate(TEMPLATE.replace("rsa-sha256", "rsa-sha1"));
            fail();
        } catch (ISecurityVerifyException expected) {
            assertEquals("Template mismatch", expected.getMessage());
        }

        // an altered document fails its reference
        XMLSignatureProc altered = creater.parseSignedDocumentString(signed.replace(">hello<", ">hellx<"), "UTF-8")[0];
        try {
            altered.verify();
            fail();
        } catch (ISecurityVerifyException expected) {
            // The digest covers the whole document, so changing the data fails at the reference.
            assertTrue(expected.getMessage().startsWith("Reference Validation has failed"));
        }

        File t = File.createTempFile("template", ".xml");
        Files.write(t.toPath(), TEMPLATE.getBytes("UTF-8"));
        XMLSignatureProc byFile = creater.createTemplateByFile(t.getPath(), "Sig1");
        // The encoding passed to sign and to getSignedDocumentByString is the same, so the
        // document parses back intact.
        byFile.sign(signerB[0], "UTF-8");
        creater.parseSignedDocumentString(byFile.getSignedDocumentByString("UTF-8"))[0].verify();
        try {
            // Without a signature id, signing fails as data not found.
            creater.createTemplateByString(TEMPLATE, null).sign(signerA[0]);
            fail();
        } catch (ISecurityDataNotFoundException expected) {
        }
    }

    @Test
    public void xcomSignatures() throws Exception {
        KeyMangProc km = new KeyMangProc("id", "pswd");
        // Keys under the labels XCOM (RSA-2048) and XCOM1024 (RSA-1024) are generated before the
        // Xcom signing calls below.
        for (String label : new String[] { "XCOM", "XCOM1024" }) {
            KeyInfo priv = new KeyInfo();
            priv.algorithm = label.equals("XCOM") ? "RSA-2048" : "RSA-1024";
            priv.keyLabel = label;
            KeyInfo pub = new KeyInfo();
            pub.algorithm = priv.algorithm;
            pub.keyLabel = label + "-pub";
            km.genRSAKeyPair(priv, pub);
        }
        XMLSignatureCreater creater = new XMLSignatureCreater();
        XMLSignatureProc xs = creater.createTemplateByString(TEMPLATE, "Sig1");
        xs.signXcom("scope of the transfer".getBytes());
        // The signed scope appears in the document under XcomScope.
        assertTrue(xs.getSignedDocumentByString().contains("XcomScope"));
        creater.parseSignedDocumentBytes(xs.getSignedDocumentByBytes())[0].verifyNoCertVerify();
        XMLSignatureProc xs1024 = creater.createTemplateByString(TEMPLATE, "Sig1");
        xs1024.signXcom1024("scope".getBytes());
        creater.parseSignedDocumentBytes(xs1024.getSignedDocumentByBytes())[0].verifyNoCertVerify();
    }

    @Test
    public void renewCertificate() throws Exception {
        CertInfo ci = CertificateTest.info(signerA[0]);
        // The renewal output carries this string as its signed content.
        CertificateTest.db.setCARenewString(ci.getIssuerName(), "renew request 42");
        String renew = new CertificateProc().renewCert(ci.getIssuerName(), ci.getSerialNumber(), signerA[1],
                signerA[1] + "-pub");
        // The PKCS#7 part starts just after the first CRLF (index plus 2) and ends before the
        // first CRLF followed by a newline.
        String p7 = renew.substring(renew.indexOf("\r\n") + 2, renew.indexOf("\r\n\n"));
        PKCS7SignatureProc parsed = new PKCS7SignatureProc();
        parsed.parseSignedEnvelopString(p7);
        assertEquals("renew request 42", parsed.getDataContentString());
        assertTrue(renew.contains("** CSR **"));
    }

    @Test
    public void transactionLogRecords() throws Exception {
        // The third and fourth arguments give the status column: true is written as "0" and false
        // as "1".
        OprtTxLog.write("log data".getBytes(), signerA[0], "c2lnbg==", true, "Sign", "LOG-1");
        OprtTxLog.writeFEDI("fedi data".getBytes(), null, "", false, "Verify", "LOG-2");
        // The extra false argument makes this write asynchronous, hence the polling below.
        OprtTxLog.write("async".getBytes(), "", "", true, "Sign", "LOG-3", false);
        // Polls at most 50 times, every 100 ms, about 5 s, until the record appears.
        for (int i = 0; i < 50 && !txlog().contains("LOG-3"); i++) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(Paths.get("target/standin-txlog.txt"));
        String one = null;
        for (String l : lines) {
            // Keeps the last matching line, so the newest LOG-1 record is used if the log holds
            // older ones.
            one = l.contains("LOG-1") ? l : one;
        }
        // A limit of -1 keeps empty trailing columns, so the column indexes stay fixed.
        String[] col = one.split("\t", -1);
        assertEquals("4023", col[0]);
        // Column 1 and column 4, the transaction id, are not checked here.
        assertEquals("Sign", col[2]);
        assertEquals("0", col[3]);
        assertEquals(Base64.encode("log data".getBytes()), col[5]);
        assertEquals(signerA[0], col[6]);
        assertEquals("c2lnbg==", col[7]);
        assertTrue(txlog().contains("8058\t"));
        assertTrue(txlog().contains("\tVerify\t1\tLOG-2\t"));
        assertTrue(txlog().contains("LOG-3"));
    }
}
