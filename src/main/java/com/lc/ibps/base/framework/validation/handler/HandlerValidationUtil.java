package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

public final class HandlerValidationUtil {
	private HandlerValidationUtil() {
	}

	/**
	 * A validator that holds each value it accepts under the name until
	 * {@link #processAfterInvoke(IHandlerValidator)}; a value already held is an error, whose text
	 * is message formatted with args, or, with no message, the name and the value. The target,
	 * the object validated, takes no part in the check.
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String target, String name, String message, Object[] args) {
		// The message is formatted once, here. Example: "%s taken" with args {"x"} gives "x
		// taken". A null message keeps the name:value key as the error text.
		return new UniqueHandlerValidation(name, null == message ? null : String.format(message, args));
	}

	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		validator.afterInvoke();
	}
}
