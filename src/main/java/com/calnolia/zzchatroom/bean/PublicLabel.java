/*
 * Reads and writes the common zzSscmd header shared by the request messages: five string
 * attributes on a root element. parseXml pulls those attributes out of a response stream.
 * writeXmlStr builds a fixed header request with a freshly randomised signCurrent and an empty
 * plusData child. Both swallow failures: parsing returns whatever was read so far, and writing
 * returns an empty string.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import com.calnolia.zzchatroom.util.EncryptUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PublicLabel {

	private String version;
	private String type;
	private String signCurrent;
	private String signParent;
	private String markCurrent;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSignCurrent() {
		return signCurrent;
	}

	public void setSignCurrent(String signCurrent) {
		this.signCurrent = signCurrent;
	}

	public String getSignParent() {
		return signParent;
	}

	public void setSignParent(String signParent) {
		this.signParent = signParent;
	}

	public String getMarkCurrent() {
		return markCurrent;
	}

	public void setMarkCurrent(String markCurrent) {
		this.markCurrent = markCurrent;
	}

	/**
	 * Walks every pull event until the end of the document, filling the label from each zzSscmd
	 * start tag. If several appear, the last one's attributes win, and a missing attribute becomes
	 * null. The stream is closed here in every case, so the caller must not reuse it.
	 */
	public static PublicLabel parseXml(InputStream inputStream) {
		PublicLabel PublicLabel = new PublicLabel();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();// 获取xmlPull解析器
			String nodeName;
			parser.setInput(inputStream, "UTF-8");
			int event = parser.getEventType(); // 获取事件类型

			while (event != XmlPullParser.END_DOCUMENT)// 文档是否结束
			{

				nodeName = parser.getName(); // 获取节点名称
				switch (event) {
				case XmlPullParser.START_TAG:
					// Matched without regard to case, so a root named "ZZSSCMD" is read too.
					// getName is null for text events, which therefore never match.
					if ("zzSscmd".equalsIgnoreCase(nodeName)) {
						PublicLabel.setType(parser.getAttributeValue(null,
								"type"));

						PublicLabel.setVersion(parser.getAttributeValue(null,
								"version"));

						PublicLabel.setSignCurrent(parser.getAttributeValue(
								null, "signCurrent"));

						PublicLabel.setSignParent(parser.getAttributeValue(
								null, "signParent"));

						PublicLabel.setMarkCurrent(parser.getAttributeValue(
								null, "markCurrent"));

					}
					break;
				default:
					break;
				}
				event = parser.next(); // 拿到下一个事件
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return PublicLabel;

	}
	/**
	 * 构建公共标签
	 */
	public static String writeXmlStr() {
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);

			serializer.startTag(null, "zzSscmd");
			serializer.attribute(null, "type", "15");
			serializer.attribute(null, "version", "150508");
			// The random value lies between 10000000 and 109999999: Math.random() is below 1, so
			// times 1E08 it truncates to at most 99999999, and then 10000000 is added. Its digest
			// text is upper-cased before use.
			serializer.attribute(
					null,
					"signCurrent",
					EncryptUtil.get32MD5Str(
							String.valueOf(10000000 + (int) (Math.random() * 1E08))).toUpperCase(Locale.CHINESE));
			serializer.attribute(null, "signParent", "");
			serializer.attribute(null, "markCurrent", "ZRESOURCES");
			serializer.startTag(null, "plusData");
			serializer.text("");
			serializer.endTag(null, "plusData");

			serializer.endTag(null, "zzSscmd");
			serializer.endDocument();
			info = writer.toString().replace("'", "\"");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}


}
