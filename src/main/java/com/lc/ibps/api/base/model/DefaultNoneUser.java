/*
 * A User whose id and full name are both always null.
 */
package com.lc.ibps.api.base.model;

/**
 * 无人登录时的当前用户。
 */
public class DefaultNoneUser implements User {
	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getFullName() {
		return null;
	}
}
