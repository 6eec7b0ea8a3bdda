/*
 * Gives ISecurityException the code EX_SignatureValid. Each constructor runs super, then sets exId
 * and a constant exMsg; the optional message goes only to the superclass.
 */
package com.syrorex.isecurity2_0;

/**
 * 簽章值驗證錯誤 Exception
 **/
public class ISecuritySignatureValidException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecuritySignatureValidException()
	{

		super();

		exId = ISecurityException.EX_SignatureValid;

		exMsg = "簽章值驗證錯誤";

	}

	public ISecuritySignatureValidException(String message)
	{

		super(message);

		exId = ISecurityException.EX_SignatureValid;

		exMsg = "簽章值驗證錯誤";

	}

}
