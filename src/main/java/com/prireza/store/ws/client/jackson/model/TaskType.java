/*
 * Task kinds, sent by ordinal; the tests query FE with type=0.
 */
package com.prireza.store.ws.client.jackson.model;

public enum TaskType {
	FE, PREVIEW
}
