/*
 * Holds the attributes of one FEDI certificate as eleven strings and moves them to and from a flat
 * byte layout used on the client connection. parse sends raw certificate bytes to the server with
 * OP_FEDI_CERT_PARSE_CERT and turns each returned result into an instance through decode, while
 * getBytes writes the same layout in the same field order. Setters for dates, status and type
 * check or normalise their input, but decode writes the fields directly and does no such checks. A
 * parse call can reuse a caller's connection or borrow one from ClientEnv and return it when done.
 */
package com.syrorex.isecurity2_0.client;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each instance is a plain value holder; the encoded form written by getBytes is the layout that
 * decode reads back, so the two field sequences have to stay identical.
 */
public class FEDICertInfo {

    // 常用日期时间格式	
	public static final String DATE_FORMAT = "yyyyMMddHHmmss";		

    /**
     * 憑證用途：加簽憑證
     */
    public static final String USAGE_SIGN = "Sign";

    /**
     * 憑證用途：傳輸加密憑證
     */
	public static final String USAGE_ENC = "Encrypt";

    /**
     * 憑證新舊狀態：舊憑證
     */
	public static final String OLDNEW_OLD = "Old";

    /**
     * 憑證新舊狀態：新憑證
     */
	public static final String OLDNEW_NEW = "New";

    /**
     * 憑證狀態：有效
     */
	public static final String STATUS_VALID = "Valid";

    /**
     * 憑證狀態：停用
     */
	public static final String STATUS_SUSPEND = "Suspend";

    /**
     * 憑證狀態：註銷
     */
	public static final String STATUS_REVOKED = "Revoked";


    /**
     * 憑證類型：自己的憑證
     */
	public static final String TYPE_SELF = "Self";

    /**
     * 憑證類型：合作夥伴的憑證
     */
	public static final String TYPE_PARTNER = "Partner";

    /**
     * 憑證類型：使用者的憑證
     */
	public static final String TYPE_USER = "User";

	/**
     * 憑證類型：CA的憑證
     */
	public static final String TYPE_CA = "CA";

	
    /**
     * All fields start as null, and a null field is encoded as length 0; an empty string also
     * encodes as length 0, so after a round trip through getBytes and decode it comes back as
     * null.
     */
    private String issuerSID1    = null;
	private String issuerSID2    = null;
	private String subjectSID1   = null;
	private String subjectSID2   = null;
    private String serialNumber  = null;
    /**
     * When set through setStartDate and setEndDate these hold 14-character strings in DATE_FORMAT;
     * values filled in by decode are stored as received, without this check.
     */
    private String startDate     = null;
	private String endDate       = null;
    private String status        = null;
    private String certType      = null;
    private String nameId        = null;
	private String keyLabl       = null;

    /**
     * 建構式
     */	
    public FEDICertInfo() {}

    /**
     * Passes a null connection, so the two-argument parse borrows a pooled connection from
     * ClientEnv and returns it before finishing.
     */
    public static FEDICertInfo[] parse(byte[] fediCertificate) throws ISecurityException {
        return parse(null, fediCertificate);
    }

	/**
	 * 根据指定的FEDI证书分析该证书的内容和其他相关信息
     * @param certConn 数据连接
	 * @param fediCertificate 待分析的证书
     * @return fediCertificate证书内容和其他相关信息
     * @throws ISecurityException
	 */
    protected static FEDICertInfo[] parse(ClientConnection certConn,
                                          byte[] fediCertificate)  throws ISecurityException {
              FEDICertInfo certs[] = null;
              ClientConnection conn = null;
              try {            
                  // A non-null certConn belongs to the caller and is used as is; otherwise a
                  // connection is borrowed from ClientEnv for this call only.
                  if (certConn != null) {
                      conn = certConn;
                  } else {
                      conn = ClientEnv.getConnection();
                  }
                  // Parameters are cleared first so that anything left on a shared connection by
                  // an earlier call is not sent along with the certificate bytes.
                  conn.clearParameters();
                  conn.addBytes(fediCertificate);
                  conn.execute(ISecurityAPI.OP_FEDI_CERT_PARSE_CERT);

                  // When the server returns no results, certs stays null, so callers get null
                  // rather than an empty array.
                  if (conn.getResultCount() > 0) {
                      certs = new FEDICertInfo[conn.getResultCount()];
                  }
                  // Connection results are numbered from 1, hence getBytes(i + 1); for three
                  // results the loop reads results 1, 2 and 3 into slots 0, 1 and 2, each decoded
                  // as one certificate record.
                  for (int i = 0; i < conn.getResultCount(); i++) {
                      certs[i] = decode(conn.getBytes(i + 1)); //get cert info
                  }
                  return certs;
              } finally {
                  // Only a connection borrowed here is returned to ClientEnv; a caller-supplied
                  // connection stays open for the caller's further use.
                  if (certConn == null) {
                      ClientEnv.returnConnection(conn);
                  }
              }   
	}

