/*
 * Numeric states for API results: each constant holds one code, which getCode returns for a
 * result's state field.
 */
package com.lc.ibps.api.base.constants;

/**
 * 接口返回的状态码；"state." + code 是其在消息资源中的键。
 */
public enum StateEnum {
	SUCCESS(200),
	BAD_REQUEST(400),
	REQUEST_406(406),
	REQUEST_DUPLICATE(409);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
