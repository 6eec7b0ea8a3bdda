/*
 * Uses the code EX_Parameter. Both constructors run super first, then assign the inherited exId
 * and a constant exMsg, so a caller cannot choose exMsg.
 */
package com.syrorex.isecurity2_0;

/**
 * 參數錯誤 exception
 **/
public class ISecurityParameterException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityParameterException()
	{

		super();

		exId = ISecurityException.EX_Parameter;

		exMsg = "參數錯誤";

	}

	public ISecurityParameterException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Parameter;

		exMsg = "參數錯誤";

	}

}
