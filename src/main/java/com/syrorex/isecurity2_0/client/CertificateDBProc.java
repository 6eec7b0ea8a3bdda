/*
 * Client-side calls to a certificate database server. Most public methods first check their
 * arguments. Each then takes a ClientConnection from ClientEnv, queues parameters in a fixed order
 * with addBytes (updateCRL also uses addFilePath), runs one ISecurityAPI operation code, reads any
 * results by 1-based index and hands the connection back in a finally block. Lookups that can
 * match several certificates build one String or CertInfo per result and return null, not an empty
 * array, when the result count is zero. The only shared state is certConn, which only the
 * one-argument getCertificateBySerial reads. Date arguments must pass isValidDate before any
 * connection is taken.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityCertInfo;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.X500NameStruct;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 憑證管理資料庫伺服器操作類別
 */
public class CertificateDBProc {

    /**
     * Connection set through setCertConn and owned by whoever set it. When it is non-null,
     * getCertificateBySerial(String) uses it instead of borrowing one and does not return it to
     * ClientEnv, so giving it back stays with the caller. No other method reads this field; they
     * all borrow from ClientEnv on each call.
     */
    protected ClientConnection certConn = null;

    /**
     * 設定共用連線，設定後 getCertificateBySerial(String) 使用此連線且不歸還
     * @param conn 共用連線
     */
    protected void setCertConn(ClientConnection conn) {
        // Must be called before getCertificateBySerial(String) for the shared connection to take
        // effect. Passing null restores borrow-and-return behaviour there, because both the
        // connection choice and the finally test read this field.
        certConn = conn;
    }

