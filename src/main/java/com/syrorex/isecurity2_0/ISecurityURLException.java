/*
 * Sets exId to EX_URL and a fixed exMsg after the superclass constructor; any message is passed
 * only to super.
 */
package com.syrorex.isecurity2_0;

/**
 * 通訊錯誤 exception
 **/
public class ISecurityURLException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityURLException()
	{

		super();

		exId = ISecurityException.EX_URL;

		exMsg = "通訊錯誤";

	}

	public ISecurityURLException(String message)
	{

		super(message);

		exId = ISecurityException.EX_URL;

		exMsg = "通訊錯誤";

	}

}
