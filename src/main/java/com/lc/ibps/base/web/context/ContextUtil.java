package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.model.DefaultNoneUser;
import com.lc.ibps.api.base.model.User;

import javax.servlet.http.HttpServletRequest;

/**
 * The user signed in on the current request. The sign-in service puts it there with
 * {@link #setCurrentUser(User)}; with nobody signed in it is a {@link DefaultNoneUser}.
 */
public final class ContextUtil {
	/**
	 * Prefixed with the class name so it cannot clash with other request attributes.
	 */
	private static final String CURRENT_USER = ContextUtil.class.getName() + ".currentUser";

	private ContextUtil() {
	}

	public static void setCurrentUser(User user) {
		// Only on a thread that serves a request: outside one the request is null and this throws
		// NullPointerException.
		RequestContext.getHttpServletRequest().setAttribute(CURRENT_USER, user);
	}

	public static User getCurrentUser() {
		HttpServletRequest request = RequestContext.getHttpServletRequest();
		Object user = null == request ? null : request.getAttribute(CURRENT_USER);
		// Also falls back when the attribute holds something other than a User. A new
		// DefaultNoneUser is made on each call.
		return user instanceof User ? (User) user : new DefaultNoneUser();
	}

	public static String getCurrentUserId() {
		return getCurrentUser().getId();
	}

	public static String getCurrentUserFullName() {
		return getCurrentUser().getFullName();
	}
}
