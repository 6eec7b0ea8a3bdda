/*
 * Asks a remote security service, over a ClientConnection, to check cross-domain certificates,
 * test them against a CRL or a registration database, match them to a private key, build CSRs and
 * fetch CRLs. Every method follows one pattern. It uses the connection injected through
 * setCertConn if there is one, otherwise it borrows one from the ClientEnv pool. It then clears
 * the parameters, adds its inputs in a fixed order, executes one ISecurityAPI operation code and
 * reads result parameter 1. A borrowed connection goes back to the pool in a finally block, while
 * an injected one is left to its owner. The reply text is parsed into an int status or a boolean,
 * or returned as a string or raw bytes.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityExpiredException;
import com.syrorex.isecurity2_0.ISecurityIssuerNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerVerifyException;
import com.syrorex.isecurity2_0.ISecurityNotRegisterException;
import com.syrorex.isecurity2_0.ISecurityOthersException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecuritySuspendException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

/**
 * 跨域憑證安管程序類別
 */

public class FEDICertificateProc {

    /**
     * Status codes the service sends back as decimal text. verifyCert and verifyCertFromRADB
     * compare the parsed value against them, and FEDIMessageSignatureProc tests the literal 4 for
     * its OCSP logging case.
     */
    static final int CERT_IS_CORRECT = 0;
    static final int CERT_IS_REVOKED = 1;
    static final int CERT_IS_UNKNOWN = 2;
    static final int CERT_IS_UNREGISTERED = 3;
    static final int CERT_IS_PARTNER_W_OCSP = 4;
    static final int CERT_IS_PARTNER_WO_OCSP = 5;
    static final int CERT_IS_INVALID = 6;
    static final int CERT_IS_IN_CRL = 7;
    static final int CERT_IS_SUSPEND = 8;
    static final int CERT_IS_EXPIRED = 9;
    static final int CERT_IS_WO_ISSUER = 10;
    static final int CERT_IS_FAIL_IN_ISSUER_VERIFY = 11;
    static final int CERT_IS_REGISTERED = 12;

    static final String STATUS_VALID = "Valid";
    static final String STATUS_SUSPEND = "Suspend";
    static final String STATUS_REVOKED = "Revoked";

    /**
     * Connection supplied by a caller that already holds one, so several operations can share it.
     * While it is null, each method borrows and returns its own pooled connection.
     */
    protected ClientConnection certConn = null;

    /**
     * 透過連線池取得連線和傳入指定連線物件
     * @param conn 連線池存取物件
     */
    protected void setCertConn(ClientConnection conn) {
        // Once this is set, the methods never return the connection to the pool, so the caller
        // keeps ownership and must return it itself. FEDIMessageSignatureProc.verifyByFEDICertO
        // hands in its own pooled connection this way.
        this.certConn = conn;
    }

