/*
 * Sets exId to EX_Others and a fixed exMsg after super(), leaving the optional message to the
 * ISecurityException constructor.
 */
package com.syrorex.isecurity2_0;

/**
 * 不明錯誤 exception
 **/
public class ISecurityOthersException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityOthersException()
	{

		super();

		exId = ISecurityException.EX_Others;

		exMsg = "不明錯誤";

	}

	public ISecurityOthersException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Others;

		exMsg = "不明錯誤";

	}

}
