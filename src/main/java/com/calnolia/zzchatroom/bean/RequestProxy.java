/*
 * Builds the XML command string sent to the proxy server for heartbeat and close requests. Callers
 * fill the fields through the setters and then pass the object to the static writeXmlStr, which
 * reads them back in a fixed order. The five envelope fields become attributes of a zzSscmd root
 * element. The five body fields become child elements holding plain text.
 */
package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 心跳包和关闭到代理服务器的消息
 * 
 * 
 */
public class RequestProxy {
	// 指令的参数值
	private String type;
	private String version;
	private String signCurrent;
	private String signParent;
	private String markCurrent;
	// 心跳或者关闭所需要的参数
	private String deviceType;
	private String productSign;
	private String productVersion;
	private String productBuild;
	private String plusData;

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

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getProductSign() {
		return productSign;
	}

	public void setProductSign(String productSign) {
		this.productSign = productSign;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getProductBuild() {
		return productBuild;
	}

	public void setProductBuild(String productBuild) {
		this.productBuild = productBuild;
	}

	public String getPlusData() {
		return plusData;
	}

	public void setPlusData(String plusData) {
		this.plusData = plusData;
	}

	// 生成xml格式的字符串
	public static String writeXmlStr(RequestProxy requestProxy) {
		// Stays "" when any serializer call throws, so callers must treat an empty result as
		// nothing to send.
		String info = "";
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("utf-8", null);

			xmlSerializer.startTag(null, "zzSscmd");
			// The attributes are written unconditionally in this order; if the serializer rejects
			// a null value, the method returns "".
			xmlSerializer.attribute(null, "type", requestProxy.getType());
			xmlSerializer.attribute(null, "version", requestProxy.getVersion());
			xmlSerializer.attribute(null, "signCurrent",
					requestProxy.getSignCurrent());
			xmlSerializer.attribute(null, "signParent",
					requestProxy.getSignParent());
			xmlSerializer.attribute(null, "markCurrent",
					requestProxy.getMarkCurrent());
			// Each body field becomes its own element holding escaped text, in the fixed order
			// deviceType, productSign, productVersion, productBuild, plusData.
			xmlSerializer.startTag(null, "deviceType");
			xmlSerializer.text(requestProxy.getDeviceType());
			xmlSerializer.endTag(null, "deviceType");
			xmlSerializer.startTag(null, "productSign");
			xmlSerializer.text(requestProxy.getProductSign());
			xmlSerializer.endTag(null, "productSign");
			xmlSerializer.startTag(null, "productVersion");
			xmlSerializer.text(requestProxy.getProductVersion());
			xmlSerializer.endTag(null, "productVersion");
			xmlSerializer.startTag(null, "productBuild");
			xmlSerializer.text(requestProxy.getProductBuild());
			xmlSerializer.endTag(null, "productBuild");
			xmlSerializer.startTag(null, "plusData");
			xmlSerializer.text(requestProxy.getPlusData());
			xmlSerializer.endTag(null, "plusData");
			xmlSerializer.endTag(null, "zzSscmd");

			xmlSerializer.endDocument();
			// Swaps every single quote in the finished document for a double quote, including any
			// inside the text values, so a plusData of it's is sent as it"s.
			info = writer.toString().replace("'", "\"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
}
