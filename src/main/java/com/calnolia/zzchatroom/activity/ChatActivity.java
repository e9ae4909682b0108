/*
 * Shows the chat-room list screen with two tabs: one list for the "专业" rooms and one for the "审图"
 * rooms. Both lists come from ChatActivityModel, and the adapters are built over the same list
 * objects. Pushed MessageEvents go to the model together with both lists and mHandler, and the
 * handler redraws both lists. The region popup filters the draw list. Each search header slides
 * the page up before opening the search screen, and onResult slides it back. Tapping a room is
 * refused if the room's guid is on the limited-access list or the room is full. onCreate must find
 * views first, then load data, then build adapters, then attach listeners, because each step uses
 * fields the one before it sets.
 */
package com.calnolia.zzchatroom.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.ChatDrawAdapter;
import com.calnolia.zzchatroom.adapter.ChatMajorAdapter;
import com.calnolia.zzchatroom.adapter.ProvinceAdapter;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.interfaces.IHandler;
import com.calnolia.zzchatroom.interfaces.OnTabActivityResultListener;
import com.calnolia.zzchatroom.model.ChatActivityModel;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.DensityUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室主界面
 */
public class ChatActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		OnTabActivityResultListener {
	/**
	 * Each ListView gets a search header and a blank footer in findViewById, so adapter positions
	 * are one higher than indices in the bean lists.
	 */
	private ListView lvDrawMain, lvMajorMain, province_listview;
	private RelativeLayout main_relativelayout_header;
	/**
	 * Set to the header's bottom edge on each search click and reused by onResult, so the slide
	 * back covers the same distance as the slide up.
	 */
	private float y;
	// 专业/审图 选项卡
	private RadioButton main_head_major, main_head_draw;
	private RadioGroup head_chat_layout;
	private ChatMajorAdapter majorAdapter;
	private ChatDrawAdapter drawAdapter;
	private ProvinceAdapter provinceAdapter;
	// 底层放大镜搜索
	private LinearLayout ll_seach1, ll_seach2, ll_chatroom;// 放大镜
	private TextView right_left_text;
	private PopupWindow pop;
	/**
	 * Set by showPopuwind to the saved province, or "-100" when none is saved; it is passed to
	 * ProvinceAdapter as the current choice.
	 */
	private String sid = "";
	private SharePreferenceUtil util;
	/**
	 * Room picked by the most recent onItemClick; it is read for the guid, name and count checks.
	 */
	private ChatMsgInfo info = null;

	// 聊天室模块
	private ChatActivityModel mChatActivityModel;
	// 审图list
	private List<ChatMsgInfo> drawBeanList;
	// 专业list
	private List<ChatMsgInfo> majorBeanList;

