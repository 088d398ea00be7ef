/*
 * Encrypts and decrypts strings under the password given at construction. Every encryption draws a
 * fresh salt and IV, so the same text encrypts differently each time. Decryption reads the salt
 * and IV back from the front of the data.
 */
package com.selravo.notfall.cancelcard.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of the card numbers, the cancel-card password check and the backup.
 * The key is derived from the password with PBKDF2 and a random salt; AES-GCM authenticates the
 * data, so a wrong password or changed data gives null instead of garbage.
 * Output layout: salt (16 bytes), iv (12 bytes), cipher text with tag.
 */
public class CryptoCtrl {
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * Held as chars for the life of the object; a null password fails in the constructor.
	 */
	private final char[] password;

	public CryptoCtrl(String password) {
		this.password = password.toCharArray();
	}

	private SecretKeySpec deriveKey(byte[] salt) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// The key is derived again on every call: 10000 PBKDF2 iterations giving a 128-bit AES
		// key.
		byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, 10000, 128)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	public byte[] encryptText(String text) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Example: a 5-byte text gives 16 + 12 + 5 + 16 (tag) = 49 bytes.
			byte[] out = Arrays.copyOf(salt, SALT_LENGTH + IV_LENGTH + sealed.length);
			System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(sealed, 0, out, SALT_LENGTH + IV_LENGTH, sealed.length);
			return out;
		} catch (Exception e) {
			// Any failure, including a null text, surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/** Null for null input, a wrong password or data that is not ours. */
	public String decryptText(byte[] data) {
		// Anything shorter than salt plus IV cannot hold a header; input that is too short for the
		// tag fails in doFinal and also yields null.
		if (data == null || data.length < SALT_LENGTH + IV_LENGTH)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(Arrays.copyOf(data, SALT_LENGTH)),
					new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
			int offset = SALT_LENGTH + IV_LENGTH;
			// The cipher text starts at byte 28, right after the salt and IV.
			return new String(cipher.doFinal(data, offset, data.length - offset), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
