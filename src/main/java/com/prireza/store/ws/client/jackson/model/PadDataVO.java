/*
 * Fields the test reads back from createPadData: wsObjId, padUuid and data.
 */
package com.prireza.store.ws.client.jackson.model;

public class PadDataVO {

	public long wsObjId;

	public String padUuid;

	public String data;
}
