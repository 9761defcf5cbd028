/*
 * Boots the example Spring application and writes each SystemLogEvent it receives to the log: the
 * request URI, the uid and ufn request attributes, and the throwable.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.framework.data.logger.event.SystemLogEvent;
import com.lc.ibps.base.framework.data.logger.event.SystemLogModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.event.EventListener;

/**
 * The host of the example: its providers are guarded by the library's auto-configuration alone.
 */
@SpringBootApplication
public class ExampleApplication {
	private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@EventListener
	public void onSystemLog(SystemLogEvent event) {
		SystemLogModel model = event.getModel();
		// String.valueOf logs the null throwable of a successful call as the text null instead of
		// failing.
		logger.info("System log: {} by {} ({}), failure: {}", model.getRequest().getRequestURI(), model.getRequest().getAttribute("uid"),
				model.getRequest().getAttribute("ufn"), String.valueOf(model.getThr()));
	}
}
