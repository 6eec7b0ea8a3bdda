/*
 * Each constructor sets EX_InputFormat and a fixed exMsg after the base constructor has set
 * EX_NONE, so getExMsg reports this code and text.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 輸入資料格式錯誤例外<br>
 */
public class ISecurityInputFormatException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityInputFormatException() {
	this.exId = ISecurityException.EX_InputFormat;
	this.exMsg = "輸入資料格式錯誤";
    }

    public ISecurityInputFormatException(String message) {
	super(message);
	this.exId = ISecurityException.EX_InputFormat;
	this.exMsg = "輸入資料格式錯誤";
    }
}
