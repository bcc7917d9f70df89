/*
 * Holds the list found under the data field of an answer.
 */
package com.prireza.store.ws.client.jackson.model;

import java.util.List;

public class DtoList<T> {

	private List<T> data;

	public List<T> getData() {
		return data;
	}
}
