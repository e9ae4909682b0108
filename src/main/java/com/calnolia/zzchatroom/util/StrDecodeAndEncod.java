package com.calnolia.zzchatroom.util;

/**
 * 字符转义: the HTML entity form in which names, titles, comments and message text travel to the
 * server and are stored there.
 */
public class StrDecodeAndEncod {

	/** Escapes &amp; &lt; &gt; &quot; and ' as entities (see StringUtil.htmlEncode). */
	public static String encode(String str) {
		return StringUtil.htmlEncode(str);
	}

	/** Removes one level of entity escaping. */
	public static String decode(String str) {
		return StringUtil.htmlDecode(str);
	}

	/** Removes two levels of escaping, for text that was escaped once more on its way back. */
	public static String decodeTwo(String str) {
		// "&amp;lt;" becomes "&lt;" after the first decode and "<" after the second.
		return decode(decode(str));
	}

	/**
	 * 对消息内容中的&amp;转义: escapes every &amp; of a serialized message body once more before it is
	 * embedded in the outer request. The server unescapes the body until its elements appear.
	 */
	public static String encodeAmp(String str) {
		if (str == null) {
			return "";
		}
		// Only & is escaped, so a body "a&amp;b" travels as "a&amp;amp;b".
		return str.replace("&", "&amp;");
	}
}
