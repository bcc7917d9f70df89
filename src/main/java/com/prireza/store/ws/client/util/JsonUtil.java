package com.prireza.store.ws.client.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	/** The DTOs hold only what the client reads, so the other fields of an answer are skipped. */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Parses the JSON into a T. */
	public static <T> T jsonToObj(String json, Class<T> type) throws Exception {
		return MAPPER.readValue(json, type);
	}

	/** Whether the text is a JSON object with the named field; false for any other text. */
	public static boolean hasField(String text, String field) {
		try {
			// Empty or broken text throws inside, which the catch turns into false; arrays and
			// scalars have no fields, so they give false.
			return MAPPER.readTree(text).has(field);
		} catch (Exception e) {
			return false;
		}
	}
}
