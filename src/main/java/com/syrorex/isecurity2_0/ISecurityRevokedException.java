/*
 * Uses the code EX_Revoked. Both constructors call super first, then assign the inherited exId and
 * a fixed exMsg, regardless of any message passed.
 */
package com.syrorex.isecurity2_0;

/**
 * 憑證中止(註銷)錯誤 Exception
 **/
public class ISecurityRevokedException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityRevokedException()
	{

		super();

		exId = ISecurityException.EX_Revoked;

		exMsg = "憑證中止(註銷)錯誤";

	}

	public ISecurityRevokedException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Revoked;

		exMsg = "憑證中止(註銷)錯誤";

	}

}
