/*
 * Holds the descriptive fields of one digital certificate, checks some of them when they are set
 * through the setters, and converts the whole record to a byte array and back. The date setters
 * accept only text that parses and formats back unchanged in DATE_FORMAT. The key usage, status,
 * old/new and type setters map any letter case onto one of the class constants, or throw
 * ISecurityParameterException. getBytes writes eleven length-prefixed fields in a fixed order and
 * putBytes reads them back in that same order, so the two methods must change together. Values
 * loaded by putBytes or assigned to the public fields directly skip the setter checks.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 描述：ISECURITY 2.0 數位憑證資訊<br>
 */
public class ISecurityCertInfo {
    /** 數位憑證時間格式 */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /** 金鑰用途 -- 簽章 */
    public static final String USAGE_SIGN = "Sign";

    /** 金鑰用途 -- 加密 */
    public static final String USAGE_ENC = "Encrypt";

    /** 新舊旗標 -- Old */
    public static final String OLDNEW_OLD = "Old";

    /** 新舊旗標 -- New */
    public static final String OLDNEW_NEW = "New";

    /** 數位憑證狀態 -- 有效 */
    public static final String STATUS_VALID = "Valid";

    /** 數位憑證狀態 -- 停用 */
    public static final String STATUS_SUSPEND = "Suspend";

    /** 數位憑證狀態 -- 註銷 */
    public static final String STATUS_REVOKED = "Revoked";
    
    /** 數位憑證狀態 -- 過期 */
    public static final String STATUS_EXPIRED = "Expired";
    

    /** 數位憑證狀態 -- 未檢查有效 */
    public static final String STATUS_VALID_UNCHECK = "Valid_Uncheck";

    /** 數位憑證狀態 -- 未檢查停用 */
    public static final String STATUS_SUSPEND_UNCHECK = "Suspend_Uncheck";

    /** 數位憑證狀態 -- 未檢查註銷 */
    public static final String STATUS_REVOKED_UNCHECK = "Revoked_Uncheck";

    /** 數位憑證使用類別 -- 自己的 */
    public static final String TYPE_SELF = "Self";

    /** 數位憑證使用類別 -- 交易夥伴的 */
    public static final String TYPE_PARTNER = "Partner";

    /** 數位憑證使用類別 -- CA的 */
    public static final String TYPE_CA = "CA";
    
    /** 數位憑證使用類別 -- 用戶（Client）的 */
    public static final String TYPE_USER = "User";

    /** Issuer DN */
    public X500NameStruct issuerName = null;

    /** Subject DN */
    public X500NameStruct subjectName = null;

    /** Serial Number */
    public String serialNumber = null;

    /** 有效起始時間. format 為 "yyyyMMddHHmmss" */
    public String startDate = null;

    /** 有效終止時間. format 為 "yyyyMMddHHmmss" */
    public String endDate = null;

    /** 金鑰用途 */
    public String keyUsage = null;

    /** 金鑰新舊旗標 */
    public String oldNew = null;

    /** 數位憑證狀態 */
    public String status = null;

    /** 數位憑證使用類別 */
    public String certType = null;

    /** 公開金鑰 name id */
    public String nameId = null;

    /** 公開金鑰 label */
    public String keyLabl = null;

    /**
     * 描述：設定 Issuer 資訊<br>
     * 
     * @param certIssuer
     *            Issuer 資訊
     */
    public void setIssuerName(X500NameStruct certIssuer) {
        this.issuerName = certIssuer;
    }

    /**
     * 描述：設定 Subject 資訊<br>
     * 
     * @param certSubject
     *            Subject 資訊
     */
    public void setSubjectName(X500NameStruct certSubject) {
        this.subjectName = certSubject;
    }

    /**
     * 描述：設定序號<br>
     * 
     * @param serialNumber
     *            序號
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * 描述：設定開始時間<br>
     * 
     * @param startDate
     *            開始時間<br>
     *            有效起始時間. format 為 "yyyyMMddHHmmss"
     * @throws ISecurityException
     *             當時間格式不合法時拋出
     */
    public void setStartDate(String startDate) throws ISecurityException {
        // isValidDateTime rejects any text whose parsed value does not format back to the
        // identical string. A day 31 in a 30-day month, which the lenient parser rolls into the
        // next month, fails here and the field keeps its old value.
        if (this.isValidDateTime(startDate) == false)
            throw new ISecurityParameterException("not valid Start Date, the format must be \"" + ISecurityCertInfo.DATE_FORMAT + "\" !");
        this.startDate = startDate;
    }

