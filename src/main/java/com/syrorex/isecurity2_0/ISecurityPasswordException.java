/*
 * Sets exId to EX_Password and exMsg to a fixed text after the superclass constructor; the message
 * argument reaches only ISecurityException.
 */
package com.syrorex.isecurity2_0;

/**
 * 密碼錯誤 exception
 **/
public class ISecurityPasswordException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityPasswordException()
	{

		super();

		exId = ISecurityException.EX_Password;

		exMsg = "密碼錯誤";

	}

	public ISecurityPasswordException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Password;

		exMsg = "密碼錯誤";

	}

}
