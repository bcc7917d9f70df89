/*
 * Form-encodes text as UTF-8 for URLs, so a space becomes a plus sign.
 */
package com.prireza.store.ws.client.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HtmlUtil {

	public static String escapeURL(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
