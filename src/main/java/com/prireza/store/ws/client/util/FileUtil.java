/*
 * Reads a whole file into memory; throws IOException if it can't.
 */
package com.prireza.store.ws.client.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	public static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
