/*
 * Uses the code EX_Suspend. Both constructors call the superclass first, then overwrite the
 * inherited exId and exMsg with fixed values.
 */
package com.syrorex.isecurity2_0;

/**
 * 憑證暫禁錯誤 Exception
 **/
public class ISecuritySuspendException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecuritySuspendException()
	{

		super();

		exId = ISecurityException.EX_Suspend;

		exMsg = "憑證暫禁錯誤";

	}

	public ISecuritySuspendException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Suspend;

		exMsg = "憑證暫禁錯誤";

	}

}
