/*
 * A mutable holder that pairs an HTTP request with the throwable of a failed call; both start null
 * and are filled by their setters.
 */
package com.lc.ibps.base.framework.data.logger.event;

import javax.servlet.http.HttpServletRequest;

/**
 * 系统日志：调用的请求，及调用失败时抛出的异常。
 */
public class SystemLogModel {
	private HttpServletRequest request;
	private Throwable thr;

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Throwable getThr() {
		return thr;
	}

	public void setThr(Throwable thr) {
		this.thr = thr;
	}
}
