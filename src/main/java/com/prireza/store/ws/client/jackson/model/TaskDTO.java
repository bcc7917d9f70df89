/*
 * A task as read back from the store; the tests compare its status with TaskStatus ordinals.
 */
package com.prireza.store.ws.client.jackson.model;

public class TaskDTO {

	private String uuid;

	private String solutionUuid;

	/** a TaskStatus ordinal */
	private int status;

	public String getUuid() {
		return uuid;
	}

	public String getSolutionUuid() {
		return solutionUuid;
	}

	public int getStatus() {
		return status;
	}
}
