/*
 * Overwrites the base EX_NONE code with EX_DataNotFound and fixes exMsg, whichever constructor is
 * used, so getExMsg shows both before the caller's message.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 無此資料例外<br>
 */
public class ISecurityDataNotFoundException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityDataNotFoundException() {
	this.exId = ISecurityException.EX_DataNotFound;
	this.exMsg = "無此資料";
    }

    public ISecurityDataNotFoundException(String message) {
	super(message);
	this.exId = ISecurityException.EX_DataNotFound;
	this.exMsg = "無此資料";
    }
}
