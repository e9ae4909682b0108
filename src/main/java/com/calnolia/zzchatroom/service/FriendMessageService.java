package com.calnolia.zzchatroom.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * 好友消息服务 (started after login): keeps the friend (P2P) messages that the server delivers in
 * the "fm" part of its replies, {"<senderUid>":[P2P, ...]}, whichever screen is open. Each new
 * message is stored in P2pBean (whose highest sid is the sync point sent back as "fs", kept in
 * AppContext.maxMessageSid), the sender's conversation row in the message list (HistoryMessage,
 * msgType "1") gets the latest text and one more unread, and "newmessage" tells the message list
 * to reload.
 */
public class FriendMessageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/** EventBus delivers every socket frame here on a background thread. */
	public void onEventAsync(MessageEvent event) {
		TranObject<String> object = event.getObject();
		// Only type 4 frames with a body are read here.
		if (object == null || object.getType() != 4 || object.getObject() == null) {
			return;
		}
		ResponMessage message = ResponMessage.parseXml(new ByteArrayInputStream(object.getObject().getBytes()));
		// This text check skips replies without "fm" before any JSON parsing.
		if (message == null || message.getMsgStr() == null || !message.getMsgStr().contains("\"fm\"")) {
			return;
		}
		try {
			// Broadcast only when a new message was stored, so repeated replies do not reload the
			// list.
			if (saveFriendMessages(message.getMsgStr())) {
				sendBroadcast(new Intent("newmessage"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the messages of "fm" not stored yet; true when there was one. One reply at a time:
	 * replies are handled on EventBus's async threads and may carry the same messages.
	 */
	private synchronized boolean saveFriendMessages(String msgStr) throws DbException {
		String fm = JSON.parseObject(msgStr).getString("fm");
		// When "fm" is absent or not an object, e.g. an empty array, nothing is stored.
		if (fm == null || !fm.trim().startsWith("{")) {
			return false;
		}
		boolean added = false;
		JSONObject senders = JSON.parseObject(fm);
		for (Map.Entry<String, Object> entry : senders.entrySet()) {
			// Each sender's value is an array. Each element is parsed again as a P2pBean.
			List<String> items = JSON.parseArray(String.valueOf(entry.getValue()), String.class);
			if (items == null) {
				continue;
			}
			for (String item : items) {
				P2pBean bean = JSON.parseObject(item, P2pBean.class);
				// sid is the duplicate key. A message without a sid, or with one already stored,
				// is skipped, so a repeated reply adds no unread count.
				if (bean.getSid() == null || AppContext.myDbUtils.findFirst(
						Selector.from(P2pBean.class).where("sid", "=", bean.getSid())) != null) {
					continue;
				}
				AppContext.myDbUtils.save(bean);
				// The sync point only moves forward.
				updateMaxSid(bean.getSid());
				updateConversation(bean);
				added = true;
			}
		}
		return added;
	}

	private void updateMaxSid(String sid) {
		try {
			// Compared as numbers, so "10" beats "9". An unparsable or out-of-range sid leaves it
			// unchanged.
			if (AppContext.maxMessageSid == null || AppContext.maxMessageSid.isEmpty()
					|| Integer.valueOf(sid) > Integer.valueOf(AppContext.maxMessageSid)) {
				AppContext.maxMessageSid = sid;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/** The sender's row of the message list: latest text and date, one more unread. */
	private void updateConversation(P2pBean bean) throws DbException {
		String senderId = bean.getSenderid();
		// Each sender keeps one row. The old row is read for its unread count, then deleted and
		// written anew.
		HistoryMessage old = (HistoryMessage) AppContext.myDbUtils.findFirst(Selector
				.from(HistoryMessage.class).where("receiverId", "=", senderId).and("msgType", "=", "1"));
		int unread = 0;
		if (old != null) {
			try {
				// An unreadable count restarts at 0, so the new row shows 1.
				unread = Integer.valueOf(old.getUnReadCount());
			} catch (NumberFormatException e) {
				unread = 0;
			}
			AppContext.myDbUtils.delete(HistoryMessage.class,
					WhereBuilder.b("receiverId", "=", senderId).and("msgType", "=", "1"));
		}
		HistoryMessage history = new HistoryMessage();
		// The pair is stored as "senderId,ownId".
		history.setChatPersons(senderId + "," + AppContext.appContext.getLoginUser().getUserEternalId());
		history.setReceiverId(senderId);
		history.setReceiverName(bean.getSendername());
		history.setHeadIconName(bean.getHeadicon());
		history.setLastChatDate(bean.getCreatedate());
		history.setLastChatContent(getShowText(bean.getContent_mobile()));
		history.setUnReadCount(String.valueOf(unread + 1));
		history.setIsDisplay("1");
		history.setMsgType("1");
		AppContext.myDbUtils.save(history);
	}

	/** The text of a message's content_mobile markup, or a label for a picture, face or file. */
	static String getShowText(String content) {
		if (content == null) {
			return "";
		}
		// &lt; &gt; &quot; are decoded before stripping, so escaped tags are removed too. &amp; is
		// decoded after stripping, so "&amp;lt;" ends as the text "&lt;".
		content = content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
		String text = content.replaceAll("<[^>]*>", "").replace("&amp;", "&").trim();
		if (!text.isEmpty()) {
			return text;
		}
		// Labels only for markup with no text. A face is checked before a picture.
		if (content.contains("baiduface")) {
			return "[ 表情 ]";
		} else if (content.contains("<img")) {
			return "[ 图片 ]";
		} else if (content.contains("<file")) {
			return "[ 文件 ]";
		}
		return "[ 消息 ]";
	}
}
