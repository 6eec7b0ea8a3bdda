/*
 * Gives an ISecurityException the code EX_NoPublicKey. Each constructor first calls the matching
 * superclass constructor, then sets the inherited exId and a fixed exMsg, whatever message was
 * passed in.
 */
package com.syrorex.isecurity2_0;

/**
 * 找不到對應之Public Key Exception
 **/
public class ISecurityNoPublicKeyException extends ISecurityException
{

	private static final long serialVersionUID = 1L;

	public ISecurityNoPublicKeyException()
	{

		super();

		exId = ISecurityException.EX_NoPublicKey;

		exMsg = "找不到對應之Public Key";

	}

	public ISecurityNoPublicKeyException(String message)
	{

		super(message);

		exId = ISecurityException.EX_NoPublicKey;

		exMsg = "找不到對應之Public Key";

	}

}
