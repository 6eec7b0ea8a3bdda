/*
 * Sets EX_KeyLength and a fixed exMsg in each constructor, after the base class has assigned
 * EX_NONE, so getExMsg reports this code.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 金鑰長度錯誤例外<br>
 */
public class ISecurityKeyLengthException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityKeyLengthException() {
	this.exId = ISecurityException.EX_KeyLength;
	this.exMsg = "金鑰長度錯誤";
    }

    public ISecurityKeyLengthException(String message) {
	super(message);
	this.exId = ISecurityException.EX_KeyLength;
	this.exMsg = "金鑰長度錯誤";
    }
}
