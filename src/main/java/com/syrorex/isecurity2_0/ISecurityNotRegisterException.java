/*
 * Carries the code EX_NotRegister. Both constructors defer to ISecurityException, then overwrite
 * the inherited exId and exMsg, so exMsg never reflects the message argument.
 */
package com.syrorex.isecurity2_0;

/**
 * 未登記錯誤 Exception
 **/
public class ISecurityNotRegisterException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityNotRegisterException()
	{

		super();

		exId = ISecurityException.EX_NotRegister;

		exMsg = "未登記錯誤";

	}

	public ISecurityNotRegisterException(String message)
	{

		super(message);

		exId = ISecurityException.EX_NotRegister;

		exMsg = "未登記錯誤";

	}

}
