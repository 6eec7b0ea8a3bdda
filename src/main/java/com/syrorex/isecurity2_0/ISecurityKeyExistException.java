/*
 * Both constructors replace the inherited EX_NONE with EX_KeyExist and set a fixed exMsg for
 * getExMsg to print.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：此金鑰已存在例外<br>
 */
public class ISecurityKeyExistException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityKeyExistException() {
	this.exId = ISecurityException.EX_KeyExist;
	this.exMsg = "此金鑰已存在";
    }

    public ISecurityKeyExistException(String message) {
	super(message);
	this.exId = ISecurityException.EX_KeyExist;
	this.exMsg = "此金鑰已存在";
    }
}
