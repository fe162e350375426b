/*
 * Encrypts request text with RSA under a public key given as Base64 X.509 text, using the current
 * app's code from CommonUtil by default. The text is cut into chunks that each fit one PKCS#1
 * block, and the encrypted blocks are joined before the Base64 step.
 */
package com.zaltatro.sdk.internal.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 请求参数加密：RSA公钥加密，公钥即应用的code（X.509编码的Base64文本）
 */
public class CryptoUtil {

	/**
	 * 用当前应用的code加密
	 */
	public static String encrypt(String text) {
		return encryptWithPublicKey(text, CommonUtil.getAppCode());
	}

	/**
	 * 按公钥长度分块加密，密文拼接后转为Base64文本；失败时返回空串
	 */
	public static String encryptWithPublicKey(String text, String publicKey) {
		try {
			RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 v1.5 padding takes 11 bytes per block. A 2048-bit key gives 256 - 11 = 245
			// plaintext bytes per chunk, so 500 bytes become three blocks and 768 ciphertext
			// bytes.
			int blockSize = key.getModulus().bitLength() / 8 - 11;
			byte[] data = text.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Empty text skips the loop, so it returns the Base64 of zero bytes, an empty string,
			// just as a failure does.
			for (int offset = 0; offset < data.length; offset += blockSize) {
				out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}
}
