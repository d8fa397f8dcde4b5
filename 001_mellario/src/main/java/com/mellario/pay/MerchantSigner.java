/*
 * Signs merchant parameters given as alternating name and value entries. buildQueryString joins
 * them as name=value pairs separated by &, and signParams appends the merchant key to that string
 * and returns the MD5 of its UTF-8 bytes as hex.
 */
package com.mellario.pay;

import java.security.MessageDigest;

/**
 * 商户签名：参数按 名,值,名,值 交替传入，值为null的参数不参与拼接和签名
 */
public class MerchantSigner {

	/**
	 * name=value 以 & 连接
	 */
	public static String buildQueryString(Object[] nameValuePairs) {
		StringBuilder query = new StringBuilder();
		// The i + 1 bound drops a trailing name that has no value; for example {a, 1, b, null, c}
		// gives "a=1".
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (nameValuePairs[i + 1] == null) {
				continue;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(nameValuePairs[i]).append('=').append(nameValuePairs[i + 1]);
		}
		return query.toString();
	}

	/**
	 * 拼接串加上商户密钥后取MD5
	 */
	public static String signParams(String key, Object[] nameValuePairs) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest((buildQueryString(nameValuePairs) + key).getBytes("UTF-8"));
			return PayUtil.toHex(digest);
		} catch (Exception e) {
			// Any failure, such as a missing digest or encoding, returns null instead of a
			// signature.
			return null;
		}
	}
}
