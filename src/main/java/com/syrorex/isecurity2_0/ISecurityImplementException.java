/*
 * Tags the exception with EX_Implement. Only the message-taking constructor sets exMsg, so the
 * no-argument form keeps the base default description in getExMsg.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 錯誤的實作例外<br>
 */
public class ISecurityImplementException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityImplementException() {
	this.exId = ISecurityException.EX_Implement;
    }

    public ISecurityImplementException(String message) {
	super(message);
	this.exId = ISecurityException.EX_Implement;
	this.exMsg = "錯誤的實作";
    }

}
