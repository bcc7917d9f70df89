package com.prireza.store.ws.client.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	/** The DTOs hold only what the client reads, so the other fields of an answer are skipped. */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Parses the JSON into a T. */
	public static <T> T objToJson(String json, Class<T> type) throws Exception {
		return MAPPER.readValue(json, type);
	}
}
