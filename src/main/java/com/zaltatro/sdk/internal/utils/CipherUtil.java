/*
 * Encrypts local text with a fresh random IV on every call, so the same plaintext gives different
 * ciphertext each time. The output is the 16 IV bytes followed by the AES ciphertext, as Base64
 * without line breaks. Both directions catch every exception and return an empty string, so an
 * empty result may mean empty input or a failure.
 */
package com.zaltatro.sdk.internal.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地数据的对称加密：AES/CBC，密钥取key的MD5，随机IV放在密文前，结果为Base64文本
 */
public class CipherUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Equals the AES block size, and decrypt relies on the first 16 decoded bytes being the IV.
	 */
	private static final int IV_LENGTH = 16;

	public static String encrypt(String plainText, String key) {
		if (TextUtils.isEmpty(plainText)) {
			return "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes("UTF-8"));
			// Example: a 5-byte UTF-8 plaintext pads to one 16-byte block, so the result is 32
			// bytes and the Base64 text is 44 characters.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 空文本（如尚未保存过）解密为空串
	 */
	public static String decrypt(String cipherText, String key) {
		if (TextUtils.isEmpty(cipherText)) {
			return "";
		}
		try {
			byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
			// Only the bytes after the IV are decrypted. Input shorter than 16 bytes gives a
			// negative length, which throws and yields an empty string.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The MD5 digest of the key's UTF-8 bytes is always 16 bytes, which selects AES-128
		// whatever the key string's length.
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"),
				new IvParameterSpec(iv));
		return cipher;
	}
}
