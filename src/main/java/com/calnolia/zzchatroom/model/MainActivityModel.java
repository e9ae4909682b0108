/*
 * Builds and sends encrypted XML queries over the shared socket client for the user's own profile,
 * the area list and the keyword list, uploads the push registration id, then handles the replies.
 * Each of the three queries stamps strType with a fresh random signature and sets its own flag
 * from 1 to 2. receiveMessage accepts only a type-4 reply whose signParent equals strType and
 * takes the first pending flag in the order user, area, rscr. It then stores the parsed data on
 * AppContext and in the database, and notifies the caller's handler with message 1, 2 or 3.
 */
package com.calnolia.zzchatroom.model;

import com.lidroid.xutils.exception.DbException;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.XgTokenBean;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @detail 重连主activity查询信息公共部分
 *
 */
public class MainActivityModel {

	private AppContext appContext;
	/**
	 * Signature of the most recently sent query; a later getUser, getArea or getRsrc overwrites
	 * it, so only a reply echoing the last of them passes the check in receiveMessage.
	 */
	public String strType="";
	/**标示获取地区信息命令是否发送给服务器 * 1:初值<br>2:请求**/
	private int area=1;
	
	/**标示获取当前用户信息命令是否发送给服务器 * 1：初值<br>2：请求**/
	private int user=1;
	
	/**标示获取关键字信息命令是否发送给服务器 * 1:初值<br>2:请求**/
	private int rscr=1;

	public MainActivityModel(AppContext appContext) {
		super();
		this.appContext = appContext;
	}
	
