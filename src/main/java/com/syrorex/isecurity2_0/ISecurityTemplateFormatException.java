/*
 * Gives ISecurityException the code EX_TemplateFormat. Each constructor runs super, then assigns
 * exId and a constant exMsg, so the message argument never changes exMsg.
 */
package com.syrorex.isecurity2_0;

/**
 * Template格式錯誤 exception
 **/
public class ISecurityTemplateFormatException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityTemplateFormatException()
	{

		super();

		exId = ISecurityException.EX_TemplateFormat;

		exMsg = "Template格式錯誤";

	}

	public ISecurityTemplateFormatException(String message)
	{

		super(message);

		exId = ISecurityException.EX_TemplateFormat;

		exMsg = "Template格式錯誤";

	}

}
