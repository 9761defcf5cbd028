/*
 * Spring hands this bean the ApplicationContext once, and it keeps it in a static field so static
 * code anywhere can publish events through it.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;

/**
 * 持有运行中的ApplicationContext，供静态方法使用。
 */
public class AppUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static void publishEvent(ApplicationEvent event) {
		// Until Spring has called setApplicationContext, context is null and this call throws a
		// NullPointerException.
		context.publishEvent(event);
	}
}
