/*
 * Holds the proxy server's reply to a login command and builds itself from the XML of that reply.
 * The @Table annotation maps the class to the xUtils database table "ResponLogin". The static
 * parseXml walks the XML with a pull parser and fills the fields through the setters. The envelope
 * fields come from the attributes of a zzSscmd element, and the login fields come from the text of
 * elements whose names match. Any element missing from the reply leaves its field null.
 */
package com.calnolia.zzchatroom.bean;

import com.lidroid.xutils.db.annotation.Table;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 登录代理服务器响应结果消息 类
 * 
 * 
 */
@Table(name = "ResponLogin")
public class ResponLogin extends AddSelfIdBase implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -188795402757427166L;
	        

			// zzSscmd 标签的属性值
			private String type;
			private String version;
			private String signCurrent;
			private String signParent;
			private String markCurrent;
			// 服务器返回用户连接状态相关数据
			private String loginMode;
			private String deviceType;
			private String loginResult;
			private String userEternalId;
			private String userSessionId;
			private String userShowName;
			private String verifyPass;
			private String serverDateTime;
			private String loginMsg;
			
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
			public String getLoginMode() {
				return loginMode;
			}
			public void setLoginMode(String loginMode) {
				this.loginMode = loginMode;
			}
			public String getDeviceType() {
				return deviceType;
			}
			public void setDeviceType(String deviceType) {
				this.deviceType = deviceType;
			}
			public String getLoginResult() {
				return loginResult;
			}
			public void setLoginResult(String loginResult) {
				this.loginResult = loginResult;
			}
			public String getUserEternalId() {
				return userEternalId;
			}
			public void setUserEternalId(String userEternalId) {
				this.userEternalId = userEternalId;
			}
			public String getUserSessionId() {
				return userSessionId;
			}
			public void setUserSessionId(String userSessionId) {
				this.userSessionId = userSessionId;
			}
			public String getUserShowName() {
				return userShowName;
			}
			public void setUserShowName(String userShowName) {
				this.userShowName = userShowName;
			}
			public String getVerifyPass() {
				return verifyPass;
			}
			public void setVerifyPass(String verifyPass) {
				this.verifyPass = verifyPass;
			}
			public String getServerDateTime() {
				return serverDateTime;
			}
			public void setServerDateTime(String serverDateTime) {
				this.serverDateTime = serverDateTime;
			}
			public String getLoginMsg() {
				return loginMsg;
			}
			public void setLoginMsg(String loginMsg) {
				this.loginMsg = loginMsg;
			}
	
		
			//xml转换生成对象的方法
		 	public static ResponLogin parseXml(InputStream inputStream){
		    	// Created before the try, so the method never returns null; if parsing fails, the
		    	// caller gets an object with only the fields read before the failure.
		    	ResponLogin  responLogin=new ResponLogin();
		    	try{
		    		//创建一个标签处理器的工厂对象
		    		XmlPullParserFactory xmlPullParserFactory=XmlPullParserFactory.newInstance();
		    		//创建一个标签的处理器对象
		    		XmlPullParser xmlPullParser=xmlPullParserFactory.newPullParser();
		    		//设置传递xml生成对象的输入流
		    		xmlPullParser.setInput(inputStream, "UTF-8");
		    		
		    		//获取当前事件类型
		    		int eventType=xmlPullParser.getEventType();
		    		// Handles one parser event per pass and stops at the end of the document.
		    		while(eventType!=XmlPullParser.END_DOCUMENT){
		    			//获取当前标签名
		    			String tagName=xmlPullParser.getName();
		    			switch(eventType){
		    			case XmlPullParser.START_TAG:
		    				// Names are compared without regard to case or nesting depth, so a
		    				// matching element anywhere in the reply is read; if a name repeats,
		    				// the last one wins.
		    				if("zzSscmd".equalsIgnoreCase(tagName)){
		    					// getAttributeValue returns null when an attribute is absent, so
		    					// that field stays null.
		    					String type = xmlPullParser.getAttributeValue(null, "type");
		    					String version = xmlPullParser.getAttributeValue(null, "version");
		    					String signCurrent = xmlPullParser.getAttributeValue(null, "signCurrent");
		    					String signParent = xmlPullParser.getAttributeValue(null, "signParent");
		    					String markCurrent = xmlPullParser.getAttributeValue(null, "markCurrent");
		    					responLogin.setType(type);
		    					responLogin.setVersion(version);
		    					responLogin.setSignCurrent(signCurrent);
		    					responLogin.setSignParent(signParent);
		    					responLogin.setMarkCurrent(markCurrent);
		    				}else if("loginMode".equalsIgnoreCase(tagName)){
		    					// nextText returns the element's text and leaves the parser on its
		    					// END_TAG, which the next() below then steps past; an element
		    					// holding child elements makes nextText throw and ends the parse.
		    					responLogin.setLoginMode(xmlPullParser.nextText());
		    				}else if("deviceType".equalsIgnoreCase(tagName)){
		    					responLogin.setDeviceType(xmlPullParser.nextText());
		    				}else if("loginResult".equalsIgnoreCase(tagName)){
		    					responLogin.setLoginResult(xmlPullParser.nextText());
		    				}else if("userEternalId".equalsIgnoreCase(tagName)){
		    					responLogin.setUserEternalId(xmlPullParser.nextText());
		    				}else if("userSessionId".equalsIgnoreCase(tagName)){
		    					responLogin.setUserSessionId(xmlPullParser.nextText());
		    				}else if("userShowName".equalsIgnoreCase(tagName)){
		    					responLogin.setUserShowName(xmlPullParser.nextText());
		    				}else if("verifyPass".equalsIgnoreCase(tagName)){
		    					responLogin.setVerifyPass(xmlPullParser.nextText());
		    				}else if("serverDateTime".equalsIgnoreCase(tagName)){
		    					responLogin.setServerDateTime(xmlPullParser.nextText());
		    				}else if("loginMsg".equalsIgnoreCase(tagName)){
		    					responLogin.setLoginMsg(xmlPullParser.nextText());
		    				}
		    				break;
		    			default:
		    				break;
		    			}
		    			// Only START_TAG events do any work; all other events just advance the
		    			// parser here.
		    			eventType=xmlPullParser.next();
		    		}
		    	}catch(Exception e){
		    		// A malformed reply is only printed and never reported to the caller, so
		    		// callers have to check the fields, such as loginResult, for null.
		    		e.printStackTrace();
		    	}finally{
		    		try {
						// Runs whether or not parsing succeeded, so the method owns the stream and
						// the caller must not read it afterwards.
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
		    	return responLogin;
		    }
	

}
