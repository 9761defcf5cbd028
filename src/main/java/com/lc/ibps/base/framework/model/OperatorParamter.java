/*
 * An immutable name-value pair used in request signing, with a nested builder that collects pairs
 * in the order they are added and returns them as an array.
 */
package com.lc.ibps.base.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 参与请求签名的参数：名称与值。
 */
public class OperatorParamter {
	private final String name;
	private final String value;

	public OperatorParamter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public static class Builder {
		/**
		 * Order matters: HmacRequestSignature signs the pairs in exactly this list's order.
		 */
		private final List<OperatorParamter> paramters = new ArrayList<>();

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String name, String value) {
			// Duplicate names are kept as separate pairs; nothing here checks names or values.
			paramters.add(new OperatorParamter(name, value));
			return this;
		}

		public OperatorParamter[] build() {
			return paramters.toArray(new OperatorParamter[0]);
		}
	}
}
