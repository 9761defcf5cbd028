/*
 * Rejects a value under a name while any instance still holds the same name and value. The static
 * set HELD is shared by all instances, and each instance remembers in holds only the keys it added
 * itself. Each validate must be followed by afterInvoke on the same instance, or its keys stay in
 * HELD and every later validation of them fails.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values are unique per name among the running invocations of this application: a value stays
 * held from its validation until {@link #afterInvoke()}.
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	/**
	 * Shared across instances and threads; add is atomic, so of two concurrent validations of one
	 * key exactly one succeeds.
	 */
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

	private final String name;
	private final String message;
	/**
	 * Only this instance's keys, so afterInvoke never releases a key that another instance holds.
	 */
	private final List<String> holds = new ArrayList<>();

	public UniqueHandlerValidation(String name, String message) {
		this.name = name;
		this.message = message;
	}

	@Override
	public HandlerValidationErrors validate(String[] values) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		for (String value : values) {
			// The name and the value joined by a colon: name order and value tea give order:tea,
			// and a null value gives order:null.
			String key = name + ":" + value;
			if (HELD.add(key)) {
				holds.add(key);
			} else {
				// A value repeated within the same array is also an error, since its first copy is
				// already held.
				errors.addError(null == message ? key : message);
			}
		}
		return errors;
	}

	@Override
	public void afterInvoke() {
		HELD.removeAll(holds);
		holds.clear();
	}
}
