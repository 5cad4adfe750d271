package com.ixranix.util;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameter helpers.
 */
public final class RequestParams {

	private RequestParams() {
	}

	/** The first value of the parameter, or def when it is absent. */
	public static String getParameterOrDefault(HttpServletRequest request, String name, String def) {
		String value = request.getParameter(name);
		return (value != null) ? value : def;
	}

	/** The first value of every parameter, in request order. */
	public static Map<String, String> toStringMap(HttpServletRequest request) {
		Map<String, String> result = new LinkedHashMap<>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			result.put(name, request.getParameter(name));
		}
		return result;
	}
}
