/*
 * Uses code EX_NoPrivateKey and takes its exMsg from the public PRI_KEY_NO_FOUND constant, so
 * callers can compare against that text. The message constructor also keeps the caller's detail
 * for getExMsg.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 找不到對應之Private Key例外<br>
 */
public class ISecurityNoPrivateKeyException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    /** 找不到 Private Key */
    public static final String PRI_KEY_NO_FOUND = "找不到對應之Private Key";

    public ISecurityNoPrivateKeyException() {
	this.exId = ISecurityException.EX_NoPrivateKey;
	this.exMsg = PRI_KEY_NO_FOUND;
    }

    public ISecurityNoPrivateKeyException(String message) {
	super(message);
	this.exId = ISecurityException.EX_NoPrivateKey;
	this.exMsg = PRI_KEY_NO_FOUND;
    }
}
