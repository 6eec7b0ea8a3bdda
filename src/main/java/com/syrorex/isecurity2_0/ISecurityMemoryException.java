/*
 * Sets EX_Memory and a fixed exMsg in both constructors, overriding the base defaults before
 * getExId or getExMsg are read.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 記憶體不足例外<br>
 */
public class ISecurityMemoryException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityMemoryException() {
	this.exId = ISecurityException.EX_Memory;
	this.exMsg = "記憶體不足";
    }

    public ISecurityMemoryException(String message) {
	super(message);
	this.exId = ISecurityException.EX_Memory;
	this.exMsg = "記憶體不足";
    }
}
