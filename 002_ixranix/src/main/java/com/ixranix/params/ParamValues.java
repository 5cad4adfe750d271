package com.ixranix.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Named integer values substituted into theme files ([[KEY]]).
 */
public class ParamValues {
	private final Map<String, Integer> values = new HashMap<>();

	public ParamValues() {
	}

	public void setValue(String name, Integer value) {
		values.put(name, value);
	}

	/** The value set under name, or null when there is none. */
	public Integer getValue(String name) {
		return values.get(name);
	}
}
