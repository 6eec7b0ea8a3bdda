/*
 * Uses the code EX_UploadFormat. Both constructors call ISecurityException first, then set the
 * inherited exId and a fixed exMsg, whatever message was given.
 */
package com.syrorex.isecurity2_0;

/**
 * 上傳資料格式錯誤Exception
 **/
public class ISecurityUploadFormatException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityUploadFormatException()
	{

		super();

		exId = ISecurityException.EX_UploadFormat;

		exMsg = "上傳資料格式錯誤";

	}

	public ISecurityUploadFormatException(String message)
	{

		super(message);

		exId = ISecurityException.EX_UploadFormat;

		exMsg = "上傳資料格式錯誤";

	}

}
