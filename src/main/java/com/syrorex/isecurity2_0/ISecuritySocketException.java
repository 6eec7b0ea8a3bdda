package com.syrorex.isecurity2_0;

/**
 * 通訊異常 Exception
 **/
public class ISecuritySocketException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecuritySocketException()
	{

		super();

		// Assigned after super() so it replaces whatever the base constructor set.
		exId = 36;

		exMsg = "通訊異常";

	}

	public ISecuritySocketException(String message)
	{

		super(message);

		exId = 36;

		exMsg = "通訊異常";

	}

}
