package com.calnolia.zzchatroom.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key built into the app ("no password" from the caller). Callers hex-encode the
 * result: the machine key, the mode-2 login password and the register page's machine key. The
 * server side decrypts with the same class. Written for this project from its callers.
 */
public class AES {
	private static final byte[] KEY = "ZZChatroom#Key16".getBytes();
	private static final String MODE = "AES/ECB/PKCS5Padding";

	public byte[] encryptNoPwd(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decryptNoPwd(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * Any cipher failure, including bad padding when decrypting, is rethrown unchecked, so callers
	 * never get a null result.
	 */
	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(MODE);
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException("AES failed", e);
		}
	}

	/** "E4BDA0" → {0xE4, 0xBD, 0xA0} (aes.EncodingStr decodes "~XX" groups with it). */
	public static byte[] hexStringToBytes(String hex) {
		// Two hex digits per byte. An odd trailing digit is ignored, and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The (byte) cast maps 0x80..0xFF to negative values, e.g. "E4" gives -28.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
