package com.obmevel.util.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.obmevel.util.net.StreamUtil;

/**
 * Encrypted file streams: AES/GCM keyed by the SHA-256 of the key string.
 * The file starts with the random 12-byte IV. GCM authenticates the whole
 * content, so reading with a wrong key (or a plain file) throws an
 * IOException before any byte is returned.
 */
public class FileEncryptionUtil {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	public static OutputStream createCryptedStream(OutputStream os, String key)
			throws GeneralSecurityException, IOException {
		// A fresh IV for every stream: GCM must never reuse an IV under the same key.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, createKey(key), new GCMParameterSpec(TAG_BITS, iv));
		// The IV goes out in clear before any cipher text; the reader takes the first 12 bytes
		// back as IV.
		os.write(iv);
		// The tag is written only when the returned stream is closed, so the file is unreadable
		// until then.
		return new CipherOutputStream(os, cipher);
	}

	public static InputStream createCryptedStream(InputStream is, String key)
			throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		// Fewer than 12 bytes ends in EOFException.
		StreamUtil.readFully(is, iv, 0, IV_LENGTH);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, createKey(key), new GCMParameterSpec(TAG_BITS, iv));
		return new CipherInputStream(is, cipher);
	}

	private static SecretKeySpec createKey(String key) throws GeneralSecurityException {
		// SHA-256 gives 32 bytes, so the key is always AES-256, whatever the length of the key
		// string.
		byte[] raw = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(raw, "AES");
	}
}
