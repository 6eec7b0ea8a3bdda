/*
 * Both constructors replace the base EX_NONE code with EX_IssuerNotFound and give exMsg a fixed
 * text. getExMsg then joins that text, the code and any caller message.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 無此簽發單位憑證例外<br>
 * 錯誤原因：<br>
 * 找不到驗證時所需的IssuerCert<br>
 */
public class ISecurityIssuerNotFoundException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityIssuerNotFoundException() {
	this.exId = ISecurityException.EX_IssuerNotFound;
	this.exMsg = "無此簽發單位憑證";
    }

    public ISecurityIssuerNotFoundException(String message) {
	super(message);
	this.exId = ISecurityException.EX_IssuerNotFound;
	this.exMsg = "無此簽發單位憑證";
    }
}
