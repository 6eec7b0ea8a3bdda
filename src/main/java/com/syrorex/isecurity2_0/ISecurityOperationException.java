/*
 * Reports EX_Operation. After the superclass constructor runs, exId and exMsg get fixed values;
 * any message given goes only to super.
 */
package com.syrorex.isecurity2_0;

/**
 * 處理錯誤 exception
 **/
public class ISecurityOperationException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityOperationException()
	{

		super();

		exId = ISecurityException.EX_Operation;

		exMsg = "處理錯誤";

	}

	public ISecurityOperationException(String message)
	{

		super(message);

		exId = ISecurityException.EX_Operation;

		exMsg = "處理錯誤";

	}

}
