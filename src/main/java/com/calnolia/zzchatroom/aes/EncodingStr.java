/*
 * Escapes text so that only the characters in the usable list stay as they are: every other code
 * point is written as its UTF-8 bytes, each as '~' plus two uppercase hex digits. A private
 * decoder reverses this by gathering each run of consecutive "~XX" groups, turning the hex into
 * bytes with AES.hexStringToBytes and decoding them as UTF-8. The '~' sign must stay out of the
 * usable list, because the decoder reads every '~' as the start of an escape.
 */
package com.calnolia.zzchatroom.aes;

import com.calnolia.zzchatroom.encrypt.AES;

import java.io.UnsupportedEncodingException;

public class EncodingStr {

	// 一个正则表达式模式，用于匹配只有可用的字符串表达式。
	private final static String _PartitionExpressionRegexPattern = "^[\\!\"\\#\\$%&'\\(\\)\\*\\+,-\\./0123456789:;=\\?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\\[\\\\\\]\\^_`abcdefghijklmnopqrstuvwxyz\\{\\|\\}]+$";
	// 可使用的字符列表，用于PartitionExpression进行替代。
	private final static String _PartitionExpressionUsableChar = "!\"#$%&'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}";
	// 用于替代其他字符的符号。 注意：_PartitionExpressionConvertSign必须为可用字符列表以外的字符
	private final static char _PartitionExpressionConvertSign = '~';

	/**
	 * 将不在可用字符列表中的字符按UTF-8字节编码为"~XX"形式的十六进制串
	 */
	public static String myPartitionExpressionEncode(String value) {

		StringBuilder sb = new StringBuilder();
		// Walking by code point keeps a character outside the BMP whole, so both surrogates are
		// encoded together.
		for (int m = 0, cp = 0; m < value.length(); m += Character.charCount(cp)) {
			cp = value.codePointAt(m);
			String myStr = new String(Character.toChars(cp));
			// 替换字符串中的不可用字符。
			if (_PartitionExpressionUsableChar.indexOf(myStr) >= 0) {
				sb.append(myStr);
			} else {
				try {
					byte[] strBytes = myStr.getBytes("UTF-8");
					for (int n = 0; n < strBytes.length; n++) {
						// Masking with 0xFF turns the signed byte into 0..255, so byte 0xE4 prints
						// as "e4" instead of as a sign-extended negative value.
						int i = strBytes[n] & 0xFF;
						String hexStr = Integer.toHexString(i);
						// Pads one-digit values: 0x0A gives "a", then "0a", written as "~0A".
						if (hexStr.length() == 1)
							hexStr = '0' + hexStr;
						sb.append(_PartitionExpressionConvertSign + hexStr.toUpperCase());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 将用"~"拼接的十六进制字符串解码成原UTF-8字符串。
	 * 
	 * @param value
	 *            例如：~E4~BD~A0~E5~A5~BD~21~21
	 * @return result 如 你好!!
	 * @throws UnsupportedEncodingException
	 */
	@SuppressWarnings("unused")
	private static String myPartitionExpressionDecode(String value) throws UnsupportedEncodingException {
		if (value == null || value.isEmpty() || value.indexOf(_PartitionExpressionConvertSign) == -1)
			return value;

		StringBuilder sb = new StringBuilder();
		char[] vals=value.toCharArray();
		for(int i=0;i<vals.length;){
			char val=vals[i];
			if (val == _PartitionExpressionConvertSign) {

				// 收集连续的"~XX"十六进制字节
				String strByte = "";
				do {
					strByte += value.substring(i + 1, i + 3);
					i += 3;
				} while (value.indexOf(_PartitionExpressionConvertSign, i) == i);
				
				byte[] bytes = AES.hexStringToBytes(strByte);
				sb.append(new String(bytes, "UTF-8"));
				continue;// i已在上面前移，这里不再自加
			}

			sb.append(val);
			i++;
		}

		value = sb.toString();

		return value;
	}

}
