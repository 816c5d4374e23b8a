package com.gallabex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Reads streams to their end. The streams are not closed.
 */
public class StreamHelper {

	public static byte[] getByteArray(InputStream inputStream) throws IOException {
		return inputStream.readAllBytes();
	}

	public static String getString(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		reader.transferTo(writer);
		return writer.toString();
	}
}
