package com.calnolia.zzchatroom.bean;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the device push token and push settings sent to the server.
 */
public class XgTokenBean {
	
	//设备令牌
	private String token;
	
	//推送的消息类型
	private String pushmsgtype;
	
	//是否接收推送信息
	private String isgetpushmsg;
	
	/**
	 * Fields start as empty strings so the isEmpty checks in writeSendToken do not throw on an
	 * unset value. Setting one to null would make them throw.
	 */
	public XgTokenBean(){
		token = "";
		pushmsgtype = "";
		isgetpushmsg = "";
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPushmsgtype() {
		return pushmsgtype;
	}

	public void setPushmsgtype(String pushmsgtype) {
		this.pushmsgtype = pushmsgtype;
	}

	public String getIsgetpushmsg() {
		return isgetpushmsg;
	}

	public void setIsgetpushmsg(String isgetpushmsg) {
		this.isgetpushmsg = isgetpushmsg;
	}
	/**
	 * 将token写入xml命令串
	 * @param pubBean 头部数据
	 * @param token 令牌及推送设置
	 * @return 生成的xml字符串，出错时为空串
	 */
	public static String writeSendToken(PublicBean pubBean, XgTokenBean token) {
		// Stays empty if any serializer or JSON step throws.
		String info = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
	 
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument("utf-8", null);
	 
			// 开始处理每个标签
			serializer.startTag(null, "zzSscmd");
	 
			serializer.attribute(null, "type", pubBean.getType());
			serializer.attribute(null, "version", pubBean.getVersion());
			serializer.attribute(null, "signCurrent", pubBean.getSignCurrent());
			serializer.attribute(null, "signParent", pubBean.getSignParent());
			serializer.attribute(null, "markCurrent", pubBean.getMarkCurrent());

			// 对于描述字符串，存储在一个名为<d0></d0>的标签中
			JSONObject json = new JSONObject();
			json.put("pageid", pubBean.getPageid());
			json.put("fuid", pubBean.getFuid());
			json.put("act", pubBean.getAct());
			json.put("devicetype", pubBean.getDevicetype()); // 设备类型
			// 设备令牌
			if (!token.getToken().isEmpty()) {
				json.put("token", token.getToken());
			}
			
			// 是否接收推送信息
			if (!token.getIsgetpushmsg().isEmpty()) {
				json.put("isgetpushmsg", token.getIsgetpushmsg());
			}

			// 推送消息类型
			if (!token.getPushmsgtype().isEmpty()) {
				json.put("pushmsgtype", token.getPushmsgtype());
			}

			serializer.startTag(null, "d0");
			// The serializer escapes the CDATA markers and JSON characters as text. The
			// replacements below undo the &lt; and &gt; escaping.
			serializer.text("<![CDATA[" + json.toString() + "]]>");
			serializer.endTag(null, "d0");

			serializer.endTag(null, "zzSscmd");

			serializer.endDocument();
			info = writer.toString();
			// Every single quote in the output, including the declaration quotes and any in the
			// JSON values, becomes a double quote.
			info = info.replace("'", "\"");
			info = info.replace("&lt;", "<");
			info = info.replace("&gt;", ">");
		} catch (Exception e) {
			e.printStackTrace();
		}
	 
		return info;
	}
	
}
