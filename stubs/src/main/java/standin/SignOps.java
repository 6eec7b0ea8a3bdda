package standin;

import com.syrorex.isecurity2_0.ISecurityCertInfo;
import com.syrorex.isecurity2_0.SignerInfo;
import com.syrorex.isecurity2_0.SignerInfoEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import standin.CertOps.Rec;
import standin.StandIn.Fail;
import standin.StandIn.Op;
import standin.StandIn.Req;

/**
 * Stand-in for the i-Security server: PKCS#7 and PKCS#1 signatures, enveloped data, XML
 * signatures and the transaction log.
 */
class SignOps {

    static final String DS = XMLSignature.XMLNS;
    static final Map<String, String> DIGEST_OIDS = new HashMap<String, String>();

    static {
        DIGEST_OIDS.put("1.3.14.3.2.26", "SHA1");
        DIGEST_OIDS.put("2.16.840.1.101.3.4.2.1", "SHA256");
        DIGEST_OIDS.put("2.16.840.1.101.3.4.2.3", "SHA512");
        DIGEST_OIDS.put("1.2.840.113549.2.5", "MD5");
    }

    static void register(Map<Integer, Op> ops) {
        ops.put(21001, CertOps.locked(SignOps::p7Sign));
        ops.put(1002, CertOps.locked(r -> {
            r.count(1);
            return p7Parse(r.b(1), false, null);
        }));
        ops.put(31002, CertOps.locked(r -> {
            r.count(6);
            return p7Parse(r.b(1), true, r);
        }));
        ops.put(1005, CertOps.locked(SignOps::envelope));
        ops.put(27001, CertOps.locked(r -> {
            r.count(6);
            X509Certificate c = KeyOps.cert(r.b(1));
            return p1Sign(r, key(c), CertOps.b64(c.getEncoded()));
        }));
        ops.put(27003, CertOps.locked(r -> {
            r.count(6);
            KeyOps.Key k = KeyOps.rsaKey(KeyOps.HSM, r.s(1));
            if (!k.isPrivate()) {
                throw new Fail(25, "not an RSA private key: " + r.s(1));
            }
            return p1Sign(r, k.pair.getPrivate(), "");
        }));
        ops.put(27002, CertOps.locked(SignOps::p1Verify));
        ops.put(22001, CertOps.locked(r -> {
            r.count(8);
            return xmlSign(r, r.s(3), "xml");
        }));
        ops.put(22002, CertOps.locked(r -> {
            r.count(5);
            return xmlSign(r, null, "xcom");
        }));
        ops.put(22003, CertOps.locked(r -> {
            r.count(5);
            return xmlSign(r, null, "xcom1024");
        }));
        ops.put(2002, CertOps.locked(SignOps::xmlVerify));
        ops.put(2003, CertOps.locked(SignOps::xmlParse));
        ops.put(4023, SignOps::txlog);
        ops.put(8058, SignOps::txlog);
    }

    // ---- helpers ----

    /** The Self certificate's private key: KEY(cert). */
    static PrivateKey key(X509Certificate c) throws Fail {
        Rec r = CertOps.find(CertOps.name(c.getIssuerX500Principal()).getX500NameString(), c.getSerialNumber());
        if (r == null || !ISecurityCertInfo.TYPE_SELF.equals(r.certType)) {
            throw new Fail(5, "not a registered Self certificate");
        }
        KeyOps.Key k = r.keyLabel == null ? null : KeyOps.HSM.get(r.keyLabel);
        if (k == null || !k.isPrivate()) {
            throw new Fail(14, "no private key for this certificate");
        }
        if (!k.pair.getPublic().equals(c.getPublicKey())) {
            throw new Fail(15, "the private key does not match the certificate");
        }
        return k.pair.getPrivate();
    }

    /** DIG name (SHA1 also when empty) as the JCA signature algorithm; code 26 for others. */
    static String sigAlg(String dig) throws Exception {
        String n = dig.toUpperCase().replace("-", "");
        CryptoOps.digest(n);
        return (n.isEmpty() ? "SHA1" : n) + "withRSA";
    }

    static void log(Req r, int flag, int op, String type, String stts, byte[] data, String cert, byte[] sig)
            throws Exception {
        if ("true".equals(r.s(flag))) {
            StandIn.txlog(op, r.s(flag + 2), type, stts, r.s(flag + 1), CertOps.b64(data), cert,
                    sig == null ? "" : CertOps.b64(sig));
        }
    }

