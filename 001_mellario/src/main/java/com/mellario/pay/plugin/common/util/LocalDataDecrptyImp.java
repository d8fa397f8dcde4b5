/*
 * Encrypts outgoing report data by passing each string to DataProcess.encryptText, so null input
 * gives null.
 */
package com.mellario.pay.plugin.common.util;

import com.mellario.payment.android.util.DataProcess;

/**
 * 上报数据的加密
 */
public class LocalDataDecrptyImp {

	public String netEncrypt(String data) {
		return DataProcess.encryptText(data);
	}
}
