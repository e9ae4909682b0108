package com.calnolia.zzchatroom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具: HTML entity escaping of chat text, the txt/br markup of a message body and the
 * relative time labels of the chat lists.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		// Whitespace-only text counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Escapes the characters that are markup in XML/HTML: &amp; &lt; &gt; &quot; and the apostrophe
	 * (as &amp;#39;, because the XML writers turn every ' into " afterwards).
	 */
	public static String htmlEncode(String str) {
		if (str == null) {
			return "";
		}
		// & must be replaced first, or the & of the entities added afterwards would be escaped
		// again.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** Reverses htmlEncode; &amp;amp; is replaced last, so one level of escaping is removed. */
	public static String htmlDecode(String str) {
		if (str == null) {
			return "";
		}
		// &amp; is replaced last, so "&amp;lt;" yields "&lt;" and not "<".
		return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ")
				.replace("&amp;", "&");
	}

	/**
	 * 拼接文本节点: turns plain text into the body markup of a chat message, one &lt;txt&gt; element
	 * per line and a &lt;br/&gt; element for every line break. &lt; and &gt; in the text are escaped;
	 * &amp; is left as it is (the callers escape it themselves where needed, and the readers
	 * accept a raw one).
	 */
	public static String jointStr(String str) {
		StringBuilder sb = new StringBuilder();
		// str must not be null. Limit -1 keeps trailing empty strings, so "a\nb" gives
		// "<txt>a</txt><br/><txt>b</txt>" and "a\n" ends in "<br/>". An empty line adds only its
		// <br/>.
		String[] lines = str.replace("\r\n", "\n").split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append("<br/>");
			}
			if (lines[i].length() > 0) {
				sb.append("<txt>").append(lines[i].replace("<", "&lt;").replace(">", "&gt;"))
						.append("</txt>");
			}
		}
		return sb.toString();
	}

	/**
	 * 友好时间: "yyyy-MM-dd HH:mm:ss" as 刚刚 / x分钟前 / x小时前 (same day) / 昨天 HH:mm /
	 * 前天 HH:mm / MM-dd HH:mm (same year) / yyyy-MM-dd HH:mm. Text that is no such date is
	 * returned unchanged.
	 */
	public static String friendlyTime(String sdate) {
		Date time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(sdate);
		} catch (ParseException | NullPointerException e) {
			return sdate == null ? "" : sdate;
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(time);
		// Whole minutes, truncated. A future time on the same day gives zero or less and shows as
		// 刚刚.
		long minutes = (now.getTimeInMillis() - then.getTimeInMillis()) / 60000;
		// Calendar days, not 24-hour spans: 23:50 the day before shows as 昨天 when it is 00:10 now.
		int days = dayNumber(now) - dayNumber(then);
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(time);
		if (days == 0) {
			if (minutes < 1) {
				return "刚刚";
			}
			if (minutes < 60) {
				return minutes + "分钟前";
			}
			// Hours are whole, so 119 minutes shows as 1小时前.
			return (minutes / 60) + "小时前";
		}
		if (days == 1) {
			return "昨天 " + hm;
		}
		if (days == 2) {
			return "前天 " + hm;
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(time);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(time);
	}

	/** Days since the epoch in the local time zone, so that day differences follow the calendar. */
	private static int dayNumber(Calendar c) {
		long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		// floor keeps times before the epoch on the right day number; integer division would round
		// them up.
		return (int) Math.floor(local / 86400000.0);
	}
}
