/*
 * Gives ISecurityException the code EX_ReferenceValid. Each constructor assigns exId and a
 * constant exMsg after super(), so both fields come out identical however the instance was built.
 */
package com.syrorex.isecurity2_0;

/**
 * Reference驗證錯誤 Exception
 **/
public class ISecurityReferenceValidException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityReferenceValidException()
	{

		super();

		exId = ISecurityException.EX_ReferenceValid;

		exMsg = "Reference驗證錯誤";

	}

	public ISecurityReferenceValidException(String message)
	{

		super(message);

		exId = ISecurityException.EX_ReferenceValid;

		exMsg = "Reference驗證錯誤";

	}

}
