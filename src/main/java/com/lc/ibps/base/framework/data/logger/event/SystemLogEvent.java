/*
 * An application event whose source is always the SystemLogModel given to its one constructor,
 * which is why the cast in getModel holds.
 */
package com.lc.ibps.base.framework.data.logger.event;

import org.springframework.context.ApplicationEvent;

/**
 * 系统日志事件，携带{@link SystemLogModel}。
 */
public class SystemLogEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	public SystemLogEvent(SystemLogModel model) {
		super(model);
	}

	public SystemLogModel getModel() {
		return (SystemLogModel) getSource();
	}
}