    /**
     * 以憑證發行者名稱與序號，取得使用者憑證
     * @param certIssuer X.500發行者
     * @param cerSerialNumber 憑證序號 HEX 格式
     * @return 失敗時丟出例外 成功時傳回憑證值
     * @throws ISecurityException  傳回錯誤代碼與錯誤說明
     */
    public String getCertificateBySerial(X500NameStruct certIssuer, String cerSerialNumber)
            throws ISecurityException {
        // 參數檢查
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // The issuer counts as set when at least one of these four name parts is non-null, so an
        // issuer with only commonName filled passes. No other part of X500NameStruct is checked.
        if (certIssuer.countryName == null && certIssuer.organizationName == null
                && certIssuer.organizationUnitName == null && certIssuer.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Only null is rejected here; an empty serial string is sent as it is.
        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        // 連線與執行
        ClientConnection conn = null;
        // conn is assigned inside the try, so if getConnection itself throws, the finally still
        // runs with conn still null.
        try {
            // A connection is borrowed for this one call and handed back in the finally; nothing
            // from earlier calls is kept.
            conn = ClientEnv.getConnection();

            // 設定參數 issuerName + serialNumber
            conn.addBytes(certIssuer.getBytes());
            // Parameters are queued in call order, issuer bytes first and serial second, so
            // swapping these two lines changes what is sent in each position. String.getBytes()
            // encodes with the platform default charset.
            conn.addBytes(cerSerialNumber.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SERL);

            // 取得傳回值
            byte[] cert = conn.getBytes(1);

            // Result indexes start at 1, so slot 1 holds the only value read. It is decoded with
            // the platform default charset, the same one used when encoding the parameters.
            return new String(cert);
        }
        finally {
            // Runs on success and on any exception, including a failing execute, so the borrowed
            // connection goes back to ClientEnv either way.
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以憑證序號取得與其符合的憑證
     * @param cerSerialNumber 憑證序號
     * @return 無符合傳回null  符合傳回字串陣列，字串內容為Base64編碼憑證值
     * @throws ISecurityException
     */
    public String[] getCertificateBySerial(String cerSerialNumber)
            throws ISecurityException {
        // 參數檢查
        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            // The connection choice is made once, here. The finally below tests certConn again
            // rather than remembering which branch ran.
            if (certConn != null) conn = certConn;
            else conn = ClientEnv.getConnection();

            // 設定參數 serialNumber
            conn.addBytes(cerSerialNumber.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SERL_ONLY);

            // 取得傳回值
            String[] certs = null;
            // With zero results certs stays null and the loop never runs, so the caller gets null.
            // With 3 results the array has 3 slots, filled from result indexes 1, 2 and 3.
            if (conn.getResultCount() > 0) certs = new String[conn.getResultCount()];
            // getResultCount() is read again on each pass, so the loop bound follows the
            // connection, not the array length.
            for (int i = 0; i < conn.getResultCount(); i++) {
                // Array slot i holds result i + 1 because result indexes start at 1. Each entry is
                // the raw result decoded as a string.
                certs[i] = new String(conn.getBytes(i + 1));//Base64 string
            }
            // The returned array keeps the server's result order.
            return certs;
        }
        finally {
            // Hands back only a connection this call borrowed; a shared certConn is left with its
            // owner.
            if (certConn == null) ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以憑證發行者名稱與序號，取得憑證私鑰代號
     * @param certIssuer X.500發行者
     * @param cerSerialNumber 憑證序號 HEX 格式
     * @return 失敗時丟出例外 成功時傳回憑證私鑰代號
     * @throws ISecurityException  傳回錯誤代碼與錯誤說明
     */
    public String getCertificatePrivateKeyLabelBySerial(X500NameStruct certIssuer, String cerSerialNumber)
            throws ISecurityException {
        // 參數檢查
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Same issuer rule as getCertificateBySerial: any one of country, organization, unit or
        // common name being non-null is enough.
        if (certIssuer.countryName == null && certIssuer.organizationName == null
                && certIssuer.organizationUnitName == null && certIssuer.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 issuerName + serialNumber
            conn.addBytes(certIssuer.getBytes());
            // Issuer first, then serial, the same order as the certificate lookup, but sent under
            // OP_CERTDB_KEYLABEL_SERL.
            conn.addBytes(cerSerialNumber.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_KEYLABEL_SERL);

            // 取得傳回值
            byte[] keylabel = conn.getBytes(1);

            // The key label is the first result, decoded with the platform default charset.
            return new String(keylabel);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以憑證發行者、主體名稱、憑證用途、新舊憑證，取得使用者憑證
     * @param certIssuer X.500發行者
     * @param certSubject X.500主體
     * @param keyUsage 憑證用途(Sign,Encrypt)
     * @param oldNewFlag 新舊憑證(Old,New)
     * @return 失敗時丟出例外，無符合傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getCertificateBySubjectAndUsage(X500NameStruct certIssuer, X500NameStruct certSubject,
            String keyUsage, String oldNewFlag)
            throws ISecurityException {
        // 參數檢查
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Both null tests run before any field is read, so the name-part checks below never
        // dereference a null object.
        if (certSubject == null)
            throw new ISecurityDataNotFoundException("subject Name not set !");
        if (certIssuer.countryName == null && certIssuer.organizationName == null
                && certIssuer.organizationUnitName == null && certIssuer.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // The subject follows the same at-least-one-part rule as the issuer.
        if (certSubject.countryName == null && certSubject.organizationName == null
                && certSubject.organizationUnitName == null && certSubject.commonName == null)
            throw new ISecurityDataNotFoundException("subject Name not set !");
        // keyUsage and oldNewFlag must be non-null here because equalsIgnoreCase is called on them
        // next.
        if (keyUsage == null)
            throw new ISecurityDataNotFoundException("key usage not set !");
        if (oldNewFlag == null)
            throw new ISecurityDataNotFoundException("old new flag not set !");

        // 參數檢查
        if (keyUsage.equalsIgnoreCase(ISecurityCertInfo.USAGE_SIGN)) keyUsage = ISecurityCertInfo.USAGE_SIGN;
        else if (keyUsage.equalsIgnoreCase(ISecurityCertInfo.USAGE_ENC)) keyUsage = ISecurityCertInfo.USAGE_ENC;
        else throw new ISecurityParameterException("Key Usage must be Sign or Encrypt");

        // 參數檢查
        if (oldNewFlag.equalsIgnoreCase(ISecurityCertInfo.OLDNEW_NEW)) oldNewFlag = ISecurityCertInfo.OLDNEW_NEW;
        else if (oldNewFlag.equalsIgnoreCase(ISecurityCertInfo.OLDNEW_OLD)) oldNewFlag = ISecurityCertInfo.OLDNEW_OLD;
        else throw new ISecurityParameterException("Certificate OldNew flag must be New or Old");

        // 連線與執行
        ClientConnection conn = null;
        // By this point keyUsage and oldNewFlag have been replaced by the ISecurityCertInfo
        // constants they match ignoring case. Input that differs only in letter case is sent in
        // the constant's own spelling; anything else has already thrown
        // ISecurityParameterException.
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 issuerName + subjectName + keyUsage + oldNew
            conn.addBytes(certIssuer.getBytes());
            conn.addBytes(certSubject.getBytes());
            // Four parameters in fixed order: issuer, subject, key usage, then the old/new flag.
            conn.addBytes(keyUsage.getBytes());
            conn.addBytes(oldNewFlag.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SBJ_AND_USAGE);

            // 取得傳回值
            CertInfo[] certs = null;
            // Zero results leave certs null. Otherwise each result index from 1 to n fills array
            // slot index - 1.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                // Each slot gets its own CertInfo, and putBytes fills it from that result's raw
                // bytes.
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            // The connection goes back to ClientEnv even if a putBytes call throws partway through
            // the loop.
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 取得Certificate Server中所有自簽憑證資訊
     * @return 無資料傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getAllSelfCertInfos()
            throws ISecurityException {
        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            // No parameters are queued; the operation code alone selects which certificates come
            // back.
            conn.execute(ISecurityAPI.OP_CERTDB_ALL_SELF_CERT);

            // 取得傳回值
            CertInfo[] certs = null;
            // An empty store gives null, not a zero-length array.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            // Handed back on success and on failure alike.
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 取得Certificate Server中所有夥伴憑證資訊
     * @return 無資料傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getAllPartnerCertInfos()
            throws ISecurityException {
        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            // Like getAllSelfCertInfos, but a different operation code selects partner
            // certificates.
            conn.execute(ISecurityAPI.OP_CERTDB_ALL_PRTN_CERT);

            // 取得傳回值
            CertInfo[] certs = null;
            // The same null-on-zero rule and 1-based result indexing as the other list queries.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以夥伴憑證主體名稱，取得Certificate Server中夥伴憑證資訊
     * @param certSubject X.500主體
     * @return 無符合傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getPartnerCertInfosBySubject(X500NameStruct certSubject)
            throws ISecurityException {
        // 參數檢查
        if (certSubject == null)
            throw new ISecurityDataNotFoundException("subject Name not set !");
        // A subject with every one of the four name parts null throws before any connection is
        // taken.
        if (certSubject.countryName == null && certSubject.organizationName == null
                && certSubject.organizationUnitName == null && certSubject.commonName == null)
            throw new ISecurityDataNotFoundException("subject Name not set !");

        // 連線與執行
        ClientConnection conn = null;
        // Validation is finished before this point, so a rejected argument never borrows a
        // connection.
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 subjectName
            conn.addBytes(certSubject.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SBJ_PRTN_CERT);

            // 取得傳回值
            CertInfo[] certs = null;
            // Results map to CertInfo objects in server order; zero results give null.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以夥伴憑證主體名稱(Common Name)，取得Certificate Server中夥伴憑證資訊
     * @param certSubjectCN 夥伴憑證Common Name
     * @return 無符合傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getPartnerCertInfosBySubjectCN(String certSubjectCN)
            throws ISecurityException {
        // 參數檢查
        if (certSubjectCN == null)
            throw new ISecurityDataNotFoundException("subject Common Name not set !");

        // 連線與執行
        ClientConnection conn = null;
        // Only the common name string is sent, not a full X500NameStruct; it is null-checked but
        // may be empty.
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 subjectCommonName
            conn.addBytes(certSubjectCN.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SBJCN_PRTN);

            // 取得傳回值
            CertInfo[] certs = null;
            // One CertInfo per returned result, or null when nothing matched.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 取得Certificate Server中已存入的CA憑證資訊
     * @return 無資料傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getAllCACertInfos()
            throws ISecurityException {
        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            // Takes no arguments; the operation code selects the stored CA certificates.
            conn.execute(ISecurityAPI.OP_CERTDB_ALL_CA_CERT);

            // 取得傳回值
            CertInfo[] certs = null;
            // Zero stored CA certificates give null.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以使用者憑證，取得Certificate Server中使用者憑證鏈資訊
     * @param userCertInfo 使用者憑證
     * @return 無符合傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getCertChain(CertInfo userCertInfo)
            throws ISecurityException {
        // 參數檢查
        if (userCertInfo.issuerName == null && userCertInfo.subjectName == null
                && userCertInfo.serialNumber == null && userCertInfo.startDate == null
                && userCertInfo.endDate == null && userCertInfo.keyUsage == null
                && userCertInfo.oldNew == null && userCertInfo.status == null
                && userCertInfo.certType == null)
            throw new ISecurityDataNotFoundException("user Certificate Information not set !");

        // 連線與執行
        ClientConnection conn = null;
        // The guard above rejects a CertInfo only when all nine listed fields are null. A single
        // populated field, such as serialNumber alone, is enough to reach the server.
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 certInfo
            conn.addBytes(userCertInfo.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_CERT_CHAIN);

            // 取得傳回值
            CertInfo[] certs = null;
            // Chain entries come back as result indexes 1 to n and keep that order in the array.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以憑證有效迄日，取得Certificate Server中憑證資訊
     * @param expireDate 日期，格式為 "yyyyMMdd"
     * @return 無符合傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getExpiredCertInfos(String expireDate)
            throws ISecurityException {
        // 參數檢查
        if (expireDate == null)
            throw new ISecurityDataNotFoundException("expire date not set !");
        // The null test comes first, so a missing date raises ISecurityDataNotFoundException while
        // a malformed one raises ISecurityParameterException.
        if (!isValidDate(expireDate))
            throw new ISecurityParameterException("not valid Expire Date, the format must be \"yyyyMMdd\" !");

        // 連線與執行
        ClientConnection conn = null;
        // Only the validated eight-character date string is sent.
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 expireDate
            conn.addBytes(expireDate.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_EXPIRED_CERT);

            // 取得傳回值
            CertInfo[] certs = null;
            // Same null-on-zero rule as the other list queries.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 以CA名稱與日期區間取得CRL憑證資訊
     * @param nameId Certificate Server 中註冊的名稱
     * @param beginDate 開始日期，String格式為 "yyyyMMdd"
     * @param endDate 結束日期，String格式為 "yyyyMMdd"
     * @return 無符合傳回null
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public CertInfo[] getCRLCertInfos(String nameId, String beginDate, String endDate)
            throws ISecurityException {
        // 參數檢查
        if (nameId == null)
            throw new ISecurityDataNotFoundException("CA name not set !");
        // nameId is only null-checked; each date then gets its own null and format check, in the
        // order begin and then end.
        if (beginDate == null)
            throw new ISecurityDataNotFoundException("begin date not set !");
        if (!isValidDate(beginDate))
            throw new ISecurityParameterException("not valid begin date, the format must be \"yyyyMMdd\" !");
        if (endDate == null)
            throw new ISecurityDataNotFoundException("end date not set !");
        // The two dates are each checked on their own and not compared with each other, so any
        // pair of valid dates is sent.
        if (!isValidDate(endDate))
            throw new ISecurityParameterException("not valid end date, the format must be \"yyyyMMdd\" !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 CA name + dates
            conn.addBytes(nameId.getBytes());
            // Three parameters in order: CA name, begin date, end date.
            conn.addBytes(beginDate.getBytes());
            conn.addBytes(endDate.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_CRL_CERT);

            // 取得傳回值
            CertInfo[] certs = null;
            // Each returned CRL entry becomes a CertInfo; no results give null.
            if (conn.getResultCount() > 0) certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 檢查自己的憑證後，將其註冊到Certificate Server
     * @param certificate Base64編碼憑證
     * @param privateKeyLabel 私鑰代號
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void loadSelfCertificate(String certificate, String privateKeyLabel)
            throws ISecurityException {
        // 參數檢查
        if (certificate == null)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        // One connection serves both the verification call and the registration call.
        ClientConnection connCertServer = null;
        // Stays false unless the verification result reads as true.
        boolean isCertOK = false;
        try {
            connCertServer = ClientEnv.getConnection();
            connCertServer.addBytes(certificate.getBytes());
            // The private key label goes second, in both calls.
            connCertServer.addBytes(privateKeyLabel.getBytes());
            // Verification runs first; registration below happens only if it succeeds.
            connCertServer.execute(ISecurityAPI.OP_KEY_VERIFY_CERT);
            // new Boolean(String) is true only for the text "true" in any letter case, so any
            // other reply, including an empty one, counts as failure.
            isCertOK = new Boolean(new String(connCertServer.getBytes(1))).booleanValue();
            // Throwing here skips registration, so a certificate that fails verification is not
            // loaded; the finally still hands back the connection.
            if (isCertOK == false) throw new ISecurityFormatException("憑證錯誤 !");
            // Called between the two operations so the registration call builds its own parameter
            // list instead of following the two values queued for verification.
            connCertServer.clearParameters();

            // 註冊到Certificate Server
            connCertServer.addBytes(certificate.getBytes());
            connCertServer.addBytes(privateKeyLabel.getBytes());
            // The same two parameters in the same order as the verification call, now under the
            // registration operation.
            connCertServer.execute(ISecurityAPI.OP_CERTDB_LOAD_SELF_CERT);
        }
        finally {
            // One return covers both operations, because a single connection was borrowed.
            ClientEnv.returnConnection(connCertServer);
        }
    }

    /**
     * 以PKCS7格式將自己的憑證註冊到Certificate Server
     * @param certificateP7B PKCS7格式憑證
     * @param privateKeyLabel 私鑰代號
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void loadSelfCertificateByPKCS7(String certificateP7B, String privateKeyLabel)
            throws ISecurityException {
        // 參數檢查
        if (certificateP7B == null)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        // Unlike loadSelfCertificate, this method has no verification step and makes a single
        // call.
        ClientConnection connCertServer = null;
        try {
            connCertServer = ClientEnv.getConnection();

            connCertServer.addBytes(certificateP7B.getBytes());
            connCertServer.addBytes(privateKeyLabel.getBytes());
            // The PKCS7 text and key label go straight to the P7B registration operation.
            connCertServer.execute(ISecurityAPI.OP_CERTDB_LOAD_SELF_CERT_P7B);
        }
        finally {
            ClientEnv.returnConnection(connCertServer);
        }
    }

    /**
     * 將夥伴憑證註冊到Certificate Server
     * @param certificate Base64編碼憑證
     * @param nameId 註冊名稱
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void loadPartnerCertificate(String certificate, String nameId)
            throws ISecurityException {
        // 參數檢查
        if (certificate == null)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        // 連線與執行
        ClientConnection conn = null;
        // The certificate must be non-null; nameId is sent second as the registration name.
        try {
            conn = ClientEnv.getConnection();
            conn.addBytes(certificate.getBytes());
            conn.addBytes(nameId.getBytes());
            // Nothing is read back; success is the absence of an exception.
            conn.execute(ISecurityAPI.OP_CERTDB_LOAD_PRTN_CERT);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 將CA憑證註冊至Certificate Server
     * @param certificate Base64編碼之CA憑證
     * @param nameId CA名稱
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void loadCACertificate(String certificate, String nameId)
            throws ISecurityException {
        // 參數檢查
        if (certificate.trim().length() == 0)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        // 連線與執行
        ClientConnection conn = null;
        // The guard above uses trim, so blank content such as "   " (trimmed length 0) throws, not
        // just empty content.
        try {
            conn = ClientEnv.getConnection();
            conn.addBytes(certificate.getBytes());
            conn.addBytes(nameId.getBytes());
            // CA certificate first, then its name, under the CA load operation.
            conn.execute(ISecurityAPI.OP_CERTDB_LOAD_CA_CERT);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 根據憑證發行者與序號，將憑證狀態轉變
     * @param certIssuer 憑證發行者
     * @param cerSerialNumber 憑證序號 HEX Format
     * @param status "Valid", "Revoked", "Suspend", "Valid_Uncheck", "Revoked_Uncheck" 或 "Suspend_Uncheck"
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void updateCertificateStatus(X500NameStruct certIssuer, String cerSerialNumber, String status)
            throws ISecurityException {
        // 參數檢查
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (certIssuer.countryName == null && certIssuer.organizationName == null
                && certIssuer.organizationUnitName == null && certIssuer.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");
        if (status == null)
            throw new ISecurityDataNotFoundException("certificate status not set !");

        // 參數檢查
        if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_VALID)) status = ISecurityCertInfo.STATUS_VALID;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_REVOKED)) status = ISecurityCertInfo.STATUS_REVOKED;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_SUSPEND)) status = ISecurityCertInfo.STATUS_SUSPEND;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_VALID_UNCHECK)) status = ISecurityCertInfo.STATUS_VALID_UNCHECK;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_REVOKED_UNCHECK)) status = ISecurityCertInfo.STATUS_REVOKED_UNCHECK;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_SUSPEND_UNCHECK)) status = ISecurityCertInfo.STATUS_SUSPEND_UNCHECK;
        else throw new ISecurityParameterException("Certificate Status must be Valid, Revoked, Suspend, Valid_Uncheck, Revoked_Uncheck or Suspend_Uncheck");

        // 連線與執行
        ClientConnection conn = null;
        // status now holds one of the six ISecurityCertInfo status constants, matched ignoring
        // case; any other value has already thrown ISecurityParameterException.
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 issuer + serialNo + status
            conn.addBytes(certIssuer.getBytes());
            conn.addBytes(cerSerialNumber.getBytes());
            // Three parameters in order: issuer, serial, normalized status.
            conn.addBytes(status.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_UPDATE_STTS);
        }
        finally {
            // The connection goes back even when the update fails on the server side.
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 更新CRL
     * @param issuerX500Name Certificate Server中CA的名稱
     * @param issuerCRLPath 將發行者所有CRL存放至路徑
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void updateCRL(X500NameStruct issuerX500Name, String issuerCRLPath)
            throws ISecurityException {
        // 參數檢查
        if (issuerX500Name == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerX500Name.countryName == null && issuerX500Name.organizationName == null
                && issuerX500Name.organizationUnitName == null && issuerX500Name.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // The path is only null-checked here.
        if (issuerCRLPath == null)
            throw new ISecurityDataNotFoundException("the path to save CRL, not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 X.500CAName + path
            conn.addBytes(issuerX500Name.getBytes());
            // The path is queued with addFilePath, not addBytes like the issuer name before it.
            conn.addFilePath(issuerCRLPath);

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_UPDATE_CRL);
        }
        finally {
            // Returned whether or not the CRL update succeeded.
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 取得CRL URL
     * @param issuerName 憑證發行者
     * @return 失敗丟出例外，成功傳回CRL URL
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public String getCRLURL(X500NameStruct issuerName)
            throws ISecurityException {
        // 參數檢查
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Same four-part issuer rule as the other issuer-based calls.
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 X.500CAName
            conn.addBytes(issuerName.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_CRLURL);

            // 取得傳回值
            String crlURL = new String(conn.getBytes(1));

            // The URL is result slot 1, decoded with the platform default charset.
            return crlURL;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 取得OCSP URL
     * @param issuerName 憑證發行者
     * @return 失敗丟出例外，成功傳回OCSP URL
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public String getOCSPURL(X500NameStruct issuerName)
            throws ISecurityException {
        // 參數檢查
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Identical in shape to getCRLURL; only the operation code differs.
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 X.500CAName
            conn.addBytes(issuerName.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_OCSPURL);

            // 取得傳回值
            String ocspURL = new String(conn.getBytes(1));

            // Result slot 1, decoded as a string.
            return ocspURL;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 取得CARenewString
     * @param issuerName 憑證發行者
     * @return 失敗丟出例外，成功傳回CA RenewString
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public String getCARenewString(X500NameStruct issuerName)
            throws ISecurityException {
        // Same null and four-part checks as the other issuer lookups.
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            conn.addBytes(issuerName.getBytes());
            // The issuer name is the only parameter for this operation.
            conn.execute(ISecurityAPI.OP_CERTDB_CA_RENEW_STRING);

            // The renew string is the first result, decoded with the platform default charset.
            String renewString = new String(conn.getBytes(1));

            return renewString;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * Looks up the OCSP signer certificate for an issuer. After the same null and four-part name
     * checks, it sends the issuer bytes under OP_CERTDB_OCSP_SIGNER_CERT and returns result slot 1
     * decoded as a string, or throws ISecurityException.
     */
    public String getOCSPSignerCert(X500NameStruct issuerName)
            throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSP_SIGNER_CERT);

            // Slot 1 is the only result read.
            String ocspSignerCert = new String(conn.getBytes(1));

            return ocspSignerCert;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * Same flow as getOCSPSignerCert but with OP_CERTDB_OCSP_RESPONDER_CERT. It returns the first
     * result as a string after the issuer passes the null and four-part checks.
     */
    public String getOCSPResponderCert(X500NameStruct issuerName)
            throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSP_RESPONDER_CERT);

            String ocspResponderCert = new String(conn.getBytes(1));

            return ocspResponderCert;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * Same flow as getOCSPSignerCert but with OP_CERTDB_OCSP_RESPONDERCA_CERT. It returns the
     * first result as a string after the issuer passes the null and four-part checks.
     */
    public String getOCSPResponderCACert(X500NameStruct issuerName)
            throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSP_RESPONDERCA_CERT);

            String ocspResponderCACert = new String(conn.getBytes(1));

            return ocspResponderCACert;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 設定CRL URL
     * @param issuerName 憑證發行者
     * @param crlURL CRL URL
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void setCRLURL(X500NameStruct issuerName, String crlURL)
            throws ISecurityException {
        // 參數檢查
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // The URL is only null-checked, so an empty string is accepted and sent.
        if (crlURL == null)
            throw new ISecurityDataNotFoundException("CRL URL not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 X.500CAName + CRL URL
            conn.addBytes(issuerName.getBytes());
            // Issuer name first, then the URL bytes.
            conn.addBytes(crlURL.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SET_CRLURL);
        }
        finally {
            // Nothing is read back; the connection is returned after execute finishes or throws.
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 設定OCSP URL
     * @param issuerName 憑證發行者
     * @param ocspURL OCSP URL
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void setOCSPURL(X500NameStruct issuerName, String ocspURL)
            throws ISecurityException {
        // 參數檢查
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Same checks as setCRLURL: the issuer needs one name part and the URL must be non-null.
        if (ocspURL == null)
            throw new ISecurityDataNotFoundException("OCSP URL not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 X.500CAName + OCSP URL
            conn.addBytes(issuerName.getBytes());
            // Issuer name first, then the OCSP URL.
            conn.addBytes(ocspURL.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSPURL);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 更新CARenewString
     * @param issuerName 憑證發行者
     * @param renewString CA RenewString
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void setCARenewString(X500NameStruct issuerName, String renewString)
            throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (issuerName.countryName == null && issuerName.organizationName == null
                && issuerName.organizationUnitName == null && issuerName.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // renewString is only null-checked, so an empty string is accepted and sent.
        if (renewString == null)
            throw new ISecurityDataNotFoundException("CA renew string not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            conn.addBytes(issuerName.getBytes());
            // Issuer name first, then the renew string.
            conn.addBytes(renewString.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_CA_RENEW_STRING);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * Links an OCSP issuer to the issuer and serial of a signer certificate. Both names must be
     * non-null with at least one of the four parts set, and the serial must be non-null; all three
     * are then sent and nothing is read back.
     */
    public void setOCSPSignerCertIssuerSerial(X500NameStruct OCSPIssuerName, X500NameStruct signerCertIssuerName, String signerCertSerialNo)
            throws ISecurityException {
        // 參數檢查
        if (OCSPIssuerName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (OCSPIssuerName.countryName == null && OCSPIssuerName.organizationName == null
                && OCSPIssuerName.organizationUnitName == null && OCSPIssuerName.commonName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (signerCertIssuerName == null)
            throw new ISecurityDataNotFoundException("signerCert issuer Name not set !");
        if (signerCertIssuerName.countryName == null && signerCertIssuerName.organizationName == null
                && signerCertIssuerName.organizationUnitName == null && signerCertIssuerName.commonName == null)
            throw new ISecurityDataNotFoundException("signerCert issuer Name not set !");
        if (signerCertSerialNo == null)
            throw new ISecurityDataNotFoundException("OCSP signer certificate serial no not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 OCSP Issuer Name + signer cert issuer name + signer cert serial no
            conn.addBytes(OCSPIssuerName.getBytes());
            conn.addBytes(signerCertIssuerName.getBytes());
            // Three parameters in order: OCSP issuer, signer certificate issuer, signer serial.
            conn.addBytes(signerCertSerialNo.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSP_SIGNER_CERT_ISSR_SERL);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * Same shape as setOCSPSignerCertIssuerSerial: the OCSP issuer, responder certificate issuer
     * and serial are checked the same way and sent under the responder operation code.
     */
    public void setOCSPResponderCertIssuerSerial(X500NameStruct OCSPIssuerName, X500NameStruct responderCertIssuerName, String responderCertSerialNo)
            throws ISecurityException {
        // 參數檢查
        if (OCSPIssuerName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (OCSPIssuerName.countryName == null && OCSPIssuerName.organizationName == null
                && OCSPIssuerName.organizationUnitName == null && OCSPIssuerName.commonName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (responderCertIssuerName == null)
            throw new ISecurityDataNotFoundException("signerCert issuer Name not set !");
        if (responderCertIssuerName.countryName == null && responderCertIssuerName.organizationName == null
                && responderCertIssuerName.organizationUnitName == null && responderCertIssuerName.commonName == null)
            throw new ISecurityDataNotFoundException("responderCert issuer Name not set !");
        if (responderCertSerialNo == null)
            throw new ISecurityDataNotFoundException("OCSP responder certificate serial no not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 OCSP Issuer Name + responder cert issuer name + responder cert serial no
            conn.addBytes(OCSPIssuerName.getBytes());
            conn.addBytes(responderCertIssuerName.getBytes());
            // The order is the same as in the signer variant: OCSP issuer, certificate issuer,
            // serial.
            conn.addBytes(responderCertSerialNo.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSP_RESPONDER_CERT_ISSR_SERL);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * Same shape again, for the responder CA certificate. It sends the OCSP issuer, the responder
     * CA certificate issuer and its serial under OP_CERTDB_SET_OCSP_RESPONDERCA_CERT_ISSR_SERL.
     */
    public void setOCSPResponderCACertIssuerSerial(X500NameStruct OCSPIssuerName, X500NameStruct responderCACertIssuerName, String responderCACertSerialNo)
            throws ISecurityException {
        // 參數檢查
        if (OCSPIssuerName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (OCSPIssuerName.countryName == null && OCSPIssuerName.organizationName == null
                && OCSPIssuerName.organizationUnitName == null && OCSPIssuerName.commonName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (responderCACertIssuerName == null)
            throw new ISecurityDataNotFoundException("responderCACert issuer Name not set !");
        if (responderCACertIssuerName.countryName == null && responderCACertIssuerName.organizationName == null
                && responderCACertIssuerName.organizationUnitName == null && responderCACertIssuerName.commonName == null)
            throw new ISecurityDataNotFoundException("responderCACert issuer Name not set !");
        if (responderCACertSerialNo == null)
            throw new ISecurityDataNotFoundException("OCSP responderCACert certificate serial no not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 OCSP Issuer Name + responder CA cert issuer name + responder CA cert serial no
            conn.addBytes(OCSPIssuerName.getBytes());
            conn.addBytes(responderCACertIssuerName.getBytes());
            // The serial goes last, after both names.
            conn.addBytes(responderCACertSerialNo.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSP_RESPONDERCA_CERT_ISSR_SERL);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 設定預設OCSP URL
     * @param ocspURL OCSP URL
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void setDefaultOCSPURL(String ocspURL)
            throws ISecurityException {
        // The URL is the only argument; unlike setOCSPURL, no issuer is sent.
        if (ocspURL == null)
            throw new ISecurityDataNotFoundException("OCSP URL not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            conn.addBytes(ocspURL.getBytes());
            // Nothing is read back after setting the default.
            conn.execute(ISecurityAPI.OP_CERTDB_SET_DFLT_OCSP);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 根據憑證發行者與序號，移除憑證
     * @param certIssuer 憑證發行者X.500 Name
     * @param certSerialNumber 憑證序號 HEX Format
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void removeCertificateBySerial(X500NameStruct certIssuer, String certSerialNumber)
            throws ISecurityException {
        // 參數檢查
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (certIssuer.countryName == null && certIssuer.organizationName == null
                && certIssuer.organizationUnitName == null && certIssuer.commonName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Only null is rejected; the serial is sent as the caller wrote it.
        if (certSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 issuer + serialNo
            conn.addBytes(certIssuer.getBytes());
            // Issuer first, then serial, the same pairing as the lookup by serial.
            conn.addBytes(certSerialNumber.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_RMV_CERT_SERL);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 根據憑證有效迄日(至)，移除過期的憑證
     * @param expireDate 日期，格式為"yyyyMMdd"
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public void removeCertificatesByExpireDate(String expireDate)
            throws ISecurityException {// type : "yyyyMMdd"
        // 參數檢查
        if (expireDate == null)
            throw new ISecurityDataNotFoundException("expire date not set !");
        // Must be a real calendar date in yyyyMMdd form; the string is not compared with today.
        if (!isValidDate(expireDate))
            throw new ISecurityParameterException("not valid Expire Date, the format must be \"yyyyMMdd\" !");

        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();

            // 設定參數 expireDate
            conn.addBytes(expireDate.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_RMV_CERT_EXPR);
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 傳回Signature Data
     * @param path 簽章檔路徑
     * @return Signature Data
     * @throws ISecurityException 傳回錯誤代碼與錯誤說明
     */
    public String getSignatureData(String path) throws ISecurityException {
        // 連線與執行
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection();
            // The path is sent as bytes with addBytes, not with addFilePath as updateCRL does.
            conn.addBytes(path.getBytes());

            // 執行
            conn.execute(ISecurityAPI.OP_CERTDB_LOAD_SIGNATURE_FILE);

            // 取得傳回值
            String signedData = new String(conn.getBytes(1));
            // The signature data is result slot 1, decoded with the platform default charset.
            return signedData;
        }
        finally {
            ClientEnv.returnConnection(conn);
        }
    }

    /**
     * 判斷日期格式是否正確(yyyyMMdd)
     * @param date 日期字串
     * @return 格式正確傳回true，否則傳回false
     */
    private boolean isValidDate(String date) {
        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe; a local instance keeps concurrent calls apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date dt;
        try {
            // Parsing is lenient by default, so out-of-range values such as month 13 roll over.
            // parse(String) also ignores characters after the date, so parsing alone is not a
            // strict check.
            dt = sdf.parse(date);
            if (dt == null) {
                return false;
            }
            else {
                // The round trip catches both cases. A rolled-over value, such as day 31 in a
                // 30-day month, formats as the next month's date and fails equals. A 9-character
                // input with a trailing letter parses, but formats back to 8 characters and also
                // fails.
                if (date.equals(sdf.format(dt))) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        catch (ParseException e) {
            // Text that cannot be parsed from its first character, such as letters, ends up here.
            return false;
        }
    }
}
