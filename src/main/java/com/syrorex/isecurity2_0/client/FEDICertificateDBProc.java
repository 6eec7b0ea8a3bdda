/*
 * Sends certificate-database requests to the server and turns the replies into FEDICertInfo
 * arrays, strings, or plain success. Each request clears the connection's parameters, adds its
 * arguments in a fixed order, executes one ISecurityAPI operation code and reads results numbered
 * from 1. The queries and updateCRL reuse certConn when it is set and otherwise borrow a ClientEnv
 * connection, returning it in finally. The three load methods always borrow their own connection.
 * loadSelfCertificate first checks the certificate against the key on that same connection before
 * storing it.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

/**
 * Holds no state besides the optional shared connection, so one instance can serve any number of
 * calls in sequence.
 */
public class FEDICertificateDBProc {
    /**
     * 共用的连接；为 null 时每次调用自行取得连接
     */
    protected ClientConnection certConn = null;

    /**
     * 设定共用的连接
     * @param conn 连接
     */
    protected void setCertConn(ClientConnection conn) {
        // Setting this makes every method that checks certConn use the given connection and leave
        // it open; setting it back to null returns to borrowing a connection per call.
        certConn = conn;
    }

    /**
     * 返回系统中所有自己产生的证书
     * @return FEDICertInfo数组
     * @throws ISecurityException 从server端传回错误
     */
    public FEDICertInfo[] getAllSelfCertInfos() throws ISecurityException {
        // certs stays null when the server reports no results, so callers have to handle null as
        // well as a non-empty array.
        FEDICertInfo certs[] = null;
        ClientConnection conn = null;

        try {
            if (certConn != null) {
                conn = certConn;
            } else {
                // A borrowed connection is used only for this one call and given back to ClientEnv
                // in finally.
                conn = ClientEnv.getConnection();
            }                   
            // Clearing first keeps parameters left on a shared connection by an earlier call from
            // being sent with this request, which takes no arguments.
            conn.clearParameters();
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_ALL_SELF_CERT);

            if (conn.getResultCount() > 0) {                
                certs = new FEDICertInfo[conn.getResultCount()];
            }

            for (int i=0; i < conn.getResultCount(); i++) {
                // Results start at index 1, so slot i gets result i + 1, each decoded by
                // FEDICertInfo.decode.
                certs[i] = FEDICertInfo.decode(conn.getBytes(i+1)); //get cert info
            }

            return certs;
        } finally {
            // A shared certConn is left open for its owner; only a connection borrowed here is
            // returned.
            if (certConn == null) {
               ClientEnv.returnConnection(conn);
            }            
        }
    }


    /**
     * 返回系统中所有「合作夥伴」的FEDI凭证资讯(Partner)
     * @return FEDICertInfo数组
     * @throws ISecurityException 从server端传回错误
     */
    public FEDICertInfo[] getAllPartnerCertInfos() throws ISecurityException {
        // Same pattern as getAllSelfCertInfos, using OP_FEDI_CERTDB_ALL_PRTN_CERT. The result is
        // null when there are none.
        FEDICertInfo certs[] = null;
        ClientConnection conn = null;

        try {
            if (certConn != null) {
                conn = certConn;
            } else {
                conn = ClientEnv.getConnection();
            }                    
            conn.clearParameters();
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_ALL_PRTN_CERT);

            if (conn.getResultCount() > 0) {
                certs = new FEDICertInfo[conn.getResultCount()];
            }

            for (int i=0; i < conn.getResultCount(); i++) {
                certs[i] = FEDICertInfo.decode(conn.getBytes(i+1)); //get cert info
            }

            return certs;
        } finally {
            if (certConn == null) {
               ClientEnv.returnConnection(conn);
            }
        }
    }

    /**
     * 返回系统中所有的CA凭证
     * @return FEDICertInfo 数组
     * @throws ISecurityException 从server端传回错误
     */
    public FEDICertInfo[] getAllCACertInfos() throws ISecurityException {
        // Same pattern, using OP_FEDI_CERTDB_ALL_CA_CERT. The result is null when there are none.
        FEDICertInfo certs[] = null;
        ClientConnection conn = null;

        try {
            // Same connection choice as the other queries: the shared connection if set, otherwise
            // a pooled one returned in finally.
            if (certConn != null) {
                conn = certConn;
            } else {
                conn = ClientEnv.getConnection();
            }
            
            conn.clearParameters();
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_ALL_CA_CERT);

            if (conn.getResultCount() > 0) {
                certs = new FEDICertInfo[conn.getResultCount()];
            }

            for (int i = 0; i < conn.getResultCount(); i++) {
                certs[i] = FEDICertInfo.decode(conn.getBytes(i + 1)); //get cert info
            }

            return certs;
        } finally {
            if (certConn == null) {
               ClientEnv.returnConnection(conn);
            }            
        }
    }


    /**
     * 系统中依serial number 序号查询憑证内容
     * @param serial 序号
     * @return String 憑证内容
     * @throws ISecurityException 从server端传回错误
     */
	public String getCertBySerial(String serial) throws ISecurityException {
        // certB64 holds the server's first result turned into text with the default charset, so
        // whatever the server sends is returned as a string.
        String certB64 = null;
        ClientConnection conn = null;

        try {
            if (certConn != null) {
                conn = certConn;
            } else {
                conn = ClientEnv.getConnection();
            }                    
            conn.clearParameters();
            // The serial number is sent as its default-charset bytes; a null serial throws
            // NullPointerException here, before anything is executed.
            conn.addBytes(serial.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_SERIAL);
            // Only result 1 is read, and any further results are ignored.
            certB64 = new String(conn.getBytes(1));
        } finally {
            if (certConn == null) {
                    ClientEnv.returnConnection(conn);
            }
        }

        return certB64;
    }

    /**
     * 系统中依发行人查询憑证注销URL位址
     * @param issuerSID2 发行人的SubjectID
     * @return String 憑证注销URL位址
     * @throws ISecurityException 从server端传回错误
     */
	public String getCRLURL(String issuerSID2) throws ISecurityException {
        // Like getCertBySerial, this sends one argument and returns the first result as a string.
        String url = null;
        ClientConnection conn = null;

        try {
            if (certConn != null) {
                conn= certConn;
            } else {
                conn = ClientEnv.getConnection();
            }
            
            conn.clearParameters();
            // The issuer's SID2 is the lookup key sent to the server for the CRL location.
            conn.addBytes(issuerSID2.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_GET_CRLURL);
            url = new String(conn.getBytes(1));
        } finally {
            if (certConn == null) {
               ClientEnv.returnConnection(conn);
            }
        }

        return url;
    }
    
    /**
     * Always borrows a fresh connection and ignores certConn; the argument order certificate, key
     * bytes, pass phrase bytes is the order sent with OP_FEDI_CERTDB_LOAD_CA.
     */
    public void loadCACertificate(byte[] certificate, byte[] caPrimaryPK, String passPhrase) throws ISecurityException {
        ClientConnection connCert = null;

        try {         
            connCert = ClientEnv.getConnection();                                
            connCert.clearParameters();
            connCert.addBytes(certificate);
            connCert.addBytes(caPrimaryPK);
            // A null passPhrase throws NullPointerException here, after the first two parameters
            // were added but before execute runs.
            connCert.addBytes(passPhrase.getBytes());
            connCert.execute(ISecurityAPI.OP_FEDI_CERTDB_LOAD_CA);
        } finally {
            ClientEnv.returnConnection(connCert);
        }
    }

    /**
     * 增加「合作夥伴」使用之FEDI凭证
     * @param certificate byte []
     * @throws ISecurityException 从server端传回错误
     */
	public void loadPartnerCertificate(byte[] certificate) throws ISecurityException {
        // Always borrows and returns its own connection, even when certConn is set.
        ClientConnection connCert = null;

        try {
            connCert = ClientEnv.getConnection();
            connCert.clearParameters();
            connCert.addBytes(certificate);         
            connCert.execute(ISecurityAPI.OP_FEDI_CERTDB_LOAD_PARTNER);
        } finally {
            ClientEnv.returnConnection(connCert);
        }
    }
    
    /**
     * Borrows one connection and passes it to a FEDICertificateProc, so the key check and the load
     * run on the same connection.
     */
    public void loadSelfCertificate(byte[] certificate, String keyLabel) throws ISecurityException {
        FEDICertificateProc fediCertProc = new FEDICertificateProc();
        ClientConnection conn = null;

        try {
            conn = ClientEnv.getConnection();
            fediCertProc.setCertConn(conn);
            // If the certificate does not match the key under keyLabel, ISecurityFormatException
            // is thrown and the load request is never sent; the finally block still returns the
            // connection.
            if (!fediCertProc.verifyCertMatchKey(certificate, keyLabel)) {
                throw new ISecurityFormatException("憑證錯誤!");
            }           
            // Clearing here drops whatever parameters the verification call left on the shared
            // connection before the load arguments are added.
            conn.clearParameters();
            conn.addBytes(certificate);
            conn.addBytes(keyLabel.getBytes());
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_LOAD_SELF);
        } finally {
            ClientEnv.returnConnection(conn);
        }

    }   
    /**
     * Sends the issuer's SID2 followed by the CRL bytes with OP_FEDI_CERTDB_UPDATE_CRL, using the
     * shared connection when set; nothing is read back, so success means execute did not throw.
     */
    public void updateCRL(String issuerSID2, byte[] crl) throws ISecurityException {    
        ClientConnection conn = null;
        
        try {
            if (certConn != null) {
                conn = certConn;
            } else {
                conn = ClientEnv.getConnection();
            }                     
            conn.clearParameters();
            conn.addBytes(issuerSID2.getBytes());
            conn.addBytes(crl);
            conn.execute(ISecurityAPI.OP_FEDI_CERTDB_UPDATE_CRL);
        } finally {
            if (certConn == null) {
               ClientEnv.returnConnection(conn);
            }                
        }
    }
}
