/*
 * True only for strings holding at least one non-whitespace character; null, empty and blank
 * strings give false.
 */
package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.hasText(str);
	}
}
