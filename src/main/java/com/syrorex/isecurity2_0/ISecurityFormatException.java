/*
 * Both constructors override the inherited EX_NONE with EX_Format and a fixed exMsg that getExMsg
 * places before the code.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 格式錯誤例外<br>
 */
public class ISecurityFormatException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityFormatException() {
	this.exId = ISecurityException.EX_Format;
	this.exMsg = "格式錯誤";
    }

    public ISecurityFormatException(String message) {
	super(message);
	this.exId = ISecurityException.EX_Format;
	this.exMsg = "格式錯誤";
    }
}
