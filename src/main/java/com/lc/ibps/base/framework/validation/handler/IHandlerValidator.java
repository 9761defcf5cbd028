package com.lc.ibps.base.framework.validation.handler;

/**
 * Runs a handler validation of type T on values before a handler is invoked, and releases
 * what the validation holds after it.
 */
public interface IHandlerValidator<T> {
	HandlerValidationErrors validate(String[] values);

	/**
	 * Until this runs, values held by validate block every other call with the same name and
	 * value.
	 */
	void afterInvoke();
}