	/**
	 * mHandler is handed to the model in onEventMainThread; on what 0 both adapters are notified,
	 * since either list may have been changed.
	 */
	private MyHandler mHandler = new MyHandler(new IHandler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 展示更新后的信息
			case 0:
				majorAdapter.notifyDataSetChanged();
				drawAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room_main_layout);
		mChatActivityModel = new ChatActivityModel((AppContext) getApplicationContext());
		findViewById();
		initData();
		initView();
		setOnListener();

	}

	/**
	 * 初始化列表数据与地区显示
	 */
	private void initData() {
		// The "saveUser" preferences are kept in util because showPopuwind later reads the saved
		// province from them again.
		util = new SharePreferenceUtil(ChatActivity.this, "saveUser");
		majorBeanList = mChatActivityModel.getMajorBeanList();
		drawBeanList = mChatActivityModel.getDrawBeanList(util);
		
		String sid = "";
		// 获取地区列表
		List<CountryArea> list = mChatActivityModel.getCountryAreas(util);
		// The label starts as "全部" and is replaced by the name of each area whose sid equals the
		// saved province, so the last match wins. For example, a saved province "12" and an area
		// with sid "12" shows that area's name. With no saved province, "-100" is matched instead.
		right_left_text.setText("全部");
		String popProvince = util.getProvince();
		if (popProvince == null || popProvince.isEmpty()) {
			sid = "-100";
		} else {
			sid = popProvince;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSid().equals(sid)) {
				right_left_text.setText(list.get(i).getName());
			}
		}
	}

	/** 创建按钮事件 */
	private void setOnListener() {
		lvMajorMain.setOnItemClickListener(this);
		lvDrawMain.setOnItemClickListener(this);
		head_chat_layout
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each tab switch sets AppContext.classify (2 or 3), clears
						// AppContext.cumMap and reloads rooms. The region label is shown only on
						// the draw tab because the region filter only touches drawBeanList.
						if (checkedId == main_head_major.getId()) {
							Log.i("切换选项卡", "专业");
							lvMajorMain.setVisibility(View.VISIBLE);
							lvDrawMain.setVisibility(View.GONE);
							AppContext.classify = 2;// 2专业 3审图
							AppContext.cumMap.clear();
							mChatActivityModel.getChatRooms();
							right_left_text.setVisibility(View.GONE);
						} else if (checkedId == main_head_draw.getId()) {
							Log.i("切换选项卡", "审图");
							lvDrawMain.setVisibility(View.VISIBLE);
							lvMajorMain.setVisibility(View.GONE);
							AppContext.classify = 3;// 2专业 3审图
							AppContext.cumMap.clear();
							mChatActivityModel.getChatRooms();
							right_left_text.setVisibility(View.VISIBLE);
						}
					}
				});

		ll_seach1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The chat area slides up by the header's height over 300 ms, and setFillAfter
				// keeps it there. The search screen is opened only when the animation ends. It is
				// started through the parent activity with request code 1000, so its result comes
				// back through onResult.
				y = main_relativelayout_header.getBottom();
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
						-y);
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Intent it = new Intent(ChatActivity.this,
								ChatSeachActivity.class);
						it.setFlags(0x00010000);
						Bundle bundle = new Bundle();
						// This header passes the major list; the second header passes the draw
						// list under "drawBeanList".
						bundle.putSerializable("majorBeanList",
								(Serializable) majorBeanList);
						it.putExtras(bundle);
						getParent().startActivityForResult(it, 1000);
						overridePendingTransition(R.anim.animationb,
								R.anim.animationa);
						ll_seach1.invalidate();

					}
				});
				ll_chatroom.startAnimation(animation);
			}
		});

		// Same slide-then-search flow as the first header, but for the draw list's header.
		ll_seach2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				y = main_relativelayout_header.getBottom();
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
						-y);
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Intent it = new Intent(ChatActivity.this,
								ChatSeachActivity.class);
						it.setFlags(0x00010000);
						Bundle bundle = new Bundle();
						bundle.putSerializable("drawBeanList",
								(Serializable) drawBeanList);
						it.putExtras(bundle);
						getParent().startActivityForResult(it, 1000);
						overridePendingTransition(R.anim.animationb,
								R.anim.animationa);
						ll_seach2.invalidate();
					}
				});
				ll_chatroom.startAnimation(animation);
			}
		});

		right_left_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPopuwind();
			}
		});

		/**
		 * 挂单按钮点击事件
		 */
		majorAdapter.setCallbackFrom(new ChatMajorAdapter.ChatCallBack() {

			@Override
			public void clickEverythingWithout(View view, ChatMsgInfo info) {
				Intent intent = new Intent(ChatActivity.this,
						EverythingWithoutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putSerializable("chatmsginfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
			}

			@Override
			public void clickEverythingWithoutMy(View view, ChatMsgInfo info) {
				Intent intent = new Intent(ChatActivity.this,
						EverythingWithoutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "0");
				bundle.putSerializable("chatmsginfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		/**
		 * listview长按事件
		 */
		lvMajorMain
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> adapterView, View view,
							int position, long l) {
						// Position 0 is the search header, so 1 is subtracted. Position 1 maps to
						// index 0. The header gives -1 and the footer gives majorBeanList.size();
						// both return false without opening the dialog.
						position -= 1;
						if (position < 0 || position >= majorBeanList.size()) {
							return false;
						}
						ChatMsgInfo info = majorBeanList.get(position);
						showEverythingWithoutDialog(view,info);
						return true;
					}
				});
	}

	/**
	 * 长按菜单
	 */
	private void showEverythingWithoutDialog(View v,final ChatMsgInfo info) {
		// The dialog is shown first, and then its window gets the animation and the alertdialog
		// layout. The two rows are wired by their ids inside that window.
		final AlertDialog dlg = new AlertDialog.Builder(ChatActivity.this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation);
		window.setContentView(R.layout.alertdialog);

		TextView tv_paizhao = (TextView) window.findViewById(R.id.tv_content1);
		tv_paizhao.setText("近期挂单");
		tv_paizhao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this,
						EverythingWithoutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "1");
				bundle.putSerializable("chatmsginfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
				dlg.cancel();
			}
		});

		// The second row is made visible here and opens the "my orders" view, type "0".
		LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
		ll_content2.setVisibility(View.VISIBLE);
		TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
		tv_content2.setText("我的挂单");
		tv_content2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this,
						EverythingWithoutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "0");
				bundle.putSerializable("chatmsginfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
				dlg.cancel();
			}
		});
	}

	/* 当前类正在交互中 */
	@Override
	protected void onResume() {
		super.onResume();
		// AppContext.isChat is true only between onResume and onPause, and the room list is
		// reloaded on every resume.
		AppContext.isChat = true;
		mChatActivityModel.getChatRooms();
	}

	/* 失去焦点 */
	@Override
	protected void onPause() {
		super.onPause();
		AppContext.isChat = false;
	}

	private void initView() {

		head_chat_layout.setVisibility(View.VISIBLE);
		main_head_major.setText("专业");
		// Padding is 15 dp on the sides and 5 dp top and bottom, converted to pixels for the
		// current screen.
		main_head_major.setPadding(DensityUtil.dip2px(this, 15), DensityUtil.dip2px(this, 5),DensityUtil.dip2px(this, 15),DensityUtil.dip2px(this, 5));
		main_head_draw.setText("审图");
		main_head_draw.setPadding(DensityUtil.dip2px(this, 15), DensityUtil.dip2px(this, 5),DensityUtil.dip2px(this, 15),DensityUtil.dip2px(this, 5));
	
		// The adapters wrap the same list objects held in the fields, so any later change to those
		// lists appears after notifyDataSetChanged.
		majorAdapter = new ChatMajorAdapter(this, majorBeanList);
		lvMajorMain.setAdapter(majorAdapter);
		drawAdapter = new ChatDrawAdapter(this, drawBeanList);
		lvDrawMain.setAdapter(drawAdapter);
	}

	private void findViewById() {

		main_relativelayout_header = (RelativeLayout) findViewById(R.id.chat_inclu_head);

		lvMajorMain = (ListView) findViewById(R.id.lvMajorMain);

		// Each ListView gets its own inflated header and footer because a view can have only one
		// parent. The search bars are then looked up inside each header rather than in the
		// activity layout.
		View header1 = LayoutInflater.from(this).inflate(
				R.layout.seach_top_layout, null);
		View footer1 = LayoutInflater.from(this).inflate(
				R.layout.blank_footerview, null);
		lvMajorMain.addHeaderView(header1);
		lvMajorMain.addFooterView(footer1);

		lvDrawMain = (ListView) findViewById(R.id.lvDrawMain);

		View header2 = LayoutInflater.from(this).inflate(
				R.layout.seach_top_layout, null);
		View footer2 = LayoutInflater.from(this).inflate(
				R.layout.blank_footerview, null);
		lvDrawMain.addHeaderView(header2);
		lvDrawMain.addFooterView(footer2);

		head_chat_layout = (RadioGroup) findViewById(R.id.head_topic_layout);
		main_head_major = (RadioButton) findViewById(R.id.main_head_unread_topic);
		main_head_draw = (RadioButton) findViewById(R.id.main_head_myqa);

		ll_seach1 = (LinearLayout) header1.findViewById(R.id.ll_seachview);
		ll_seach2 = (LinearLayout) header2.findViewById(R.id.ll_seachview);

		ll_chatroom = (LinearLayout) findViewById(R.id.ll_chatroom);

		right_left_text = (TextView) findViewById(R.id.right_left_text);
	}

	/** 拦截返回事件 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back on key-down sends the user to the home screen instead of finishing this
				// activity. On key-up the final expression also returns true without calling
				// super, so no part of a Back press reaches the framework.
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				setIntent.addCategory(Intent.CATEGORY_HOME);
				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setIntent);
				return true;
			}
		}
		// Only BACK is consumed here; every other key goes on to
		// super.dispatchKeyEvent.
		return keyCode == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}

	/**
	 * 展示PopupWindow
	 */
	private void showPopuwind() {
		// The popup is rebuilt on each open, so it always reflects the current area list and saved
		// province.
		View view = LayoutInflater.from(this).inflate(
				R.layout.popwin_province, null);
		province_listview = (ListView) view
				.findViewById(R.id.province_listview);
		// 获取地区列表
		List<CountryArea> list = mChatActivityModel.getCountryAreas(util);

		String popProvince = util.getProvince();
		if (popProvince == null || popProvince.isEmpty()) {
			sid = "-100";
		} else {
			sid = popProvince;
		}

		provinceAdapter = new ProvinceAdapter(ChatActivity.this, list, sid);
		province_listview.setAdapter(provinceAdapter);

		// 默认选中
		province_listview.setSelection(0);
		// The list scrolls to the last area whose sid matches the current one, or stays at 0 if
		// none matches.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSid().equals(sid)) {
				province_listview.setSelection(i);
			}
		}

		provinceAdapter
				.setCallbackFrom(new com.calnolia.zzchatroom.adapter.ProvinceAdapter.CallBack() {

					@Override
					public void clickFrom(View view, int num) {
						// After dismissing, the full room list is fetched again. A sid that is
						// null, "" or "-100" restores all rooms; any other sid keeps only the
						// rooms with that province_sid. For example, choosing "12" over rooms with
						// "12", "5" and "12" keeps two. If the fetch returns null, drawBeanList is
						// left as it was, but the label still changes.
						pop.dismiss();

						CountryArea countryArea = (CountryArea) provinceAdapter
								.getItem(num);

						List<ChatMsgInfo> infos = new ArrayList<ChatMsgInfo>();

						List<ChatMsgInfo> infos1 = mChatActivityModel.searchChatMsgInfos();

						if (!(countryArea.getSid() == null
								|| countryArea.getSid().equals("") || countryArea
								.getSid().equals("-100"))
								) {
							if (infos1 != null) {
								for (ChatMsgInfo blobNamePojo : infos1) {
									String sid = blobNamePojo
											.getProvince_sid();
									// Rooms whose province_sid is null never match, because equals
									// is called on the area's sid.
									if (countryArea.getSid().equals(sid)) {
										infos.add(blobNamePojo);
									}
								}
								drawBeanList.clear();
								drawBeanList.addAll(infos);
								drawAdapter.notifyDataSetChanged();
							}
							right_left_text.setText(countryArea.getName());

						} else {
							if (infos1 != null) {
								drawBeanList.clear();
								drawBeanList.addAll(infos1);
								drawAdapter.notifyDataSetChanged();
							}
							right_left_text.setText("全部");
						}

					}
				});

		pop = new PopupWindow(this);
		// An empty background, together with outside-touchable and focusable, lets a touch outside
		// the popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable()); 
		pop.setWidth(DensityUtil.dip2px(this, 150));
		// The height is in pixels: the draw list's bottom minus 50 dp. For example, a bottom of
		// 1600 px at density 3 gives 1600 - 150 = 1450 px.
		pop.setHeight(lvDrawMain.getBottom() - DensityUtil.dip2px(this, 50));

		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.PopupAnimation_province);
		pop.setFocusable(true);
		pop.setContentView(view);
		int x = 0;
		int y = DensityUtil.dip2px(this, 1);
		// The popup opens 1 dp below the region label, aligned to its left edge.
		pop.showAsDropDown(right_left_text, x, y);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are checked against the header offset: 0 is the header and size + 1 is the
		// footer, so both are ignored.
		if (main_head_major.isChecked()) {
			if (position < 1 || position > majorBeanList.size()) {
				return;
			}
			info = majorBeanList.get(position - 1);
			Log.i("CHATINFO", info + "");
		} else if (main_head_draw.isChecked()) {
			if (position < 1 || position > drawBeanList.size()) {
				return;
			}
			info = drawBeanList.get(position - 1);
		}

		boolean isStop = false;
		// If AppContext.os and its limited-access array exist, the room is blocked when its guid
		// matches any entry's guid.
		if (AppContext.os != null&& AppContext.os.getLimitedaccess() != null) {
			for (int i = 0; i < AppContext.os.getLimitedaccess().length; i++) {
				String guid = AppContext.os.getLimitedaccess()[i].getGuid();
				if (info.getGuid().equals(guid)) {
					isStop = true;
					break;
				}
			}
		}

		if (isStop) {
			Toast.makeText(ChatActivity.this,
						"您当前被禁止进入 <" + info.getName() + "> 频道", Toast.LENGTH_LONG).show();
		} else {
			String count = info.getCount();
			String maxCount = info.getMaxcount();
			
			// The count and maximum are strings parsed as integers, and entry needs count to be
			// strictly below the maximum. For example, 49 of 50 opens the room, while 50 of 50
			// shows the full-room toast.
			if (Integer.valueOf(count) < Integer.valueOf(maxCount)) {
				Intent intent = new Intent(ChatActivity.this,
							ChatAndTopicFragmentActivity.class);
				intent.putExtra("chatroomInfo", info);
				startActivity(intent);
				
			} else {
				ToastUtil.showShort("该频道在线人数已达到上限，请稍候进入。");
			}
		}
	}

	/** 推送的消息 */
	@Override
	public void onEventMainThread(MessageEvent msg) {
		// The model receives the event object, both shared lists and mHandler, which redraws both
		// lists on message 0.
		mChatActivityModel.getMessage(msg.getObject(), majorBeanList, drawBeanList, mHandler);
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// Only request 1000, the search screen, triggers the return slide from -y to 0 over 300
		// ms. This undoes the upward slide made by the last search click.
		if (requestCode == 1000) {
			// 执行动画
			TranslateAnimation animation = new TranslateAnimation(0, 0, -y, 0);
			animation.setDuration(300);
			animation.setFillAfter(true);
			ll_chatroom.startAnimation(animation);
		}
	}
}