    /** 4023 / 8058: one tx-log record. */
    static List<byte[]> txlog(Req r) throws Exception {
        r.count(7);
        if (!r.s(5).equals("0") && !r.s(5).equals("1")) {
            throw new Fail(2, "stts must be 0 or 1");
        }
        StandIn.txlog(r.op, r.s(1), r.s(6), r.s(5), r.s(7), CertOps.b64(r.b(2)), r.s(3), r.s(4));
        return KeyOps.none();
    }

    /** A SignerInfo in the class's own byte layout. */
    static SignerInfo signer(String cert, String dig, final byte[] sig) {
        return new SignerInfo(cert, dig, "RSA") {
            {
                this.signedVal = sig;
            }
        };
    }

    // ---- PKCS#7 ----

    static List<byte[]> p7Sign(Req r) throws Exception {
        int n = r.n(2);
        r.count(n + 5);
        byte[] data = r.b(1);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (int i = 0; i < n; i++) {
            SignerInfo si = new SignerInfo(r.b(3 + i));
            if (si.getSignatureMethod() != null && !si.getSignatureMethod().equalsIgnoreCase("RSA")) {
                throw new Fail(26, "signature method must be RSA");
            }
            String alg = sigAlg(si.getDigestMethod() == null ? "" : si.getDigestMethod());
            X509Certificate c = KeyOps.cert(String.valueOf(si.getSignerCert()).getBytes());
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setDirectSignature(true).build(new JcaContentSignerBuilder(alg).build(key(c)), c));
            certs.add(c);
        }
        gen.addCertificates(new JcaCertStore(certs));
        CMSSignedData sd = gen.generate(new CMSProcessableByteArray(data), true);
        SignerInformation first = sd.getSignerInfos().getSigners().iterator().next();
        log(r, n + 3, 21001, "Sign", "0", data, CertOps.b64(certs.get(0).getEncoded()), first.getSignature());
        return StandIn.reply(sd.getEncoded());
    }

    /** 1002 and (ex) 31002: content, valid signers, failed signers. */
    static List<byte[]> p7Parse(byte[] der, boolean ex, Req r) throws Exception {
        CMSSignedData sd;
        try {
            sd = new CMSSignedData(der);
        } catch (Exception e) {
            throw new Fail(6, "not a PKCS#7 SignedData");
        }
        if (sd.getSignedContent() == null) {
            throw new Fail(20, "detached signature: no content");
        }
        byte[] content = (byte[]) sd.getSignedContent().getContent();
        List<byte[]> valid = new ArrayList<byte[]>();
        List<byte[]> failed = new ArrayList<byte[]>();
        for (SignerInformation s : sd.getSignerInfos().getSigners()) {
            String dig = DIGEST_OIDS.get(s.getDigestAlgOID());
            String cert = null;
            boolean ok = false;
            for (Object h : sd.getCertificates().getMatches(s.getSID())) {
                X509CertificateHolder holder = (X509CertificateHolder) h;
                cert = CertOps.b64(holder.getEncoded());
                try {
                    ok = s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
                } catch (Exception e) {
                    ok = false;
                }
            }
            SignerInfo si = signer(cert, dig, s.getSignature());
            if (!ok) {
                failed.add(si.getBytes());
            } else if (!ex) {
                valid.add(si.getBytes());
            } else {
                int status = CertOps.verify(cert.getBytes());
                valid.add(new SignerInfoEx(si, status).getBytes());
            }
            if (ex && "true".equals(r.s(3))) {
                StandIn.txlog(31002, r.s(5), "VerifyEx", ok && CertOps.verify(cert.getBytes()) == 0 ? "0" : "1",
                        r.s(4), CertOps.b64(content), cert, "true".equals(r.s(6)) ? CertOps.b64(der) : "", r.s(2));
            }
        }
        List<byte[]> out = new ArrayList<byte[]>();
        out.add(content);
        out.add(String.valueOf(valid.size()).getBytes());
        out.addAll(valid);
        out.add(String.valueOf(failed.size()).getBytes());
        out.addAll(failed);
        return out;
    }

    static List<byte[]> envelope(Req r) throws Exception {
        r.count(2);
        CMSEnvelopedData ed;
        try {
            ed = new CMSEnvelopedData(r.b(1));
        } catch (Exception e) {
            throw new Fail(6, "not a PKCS#7 EnvelopedData");
        }
        X509Certificate c = KeyOps.cert(r.b(2));
        PrivateKey pk = key(c);
        RecipientInformation ri = ed.getRecipientInfos().get(new JceKeyTransRecipientId(c));
        if (ri == null) {
            throw new Fail(20, "no recipient for this certificate");
        }
        try {
            return StandIn.reply(ri.getContent(new JceKeyTransEnvelopedRecipient(pk)));
        } catch (Exception e) {
            throw new Fail(24, "decryption failed: " + e.getMessage());
        }
    }

    // ---- PKCS#1 ----

    static List<byte[]> p1Sign(Req r, PrivateKey key, String cert) throws Exception {
        Signature s = Signature.getInstance(sigAlg(r.s(2)));
        s.initSign(key);
        s.update(r.b(3));
        byte[] sig = s.sign();
        log(r, 4, r.op, "Sign", "0", r.b(3), cert, sig);
        return StandIn.reply(sig);
    }

    static List<byte[]> p1Verify(Req r) throws Exception {
        r.count(8);
        X509Certificate c = KeyOps.cert(r.b(1));
        boolean ok = CryptoOps.verify(sigAlg(r.s(2)), c.getPublicKey(), r.b(3), r.b(4));
        log(r, 6, 27002, "Verify", ok ? "0" : "1", r.b(3), CertOps.b64(c.getEncoded()), r.b(4));
        return StandIn.reply(String.valueOf(ok));
    }

    // ---- XML signatures ----

    static Document parse(String xml) throws Fail {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new Fail(6, "not well-formed XML: " + e.getMessage());
        }
    }

    static Document parse(byte[] xml) throws Fail {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new Fail(6, "not well-formed XML: " + e.getMessage());
        }
    }

    static Charset charset(String name) throws Fail {
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            throw new Fail(2, "unknown charset " + name);
        }
    }

    static List<Element> signatures(Document doc) {
        List<Element> out = new ArrayList<Element>();
        NodeList nl = doc.getElementsByTagNameNS(DS, "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            out.add((Element) nl.item(i));
        }
        return out;
    }

    static Element signature(Document doc, String id) {
        for (Element e : signatures(doc)) {
            if (id == null || id.equals(e.getAttribute("Id"))) {
                return e;
            }
        }
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && DS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Element child(Element e, String name) throws Fail {
        List<Element> l = children(e, name);
        if (l.isEmpty()) {
            throw new Fail(19, "template has no ds:" + name);
        }
        return l.get(0);
    }

    /** Every attribute named Id, ID or id becomes an XML ID for the signing or validating context. */
    static void registerIds(Element e, Object ctx) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.item(i).getNodeName();
            if (name.equals("Id") || name.equals("ID") || name.equals("id")) {
                if (ctx instanceof DOMSignContext) {
                    ((DOMSignContext) ctx).setIdAttributeNS(e, null, name);
                } else {
                    ((DOMValidateContext) ctx).setIdAttributeNS(e, null, name);
                }
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                registerIds((Element) n, ctx);
            }
        }
    }

    /** 22001 (cert from field 2) and 22002/22003 (the XCOM key of the settings). */
    static List<byte[]> xmlSign(Req r, String sigId, String kind) throws Exception {
        boolean xcom = !kind.equals("xml");
        Document doc = xcom ? parse(r.b(1)) : parse(new String(r.b(1), charset(r.s(4))));
        Charset out = xcom ? charset(doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding()) : charset(r.s(8));
        PrivateKey key;
        X509Certificate cert = null;
        PublicKey pub;
        if (!xcom) {
            cert = KeyOps.cert(r.b(2));
            key = key(cert);
            pub = cert.getPublicKey();
        } else {
            String label = CaServer.setting(kind + ".keyLabel", kind.toUpperCase());
            KeyOps.Key k = KeyOps.rsaKey(KeyOps.HSM, label);
            if (!k.isPrivate()) {
                throw new Fail(25, "XCOM key " + label + " is not a private key");
            }
            if (kind.equals("xcom1024") && ((RSAPublicKey) k.pair.getPublic()).getModulus().bitLength() != 1024) {
                throw new Fail(27, "XCOM1024 key is not 1024-bit RSA");
            }
            key = k.pair.getPrivate();
            pub = k.pair.getPublic();
            for (Rec x : CertOps.DB) {
                if (ISecurityCertInfo.TYPE_SELF.equals(x.certType) && label.equals(x.keyLabel)) {
                    cert = x.cert;
                }
            }
        }
        Element sigEl = signature(doc, sigId);
        if (sigEl == null) {
            throw new Fail(19, "no ds:Signature" + (sigId == null ? "" : " with Id " + sigId));
        }
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        Element si = child(sigEl, "SignedInfo");
        String sm = child(si, "SignatureMethod").getAttribute("Algorithm");
        if (!sm.endsWith("rsa-sha1") && !sm.endsWith("rsa-sha256") && !sm.endsWith("rsa-sha512")) {
            throw new Fail(26, "unsupported SignatureMethod " + sm);
        }
        List<Reference> refs = new ArrayList<Reference>();
        boolean hasScopeRef = false;
        for (Element ref : children(si, "Reference")) {
            String uri = ref.getAttribute("URI");
            if (!uri.isEmpty() && !uri.startsWith("#")) {
                throw new Fail(19, "only local references are signed: " + uri);
            }
            hasScopeRef |= uri.equals("#XcomScope");
            List<Transform> ts = new ArrayList<Transform>();
            for (Element t : children(children(ref, "Transforms").isEmpty() ? null : child(ref, "Transforms"), "Transform")) {
                try {
                    ts.add(f.newTransform(t.getAttribute("Algorithm"), (TransformParameterSpec) null));
                } catch (Exception e) {
                    throw new Fail(19, "unsupported Transform " + t.getAttribute("Algorithm"));
                }
            }
            refs.add(f.newReference(uri, digest(f, child(ref, "DigestMethod").getAttribute("Algorithm")), ts,
                    ref.hasAttribute("Type") ? ref.getAttribute("Type") : null,
                    ref.hasAttribute("Id") ? ref.getAttribute("Id") : null));
        }
        List<XMLObject> objects = new ArrayList<XMLObject>();
        for (Element o : children(sigEl, "Object")) {
            if (xcom && "XcomScope".equals(o.getAttribute("Id"))) {
                continue;
            }
            List<XMLStructure> content = new ArrayList<XMLStructure>();
            for (Node n = o.getFirstChild(); n != null; n = n.getNextSibling()) {
                content.add(new DOMStructure(n));
            }
            objects.add(f.newXMLObject(content, attr(o, "Id"), attr(o, "MimeType"), attr(o, "Encoding")));
        }
        if (xcom) {
            objects.add(f.newXMLObject(Collections.<XMLStructure>singletonList(
                    new DOMStructure(doc.createTextNode(CertOps.b64(r.b(2))))), "XcomScope", null, null));
            if (!hasScopeRef) {
                refs.add(f.newReference("#XcomScope", f.newDigestMethod(DigestMethod.SHA256, null),
                        Collections.singletonList(f.newTransform(Transform.BASE64, (TransformParameterSpec) null)), null, null));
            }
        }
        SignedInfo signedInfo;
        try {
            signedInfo = f.newSignedInfo(f.newCanonicalizationMethod(child(si, "CanonicalizationMethod")
                    .getAttribute("Algorithm"), (C14NMethodParameterSpec) null), f.newSignatureMethod(sm, null), refs);
        } catch (java.security.GeneralSecurityException e) {
            throw new Fail(26, "unsupported algorithm: " + e.getMessage());
        }
        KeyInfoFactory kif = f.getKeyInfoFactory();
        KeyInfo ki = cert != null ? kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))))
                : kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(pub)));
        XMLSignature sig = f.newXMLSignature(signedInfo, ki, objects, attr(sigEl, "Id"), null);
        Node parent = sigEl.getParentNode();
        Node next = sigEl.getNextSibling();
        parent.removeChild(sigEl);
        DOMSignContext ctx = next == null ? new DOMSignContext(key, parent) : new DOMSignContext(key, parent, next);
        ctx.setDefaultNamespacePrefix("ds");
        registerIds(doc.getDocumentElement(), ctx);
        sig.sign(ctx);
        byte[] signed = serialize(doc, out);
        byte[] value = sig.getSignatureValue().getValue();
        log(r, xcom ? 3 : 5, r.op, "Sign", "0", signed, cert == null ? "" : CertOps.b64(cert.getEncoded()), value);
        return StandIn.reply(signed, value);
    }

    static DigestMethod digest(XMLSignatureFactory f, String alg) throws Fail {
        try {
            return f.newDigestMethod(alg, null);
        } catch (Exception e) {
            throw new Fail(26, "unsupported DigestMethod " + alg);
        }
    }

    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static byte[] serialize(Document doc, Charset cs) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, cs.name());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** {verifyMsg, signer certificate or null, SignatureValue} of one ds:Signature. */
    static Object[] validate(Document doc, Element sigEl, Document template) throws Exception {
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        XMLSignature plain = f.unmarshalXMLSignature(new DOMStructure(sigEl));
        X509Certificate cert = null;
        Key key = null;
        if (plain.getKeyInfo() != null) {
            for (Object o : plain.getKeyInfo().getContent()) {
                if (o instanceof X509Data) {
                    for (Object c : ((X509Data) o).getContent()) {
                        if (c instanceof X509Certificate) {
                            cert = (X509Certificate) c;
                            key = cert.getPublicKey();
                        }
                    }
                } else if (o instanceof KeyValue && key == null) {
                    key = ((KeyValue) o).getPublicKey();
                }
            }
        }
        byte[] value = plain.getSignatureValue().getValue();
        if (key == null) {
            return new Object[] { "Signer key not found", cert, value };
        }
        if (template != null && !shape(template).equals(shape(sigEl))) {
            return new Object[] { "Template mismatch", cert, value };
        }
        DOMValidateContext ctx = new DOMValidateContext(key, sigEl);
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        registerIds(doc.getDocumentElement(), ctx);
        XMLSignature sig = f.unmarshalXMLSignature(ctx);
        boolean sv = sig.getSignatureValue().validate(ctx);
        boolean rv = true;
        for (Object ref : sig.getSignedInfo().getReferences()) {
            try {
                rv &= ((Reference) ref).validate(ctx);
            } catch (Exception e) {
                rv = false;
            }
        }
        String msg = sv && rv ? "OK"
                : rv ? "Signature Validation has failed, but Reference Validation was successful !"
                : sv ? "Reference Validation has failed, but Signatured Validation was successful !"
                : "Signature and Reference Validation have failed !";
        return new Object[] { msg, cert, value };
    }

    /** SignatureMethod and the ordered (URI, DigestMethod) list of a signature or template. */
    static List<String> shape(Object sigOrDoc) throws Fail {
        Element sig = sigOrDoc instanceof Document ? signature((Document) sigOrDoc, null) : (Element) sigOrDoc;
        if (sig == null) {
            throw new Fail(19, "verify template has no ds:Signature");
        }
        Element si = child(sig, "SignedInfo");
        List<String> out = new ArrayList<String>();
        out.add(child(si, "SignatureMethod").getAttribute("Algorithm"));
        for (Element ref : children(si, "Reference")) {
            out.add(ref.getAttribute("URI") + " " + child(ref, "DigestMethod").getAttribute("Algorithm"));
        }
        return out;
    }

    static List<byte[]> xmlVerify(Req r) throws Exception {
        r.count(3);
        Document doc = parse(r.b(1));
        Element sigEl = signature(doc, r.s(2));
        if (sigEl == null) {
            throw new Fail(20, "no ds:Signature with Id " + r.s(2));
        }
        String t = r.s(3).trim();
        Document template = t.isEmpty() || t.equals("X") ? null : parseTemplate(t);
        Object[] v = validate(doc, sigEl, template);
        return StandIn.reply(v[0], v[1] == null ? "" : CertOps.b64(((X509Certificate) v[1]).getEncoded()), v[2]);
    }

    static Document parseTemplate(String t) throws Fail {
        try {
            return parse(t);
        } catch (Fail f) {
            throw new Fail(19, "verify template is not XML");
        }
    }

    static List<byte[]> xmlParse(Req r) throws Exception {
        r.count(1);
        Document doc = parse(r.b(1));
        List<Element> sigs = signatures(doc);
        List<byte[]> out = new ArrayList<byte[]>();
        out.add(String.valueOf(sigs.size()).getBytes());
        for (Element e : sigs) {
            Object[] v = validate(doc, e, null);
            out.add(e.getAttribute("Id").getBytes());
            out.add(v[1] == null ? "null".getBytes() : ((X509Certificate) v[1]).getEncoded());
            out.add((byte[]) v[2]);
            out.add(((String) v[0]).getBytes());
        }
        return out;
    }
}
