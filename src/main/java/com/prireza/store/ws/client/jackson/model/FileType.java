/*
 * File kinds passed with uploads and downloads to select a stored file.
 */
package com.prireza.store.ws.client.jackson.model;

public enum FileType {
	WSO_SER, WSO_DISPLAY, WSO_TEXTURE, SOLUTION_SER_MODEL, SOLUTION_SER_RESULT, SOLUTION_DISPLAY, SOLUTION_DISPLAY_RESULT
}
