/*
 * Static helpers that hash a password with MD5 through Digester and make a random online password
 * of the minimum length, 8.
 */
package com.obmevel.wallcooler.core;

import com.obmevel.util.security.Digester;

public abstract class PasswordDigester extends Digester
{
	public static final String WALLCOOLER_DIGEST_ALGO = "MD5";

	public static final int MINIMUM_ONLINE_PASSWORD_LENGTH = 8;

	public static String hashPassword(String password)
	{
		return digest(password, WALLCOOLER_DIGEST_ALGO);
	}

	public static String generateOnlinePassword()
	{
		return generateRandomPassword(MINIMUM_ONLINE_PASSWORD_LENGTH);
	}
}
