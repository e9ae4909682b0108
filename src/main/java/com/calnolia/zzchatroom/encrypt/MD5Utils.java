package com.calnolia.zzchatroom.encrypt;

import java.security.MessageDigest;

/**
 * MD5 of raw bytes as 32 lower-case hex characters (the image md5 of a chat picture). Written for
 * this project from its callers.
 */
public class MD5Utils {

	public static String getMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Lower-case and zero-padded, so the result is always 32 characters, e.g. byte
				// 0x05 becomes "05".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException("MD5 failed", e);
		}
	}
}
