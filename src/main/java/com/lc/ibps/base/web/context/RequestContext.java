/*
 * Reaches the current servlet request through Spring's thread-bound RequestContextHolder, so
 * callers need no request passed in.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class RequestContext {
	private RequestContext() {
	}

	/**
	 * The request that the current thread serves, or null outside one.
	 */
	public static HttpServletRequest getHttpServletRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Attributes are null off a request thread and may be of a non-servlet kind; both cases
		// end in null.
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
