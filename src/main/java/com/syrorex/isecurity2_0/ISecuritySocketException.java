/*
 * Sets exId to EX_Socket and a fixed exMsg after super(); a message argument is handed to
 * ISecurityException unchanged.
 */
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

		exId = ISecurityException.EX_Socket;

		exMsg = "通訊異常";

	}

	public ISecuritySocketException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Socket;

		exMsg = "通訊異常";

	}

}
