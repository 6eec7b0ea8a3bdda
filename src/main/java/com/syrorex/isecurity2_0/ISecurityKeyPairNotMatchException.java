/*
 * Each constructor sets exId to EX_KeyPairNotMatch and exMsg to a fixed text, overwriting the
 * EX_NONE default, so getExMsg joins that text, the code and any caller message.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 金鑰對不相符例外<br>
 * 錯誤原因：<br>
 * 公開金鑰與私密金鑰驗證不正確<br>
 */
public class ISecurityKeyPairNotMatchException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityKeyPairNotMatchException() {
	this.exId = ISecurityException.EX_KeyPairNotMatch;
	this.exMsg = "金鑰對不相符";
    }

    public ISecurityKeyPairNotMatchException(String message) {
	super(message);
	this.exId = ISecurityException.EX_KeyPairNotMatch;
	this.exMsg = "金鑰對不相符";
    }
}
