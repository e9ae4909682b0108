package com.calnolia.zzchatroom.util;

/**
 * Emoji filter: emoji are the characters outside the Basic Multilingual Plane (4-byte UTF-8) and
 * the joiners/selectors that glue them. The app's own face markers (☯ ▩) are BMP characters and
 * stay.
 */
public class EmojiFilter {

	private static boolean isEmoji(int codePoint) {
		// Supplementary code points are above U+FFFF, 4 bytes in UTF-8. 0x200D is the zero width
		// joiner, 0x20E3 the combining enclosing keycap, and 0xFE00-0xFE0F are variation
		// selectors.
		return Character.isSupplementaryCodePoint(codePoint) || codePoint == 0x200D
				|| codePoint == 0x20E3 || (codePoint >= 0xFE00 && codePoint <= 0xFE0F);
	}

	public static boolean containsEmoji(String source) {
		for (int i = 0; i < source.length(); ) {
			int cp = source.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			// Steps one code point, 1 or 2 chars, so a surrogate pair is never split.
			i += Character.charCount(cp);
		}
		return false;
	}

	/** The text without its emoji. */
	public static String filterEmoji(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); ) {
			int cp = source.codePointAt(i);
			if (!isEmoji(cp)) {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
}