    /**
     * 描述：設定結束時間<br>
     * 
     * @param endDate
     *            結束時間<br>
     *            有效終止時間. format 為 "yyyyMMddHHmmss"
     * @throws ISecurityException
     *             當時間格式不合法時拋出
     */
    public void setEndDate(String endDate) throws ISecurityException {
        // Uses the same check as setStartDate. No order between startDate and endDate is enforced,
        // so an end earlier than the start is accepted.
        if (this.isValidDateTime(endDate) == false)
            throw new ISecurityParameterException("not valid End Date, the format must be \"" + ISecurityCertInfo.DATE_FORMAT + "\" !");
        this.endDate = endDate;
    }

    /**
     * 描述：設定金鑰用途<br>
     * 
     * @param keyUsage
     *            金鑰用途
     * @throws ISecurityException
     *             當金鑰用途不合法時拋出
     */
    public void setKeyUsage(String keyUsage) throws ISecurityException {
        // Matching ignores case but the constant is what gets stored, so "SIGN" is kept as "Sign"
        // and callers can compare with equals. A null argument throws NullPointerException from
        // equalsIgnoreCase instead of the parameter exception.
        if (keyUsage.equalsIgnoreCase(ISecurityCertInfo.USAGE_SIGN))
            this.keyUsage = ISecurityCertInfo.USAGE_SIGN;
        else if (keyUsage.equalsIgnoreCase(ISecurityCertInfo.USAGE_ENC))
            this.keyUsage = ISecurityCertInfo.USAGE_ENC;
        else
            throw new ISecurityParameterException("Key Usage must be " + ISecurityCertInfo.USAGE_SIGN + " or " + ISecurityCertInfo.USAGE_ENC);
    }

