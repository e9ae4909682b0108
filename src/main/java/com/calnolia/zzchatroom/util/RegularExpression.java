/*
 * stringFilter, isEmail and validgeneralchar check or clean text, while cellphone, phone and qq
 * delete matching number patterns and return what is left. Each method compiles its pattern on
 * every call.
 */
package com.calnolia.zzchatroom.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 常用正则表达式
 */
public class RegularExpression {

	// 只能输入汉字或字母或数字
	public static String stringFilter(String str)
			throws PatternSyntaxException {
		// 清除掉所有特殊字符
		String regEx = "[^a-zA-Z0-9\u4e00-\u9fa5]";
		// Keeps only ASCII letters, digits and CJK ideographs U+4E00 to U+9FA5; for example, "a-b
		// 中!" becomes "ab中".
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	// 邮箱
	public static boolean isEmail(String email) {
		String str = "([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	// 检查一般字符，及中文，中文符号
	public static boolean validgeneralchar(String txt) {
		// Allows letters, digits, CJK ideographs, 【】, newlines, spaces and the listed punctuation,
		// and the whole string must consist of them.
		String reg = "[a-zA-Z0-9\u4e00-\u9fa5\u3010\u3011\\n.!。，《》（）“”！；：;:\\-_ ]+$";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(txt);
		return m.matches();
	}

	// 手机
	public static String cellphone(String txt) {
		String reg = "(^13\\d{9})$|((^14)[5,7]\\d{8}$)|(^15[0,1,2,3,5,6,7,8,9]\\d{8}$)|((^17)[0,6,7,8]\\d{8}$)|(^18\\d{9}$)";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(txt);
		// Matches are removed, not validated: "13812345678" returns "", and any leftover run of
		// newlines becomes a single space.
		txt = m.replaceAll("");
		txt = txt.replaceAll("\\n+", " ");
		return txt.trim();
	}

	// 电话
	public static String phone(String txt) {
		String reg = "[+]{0,1}(\\d){1,4}[ ]?([-]?((\\d)|[ ]){6,8}$)";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(txt);
		txt = m.replaceAll("");
		txt = txt.replaceAll("\\n+", " ");
		return txt.trim();
	}

	// 扣扣
	public static String qq(String txt) {
		// Any run of 4 to 16 digits is deleted, so "qq 12345" gives "qq".
		String reg = "[0-9]{4,16}";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(txt);
		txt = m.replaceAll("");
		txt = txt.replaceAll("\\n+", " ");
		return txt.trim();
	}

	// 真实姓名
	private String realName(String txt) {
		String reg = "^[A-Za-z0-9\u4e00-\u9fa5]+$";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(txt);
		txt = m.replaceAll("");
		txt = txt.replaceAll("\\n+", " ");
		return txt.trim();

	}




}
