/*
 * Assigns EX_IssuerVerify and a fixed exMsg in both constructors, overriding the defaults
 * ISecurityException set, so getExId returns this code.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 簽發者驗證錯誤例外<br>
 */
public class ISecurityIssuerVerifyException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityIssuerVerifyException() {
	this.exId = ISecurityException.EX_IssuerVerify;
	this.exMsg = "簽發者驗證錯誤";
    }

    public ISecurityIssuerVerifyException(String message) {
	super(message);
	this.exId = ISecurityException.EX_IssuerVerify;
	this.exMsg = "簽發者驗證錯誤";
    }
}
