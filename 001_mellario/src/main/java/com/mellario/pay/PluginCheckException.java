/*
 * Unchecked counterpart of PayException for local plugin checks, so methods need not declare it;
 * the code travels with the message.
 */
package com.mellario.pay;

/**
 * 本地插件校验的异常，带错误码；不必声明
 */
public class PluginCheckException extends RuntimeException {

	private final int errorCode;

	public PluginCheckException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
