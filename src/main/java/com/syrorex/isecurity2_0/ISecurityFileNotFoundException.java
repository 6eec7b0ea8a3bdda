/*
 * Sets exId to EX_FileNotFound and a fixed exMsg in both constructors, overriding the base
 * defaults so getExMsg reports this code and text.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 無此檔案例外<br>
 * 錯誤原因：<br>
 * 找不到此檔案<br>
 */
public class ISecurityFileNotFoundException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityFileNotFoundException() {
	this.exId = ISecurityException.EX_FileNotFound;
	this.exMsg = "無此檔案";
    }

    public ISecurityFileNotFoundException(String message) {
	super(message);
	this.exId = ISecurityException.EX_FileNotFound;
	this.exMsg = "無此檔案";
    }
}
