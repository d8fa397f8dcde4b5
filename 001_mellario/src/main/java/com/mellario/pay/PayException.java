/*
 * Checked exception that carries a numeric error code next to its message; callers read the code
 * with getErrorCode.
 */
package com.mellario.pay;

/**
 * 下载、校验插件时的异常，带错误码
 */
public class PayException extends Exception {

	private final int errorCode;

	public PayException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
