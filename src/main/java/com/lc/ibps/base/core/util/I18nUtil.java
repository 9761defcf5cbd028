/*
 * Looks up localized texts by key in one shared message source, in the locale that
 * LocaleContextHolder holds for the current thread.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * 从消息资源 i18n/ibps-validator.properties 取国际化文本；未知的键得到空文本。
 */
public final class I18nUtil {
	private static final ResourceBundleMessageSource MESSAGES = new ResourceBundleMessageSource();

	static {
		MESSAGES.setBasename("i18n/ibps-validator");
		MESSAGES.setDefaultEncoding("UTF-8");
		// Without a bundle for the requested locale, the base bundle is used rather than one for
		// the JVM's default locale.
		MESSAGES.setFallbackToSystemLocale(false);
	}

	private I18nUtil() {
	}

	public static String getMessage(String code, Object... args) {
		// args fill the numbered placeholders of the text, such as {0}.
		return MESSAGES.getMessage(code, args, "", LocaleContextHolder.getLocale());
	}
}
