package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY Java 2.0 例外<br>
 */
public class ISecurityException extends Exception {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    /** 錯誤碼-- 無錯誤 */
    public static final int EX_NONE = 1;

    /** 錯誤碼-- 函數參數錯誤 */
    public static final int EX_Parameter = 2;

    /** 錯誤碼-- 記憶體不足 */
    public static final int EX_Memory = 3;

    /** 錯誤碼-- 其他憑證相關操作 */
    public static final int EX_Operation = 4;// 其他憑證相關操作

    /** 錯誤碼-- 無此憑證 */
    public static final int EX_CertNotFound = 5;

    /** 錯誤碼-- 格式錯誤 */
    public static final int EX_Format = 6;

    /** 錯誤碼-- 無此簽發單位憑證 */
    public static final int EX_IssuerNotFound = 7;

    /** 錯誤碼-- 簽發者驗證錯誤 */
    public static final int EX_IssuerVerify = 8;

    /** 錯誤碼-- 過期 錯誤 */
    public static final int EX_Expired = 9;

    /** 錯誤碼-- 尚未進行登錄註冊動作 */
    public static final int EX_NotRegister = 10;

    /** 錯誤碼-- 停用 錯誤 */
    public static final int EX_Suspend = 11;

    /** 錯誤碼-- 註銷 錯誤 */
    public static final int EX_Revoked = 12;

    /** 錯誤碼-- 找不到對應之憑證 */
    public static final int EX_NoPublicKey = 13;

    /** 錯誤碼-- 找不到對應之Private Key */
    public static final int EX_NoPrivateKey = 14;

    /** 錯誤碼-- 金鑰對不相符 */
    public static final int EX_KeyPairNotMatch = 15;

    /** 錯誤碼-- 上傳資料格式錯誤 */
    public static final int EX_UploadFormat = 16;

    /** 錯誤碼-- 下傳資料格式錯誤 */
    public static final int EX_DownloadFormat = 17;

    /** 錯誤碼-- 輸入資料格式錯誤 */
    public static final int EX_InputFormat = 18;

    /** 錯誤碼-- 樣版格式錯誤 */
    public static final int EX_TemplateFormat = 19;

    /** 錯誤碼-- 無此資料 */
    public static final int EX_DataNotFound = 20;

    /** 錯誤碼-- 無此檔案 */
    public static final int EX_FileNotFound = 21;

    /** 錯誤碼-- 密碼錯誤 */
    public static final int EX_Password = 22;

    /** 錯誤碼-- 網路URL錯誤 */
    public static final int EX_URL = 23;

    /** 錯誤碼-- 亂碼化運算錯誤 */
    public static final int EX_Crypto = 24;

    /** 錯誤碼-- 金鑰型態錯誤 */
    public static final int EX_KeyType = 25;

    /** 錯誤碼-- 演算法錯誤 */
    public static final int EX_Algorithm = 26;

    /** 錯誤碼-- 金鑰長度錯誤 */
    public static final int EX_KeyLength = 27;

    /** 錯誤碼-- 無此金鑰 */
    public static final int EX_KeyNotFound = 28;

    /** 錯誤碼-- 其他錯誤 */
    public static final int EX_Others = 29;

    /** 錯誤碼-- 此金鑰已存在 */
    public static final int EX_KeyExist = 30;

    /** 錯誤碼-- XML Signature 驗證錯誤 */
    public static final int EX_SignatureValid = 31;

    /** 錯誤碼-- Reference 驗證錯誤 */
    public static final int EX_ReferenceValid = 32;

    /** 錯誤碼-- 資料驗證錯誤 */
    public static final int EX_Verify = 33;

    /** 錯誤碼-- 錯誤的實作 */
    public static final int EX_Implement = 34;

    /** 錯誤碼-- 無使用此功能之權限 */
    public static final int EX_NoPrivilege = 35;

    /** 錯誤碼-- Socket 錯誤 */
    public static final int EX_Socket = 36;

    /** 例外ID */
    protected int exId = 0;

    /** 例外說明 */
    protected String exMsg = "i-Security 錯誤";

    /**
     * The base class reports EX_NONE (1), so a subclass must overwrite exId after super() to
     * report its own code.
     */
    public ISecurityException() {
	super();
	this.exId = EX_NONE;
    }

    /**
     * The message becomes getMessage(), which getExMsg appends. exMsg keeps the generic default
     * text.
     */
    public ISecurityException(String message) {
	super(message);
	this.exId = EX_NONE;
    }

    /**
     * 描述：取得例外ID<br>
     * 
     * @return 例外ID
     */
    public int getExId() {
	// The value is 0 only if a subclass constructor sets it so. Every constructor shown sets a
	// code from 1 to 36.
	return this.exId;
    }

    /**
     * 描述：取得例外說明<br>
     * 例外說明 + "code:" + exId + "msg:" + 例外訊息
     * @return 例外說明<br>
     * 即為中文的錯誤訊息(會在中文訊息後面加上exId及例外的附加訊息)
     */
    public String getExMsg() {
	// Example: new ISecurityCryptoException("bad pad").getExMsg() gives "亂碼化運算錯誤 code:24 msg:bad
	// pad". Without a message, the text ends in "msg:null".
	return exMsg + " code:" + this.getExId() + " msg:" + this.getMessage();
    }
}
