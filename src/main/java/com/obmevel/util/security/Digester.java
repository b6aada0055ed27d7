package com.obmevel.util.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class Digester {
	private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/** Lowercase hex of the digest of the text's UTF-8 bytes, or null if the algorithm is unknown. */
	public static String digest(String text, String algorithm) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Two lowercase hex digits per byte, high nibble first: 0x0A gives "0a", and 20
				// bytes of SHA-1 give 40 characters.
				sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String generateRandomPassword(int length) {
		StringBuilder sb = new StringBuilder();
		// Each of the 62 characters is picked uniformly; a length of 0 or less gives "".
		for (int i = 0; i < length; i++) {
			sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		}
		return sb.toString();
	}
}
