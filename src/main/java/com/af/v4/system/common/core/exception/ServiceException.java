/*
 * Runtime business exception carrying a message and an optional numeric error code; getCode
 * returns null when no code was given.
 */
package com.af.v4.system.common.core.exception;

/**
 * [业务异常]
 *
 */
public class ServiceException extends RuntimeException {

	/** 错误码 **/
	private final Integer code;

	public ServiceException(String message) {
		this(message, null);
	}

	public ServiceException(String message, Integer code) {
		super(message);
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
