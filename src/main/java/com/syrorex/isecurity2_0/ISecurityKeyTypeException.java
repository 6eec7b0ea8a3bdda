/*
 * Both constructors replace the inherited EX_NONE with EX_KeyType and set a fixed exMsg used first
 * by getExMsg.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 金鑰型態錯誤例外<br>
 */
public class ISecurityKeyTypeException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityKeyTypeException() {
	this.exId = ISecurityException.EX_KeyType;
	this.exMsg = "金鑰型態錯誤";
    }

    public ISecurityKeyTypeException(String message) {
	super(message);
	this.exId = ISecurityException.EX_KeyType;
	this.exMsg = "金鑰型態錯誤";
    }
}
