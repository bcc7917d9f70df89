/*
 * Task states; the tests compare TaskDTO status with these ordinals, so order matters.
 */
package com.prireza.store.ws.client.jackson.model;

public enum TaskStatus {
	UPLOADING_MODEL, IN_QUEUE, SOLVED, FAILED, UPLOADING_RESULT, COMPLETED
}
