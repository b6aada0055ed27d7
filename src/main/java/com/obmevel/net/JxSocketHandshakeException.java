package com.obmevel.net;

/**
 * Exception levée lors du handshake d'un JxSocket.
 */
public class JxSocketHandshakeException extends java.io.IOException
{
	/**
	 * Constructor for JxSocketHandshakeException.
	 * @param sMessage
	 */
	public JxSocketHandshakeException(String sMessage)
	{
		// As an IOException, it travels the same throws paths as stream errors.
		super(sMessage);
	}

}
