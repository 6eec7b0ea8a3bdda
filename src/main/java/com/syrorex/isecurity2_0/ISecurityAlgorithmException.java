/*
 * Signals an unsupported algorithm: both constructors set exId to EX_Algorithm and a fixed exMsg,
 * and a given message reaches only the superclass constructor.
 */
package com.syrorex.isecurity2_0;

/**
 * Algorithm Exception
 * 
 */
public class ISecurityAlgorithmException extends ISecurityException{
	private static final long serialVersionUID = 1L;

	public ISecurityAlgorithmException() {
		this.exId = ISecurityException.EX_Algorithm;
		this.exMsg = "無此邏輯演算法";
	}
	public ISecurityAlgorithmException(String message) {
		super(message);
		
		this.exId = ISecurityException.EX_Algorithm;
		this.exMsg = "無此邏輯演算法";			
	}
}
