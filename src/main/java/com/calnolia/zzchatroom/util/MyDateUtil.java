package com.calnolia.zzchatroom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 日期工具: dates as the server writes them ("yyyy-MM-dd HH:mm:ss", optionally with a "T" and a
 * fractional part).
 */
public class MyDateUtil {

	private static final String[] SERVER_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy/MM/dd HH:mm:ss"};

	/** 当前时间 "yyyy-MM-dd HH:mm:ss" */
	public static String getDateEN() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
	}

	/** 当前时间戳, in the server's date-time form with milliseconds: "yyyy-MM-dd HH:mm:ss.SSS" */
	public static String getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
	}

	/**
	 * Server date text to "yyyy-MM-dd HH:mm:ss": the fraction after the last '.' is dropped and a
	 * "T" separator or slashes are accepted. Text that is no date (e.g. "-100") is returned as is.
	 */
	public static String getDateTimeByStr(String str) {
		if (str == null) {
			return "";
		}
		int dot = str.lastIndexOf('.');
		// Drops the fraction, so "yyyy-MM-dd HH:mm:ss.SSS" text loses ".SSS". A '.' at index 0
		// keeps the text whole.
		String s = dot > 0 ? str.substring(0, dot) : str;
		for (String pattern : SERVER_FORMATS) {
			try {
				SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
				// Strict parsing makes text like "-100" or out-of-range fields fail and fall
				// through, instead of rolling over into another date.
				in.setLenient(false);
				Date date = in.parse(s.trim());
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return str;
	}

	/** Unique-enough name part: "yyyyMMddHHmmss" plus six random digits. */
	public static String getRandomString() {
		// 100000 + nextInt(900000) lies in 100000..999999, so the suffix is always six digits.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date())
				+ (100000 + new Random().nextInt(900000));
	}
}
