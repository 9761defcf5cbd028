/*
 * Two read-only properties of a signed-in user: its id and its full name.
 */
package com.lc.ibps.api.base.model;

/**
 * 当前登录用户。
 */
public interface User {
	String getId();

	String getFullName();
}
