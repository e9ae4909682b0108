/*
 * Shows one user's profile and lets the viewer vote on their scores, add them as a friend or open
 * a chat. onCreate reads the extras and binds the views, then init picks one of three paths: an id
 * starting with a letter is a visitor, whose screen is filled locally; the viewer's own id calls
 * getMyInfo; any other id calls getFriendInfo. Each request is built as XML, encrypted and sent
 * through AppContext.sClient with its signature saved in strType. Replies return through
 * onEventMainThread into getMessage, which uses the isAddFriend, isTopOrDown and
 * isGettingFriendInfo flags to decide how to handle them. Vote and add replies are passed on to
 * myHandler, and onResume reads the local database to decide which buttons to show.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.AddFriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.MyInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.TopOrDownFriend;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 好友详细信息
 *
 */

public class FriendDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * In onClick the top_daoye and down_daoye views send SCORETYPE_SHU_YE, and the gongye pair
	 * sends SCORETYPE_GONG_YE.
	 */
	private TextView topdy; // 点赛德业
	private TextView downdy; // 踩赛德业
	private TextView topgy; // 点赛工业
	private TextView downgy; // 踩赛工业
	private TextView friend_back;// 返回图标

	// 个人信息
	private ImageView tvGender; // 性别（男｜女）
	private CustomShapeImageView ivHead; // 好友头像
	private LinearLayout friend_more; // 更多
	private TextView userName, tv_lv;
	private TextView daoye, gongye, shuye;
	private TextView tvQQ, tvAddress, tvSigner;
	private TextView respect_score, zz_score,business_score;
	private Button mSendMessageButton; // 发起聊天
	private View gongye_view;
	private View shuye_view;
	private Button add_friend;
	private LinearLayout ll_gongye,ll_shuye;

	/**
	 * Copied from friendId when the add button is tapped, then sent as the user id in addFriend.
	 */
	private String add_uid;
	/**
	 * Group chosen in MyWheelSelectActivity. It is sent with the add request and, after a
	 * successful reply, passed to UserActionService.
	 */
	private String groupId;
	private String friendId; // 此次点左的好友ID
	private String friendName; // 此次点左的好友名称
	private MyInfo friendInfo = null; // 好友信息
	private OwnInfo myInfo = null; // 自己的信息
	private AppContext appContext;
	/**
	 * Signature of the most recent request. getMessage ignores any reply whose signParent differs,
	 * so sending a new request makes replies to earlier ones be dropped.
	 */
	private String strType = "";
	private CustomDia progressDialog; // loading框
	/**
	 * getMessage checks these flags in order: isAddFriend first, then isTopOrDown, then
	 * isGettingFriendInfo. If none is set, the reply is parsed as OwnInfo.
	 */
	private int isAddFriend = 0;// 是否正在执行添加好友,1为正在添加,0为不处于添加状态
	private int isGettingFriendInfo = -1; // 是否处于请求好友详细状态，1为正请求详细信息，-1为不处于请求状态
	private int isTopOrDown = 0; // 是否正在执行顶踩,1为正在顶,-1为正在踩,0为不处于顶或踩状态
	/**
	 * Saved when a vote is sent, so the handler's success branch knows which score was voted.
	 */
	private int scoreType=0; //请求顶踩的积分标记
	public static final int SCORETYPE_GONG_YE=2; //工业积分
	public static final int SCORETYPE_SHU_YE=3; //术业积分

	private boolean fromChatroom = false; // 是否从聊天室聊天界面进入
	private boolean intentFlag = false; // 为true时点击发起聊天直接关闭本页面
	/**
	 * Number of type-0 FriendGroupBean rows whose user list contains friendId. It is computed in
	 * onResume and read by setView to decide whether QQ, address and the chat button are shown.
	 */
	private long count; // 相应的群组中此好友的数量
	/**
	 * Set when a viewer whose id starts with a letter opens a chat from here. onDestroy then asks
	 * the service to refresh a group.
	 */
	private boolean isVisitorHasSendMsg = false; // 游客是否给他人发消息

	/**
	 * Runs the follow-up for vote replies (what 2) and add replies (what 3) on the main thread.
	 * getMessage posts the decoded reply text as obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 2:
					// "0" means the viewer voted for themselves, "-1" means they already voted
					// today, and "1" means success. For any other value isTopOrDown stays set, so
					// onClick keeps ignoring vote taps.
					String topOrDownResult = (String) msg.obj;
					if (topOrDownResult.equalsIgnoreCase("0")) {
						Toast.makeText(getApplicationContext(), "您自己不可以给自己点赞(踩)", Toast.LENGTH_SHORT)
								.show();
						isTopOrDown = 0;
					} else if (topOrDownResult.equalsIgnoreCase("-1")) {
						Toast.makeText(getApplicationContext(), "您今天已经对其进行过顶或踩", Toast.LENGTH_SHORT)
								.show();
						isTopOrDown = 0;
					} else if (topOrDownResult.equals("1")) {
						if (isTopOrDown == 1) {
							Toast.makeText(getApplicationContext(), "点赞成功", Toast.LENGTH_SHORT).show();
							// Only up-votes made from the chat room post a system message. A
							// down-vote, or a scoreType outside the two constants, leaves topMsg
							// empty and nothing is posted.
							if(fromChatroom){
								String topMsg = "";
								switch(scoreType){
									case SCORETYPE_GONG_YE: // 工业
										topMsg = "【" + AppContext.loginUser.getUserShowName() + "】 对 【"+friendInfo.getNickname()+"】 功业点赞";
										break;
									case SCORETYPE_SHU_YE: // 术业
										topMsg = "【" + AppContext.loginUser.getUserShowName() + "】 对 【"+friendInfo.getNickname()+"】 术业点赞";
										break;
								}
								if (!topMsg.isEmpty())
									EventBus.getDefault().post(new ChatRoomFragment.SystemMsgEvent(topMsg));
							}
						}
						else if (isTopOrDown == -1) {
							Toast.makeText(getApplicationContext(), "踩成功", Toast.LENGTH_SHORT).show();
						}
						isTopOrDown = 0;
						// 重新获得好友积分情况
						getFriendInfo();
					}
					break;
				case 3:
					String addResult = msg.obj.toString();
					// The add reply is JSON with a boolean "status" and a text "msg". The msg is
					// shown whether or not the add succeeded.
					JSONObject obj = JSON.parseObject(addResult);
					boolean b = obj.getBoolean("status");
					String msgStr = obj.getString("msg");
					if(b) {
						// On success the service is started with an empty action and the chosen
						// groupId, and the add button is swapped for the chat button.
						Intent intent = new Intent(FriendDetailActivity.this, UserActionService.class);
						intent.setAction("");
						intent.putExtra("groupId", groupId);
						startService(intent);
						add_friend.setVisibility(View.GONE);
						mSendMessageButton.setVisibility(View.VISIBLE);
					}
					ToastUtil.showShort(msgStr);
				default:
					break;
			}
		}

		;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_detail_infomation);

		// The application object is expected to be an AppContext instance.
		appContext = (AppContext) getApplicationContext();
		// 获得所传进的参数
		friendId = getIntent().getStringExtra("friendId");
		friendName = getIntent().getStringExtra("friendname");
        // When true, the chat button only closes this screen.
        intentFlag = getIntent().getBooleanExtra("intentFlag", false);
		fromChatroom = getIntent().getBooleanExtra("fromchatroom", false);
		findViewById();
		setOnListener();
		// Views must be bound before listeners are set and before init, because init writes into
		// them.
		init();
	}

	@Override
	public void onEventMainThread(MessageEvent msg) {
		getMessage(msg.getObject());
	}

	private void init() {
		// The dialog is shown on every path. It is dismissed by getMessage after a type-4 reply,
		// by a failed network check, or at once for a visitor.
		progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING).cancelable(true)
				.contentText("正在获取好友详情,请稍后...").show();

		// 好友ID以字母开头时为游客
		Pattern p = Pattern.compile("[a-zA-Z]");
		// The first character decides visitor status: "a123" is treated as a visitor and "123" as
		// a registered user.
		Matcher m = p.matcher(friendId.substring(0, 1));
		if (!m.matches()) {
			try {
				// For the viewer's own id isGettingFriendInfo stays -1, so the reply is parsed as
				// OwnInfo.
				if (AppContext.loginUser.getUserEternalId() != null
						&& friendId.equals(AppContext.loginUser.getUserEternalId())) {
					// 查看自己的信息
					getMyInfo();
				} else {
					// 从好友头像界面跳入，非游客状态，网络请求获取好友信息
					getFriendInfo();
				}
			} catch (Exception e) {
				// Exceptions are only printed here, and the cancelable dialog stays on screen.
				System.out.println(e.getMessage());
			}
		} else {
			// 为游客状态，直接设置界面信息
			progressDialog.dismiss();
			// A visitor's profile needs no request: score rows are hidden, zeros are shown, and
			// chat is offered unless the id is the viewer's own.
			friend_more.setVisibility(View.GONE);
			userName.setText(friendName);
			tv_lv.setText("游客登录");
			daoye.setText("0");
			gongye.setText("0");
			shuye.setText("0");
			add_friend.setVisibility(View.GONE);
			ll_shuye.setVisibility(View.GONE);
			ll_gongye.setVisibility(View.GONE);
			shuye_view.setVisibility(View.GONE);
			gongye_view.setVisibility(View.GONE);
			if (friendId.equals(AppContext.loginUser.getUserEternalId())) {
				mSendMessageButton.setVisibility(View.GONE);
			} else {
				mSendMessageButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// 查询sql中FriendGroup表中相应的组内此好友数量
			count = AppContext.myDbUtils.count(Selector.from(FriendGroupBean.class)
					.where("type", "=", "0")
					.and("','|| userliststr || ','", "like", "%," + friendId + ",%"));

			// A local OwnInfo row whose uid equals friendId. If one exists, the add button is
			// hidden in the branch below.
			OwnInfo own = AppContext.myDbUtils.findFirst(Selector.from(OwnInfo.class).where("uid",
					"=", friendId));

			// 判断传入的好友ID是否以字母开头
			Pattern p = Pattern.compile("[a-zA-Z]");
			Matcher m = p.matcher(friendId.substring(0, 1));

			// 判断当前状态
			if (AppContext.isTourist && !friendId.equals(AppContext.loginUser.getUserEternalId())) {
				// 游客身份，点击他人头像进入该界面
				setView(count, friendId);
				mSendMessageButton.setVisibility(View.VISIBLE);
				add_friend.setVisibility(View.GONE);
			} else if (count > 0) {
				// 点击的好友是自己的好友
				add_friend.setVisibility(View.GONE);
				mSendMessageButton.setVisibility(View.VISIBLE);
			} else if (!m.matches() && !AppContext.isTourist) { // 点击的不为游客
				if (own != null || friendId.equals(AppContext.loginUser.getUserEternalId())){
					// 本地已有此用户信息或为自己ID，隐藏添加好友按钮
					add_friend.setVisibility(View.GONE);
					setViewOwn();
				}
				else {
					add_friend.setVisibility(View.VISIBLE);
					setView(count, friendId);
				}
				mSendMessageButton.setVisibility(View.GONE);
			} else {
				add_friend.setVisibility(View.GONE);
				mSendMessageButton.setVisibility(View.GONE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 游客给他人发过消息时，需要刷新一下该用户的群组
		if (isVisitorHasSendMsg) {
			FriendGroupBean friendGroupBean;
			try {
				// The refresh uses the sid of the first FriendGroupBean row found, if any row
				// exists.
				friendGroupBean = AppContext.myDbUtils.findFirst(FriendGroupBean.class);
				if (friendGroupBean != null) {
					// 获取群组信息
					Intent refreshIntent = new Intent(FriendDetailActivity.this, UserActionService.class);
					refreshIntent.setAction("");
					refreshIntent.putExtra("groupId", friendGroupBean.getSid());
					startService(refreshIntent);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	private void setOnListener() {
		topdy.setOnClickListener(this);
		downdy.setOnClickListener(this);
		topgy.setOnClickListener(this);
		downgy.setOnClickListener(this);
		mSendMessageButton.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		friend_more.setOnClickListener(this);
		friend_back.setOnClickListener(this);
		add_friend.setOnClickListener(this);
	}

	private void getFriendInfo() {
		// Runs only if the client is started and the network is up; otherwise the dialog is
		// dismissed with a toast. If sClient is null, nothing is sent and the dialog stays up.
		if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
			// Set before sending, so the reply is routed to MyInfo parsing.
			isGettingFriendInfo = 1;
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage msg = new RequestMessage();
				msg.setType("3");
				msg.setVersion("150508");
				// n falls in 10000000..109999999. Its MD5 in uppercase hex becomes the signature
				// that the reply must echo back as signParent.
				int n = 10000000 + (int) (Math.random() * 100000000);
				strType = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
				msg.setSignCurrent(strType);
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setPageId(AppContext.pageId);
				msg.setfUid(appContext.getLoginUser().getUserEternalId());
				msg.setAct("getuserinfo");
				msg.setDeviceType("3");
				msg.setCheckuid(friendId);
				// The request is serialized to XML and wrapped by EncryptUtil, then sent as a
				// type-3 TranObject. getMessage handles only type-4 replies.
				String str = RequestMessage.writeXmlStr(msg);
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			progressDialog.dismiss();
			ToastUtil.showShort("加载失败，请检查当前网络后重新进入");
		}
	}

	private void getMyInfo() {
		// Uses the same envelope as getFriendInfo with act "getowninfo" and the viewer's own id as
		// checkuid. It does not set isGettingFriendInfo.
		if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage msg = new RequestMessage();
				msg.setType("3");
				msg.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				strType = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
				msg.setSignCurrent(strType);
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setPageId(AppContext.pageId);
				msg.setfUid(AppContext.loginUser.getUserEternalId());
				msg.setAct("getowninfo");
				msg.setDeviceType("3");
				msg.setCheckuid(appContext.getLoginUser().getUserEternalId());
				String str = RequestMessage.writeXmlStr(msg);
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			progressDialog.dismiss();
			ToastUtil.showShort("加载失败，请检查当前网络后重新进入");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.friend_back:
				FriendDetailActivity.this.finish();
				break;

			case R.id.top_gongye:
				// Vote taps are ignored while isTopOrDown is nonzero, so only one vote request is
				// pending at a time.
				if (isTopOrDown == 0) {
					topOrDownFriend("1",SCORETYPE_GONG_YE,1);
				}
				break;

			case R.id.down_gongye:
				if (isTopOrDown == 0) {
					topOrDownFriend("-1",SCORETYPE_GONG_YE,-1);
				}
				break;

			case R.id.top_daoye:
				if (isTopOrDown == 0) {
					topOrDownFriend("1",SCORETYPE_SHU_YE,1);
				}
				break;

			case R.id.down_daoye:
				if (isTopOrDown == 0) {
					topOrDownFriend("-1",SCORETYPE_SHU_YE,-1);
				}
				break;

			case R.id.friend_more:
				// Opens the detail screen only after some profile has loaded. It passes myInfo
				// when viewing oneself and friendInfo otherwise.
				if (friendInfo != null || myInfo != null) {
					Intent intent = new Intent(FriendDetailActivity.this,
							FriendDetailMoreDataActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("friendId", friendId);
					if (friendId.equals(AppContext.loginUser.getUserEternalId())) {
						bundle.putSerializable("userinfo", myInfo);
					} else {
						bundle.putSerializable("userinfo", friendInfo);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;

			case R.id.bt_send_message:
                if (intentFlag) {
                    finish();
                } else {
                    // A chat needs either loaded friendInfo or a visitor id. The receiver is
                    // friendInfo's sid when available, otherwise the raw friendId. If neither
                    // condition holds, the profile request is retried.
                    if (friendInfo != null || friendId.substring(0, 1).matches("[a-zA-Z]")) {
                        Intent intent = new Intent(FriendDetailActivity.this,
                                SingleChatRoomActivityNew.class);
                        // 把参数传入intent
                        intent.putExtra("receiveId", friendInfo != null ? friendInfo.getSid() : friendId);
                        intent.putExtra("receiveName", friendInfo != null ? friendInfo.getNickname() : friendName);
                        intent.putExtra("activityName", "FriendDetailActivity");
                        startActivity(intent);
						Pattern p = Pattern.compile("[a-zA-Z]");
						// A login id that starts with a letter marks the viewer as a visitor,
						// which enables the group refresh in onDestroy.
						Matcher matcher = p.matcher(AppContext.loginUser.getUserEternalId().substring(0, 1));
                        if (matcher.matches()) {
                            isVisitorHasSendMsg = true;
                        }
                    } else {
                        Toast.makeText(FriendDetailActivity.this, "无法获取好友详情", Toast.LENGTH_SHORT)
                                .show();
                        getFriendInfo();
                    }
                }
                break;
			case R.id.add_friend:
				add_uid = friendId;
				Intent intent = new Intent(FriendDetailActivity.this,
						MyWheelSelectActivity.class);
				intent.putExtra("flag", "friends");
				// Request code 108 is not checked in onActivityResult. Any returned data that
				// carries a "result" extra starts the add.
				startActivityForResult(intent, 108);
				break;
			default:
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The "result" extra is the chosen group id. It must be stored before addFriend, which
		// sends it.
		if (data != null) {
			if (data.getStringExtra("result") != null) {
				groupId = data.getStringExtra("result");
				addFriend();
			}
		}
	}


	public void addFriend() {
		// Checks only isClientStart. It sets isAddFriend so the next matching reply goes to
		// handler case 3.
		if (appContext.isClientStart()) {
			isAddFriend = 1;
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				AddFriendBean msg = new AddFriendBean();
				msg.setType("3");
				msg.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(
						Locale.CHINESE));
				strType = msg.getSignCurrent();
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setPageid(AppContext.pageId);
				msg.setFuid(appContext.getLoginUser().getUserEternalId());
				msg.setDevicetype("3");
				msg.setAct("addfriend");
				msg.setGroupsid(groupId);
				msg.setUserid(add_uid);
				String str = msg.writeAddFriendXml(msg);
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}
	}

	// 设置信息
	public void setView(long count, String friendId) {
		// With no friendInfo, the screen shows placeholder zeros. The count and friendId
		// parameters shadow the fields of the same names.
		if (friendInfo != null) {

			// 头像
			if (friendInfo.getHeadicon() != null) {
				String headIcon = friendInfo.getHeadicon();
				AppContext.setHeadImage(ivHead, headIcon, this);
			}

			if (!TextUtils.isEmpty(friendInfo.getNickname())) {
				userName.setText(friendInfo.getNickname());
			}

			// 性别
			if (friendInfo.getSex() != null && friendInfo.getSex().equals("0")) {
				tvGender.setBackgroundResource(R.drawable.ic_sex_boy);
			} else if (friendInfo.getSex() != null && friendInfo.getSex().equals("1")) {
				tvGender.setBackgroundResource(R.drawable.ic_sex_girl);
			} else {
				tvGender.setBackgroundResource(R.drawable.ic_sex_boy);
			}

			if (!TextUtils.isEmpty(friendInfo.getLevel())) {
				tv_lv.setText(friendInfo.getLevel());
			} else {
				tv_lv.setText("");
			}

			respect_score.setText(!TextUtils.isEmpty(friendInfo.getRespect_work_score()) ? friendInfo.getRespect_work_score() : "0");

			// 赛德积分
			daoye.setText(!TextUtils.isEmpty(friendInfo.getSys_score()) ? toString(friendInfo.getSys_score()) : "");

			// 工业积分
			gongye.setText(!TextUtils.isEmpty(friendInfo.getMerits_score()) ? subString(friendInfo
					.getMerits_score()) : "");

			// 术业积分
			shuye.setText(!TextUtils.isEmpty(friendInfo.getProfessional_score()) ? subString(friendInfo
					.getProfessional_score()) : "");

			//zz积分
			zz_score.setText(!TextUtils.isEmpty(friendInfo.getZz_score()) ? friendInfo.getZz_score() : "0");

			//经营积分
			business_score.setText(!TextUtils.isEmpty(friendInfo.getBusiness_score()) ? friendInfo.getBusiness_score() : "0");

			// QQ
			if (friendInfo.getIs_show_qq().equals("0") || (friendInfo.getIs_show_qq().equals("1") && count > 0) || friendId.equals(AppContext.loginUser.getUserEternalId())) {
				tvQQ.setText(!TextUtils.isEmpty(friendInfo.getQq()) ? friendInfo.getQq() : "");
			} else {
				tvQQ.setText(" ");
			}

			// 地址
			if (friendInfo.getIs_show_address().equals("0") || (friendInfo.getIs_show_address().equals("1") && count > 0) || friendId.equals(AppContext.loginUser.getUserEternalId())) {
				tvAddress.setText(!TextUtils.isEmpty(friendInfo.getAddress()) ? friendInfo
						.getAddress() : "");
			} else {
				tvAddress.setText(" ");
			}

			// 签名
			tvSigner.setText(!TextUtils.isEmpty(friendInfo.getSignature()) ? friendInfo
					.getSignature() : "");

			// 如果本好友与登录用户是同一用户组
			if (count > 0) {
				mSendMessageButton.setVisibility(View.VISIBLE);
			}
		} else {
			tv_lv.setText("游客登录");
			respect_score.setText("0");
			daoye.setText("0");
			gongye.setText("0");
			shuye.setText("0");
			zz_score.setText("0");
			business_score.setText("0");
		}
	}

	/**
	 * Fills the same views from OwnInfo, whose getters differ from MyInfo's, and shows the address
	 * and QQ with no visibility flags.
	 */
	private void setViewOwn() {
		if (myInfo != null) {

			if (myInfo.getHead_icon() != null) {
				AppContext.setHeadImage(ivHead, myInfo.getHead_icon(), this);
			}

			if (!TextUtils.isEmpty(myInfo.getUsername())) {
				userName.setText(myInfo.getUsername());
			}

			if (myInfo.getSex() != null && myInfo.getSex().equals("0")) {
				tvGender.setBackgroundResource(R.drawable.ic_sex_boy);
			} else if (myInfo.getSex() != null && myInfo.getSex().equals("1")) {
				tvGender.setBackgroundResource(R.drawable.ic_sex_girl);
			} else {
				tvGender.setBackgroundResource(R.drawable.ic_sex_boy);
			}

			// LV
			if (!TextUtils.isEmpty(myInfo.getUserlevel())) {
				tv_lv.setText(myInfo.getUserlevel());
			} else {
				tv_lv.setText("");
			}

			if (myInfo.getScore() != null) {
				// Converts scientific notation to plain digits: "1.5E+3" becomes "1500".
				if (myInfo.getScore().contains("E")) {
					BigDecimal bd = new BigDecimal(myInfo.getScore());
					zz_score
							.setText(!TextUtils.isEmpty(myInfo.getScore()) ? bd.toPlainString() : "");
				} else {
					zz_score.setText(!TextUtils.isEmpty(myInfo.getScore()) ? toString(myInfo.getScore())
							: "");
				}
			}

			respect_score.setText(!TextUtils.isEmpty(myInfo.getRespect_work_score()) ? myInfo.getRespect_work_score() : "0");

			// 赛德积分
			daoye.setText(!TextUtils.isEmpty(myInfo.getSys_score()) ? toString(myInfo.getSys_score())
					: "");

			// 工业积分
			gongye.setText(!TextUtils.isEmpty(myInfo.getMetris_score()) ? subString(myInfo
					.getMetris_score()) : "");

			// 术业积分
			shuye.setText(!TextUtils.isEmpty(myInfo.getProfessional_score()) ? subString(myInfo
					.getProfessional_score()) : "");



			// QQ
			tvQQ.setText(!TextUtils.isEmpty(myInfo.getQq()) ? myInfo.getQq() : "");

			// 地址
			tvAddress.setText(myInfo.getAdress());

			// 签名
			tvSigner.setText(!TextUtils.isEmpty(myInfo.getSignutre()) ? myInfo.getSignutre() : "");
		}
	}

	/**
	 * Truncates at the last dot without rounding, so "3.99" becomes "3". Callers test for empty
	 * first, because a null string would throw.
	 */
	private String subString(String str) {
		if (str.contains(".")) {
			int index = str.lastIndexOf(".");
			return str.substring(0, index);
		}
		return str;
	}

	/**
	 * Only the exact text "0.0" is normalized; "0.00" is returned unchanged.
	 */
	private String toString(String str) {
		if (str.equals("0.0")) {
			return "0";
		}
		return str;
	}

	/**
	 * Each cast must match the widget type declared in friend_detail_infomation.
	 */
	private void findViewById() {
		ll_shuye = (LinearLayout) findViewById(R.id.ll_shuye_score);
		ll_gongye = (LinearLayout) findViewById(R.id.ll_gongye_score);
		shuye_view = findViewById(R.id.shuye_view);
		gongye_view = findViewById(R.id.gongye_view);
		topdy = (TextView) findViewById(R.id.top_daoye);
		downdy = (TextView) findViewById(R.id.down_daoye);
		topgy = (TextView) findViewById(R.id.top_gongye);
		downgy = (TextView) findViewById(R.id.down_gongye);
		tvGender = (ImageView) findViewById(R.id.tv_gender);
		userName = (TextView) findViewById(R.id.tv_nickname);
		tv_lv = (TextView) findViewById(R.id.tv_lv);
		daoye = (TextView) findViewById(R.id.daoye);
		gongye = (TextView) findViewById(R.id.gongye);
		shuye = (TextView) findViewById(R.id.shuye);
		tvQQ = (TextView) findViewById(R.id.tv_qq);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvSigner = (TextView) findViewById(R.id.tv_signer);
		mSendMessageButton = (Button) findViewById(R.id.bt_send_message);
		ivHead = (CustomShapeImageView) findViewById(R.id.personal_icon);
		friend_more = (LinearLayout) findViewById(R.id.friend_more);
		friend_back = (TextView) findViewById(R.id.friend_back);
		add_friend = (Button) findViewById(R.id.add_friend);
		respect_score = (TextView) findViewById(R.id.tv_respect_score);
		zz_score = (TextView)findViewById(R.id.tv_zz_score);
		business_score = (TextView)findViewById(R.id.tv_business_score);
	}

	private void topOrDownFriend(String score,int scoreType,int topOrDown) {
		// If the network is down, only a toast is shown. If the client is not started, nothing
		// happens and isTopOrDown stays 0.
		if(!AppContext.mDeviceModel.isNetworkConnected()){
			ToastUtil.showShort("请检查当前网络连接");
		}
		else if(appContext.isClientStart()){
			// Direction and scoreType are recorded before sending, so handler case 2 can report
			// which vote succeeded.
			isTopOrDown = topOrDown;
			this.scoreType = scoreType;
			if(AppContext.sClient!=null) {
				TranObject<String> o = new TranObject<String>(3);
				TopOrDownFriend msg = new TopOrDownFriend();
				msg.setType("3");
				msg.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				strType = msg.getSignCurrent();
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setPageid(AppContext.pageId);
				msg.setFuid(appContext.getLoginUser().getUserEternalId());
				msg.setDevicetype("3");
				msg.setAct("setuserproperty");
				msg.setCheckuid(friendId);
				// The score is "1" for an up-vote and "-1" for a down-vote, as chosen in onClick.
				msg.setScore(score);
				msg.setScoreType(scoreType+"");
				String str = msg.writeTopOrDownFriendXml(msg);
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}
	}

	public void getMessage(TranObject msg){
		if(msg!=null){
			// The payload is assumed to be a String of XML.
			String str = (String) msg.getObject();
			InputStream inputStream = new ByteArrayInputStream(str.getBytes());
			switch (msg.getType()) {
				case 4:
					ResponMessage message = ResponMessage.parseXml(inputStream);
					if(message!=null){
						// Replies to any request except the latest are skipped. The loading dialog
						// below is still dismissed for every parsed type-4 reply.
						if(message.getSignParent().equals(strType)){
								String msgStr = message.getMsgStr();
								// The message body is decoded before any parsing or forwarding.
								msgStr = StrDecodeAndEncod.decodeTwo(msgStr);
								if (isAddFriend != 1) {
									if (isTopOrDown == 0) {
										InputStream stream = new ByteArrayInputStream(
												msgStr.getBytes());
										// For a profile reply, the flag is cleared and the first
										// parsed entry is used. An empty list leaves the view
										// unchanged.
										if (isGettingFriendInfo == 1) {
											isGettingFriendInfo = -1;
											ArrayList<MyInfo> myInfos = MyInfo
													.parseMyInfo(stream);
											if (myInfos.size() > 0) {
												friendInfo = myInfos.get(0);
												setView(count, friendId);
											}
										} else {
											// Reached when no flag is set, which is the path for
											// replies to getMyInfo.
											myInfo = OwnInfo
													.praser(msgStr);
											setViewOwn();
										}
									} else {
										// A vote reply is handed to handler case 2, which clears
										// isTopOrDown.
										Message.obtain(myHandler, 2, msgStr).sendToTarget();
									}
								} else {
									// The flag is cleared before the handler runs, so later
									// replies are routed by the other flags again.
									isAddFriend = 0;
									Message.obtain(myHandler, 3, msgStr).sendToTarget();
								}
							}
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
					}
					break;

				default:
					break;
			}
		}
	}
}
