/*
 * Keeps the chat room screen's channel lists in step with the server. It reads open channels
 * either from memory (AppContext.cl, with counters merged from AppContext.coc by guid) or from the
 * local database by type "2" or "3". getChatRooms sends an encrypted heartbeat on a background
 * thread after storing a fresh random sign. getMessage accepts a type-4 response only when its
 * signParent equals that sign, then updates the static AppContext fields, rewrites stored channels
 * when a new cv arrives and refills the caller's lists in place. The sign must be set before the
 * response arrives, because a sign set by a later call makes any earlier response mismatch and be
 * ignored.
 */
package com.calnolia.zzchatroom.model;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatActivityModel {

	/**
	 * Supplies the current sign, client state, login user and the context for the
	 * SharedPreferences wrappers.
	 */
	private AppContext appContext;

	public ChatActivityModel(AppContext appContext) {
		this.appContext = appContext;
	}
	/**
	 * The in-memory path returns the same ChatMsgInfo objects held in AppContext.cl, so the
	 * counter setters below also change those entries. The database path falls back to an empty
	 * list when findAll returns null or throws DbException.
	 */
	public List<ChatMsgInfo> getMajorBeanList() {
		List<ChatMsgInfo> majorBeanList = new ArrayList<ChatMsgInfo>();
		if (AppContext.cl != null) {
			for (ChatMsgInfo msg : AppContext.cl) {
				if (msg.getClosed().equals("0")) {
					majorBeanList.add(msg);
				}
			}
			for (ChatMsgInfo bean : majorBeanList) {
				for (ChatOnlineCountMsgInfo coc : AppContext.coc) {
					// When several coc entries share a guid, the values from the last one win.
					if (bean.getGuid().equals(coc.getGuid())) {
						bean.setCount(coc.getCount());
						bean.setChatquestioncount(coc.getChatquestioncount());
						bean.setOwnchatquestioncount(coc.getOwnchatquestioncount());
						bean.setUnreadmsgcount(coc.getUnreadmsgcount());
						bean.setMaxqid(coc.getMaxqid());
					}
				}
			}
		} else {//读取本地ChatRooms
			try {
				List<ChatMsgInfo> majorBeanListDb = AppContext.myDbUtils.findAll(Selector
						.from(ChatMsgInfo.class).where("type", "=", "2")
						.and("closed", "=", "0"));
				if (majorBeanListDb != null) {
					majorBeanList = majorBeanListDb;
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return majorBeanList;
	}


	/**
	 * A province of null, "" or "-100" (the sid of the "all" entry from getCountryAreas) means no
	 * province filter. For example, province "12" queries type 3, closed 0 and province_sid 12.
	 * The result is never null.
	 */
	public List<ChatMsgInfo> getDrawBeanList(SharePreferenceUtil appShareP) {
		List<ChatMsgInfo> drawBeanList = new ArrayList<ChatMsgInfo>();
		try {
			List<ChatMsgInfo> drawBeanListDb = null;
			String provinceStr = appShareP.getProvince();
			if(provinceStr != null && !provinceStr.equals("") && !provinceStr.equals("-100")) {
				drawBeanListDb = AppContext.myDbUtils.findAll(Selector
						.from(ChatMsgInfo.class).where("type", "=", "3")
						.and("closed", "=", "0").and("province_sid", "=", provinceStr));
			} else {
				drawBeanListDb = AppContext.myDbUtils.findAll(Selector
						.from(ChatMsgInfo.class).where("type", "=", "3")
						.and("closed", "=", "0"));
			}
			if (drawBeanListDb != null) {
				drawBeanList = drawBeanListDb;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return drawBeanList;
	}


	/**
	 * Children of area 10046 with an "all" entry ("-100") first; if findAll returns null, the
	 * list holds only that entry.
	 */
	public List<CountryArea> getCountryAreas(SharePreferenceUtil appShareP) {
		List<CountryArea> countryAreas = new ArrayList<CountryArea>();
		try {
			List<CountryArea> countryAreasDb = AppContext.myDbUtils.findAll(Selector.from(CountryArea.class)
					.where("parentsid", "=", "10046"));
			if (countryAreasDb != null) {
				countryAreas = countryAreasDb;
			}

			// Its sid "-100" is the value that getDrawBeanList and getMessage treat as "no
			// province filter".
			CountryArea quanbu = new CountryArea("-100", "全部", "10046");
			countryAreas.add(0,quanbu);

		} catch (DbException e) {
			e.printStackTrace();
		}
		return countryAreas;
	}


	/**
	 * A random integer from 10,000,000 to 109,999,999 is hashed to an upper-case MD5 string; for
	 * example, Math.random() = 0.5 gives 60,000,000. The hash becomes the request's signCurrent.
	 */
	public void getChatRooms() {
		new Thread() {
			public void run() {
				int s = (int)(Math.random() * 100000000 + 10000000); // 随机数
				String flag = String.valueOf(s);
				String flagStr = EncryptUtil
						.get32MD5Str(flag).toUpperCase(Locale.CHINESE);

				// The sign is stored before the connection checks, so it changes even when nothing
				// is sent. Any response to an earlier request then stops matching in getMessage.
				appContext.setSignCurrent(flagStr);

				// Nothing is sent unless the client is started, the network is connected and
				// sClient exists. In that case the thread ends after updating the sign.
				if (appContext.isClientStart()
						&& AppContext.mDeviceModel.isNetworkConnected() && AppContext.sClient != null) {
					TranObject<String> o = new TranObject<String>(4);
					HeartbeatMsgInfo h = new HeartbeatMsgInfo();
					h.setType("3");
					h.setVersion("150508");
					h.setSignCurrent(flagStr);
					h.setSignParent("");
					h.setMarkCurrent("ZZCHAT0001");
					h.setPageid(AppContext.pageId);
					h.setFuid(appContext.getLoginUser().getUserEternalId());
					h.setAct("getserverstatuformobile");
					h.setDevicetype("3");

					// An empty back list for the current classify asks for all counters at once.
					// If classify is neither 2 nor 3, isfirstload, cumMap, ct and cv are all left
					// unset.
					if (AppContext.classify == 2 && AppContext.cocChatBack.size() == 0) {
						h.setIsfirstload("1");//首次拉取所有的统计计数
					} else if (AppContext.classify == 3 && AppContext.cocDwBack.size() == 0) {
						h.setIsfirstload("1");//首次拉取所有的统计计数
					} else {
						if (AppContext.classify == 2) {
							//cumMap为空时，由cocChatBack中每个guid对应的最大qid生成
							if(AppContext.cocChatBack != null && AppContext.cumMap.size() == 0) {
								for (ChatOnlineCountMsgInfo info : AppContext.cocChatBack) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("guid",info.getGuid());
									map.put("qid", info.getMaxqid());
									AppContext.cumMap.add(map);
								}
								h.setIsfirstload("0");//不是首次拉取所有的统计计数
								h.setCumMap(AppContext.cumMap);//代替AppContext.cocChatBack
							} else {
								h.setIsfirstload("0");//不是首次拉取所有的统计计数
								h.setCumMap(AppContext.cumMap);//代替AppContext.cocChatBack
							}
						} else if (AppContext.classify == 3) {
							//cumMap为空时，由cocDwBack中每个guid对应的最大qid生成
							if(AppContext.cocDwBack != null && AppContext.cumMap.size() == 0) {
								for (ChatOnlineCountMsgInfo info : AppContext.cocDwBack) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("guid",info.getGuid());
									map.put("qid", info.getMaxqid());
									AppContext.cumMap.add(map);
								}
								h.setIsfirstload("0");//不是首次拉取所有的统计计数
								h.setCumMap(AppContext.cumMap);//代替AppContext.cocDwBack
							} else {
								h.setIsfirstload("0");//不是首次拉取所有的统计计数
								h.setCumMap(AppContext.cumMap);//代替AppContext.cocDwBack
							}
						}
					}

					h.setCl("1");// 频道列表
					h.setCoc("1");// 统计信息列表
					h.setCqv(AppContext.cqv);// 频道列表版本号
					h.setPrivateMaxSid(AppContext.SiMaxSid);//获得最大的标志，若有，说明有未读私聊
					h.setFs(AppContext.maxMessageSid);//系统消息
					h.setIgpcs("1");//非在线状态统计
					
					// The cv sent is the version saved for this classify, and getMessage compares
					// against it when deciding whether to replace the stored channel list.
					if (AppContext.classify == 2) {
						h.setCt("2");// 频道分类
						if(AppContext.cvMajor != null) {
							h.setCv(AppContext.cvMajor);// 频道列表机制的版本号
						}
					} else if (AppContext.classify == 3) {
						h.setCt("3");// 频道分类
						if(AppContext.cvDrawing != null) {
							h.setCv(AppContext.cvDrawing);// 频道列表机制的版本号
						}

					}
					// The heartbeat is serialised to XML and then wrapped by the encryption helper
					// as message type 3 with the same mark. It is sent inside a TranObject of type
					// 4.
					String mData = HeartbeatMsgInfo.writeXmlStr(h);
					// 加密协议
					String sendData = EncryptUtil
							.getEncryptMsgString(
									3,
									"ZZCHAT0001", mData);// Type 3
					o.setObject(sendData);// Type 4
					AppContext.sClient.sendMsg(o);

				}
			};
		}.start();
	}

	/**
	 * Runs the same query as the unfiltered case of getDrawBeanList but returns null, not an empty
	 * list, when findAll returns null or throws DbException.
	 */
	public List<ChatMsgInfo>  searchChatMsgInfos() {
		List<ChatMsgInfo> majorBeanListDb = null;
		try {
			majorBeanListDb = AppContext.myDbUtils.findAll(Selector
					.from(ChatMsgInfo.class).where("type", "=", "3")
					.and("closed", "=", "0"));

		} catch (DbException e) {
			e.printStackTrace();
		}
		return majorBeanListDb;
	}

	/**
	 * Only type-4 responses are handled. Both list arguments are mutated in place and must be
	 * non-null, because their sizes are logged at the end.
	 */
	public void getMessage(TranObject msg, List<ChatMsgInfo> majorBeanList, List<ChatMsgInfo> drawBeanList,
						   MyHandler mHandler) {
		if(msg != null) {
			SharePreferenceUtil appShareP = new SharePreferenceUtil(appContext,
					"saveUser");

			Object objMsg = msg.getObject();
			String objStr = (String) objMsg;
			InputStream inputStream = new ByteArrayInputStream(objStr.getBytes());
			switch (msg.getType()) {
			case 4:// 响应返回
				ResponMessage mResponMessage = ResponMessage.parseXml(inputStream);
				if (mResponMessage != null) {

					// Only the response to the latest heartbeat (sign equal to signCurrent) is
					// processed. Others are dropped without notifying the handler.
					if (appContext.getSignCurrent() != null
							&& appContext.getSignCurrent().equals(
											mResponMessage.getSignParent())) {

						String msgInfoStr = mResponMessage.getMsgStr();
						ChatParseMsgInfo chatParseMsgBean;
						try {
							// 解析msgInfoStr
							chatParseMsgBean = JSON.parseObject(msgInfoStr,
									ChatParseMsgInfo.class);
							List<ChatOnlineCountMsgInfo> osc = JSON
									.parseArray(chatParseMsgBean.getCoc(),
											ChatOnlineCountMsgInfo.class);
							// AppContext.coc is replaced only when the coc field parses to a list,
							// so a response without counters keeps the previous ones.
							if (osc != null) {
								AppContext.coc = JSON
										.parseArray(chatParseMsgBean.getCoc(),
												ChatOnlineCountMsgInfo.class);// 获取统计计数
							}
							String cvStr = chatParseMsgBean.getCv();// 有新版本来标志
							String ctStr = chatParseMsgBean.getCt();// 频道分类
							String osStr = chatParseMsgBean.getOs();// 当前登录用户信息
							String ovStr = chatParseMsgBean.getOv();// 服务器的版本号
							String cqvStr = chatParseMsgBean.getCqv();// 频道列表版本号
							LogUtil.d("接收的cqv:" + cqvStr + "-------------" +
							"频道分类中的聊天室队列信息的版本号cv="+cvStr);
							// The user info is touched only when ov is non-empty. An os of null,
							// "" or "null" clears AppContext.os, "empty" leaves it unchanged, and
							// any other value is parsed as OsUserInfo.
							if (ovStr != null && !ovStr.isEmpty()) {// 服务器的版本号
								if (osStr == null || osStr.isEmpty() || osStr.equals("null") || osStr.equals("empty")) { // 当前登录用户信息为空
									if (!"empty".equals(osStr)) {
										AppContext.os = null;
									}
								} else {
									AppContext.os = JSON.parseObject(osStr,
											OsUserInfo.class);
								}
								AppContext.ov = ovStr;
							}
							// A non-empty cv means the channel list changed. All stored rows of
							// type ct are deleted, the parsed list is retagged and saved, and cv
							// is kept in memory and in "chatVersion" preferences for the next
							// heartbeat. For any ct other than "2" or "3", the parsed list is
							// discarded.
							if (cvStr != null && !cvStr.isEmpty()) {
								SharePreferenceUtil spu = new SharePreferenceUtil(
										appContext,
										"chatVersion");
								List<ChatMsgInfo> chatList = JSON.parseArray(chatParseMsgBean.getCl(),
										ChatMsgInfo.class);//解析出来的频道分类信息列表
								LogUtil.d("频道版本号改变之后的频道分类信息=" + chatParseMsgBean.getCl() + "--------解析的聊天室分类信息=" + chatList.size());
								if(ctStr != null && ctStr.equals("2")) {//专业频道
									AppContext.myDbUtils.delete(ChatMsgInfo.class,
											WhereBuilder.b("type", "=", "2"));
									for(ChatMsgInfo chatMsgBean : chatList) {
										chatMsgBean.setType("2");
									}
									AppContext.myDbUtils.saveAll(chatList);
									AppContext.cvMajor = cvStr;
									spu.setCvMajor(cvStr);
									List<ChatMsgInfo> newChatList = new ArrayList<ChatMsgInfo>();
									// Only open channels are kept, and only while AppContext.coc
									// is non-null. With coc null, the list ends up empty even
									// though the database was rewritten.
									for(ChatMsgInfo msgInfo: chatList) {
										if(msgInfo.getClosed().equals("0") && AppContext.coc != null) {
											for(ChatOnlineCountMsgInfo countInfo:AppContext.coc) {
												if(msgInfo.getGuid().equals(countInfo.getGuid())){
													msgInfo.setCount(countInfo.getCount());
													msgInfo.setChatquestioncount(countInfo.getChatquestioncount());
													msgInfo.setOwnchatquestioncount(countInfo.getOwnchatquestioncount());
													msgInfo.setUnreadmsgcount(countInfo.getUnreadmsgcount());
													msgInfo.setMaxqid(countInfo.getMaxqid());
												}
											}
											newChatList.add(msgInfo);
										}
									}
									// Clearing and refilling the list keeps the caller's reference
									// and lets it see the new contents.
									majorBeanList.clear();//清空或reset
									if(newChatList.size() == 0) {
										LogUtil.e("频道版本改变，专业频道被清空但是新版频道列表为空!!\n收到的消息:"+msgInfoStr);
									}
									majorBeanList.addAll(newChatList);
								} else if(ctStr != null && ctStr.equals("3")){//图纸频道
									AppContext.myDbUtils.delete(ChatMsgInfo.class,
											WhereBuilder.b("type", "=", "3"));
									for(ChatMsgInfo chatMsgBean : chatList) {
										chatMsgBean.setType("3");
									}
									AppContext.myDbUtils.saveAll(chatList);
									AppContext.cvDrawing = cvStr;
									spu.setCvDrawing(cvStr);

									List<ChatMsgInfo> newChatList = new ArrayList<ChatMsgInfo>();
									//按保存的省份筛选
									String provinceStr = appShareP.getProvince();
									// Applies the same province rule as getDrawBeanList. Drawing
									// channels copy only count, unread count and maxqid, not the
									// question counters.
									if(provinceStr != null && !provinceStr.equals("") && !provinceStr.equals("-100")) {
										for(ChatMsgInfo msgInfo: chatList) {
											if(msgInfo.getClosed().equals("0") && provinceStr.equals(msgInfo.getProvince_sid())
													&& AppContext.coc != null) {
												for(ChatOnlineCountMsgInfo countInfo:AppContext.coc) {
													if(msgInfo.getGuid().equals(countInfo.getGuid())){
														msgInfo.setCount(countInfo.getCount());
														msgInfo.setUnreadmsgcount(countInfo.getUnreadmsgcount());
														msgInfo.setMaxqid(countInfo.getMaxqid());
													}
												}
												newChatList.add(msgInfo);
											}
										}
									} else {
										for(ChatMsgInfo msgInfo: chatList) {
											if(msgInfo.getClosed().equals("0") && AppContext.coc != null) {
												for(ChatOnlineCountMsgInfo countInfo:AppContext.coc) {
													if(msgInfo.getGuid().equals(countInfo.getGuid())){
														msgInfo.setCount(countInfo.getCount());
														msgInfo.setUnreadmsgcount(countInfo.getUnreadmsgcount());
														msgInfo.setMaxqid(countInfo.getMaxqid());
													}
												}
												newChatList.add(msgInfo);
											}
										}
									}
									drawBeanList.clear();//清空或reset
									drawBeanList.addAll(newChatList);
								}

							} else {
								// With no new cv, the stored list stays as it is and only the
								// counters on entries already in the caller's lists are refreshed.
								if(ctStr != null && ctStr.equals("2")) {//专业频道
									if(majorBeanList != null) {
										if(AppContext.coc != null) {
											for(ChatMsgInfo info: majorBeanList) {

													for(ChatOnlineCountMsgInfo countInfo:AppContext.coc) {
														if(info.getGuid().equals(countInfo.getGuid())){
															info.setCount(countInfo.getCount());
															info.setChatquestioncount(countInfo.getChatquestioncount());
															info.setOwnchatquestioncount(countInfo.getOwnchatquestioncount());
															info.setUnreadmsgcount(countInfo.getUnreadmsgcount());
															info.setMaxqid(countInfo.getMaxqid());
														}
													}
											}
										}
									}
								} else if(ctStr != null && ctStr.equals("3")) {//图纸频道
									if(drawBeanList != null) {
										if(AppContext.coc != null) {
											for(ChatMsgInfo info: drawBeanList) {
												for(ChatOnlineCountMsgInfo countInfo:AppContext.coc) {
													if(info.getGuid().equals(countInfo.getGuid())){
														info.setCount(countInfo.getCount());
														info.setUnreadmsgcount(countInfo.getUnreadmsgcount());
														info.setMaxqid(countInfo.getMaxqid());
													}
												}
											}
										}
									}
								}
							}

							// The channel-list version is stored even when null, and the next
							// heartbeat sends it back through setCqv.
							AppContext.cqv = cqvStr;

						} catch (DbException e) {
							e.printStackTrace();
						}
						LogUtil.d("频道信息=" + majorBeanList.size()
								+ "-------专业信息=" + drawBeanList.size());
						// Message 0 is sent whenever the sign matched, including after a
						// DbException.
						mHandler.sendEmptyMessage(0);
					}
				}
			}
		}
	}

}
