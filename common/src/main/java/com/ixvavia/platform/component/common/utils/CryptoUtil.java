/*
 * Encrypts and decrypts text with Triple DES under a fixed built-in key, with UTF-8 for text and
 * Base64 for ciphertext. Each call builds a fresh Cipher through cipher(mode). Any failure,
 * including null input, comes out as IllegalStateException.
 */
package com.ixvavia.platform.component.common.utils;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES(DESede) 加解密, 密文以 Base64 表示
 */
public class CryptoUtil {

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final byte[] KEY = "ixvavia-platform-3des-key".getBytes(UTF8);

	public static String encrypt(String plain) {
		try {
			// PKCS5 padding rounds up to whole 8-byte blocks, so a 5-byte text gives 8 bytes of
			// ciphertext and 12 Base64 characters.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8)));
		} catch (Exception e) {
			throw new IllegalStateException("3DES encrypt error", e);
		}
	}

	public static String decrypt(String encrypted) {
		try {
			// Input that is not valid Base64, or that was not produced with the same key, fails
			// here and is wrapped like any other error.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), UTF8);
		} catch (Exception e) {
			throw new IllegalStateException("3DES decrypt error", e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		// DESedeKeySpec reads the first 24 bytes of KEY and requires at least that many.
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESedeKeySpec(KEY));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}
}
