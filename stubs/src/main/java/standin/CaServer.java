package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stand-in for the CA that the i-Security server contacts: issues, revokes and publishes CRLs and
 * OCSP answers over HTTP on 127.0.0.1, with a CA key it generates at start.
 */
public class CaServer {

    private static CaServer instance;

    final KeyPair key;
    final X509Certificate cert;
    final X500Name subject;
    private final HttpServer http;
    private final String base;
    private BigInteger next = BigInteger.valueOf(0x1000);
    private BigInteger crlNumber = BigInteger.ZERO;
    /** issued serial -> {revocation date, reason}, or null while not revoked. */
    private final Map<BigInteger, Object[]> issued = new LinkedHashMap<BigInteger, Object[]>();

    /** The CA stand-in of this process, started on first use. */
    public static synchronized CaServer get() throws Exception {
        if (instance == null) {
            instance = new CaServer();
        }
        return instance;
    }

    private CaServer() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(Integer.parseInt(setting("ca.keySize", "2048")));
        key = g.generateKeyPair();
        subject = new X500Name(setting("ca.subject", "C=TW,O=iSecurity Stub,CN=Stub Root CA"));
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, key.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key.getPublic()));
        cert = new JcaX509CertificateConverter().getCertificate(b.build(signer()));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(setting("ca.port", "0"))), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    static String setting(String name, String dflt) {
        return StandIn.OWN.getProperty(name, dflt).trim();
    }

    public String base() {
        return base;
    }

    ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "text/plain";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = read(ex.getRequestBody());
            if (path.equals("/cacert")) {
                body = java.util.Base64.getEncoder().encode(cert.getEncoded());
            } else if (path.equals("/request")) {
                body = issue(in, ex.getRequestURI().getQuery());
                code = body == null ? 400 : 200;
                body = body == null ? "not a CSR".getBytes() : body;
            } else if (path.equals("/revoke")) {
                code = revoke(form(new String(in, "UTF-8")));
                body = (code == 200 ? "OK" : "refused").getBytes();
            } else if (path.equals("/crl")) {
                body = crl();
                type = "application/pkix-crl";
            } else if (path.equals("/ocsp")) {
                body = ocsp(in);
                type = "application/ocsp-response";
            } else {
                code = 404;
                body = "not found".getBytes();
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    /** A certificate for the CSR (B64 text of DER), or null for a bad CSR. */
    private synchronized byte[] issue(byte[] in, String query) throws Exception {
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(java.util.Base64.getMimeDecoder()
                    .decode(new String(in, "ISO-8859-1").replaceAll("-----[^-]+-----", "")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        long now = System.currentTimeMillis();
        long days = Long.parseLong(setting("ca.validityDays", "365"));
        Date from = new Date(now - 60000L);
        Date to = new Date(now + days * 86400000L);
        if (query != null && query.startsWith("days=")) {
            to = new Date(now + Long.parseLong(query.substring(5)) * 86400000L);
        } else if ("expired=true".equals(query)) {
            from = new Date(now - 2 * 86400000L);
            to = new Date(now - 86400000L);
        }
        BigInteger serial = next;
        next = next.add(BigInteger.ONE);
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(subject, serial, from, to,
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        Extension ku = null;
        for (org.bouncycastle.asn1.pkcs.Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            ku = Extensions.getInstance(a.getAttrValues().getObjectAt(0)).getExtension(Extension.keyUsage);
        }
        if (ku != null) {
            b.addExtension(ku);
        } else {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        }
        GeneralName crlUri = new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl");
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(crlUri)), null, null) }));
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                new AccessDescription(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp"))));
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(cert));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(csr.getSubjectPublicKeyInfo()));
        issued.put(serial, null);
        return java.util.Base64.getEncoder().encode(b.build(signer()).getEncoded());
    }

    private synchronized int revoke(Map<String, String> f) throws Exception {
        if (!setting("ca.revokePassword", "revoke-pass").equals(f.get("password"))) {
            return 403;
        }
        BigInteger serial;
        try {
            serial = new BigInteger(String.valueOf(f.get("serial")).trim(), 16);
        } catch (NumberFormatException e) {
            return 404;
        }
        String me = CertOps.name(cert.getSubjectX500Principal()).getX500NameString();
        if (!me.equals(f.get("issuer")) || !issued.containsKey(serial)) {
            return 404;
        }
        if (issued.get(serial) == null) {
            int reason = f.containsKey("reason") ? Integer.parseInt(f.get("reason")) : CRLReason.unspecified;
            issued.put(serial, new Object[] { new Date(), reason });
        }
        return 200;
    }

    private synchronized byte[] crl() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(subject, now);
        b.setNextUpdate(new Date(now.getTime() + 86400000L));
        crlNumber = crlNumber.add(BigInteger.ONE);
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(crlNumber));
        for (Map.Entry<BigInteger, Object[]> e : issued.entrySet()) {
            if (e.getValue() != null) {
                b.addCRLEntry(e.getKey(), (Date) e.getValue()[0], (Integer) e.getValue()[1]);
            }
        }
        return b.build(signer()).getEncoded();
    }

    private synchronized byte[] ocsp(byte[] in) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(in);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder me = new JcaX509CertificateHolder(cert);
        BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(key.getPublic(),
                dcp.get(org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
        for (Req r : req.getRequestList()) {
            BigInteger serial = r.getCertID().getSerialNumber();
            CertificateStatus status;
            if (!r.getCertID().matchesIssuer(me, dcp) || !issued.containsKey(serial)) {
                status = new UnknownStatus();
            } else if (issued.get(serial) != null) {
                status = new RevokedStatus((Date) issued.get(serial)[0], (Integer) issued.get(serial)[1]);
            } else {
                status = CertificateStatus.GOOD;
            }
            b.addResponse(r.getCertID(), status);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(signer(), new X509CertificateHolder[] { me }, new Date()));
        return resp.getEncoded();
    }
}
