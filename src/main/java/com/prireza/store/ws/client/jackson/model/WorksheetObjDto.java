/*
 * Holds only the uuid of a worksheet object answer.
 */
package com.prireza.store.ws.client.jackson.model;

public class WorksheetObjDto {

	public String uuid;
}