    /**
     * 驗證憑證
     * @param certificate byte[] 憑證
     * @return 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyCert(byte[] certificate) throws ISecurityException {
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            // Clearing first drops parameters left by an earlier operation on a shared connection,
            // so the request carries only the certificate.
            conn.clearParameters();
            conn.addBytes(certificate);
            conn.execute(ISecurityAPI.OP_FEDI_CERT_VERIFY_CERT);

            byte[] checkResult = conn.getBytes(1);

            // The reply is the status as decimal text, e.g. "12". Text that is not an integer
            // makes the Integer constructor throw NumberFormatException, which is not caught here.
            int verifyStatus = (new Integer(new String(checkResult))).intValue();
            // Codes 0, 12, 4 and 5 leave the switch and the method returns true; every other code
            // throws an ISecurityException subclass, so the result is never false. For example "8"
            // throws ISecuritySuspendException. Code 2 (CERT_IS_UNKNOWN) has no case, so it
            // reaches default and throws ISecurityOthersException.
            switch (verifyStatus) {
                case CERT_IS_REVOKED:
                    throw new ISecurityRevokedException("憑證廢止");

                case CERT_IS_CORRECT:
                case CERT_IS_REGISTERED:
                    break; //已註冊

                case CERT_IS_UNREGISTERED:
                    throw new ISecurityNotRegisterException("憑證未登記");

                case CERT_IS_PARTNER_W_OCSP:
                    break;

                case CERT_IS_PARTNER_WO_OCSP:
                    break;

                case CERT_IS_INVALID:
                    throw new ISecurityVerifyException("憑證無效(錯誤)");

                case CERT_IS_IN_CRL:
                    throw new ISecurityRevokedException("憑證廢止(CRL)");

                case CERT_IS_SUSPEND:
                    throw new ISecuritySuspendException("憑證暫禁");

                case CERT_IS_EXPIRED:
                    throw new ISecurityExpiredException("憑證過期");

                case CERT_IS_WO_ISSUER:
                    throw new ISecurityIssuerNotFoundException("憑證無簽發單位憑證");

                case CERT_IS_FAIL_IN_ISSUER_VERIFY:
                    throw new ISecurityIssuerVerifyException("憑證鏈檢核有誤");

                default:
                    throw new ISecurityOthersException("憑證狀態未明");
            }
        } finally {
            // Only a connection borrowed in this call goes back to the pool, and this also runs
            // when a status exception is thrown.
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }

        return true;
    }

    /**
     * 驗證開機根憑證簽發之憑證
     * @param certificate byte[] 跨域憑證
     * @param caPrimaryPK byte[] 根憑證公鑰
     * @param passPhrase String 私鑰密碼
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyCACert(byte[] certificate, byte[] caPrimaryPK,
                                String passPhrase) throws ISecurityException {
        boolean verify = false;
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            conn.addBytes(certificate);
            conn.addBytes(caPrimaryPK);
            // Parameters go in the order certificate, root public key, passphrase. The passphrase
            // is encoded with the platform default charset.
            conn.addBytes(passPhrase.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_CERT_VERIFY_CA_CERT);
            byte[] verifyReturnValue = conn.getBytes(1);
            // Boolean.valueOf yields true only for the text "true" in any letter case. Any other
            // reply, including an empty one, gives false rather than an exception.
            verify = Boolean.valueOf(new String(verifyReturnValue)).booleanValue();
        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return verify;
    }

    /**
     * 驗證下層憑證
     * @param certificate byte[] 下層憑證
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyCertFromCertChain(byte[] certificate) throws
        ISecurityException {
        boolean verify = false;
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            conn.addBytes(certificate);
            conn.execute(ISecurityAPI.OP_FEDI_CERT_VERIFY_FROM_CERT_CHAIN);
            byte[] verifyReturnValue = conn.getBytes(1);
            verify = Boolean.valueOf(new String(verifyReturnValue)).booleanValue();
        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return verify;
    }

    /**
     * 驗證開機憑證是否存在於資料庫內
     * @param serial String 憑證序號
     * @return 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyCertFromRADB(String serial) throws ISecurityException {
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            // The serial is sent as text, and the reply is one of the CERT_IS_* codes.
            conn.addBytes(serial.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_CERT_VERIFY_FROM_RADB);

            byte[] checkResult = conn.getBytes(1);

            // Only codes 1, 3, 8 and 9 throw; any other integer, such as 0, 2, 6 or 7, falls
            // through and the method returns true. Code 3 raises ISecurityOthersException here,
            // not the ISecurityNotRegisterException that verifyCert uses.
            int rtrn = (new Integer(new String(checkResult))).intValue();
            if (rtrn == this.CERT_IS_REVOKED) {
                throw new ISecurityRevokedException("憑證廢止");
            }
            if (rtrn == this.CERT_IS_UNREGISTERED) {
                throw new ISecurityOthersException("憑證未註冊");
            }
            if (rtrn == this.CERT_IS_SUSPEND) {
                throw new ISecuritySuspendException("憑證暫禁");
            }
            if (rtrn == this.CERT_IS_EXPIRED) {
                throw new ISecurityExpiredException("憑證過期");
            }

        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return true;
    }

    /**
     * 透過CRL驗證開機憑證
     * @param issuerSID2 String CA值
     * @param certSerialNumber  String 憑證序號
     * @return boolean 是否有效
     * @throws ISecurityException
     */
    public boolean verifyCertFromCRL(String issuerSID2, String certSerialNumber) throws
        ISecurityException {
        boolean verify = false;
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            // The issuer value goes first, then the serial number. A reply other than "true" gives
            // false.
            conn.addBytes(issuerSID2.getBytes());
            conn.addBytes(certSerialNumber.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_CERT_VERIFY_FROM_CRL);
            byte[] verifyReturnValue = conn.getBytes(1);
            verify = Boolean.valueOf(new String(verifyReturnValue)).booleanValue();
        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return verify;
    }

    /**
     * 驗證憑證與私鑰是否相符
     * @param certificate byte[] 憑證
     * @param keyLabel String 指定私鑰別名
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyCertMatchKey(byte[] certificate, String keyLabel) throws
        ISecurityException {
        boolean verify = false;
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            conn.addBytes(certificate);
            // Only the key's label is sent; the service looks up the key and performs the match.
            conn.addBytes(keyLabel.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_SEC_VERIFY_CERT_MATCH_KEY);
            byte[] verifyReturnValue = conn.getBytes(1);
            verify = Boolean.valueOf(new String(verifyReturnValue)).booleanValue();
        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return verify;
    }

    /**
     * 產生CSR
     * @param sid1 String 憑證的決策值
     * @param sid2 String 憑證的決策值
     * @param pin String 私鑰密碼
     * @param keyLabel String 指定私鑰別名
     * @return String CSR字串
     * @throws ISecurityException
     */
    public String getCSR(String sid1, String sid2, String pin, String keyLabel) throws
        ISecurityException {
        String csrB64 = null;
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            // The four values go in the order sid1, sid2, pin, keyLabel, each encoded with the
            // platform default charset.
            conn.addBytes(sid1.getBytes());
            conn.addBytes(sid2.getBytes());
            conn.addBytes(pin.getBytes());
            conn.addBytes(keyLabel.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_SEC_GET_CSR);
            byte[] csrInByte = conn.getBytes(1);

            // The reply bytes become the returned string through the platform default charset,
            // with no further checks.
            csrB64 = new String(csrInByte);
        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return csrB64;
    }

    /**
     * 線上取得CRL
     * @param crlURL String CRL URL
     * @return byte[] CRL byte array
     * @throws ISecurityException
     */
    public byte[] onLineGetCRL(String crlURL) throws ISecurityException {
        byte[] crl = null;
        ClientConnection conn = null;
        try {
            if (certConn != null) {
                conn = certConn;
            }
            else {
                conn = ClientEnv.getConnection();
            }
            conn.clearParameters();
            // The URL is sent as text, and the raw bytes of result parameter 1 are returned
            // unchanged as the CRL.
            conn.addBytes(crlURL.getBytes());

            conn.execute(ISecurityAPI.OP_FEDI_CERT_GET_CRL);
            crl = conn.getBytes(1);
        }
        finally {
            if (certConn == null) {
                ClientEnv.returnConnection(conn);
            }
        }
        return crl;
    }

}
