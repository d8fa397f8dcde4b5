/*
 * Wraps one fixed tag; the constructor is private, so instances come only from create.
 */
package com.mellario.pay;

/**
 * 日志对象，每个类以自己的标签创建
 */
public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger create(String tag) {
		return new Logger(tag);
	}
}
