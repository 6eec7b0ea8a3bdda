/*
 * Each constructor tags the exception with EX_Crypto and a fixed exMsg, replacing the base
 * defaults, so getExMsg output starts with that text and code.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 亂碼化運算錯誤例外<br>
 * 錯誤原因：<br>
 * 加密、解密、簽章、驗證等運算錯誤<br>
 */
public class ISecurityCryptoException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityCryptoException() {
	this.exId = ISecurityException.EX_Crypto;
	this.exMsg = "亂碼化運算錯誤";
    }

    public ISecurityCryptoException(String message) {
	super(message);
	this.exId = ISecurityException.EX_Crypto;
	this.exMsg = "亂碼化運算錯誤";
    }
}
