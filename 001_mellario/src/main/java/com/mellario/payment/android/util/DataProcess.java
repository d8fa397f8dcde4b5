package com.mellario.payment.android.util;

import com.mellario.pay.Base64Codec;

public class DataProcess {
	public static native String Encrypt(String paramString);

	public static native String Decrypt(String paramString);

	/**
	 * Base64 wraps both sides of native Encrypt; null input or any failure gives null.
	 */
	public static String encryptText(String paramString) {
		Object localObject1 = null;
		if (paramString == null) {
			localObject1 = null;
			return (String) (localObject1);
		}
		try {
			Object localObject2 = null;
			String str1 = Base64Codec.encode(paramString.getBytes("utf-8"));
			localObject2 = Encrypt(str1);
			localObject1 = Base64Codec.encode(((String) localObject2).getBytes(
					"utf-8"));
		} catch (Exception localException) {
		}
		return (String) (localObject1);
	}

	/**
	 * Undoes encryptText layer by layer; null input or any failure gives null.
	 */
	public static String decryptText(String paramString) {
		Object localObject = null;
		if (paramString == null) {
			return (String) (localObject);
		}
		try {
			byte[] arrayOfByte1 = Base64Codec.decode(paramString);
			String str = Decrypt(new String(arrayOfByte1));
			byte[] arrayOfByte2 = Base64Codec.decode(str);
			localObject = new String(arrayOfByte2, "utf-8");
		} catch (Exception localException) {
		}
		return (String) (localObject);
	}
}
