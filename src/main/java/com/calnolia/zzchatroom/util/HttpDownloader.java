package com.calnolia.zzchatroom.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text resource over HTTP.
 */
public class HttpDownloader {

	/**
	 * The body of an HTTP GET on urlStr as UTF-8 text. The second argument is the caller's request
	 * flag; only "0" (plain GET) is used and it changes nothing here.
	 */
	public String download(String urlStr, String flag) throws IOException {
		InputStream in = FileUtil.getImageStream(urlStr);
		try {
			return StreamUtils.readFromStream(in);
		} finally {
			// Closed here because readFromStream reads to the end but leaves closing to the
			// caller.
			in.close();
		}
	}
}
