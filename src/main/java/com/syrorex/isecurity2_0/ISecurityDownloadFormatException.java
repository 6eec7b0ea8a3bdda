/*
 * Both constructors assign EX_DownloadFormat and a fixed exMsg after the base constructor runs, so
 * getExId and getExMsg report this code instead of EX_NONE.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 下傳資料格式錯誤例外<br>
 */
public class ISecurityDownloadFormatException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityDownloadFormatException() {
	this.exId = ISecurityException.EX_DownloadFormat;
	this.exMsg = "下傳資料格式錯誤";
    }

    public ISecurityDownloadFormatException(String message) {
	super(message);
	this.exId = ISecurityException.EX_DownloadFormat;
	this.exMsg = "下傳資料格式錯誤";
    }
}
