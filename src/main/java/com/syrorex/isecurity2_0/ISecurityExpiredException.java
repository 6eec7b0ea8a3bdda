/*
 * Code EX_Expired and a fixed exMsg are set by both constructors, after the base class has
 * assigned EX_NONE.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 過期 錯誤例外<br>
 */
public class ISecurityExpiredException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    /**
     * With no message, getMessage returns null, so getExMsg ends in "msg:null".
     */
    public ISecurityExpiredException() {
	this.exId = ISecurityException.EX_Expired;
	this.exMsg = "過期 錯誤";
    }

    public ISecurityExpiredException(String message) {
	super(message);
	this.exId = ISecurityException.EX_Expired;
	this.exMsg = "過期 錯誤";
    }
}