    public void setIssuerSID1(String sid1) {
        issuerSID1 = sid1;
    }

	public void setIssuerSID2(String sid2) {
        issuerSID2 = sid2;
    }

    public void setSubjectSID1(String sid1) {
        subjectSID1 = sid1;
    }

    public void setSubjectSID2(String sid2) {
        subjectSID2 = sid2;
    }

    public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
    }

	/**
	 * The value must survive the round-trip test in isValidDateTime, so it has to be exactly 14
	 * digits forming a real calendar moment; on failure the field keeps its previous value.
	 */
	public void setStartDate(String startDate) throws ISecurityException {
        if (!isValidDateTime(startDate)) {
            throw new ISecurityParameterException("not valid Start Date, the format must be \""+ DATE_FORMAT + "\" !");
        }        
		this.startDate = startDate;
    }

	public void setEndDate(String endDate) throws ISecurityException {
        if (!isValidDateTime(endDate)) {
            throw new ISecurityParameterException("not valid End Date, the format must be \""+ DATE_FORMAT + "\" !");
        }        
		this.endDate = endDate;
    }

	/**
	 * Matching ignores case and stores the constant itself, so "valid" or "VALID" becomes "Valid";
	 * any other text throws ISecurityParameterException and leaves the field unchanged, and a null
	 * argument throws NullPointerException from equalsIgnoreCase.
	 */
	public void setStatus(String status) throws ISecurityException {
		if (status.equalsIgnoreCase(STATUS_VALID)) {
            this.status = STATUS_VALID;
        } else if (status.equalsIgnoreCase(STATUS_REVOKED)) {
            this.status = STATUS_REVOKED;
        } else if (status.equalsIgnoreCase(STATUS_SUSPEND)) {
            this.status = STATUS_SUSPEND;
        } else {
            throw new ISecurityParameterException("Certificate Status must be "
                                                  + STATUS_VALID + ", "
                                                  + STATUS_REVOKED + " or " +
                                                  STATUS_SUSPEND);
        }
    }

	/**
	 * Matching ignores case and stores the canonical constant, so "partner" becomes "Partner"; the
	 * accepted values are TYPE_CA, TYPE_PARTNER and TYPE_SELF, and anything else throws
	 * ISecurityParameterException without changing the field.
	 */
	public void setCertType(String certType) throws ISecurityException {
		if (certType.equalsIgnoreCase(TYPE_CA)) {
            this.certType = TYPE_CA;
        } else if (certType.equalsIgnoreCase(TYPE_PARTNER)) {
            this.certType = TYPE_PARTNER;
        } else if (certType.equalsIgnoreCase(TYPE_SELF)) {
            this.certType = TYPE_SELF;
        } else {
            throw new ISecurityParameterException("Certificate Type must be " + TYPE_CA +
                                                  ", " + TYPE_PARTNER + " or " +
                                                  TYPE_SELF);
        }
    }

	public void setNameId(String nameId) {
		this.nameId = nameId;
    }

	public void setKeyLabl(String keyLabl) {
		this.keyLabl = keyLabl;
    }

	public String getIssuerSID1() {
		return issuerSID1;
    }

    public String getIssuerSID2() {
		return issuerSID2;
    }

    public String getSubjectSID1() {
        return subjectSID1;
    }

    public String getSubjectSID2() {
        return subjectSID2;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }

    public String getCertType() {
        return certType;
    }

    public String getNameId() {
        return nameId;
    }

    public String getKeyLabel() {
        return keyLabl;
    }

	/**
     * 把資料輸出為 byte 陣列，以方便傳輸。
     * @return byte []
     */
    public final byte[] getBytes() {
        // Builds the whole record in memory: for each field a 4-byte big-endian length from
        // DataOutputStream.writeInt, followed by that many bytes. For example, status "Valid"
        // becomes 00 00 00 05 followed by 5 bytes, 9 bytes in all, and a record with every field
        // null is eleven zero ints, 44 bytes.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        
        // The field order here (issuer SIDs, subject SIDs, serial, dates, status, type, nameId,
        // keyLabl) is the order decode reads; reordering either side shifts every later field.
        try {     
            //issuerSID1 
            if (issuerSID1 == null) {
                // A null field writes only the zero length and no data bytes, which decode reads
                // back as null.
                dataOut.writeInt(0);
            } else {
                // String.getBytes() uses the platform default charset, and decode uses new
                // String(byte[]) with the same default, so non-ASCII values round-trip only when
                // both ends share that charset.
                byte data[] = issuerSID1.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //issuerSID2
            if (issuerSID2 == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = issuerSID2.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //subjectSID1            
            if (subjectSID1 == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = subjectSID1.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //subjectSID2            
            if (subjectSID2 == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = subjectSID2.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //serialNumber
            if (serialNumber == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = serialNumber.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //startDate            
            if (startDate == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = startDate.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //endDate
            if (endDate == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = endDate.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //status
            if (status == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = status.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }
            
            //certType
            if (certType == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = certType.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }

            //nameId
            if (nameId == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = nameId.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }

            //keyLabl
            if (keyLabl == null) {
                dataOut.writeInt(0);
            } else {
                byte data[] = keyLabl.getBytes();
                dataOut.writeInt(data.length);
                dataOut.write(data, 0, data.length);
            }                                     
  
        } catch (Exception e){}
        
        // Returns whatever was written to the in-memory buffer, in the length-prefixed layout
        // described above.
        return byteOut.toByteArray();
    }


    /**
     * 把資料從 byte 陣列中取出來。
     * @param objData byte[]
     * @throws ISecurityException
     * @return FEDICertInfo
     */
    protected final static FEDICertInfo decode(byte objData[]) throws ISecurityException {
        // Reads the eleven length-prefixed fields in the same order getBytes writes them and
        // assigns them straight to the new instance's fields, bypassing the setters' checks. The
        // instances returned by parse and by the FEDICertificateDBProc queries are built here.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(objData);
        DataInputStream dataIn = new DataInputStream(byteIn);
        FEDICertInfo certInfo = new FEDICertInfo();
        
        try {            
            // len is reused for each field in turn; every field begins with a fresh readInt of its
            // own length.
            int len = 0;

            //issuerSID1            
            len = dataIn.readInt();
            // A zero length means the field was absent when encoded, so it is set to null rather
            // than to an empty string.
            if (len == 0) {
                certInfo.issuerSID1 = null;
            } else {
                byte data[] = new byte[len];
                // The length prefix decides how many bytes form this field's value; the next
                // readInt starts right after them.
                dataIn.read(data, 0, len);
                certInfo.issuerSID1 = new String(data);
            }
                        
            //issuerSID2
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.issuerSID2 = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.issuerSID2 = new String(data);
            }

            //subjectSID1
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.subjectSID1 = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.subjectSID1 = new String(data);
            }

            //subjectSID2
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.subjectSID2 = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.subjectSID2 = new String(data);
            }

            //serialNumber
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.serialNumber = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.serialNumber = new String(data);
            }

            //startDate
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.startDate = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.startDate = new String(data);
            }

            //endDate
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.endDate = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.endDate = new String(data);
            }

            //status
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.status = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.status = new String(data);
            }

            //certType
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.certType = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.certType = new String(data);
            }

            //nameId
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.nameId = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.nameId = new String(data);
            }

            //keyLabl
            len = dataIn.readInt();                        
            if (len == 0) {
                certInfo.keyLabl = null;
            } else {
                byte data[] = new byte[len];
                dataIn.read(data, 0, len);                
                certInfo.keyLabl = new String(data);
            }                      

            // All eleven fields have been read; any bytes after the last field are ignored.
            return certInfo;
            
        } catch(Exception ex) {
            // Any failure while reading, for example an EOFException from readInt when the input
            // is shorter than the fields it announces, is rethrown as ISecurityException carrying
            // only the original message.
            throw new ISecurityException(ex.getMessage());
        }
    }

    /**
     * 检查日期时间是否合法
     * @param datetime 要检查的日期时间
     * @return 是否合法
     */
    private boolean isValidDateTime(String datetime) {
        // SimpleDateFormat is lenient by default, so parse alone would accept impossible values
        // such as day 30 of February by rolling them into March. Formatting the parsed Date and
        // comparing it with the input rejects those, because the rolled-over date prints as a
        // different string. It also rejects text with extra trailing characters, which parse
        // ignores but the formatted string lacks.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        try {
            Date dt = sdf.parse(datetime);
            if (dt == null) {
                return false;
            } else {
                // The input is valid only when it equals the canonical formatting of the parsed
                // Date, which forces exactly the 14-digit DATE_FORMAT shape with in-range parts.
                if (datetime.equals(sdf.format(dt))) {
                    return true;
                } else {
                    return false;
                }
                              
            }
        } catch (ParseException pe) {

            return false;
        } 

    }    
}
