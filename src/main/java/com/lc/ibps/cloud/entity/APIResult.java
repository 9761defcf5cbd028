/*
 * A mutable bean with a numeric state, a message, a cause and a typed data payload; state starts
 * at 0 and the other fields at null until set.
 */
package com.lc.ibps.cloud.entity;

/**
 * 接口的统一返回结果，序列化为JSON。
 */
public class APIResult<T> {
	private int state;
	private String message;
	private String cause;
	private T data;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
