package com.calnolia.zzchatroom.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {

	/** The whole stream as UTF-8 text; the stream is read to its end but not closed. */
	public static String readFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// The bytes are collected first and decoded once, so a multi-byte character split across
		// two reads stays whole.
		return out.toString("UTF-8");
	}
}
