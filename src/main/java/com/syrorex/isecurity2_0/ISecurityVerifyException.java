/*
 * Sets exId to EX_Verify and a constant exMsg after super(); an optional message goes to the
 * superclass constructor.
 */
package com.syrorex.isecurity2_0;

/**
 * 驗章錯誤 Exception
 **/
public class ISecurityVerifyException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityVerifyException()
	{

		super();

		exId = ISecurityException.EX_Verify;

		exMsg = "驗章錯誤";

	}

	public ISecurityVerifyException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Verify;

		exMsg = "驗章錯誤";

	}

}
