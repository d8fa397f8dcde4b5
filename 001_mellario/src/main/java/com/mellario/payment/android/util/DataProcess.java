package com.mellario.payment.android.util;

import com.mellario.pay.Base64Codec;

public class DataProcess {
	public static native String Encrypt(String text);

	public static native String Decrypt(String text);

	/**
	 * Base64 wraps both sides of native Encrypt; null input or any failure gives null.
	 */
	public static String encryptText(String text) {
		String result = null;
		if (text == null) {
			return result;
		}
		try {
			String encoded = Base64Codec.encode(text.getBytes("utf-8"));
			String encrypted = Encrypt(encoded);
			result = Base64Codec.encode(encrypted.getBytes(
					"utf-8"));
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Undoes encryptText layer by layer; null input or any failure gives null.
	 */
	public static String decryptText(String text) {
		String result = null;
		if (text == null) {
			return result;
		}
		try {
			byte[] decoded = Base64Codec.decode(text);
			String decrypted = Decrypt(new String(decoded));
			byte[] plain = Base64Codec.decode(decrypted);
			result = new String(plain, "utf-8");
		} catch (Exception e) {
		}
		return result;
	}
}
