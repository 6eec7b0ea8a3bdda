/*
 * Signs and verifies cross-border messages through a remote security service reached over pooled
 * ClientConnection objects. Separate operation codes handle X.509 signing certificates and FEDI
 * certificates. The public overloads funnel into sign, verifyByX509Cert or verifyByFEDICert, each
 * of which borrows a connection, sends its parameters, executes one ISecurityAPI operation, reads
 * numbered result parameters and returns the connection in a finally block. The ...O variants
 * first call parseSignedMessage, which stores the signer serial, signed data and signature in
 * instance fields that their later steps read. The trnsId set by setTransId is sent with verify
 * requests and written to every log entry.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.util.Base64;

import java.util.Date;

public class FEDIMessageSignatureProc {

    /**
     * Filled by parseSignedMessage and read afterwards by verifyByX509CertO and verifyByFEDICertO.
     * Each parse overwrites the values left by the previous call on this instance.
     */
    private String dataToBeVerify = null;
    private byte[] signValue = null;
    private String signerCertSN = null;

    /**
     * Must stay non-null, because the verify methods call getBytes on it.
     */
    protected String trnsId = "";

    public void setTransId(String transId) {
        this.trnsId = transId;
    }
    /**
     * 使用數位簽章用戶端憑證對跨境訊息簽章
     * @param signerCert String 簽署者的簽章用戶端憑證(cert)
     * @param fediMessage byte[] 欲簽章的跨境訊息
     * @return String signed message
     * @throws ISecurityException
     */
    public String signByX509Cert(String signerCert, byte[] fediMessage) throws
            ISecurityException {
        return this.sign(ISecurityAPI.OP_FEDI_SEC_SIGN_FEDIMSG_BY_X509, signerCert, fediMessage);
    }

    /**
     * 使用數位簽章用戶端憑證對跨境訊息簽章
     * @param signerCert String 簽署者的簽章用戶端憑證(cert)
     * @param fediMessage String 欲簽章的跨境訊息
     * @return String signed message
     * @throws ISecurityException
     */
    public String signByX509Cert(String signerCert, String fediMessage) throws
            ISecurityException {
        // The String overloads here and below convert the message with the platform default
        // charset before delegating.
        return this.sign(ISecurityAPI.OP_FEDI_SEC_SIGN_FEDIMSG_BY_X509, signerCert, fediMessage.getBytes());
    }

    /**
     * 使用跨境金融用戶端憑證對跨境訊息簽章
     * @param signerCert String 簽署者的金融用戶端憑證(cert)
     * @param fediMessage byte[] 欲簽章的跨境訊息
     * @return String signed message
     * @throws ISecurityException
     */
    public String signByFEDICert(String signerCert, byte[] fediMessage) throws
            ISecurityException {
        return this.sign(ISecurityAPI.OP_FEDI_SEC_SIGN_FEDIMSG_BY_FEDI, signerCert, fediMessage);
    }

    /**
     * 使用跨境金融用戶端憑證對跨境訊息簽章
     * @param signerCert String 簽署者的金融用戶端憑證(cert)
     * @param fediMessage String 欲簽章的跨境訊息
     * @return String signed message
     * @throws ISecurityException
     */
    public String signByFEDICert(String signerCert, String fediMessage) throws
            ISecurityException {
        return this.sign(ISecurityAPI.OP_FEDI_SEC_SIGN_FEDIMSG_BY_FEDI, signerCert, fediMessage.getBytes());
    }

    /**
     * The caller's opCode selects X.509 or FEDI signing. Reply parameter 1 is the signed message,
     * 2 the raw signature bytes (Base64-encoded here only for the log) and 3 the plain message.
     */
    private String sign(int opCode, String signerCert, byte[] fediMessage) throws
            ISecurityException {
        String signedMsg = null;
        String signedValue = null;
        String plainMsg = null;
        ClientConnection conn = null;

        try {
            // Always borrows a fresh pooled connection; an injected connection is never used here.
            conn = ClientEnv.getConnection();
            conn.clearParameters();
            conn.addBytes(signerCert.getBytes());
            conn.addBytes(fediMessage);
            conn.execute(opCode);
            signedMsg = new String(conn.getBytes(1));
            signedValue = Base64.encode(conn.getBytes(2));
            plainMsg = new String(conn.getBytes(3));
        }
        finally {
          ClientEnv.returnConnection(conn);
        }

        // This block is skipped when execute or a read throws, so only successful signings are
        // logged. The X.509 opCode logs through write, and any other opCode through writeFEDI.
        if (ClientEnv.isWriteTxLog) {
            if(opCode == ISecurityAPI.OP_FEDI_SEC_SIGN_FEDIMSG_BY_X509){
              OprtTxLog.write(plainMsg.getBytes(), signerCert, signedValue, true,
                            "Sign",trnsId);
            }
            else{
              OprtTxLog.writeFEDI(plainMsg.getBytes(), signerCert, signedValue, true,
                            "Sign",trnsId);
            }
        }
        return signedMsg;
    }

    /**
     * 驗證經數位簽章用戶端憑證(cert)簽章過的跨境訊息
     * @param fediMessage byte[] 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByX509Cert(byte[] fediMessage) throws
            ISecurityException {
        // Passing true asks the service to check the signer certificate as well; the NoCertVerify
        // overloads pass false.
        return this.verifyByX509Cert(fediMessage, true);
    }

    /**
     * 驗證經數位簽章用戶端憑證(cert)簽章過的跨境訊息
     * @param fediMessage String 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByX509Cert(String fediMessage) throws ISecurityException {
        return this.verifyByX509Cert(fediMessage.getBytes(), true);
    }

    /**
     * 驗證經數位簽章用戶端憑證(cert)簽章過的跨境訊息(不驗證簽章憑證)
     * @param fediMessage String 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByX509CertNoCertVerify(String fediMessage) throws
            ISecurityException {
        return this.verifyByX509Cert(fediMessage.getBytes(), false);
    }

    /**
     * 驗證經數位簽章用戶端憑證(cert)簽章過的跨境訊息(不驗證簽章憑證)
     * @param fediMessage byte[] 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByX509CertNoCertVerify(byte[] fediMessage) throws
            ISecurityException {
        return this.verifyByX509Cert(fediMessage, false);
    }

    protected boolean verifyByX509Cert(byte[] fediMessage, boolean isVerifyCert) throws
            ISecurityException {
        ClientConnection fediSecConn = null;
        String signerCert = "";
        boolean isWriteLogBecauseOCSP = false;
        String signedValue = "";
        boolean verify = false;

        try {
            fediSecConn = ClientEnv.getConnection();
            fediSecConn.clearParameters();
            fediSecConn.addBytes(fediMessage);
            // Sends "true" or "false" for the certificate check, then a constant "true", then the
            // current time formatted by OprtTxLog.sdf, then trnsId.
            fediSecConn.addBytes( (new Boolean(isVerifyCert)).toString().
                                 toLowerCase().
                                 getBytes());
            fediSecConn.addBytes( (new Boolean(true)).toString().toLowerCase().getBytes());
            fediSecConn.addBytes(OprtTxLog.sdf.format(new Date()).getBytes());
            fediSecConn.addBytes(this.trnsId.getBytes());
            fediSecConn.execute(ISecurityAPI.OP_FEDI_SEC_DIRECT_VERIFY_X509);
            // Reply parameter 1 is the verification flag as text, 2 the certificate status code, 3
            // the signer certificate and 4 the raw signature bytes, Base64-encoded for the log.
            verify = Boolean.valueOf(new String(fediSecConn.getBytes(1))).booleanValue();
            signerCert = new String(fediSecConn.getBytes(3));
            signedValue =Base64.encode(fediSecConn.getBytes(4));
            // The status is read only when a certificate check was requested. With isVerifyCert
            // false, parameter 2 is ignored and no log is written.
            if(isVerifyCert) {
                int verifyStatus = Integer.parseInt(new String(fediSecConn.getBytes(2)));
                // partner certificate checked through OCSP
                if (verifyStatus == 4) {
                    // Set before checkCertVerifyResult runs, so if that call throws, the finally
                    // block still logs, with verify already forced to false by the catch.
                    isWriteLogBecauseOCSP = true;
                }
                CertificateProc.checkCertVerifyResult(verifyStatus);
            }
          }
        catch (ISecurityException ex) {
            verify = false;
            throw ex;
        }
        catch (Exception ex) {
            // Any other failure, for example a non-numeric status making parseInt throw
            // NumberFormatException, is rethrown as an ISecurityException that carries only the
            // original message.
            verify = false;
            throw new ISecurityException(ex.getMessage());
        }
        finally {
            ClientEnv.returnConnection(fediSecConn);
            // Logging depends only on status 4, not on the verification result; status 0 with a
            // valid signature writes nothing.
            if(isWriteLogBecauseOCSP){
              OprtTxLog.write(fediMessage,
                            (signerCert!=null)?signerCert:"",
                            (signedValue!=null)?signedValue :"",
                            verify,
                            "Verify",this.trnsId);
            }
        }
        return verify;
    }

    protected boolean verifyByX509CertO(String fediMessage, boolean isVerifyCert) throws
    ISecurityException {
      ClientConnection conn = null;
      String signerCert = null;
      boolean verify = false;
            try {
                conn = ClientEnv.getConnection();
                // Parses on the same connection and fills the instance fields read by the lines
                // below.
                parseSignedMessage(conn, fediMessage);
                CertificateDBProc certdb = new CertificateDBProc();
                certdb.setCertConn(conn);
                // The signer certificate is element 0 of the lookup by the parsed serial number.
                signerCert = certdb.getCertificateBySerial(this.signerCertSN)[0];
                PKCS1SignatureProc signProc = new PKCS1SignatureProc();
                // The PKCS1 verifier shares this connection and is given setWriteTxLog(false);
                // this method writes its own log entry in the finally block.
                signProc.setCertConn(conn);
                signProc.setWriteTxLog(false);
                if (isVerifyCert) {
                    // Uses the "SHA1" digest, the parsed data encoded with the default charset,
                    // and the raw signature.
                    verify = signProc.verify(signerCert, "SHA1",
                                             dataToBeVerify.getBytes(), signValue);
                }
                else {
                    verify = signProc.verifyNoCertVerify(signerCert, "SHA1",
                        dataToBeVerify.getBytes(), signValue);
                }
            }
            catch (ISecurityException ex) {
                verify = false;
                throw ex;
            }
            catch (Exception ex) {
                verify = false;
                throw new ISecurityException(ex.getMessage());
            }
            finally {
                ClientEnv.returnConnection(conn);
                // Unlike the direct path, this logs every call, including failed ones, which are
                // recorded with verify false.
                OprtTxLog.write(fediMessage.getBytes(), signerCert, Base64.encode(signValue),
                                verify,
                                "Verify",this.trnsId);
            }
            return verify;
    }

    /**
     * 驗證經跨境金融用戶端憑證(cert)簽章過的跨境訊息
     * @param fediMessage byte[] 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByFEDICert(byte[] fediMessage) throws
            ISecurityException {
        return this.verifyByFEDICert(fediMessage, true);
    }

    /**
     * 驗證經跨境金融用戶端憑證(cert)簽章過的跨境訊息
     * @param fediMessage String 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByFEDICert(String fediMessage) throws ISecurityException {
        return this.verifyByFEDICert(fediMessage.getBytes(), true);
    }

    /**
     * 驗證經跨境金融用戶端憑證(cert)簽章過的跨境訊息(不驗證簽章憑證)
     * @param fediMessage String 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByFEDICertNoCertVerify(String fediMessage) throws
            ISecurityException {
        return this.verifyByFEDICert(fediMessage.getBytes(), false);
    }

    /**
     * 驗證經跨境金融用戶端憑證(cert)簽章過的跨境訊息(不驗證簽章憑證)
     * @param fediMessage byte[] 欲驗證的跨境訊息
     * @return boolean 驗證結果
     * @throws ISecurityException
     */
    public boolean verifyByFEDICertNoCertVerify(byte[] fediMessage) throws
            ISecurityException {
        return this.verifyByFEDICert(fediMessage, false);
    }

    protected boolean verifyByFEDICert(byte[] fediMessage, boolean isVerifyCert) throws
            ISecurityException {
        ClientConnection fediSecConn = null;
        String signerCert = "";
        String signedValue = "";
        boolean verify = false;
        boolean isWriteLogBecauseOCSP = false;

        try {
            fediSecConn = ClientEnv.getConnection();
            fediSecConn.clearParameters();
            fediSecConn.addBytes(fediMessage);
            fediSecConn.addBytes( (new Boolean(isVerifyCert)).toString().toLowerCase().
                                 getBytes());
            fediSecConn.addBytes( (new Boolean(true)).toString().toLowerCase().
                                 getBytes());
            fediSecConn.addBytes(OprtTxLog.sdf.format(new Date()).getBytes());
            fediSecConn.addBytes(this.trnsId.getBytes());
            // Uses the same request and reply layout as verifyByX509Cert, but with the FEDI
            // operation code, and logs through writeFEDI on status 4.
            fediSecConn.execute(ISecurityAPI.OP_FEDI_SEC_DIRECT_VERIFY_FEDI);
            verify = Boolean.valueOf(new String(fediSecConn.getBytes(1))).booleanValue();
            signerCert = new String(fediSecConn.getBytes(3));
            signedValue =Base64.encode(fediSecConn.getBytes(4));
            if(isVerifyCert) {
                int verifyStatus = Integer.parseInt(new String(fediSecConn.getBytes(2)));
                // partner certificate checked through OCSP
                if (verifyStatus == 4) {
                    isWriteLogBecauseOCSP = true;
                }
                CertificateProc.checkCertVerifyResult(verifyStatus);
            }
        }
        catch (ISecurityException ex) {
            verify = false;
            throw ex;
        }
        catch (Exception ex) {
            verify = false;
            throw new ISecurityException(ex.getMessage());
        }
        finally {
            ClientEnv.returnConnection(fediSecConn);
            if(isWriteLogBecauseOCSP) {
              // A null message is logged as an empty byte array.
              OprtTxLog.writeFEDI(fediMessage != null ? fediMessage : new byte[0], signerCert,
                            signedValue, verify, "Verify",this.trnsId);
            }
        }

        return verify;
    }

    protected boolean verifyByFEDICertO(String fediMessage, boolean isVerifyCert) throws
    ISecurityException {
      ClientConnection conn = null;
      String signerCert = "";
      boolean verify = false;
      try{
        conn = ClientEnv.getConnection();
        parseSignedMessage(conn, fediMessage);
        FEDICertificateDBProc certdb = new FEDICertificateDBProc();
        certdb.setCertConn(conn);
        signerCert = certdb.getCertBySerial(this.signerCertSN);
        // After the parse and the certificate lookup, the same connection is cleared and reused
        // for the signature check. It sends the certificate, "MD5", the data and the raw signature
        // in that order.
        conn.clearParameters();
        conn.addBytes(signerCert.getBytes());
        conn.addBytes("MD5".getBytes());
        conn.addBytes(dataToBeVerify.getBytes());
        conn.addBytes(signValue);
        conn.execute(ISecurityAPI.OP_FEDI_SEC_VERIFY);
        verify = Boolean.valueOf(new String(conn.getBytes(1))).booleanValue();
        if(isVerifyCert) {
          // The certificate check reuses this connection through setCertConn, so verifyCert does
          // not return it to the pool; the finally block below does that once.
          FEDICertificateProc certProc = new FEDICertificateProc();
          certProc.setCertConn(conn);
          // verifyCert is evaluated first, so it always runs. It either throws or returns true, so
          // verify ends up equal to the signature result from parameter 1.
          verify = certProc.verifyCert(Base64.decode(signerCert)) && verify;
        }
      }
      catch (ISecurityException ex) {
        verify = false;
        throw ex;
      }
      catch (Exception ex) {
        verify = false;
        throw new ISecurityException(ex.getMessage());
      }
      finally{
       ClientEnv.returnConnection(conn);
       // Logs every call through writeFEDI, whatever the outcome.
       OprtTxLog.writeFEDI(fediMessage.getBytes(), signerCert,
                            Base64.encode(signValue), verify,
                            "Verify",this.trnsId);
      }
      return verify;
    }

    /**
     * Needs an open connection. It clears the connection, sends the signed message, then stores
     * result 1 as the signer serial, 2 as the data to verify and 3 as the raw signature, replacing
     * any earlier values.
     */
    private void parseSignedMessage(ClientConnection fediSecConn, String signedMessage) throws
        ISecurityException {
      fediSecConn.clearParameters();
      fediSecConn.addBytes(signedMessage.getBytes());
      fediSecConn.execute(ISecurityAPI.OP_FEDI_SEC_PARSE_FEDIMSG);
      this.signerCertSN = new String(fediSecConn.getBytes(1));
      this.dataToBeVerify = new String(fediSecConn.getBytes(2));
      this.signValue = fediSecConn.getBytes(3);
    }


}
