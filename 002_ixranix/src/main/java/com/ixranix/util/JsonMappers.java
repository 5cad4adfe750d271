package com.ixranix.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * The shared Jackson mappers. Both skip unknown properties.
 */
public final class JsonMappers {

	private static final ObjectMapper mapper = JsonMapper.builder()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	/**
	 * For views: a field without a @JsonView is left out, so a view holds only the fields that name
	 * it.
	 */
	private static final ObjectMapper fieldMapper = JsonMapper.builder()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(MapperFeature.DEFAULT_VIEW_INCLUSION).build();

	private JsonMappers() {
	}

	public static ObjectMapper getMapper() {
		return mapper;
	}

	public static ObjectMapper getFieldMapper() {
		return fieldMapper;
	}
}
