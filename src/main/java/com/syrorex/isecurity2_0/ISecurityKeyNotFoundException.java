/*
 * Both constructors override the base code with EX_KeyNotFound and a fixed exMsg, which getExMsg
 * combines with the caller's message.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 無此金鑰例外<br>
 */
public class ISecurityKeyNotFoundException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityKeyNotFoundException() {
	this.exId = ISecurityException.EX_KeyNotFound;
	this.exMsg = "無此金鑰";
    }

    public ISecurityKeyNotFoundException(String message) {
	super(message);
	this.exId = ISecurityException.EX_KeyNotFound;
	this.exMsg = "無此金鑰";
    }
}
