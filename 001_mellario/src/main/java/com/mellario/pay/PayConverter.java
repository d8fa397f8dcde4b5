/*
 * Splits a query string on & and each pair at its first '='; null input returns null.
 */
package com.mellario.pay;

import java.util.HashMap;
import java.util.Map;

public class PayConverter {

	/**
	 * a=1&b=2 解析为Map
	 */
	public static Map<String, String> parseQuery(String query) {
		if (query == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			// A pair with no '=' or an empty name is skipped, and a repeated name keeps the last
			// value, so a=1&a=2 gives 2 and a=b=c gives b=c.
			if (index > 0) {
				map.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		return map;
	}
}
