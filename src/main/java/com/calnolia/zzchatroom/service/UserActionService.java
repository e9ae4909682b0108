/*
 * Runs user actions that begin from an intent action: paying or asking a question through a
 * dialog, opening a private chat, and refreshing one friend group. Each outgoing request is XML,
 * encrypted and sent through the shared AppContext.sClient. Before sending, its random signCurrent
 * is kept in a per-kind field. Replies arrive through EventBus on a background thread, and
 * getMessage routes each reply by comparing its signParent with those fields. It then passes
 * results to the main-thread handler under codes 1 to 5. In the question flow, the askquestion
 * reply sends requestaskcmd and starts a 30-second wait. A later civml command 8 or 9 ends that
 * wait.
 */
package com.calnolia.zzchatroom.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppManager;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.TopicQuestActivity;
import com.calnolia.zzchatroom.activity.TopicSiChatActivity;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.PayBean;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.TopicQuestRequest;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Works only as a started service. Dialog widgets, the current action and the pending request
 * signs live in fields, so they are shared between the start command, the dialog listeners, the
 * EventBus thread and the handler.
 */
public class UserActionService extends Service {
	public static final String ACTION_PAY = "pay";
	public static final String ACTION_PRIVCHAT = "privatechat";
	public static final String ACTION_ASKQUESTION = "askquestion";
	public static final String ACTION_REFRESHFRIENDLIST = "";
	/**
	 * Holds the action of the latest start command. The dialog's button listener reads it when
	 * clicked, so a newer start changes how an already open dialog behaves.
	 */
	private String action = "";
	/**
	 * Each sign field holds the signCurrent of the last request of its kind. getMessage clears it
	 * after handling a matching reply, so the same reply is handled once.
	 */
	private String checkExpertSign = "";
	private String paySign = "";
	private String askquestionSign = "";
	private String requestAskCmdSign = "";
	private String privatechatSign = "";
	private String refreshFriendListSign = "";//刷新好友列表
	/**
	 * The activity visible at start time; dialogs are inflated on it and its input-method service
	 * hides the keyboard.
	 */
	private Context context;
	private View btnLine;
	private TextView leftBtn;
	private TextView rightBtn;
	/**
	 * Rating text from the RatingBar, for example 3.5 stars gives "3.5"; "" or "0.0" counts as no
	 * rating during pay validation.
	 */
	private String rating = "";
	private Dialog dialog;
	private LinearLayout ratingLayout; //评价布局
	private CustomDia progressDialog;
	/**
	 * Set on each refresh start and read later by saveFriendList. If a second refresh starts
	 * before the first reply, that reply is saved under the newer group id.
	 */
	private String friendGroupId="";
	// 等待对方同意倒计时
	private int questionCountDown = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration is needed for onEventAsync to receive replies; onDestroy undoes it.
		EventBus.getDefault().register(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			// Context and the loading dialog are refreshed on every start so that they attach to
			// whichever activity is visible now.
			context = AppManager.getAppManager().currentVisibleActivity();
			progressDialog = new CustomDia(context,CustomDia.DiaType.LOADING).cancelable(false);
			action = intent.getAction();
			String userid = intent.getStringExtra("userid");
			String username = intent.getStringExtra("username");
			switch (action) {
			case ACTION_PRIVCHAT:
				// Private chat needs both extras; if either is missing or empty, the start is
				// ignored.
				if (userid != null && !userid.isEmpty()&&
						username != null && !username.isEmpty()) {
					dealPrivatechat(userid,username);
				}
				break;
			case ACTION_ASKQUESTION:
			// Pay and ask share one dialog; showQuestPayDialog switches its layout on the stored
			// action.
			case ACTION_PAY:
				if (userid != null && !userid.isEmpty()&&
						username != null && !username.isEmpty()) {
					showQuestPayDialog(userid, username);
				}
				break;
			case ACTION_REFRESHFRIENDLIST:
				// The group id is stored in the field as well as passed on, because the reply
				// handler saves friends under it.
				friendGroupId=intent.getStringExtra("groupId");
				if(friendGroupId!=null&&!friendGroupId.isEmpty()){
					getFriendList(friendGroupId);
				}
				break;
			default:
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**刷新好友列表
	 *
	 * @param fgid */
	private void getFriendList(String fgid) {
		// Sends nothing, and gives no message, unless the client is started, the network is up and
		// the socket client exists.
		if (((AppContext) getApplication()).isClientStart()&&AppContext.mDeviceModel.isNetworkConnected()&&AppContext.sClient!=null) {
			try {
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("utf-8", null);
				serializer.startTag(null, "zzSscmd");
				serializer.attribute(null, "type", "3");
				serializer.attribute(null, "version", "150508");
				// Math.random() * 1E08 truncates to 0..99999999, so n falls in
				// 10000000..109999999. Its upper-case MD5 becomes the signCurrent that getMessage
				// later compares with a reply's signParent.
				int n = 10000000 + (int) (Math.random() * 1E08);
				refreshFriendListSign=EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
				serializer.attribute(null, "signCurrent",refreshFriendListSign );
				serializer.attribute(null, "signParent", "");
				serializer.attribute(null, "markCurrent", "ZZCHAT0001");
				JSONObject json = new JSONObject();
				json.put("devicetype", "3");
				json.put("fuid", AppContext.loginUser.getUserEternalId());
				json.put("act", "getserverstatuformobile");
				json.put("pageid", AppContext.pageId);
				json.put("fg", "1");
				json.put("goc", "1");
				json.put("gu", "1");
				// gs carries the requested group id and gv the locally stored friend-group
				// version, which saveFriendList overwrites from the reply.
				json.put("gs", fgid);
				json.put("gv", new SharePreferenceUtil(this)
				.getFriendGroupVersion());
				json.put("mcs", AppContext.SiMaxSid);
				json.put("fs", AppContext.maxMessageSid);
				json.put("igpcs", "1");
				serializer.startTag(null, "d0");
				// The serializer escapes this text, so the replace below turns &lt; and &gt; back
				// into a literal CDATA section. It also turns single quotes into double quotes
				// across the whole document.
				serializer.text("<![CDATA[" + json.toString() + "]]>");
				serializer.endTag(null, "d0");
				serializer.endTag(null, "zzSscmd");
				serializer.endDocument();
				String content = writer.toString().replace("'", "\"")
				.replace("&lt;", "<").replace("&gt;", ">");
				TranObject<String> o12 = new TranObject<>(3);
				// Requests are encrypted with type 3 and mark ZZCHAT0001 and wrapped in a type-3
				// TranObject. Replies are only read when they come back as type 4.
				String encryptStr = EncryptUtil.getEncryptMsgString(
						3, "ZZCHAT0001", content);
				o12.setObject(encryptStr);
				AppContext.sClient.sendMsg(o12);
			} catch (Exception e) {
				// A failure is only printed. refreshFriendListSign may already hold the new sign
				// even though nothing was sent.
				e.printStackTrace();
			}
		}
	}

	private void showQuestPayDialog(String sid ,String name) {
		// Every opening restarts the wait at 30 seconds; handler case 4 counts it down.
		questionCountDown = 30;
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_questpay, null);
		dialog = new Dialog(context, R.style.loading_dialog);
		// The dialog cannot be cancelled by touch or back. The key listener below dismisses it
		// only while a requestaskcmd is pending; otherwise leftBtn is the way out.
		dialog.setCancelable(false);
		dialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(!dialog.isShowing()){
			dialog.show();
		}
		LinearLayout contentLayout = (LinearLayout) v
				.findViewById(R.id.contentLayout);
		LinearLayout scoreLayout = (LinearLayout) v
				.findViewById(R.id.scoreLayout);
		ratingLayout = (LinearLayout) v
				.findViewById(R.id.ratingLayout);
		LinearLayout commentLayout = (LinearLayout) v
				.findViewById(R.id.commentLayout);
		TextView title = (TextView) v.findViewById(R.id.title);
		btnLine = (View) v.findViewById(R.id.btnLine);
		final EditText content = (EditText) v.findViewById(R.id.content);
		final EditText score = (EditText) v.findViewById(R.id.score);
		leftBtn = (TextView) v.findViewById(R.id.leftBtn);
		rightBtn = (TextView) v.findViewById(R.id.rightBtn);
		TextView scoreName = (TextView) v.findViewById(R.id.scoreName);
		final EditText comment = (EditText) v.findViewById(R.id.comment);
		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
		switch (action) {
		case ACTION_PAY:
			contentLayout.setVisibility(View.GONE);
			// For pay, an expert check is sent; handler case 1 later shows or hides ratingLayout
			// from the reply. Until then ratingLayout keeps its layout default.
			checkExpert(sid);
			commentLayout.setVisibility(View.VISIBLE);
			// Input type 1 is InputType.TYPE_CLASS_TEXT, plain single-line text.
			comment.setInputType(1);
			title.setText("向[" + name + "]支付");
			scoreName.setText("金额：");
			break;
		case ACTION_ASKQUESTION:
			contentLayout.setVisibility(View.VISIBLE);
			scoreLayout.setVisibility(View.VISIBLE);
			ratingLayout.setVisibility(View.GONE);
			title.setText("向[" + name + "]提问");
			break;
		default:
			break;
		}
		//dialog页面的返回键监听
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(!requestAskCmdSign.isEmpty()){
						hideSoftInputView();
						dialog.dismiss();
						// Zeroing the countdown makes the next case-4 tick stop the timer instead
						// of re-posting.
						questionCountDown=0;
						requestAskCmdSign="";
					}
				}
				return false;
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppContext.mDeviceModel.isNetworkConnected())
					ToastUtil.showShort("请检查当前的网络连接");
				else {
					hideSoftInputView();
					if (action.equalsIgnoreCase(ACTION_PAY)) {
						boolean flag=true;
						// No rating is taken as nothing entered, both for an untouched bar and for
						// one set back to zero.
						if(rating.equals("") || rating.equals("0.0")){
							flag=false;
						}
						// Pay is rejected only when amount, comment and rating are all blank. The
						// message names the rating fields only when the expert rating section is
						// visible.
						if (comment.getText().toString().trim().equals("")
								&& score.getText().toString().trim().equals("")&&!flag) {
							if(ratingLayout.getVisibility()==View.GONE){
								ToastUtil.showShort("支付金额不能为空");
							}else{
								ToastUtil.showShort("支付金额、评价、评论至少填写一项");
							}
						} else {
							String scoreStr = score.getText().toString().trim();
							String commentStr = comment.getText().toString();
							if (!scoreStr.isEmpty()) {
								try {
									// Normalising through Float means "5" becomes "5.0" and
									// "1.234" stays "1.234". The decimal check below is 5 - 1 - 1
									// = 3 digits after the point, which is over 2 and rejected.
									scoreStr = ""
											+ Float.parseFloat(scoreStr);
								} catch (NumberFormatException e) {
									ToastUtil.showShort("请输入正确的支付金额！");
									return;
								}
								if (scoreStr.length() - 1
										- scoreStr.indexOf(".") > 2) {
									ToastUtil
									.showShort("金额小数点后不能超过两位小数！");
									return;
								} else if (scoreStr.equalsIgnoreCase("0.0")) {
									ToastUtil.showShort("金额不能小于等于0！");
									return;
								}
							} else if(ratingLayout.getVisibility()==View.GONE) {
								ToastUtil.showShort("支付金额不能为空！");
								return;
							}
							if (commentStr.length() > 0
									&& EmojiFilter.containsEmoji(commentStr)
									) {
								ToastUtil.showShort("评论不能包含特殊字符");
							} else if (commentStr.length() > 100) {
								ToastUtil.showShort("备注内容不能超过100字！");
							} else {
								// The raw comment is passed on; sendPayMsg encodes it.
								sendPayMsg(scoreStr, sid, commentStr, rating);
							}
						}
					} else if (action.equalsIgnoreCase(ACTION_ASKQUESTION)) {
						String contentStr = content.getText().toString();
						contentStr = EmojiFilter.filterEmoji(contentStr);
						if (contentStr.isEmpty()) {
							ToastUtil.showShort("问答名称不能为空！");
						}else if(contentStr.length() == 0) {
							ToastUtil.showShort("问答名称不能为空！");
						}else if(StrDecodeAndEncod.encode(contentStr).length() > 500){
							ToastUtil.showShort("问答名称不能超过500字！");
						} else {
							contentStr = StrDecodeAndEncod.encode(contentStr);
							String scoreStr = score.getText().toString().trim();
							// The question's points are optional and follow the same two-decimal
							// rule as the pay amount, but zero is allowed.
							if (!scoreStr.isEmpty()) {
								try {
									scoreStr = ""
											+ Float.parseFloat(scoreStr);
								} catch (NumberFormatException e) {
									ToastUtil.showShort("请输入正确的积分！");
									return;
								}
								if (scoreStr.length() - 1
										- scoreStr.indexOf(".") > 2) {
									ToastUtil
									.showShort("积分小数点后不能超过两位小数！");
									return;
								}
							}
							sendQuestMsg(contentStr, scoreStr, sid);
						}
					}
				}
			}
		});

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInputView();
				rating="";
				// Zeroing the countdown stops a running wait on its next tick.
				questionCountDown=0;
				dialog.dismiss();
			}
		});
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float ratinga,
					boolean fromUser) {
				rating = String.valueOf(ratinga);
			}
		});
	}

	private void dealPrivatechat(String userid,String username) {
		if (!AppContext.mDeviceModel.isNetworkConnected()) {
            ToastUtil.showShort("操作失败，请检查当前网络连接");
        }else{
        	try {
				// An existing type-2 history row for this user means a private chat already
				// exists, and its guid reopens it. Otherwise a privatechatcmd request is sent.
				HistoryMessage his=AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverId", "=", userid).and("msgType", "=", "2"));
				if(his==null){
					sendSiChat(userid);
				}else{
					Intent intent = new Intent();
					// NEW_TASK is required to start an activity from the service's application
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(getApplicationContext(),TopicSiChatActivity.class);
					intent.putExtra("sendid",userid);
					intent.putExtra("sendName",username);
					intent.putExtra("qguid", his.getGuid());
					startActivity(intent);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
        }
	}

	private void sendSiChat(String sendid) {
		if (((AppContext) getApplication()).isClientStart()) {
			// A started client with no socket object sends nothing and shows no message; only a
			// stopped client gets the toast.
			if (AppContext.sClient != null) {
				TranObject<String> o2 = new TranObject<>(3);
				PublicBean bean = new PublicBean();
				bean.setType("3");
				bean.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 1E08);
				bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				privatechatSign = bean.getSignCurrent();
				bean.setSignParent("");
				bean.setMarkCurrent("ZZCHAT0001");
				bean.setPageid(AppContext.pageId);
				bean.setFuid(AppContext.loginUser.getUserEternalId());
				bean.setDevicetype("3");
				bean.setAct("privatechatcmd");
				TopicQuestRequest request = new TopicQuestRequest();
				request.setCheckid(sendid);
				String str = TopicQuestRequest.writeXmlStr(
						bean, request,3);
				String encryptStr = EncryptUtil.getEncryptMsgString(
						3, "ZZCHAT0001", str);
				o2.setObject(encryptStr);
				AppContext.sClient.sendMsg(o2);
			}
		} else
			Toast.makeText(this, "网络断开连接", Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends the target uid in a getuserevaluationscore request. If the client is not ready,
	 * nothing is sent and ratingLayout keeps its default visibility.
	 */
	private void checkExpert(String uid) {
		if (((AppContext) getApplication()).isClientStart()&&AppContext.sClient!=null) {
			TranObject<String> o2 = new TranObject<>(3);
			PublicBean bean = new PublicBean();
			bean.setType("3");
			bean.setVersion("150508");
			int n = 10000000 + (int) (Math.random() * 1E08);
			bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
			checkExpertSign = bean.getSignCurrent();
			bean.setSignParent("");
			bean.setMarkCurrent("ZZCHAT0001");
			bean.setPageid(AppContext.pageId);
			bean.setFuid(AppContext.loginUser.getUserEternalId());
			bean.setDevicetype("3");
			bean.setAct("getuserevaluationscore");
			String str = PublicBean.makeXmlCheckExpert(bean, uid);
			String encryptStr = EncryptUtil.getEncryptMsgString(
					3, "ZZCHAT0001", str);
			o2.setObject(encryptStr);
			AppContext.sClient.sendMsg(o2);
		} 
	}

	private void sendPayMsg(String score, String uid, String comment,
			String rating) {
		if (((AppContext) getApplication()).isClientStart()) {
			if (AppContext.sClient != null) {
				// The loading dialog stays up until handler case 2 dismisses it on the pay reply.
				progressDialog.contentText("支付中……").show();
				TranObject<String> o2 = new TranObject<>(3);
				PublicBean pb = new PublicBean();
				pb.setType("3");
				pb.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 1E08);
				pb.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				paySign = pb.getSignCurrent();
				pb.setSignParent("");
				pb.setMarkCurrent("ZZCHAT0001");
				pb.setPageid(AppContext.pageId);
				pb.setFuid(AppContext.loginUser.getUserEternalId());
				pb.setDevicetype("3");
				pb.setAct("payscorewithevaluation");
				PayBean pay = new PayBean();
				pay.setScore(score);
				pay.setCheckuid(uid);
				pay.setComment(StrDecodeAndEncod.encode(comment));
				// When the rating section is shown but untouched, evaluation is sent as "0".
				// Otherwise the rating string goes as is, including "" when the section is hidden.
				pay.setEvaluation((ratingLayout.getVisibility()==View.VISIBLE&&rating.isEmpty())?"0":rating);
				// The comment is already encoded by StrDecodeAndEncod, so ampersands escaped by
				// the XML writer are turned back to plain & before encryption.
				String str = PayBean.writeXmlStr(pb, pay).replace("&amp;", "&");
				String encryptStr = EncryptUtil.getEncryptMsgString(
						3, "ZZCHAT0001", str);
				o2.setObject(encryptStr);
				AppContext.sClient.sendMsg(o2);
			}
		} else
			ToastUtil.showShort("网络断开连接");
	}

	/**
	 * name arrives already encoded by the caller. The XML is written in mode 2 with the single
	 * target uid as touidlist, and is also un-escaped for &amp;.
	 */
	private void sendQuestMsg(String name, String score,String uid) {
		if (((AppContext) getApplication()).isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> o2 = new TranObject<>(3);
				PublicBean bean = new PublicBean();
				bean.setType("3");
				bean.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 1E08);
				bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				askquestionSign = bean.getSignCurrent();
				LogUtil.d("askquestionSign="+askquestionSign);
				bean.setSignParent("");
				bean.setMarkCurrent("ZZCHAT0001");
				bean.setPageid(AppContext.pageId);
				bean.setFuid(AppContext.loginUser.getUserEternalId());
				bean.setDevicetype("3");
				bean.setAct("askquestion");
				TopicQuestRequest request = new TopicQuestRequest();
				request.setTouidlist(uid);
				request.setQuestion(name);
				request.setScore(score);
				request.setVersion("1");
				String str = TopicQuestRequest.writeXmlStr(bean,request,2);
				str=str.replace("&amp;", "&");
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o2.setObject(encryptStr);
				AppContext.sClient.sendMsg(o2);
			}
		} else
			ToastUtil.showShort("网络断开连接");
	}

	private void requestAsk(String checkid,String guid) {
		if (((AppContext) getApplication()).isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> o2 = new TranObject<>(3);
				PublicBean bean = new PublicBean();
				bean.setType("3");
				bean.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 1E08);
				bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				// A non-empty requestAskCmdSign arms civml handling in getMessage and lets the
				// back key close the dialog.
				requestAskCmdSign = bean.getSignCurrent();
				LogUtil.d("requestAskCmdSign"+requestAskCmdSign);
				bean.setSignParent("");
				bean.setMarkCurrent("ZZCHAT0001");
				bean.setPageid(AppContext.pageId);
				bean.setFuid(AppContext.loginUser.getUserEternalId());
				bean.setDevicetype("3");
				bean.setAct("requestaskcmd");
				TopicQuestRequest request = new TopicQuestRequest();
				request.setCheckid(checkid);
				request.setGuid(guid);
				String str = TopicQuestRequest.writeXmlStr(bean,request,3);
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o2.setObject(encryptStr);
				AppContext.sClient.sendMsg(o2);
			}
		} else
			ToastUtil.showShort("网络断开连接");
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * greenrobot EventBus runs onEventAsync on a background thread, so all widget work is handed
	 * to the handler. Only JSONException is caught here.
	 */
	public void onEventAsync(MessageEvent event) {
		try {
			getMessage(event.getObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getMessage(TranObject<String> object) throws JSONException {
		if (object == null) {
			return;
		}
		// Only type-4 objects are replies; all others are ignored.
		if (object.getType() == 4) {
			String str = object.getObject();
			InputStream inputStream = new ByteArrayInputStream(str.getBytes());
			ResponMessage responMessage = ResponMessage.parseXml(inputStream);
			String signParent = responMessage.getSignParent();
			String msgStr = responMessage.getMsgStr();
			// A reply with no message body is dropped before any sign is compared or cleared.
			if (msgStr == null || msgStr.equals(""))
				return;
			if (checkExpertSign != null
					&& checkExpertSign.equalsIgnoreCase(signParent)) {
				JSONObject ojb = JSON.parseObject(responMessage.getMsgStr());
				String ispro = ojb.get("isPro").toString();
				// isPro goes to handler case 1, which sets ratingLayout visibility on the main
				// thread.
				Message.obtain(handler, 1, ispro).sendToTarget();
				checkExpertSign = "";
			}
			if (paySign != null && paySign.equalsIgnoreCase(signParent)) {
				
				Message.obtain(handler, 2, msgStr).sendToTarget();
				paySign = "";
			}
			if (askquestionSign != null && askquestionSign.equalsIgnoreCase(signParent)) {
				Message.obtain(handler, 3, msgStr).sendToTarget();
				askquestionSign = "";
			}
			if (privatechatSign != null && !privatechatSign.isEmpty()) {
			}

			// Unlike the other branches, this one does not compare signParent. While a request-ask
			// is pending, any reply whose text contains civml is parsed.
			if (requestAskCmdSign != null && !requestAskCmdSign.isEmpty()) {
				if(!msgStr.contains("civml"))
					return;
				ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr,ChatParseMsgInfo.class);
				String civml= chatParseMsgBean.getCivml();
				// For each command of type 8 (accepted) or 9 (refused), a what-5 message is sent
				// and the sign is cleared. Later entries in the same array are still checked.
				if (civml != null&&civml.length()>5) {
					List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml, TopicQuestConfirmAndCancel.class);
					for (int i = 0; i < quest.size(); i++) {
						if (quest.get(i).getCommandtype().equalsIgnoreCase("8")
								|| quest.get(i).getCommandtype().equalsIgnoreCase("9")) {
							Message.obtain(handler, 5,
									quest.get(i)).sendToTarget();
							requestAskCmdSign="";
						}
					}
				}
			}
			// The friend refresh sign is never cleared, so any later reply with the same
			// signParent is saved again.
			if (refreshFriendListSign != null && refreshFriendListSign.equalsIgnoreCase(signParent)) {
				saveFriendList(msgStr);
			}
		}
	}

	/**保存并刷新好友列表
	 *
	 * @param msgStr  结果json */
	private void saveFriendList(String msgStr) {
		JSONObject jsonObject=null;
		//好友分组
		try {
			// Friend groups are replaced wholesale: all stored rows are deleted, then the parsed
			// list is saved.
			jsonObject = (JSONObject) JSON.parse(msgStr);
			String fg = jsonObject.getString("fg");
			if (fg != null) {
				List<FriendGroupBean> fgList = JSON.parseArray(fg, FriendGroupBean.class);
				AppContext.myDbUtils.deleteAll(FriendGroupBean.class);
				AppContext.myDbUtils.saveAll(fgList);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("好友分组数据更新失败");
		}
		// Only a failed parse ends the method here. A failure while saving groups still lets the
		// version and friend steps run.
		if (jsonObject == null) {
			return;
		}

		//好友分组版本号
		String gv = jsonObject.getString("gv");
		if (gv != null) {
			LogUtil.i("好友分组版本号" + gv);
			// A gv that is present but empty ends the method before friends are saved; a missing
			// gv does not.
			if (gv.equals(""))
				return;
			new SharePreferenceUtil(this).setFriendGroupVersion(gv);
		}

		//好友列表
		try {
			String gu = jsonObject.getString("gu");
			if (gu != null&&!gu.isEmpty()) {
				LogUtil.d("所有好友" + gu);
				List<FriendBean> tFriendList = JSON.parseArray(jsonObject.getString("gu"),
						FriendBean.class);
				if (tFriendList != null) {
					for (FriendBean friendBean : tFriendList) {
						String uid = friendBean.getUid();
						HistoryMessage his = null;
						try {
							// Each friend gets the last content of its type-1 history row, if one
							// exists, before saving.
							his = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverId", "=", uid).and("msgType", "=", "1"));
						} catch (DbException e) {
							e.printStackTrace();
						}
						if (his != null) {
							friendBean.setLastChatMessage(his.getLastChatContent());
						}
					}
					// The group's old friend rows are deleted and the new ones tagged with
					// friendGroupId, so only this group is replaced.
					AppContext.myDbUtils.delete(FriendBean.class,WhereBuilder.b("groupid", "=", friendGroupId));
					for(FriendBean bean : tFriendList){
						bean.setGroupid(friendGroupId);
					}
					AppContext.myDbUtils.saveAll(tFriendList);
					//更新当前分组的好友个数和uid串（uid1,uid2,...）
					SqlInfo sqlInfo = new SqlInfo("select group_concat(uid,',') from FriendBean where groupid= ?", friendGroupId);
					Cursor cursor = AppContext.myDbUtils.execQuery(sqlInfo);
					if (cursor != null&& cursor.moveToFirst()) {
						String userListStr = cursor.getString(0);
						String size = String.valueOf(tFriendList.size());
						SqlInfo sqlInfo1 = new SqlInfo("update FriendGroupBean set userliststr=?,count=? where sid =?", userListStr, size, friendGroupId);
						AppContext.myDbUtils.execNonQuery(sqlInfo1);
					}
					// Subscribers get the group id and the list exactly as saved.
					EventBus.getDefault().post(new REFRESHFRIENDSEVENT(friendGroupId,tFriendList));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("好友数据保存失败");
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//根据是否为专家显示评价布局
				String isPro = msg.obj.toString();
				// ratingLayout is null if the expert reply arrives before any dialog was built.
				if(ratingLayout!=null){
					if (isPro.equals("1")) {
						ratingLayout.setVisibility(View.VISIBLE);
					} else {
						ratingLayout.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				String str = (String) msg.obj;
				JSONObject ojb = JSON.parseObject(str);
				progressDialog.dismiss();
				// State "1" closes the pay dialog and resets the rating. State "0" shows the
				// server's errorMsg and leaves the dialog open. Any other state only hides the
				// loading dialog.
				if (ojb.get("state").toString().equals("1")) {
					ToastUtil.showShort("支付成功");
					rating = "";
					if (dialog != null)
						dialog.dismiss();
				} else if (ojb.get("state").toString().equals("0")) {
					String errorMsg = ojb.get("errorMsg").toString();
					ToastUtil.showShort(errorMsg);
				}
				break;
			case 3:
				String str1 = (String) msg.obj;
				try {
					// A normal reply is a JSON array whose first object gives uid and guid for
					// requestaskcmd. A plain text reply such as score_not_enough fails to parse as
					// an array, which lands in the catch.
					JSONArray ojb1 = JSON.parseArray(str1);
					JSONObject o=ojb1.getJSONObject(0);
					String uid=o.getString("uid");
					String guid=o.getString("guid");
					if(!uid.isEmpty()&&!guid.isEmpty()){
						requestAsk(uid,guid);
					}
					// Hiding cancel and disabling send leave the back key and the countdown as the
					// only ways to close while waiting.
					leftBtn.setVisibility(View.GONE);
					btnLine.setVisibility(View.GONE);
					rightBtn.setEnabled(false);
					handler.sendEmptyMessage(4);
				} catch (JSONException e) {
					if (str1.equals("score_not_enough")) {
						ToastUtil.showShort("积分余额不足");
					}
				}
				break;
			case 4:
				// Each tick lowers the counter and re-posts after one second. From 30 the button
				// shows 29, 28 and so on, and about 30 seconds later the dialog closes.
				if(questionCountDown>0){
					questionCountDown--;
					if(rightBtn!=null)
						rightBtn.setText("等待对方同意("+questionCountDown+")秒");
					handler.sendEmptyMessageDelayed(4, 1000);
				}else{
					dialog.dismiss();
					questionCountDown=0;
					// Clearing the sign on timeout makes getMessage ignore a late accept or
					// refuse.
					requestAskCmdSign="";
				}
				break;
			case 5:
				TopicQuestConfirmAndCancel quest = (TopicQuestConfirmAndCancel) msg.obj;
				int comtype = Integer.parseInt(quest.getCommandtype());
				if (comtype == 8) {
					if(dialog!=null&&dialog.isShowing()){
						dialog.dismiss();
						dialog.cancel();
					}
					questionCountDown = 0;
					Intent intent = new Intent(getApplicationContext(),TopicQuestActivity.class);
					intent.putExtra("sendid",quest.getSendrid());
					intent.putExtra("sendName",quest.getSendername());
					// guid holds two parts split at the first comma: for example "12,abc" gives
					// qsid "12" and qguid "abc".
					intent.putExtra("qsid",quest.getGuid().substring(0,quest.getGuid().indexOf(",")));
					intent.putExtra("qname",StrDecodeAndEncod.decode(quest.getRemark()));
					intent.putExtra("qguid",quest.getGuid().substring(quest.getGuid().indexOf(",")+1,quest.getGuid().length()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} else if (comtype == 9) {
					if(dialog!=null&&dialog.isShowing()){
						dialog.dismiss();
						dialog.cancel();
					}
					questionCountDown=0;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Needs a dialog to have been built, because it takes the window token from rightBtn and the
	 * service from context.
	 */
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(rightBtn.getWindowToken(), 0);

	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	/**
	 * EventBus payload posted after a friend group's members are saved, carrying the group id and
	 * the saved list.
	 */
	public static class REFRESHFRIENDSEVENT{
		public String groupId;
		public List<FriendBean> friendBeans;
		public REFRESHFRIENDSEVENT(String groupId, List<FriendBean> friendBeans) {
			this.groupId = groupId;
			this.friendBeans = friendBeans;
		}
	}
}
