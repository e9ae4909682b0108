package com.calnolia.zzchatroom.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with a key built into the app, used for the uid on the QR visiting card; the text is
 * upper-case hex so it fits a QR code. decrypt reads a scanned card back. Written for this project
 * from its callers.
 */
public class DESA {
	private static final byte[] KEY = "ZZcard#8".getBytes();
	private static final String MODE = "DES/ECB/PKCS5Padding";

	/**
	 * PKCS5 pads to 8-byte blocks, so "abc" gives 8 bytes (16 hex digits) and an 8-byte text gives
	 * 16 bytes (32 digits).
	 */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(MODE);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
		byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : out) {
			// %02X keeps the leading zero, e.g. byte 0x0A gives "0A", so decrypt can read two
			// digits per byte.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static String decrypt(String hex) throws Exception {
		byte[] in = new byte[hex.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance(MODE);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
		return new String(cipher.doFinal(in), "UTF-8");
	}
}
