/*
 * Both constructors replace the EX_NONE code set by ISecurityException with EX_CertNotFound and
 * set the fixed exMsg text that getExMsg prints first.
 */
package com.syrorex.isecurity2_0;

/**
 * 描述：ISECURITY 2.0 數位憑證不存在例外<br>
 */
public class ISecurityCertNotFoundException extends ISecurityException {
    /**
	 * SerialVersionUID
	 */
    private static final long serialVersionUID = 1L;

    public ISecurityCertNotFoundException() {
	this.exId = ISecurityException.EX_CertNotFound;
	this.exMsg = "無此憑證";
    }

    public ISecurityCertNotFoundException(String message) {
	super(message);
	this.exId = ISecurityException.EX_CertNotFound;
	this.exMsg = "無此憑證";
    }
}
