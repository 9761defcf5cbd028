package com.lc.ibps.base.core.util;

import org.springframework.util.ObjectUtils;

public final class BeanUtils {
	private BeanUtils() {
	}

	/**
	 * False for null, and for an empty string, array, collection, map or Optional.
	 */
	public static boolean isNotEmpty(Object object) {
		// A string of spaces only counts as not empty here, unlike StringUtil.isNotBlank.
		return !ObjectUtils.isEmpty(object);
	}
}