	/**
	 * 请求当前用户信息
	 */
	public void getUser(){
	
		// Nothing is sent and the user flag stays 1 when the client is not started or the socket
		// client is null.
		if (appContext.isClientStart() && (appContext.sClient!=null)) {
			TranObject<String> o = new TranObject<String>(3);
			RequestMessage msg = new RequestMessage();
			msg.setType("3");
			msg.setVersion("150508");
			// Random request number from 10000000 to 109999999, e.g. 12345678, whose upper-case
			// 32-character MD5 becomes the signature the reply must echo as signParent.
			int str = 10000000+(int)(Math.random()*1E08);
			strType = EncryptUtil.get32MD5Str(str+"").toUpperCase(Locale.CHINESE);
			msg.setSignCurrent(strType);
			msg.setSignParent("");
			msg.setMarkCurrent("ZZCHAT0001");
			msg.setPageId(AppContext.pageId);
			msg.setfUid(appContext.getLoginUser().getUserEternalId());
			msg.setAct("getowninfo");
			msg.setDeviceType("3");
			msg.setCheckuid(appContext.getLoginUser().getUserEternalId());
			String xmlStr =RequestMessage.writeXmlStr(msg);
			String mm = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xmlStr);
			o.setObject(mm);	
			AppContext.sClient.sendMsg(o);
			// Marks the profile reply as pending; receiveMessage sets it back to 1 when a matching
			// reply arrives.
			this.user = 2;
		}
	}
	
	/**
	 * 请求地区信息
	 */
	public void getArea(){
		if (appContext.isClientStart() && (appContext.sClient!=null)) {
			TranObject<String> o = new TranObject<String>(3);
			RequestMessage msg = new RequestMessage();
			msg.setType("3");
			msg.setVersion("150508");
			int str = 10000000+(int)(Math.random()*1E08);
			strType = EncryptUtil.get32MD5Str(str+"").toUpperCase(Locale.CHINESE);
			msg.setSignCurrent(EncryptUtil.get32MD5Str(str+"").toUpperCase(Locale.CHINESE));
			msg.setSignParent("");
			msg.setMarkCurrent("ZZCHAT0001");
			msg.setPageId(AppContext.pageId);
			msg.setfUid(appContext.getLoginUser().getUserEternalId());
			msg.setAct("getarea");
			msg.setDeviceType("3");
			String xmlStr =RequestMessage.writeXmlStr(msg);
			String mm = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xmlStr);
			o.setObject(mm);	
			AppContext.sClient.sendMsg(o);
			// A reply is parsed as area data only while no profile request is pending, because
			// receiveMessage checks the user flag first.
			this.area = 2;
		}
	}
	
	/**
	 * 请求关键字信息
	 */
	public void getRsrc(){
		if (appContext.isClientStart() && (appContext.sClient!=null)) {
			TranObject<String> o = new TranObject<String>(3);
			RequestMessage msg = new RequestMessage();
			msg.setType("3");
			msg.setVersion("150508");
			int str = 10000000+(int)(Math.random()*1E08);
			strType = EncryptUtil.get32MD5Str(str+"").toUpperCase(Locale.CHINESE);
			// The signature is the same hash computed twice, so it equals strType.
			msg.setSignCurrent(EncryptUtil.get32MD5Str(str+"").toUpperCase(Locale.CHINESE));
			msg.setSignParent("");
			msg.setMarkCurrent("ZZCHAT0001");
			msg.setPageId(AppContext.pageId);
			msg.setfUid(appContext.getLoginUser().getUserEternalId());
			msg.setAct("getrsrc");
			msg.setDeviceType("3");
			String xmlStr =RequestMessage.writeXmlStr(msg);
			String mm = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xmlStr);
			o.setObject(mm);	
			AppContext.sClient.sendMsg(o);
			// Checked last in receiveMessage, after the user and area flags.
			this.rscr = 2;
		}
	}
	
	/**
	 * 将推送需要的参数上传
	 * 
	 */
	public void updatePushUserInfo(){
		
		if (appContext.isClientStart() && (appContext.sClient!=null)) {
			TranObject<String> o = new TranObject<String>(3);
			PublicBean bean=new PublicBean();
			bean.setType("3");
			bean.setVersion("150508");
			int str = 10000000+(int)(Math.random()*1E08);
			// A local variable that shadows the field, so this upload leaves strType and all three
			// flags unchanged.
			String strType = EncryptUtil.get32MD5Str(str+"").toUpperCase(Locale.CHINESE);
			bean.setSignCurrent(strType);
			bean.setSignParent("");
			bean.setMarkCurrent("ZZCHAT0001");
			bean.setPageid(AppContext.pageId);
			bean.setFuid(appContext.getLoginUser().getUserEternalId());
			bean.setDevicetype("3");
			bean.setAct("updatepushuserinfo");
			XgTokenBean token=new XgTokenBean();
			// The Mi push registration id for this app context is sent as the token.
			token.setToken(MiPushClient.getRegId(appContext));
			String xmlStr=XgTokenBean.writeSendToken(bean, token);
			String mm = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xmlStr);
			o.setObject(mm);	
			AppContext.sClient.sendMsg(o);

		}
		
	}

	/**
	 * Dispatches a server reply; only type 4 is handled, and the reply is dropped if parsing
	 * returns null or its signParent differs from strType.
	 */
	public void receiveMessage(TranObject msg,MyHandler myHandler){
	
		if (msg != null) {
			String str = (String)msg.getObject();
			// getBytes() encodes with the platform default charset.
			InputStream in = new ByteArrayInputStream(str.getBytes());
			switch (msg.getType()) {
			case 4:
				ResponMessage tranMes = ResponMessage.parseXml(in);
				if (tranMes != null) {
					if (tranMes.getSignParent().equals(strType)) {
						// Unescapes XML entities, with &amp; last so that something like
						// "&amp;lt;" becomes "&lt;" rather than "<".
						String response = tranMes.getMsgStr()
								.replace("&lt;", "<")
								.replace("&quot;", "\"")
								.replace("&gt;", ">").replace("&#39;", "'")
								.replace("&apos;", "'").replace("&amp;", "&");
						try {
							// Branches are tried in order user, area, rscr; if user and area are
							// both 2, the reply is parsed as profile data and area stays 2 for a
							// later reply.
							if(this.user == 2){
								this.user = 1;
								appContext.own =  OwnInfo.praser(response);	
								 String image = appContext.own.getHead_icon();
								 Pattern patternEn = Pattern.compile("[a-zA-Z]");
								// An empty or missing head icon skips only the cached image URL
								// update.
								if(image!=null&&!image.equals("")){
								 // Only the first character is tested, against a single ASCII
								 // letter.
								 String firstWord=image.substring(0, 1);
								 Matcher matcher=patternEn.matcher(firstWord);
								 SharePreferenceUtil sp = new SharePreferenceUtil(appContext, "saveImage");
								 // The URL is rewritten when the icon starts with a letter and the
								 // saved uid differs from the new one, or whenever the saved URL
								 // differs from the icon string.
								 if((matcher.matches()&&!sp.getUid().equals(appContext.own.getUid()))
										 ||!sp.getHeadImgUrl().equals(appContext.own.getHead_icon())){
									 // Takes the text after the last underscore as the image id,
									 // e.g. "ab_9f.png" gives "9f.png"; with no underscore
									 // lastIndexOf is -1 and the whole name is used.
									 String changeHead = image.substring(image.lastIndexOf("_")+1, image.length());
									 String imgUrl = AppContext.hostUrl+"/chatroom/filehandle.aspx?act=getimg&sid="+changeHead;
									 sp.setHeadImgUrl(imgUrl,imgUrl);
								 }
								}
								if(appContext.own!=null){
									// Clears the table first so only the latest own-profile row is
									// kept.
									appContext.myDbUtils.deleteAll(OwnInfo.class);
									appContext.myDbUtils.save(appContext.own);
								}
							
								// Message 1 tells the handler the profile has been stored.
								myHandler.sendEmptyMessage(1);
							}else if(this.area == 2){
								this.area = 1;	
								appContext.areaList = CountryArea.praser(response);
								try {
									// An empty area list saves nothing and sends no message 2; a
									// failure while saving is printed and also skips message 2.
									if (appContext.areaList.size() > 0) {	
										for(CountryArea countryArea:appContext.areaList){
										
											appContext.myDbUtils.save(countryArea);
										}
								
										myHandler.sendEmptyMessage(2);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}	
							}else if(this.rscr == 2){
								this.rscr= 1;
								try {					
									appContext.rscrList = RscrBean.praser(response);
									if(appContext.rscrList.size()>0){
										for(RscrBean rscrBean : appContext.rscrList){
										
											appContext.myDbUtils.save(rscrBean);											
										}
									}
									// Unlike the area branch, message 3 is sent even when the
									// keyword list is empty.
									myHandler.sendEmptyMessage(3);
								} catch (DbException e) {
									e.printStackTrace();
								}		
							}
							
							
						} catch (DbException e) {
							// A database error while saving the profile lands here, so message 1
							// is not sent.
							e.printStackTrace();
						}
					

					}
				}
				break;
			}
		}
	}
}