    /**
     * 描述：設定憑證狀態<br>
     * 
     * @param status
     *            憑證狀態
     * @throws ISecurityException
     *             當憑證狀態不合法時拋出
     */
    public void setStatus(String status) throws ISecurityException {
        // Six STATUS constants are accepted here. STATUS_EXPIRED is not among them and falls
        // through to the exception, as does text with stray spaces such as "valid ".
        if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_VALID))
            this.status = ISecurityCertInfo.STATUS_VALID;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_REVOKED))
            this.status = ISecurityCertInfo.STATUS_REVOKED;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_SUSPEND))
            this.status = ISecurityCertInfo.STATUS_SUSPEND;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_VALID_UNCHECK))
            this.status = ISecurityCertInfo.STATUS_VALID_UNCHECK;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_REVOKED_UNCHECK))
            this.status = ISecurityCertInfo.STATUS_REVOKED_UNCHECK;
        else if (status.equalsIgnoreCase(ISecurityCertInfo.STATUS_SUSPEND_UNCHECK))
            this.status = ISecurityCertInfo.STATUS_SUSPEND_UNCHECK;
        else
            throw new ISecurityParameterException("Certificate Status must be " + ISecurityCertInfo.STATUS_VALID + ", "
                    + ISecurityCertInfo.STATUS_REVOKED + " or " + ISecurityCertInfo.STATUS_SUSPEND);
    }

    /**
     * 描述：設定 Old or New 旗標<br>
     * 
     * @param oldNew
     *            Old or New
     * @throws ISecurityException
     *             當 oldNew 錯誤時拋出
     */
    public void setOldNew(String oldNew) throws ISecurityException {
        // Only "New" and "Old", in any letter case, are accepted. When the exception is thrown the
        // field is left unchanged.
        if (oldNew.equalsIgnoreCase(ISecurityCertInfo.OLDNEW_NEW))
            this.oldNew = ISecurityCertInfo.OLDNEW_NEW;
        else if (oldNew.equalsIgnoreCase(ISecurityCertInfo.OLDNEW_OLD))
            this.oldNew = ISecurityCertInfo.OLDNEW_OLD;
        else
            throw new ISecurityParameterException("Certificate OldNew flag must be " + ISecurityCertInfo.OLDNEW_NEW + " or "
                    + ISecurityCertInfo.OLDNEW_OLD);
    }

    /**
     * 描述：設定憑證類別<br>
     * 
     * @param certType
     *            Certificate Type
     * @throws ISecurityException
     *             當 certType 錯誤時拋出
     */
    public void setCertType(String certType) throws ISecurityException {
        // TYPE_USER is not accepted here, so a type of User reaches this object only through
        // direct field assignment or putBytes.
        if (certType.equalsIgnoreCase(ISecurityCertInfo.TYPE_CA))
            this.certType = ISecurityCertInfo.TYPE_CA;
        else if (certType.equalsIgnoreCase(ISecurityCertInfo.TYPE_PARTNER))
            this.certType = ISecurityCertInfo.TYPE_PARTNER;
        else if (certType.equalsIgnoreCase(ISecurityCertInfo.TYPE_SELF))
            this.certType = ISecurityCertInfo.TYPE_SELF;
        else
            throw new ISecurityParameterException("Certificate Type must be " + ISecurityCertInfo.TYPE_CA + ", "
                    + ISecurityCertInfo.TYPE_PARTNER + " or " + ISecurityCertInfo.TYPE_SELF);
    }

    /**
     * 描述：設定公開金鑰 name id<br>
     * 
     * @param nameId
     *            公開金鑰 name id
     */
    public void setNameId(String nameId) {
        this.nameId = nameId;
    }

    /**
     * 描述：設定公開金鑰 label<br>
     * 
     * @param keyLabl
     *            公開金鑰 label
     */
    public void setKeyLabl(String keyLabl) {
        this.keyLabl = keyLabl;
    }

    /**
     * 描述：取得 Issuer 資訊<br>
     * 
     * @return Issuer 資訊
     */
    public X500NameStruct getIssuerName() {
        return this.issuerName;
    }

    /**
     * 描述：取得 Subject 資訊<br>
     * 
     * @return Subject 資訊
     */
    public X500NameStruct getSubjectName() {
        return this.subjectName;
    }

    /**
     * 描述：取得序號<br>
     * 
     * @return 序號
     */
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * 描述：取得開始時間<br>
     * 
     * @return 開始時間.<br>
     *         format 為 "yyyyMMddHHmmss"
     */
    public String getStartDate() {
        // Returns the string as stored: null until set, and in DATE_FORMAT once setStartDate has
        // accepted it.
        return this.startDate;
    }

    /**
     * 描述：取得結束時間<br>
     * 
     * @return 結束時間.<br>
     *         format 為 "yyyyMMddHHmmss"
     */
    public String getEndDate() {
        return this.endDate;
    }

    /**
     * 描述：取得金鑰用途<br>
     * 
     * @return 金鑰用途<br>
     *         ISecurityCertInfo.USAGE_SIGN 或 ISecurityCertInfo.USAGE_ENC
     */
    public String getKeyUsage() {
        return this.keyUsage;
    }

    /**
     * 描述：取得憑證狀態<br>
     * 
     * @return 憑證狀態<br>
     *         ISecurityCertInfo.STATUS_VALID、ISecurityCertInfo.STATUS_REVOKED 或
     *         ISecurityCertInfo.STATUS_SUSPEND
     */
    public String getStatus() {
        // Besides the three values in the javadoc, this may hold any of the three _UNCHECK values
        // that setStatus accepts, or any text loaded by putBytes.
        return this.status;
    }

    /**
     * 描述：取得 Old or New 旗標<br>
     * 
     * @return Old or New<br>
     *         ISecurityCertInfo.OLDNEW_OLD 或 ISecurityCertInfo.OLDNEW_NEW
     */
    public String getOldNew() {
        return this.oldNew;
    }

    /**
     * 描述：取得憑證類別<br>
     * 
     * @return 憑證類別<br>
     *         ISecurityCertInfo.TYPE_CA、ISecurityCertInfo.TYPE_PARTNER 或
     *         ISecurityCertInfo.TYPE_SELF
     */
    public String getCertType() {
        // May also hold TYPE_USER or other text when set directly or through putBytes, since
        // setCertType never stores it.
        return this.certType;
    }

    /**
     * 描述：取得公開金鑰 name id<br>
     * 
     * @return 公開金鑰 name id
     */
    public String getNameId() {
        return this.nameId;
    }

    /**
     * 描述：取得公開金鑰 label<br>
     * 
     * @return 公開金鑰 label
     */
    public String getKeyLabl() {
        return this.keyLabl;
    }

    /**
     * 描述：取得 byte[] 資料<br>
     * 
     * @return byte[] 資料
     */
    public final byte[] getBytes() {
        // Each field becomes a 4-byte big-endian length followed by that many bytes, in the order
        // issuer, subject, serial, start, end, usage, old/new, status, type, name id, label. For
        // example, a serialNumber of "1A" adds 00 00 00 02 and then the two bytes of "1A".
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        try {
            // A null field is written as length 0 with no data. An empty string also gives length
            // 0, and putBytes turns both back into null.
            if (this.issuerName == null)
                dataOut.writeInt(0);
            else {
                // The X500NameStruct supplies its own byte form, which putBytes later hands to the
                // X500NameStruct(byte[]) constructor.
                byte b[] = this.issuerName.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.subjectName == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.subjectName.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.serialNumber == null)
                dataOut.writeInt(0);
            else {
                // String.getBytes encodes with the platform default charset and putBytes decodes
                // with the same default, so a round trip between machines with different defaults
                // can change non-ASCII text.
                byte b[] = this.serialNumber.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.startDate == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.startDate.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.endDate == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.endDate.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.keyUsage == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.keyUsage.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.oldNew == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.oldNew.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.status == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.status.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.certType == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.certType.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.nameId == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.nameId.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
            if (this.keyLabl == null)
                dataOut.writeInt(0);
            else {
                byte b[] = this.keyLabl.getBytes();
                dataOut.writeInt(b.length);
                dataOut.write(b, 0, b.length);
            }
        } catch (IOException extIO) {
            // do nothing
        }

        // DataOutputStream writes into a ByteArrayOutputStream do not throw IOException.
        byte b[] = byteOut.toByteArray();
        return b;
    }

    /**
     * 描述：放入 byte[] 資料<br>
     * 
     * @param objData
     *            byte[] 資料
     */
    public final void putBytes(byte[] objData) {
        // Reads the layout produced by getBytes, field by field in the same order, and overwrites
        // each field it reaches, setting it to null when its length is 0.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
        DataInputStream dataIn = new DataInputStream(byteIn);

        try {
            int len = 0;
            // readInt takes four bytes, big-endian. If the array ends early it throws
            // EOFException, which the catch below swallows, so fields before that point hold new
            // values and later fields keep their previous ones.
            len = dataIn.readInt();
            if (len == 0)
                this.issuerName = null;
            else {
                byte b[] = new byte[len];
                // read may copy fewer than len bytes when the data ends early, leaving the rest of
                // b as zero bytes. A negative len makes the array allocation throw
                // NegativeArraySizeException, which the IOException catch does not handle.
                dataIn.read(b, 0, len);
                this.issuerName = new X500NameStruct(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.subjectName = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.subjectName = new X500NameStruct(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.serialNumber = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                // Strings read here bypass the setter checks, so a status, type or date of any
                // text is stored as is.
                this.serialNumber = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.startDate = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.startDate = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.endDate = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.endDate = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.keyUsage = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.keyUsage = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.oldNew = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.oldNew = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.status = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.status = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.certType = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.certType = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.nameId = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.nameId = new String(b);
            }
            len = dataIn.readInt();
            if (len == 0)
                this.keyLabl = null;
            else {
                byte b[] = new byte[len];
                dataIn.read(b, 0, len);
                this.keyLabl = new String(b);
            }
        } catch (IOException extIO) {
            // do nothing
        }
    }

    /**
     * 描述：時間格式檢查<br>
     * 
     * @param datetime
     *            datetime
     * @return 時間合法傳回 true，否則傳回 false
     */
    private boolean isValidDateTime(String datetime) {
        // 將datetime轉換成SimpleDateFormat的形式
        SimpleDateFormat sdf = new SimpleDateFormat(ISecurityCertInfo.DATE_FORMAT);
        // A default SimpleDateFormat is lenient, so parse alone accepts out-of-range fields and
        // ignores trailing characters. Comparing the re-formatted text with the input rejects both
        // cases.
        try {
            Date dt = sdf.parse(datetime);
            if (dt == null)
                return false;

            // 判斷是否時間為存在的日期時間內
            if (datetime.equals(sdf.format(dt)))
                return true;
            else
                return false;
        } catch (ParseException e) {
            // Text that cannot be parsed at all, such as a letter where a digit is expected,
            // returns false here instead of propagating.
            return false;
        }
    }
}
