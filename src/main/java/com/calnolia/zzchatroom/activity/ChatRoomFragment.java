/*
 * Runs one chat room screen. It asks for the room's history through the Client output thread from
 * AppContext, and it reads replies that arrive by the "com.calnolia.message" broadcast. Those
 * replies become ZZChatMsgRespon rows for ChatMsgAdapter. It also sends text, emoji, image and
 * file messages. Every outgoing request carries a fresh random sign token, and getMessage routes
 * each reply by comparing its signParent with the tokens held in flagStr, loadMore,
 * sendMenushowtypeFlag and msgArrays. Local sends appear at once as pending rows, which are later
 * confirmed, marked timed out after 20 seconds, or resent. Attachments upload one at a time
 * through UploadUtil before their message is sent, and all UI changes from background work pass
 * through the MyHandler and imgHandler message codes.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.ChatMsgAdapter;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.ContentEveryInfo;
import com.calnolia.zzchatroom.bean.ContentMobileInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.NewZZChatMessageBan;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SendMenuTypeInfo;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBan;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.imagezoom.PhotoView;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.Common;
import com.calnolia.zzchatroom.util.DialogUtil;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.FileUtils;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.widget.HorizontalListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lifecycle order matters here. onCreateView binds views, runs init and sends the first history
 * request. onStart registers MsgReceiver, and onDestroy unregisters it and shuts down the
 * executor. Between those points, getMessage feeds the list through mHandler.
 */
public class ChatRoomFragment extends Fragment implements OnClickListener {

	/**
	 * Shared first layer of the TransitionDrawable built in fadeInDisplay, so each loaded bitmap
	 * fades in from an empty frame.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);
	private AppContext appContext;
	private View view;
	ListView mListView;
	private LinearLayout progressbar;
	private ImageButton bt_add, image_face;
	private Button bt_send;
	private EditText et_msg;
	/**
	 * Bound to mListView over mDataArrays. Several paths call setAdapter again with this same
	 * adapter to reset the list before restoring a saved scroll position.
	 */
	public ChatMsgAdapter mAdapter;
	// 数据集合
	public List<ZZChatMsgRespon> mDataArrays;
	/**
	 * Pending-send registry: each entry is a one-key map from a send's sign token to its row index
	 * in mDataArrays. MyHandler case 0 removes the entry when the server reply arrives; if it is
	 * still present 20 seconds after sending, the row is flagged as timed out. A resend stores
	 * position + 10000 as the index, e.g. row 3 becomes 10003, which tells case 0 to replace the
	 * row instead of updating it.
	 */
	private List<HashMap<String, Integer>> msgArrays = new ArrayList<HashMap<String, Integer>>();
	/**
	 * Receivers picked on this screen, shared with reAdapter and relistview. When non-empty, this
	 * list takes precedence over the activity's receiver list in sendMessage and sendFileMsg.
	 */
	public List<UserInfo> receiveUserList = new ArrayList<UserInfo>();
	// 是否是频道首次进入的标志变量
	public boolean isFirstEnter = true;
	/**
	 * Set to the newest instance in onCreateView and returned by getChatRoom.
	 */
	public static ChatRoomFragment chatRoom;
	/**
	 * Room descriptor read from the "chatroomInfo" argument in init; its guid tags every request
	 * and every local row.
	 */
	private ChatMsgInfo chatroomInfo;

	/**
	 * Created with the fragment and placed into the emoji_keyboard_fragment container by init;
	 * onClick, onResume and disabledWidget show or hide it.
	 */
	public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
	/**
	 * Cached pool for resends, preview downloads and menu queries; created in init and shut down
	 * in onDestroy.
	 */
	private ExecutorService executorService;
	/**
	 * Highest queue id known to be read in this room, as a decimal string; onPause recomputes it
	 * and writes it into the AppContext back lists.
	 */
	public String maxQid = "0";
	
	
	/*****附件********/
	private PopupWindow pop;	
	/**
	 * Attachment panel with camera, album and file entries. onClick keeps it and the emoji
	 * keyboard from showing at the same time.
	 */
	private LinearLayout mLlAffix;
	/**
	 * Zoomable view inside the preview popup; imgHandler draws the downloaded original into it.
	 */
	private PhotoView mPhotoView;
	private TextView mTvTakPicture;
	private TextView mIvAffixAlbum;
	private TextView mIvAffixFile;
	/**
	 * Path of the image to send. It is set to the camera output file before capture, or to the
	 * album pick in onActivityResult; sendFileMsg reads it for image rows instead of its own path
	 * argument.
	 */
	private String cameraImagePath;
	/**
	 * Obtained and configured at the end of init; used by the preview popup and imgHandler.
	 */
	private BitmapUtils bitmapUtils;
	/**
	 * Shown while an original image downloads in showPreview; both imgHandler branches dismiss it.
	 */
	private Dialog progressImgDialog;


    public LinearLayout getmLlAffix() {
        return mLlAffix;
    }

    /**
     * Main-thread receiver for the preview download. Code 0 carries the local "path" and the
     * remote "imgSrc": it shows the file in the popup and points the matching row at the local
     * copy, so later renders read from disk. Code 1 reports an image failure and closes both the
     * loading dialog and the popup.
     */
    @SuppressLint("HandlerLeak")
	private Handler imgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				String path = bundle.getString("path");
				String imgSrc = bundle.getString("imgSrc");
				if (progressImgDialog.isShowing()) {
					progressImgDialog.dismiss();
				}
				bitmapUtils.display(mPhotoView, path, new CustomBitmapLoadCallBack());
				// Only the first row whose image source equals imgSrc changes; both the full and
				// the thumbnail source become the local path.
				for (ZZChatMsgRespon respon : mDataArrays) {
					if (imgSrc.equals(respon.getContent_mobile().getImg_src())) {
						respon.getContent_mobile().setImg_src(path);
						respon.getContent_mobile().setImg_thumbsrc(path);
						// The first visible index and its top offset are saved before setAdapter,
						// which resets the scroll, and are restored right after so the list does
						// not jump.
						int firstVisiblePos = mListView.getFirstVisiblePosition();
						int y = 0;
						if (mListView.getChildAt(0) != null) {
							View view = mListView.getChildAt(0);
							y = view.getTop();
						}
						mListView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						mListView.setSelectionFromTop(firstVisiblePos,y);
						break;
					}
				}
				break;
			case 1:
				Toast.makeText(getActivity(), "图片异常", Toast.LENGTH_SHORT).show();
				if (progressImgDialog.isShowing()) {
					progressImgDialog.dismiss();
				}
				if (pop.isShowing()) {
					pop.dismiss();
				}
				break;
			}
		}
	};
	
	/**
	 * Sign token of the latest menushowtype query; getMessage matches it to reveal ll_content3.
	 */
	private String sendMenushowtypeFlag;
	/**
	 * Pull-to-refresh container; its listener in init restarts the watchdog and calls
	 * refreshContent.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Guid of the oldest row, sent as lastmsgguid so the server returns messages before it; empty
	 * when there is none.
	 */
	String maxGuid; // 刷新的msgid保证连续性
	/**
	 * Sign token of the latest first-history request. A reply that matches it is handled as a full
	 * room snapshot in getMessage. Because the field is static, all instances share it.
	 */
	private static String flagStr;
	/**
	 * Sign token of the latest pull-to-refresh request; replies matching it are prepended as older
	 * history.
	 */
	private static String loadMore;
	/**
	 * Seven-second watchdog for pull-to-refresh. If the spinner is still running when it fires,
	 * MyHandler case 7 stops it and shows a failure toast. It is cancelled when a page arrives or
	 * when no request can be made.
	 */
	private TimerTask task;
	private Timer timer;


	public static ChatRoomFragment getChatRoom() {
		return chatRoom;

	}

	// 获得频道最大队列guid
	public String getMaxQid() {
		// Collects confirmed rows, skipping rows flagged timed out and rows that still carry the
		// "-100" placeholder date set by sendMessage and sendFileMsg. It then returns the queue id
		// of the last remaining row. Example: rows with queue ids 5 and 6 plus one pending send
		// give "6"; with no qualifying rows the result is "0".
		List<ZZChatMsgRespon> list = new ArrayList<ZZChatMsgRespon>();
		for (int i = 0; i < mDataArrays.size(); i++) {
			ZZChatMsgRespon respon = mDataArrays.get(i);
			if (respon.getIsTimeout() != 1 && respon.getCreatedate() != "-100") {
				list.add(respon);
			}
		}
		if (list.size() > 0) {
			return list.get(list.size() - 1).getQueueId();
		}
		return "0";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores the shared permission snapshot before isForbidSpeak reads it below.
		if (savedInstanceState != null) {
			AppContext.os = (OsUserInfo) savedInstanceState.getSerializable("os");
		}
		view = inflater.inflate(R.layout.activity_chatroom, container, false);
		appContext = (AppContext) getActivity().getApplicationContext();
		// The order of these calls matters. Views must be bound before init wires listeners, and
		// init sets chatroomInfo, which isForbidSpeak and the history request read. Passing true
		// to isForbidSpeak applies the stored mute state at once.
		chatRoom = this;
		findViewById();
		init();
		isForbidSpeak(true, false);
		firstRequestGetHistoryMsg();
		return view;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves AppContext.os so a recreated fragment can restore it in onCreateView.
		outState.putSerializable("os", AppContext.os);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen returns, this room becomes AppContext's current guid, and the emoji
		// keyboard and attachment panel are closed.
		AppContext.guid = chatroomInfo.getGuid();
		keyboardFragment.hideEmojiKeyBoard();
		if (mLlAffix != null && mLlAffix.isShown()) {
			mLlAffix.setVisibility(View.GONE);
		}
	}

	private void init() {
		// Locks input and the activity's button until the first history reply arrives; MyHandler
		// case 3 unlocks them. The empty string leaves the text field untouched.
		if (getActivity() != null) {
			ChatAndTopicFragmentActivity ct = (ChatAndTopicFragmentActivity) getActivity();
			ct.btn.setEnabled(false);
		}
		disabledWidget("");
		executorService = Executors.newCachedThreadPool();
		Bundle mBundle = getArguments();
		// The arguments must carry a serializable ChatMsgInfo under "chatroomInfo"; every request
		// below reads its guid.
		chatroomInfo = (ChatMsgInfo) mBundle.getSerializable("chatroomInfo");
		mDataArrays = new ArrayList<ZZChatMsgRespon>();
		mAdapter = new ChatMsgAdapter(getActivity(), mDataArrays);
		mListView.setAdapter(mAdapter);
		// Puts the shared emoji keyboard into its container.
		getFragmentManager().beginTransaction()
				.replace(R.id.emoji_keyboard_fragment, keyboardFragment)
				.commit();
		keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
			@Override
			public void onEmojiClick(Emojicon v) {
				// Emoji clicks are refused while muted; otherwise the emoji becomes a server image
				// path and is sent as type 1.
				if (isNotSpeak) {
					Toast.makeText(getActivity(), "您已被禁言,发送失败", Toast.LENGTH_LONG)
							.show();
				} else {
					String facePath = sendFaceMsg(v);
					sendMessage(facePath, 1);
				}
			}

			@Override
			public void onDeleteButtonClick(View v) {
			}
		});

		et_msg.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		image_face.setOnClickListener(this);
		bt_send.setOnClickListener(this);
		mTvTakPicture.setOnClickListener(this);
		mIvAffixAlbum.setOnClickListener(this);
		mIvAffixFile.setOnClickListener(this);
		swipeRefreshLayout
				.setColorSchemeResources(R.color.swipe_blue,
						R.color.swipe_green, R.color.swipe_orange);

		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Each pull first cancels the previous timer and task, so only one
						// watchdog is ever pending.
						if (timer!=null) {
							timer.cancel();
						}
						if (task != null) {
							task.cancel();
						}
						task = new TimerTask() {
							@Override
							public void run() {
								if (swipeRefreshLayout.isRefreshing()) {
									Message message = Message.obtain();
									message.what = 7;
									mHandler.sendMessage(message);
								}

							}
						};
						// The timer is a daemon, so it does not keep the process alive. It posts
						// code 7 after 7000 ms only if the spinner is still showing, then the
						// history request goes out.
						timer = new Timer(true);
						timer.schedule(task, 7000);
						refreshContent();
					}
				});

		// Row gestures reported by ChatMsgAdapter: long press, resend, image tap, avatar menu,
		// pending-order menu, file tap and receiver selection.
		mAdapter.setCallbackFrom(new ChatMsgAdapter.CallBack() {

			@Override
			public void clickLong(View v, ZZChatMsgRespon entity) {
				showCopyDialog(v, entity);
			}

			// A resend runs MsgRunnable on the executor. Here, position is the row's index in
			// mDataArrays as reported by the adapter.
			@Override
			public void sendTimeout(View v, ZZChatMsgRespon data, int position) {
				// 再次发送消息msg
				executorService.execute(new MsgRunnable(data, position));
		
			}

            // Opens the full-screen preview for an image row.
            @Override
            public void showImage(View v, ZZChatMsgRespon entity, String imgPath) {
                showPreview(entity, imgPath);
            }

            // Builds a UserInfo from the row's sender fields and hands it to the activity's dialog
            // with mode 1.
            @Override
			public void showUserMenu(View v,ZZChatMsgRespon entity) {
				if (getActivity() != null) {
					ChatAndTopicFragmentActivity ct = (ChatAndTopicFragmentActivity) getActivity();
					UserInfo user = new UserInfo();
					user.setHeadicon(entity.getHeadicon());
					user.setUid(entity.getSenderId());
					user.setUsername(entity.getSenderName());
					ct.showCopyDialog(user,1);
				}
				
			}
			// Only the first entry of the row's question list is used, and rows without one do
			// nothing. The activity, not this fragment, launches EverythingChatActivity with
			// request code 2.
			@Override
			public void showEveryMenu(View v, ZZChatMsgRespon entity) {
				ContentEveryInfo[] infos = entity.getQuestionmodellist();
				if (infos!=null && infos.length>0) {
					ContentEveryInfo info = infos[0];
					EverythingWithoutInfo everyinfo = new EverythingWithoutInfo();
					everyinfo.setCreate_uid(info.getCreate_uid());
					everyinfo.setCreate_name(info.getCreate_username());
					everyinfo.setFinish_status(info.getFinish_status());
					everyinfo.setGuid(info.getGuid());
					everyinfo.setRewardscore(info.getRewardscore());
					everyinfo.setRewardstatus(info.getRewardstatus());
					everyinfo.setTitle(info.getTitle());
					everyinfo.setChatroom_guid(chatroomInfo.getGuid());
					Intent intent = new Intent(ChatRoomFragment.this.getActivity(), EverythingChatActivity.class);
					intent.putExtra("everyinfo", everyinfo);
					getActivity().startActivityForResult(intent, 2);
				}
			}

			/**
			 * 文件类型消息的点击事件
			 */
			@Override
			public void onClick(ZZChatMsgRespon entity) {
				// The sender's own file rows open the re-upload dialog; other users' file rows
				// open the download dialog.
				if (entity.getSenderId().equals(
						AppContext.appContext.getLoginUser().getUserEternalId())) {
					uploadFileShowDialog(entity);
				} else {
					downloadFile(entity);
				}
			}

			// Toggles the sender as the chosen receiver. If the sender is not yet chosen, the list
			// is cleared and the sender becomes its only entry; if already chosen, the sender is
			// removed. Both activity selection sets are cleared first, and the uid is then
			// mirrored into personAdapter's set when layoutPerson is visible, or seachAdapter's
			// set when it is gone, so at most one uid stays marked.
			@Override
			public void selectUser(View v, ZZChatMsgRespon entity) {
				ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
				activity.personAdapter.getPositionSet().clear();
				activity.seachAdapter.getPositionSet().clear();
				String uid = entity.getSenderId();
				String uname = entity.getSenderName();
				UserInfo info = new UserInfo();
				info.setUid(uid);
				info.setUsername(uname);
				// Membership is checked by uid, not by object identity.
				List<String> userids = new ArrayList<>();
				for (UserInfo userInfo : receiveUserList) {
					String userid = userInfo.getUid();
					userids.add(userid);
				}
				
				if (!userids.contains(uid)) {//添加
					receiveUserList.clear();
					receiveUserList.add(info);
					if (receiveUserList != null && receiveUserList.size()>0 && relistview.getVisibility()==View.GONE) {
						relistview.setVisibility(View.VISIBLE);
					}
					if (activity.layoutPerson.getVisibility()==View.VISIBLE ) {
						activity.personAdapter.getPositionSet().add(uid);
					}else if (activity.layoutPerson.getVisibility()==View.GONE ) {
						activity.seachAdapter.getPositionSet().add(uid);
					}
				}else {//移除
					for (Iterator it = receiveUserList.iterator(); it.hasNext();) 
					{
						UserInfo userInfo = (UserInfo) it.next();
						if (info.getUid().equals(userInfo.getUid())) 
						{
							it.remove();
						}
					}
					if(receiveUserList.size()<=0 && relistview.getVisibility()==View.VISIBLE){
						relistview.setVisibility(View.GONE);
					}
					if (activity.layoutPerson.getVisibility()==View.VISIBLE){
						activity.personAdapter.getPositionSet().remove(uid);
					}else if(activity.layoutPerson.getVisibility()==View.GONE ){
						activity.seachAdapter.getPositionSet().remove(uid);
					}
				}
				
				activity.personAdapter.notifyDataSetChanged();
				activity.seachAdapter.notifyDataSetChanged();
				reAdapter.notifyDataSetChanged();
			}
		});
		// Placeholders for loading and failure apply to every display call, including the preview.
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading500);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error500);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

    /**
     * Opens a full-screen popup with a zoomable image; tapping the image closes it. Sources that
     * begin with "file" are downloaded first: the sid is cut from between "sid=" and "&mode" (or
     * the end of the string), and SaveImgRunnable fetches the original. Example:
     * "filehandle.aspx?act=getimg&sid=AB12&mode=7" gives "AB12". All other sources are shown
     * directly from imgPath through bitmapUtils.
     */
    private void showPreview(ZZChatMsgRespon entity, String imgPath) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_preview, null);
        mPhotoView = (PhotoView) view.findViewById(R.id.img);
        mPhotoView.enable();
        pop = new PopupWindow(getActivity());
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation_double_click);
        pop.setFocusable(true);
        mPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        pop.setContentView(view);
        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
        String imgSrc = entity.getContent_mobile().getImg_src();
        String imgSid = "";
        // If "sid=" is missing, indexOf returns -1 and start becomes 3.
        if (imgSrc.startsWith("file")) {
            int start = imgSrc.indexOf("sid=")+4;
            int end = imgSrc.indexOf("&mode");
            if (end != -1) {
                imgSid = imgSrc.substring(start,end);
            }else {
                imgSid = imgSrc.substring(start);
            }
        }else {
            imgSid = entity.getContent_mobile().getImg_sid();
        }
        if (imgSrc.startsWith("file")) {
        	Log.e("要下载的图片原图地址", imgSrc);
            progressImgDialog = DialogUtil.createDataLoading(getActivity(), "下载图片中");
            progressImgDialog.show();
            String downloadPath = ToolUtils.createNewDownloadFile();
            // A sid of "-200" is not downloaded; imgHandler code 1 reports the failure and closes
            // the popup.
            if (imgSid.equals("-200")) {
                Message message = Message.obtain();
                message.what = 1;
                imgHandler.sendMessage(message);
            }else {
                executorService.execute(new SaveImgRunnable(downloadPath, imgSid,
                        imgSrc));
            }
        } else {
            bitmapUtils.display(mPhotoView, imgPath, new CustomBitmapLoadCallBack());
        }
    }


    /**
     * 生成附件对象
     */
    public AttachmentBean buildAttachment(String sourceId, String imageFilePath) {
    	// Builds the stored record for a server image from its sid, with fixed getimg and
    	// getsmallimg links. It downloads the original to imageFilePath on the calling thread and
    	// then measures the file. Width, height, an empty md5 and type, and the native path are
    	// filled only when measuring succeeds (result[0] != -1). Otherwise, and on any exception,
    	// imgHandler code 1 is posted and the bean is returned without a native path.
    	AttachmentBean attachmentBean = null;
    	try {
    		attachmentBean = new AttachmentBean();
    		attachmentBean.setSid(sourceId);
    		attachmentBean.setSrc("filehandle.aspx?act=getimg&sid=" + sourceId);
    		ToolUtils.downloadImage(attachmentBean.getSrc(), imageFilePath);
    		attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid=" + sourceId + "&mode=7&width=200");
    		int[] result = ToolUtils.getBitmapWidthHeight(imageFilePath);  // 获取宽高
    		if (result[0] != -1) {
                attachmentBean.setWidth(String.valueOf(result[0]));
                attachmentBean.setHeight(String.valueOf(result[1]));
                attachmentBean.setMd5("");
                attachmentBean.setType("");
                attachmentBean.setNativepath(imageFilePath);
            }else {
    			Message message = Message.obtain();
    			message.what = 1;
    			imgHandler.sendMessage(message);
    		}
    	} catch (Exception e) {
    		Message message = Message.obtain();
			message.what = 1;
			imgHandler.sendMessage(message);

        }
    	return attachmentBean;

    }

    /**
     * 渐变显示图片
     */
    private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
        // Cross-fades from TRANSPARENT_DRAWABLE to the bitmap over 500 ms.
        final TransitionDrawable transitionDrawable =
                new TransitionDrawable(new Drawable[]{
                        TRANSPARENT_DRAWABLE,
                        new BitmapDrawable(imageView.getResources(), bitmap)
                });
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(500);
    }

    /**
     * Replaces the default display with fadeInDisplay; onLoading is empty, so no progress is
     * drawn.
     */
    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

        @Override
        public void onLoadCompleted(final ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
            fadeInDisplay(container, bitmap);
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
        }
    }

	/**
	 * 重新发送超时的消息
	 */
	private void reSend(ZZChatMsgRespon data) {
		// Rebuilds the send request for an existing row, reusing its own sign token, message type
		// and receivers, so the reply matches the msgArrays entry that MsgRunnable relabelled.
		// Blank receiver fields fall back to id "0" and the label for everyone. Nothing is sent
		// unless the client is started.
		if (appContext.isClientStart()) {
			Client client = appContext.getClient();
			ClientOutputThread out = client.getClientOutputThread();
			// Transfer type 3, as with every send here; history requests use type 4, and
			// getMessage handles only type 4 replies.
			TranObject<String> o = new TranObject<String>(3);
			RequestMessage message = new RequestMessage();
			message.setType("3");
			message.setVersion("150508");
			message.setSignCurrent(data.getSignCurrent());
			message.setSignParent("");
			message.setMarkCurrent("ZZCHAT0001");
			message.setPageId(appContext.pageId);
			message.setfUid(appContext.getLoginUser().getUserEternalId());
			message.setAct("sendmsg");
			message.setDeviceType("3");
			message.setMsgType(data.getMsgType());
			message.setChatroomGuid(chatroomInfo.getGuid());
			message.setuName(appContext.getLoginUser().getUserShowName());
			ZZChatMessageBan chatBean = data.getContent_mobile();
			if (data.getReceiverName() != null
					&& !"".equals(data.getReceiverName())) {
				message.setReceiverName(data.getReceiverName());
			} else {
				message.setReceiverName("所有人");
			}
			if (data.getReceiverid() != null
					&& !"".equals(data.getReceiverid())) {
				message.setReceiverId(data.getReceiverid());
			} else {
				message.setReceiverId("0");
			}
			// The XML writer escapes markup, and these replacements turn the entities back into
			// plain characters before the body is wrapped again. &amp; is replaced last so escaped
			// entities are not decoded twice.
			String msgStr = ZZChatMessageBan.writeXmlStr(chatBean)
					.replace("&lt;", "<").replace("&quot;", "\"")
					.replace("&gt;", ">").replace("&#39;", "'")
					.replace("&apos;", "'").replace("&amp;", "&");
			message.setContent(msgStr);
			Log.e("发送的聊天消息体", msgStr);
			// Escaped slashes written as "\/" are turned back into "/" before encryption, as in
			// sendMsg and sendFileMsgToServer.
			String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
			String encryptStr = EncryptUtil.getEncryptMsgString(3,
					"ZZCHAT0001", str);
			o.setObject(encryptStr);
			out.setMsg(o);
		}
	}

	/**
	 * 点击显示接收人列表
	 */
	private void showPopuwind(ZZChatMsgRespon data) {
		// Shows who a row was sent to. Receiver ids that are null, empty, "0" or "[]" mean
		// everyone. Otherwise receiverName is split on commas and each name is wrapped in
		// brackets, so "Ann,Bo" shows two bracketed names. When the sender id equals the logged-in
		// user, a fixed self label replaces the sender name. Tapping anywhere closes the popup.
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.double_click_show_details, null);
		TextView send = (TextView) view.findViewById(R.id.send);
		String receiverUids = data.getReceiverid(); // ID1,ID2
		String receiverNames = data.getReceiverName(); // uname1,uname2
		String sendId = data.getSenderId();
		String sendName = data.getSenderName();
		StringBuilder str = null;
		String[] names = null;
		if (receiverUids == null || receiverUids.equals("0")
				|| receiverUids.isEmpty() || receiverUids.equals("")
				|| receiverUids.equals("[]")) {
			if (sendId
					.equals(AppContext.appContext.getLoginUser()
							.getUserEternalId())) {
				send.setText("【你】 对【所有人】 ");
			} else {
				send.setText("【" + sendName + "】 对【所有人】 ");
			}
		} else {
			names = receiverNames.split(",");
			str = new StringBuilder();
			if (names != null && names.length > 0) {
				for (int i = 0; i < names.length; i++) {
					str.append("【" + names[i] + "】 ");
				}
			}
			if (sendId
					.equals(AppContext.appContext.getLoginUser()
							.getUserEternalId())) {
				send.setText("【你】 对" + str.toString());
			} else {
				send.setText("【" + sendName + "】 对" + str.toString());
			}
		}
		final PopupWindow pop = new PopupWindow(getActivity());
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		pop.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.PopupAnimation_double_click);
		pop.setFocusable(true);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		pop.setContentView(view);
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Asks for up to 15 messages older than the first row, whose guid goes out as lastmsgguid. The
	 * new random token is stored in loadMore so getMessage can recognise the reply. If the list is
	 * empty or the first row has no guid, nothing is sent, and the spinner and watchdog stop at
	 * once.
	 */
	private void refreshContent() {
		maxGuid = "";
		if (mDataArrays != null && mDataArrays.size() > 0) {
			if (mDataArrays.get(0) != null
					&& mDataArrays.get(0).getGuid() != null
					&& !mDataArrays.get(0).getGuid().equals("")) {
				String msgIdStr = mDataArrays.get(0).getGuid();
				maxGuid = msgIdStr;
				// n lies in 10000000..109999999; its MD5, upper-cased, gives a 32-character hex
				// token. sendMessage, sendFileMsg, sendMenushowtype and firstRequestGetHistoryMsg
				// build their tokens the same way.
				int n = 10000000 + (int) (Math.random() * 100000000);
				final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
						.toUpperCase(Locale.CHINESE);
				loadMore = flagStr;
				// Sent on a new thread, and only when the client is started and the network is up;
				// otherwise no reply comes and the watchdog ends the refresh.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (appContext.isClientStart()
								&& appContext.isNetworkConnected()) {
							Client client = appContext.getClient();
							ClientOutputThread out = client
									.getClientOutputThread();
							TranObject<String> o = new TranObject<String>(4);
							RequestMessage msg = new RequestMessage();
							msg.setType("3");
							msg.setVersion("150508");
							msg.setSignCurrent(flagStr);
							msg.setSignParent("");
							msg.setMarkCurrent("ZZCHAT0001");
							msg.setPageId(appContext.pageId);
							msg.setfUid(appContext.getLoginUser()
									.getUserEternalId());
							msg.setAct("getchatroomhistorymsg");
							msg.setDeviceType("3");
							msg.setGuid(chatroomInfo.getGuid());
							msg.setMsg_type("1");
							msg.setGainmsgcount("15");
							msg.setLastmsgguid(maxGuid);
							msg.setIsshieldmessage(AppContext.isShield);
							String str = RequestMessage.writeXmlStr(msg);
							String encryptStr = EncryptUtil
									.getEncryptMsgString(3, "ZZCHAT0001", str);
							o.setObject(encryptStr);
							out.setMsg(o);
						}
					}
				}).start();
			} else {
				swipeRefreshLayout.setRefreshing(false);
				if (timer!=null) {
					timer.cancel();
				}
				if (task!=null) {
					task.cancel();
				}

			}

		} else {
			swipeRefreshLayout.setRefreshing(false);
			if (timer!=null) {
				timer.cancel();
			}
			if (task!=null) {
				task.cancel();
			}
		}

	}
	
	
	/**
	 * 计算待增加的条目所产生的位置偏移量
	 */
	private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
		// Returns the offset for setSelectionFromTop after older rows are prepended. The value is
		// the current top of the first visible child, plus the height and vertical margins of its
		// time header when that header is visible. Example: a top of -12 and a 30 px header with 8
		// px margins give 34. With no children the result is 0.
		int y = 0;
		if (mListView.getChildAt(0) != null) {
		    View firstVisibleItem = mListView.getChildAt(0);
		    if (firstVisibleItem != null) {
		        y = firstVisibleItem.getTop();
		        View timeView = firstVisibleItem.findViewById(R.id.chat_time);
		        if (timeView != null &&  timeView.getVisibility() == View.VISIBLE) {
		            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView.getLayoutParams();
		            y = y + timeView.getHeight() + param.topMargin+param.bottomMargin;
		        }
		    }
		}
		return y;
	}
	
	/***
	 * 获取消息方法
	 */
    public void getMessage(TranObject msg) throws Exception {
        // Handles one decrypted reply of transfer type 4 and ignores every other type. The reply's
        // signParent is compared with each token being tracked, and several branches below may act
        // on the same reply: send acknowledgements, upload confirmations, the menushowtype answer,
        // a history page, and the room snapshot. All list changes are handed to mHandler.
        // MsgReceiver calls this from onReceive.
        String str = (String) msg.getObject();
        if (msg != null) {
            // The reply string is turned into bytes with the platform default charset for the XML
            // parser.
            InputStream inputStream = new ByteArrayInputStream(str.getBytes());
            switch (msg.getType()) {
            case 4:
                ResponMessage message = ResponMessage.parseXml(inputStream); // 解析回应的消息bean
                if (message != null) {
                    // Each pending map whose key equals signParent yields one code 0 message. It
                    // carries the stored index, the parsed server copy, and the map itself, so the
                    // handler can remove that exact entry from msgArrays.
                    if (msgArrays != null && msgArrays.size() > 0) {
                        Object[] object = msgArrays.toArray();
                        for (int i = 0; i < object.length; i++) {
                            Map<String, Object> map = (Map<String, Object>) object[i];
                            for (Entry<String, Object> entry : map.entrySet()) {
                                String signCurrent = entry.getKey();
                                if (signCurrent.equals(message.getSignParent())) {
                                    int index = (Integer) entry.getValue();
                                    ZZChatMsgRespon msgRespon = ZZChatMsgRespon.parseXml(message.getMsgStr());
                                    msgRespon.setType(message.getType());
                                    msgRespon.setVersion(message.getVersion());
                                    msgRespon.setSignCurrent(message.getSignCurrent());
                                    msgRespon.setSignParent(message.getSignParent());
                                    msgRespon.setMarkCurrent(message.getMarkCurrent());
                                    Message mMsg = Message.obtain();
                                    mMsg.what = 0;
                                    Bundle data = new Bundle();
                                    data.putInt("index", index);
                                    data.putSerializable("msgRespon", msgRespon);
                                    SerializableMap myMap = new SerializableMap();
                                    myMap.setMap(map);
                                    data.putSerializable("myMap", myMap);
                                    mMsg.setData(data);
                                    mHandler.sendMessage(mMsg);
                                }
                            }
                        }
                    }
                    // Upload confirmation: the first row with this token that is in status 5
                    // (uploading) becomes 6 at 100%. It takes the server's date, guid, queue id,
                    // room guid and full content. A missing room guid falls back to this room's
                    // guid.
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        boolean isSendSuccess = false;
                        for (ZZChatMsgRespon msgRespon : mDataArrays) {
                            if (msgRespon.getSignCurrent() != null && !msgRespon.getSignCurrent().isEmpty()) {
                                if (message.getSignParent() != null && !message.getSignParent().isEmpty()) {
                                    if (msgRespon.getSignCurrent().equals(message.getSignParent())) {
                                        ZZChatMsgRespon respon = ZZChatMsgRespon.parseXml(message.getMsgStr());
                                        respon.setType(message.getType());
                                        respon.setVersion(message.getVersion());
                                        respon.setSignCurrent(message.getSignCurrent());
                                        respon.setSignParent(message.getSignParent());
                                        respon.setMarkCurrent(message.getMarkCurrent());
                                        if (msgRespon.getFileStatus() == 5) {
                                            msgRespon.setFileStatus(6);
                                            msgRespon.setProgress(100);
                                            msgRespon.setCreatedate(respon.getCreatedate());
                                            msgRespon.setGuid(respon.getGuid());
                                            msgRespon.setQueueId(respon.getQueueId());
                                            String chatroomid = respon
                                                    .getChatroomgUid();
                                            if (chatroomid != null && !chatroomid.isEmpty()) {
                                                msgRespon.setChatroomgUid(chatroomid);
                                            } else {
                                                msgRespon
                                                        .setChatroomgUid(chatroomInfo
                                                                .getGuid());
                                            }
                                            msgRespon.setFullContent(respon
                                                    .getFullContent());
                                            updateSingleRowBySignCurrent(mListView, message.getSignParent());
                                            isSendSuccess = true;
                                            // 生成附件对象
                                            if ("7".equals(msgRespon.getMsgType())) {
                                        		// For images, the sid is recorded against the sent
                                        		// file's local path, so buildMsgBean can later show
                                        		// the image from disk. Database errors are only
                                        		// printed.
                                        		String sid = msgRespon.getContent_mobile().getImg_sid();
                                        		String src = msgRespon.getContent_mobile().getImg_src();
                                        		AttachmentBean attachmentBean = buildAttachment(sid, src);
                                                try {
                                                    appContext.myDbUtils.save(attachmentBean);
                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // After a confirmed upload, the first row still waiting in status 8 with
                        // type "7" or "2" is started. This is how queued attachments upload one
                        // after another.
                        if (isSendSuccess) {
                            for (ZZChatMsgRespon msgRespon : mDataArrays) {
                                String msgType = msgRespon.getMsgType();
                                String src = "";
                                int fileStatus = msgRespon.getFileStatus();
                                if (fileStatus == 8) {
                                    if ("7".equals(msgType) || "2".equals(msgType)) {
                                        if ("7".equals(msgType)) {
                                            src = msgRespon.getContent_mobile()
                                                    .getImg_src();
                                        } else if ("2".equals(msgType)) {
                                            src = msgRespon.getContent_mobile()
                                                    .getFile_src();
                                        }
                                        String receiverid = msgRespon.getReceiverid();
                                        String receivername = msgRespon
                                                .getReceiverName();
                                        String signCurrent = msgRespon
                                                .getSignCurrent();
                                        uploadFile(src, signCurrent, receiverid,
                                                receivername);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A reply of exactly "1" to the latest menushowtype query reveals the third
                    // entry of the dialog most recently opened by showCopyDialog.
                    if (sendMenushowtypeFlag != null && message.getSignParent() != null) {
                        if (sendMenushowtypeFlag.equals(message.getSignParent())) {
                            String msgStr = message.getMsgStr();
                            if (msgStr != null && msgStr.equals("1")) {
                                if (ll_content3 != null) {
                                    ll_content3.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // 对于下拉刷新时的数据回收
                    if (loadMore != null && message.getSignParent() != null) {
                        // History page: msgStr is a JSON array of ContentMobileInfo. Each entry's
                        // content_mobile XML is split into rows by part type: 0 text, 1 image, 3
                        // link, 2 file. Consecutive text parts merge into one row, which is
                        // flushed before a non-text part or at the last part. Example: Text "a",
                        // Text "b", Image, Text "c" gives the rows "ab", the image, and "c". An
                        // entry with no parts yields one empty text row; an entry with empty
                        // content yields none.
                        if (loadMore.equals(message.getSignParent())) {
                            String msgStr = message.getMsgStr();
                            List<ContentMobileInfo> moreMsg = JSON.parseArray(msgStr, ContentMobileInfo.class);
                            if (moreMsg != null && moreMsg.size() > 0) {
                                List<ZZChatMsgRespon> arrays = new ArrayList<>();
                                for (ContentMobileInfo info : moreMsg) {
                                	String content = info.getContent_mobile();
                                    if (content != null && !content.isEmpty()) {
                                        List<NewZZChatMessageBan.type> list = NewZZChatMessageBan.parseXmlStrPull(content).getContentList();
                                        int size = list.size();
                                        if (size <= 0) {
                                            ZZChatMsgRespon respon = buildMsgBean(info, "", 0);
                                            arrays.add(respon);
                                        }
                                        String textString = "";
                                        for (int k = 0; k < size; k++) {
                                            NewZZChatMessageBan.type mtype = list.get(k);
                                            if (mtype.getType() == 0) {
                                                NewZZChatMessageBan.Text text = (NewZZChatMessageBan.Text) mtype;
                                                if ((k + 1) < size && list.get(k + 1).getType() != 0) {
                                                    if (textString == null) {
                                                        textString = text.text;
                                                    } else {
                                                        textString = textString + text.text;
                                                    }
                                                    ZZChatMsgRespon respon = buildMsgBean(info, textString , 0);
                                                    arrays.add(respon);
                                                    textString = null;
                                                } else {
                                                    if (textString == null) {
                                                        textString = text.text;
                                                    } else {
                                                        textString = textString + text.text;
                                                    }
                                                    if (k == size-1) {
                                                        ZZChatMsgRespon respon = buildMsgBean(info, textString , 0);
                                                        arrays.add(respon);
                                                    }
                                                }
                                            } else if (mtype.getType() == 1) {
                                                NewZZChatMessageBan.Image image = (NewZZChatMessageBan.Image) mtype;
                                                ZZChatMsgRespon respon = buildMsgBean(info, image , 1);
                                                arrays.add(respon);
                                            } else if (mtype.getType() == 3) {
                                                NewZZChatMessageBan.Url url = (NewZZChatMessageBan.Url) mtype;
                                                ZZChatMsgRespon respon = buildMsgBean(info, url , 3);
                                                arrays.add(respon);
                                            } else if (mtype.getType() == 2) {
                                                NewZZChatMessageBan.File file = (NewZZChatMessageBan.File) mtype;
                                                ZZChatMsgRespon respon = buildMsgBean(info, file , 2);
                                                arrays.add(respon);
                                            }
                                        }
                                    }

                                }
                                // count is the row total before insertion. The new rows go in at
                                // index 0 of mDataArrays itself, because myDatas is the same list.
                                // newCursorPosition keeps the row that was at the top in view:
                                // with 20 rows, 15 new rows and first visible 0, it is 15.
                                int count = mAdapter.getCount();
                                List<ZZChatMsgRespon> myDatas = mDataArrays;
                                myDatas.addAll(0, arrays);
                                int firstVisiblePos = mListView.getFirstVisiblePosition();
                                int newCursorPosition = myDatas.size() - count + firstVisiblePos;
                                int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);
                                Message mMsg = Message.obtain();
                                mMsg.what = 1;
                                Bundle data = new Bundle();
                                data.putSerializable("myDatas", (Serializable) myDatas);
                                data.putInt("newCursorPosition", newCursorPosition);
                                data.putInt("offsetY", offsetY);
                                mMsg.setData(data);
                                mHandler.sendMessage(mMsg);
                            } else {
                                // An empty page only stops the spinner; when the watchdog later
                                // fires, it finds the spinner stopped and does nothing.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                    // Room snapshot. It is accepted when signParent equals the first-history token
                    // or AppContext's current sign; a reply matching only loadMore enters this
                    // block but leaves flag false. msgStr is ChatParseMsgInfo JSON: os holds
                    // permission lists such as disablesendmsg and limitedaccess, ov is stored and
                    // sent back in later history requests, and crms holds the messages.
                    if ((flagStr != null && message.getSignParent() != null)
                            || (appContext.getSignCurrent() != null && message.getSignParent() != null)
                            || (loadMore != null && message.getSignParent() != null)) {
                        boolean flag = false;
                        if (flagStr != null) {
                            if (flagStr.equals(message.getSignParent())) {
                                flag = true;
                            }
                        }
                        if (appContext.getSignCurrent() != null) {
                            if (appContext.getSignCurrent().equals(message.getSignParent())) {
                                flag = true;
                            }
                        }
                        if (flag) {
                            String msgStr = message.getMsgStr();
                            ChatParseMsgInfo chatParseMsgBean = null;
                            try {
                            	chatParseMsgBean = JSON.parseObject(msgStr,ChatParseMsgInfo.class);
                           	} catch (Exception e) {
                           		e.printStackTrace();
                        		Log.e("解析崩溃", msgStr);
							}
                            
                            // os defaults to the marker "empty" when absent, which gives three
                            // cases below. A JSON object replaces AppContext.os; "empty" keeps it
                            // and makes isForbidSpeak skip its check; the text "null" clears it.
                            // None of this runs when ov is empty.
                            String os = "empty";
                            if (chatParseMsgBean != null && chatParseMsgBean.getOs() != null && !chatParseMsgBean.getOs().isEmpty()) {
                                os = chatParseMsgBean.getOs();
                            }
                            
                            String ov = "";
                            if (chatParseMsgBean != null && chatParseMsgBean.getOv() != null	&& !chatParseMsgBean.getOv().isEmpty()) {
                                ov = chatParseMsgBean.getOv();
                            }
                            
                            try {
	                            if (ov != null && !ov.isEmpty()) {
	                            	boolean isEm = false;
	                                if (os != null && !os.isEmpty() && !os.equals("null") && !os.equals("empty")) {
	                                	AppContext.os = JSON.parseObject(os,OsUserInfo.class);
	                                }else if (os.equals("empty")) {
	                                	isEm = true;
	                                }else {
	                                	AppContext.os = null;
	                                }
	                                AppContext.ov = ov;
	                                isForbidSpeak(false, isEm);
	                                isForbidInto();
								}
                            } catch (Exception e) {
                            	e.printStackTrace();
							}

                            // crms is a JSON array of strings, each itself a ContentMobileInfo
                            // object; entries that parse to null are dropped.
                            List<String> arr = JSON.parseArray(chatParseMsgBean.getCrms(), String.class);
                            List<ContentMobileInfo> messageInfos = new ArrayList<ContentMobileInfo>();
                            if (arr != null) {
                                for (String string : arr) {
                                	ContentMobileInfo info = JSON.parseObject(string, ContentMobileInfo.class);
                                    if (info != null) {
                                        messageInfos.add(info);
                                    }
                                }
                            }
                            
                            // New messages are split into rows by the same text-merging rules as
                            // the history branch, but they are appended to the end of mDataArrays.
                            if (messageInfos != null && messageInfos.size() > 0) {
                                List<ZZChatMsgRespon> arrays = mDataArrays;
                                for (ContentMobileInfo info : messageInfos) {
                                	String content = info.getContent_mobile();
									if (content != null && !content.isEmpty()) {
										Log.e("获得的消息", "获得的消息 = " + content);
										List<NewZZChatMessageBan.type> list = NewZZChatMessageBan.parseXmlStrPull(content).getContentList();
										int size = list.size();
										if (size <= 0) {
											ZZChatMsgRespon respon = buildMsgBean(
													info, "", 0);
											arrays.add(respon);
										}
										String textString = "";
										for (int k = 0; k < size; k++) {
											NewZZChatMessageBan.type mtype = list.get(k);
											if (mtype.getType() == 0) {
												NewZZChatMessageBan.Text text = (NewZZChatMessageBan.Text) mtype;
												if ((k + 1) < size
														&& list.get(k + 1)
																.getType() != 0) {
													if (textString == null) {
														textString = text.text;
													} else {
														textString = textString
																+ text.text;
													}
													ZZChatMsgRespon respon = buildMsgBean(
															info, textString,
															0);
													arrays.add(respon);
													textString = null;
												} else {
													if (textString == null) {
														textString = text.text;
													} else {
														textString = textString
																+ text.text;
													}
													if (k == size - 1) {
														ZZChatMsgRespon respon = buildMsgBean(
																info,
																textString, 0);
														arrays.add(respon);
													}
												}
											} else if (mtype.getType() == 1) {
												NewZZChatMessageBan.Image image = (NewZZChatMessageBan.Image) mtype;
												ZZChatMsgRespon respon = buildMsgBean(
														info, image, 1);
												arrays.add(respon);
											} else if (mtype.getType() == 3) {
												NewZZChatMessageBan.Url url = (NewZZChatMessageBan.Url) mtype;
												ZZChatMsgRespon respon = buildMsgBean(
														info, url, 3);
												arrays.add(respon);
											} else if (mtype.getType() == 2) {
												NewZZChatMessageBan.File file = (NewZZChatMessageBan.File) mtype;
												ZZChatMsgRespon respon = buildMsgBean(
														info, file, 2);
												arrays.add(respon);
											}
										}
									}

								}
                                // If the last row is not visible, the first visible row and its
                                // top offset are saved so case 2 can restore them, and case 4
                                // re-attaches the adapter first. When the list is at the bottom,
                                // isButtom stays true and no position is restored.
                                int firstVisiblePos = 0;
                                int y = 0;
                                boolean isButtom = true;
                                if (mListView.getLastVisiblePosition() != mListView.getCount()-1) {
                                	isButtom = false;
                                	firstVisiblePos = mListView.getFirstVisiblePosition();
                                    if (mListView.getChildAt(0) != null) {
										View view = mListView.getChildAt(0);
										y = view.getTop();
									}
                                    Message mMsg = Message.obtain();
    								mMsg.what = 4;
    								mHandler.sendMessage(mMsg);
								}
                                // The "intervel" broadcast carries the queue id of the newest
                                // entry received.
                                Intent broadCast = new Intent();
                                broadCast.setAction("intervel");
                                if (messageInfos!= null && messageInfos.size()>0) {
                                	 broadCast.putExtra("queueId", messageInfos.get(messageInfos.size()-1).getQueueid());
								}
                                if (getActivity() != null) {
                                	getActivity().sendBroadcast(broadCast);
								}
                               
                                
                                Message mMsg = Message.obtain();
                                mMsg.what = 2;
                                Bundle data = new Bundle();
                                data.putSerializable("msgRes", (Serializable) arrays);
                                data.putInt("firstVisiblePos", firstVisiblePos);
                                data.putInt("y", y);
                                data.putBoolean("isButtom", isButtom);
                                mMsg.setData(data);
                                mHandler.sendMessage(mMsg);
                            }
                            // Code 3 is sent for every accepted snapshot, even an empty one; it
                            // hides the loading bar and unlocks input.
                            Message mMsg = Message.obtain();
                            mMsg.what = 3;
                            mHandler.sendMessage(mMsg);
                        }
                    }
                }
                break;
            }
        }

    }

	/**
	 * Builds one display row from a history entry and one content part. Type 0 takes a String with
	 * "&amp;" turned back into "&", 1 takes an image, 3 a link shown as text, and 2 a file.
	 * msgType starts as the entry's own type and each part then sets it: faces and links become
	 * "1", images "7" and files "2". Sender, receivers, date, queue id, head icon, question list
	 * and full content come from the entry, and a missing room guid falls back to this room's.
	 */
	private ZZChatMsgRespon buildMsgBean(ContentMobileInfo info, Object object, int type) {
		ZZChatMsgRespon respon = new ZZChatMsgRespon();
		ZZChatMessageBan ban = new ZZChatMessageBan();
		String msgType = info.getType();
		if (type == 0) {
			String text = (String) object;
			ban.setText(text.replace("&amp;", "&"));
		}else if (type == 1) {
			NewZZChatMessageBan.Image image = (NewZZChatMessageBan.Image) object;
			String imgSrc = image.img_src;
			// Face images (img_type "1") become text of the form ['name'] built from the last path
			// segment, so ".../bobo/b12.gif" gives "['b12.gif']". showCopyDialog relies on that
			// bracket form to hide copying.
			if (image.img_type.equals("1")) {
				msgType = "1";
				int index = imgSrc.lastIndexOf("/");
				String faceSrc = imgSrc.substring(index + 1);
				Log.e("faceSrc", "faceSrc = "+faceSrc);
				faceSrc = "['" + faceSrc + "']";
				ban.setText(faceSrc);
			}else {
				// For other images, the sid is cut out of the source as in showPreview. A stored
				// AttachmentBean with the same sid whose local file still exists replaces the
				// server links, so the image loads from disk. If no such record exists, the server
				// fields are used. A DbException leaves the image fields unset.
				if (imgSrc != null && !imgSrc.isEmpty()) {
					msgType = "7";
					String sid = "";
					int start = imgSrc.indexOf("sid=")+4;
					int end = imgSrc.indexOf("&mode");
					if (end != -1) {
						sid = imgSrc.substring(start,end);
					}else {
						sid = imgSrc.substring(start);
					}
					if (sid != null && !sid.isEmpty()) {
						try {
							List<AttachmentBean> beans = appContext.myDbUtils.findAll(Selector.from(AttachmentBean.class).where("sid", "=", sid));
							boolean isExist = false;
							String src = "";
							String imgsid  = "";
							String width  = "";
							String height  = "";
							String md5  = "";
							String imgtype  = "";
							if (beans != null && beans.size()>0) {
								for (AttachmentBean bean: beans) {
									if (bean.getNativepath() != null && !bean.getNativepath().isEmpty()) {
										src = bean.getNativepath();
										if (FileUtil.isFileExist(src)) {
											imgsid = bean.getSid();
											width = bean.getWidth();
											height = bean.getHeight();
											md5 = bean.getMd5();
											imgtype = bean.getType();
											isExist = true;
											break;
										}
									}
								}
							}
							if (isExist && src != null && !src.isEmpty()) {
								ban.setImg_src(src);
								ban.setImg_thumbsrc(src);
								ban.setImg_sid(imgsid);
								ban.setImg_width(width);
								ban.setImg_height(height);
								ban.setImg_md5(md5);
								ban.setImg_type(imgtype);
							}else {
								ban.setImg_src(image.img_src);
								ban.setImg_thumbsrc(image.img_thumbsrc);
								ban.setImg_sid(image.img_sid);
								ban.setImg_width(image.img_width);
								ban.setImg_height(image.img_height);
								ban.setImg_md5(image.img_md5);
								ban.setImg_type(image.img_type);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
		}else if (type == 3) {
			msgType = "1";
			NewZZChatMessageBan.Url url = (NewZZChatMessageBan.Url) object;
			ban.setText(url.url);
		}else if (type == 2) {
			msgType = "2";
			NewZZChatMessageBan.File file = (NewZZChatMessageBan.File) object;
			ban.setFile(file.file_name);
			ban.setFile_ico(FileUtils.getFileIco(file.file_type));
			ban.setFile_length(file.file_length);
			ban.setFile_sid(file.file_sid);
			ban.setFile_src(file.file_src);
			ban.setFile_type(file.file_type);
			// Files sent by the logged-in user are marked 6 (sent). For others, status 3
			// (downloaded) is set only when a file with that name already exists in the download
			// folder; otherwise the row keeps its default status.
			if (info.getSenderid().equals(appContext.getLoginUser().getUserEternalId())) {
				respon.setFileStatus(6);
			} else {
                if (checkFileExists(file.file_name)) {
                    respon.setFileStatus(3);
                }
			}
		}
		respon.setMsgType(msgType);
		respon.setGuid(info.getGuid());
		respon.setContent_mobile(ban);
		respon.setSenderId(info.getSenderid());
		respon.setSenderName(info.getSendername());
		respon.setQueueId(info.getQueueid());
		respon.setCreatedate(info.getCreatedate());
		respon.setReceiverid(info.getReceiverid());
		respon.setReceiverName(info.getReceivername());
		
		String chatroomid = info.getChatroomguid();
		if (chatroomid != null && !chatroomid.isEmpty()) {
			respon.setChatroomgUid(chatroomid);
		} else {
			respon.setChatroomgUid(chatroomInfo.getGuid());
		}
		respon.setHeadicon(info.getHeadicon());
		respon.setQuestionmodellist(info.getQuestionmodellist());
		respon.setFullContent(info.getContent_mobile());
		return respon;
	}
	

	/**
	 * True only for a non-empty name that passes isInDownloadFolder and exists there.
	 */
	public boolean checkFileExists(String name) {
	    boolean status;
	    if (!name.equals("") && isInDownloadFolder(name)) {
		String path = ToolUtils.FILE_PATH_SDCARD;
		File newPath = new File(path + name);
		status = newPath.exists();
	    } else {
		status = false;
	    }
	    return status;
	}

	/**
	 * Resolves both the download folder and the folder plus name to canonical paths, and requires
	 * the target to start with the folder path followed by a separator. Names that resolve
	 * elsewhere, such as "../x", names that resolve to the folder itself, and paths that cannot be
	 * resolved all give false.
	 */
	private boolean isInDownloadFolder(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		try {
			File base = new File(ToolUtils.FILE_PATH_SDCARD).getCanonicalFile();
			File target = new File(ToolUtils.FILE_PATH_SDCARD + name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}



	/**
	 * Takes a serialized TranObject from the "message" extra and passes it to getMessage; any
	 * exception is printed and dropped. It is registered in onStart and removed in onDestroy, so
	 * it stays registered between onStop and onDestroy.
	 */
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TranObject msg = (TranObject) intent.getSerializableExtra("message");
			if (msg != null) {
				try {
					getMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Guards against a second registration when onStart runs again.
	 */
	private boolean isRegister = false;
	public ReAdapter reAdapter = null;
	public HorizontalListView relistview;
	/**
	 * True while the user is muted in this room; only isForbidSpeak changes it. It blocks emoji
	 * sends, attachment results and the pending-order menu entry.
	 */
	public boolean isNotSpeak = false;
	/**
	 * Set while an upload is running. uploadFile ignores calls while it is true, and the upload
	 * listener clears it on success or failure.
	 */
	public boolean isUploading = false;

	/**
	 * One listener instance is attached to every UploadInfo this screen creates.
	 */
	private UploadFileListener uploadFileListener = new UploadFileListener();


    @Override
	public void onStart() {
		super.onStart();
		// Registration happens once per instance because of isRegister, even when the fragment is
		// restarted.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calnolia.message");
		if (getActivity() != null && MsgReceiver != null) {
			if (!isRegister) {
				getActivity().registerReceiver(MsgReceiver, intentFilter);
				isRegister = true;
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() != null && MsgReceiver != null) {
			if (isRegister) {
				getActivity().unregisterReceiver(MsgReceiver);
				isRegister = false;
			}
		}
		// shutdown stops new tasks, and shutdownNow then interrupts those still running.
		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdown();
			executorService.shutdownNow();
		}

	}

	@Override
	public void onClick(View v) {
		// Routes the input-bar buttons. The emoji keyboard and the attachment panel are kept from
		// showing together, and the soft keyboard is hidden before either is opened.
		switch (v.getId()) {
		case R.id.image_face:
			if(mLlAffix.isShown()){
				mLlAffix.setVisibility(View.GONE);
			}
			hideSoftInputView();
			if (!keyboardFragment.isShow()) {
				keyboardFragment.showEmojiKeyBoard();
				hideSoftInputView();
			} else {
				keyboardFragment.hideEmojiKeyBoard();
			}
			break;
		case R.id.bt_add:
			if(keyboardFragment.isShow()){
				keyboardFragment.hideEmojiKeyBoard();
			}
			hideSoftInputView();
            if (mLlAffix.isShown()) {
                mLlAffix.setVisibility(View.GONE);
            } else {
                mLlAffix.setVisibility(View.VISIBLE);
            }
			break;
		case R.id.et_msg:
			if(mLlAffix.isShown()){
				mLlAffix.setVisibility(View.GONE);
			}
			break;
		case R.id.bt_send:
			// Text is trimmed and filtered by EmojiFilter before sending; the field is cleared
			// even when nothing is left to send.
			String msg = et_msg.getText().toString().trim();
			// android keyboard emoji support
			msg = EmojiFilter.filterEmoji(msg);
			et_msg.setText("");
			if (msg.length() > 0) {
				sendMessage(msg, 0);
			}
			break;
		case R.id.tv_chatmain_affix_take_picture: //拍照
			startTakePhoto();
            if (mLlAffix.isShown()) {
                mLlAffix.setVisibility(View.GONE);
            }
            break;
        case R.id.tv_chatmain_affix_album: //相册
            startImagePick();
            if (mLlAffix.isShown()) {
                mLlAffix.setVisibility(View.GONE);
            }
            break;
        case R.id.tv_chatmain_affix_file: // 文件
        	showFileChooser();
        	break;
		default:
			break;
		}

	}
	
	/**
	 * Request code for any file; onActivityResult also handles 1 for the camera and 2 for the
	 * album.
	 */
	private static final int FILE_SELECT_CODE = 3;
	/**
	 * Asks for any openable file through a chooser; a toast is shown when no app can handle the
	 * request.
	 */
	private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("*/*"); 
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "请选择一个文件"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
        	Toast.makeText(getActivity(), "您没有安装文件管理器", Toast.LENGTH_SHORT).show(); 
        }
    }
	
	/**
	 * Sends text (type 0) or an emoji image path (type 1) and shows it at once as a pending row
	 * with createdate "-100" and a fresh sign token. The token is registered in msgArrays with the
	 * row's index so the reply can confirm that row. The network send runs on a new thread through
	 * sendMsg. Because a Handler is created here, the caller must be on a thread with a Looper.
	 */
	private void sendMessage(final String msg, final int type) {
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
		msgRespon.setSignCurrent(flagStr);
		ZZChatMessageBan ban = new ZZChatMessageBan();
		if (type == 0) {
			ban.setText(msg);
		}else {
			ban.setImg_src(msg);
			ban.setImg_type("1");
		}
		msgRespon.setContent_mobile(ban);
		msgRespon.setSenderId(appContext.getLoginUser().getUserEternalId());
		msgRespon.setSenderName(appContext.getLoginUser().getUserShowName());
		msgRespon.setCreatedate("-100");
		msgRespon.setMsgType("1");
		List<UserInfo> users;
		// Receivers picked on this screen take precedence over the activity's list. Names and uids
		// are comma-joined in the same order, so A (11) and B (22) give "A,B" and "11,22". With no
		// receivers, the id is "0" and the label means everyone.
		if (receiveUserList != null && receiveUserList.size() > 0) {
			users = receiveUserList;
		} else {
			users = ((ChatAndTopicFragmentActivity) getActivity())
					.getReceiverlist();
		}	
		final List<UserInfo> userInfos; 
		userInfos = users; 
		if (userInfos != null && userInfos.size() > 0) {
			StringBuilder str = new StringBuilder();
			StringBuilder strUid = new StringBuilder();
			for (int i = 0; i < userInfos.size(); i++) {
				if (i != userInfos.size() - 1) {
					str.append(userInfos.get(i).getUsername() + ",");
					strUid.append(userInfos.get(i).getUid() + ",");
				} else {
					str.append(userInfos.get(i).getUsername());
					strUid.append(userInfos.get(i).getUid());
				}
			}
			msgRespon.setReceiverName(str.toString());
			msgRespon.setReceiverid(strUid.toString());
		} else {
			msgRespon.setReceiverName("所有人");
			msgRespon.setReceiverid("0");
		}
		Log.e("接收人ID", msgRespon.getReceiverid());
		Log.e("接收人名字", msgRespon.getReceiverName());
		mDataArrays.add(msgRespon);
		Message message = Message.obtain();
		message.what = 5;
		mHandler.sendMessage(message);
		final HashMap<String, Integer> map = new HashMap<String, Integer>();
		// The index is the row's position at the moment of sending; MyHandler case 0 uses it to
		// find the row.
		final int index = mDataArrays.size() - 1;
		map.put(flagStr, index);
		msgArrays.add(map);
		// Runs on this thread's looper 20000 ms later and marks a timeout only if MyHandler case 0
		// has not yet removed map from msgArrays.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (msgArrays.contains(map)) {
					// 超时消息msg
					mDataArrays.get(index).setIsTimeout(1);
					Message message = Message.obtain();
					message.what = 6;
					mHandler.sendMessage(message);
				}
			}
		}, 20000);
		new Thread() {
			public void run() {
				sendMsg(msg, flagStr, userInfos, type);
			}
		}.start();
	}

	/**
	 * Below API 19 a GET_CONTENT chooser is used; from API 19 on, ACTION_PICK on the external
	 * image store. Both return with request code 2 and a content Uri that onActivityResult
	 * resolves.
	 */
	private void startImagePick() {  
	    if (Build.VERSION.SDK_INT < 19) {  
	        Intent intent = new Intent();  
	        intent.setAction(Intent.ACTION_GET_CONTENT);  
	        intent.setType("image/*");  
	        startActivityForResult(Intent.createChooser(intent, "选择图片"),2);  
	    }else{  
	        Intent intent = new Intent(Intent.ACTION_PICK,  
	                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
	        intent.setType("image/*");  
	        startActivityForResult(Intent.createChooser(intent, "选择图片"),2);
	    }  
	}  


	/**
	 * Third entry of the most recent long-press dialog; getMessage makes it visible when the
	 * menushowtype reply is "1".
	 */
	private LinearLayout ll_content3;

	/**
	 * 弹出dialog
	 * 
	 * @param v
	 * @param entity
	 */
	private void showCopyDialog(final View v, final ZZChatMsgRespon entity) {
		// Long-press menu for a row. In rooms of type "2", when the user is not muted, it queries
		// the server and wires a third entry that opens EverySettingActivity with the row, using
		// request code 1 through the activity. The receivers entry always opens showPopuwind.
		Log.e("entity", "entity "+entity.toString());
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation); // 添加动画
		window.setContentView(R.layout.alertdialog);
		/* 自定义弹框 */
		if (!isNotSpeak && "2".equals(chatroomInfo.getType())) {
			sendMenushowtype(entity);
			ll_content3 = ((LinearLayout) window
					.findViewById(R.id.ll_content3));
			TextView tv_content3 = (TextView) window
					.findViewById(R.id.tv_content3);
			tv_content3.setText("挂单");
			tv_content3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    hideSoftInputView();
					Intent intent = new Intent(getActivity(),
							EverySettingActivity.class);
					intent.putExtra("zzchatmsgrespon", entity);
					ChatRoomFragment.this.getActivity()
							.startActivityForResult(intent, 1);
					dlg.cancel();
				}
			});
		}
		TextView tv_paizhao = (TextView) window
				.findViewById(R.id.tv_content1);
		tv_paizhao.setText("复制");
		tv_paizhao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);  
				// Copies the pressed view's own text, so v must be a TextView.
				clip.setText(((TextView) v).getText().toString());
				dlg.cancel();
			}
		});
		
		ZZChatMessageBan msgInfo = entity.getContent_mobile();
		// Copy is hidden for non-text rows, for face codes in the ['...'] form that buildMsgBean
		// produces, and for rows whose image source is a face path.
		if (!entity.getMsgType().equals("1") || (msgInfo.getText().contains("['") && msgInfo.getText().contains("']")) || msgInfo.getImg_src().contains("baiduface") ) {
			tv_paizhao.setVisibility(View.GONE);
		}
		
		LinearLayout ll_content2 = ((LinearLayout) window
				.findViewById(R.id.ll_content2));
	    ll_content2.setVisibility(View.VISIBLE);
	    TextView tv_content2 = (TextView) window
				.findViewById(R.id.tv_content2);
	    tv_content2.setText("查看接收人");
		tv_content2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                hideSoftInputView();
				showPopuwind(entity);
				dlg.cancel();
			}
		});
	}



	/****
	 * 发送挂单类型菜单
	 ****/
	private void sendMenushowtype(final ZZChatMsgRespon entity) {
		// Queries the server on the executor for a row's menu state. The new token is stored in
		// sendMenushowtypeFlag before sending so the reply can be matched. cur_admin_uid is set to
		// AppContext.own's uid when the user has any admin entry, or a pro entry whose guid equals
		// the row's room guid.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				if (AppContext.appContext.isClientStart()) {
					Client client = AppContext.appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					TranObject<String> o = new TranObject<String>(3);
					SendMenuTypeInfo msg = new SendMenuTypeInfo();
					msg.setType("3");
					msg.setVersion("150508");
					int n = 10000000 + (int) (Math.random() * 100000000);
					sendMenushowtypeFlag = EncryptUtil.get32MD5Str(String
							.valueOf(n)).toUpperCase(Locale.CHINESE);
					msg.setSignCurrent(sendMenushowtypeFlag);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.appContext.pageId);
					msg.setFuid(AppContext.appContext.getLoginUser()
							.getUserEternalId());
					msg.setAct("menushowtype");
					msg.setDevicetype("3");
					msg.setMsg_guid(entity.getGuid());
					msg.setCur_uid(AppContext.appContext.getLoginUser()
							.getUserEternalId());
					if (AppContext.os != null) {
						OsChatInfo[] admins = AppContext.os.getAdmin();
						OsChatInfo[] pros = AppContext.os.getPro();
						if (admins != null && admins.length > 0) {
							msg.setCur_admin_uid(AppContext.own.getUid());
						} else if (pros != null && pros.length > 0) {
							Log.e("=======",
									"========="
											+ Arrays.asList(pros)
											+ "===========");
							for (OsChatInfo pro : pros) {
								if (pro.getGuid().equals(
										entity.getChatroomgUid())) {
									msg.setCur_admin_uid(AppContext.own.getUid());
								}
							}
						}
					}
					String str = SendMenuTypeInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3,
							"ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
				}
			}
		});
	}

	/**
	 * Turns an emoji code into a server image path. Brackets are removed, ".gif" is appended, and
	 * the first letter picks a subfolder (c, b, i, w, t or y); any other letter adds none.
	 * Example: "[c01]" gives facePath + "/babycat/" + "c01.gif".
	 */
	private String sendFaceMsg(Emojicon emojicon) {
		String faceSrc = "";
		String facePath = "/ChatRoom/images/baiduface/";
		String emojiStr = emojicon.getEmojiStr().replace("[", "").replace("]", "");
		emojiStr = emojiStr + ".gif";
		if (emojiStr.startsWith("c")) {
			faceSrc = "/babycat/";
		} else if (emojiStr.startsWith("b")) {
			faceSrc = "/bobo/";
		} else if (emojiStr.startsWith("i")) {
			faceSrc = "/face/";
		} else if (emojiStr.startsWith("w")) {
			faceSrc = "/ldw/";
		} else if (emojiStr.startsWith("t")) {
			faceSrc = "/tsj/";
		} else if (emojiStr.startsWith("y")) {
			faceSrc = "/youa/";
		}
		return facePath + faceSrc + emojiStr;
	}

	/**
	 * Builds and queues the actual send for sendMessage. A ZZChatMessageBan XML body holds the
	 * sender, comma-joined receivers, the proxy date, the room guid and the token as its guid,
	 * with "&" encoded by StrDecodeAndEncod. That body is wrapped in a RequestMessage with act
	 * "sendmsg", encrypted, and handed to the client output thread. Nothing is sent when the
	 * client is not started, and the row then times out.
	 */
	private void sendMsg(String msg, String flagStr,
			List<UserInfo> userInfos, int type) {
		if (appContext.isClientStart()) {
			Client client = appContext.getClient();
			ClientOutputThread out = client.getClientOutputThread();
			TranObject<String> o = new TranObject<String>(3);
			RequestMessage message = new RequestMessage();
			message.setType("3");
			message.setVersion("150508");
			message.setSignCurrent(flagStr);
			message.setSignParent("");
			message.setMarkCurrent("ZZCHAT0001");
			message.setPageId(appContext.pageId);
			message.setfUid(appContext.getLoginUser().getUserEternalId());
			message.setAct("sendmsg");
			message.setDeviceType("3");
			message.setMsgType("1");
			message.setChatroomGuid(chatroomInfo.getGuid());
			message.setuName(appContext.getLoginUser().getUserShowName());
			ZZChatMessageBan chatBean = new ZZChatMessageBan();
			chatBean.setVersion("150508");
			chatBean.setType("1");
			chatBean.setSendid(appContext.getLoginUser().getUserEternalId());
			if (userInfos != null && userInfos.size() > 0) {
				StringBuilder strUid = new StringBuilder();
				StringBuilder str = new StringBuilder();
				for (int i = 0; i < userInfos.size(); i++) {
					if (i != userInfos.size() - 1) {
						str.append(userInfos.get(i).getUsername() + ",");
						strUid.append(userInfos.get(i).getUid() + ",");
					} else {
						str.append(userInfos.get(i).getUsername());
						strUid.append(userInfos.get(i).getUid());
					}
				}
				chatBean.setReceiverlist(strUid.toString());
				message.setReceiverName(str.toString());
				message.setReceiverId(strUid.toString());
			} else {
				message.setReceiverId("0");
				chatBean.setReceiverlist("0");
				message.setReceiverName("所有人");
			}

			chatBean.setCreate_date(appContext.getProxyDate());
			chatBean.setChatroom_guid(chatroomInfo.getGuid());
			chatBean.setGuid(flagStr);
			if (type == 0) {
				chatBean.setText(msg);
			}else {
				chatBean.setImg_src(msg);
				chatBean.setImg_type("1");
			}
			String msgStr = ZZChatMessageBan.writeXmlStr(chatBean);
			message.setContent(StrDecodeAndEncod.encodeAmp(msgStr));
			Log.e("发送的聊天消息体", msgStr);
			String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
			String encryptStr = EncryptUtil.getEncryptMsgString(3,
					"ZZCHAT0001", str);
			o.setObject(encryptStr);
			out.setMsg(o);
		}
	}

	private MyHandler mHandler = new MyHandler();

	/**
	 * Main-thread side of all list updates. Codes: 0 send acknowledged, 1 history page prepended,
	 * 2 new messages appended, 3 loading finished, 4 re-attach adapter, 5 local row added, 6
	 * timeout state changed, 7 refresh watchdog fired, 11 file-not-found toast.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					Bundle data = msg.getData();
					int index = data.getInt("index");
					ZZChatMsgRespon msgRespon = (ZZChatMsgRespon) data
							.getSerializable("msgRespon");
					SerializableMap myMap = (SerializableMap) data
							.getSerializable("myMap");
					Map<String, Object> map = myMap.getMap();
					msgArrays.remove(map);
					// An index below 10000 is the original row, which takes the server's date,
					// guid, queue id, room guid and full content. An index of 10000 or more marks
					// a resend: the row at index - 10000 is removed and the server copy appended,
					// so 10003 removes row 3. Exceptions, such as an index past the end of the
					// list, are logged and ignored.
					if (index < 10000) {
						mDataArrays.get(index).setCreatedate(
								msgRespon.getCreatedate());
						mDataArrays.get(index).setGuid(msgRespon.getGuid());
						mDataArrays.get(index).setQueueId(
								msgRespon.getQueueId());
						String chatroomid = msgRespon.getChatroomgUid();
						if (chatroomid != null && !chatroomid.isEmpty()) {
							mDataArrays.get(index).setChatroomgUid(chatroomid);
						} else {
							mDataArrays.get(index).setChatroomgUid(
									chatroomInfo.getGuid());
						}
						mDataArrays.get(index).setFullContent(msgRespon.getFullContent());
					} else {
						mDataArrays.remove(index - 10000);
						mDataArrays.add(msgRespon);
					}
					mAdapter.notifyDataSetChanged();
					// Scrolls to the newest row after every acknowledgement.
					mListView.setSelection(mAdapter.getCount() - 1);
				} catch (Exception e) {
					Log.e("自己发送消息异常", "自己发送消息出现异常");
					e.printStackTrace();
				}
				break;
			case 1:
				// 插入更多数据
				Bundle data = msg.getData();
				List<ZZChatMsgRespon> myDatas = (List<ZZChatMsgRespon>) data
						.getSerializable("myDatas");
				// Adopts the list from the bundle, re-attaches the adapter and restores the saved
				// row and offset, then ends the refresh and cancels the watchdog.
				mDataArrays = myDatas;
				int newCursorPosition = data.getInt("newCursorPosition");
				int offsetY = data.getInt("offsetY");
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mListView.setSelectionFromTop(newCursorPosition, offsetY);
				swipeRefreshLayout.setRefreshing(false);
				if (timer!=null) {
					timer.cancel();
				}
				if (task!=null) {
					task.cancel();
				}
				break;
			case 2:
				Bundle data2 = msg.getData();
				List<ZZChatMsgRespon> msgRes = (List<ZZChatMsgRespon>) data2.getSerializable("msgRes");
				mDataArrays = msgRes;
				int firstVisiblePos = data2.getInt("firstVisiblePos");
				int y = data2.getInt("y");
				boolean isButtom = data2.getBoolean("isButtom");
				mAdapter.notifyDataSetChanged();
				// On the first batch, the jump to the last row is posted so it runs after the list
				// has laid out. Later batches keep the user's place unless the list was at the
				// bottom.
				if (isFirstEnter) {
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(mAdapter.getCount() - 1);
						}
					});

					isFirstEnter = false;
				}else {
					if (!isButtom) {
						mListView.setSelectionFromTop(firstVisiblePos, y);
					}
				}
				break;
			case 3:
				// Runs after 200 ms and acts only if the bar is still shown, so a repeated code 3
				// does nothing. Input is unlocked only when the user is not muted.
				progressbar.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (progressbar.getVisibility() == View.VISIBLE) {
							progressbar.setVisibility(View.GONE);
							if (!isNotSpeak) {
								unDisabledWidget();
							}
							if (getActivity() != null) {
								ChatAndTopicFragmentActivity ct = (ChatAndTopicFragmentActivity) getActivity();
								ct.btn.setEnabled(true);
							}
						}
					}
				}, 200l);
				break;
			case 4:
				mListView.setAdapter(mAdapter);
				break;
			case 5:
				// 发送消息,显示圆圈
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
				break;
			case 6:
				// 消息超时处理
				mAdapter.notifyDataSetChanged();
				break;
			case 7:
				// 刷新动画状态
				swipeRefreshLayout.setRefreshing(false);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
				}
				break;
				case 11:
					ToolUtils.showToast(getActivity(), "文件未找到");
					break;
			default:
				break;
			}
		}
	}
	
	/** 请求历史记录 */
	public void firstRequestGetHistoryMsg() {
		// Asks for the room's status and latest messages, with queue id "0" and the first-entry
		// flags set. It also sends AppContext's stored ov, shield flag and max sids. The token
		// goes into the static flagStr so getMessage treats the reply as a full snapshot. After
		// sending, it broadcasts "intervel" with the room guid. Runs on a new thread and sends
		// nothing if the client is off or the network is down.
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
				.toUpperCase(Locale.CHINESE);
		ChatRoomFragment.flagStr = flagStr;
		new Thread() {
			@Override
			public void run() {
				if (appContext.isClientStart() && appContext.isNetworkConnected()) {
					Client client = appContext.getClient();
					ClientOutputThread out = client.getClientOutputThread();
					TranObject<String> o = new TranObject<String>(4);
					HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
					msg.setType("3");
					msg.setVersion("150508");
					msg.setSignCurrent(flagStr);
					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(appContext.pageId);
					msg.setFuid(appContext.getLoginUser().getUserEternalId());
					msg.setAct("getserverstatuformobile");
					msg.setDevicetype("3");
					msg.setCg(chatroomInfo.getGuid());
					msg.setQi("0");
					msg.setIsfirst("1");
					msg.setIc("1");
					msg.setOs("1");
					msg.setOv(AppContext.ov);
					msg.setIh(AppContext.isShield);
					msg.setPrivateMaxSid(AppContext.SiMaxSid);
					msg.setFs(AppContext.maxMessageSid);
					msg.setIgpcs("1");
					String str = HeartbeatMsgInfo.writeXmlStr(msg);
					String encryptStr = EncryptUtil.getEncryptMsgString(3,
							"ZZCHAT0001", str);
					o.setObject(encryptStr);
					out.setMsg(o);
					Intent broadCast = new Intent();
					broadCast.setAction("intervel");
					broadCast.putExtra("intervel", "intervel_status");
					broadCast.putExtra("guid", chatroomInfo.getGuid());
					getActivity().sendBroadcast(broadCast);
				}
			}
		}.start();

	}

	/**
	 * 隐藏输入框
	 */
	@SuppressLint("NewApi")
	public void hideSoftInputView() {
		// Hides the soft keyboard from et_msg's window, then sleeps 80 ms on the calling thread
		// before the caller opens the emoji keyboard, a panel or a dialog.
		InputMethodManager manager = ((InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
	
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}


	/**
	 * Binds views from the inflated layout and must run before init. Tapping a receiver chip
	 * removes that receiver, hides the strip when it becomes empty, and clears both activity
	 * selection sets.
	 */
	private void findViewById() {
		et_msg = (EditText) view.findViewById(R.id.et_msg);
		image_face = (ImageButton) view.findViewById(R.id.image_face);
		bt_add = (ImageButton) view.findViewById(R.id.bt_add);
		bt_send = (Button) view.findViewById(R.id.bt_send);
		mListView = (ListView) view.findViewById(R.id.lv_msgwindow);
		progressbar = (LinearLayout) view.findViewById(R.id.progressbar);
		mLlAffix = (LinearLayout) view.findViewById(R.id.ll_chatmain_affix);
		mTvTakPicture = (TextView) view.findViewById(R.id.tv_chatmain_affix_take_picture);
		mIvAffixAlbum = (TextView) view.findViewById(R.id.tv_chatmain_affix_album);
		mIvAffixFile = (TextView) view.findViewById(R.id.tv_chatmain_affix_file);
		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_layout);

		relistview = (HorizontalListView) view.findViewById(R.id.relistview);

		reAdapter = new ReAdapter(getActivity(), receiveUserList);
		relistview.setAdapter(reAdapter);
		relistview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				receiveUserList.remove(position);
				if(receiveUserList.size()<=0 && relistview.getVisibility()==View.VISIBLE ){
					relistview.setVisibility(View.GONE);
				}
				reAdapter.notifyDataSetChanged();
				ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
				activity.personAdapter.getPositionSet().clear();
				activity.seachAdapter.getPositionSet().clear();
				activity.personAdapter.notifyDataSetChanged();
				activity.seachAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 根据服务器返回的状态判断是否被禁言, isFirst 是否是第一次进入
	 * */
	private void isForbidSpeak(boolean isFirst, boolean isEm) {

		// isStop is true when this room's guid is in AppContext.os's disablesendmsg list. The
		// state changes only on a transition, and only when isFirst is true or the snapshot
		// carried an os value (isEm false). Muting locks input and writes a notice into the field;
		// unmuting clears the field and unlocks it. Example: already muted with isStop still true
		// does nothing.
		boolean isStop = false;
		// 如果不是在json解析中后,设置用户数据,直接取自登录的数据
		if (AppContext.os != null && AppContext.os.getDisablesendmsg() != null) {
			for (int i = 0; i < AppContext.os.getDisablesendmsg().length; i++) {
				String guid = AppContext.os.getDisablesendmsg()[i].getGuid();
				if (chatroomInfo.getGuid().equals(guid)) {
					isStop = true;
					break;
				}
			}
		}

		if (isFirst || !isEm) {
			if (isStop && !isNotSpeak) {
				Toast.makeText(getActivity(), "您已被禁言", Toast.LENGTH_LONG).show();
				isNotSpeak = true;
				disabledWidget("您在本频道已被禁言");
			} else if (!isStop && isNotSpeak) {
				Toast.makeText(getActivity(), "您可以发言了", Toast.LENGTH_LONG).show();
				isNotSpeak = false;
				et_msg.setText("");
				unDisabledWidget();
			}
		}
	}

	/**
	 * 根据服务器返回的状态判断是否被请离频道
	 * */
	private void isForbidInto() {

		// If this room's guid is in os's limitedaccess list, the activity is finished and a toast
		// names the room.
		boolean isStop = false;
		// 如果不是在json解析中后,设置用户数据,直接取自登录的数据
		if (AppContext.os != null && AppContext.os.getLimitedaccess() != null) {
			for (int i = 0; i < AppContext.os.getLimitedaccess().length; i++) {
				String guid = AppContext.os.getLimitedaccess()[i].getGuid();
				if (chatroomInfo.getGuid().equals(guid)) {
					isStop = true;
					break;
				}
			}
		}

		if (isStop) {
			getActivity().finish();
			Toast.makeText(getActivity(),
					"您已被请离 <" + chatroomInfo.getName() + "> 频道",
					Toast.LENGTH_LONG).show();
		}
	}

	
   @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent imageReturnIntent) {
        // Only RESULT_OK is handled, and while muted every result is refused with a toast. Code 1
        // sends cameraImagePath when the captured file exists. Code 2 resolves the picked Uri
        // through the MediaStore DATA column and stores the path in cameraImagePath before
        // sending. Code 3 resolves the Uri with FileUtils.getPath and sends it as a file. Any
        // exception is printed and dropped.
        if (resultCode == Activity.RESULT_OK) {
        	try {
        		if (isNotSpeak) {
        			if (getActivity()!=null) {
        				Toast.makeText(getActivity(), "您已被禁言,发送失败", Toast.LENGTH_LONG).show();
					}
				}else {
                    switch (requestCode) {
                    	case 1: // 拍照
                        	if (cameraImagePath != null && new File(cameraImagePath).exists()) {
                        		sendFileMsg(true,cameraImagePath);
                        	}else {
                        		Toast.makeText(getActivity(), "文件不存在或文件错误",Toast.LENGTH_SHORT).show();
                        	}
                    		break;
                    	case 2: // 相册
                    		Uri selectedImage = imageReturnIntent.getData();
                    		if (selectedImage != null) {
                    	        String[] filePathColumn = { MediaStore.Images.Media.DATA };  
                    	    	// A null cursor ends the album case without any message.
                    	    	Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                    	    	if (cursor != null) {
                    	    		cursor.moveToFirst();
                    	    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);    
                    	    		String picturePath = cursor.getString(columnIndex);
                    	    		cursor.close();
                    	    		if (new File(picturePath).exists()) {
                    	    			cameraImagePath = picturePath;
                                		sendFileMsg(true,cameraImagePath);
                    	    		}else {
                    	    			Toast.makeText(getActivity(), "文件不存在或文件错误",Toast.LENGTH_SHORT).show();
                    	    		}
                    	    	}
                    		}
                    		break;
                    	case FILE_SELECT_CODE: // 文件选择
                    		 Uri uri = imageReturnIntent.getData(); 
                    		 if (uri != null) {
                    			 String path = FileUtils.getPath(getActivity(), uri); 
                    			  if (path != null) {
                    				  if (new File(path).exists()) {
                    					  sendFileMsg(false, path);
                    				  }else {
										Toast.makeText(getActivity(), "文件不存在或文件错误",Toast.LENGTH_SHORT).show();
									}
                    			  }
							}
                    		break;
                    default:
                        break;
                    }
				}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }

	/** 开启拍照 */
    private void startTakePhoto() {
        // Requires mounted external storage and creates the image folder if needed; without a save
        // path it shows a toast and returns. The file name joins a fixed prefix, the current
        // milliseconds and a random number from 100000000 to 1099999999. The path is stored in
        // cameraImagePath before the camera starts so onActivityResult can find the file.
        String savePath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            savePath = ToolUtils.IMAGE_PATH_SDCARD;
            File savedir = new File(savePath);
            if (!savedir.exists()) {
				boolean isSuccess = savedir.mkdirs();
				if (isSuccess) {
					Toast.makeText(getActivity(), "创建图片缓存文件夹成功", Toast.LENGTH_SHORT).show();  
				}else {
					Toast.makeText(getActivity(), "创建图片缓存文件夹失败", Toast.LENGTH_SHORT).show();  
				}
			}
        }

        if (TextUtils.isEmpty(savePath)) {
        	ToolUtils.showToast(getActivity(), "无法保存照片，请检查SD卡是否挂载");
            return;
        }

        long timeStamp = System.currentTimeMillis();  
        
        int randomImgName = 100000000 + (int)(Math.random()*1000000000);
        
        String fileName = "calnolia_" + timeStamp + "_" + randomImgName + ".jpg";
        
        File out = new File(savePath, fileName);
        Uri uri = Uri.fromFile(out);
        cameraImagePath = savePath + fileName;
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }
    
    /** 发送文件类型消息 */
    private void sendFileMsg(boolean isImageType, String path) {
		// Adds a pending attachment row and starts its upload. Images (type "7") take their source
		// from cameraImagePath; files (type "2") get name, format, size text, icon and path.
		// Receivers are chosen as in sendMessage. The row starts in status 8 (waiting) at progress
		// 0 with no msgArrays entry, so it never times out; the upload listener and getMessage
		// confirm it instead.
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
		msgRespon.setSignCurrent(flagStr);
		ZZChatMessageBan ban = new ZZChatMessageBan();
		if (isImageType) {
			msgRespon.setMsgType("7");
			ban.setImg_src(cameraImagePath);
			ban.setImg_thumbsrc(cameraImagePath);
		}else {
			msgRespon.setMsgType("2");
			ban.setFile(FileUtil.getFileName(path));
			ban.setFile_type(FileUtil.getFileFormat(path));
			ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(path)));
			ban.setFile_ico(FileUtils.getFileIco(FileUtil.getFileFormat(path)));
			ban.setFile_src(path);
		}
		msgRespon.setContent_mobile(ban);
		msgRespon.setSenderId(appContext.getLoginUser().getUserEternalId());
		msgRespon.setSenderName(appContext.getLoginUser().getUserShowName());
		msgRespon.setCreatedate("-100");
		List<UserInfo> users;
		if (receiveUserList != null && receiveUserList.size() > 0) {
			users = receiveUserList;
		} else {
			users = ((ChatAndTopicFragmentActivity) getActivity()).getReceiverlist();
		}	
		final List<UserInfo> userInfos; 
		userInfos = users; 
		if (userInfos != null && userInfos.size() > 0) {
			StringBuilder str = new StringBuilder();
			StringBuilder strUid = new StringBuilder();
			for (int i = 0; i < userInfos.size(); i++) {
				if (i != userInfos.size() - 1) {
					str.append(userInfos.get(i).getUsername() + ",");
					strUid.append(userInfos.get(i).getUid() + ",");
				} else {
					str.append(userInfos.get(i).getUsername());
					strUid.append(userInfos.get(i).getUid());
				}
			}
			msgRespon.setReceiverName(str.toString());
			msgRespon.setReceiverid(strUid.toString());
			Log.e("接收人名字", str.toString());
		} else {
			msgRespon.setReceiverName("所有人");
			msgRespon.setReceiverid("0");
		}
		final String receiverId = msgRespon.getReceiverid();
		final String receiverName = msgRespon.getReceiverName();
		msgRespon.setFileStatus(8);
		msgRespon.setProgress(0);
		mDataArrays.add(msgRespon);
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mAdapter.getCount() - 1);
		uploadFile(path, flagStr, receiverId, receiverName);
	}
    
    /**
     * On a new thread, starts an upload unless one is already running. A skipped call leaves its
     * row in status 8 until the next success or failure picks it up. Spaces are stripped from the
     * file name, any previous upload is stopped, and after 1.5 s an UploadInfo carrying the token
     * and receivers is started.
     */
    private void uploadFile(final String filePath,final String flagStr, final String receiverId, final String receiverName) {
		new Thread(){
			public void run() {
				if (!isUploading) {
					isUploading = true;
					String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
					UploadUtil uploadUtil = UploadUtil.getInstance();
					uploadUtil.stopUpload();
					try {
						Thread.sleep(1500);
						UploadInfo info = new UploadInfo();
						info.setFileMark(flagStr);
						info.setFilePath(filePath);
						info.setFileName(tFileName);
						info.setUploadListener(uploadFileListener);
						info.setReceiverId(receiverId);
						info.setReceiverName(receiverName);
						uploadUtil.setUploadInfo(info);
						uploadUtil.startUpload();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
    	}.start();
    }
    
    
    /**
     * UploadUtil callbacks; each one identifies its row by the row's sign token.
     */
    public class UploadFileListener implements UploadUtil.UploadListener{

		@Override
		public void uploadProgress(int progress, String flagStr) {
			setUpFileStatus(flagStr, 5, progress);
			updateSingleRowBySignCurrent(mListView, flagStr);
		}

		@Override
		public void uploadSuccess(final String successResult, final String flagStr, final String receiverId, final String receiverName) {
			// Marks the row 5 at 100%, which means uploaded but not yet confirmed. Then, on a new
			// thread, it sends the message naming the uploaded sid, taken after the last "?" of
			// the result: "...?sid9" gives "sid9", and a result without "?" is used whole. The
			// server reply moves the row to 6 in getMessage.
			isUploading = false;
			setUpFileStatus(flagStr, 5, 100);
			updateSingleRowBySignCurrent(mListView, flagStr);
			new Thread(){
				public void run() {
					try {
						if (mDataArrays != null && mDataArrays.size()>0) {
							for (ZZChatMsgRespon msgRespon: mDataArrays) {
								String signCurrent = msgRespon.getSignCurrent();
								String msgType = msgRespon.getMsgType();
								if (signCurrent != null && !signCurrent.isEmpty()) {
									if (signCurrent.equals(flagStr)) {
										String src = "";
										if ("7".equals(msgType)) {
											src = msgRespon.getContent_mobile().getImg_src();
										}else if ("2".equals(msgType)) {
											src = msgRespon.getContent_mobile().getFile_src();
										}
										int position = successResult.lastIndexOf("?");
										String sid = successResult.substring(position + 1);
										sendFileMsgToServer(sid, flagStr, src, receiverId, receiverName, msgType);
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e("上传文件", "上传文件Exception");
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		public void uploadFail(String failResult, String flagStr) {
			Log.e("上传失败", "上传失败！" + failResult);
			// Marks the row 7 (failed) and starts the first row still waiting in status 8, so one
			// failure does not stall the queue.
			isUploading = false;
			setUpFileStatus(flagStr, 7,0);
			updateSingleRowBySignCurrent(mListView, flagStr);
			new Thread(){
				public void run() {
					if (mDataArrays != null && mDataArrays.size()>0) {
						for (ZZChatMsgRespon msgRespon: mDataArrays) {
							String msgType = msgRespon.getMsgType();
							int fileStatus = msgRespon.getFileStatus();
							if (fileStatus == 8) {
								if ("7".equals(msgType) || "2".equals(msgType)) {
									String src = "";
									if ("7".equals(msgType)) {
										src = msgRespon.getContent_mobile().getImg_src();
									}else if ("2".equals(msgType)) {
										src = msgRespon.getContent_mobile().getFile_src();
									}
									String receiverid = msgRespon.getReceiverid();
									String receivername = msgRespon.getReceiverName();
									String signCurrent = msgRespon.getSignCurrent();
									uploadFile(src, signCurrent, receiverid, receivername);
									break;
								}
							}
						}
					}
				}
			}.start();
		}
    }
    
    
    /**
     * Sends the message for an uploaded attachment, carrying the upload sid. For images, only the
     * bounds of the local file are decoded (inJustDecodeBounds) to report width and height;
     * BitmapFactory reports -1 when the file cannot be decoded. For files, the local path goes
     * into file_src. Otherwise the request is built like sendMsg.
     */
    public void sendFileMsgToServer(final String sid,final String flagStr,final String path,final String receiverId,final String receiverName,final String msyType) {
        if (appContext.isClientStart()) {
			Client client = appContext.getClient();
			ClientOutputThread out = client.getClientOutputThread();
			TranObject<String> o = new TranObject<String>(3);
			RequestMessage message = new RequestMessage();
			message.setType("3");
			message.setVersion("150508");
			message.setSignCurrent(flagStr);
			message.setSignParent("");
			message.setMarkCurrent("ZZCHAT0001");
			message.setPageId(appContext.pageId);
			message.setfUid(appContext.getLoginUser().getUserEternalId());
			message.setAct("sendmsg");
			message.setDeviceType("3");
			message.setMsgType("1");
			message.setChatroomGuid(chatroomInfo.getGuid());
			message.setuName(appContext.getLoginUser().getUserShowName());
			ZZChatMessageBan chatBean = new ZZChatMessageBan();
			chatBean.setVersion("150508");
			chatBean.setType("1");
			chatBean.setSendid(appContext.getLoginUser().getUserEternalId());
			chatBean.setReceiverlist(receiverId);
			message.setReceiverName(receiverName);
			message.setReceiverId(receiverId);
			chatBean.setCreate_date(appContext.getProxyDate());
			chatBean.setChatroom_guid(chatroomInfo.getGuid());
			chatBean.setGuid(flagStr);
			chatBean.setSid(sid);
			if ("7".equals(msyType)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				chatBean.setImg_width(String.valueOf(options.outWidth));
				chatBean.setImg_height(String.valueOf(options.outHeight));
			}else if ("2".equals(msyType)) {
				chatBean.setFile_src(path);
			}
			String msgStr = ZZChatMessageBan.writeXmlStr(chatBean);
			msgStr = StrDecodeAndEncod.encodeAmp(msgStr);
			message.setContent(msgStr);
			Log.e("发送的聊天消息体", msgStr);
			String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
			String encryptStr = EncryptUtil.getEncryptMsgString(3,"ZZCHAT0001", str);
			o.setObject(encryptStr);
			out.setMsg(o);
		}
    } 
   
	/***
	 * 接收人adapter
	 */
	class ReAdapter extends BaseAdapter {
		/**
		 * Reads receiveUserList directly, so callers must call notifyDataSetChanged after changing
		 * that list.
		 */
		private LayoutInflater mInflater;
		private Context context;
		private List<UserInfo> reList;

		public ReAdapter(Context context, List<UserInfo> relist) {
			this.context = context;
			this.reList = relist;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return reList.size();
		}

		@Override
		public Object getItem(int position) {
			return reList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView and its UnameHolder when one is given, so only the name text is
			// set on each call.
			final UserInfo info = reList.get(position);
			UnameHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.revice_uname_item,
						null);
				holder = new UnameHolder();
				/* 得到各个控件的对象 */
				holder.uname = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (UnameHolder) convertView.getTag();
			}
			holder.uname.setText(info.getUsername());
			return convertView;
		}
	}

	/**
	 * Holds the name view of one receiver chip.
	 */
	static class UnameHolder {
		TextView uname;
	}
	
	 /**
	  * Resends a timed-out row on the executor. It clears the timeout flag, relabels the row's
	  * msgArrays entry to position + 10000 so MyHandler case 0 will replace the row, starts a
	  * 20-second watcher thread, then calls reSend. If no entry matches, the watcher checks a new
	  * empty map that never equals an entry in msgArrays, so no timeout is marked.
	  */
	 class MsgRunnable implements Runnable {
			ZZChatMsgRespon respon;
			int position;

			public MsgRunnable(ZZChatMsgRespon respon, int position) {
				super();
				this.respon = respon;
				this.position = position;
			}

			@Override
			public void run() {
				respon.setIsTimeout(0);
				final ZZChatMsgRespon data = respon;
				Message message = Message.obtain();
				message.what = 6;
				mHandler.sendMessage(message);
				HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
				outer:
				for (HashMap<String, Integer> map : msgArrays) {
					Iterator<Entry<String, Integer>> iterator = map.entrySet()
							.iterator();
					while (iterator.hasNext()) {
						Entry<String, Integer> entry = iterator.next();
						String signCurrent = entry.getKey();
						if (signCurrent.equals(data.getSignCurrent())) {
							entry.setValue(position + 10000);
							hashmap = map;
							break outer;
						}
					}
				}
				final HashMap<String, Integer> hashmap1 = hashmap;
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(20000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (msgArrays.contains(hashmap1)) {
							// 超时消息msg
							mDataArrays.get(position).setIsTimeout(1);
							Message message = Message.obtain();
							message.what = 6;
							mHandler.sendMessage(message);
						}
					}
				}).start();
				reSend(data);

			}
		}
	
	/**
	 * Downloads a preview original on the executor through buildAttachment, stores the record, and
	 * posts imgHandler code 0 with the local path and the original source. It returns without
	 * posting when there is no native path; buildAttachment has already posted code 1 in that
	 * case.
	 */
	class SaveImgRunnable implements Runnable {
        String path;
        String sid;
		String imgSrc;
		
		public SaveImgRunnable(String path, String sid, String imgSrc) {
			super();
			this.path = path;
			this.sid = sid;
			this.imgSrc = imgSrc;
		}

		@Override
		public void run() {
			AttachmentBean attachmentBean = buildAttachment(sid,path);
			if (attachmentBean == null || attachmentBean.getNativepath() == null) {
				return;
			}
			try {
				AppContext.appContext.myDbUtils.save(attachmentBean);
				Message message = Message.obtain();
				message.what = 0;
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putString("imgSrc", imgSrc);
				message.setData(bundle);
				imgHandler.sendMessage(message);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	


	/**
	 * Resets the screen to its loading state and reloads. It shows the bar and locks input if
	 * needed, empties the rows, and requests the first history again, so the next batch jumps to
	 * the bottom.
	 */
	public void onResult(int requestCode, int resultCode, Intent data) {
		if (progressbar!=null) {
			if (progressbar.getVisibility()==View.GONE) {
				progressbar.setVisibility(View.VISIBLE);
				disabledWidget("");
				if (getActivity()!=null) {
					ChatAndTopicFragmentActivity ct = (ChatAndTopicFragmentActivity) getActivity();
					ct.btn.setEnabled(false);
				}
			}
		}
		mDataArrays.clear();
		mAdapter.notifyDataSetChanged();
		isFirstEnter = true;
		firstRequestGetHistoryMsg();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears AppContext.cumMap and records how far this room has been read. maxQid starts from
		// the room's entry in AppContext.coc and is raised to the last row's queue id when that is
		// larger. For classify 2, the matching cocChatBack entry is only ever raised; for classify
		// 3, the cocDwBack entry is set unconditionally. Example: coc "40", last row "45", back
		// entry "42" gives "45". Queue ids must parse as integers.
		AppContext.cumMap.clear();
		if (AppContext.classify == 2) {
			if (AppContext.coc != null) {
				for (ChatOnlineCountMsgInfo coc : AppContext.coc) {
					if (coc.getGuid().equalsIgnoreCase(chatroomInfo.getGuid())) {
						maxQid = coc.getMaxqid();
						break;
					}
				}
			}
			if (mDataArrays != null && mDataArrays.size()!=0) {
				String qid = mDataArrays.get(mDataArrays.size()-1).getQueueId();
				if (qid != null && ((Integer.valueOf(qid) > Integer.valueOf(maxQid)))) { //当前的qid比请求的qid还要大
					maxQid = qid;
				}
			}
			for (ChatOnlineCountMsgInfo chat : AppContext.cocChatBack) {
				if (chat.getGuid().equalsIgnoreCase(chatroomInfo.getGuid())) {
					if (Integer.valueOf(chat.getMaxqid()) < Integer.valueOf(maxQid)) {
						chat.setMaxqid(maxQid); //已经读了,就将请求置为最大
					}
					break;
				}
			}
		} else if (AppContext.classify == 3) {

			if (AppContext.coc != null) {
				for (ChatOnlineCountMsgInfo coc : AppContext.coc) {
					if (coc.getGuid().equalsIgnoreCase(chatroomInfo.getGuid())) {
						maxQid = coc.getMaxqid();
						break;
					}
				}
			}
			if (mDataArrays != null && mDataArrays.size()!=0) {

				String qid = mDataArrays.get(mDataArrays.size()-1).getQueueId();
				if (qid != null && ((Integer.valueOf(qid) > Integer.valueOf(maxQid)))) { //当前的qid比请求的qid还要大
					maxQid = qid;
				}
			}
			for (ChatOnlineCountMsgInfo chat : AppContext.cocDwBack) {
				if (chat.getGuid().equalsIgnoreCase(chatroomInfo.getGuid())) {
					chat.setMaxqid(maxQid); //已经读了,就将请求置为最大
					break;
				}
			}
		}
	}

	
	/** 禁用界面 */
	private void disabledWidget(String str) {
		// Locks every input control and closes the attachment panel and emoji keyboard. A
		// non-empty str is written into the field as a notice; an empty one leaves the text as it
		// is.
		et_msg.setEnabled(false);
		if (str != null && !str.isEmpty()) {
			et_msg.setText(str);
		}
		bt_send.setEnabled(false);
		image_face.setEnabled(false);
		bt_add.setEnabled(false);
        if (mLlAffix != null && mLlAffix.isShown()) {
            mLlAffix.setVisibility(View.GONE);
        }
        if (keyboardFragment != null && keyboardFragment.isShow()) {
            keyboardFragment.hideEmojiKeyBoard();
        }
	}
	
	/** 启用界面 */
	private void unDisabledWidget() {
		// Re-enables the controls only and does not clear the notice text; isForbidSpeak clears
		// that itself when unmuting.
		et_msg.setEnabled(true);
		bt_send.setEnabled(true);
		image_face.setEnabled(true);
		bt_add.setEnabled(true);
	}
	
	/**
	 * 上传失败时,提示是否需要重新上传文件
	 * @param entity
	 */
    private void uploadFileShowDialog(final ZZChatMsgRespon entity) {
        // Offers a re-upload only for rows in status 7; any other status does nothing. Re-upload
        // sets status 8 and calls uploadFile with the row's source and receivers, and that call is
        // skipped while another upload runs.
        int fileStatus = entity.getFileStatus();
        if (fileStatus == 7) {
            final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation); // 添加动画
            window.setContentView(R.layout.alertdialog);
            /* 自定义弹框 */
            TextView tv_content1 = (TextView) window
                .findViewById(R.id.tv_content1);
            if (fileStatus == 7) { // 上传失败
               tv_content1.setText("重新上传");
               tv_content1.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     try {
                        String flagStr = entity.getSignCurrent();
                        setUpFileStatus(flagStr, 8, 0);
                        updateSingleRowBySignCurrent(mListView, flagStr);
                        String src = "";
                        String msgType = entity.getMsgType();
						if ("7".equals(msgType)) {
							src = entity.getContent_mobile().getImg_src();
						}else if ("2".equals(msgType)) {
							src = entity.getContent_mobile().getFile_src();
						}
                        uploadFile(src, flagStr, entity.getReceiverid(), entity.getReceiverName());
                     } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(appContext, "操作失败", Toast.LENGTH_SHORT).show();
                     }
                     dlg.cancel();
                  }
               });
            }
        }
    }
	
	/**
	 *  打开,点击文件消息, 情况如下
	 *  1.文件未下载过在本地 , 显示下载图标.
	 *  2.文件已下载在本地 ,显示打开图标
	 * @param entity 消息data
	 */
    private void downloadFile(final ZZChatMsgRespon entity) {
		// Dialog for another user's file; status 2 (downloading) opens nothing. Status 0 offers a
		// download, 3 offers open and re-download, and 4 offers a retry; any other status shows
		// the default first label, which also starts a download. Opening builds the path in the
		// download folder only when the name passes isInDownloadFolder.
		int fileStatus = entity.getFileStatus();
		if (fileStatus != 2) {
			final AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setWindowAnimations(R.style.PopupAnimation); // 添加动画
			window.setContentView(R.layout.alertdialog);
			/* 自定义弹框 */
			TextView tv_content1 = (TextView) window
					.findViewById(R.id.tv_content1);
			TextView tv_content2 = (TextView) window
					.findViewById(R.id.tv_content2);
			LinearLayout ll_content2 = ((LinearLayout) window
					.findViewById(R.id.ll_content2));
			if (fileStatus == 0) { // 未下载
				tv_content1.setText("下载文件");
			} else if (fileStatus == 3) { // 已下载
				tv_content1.setText("打开文件");
				ll_content2.setVisibility(View.VISIBLE);
				tv_content2.setText("重新下载");
			} else if (fileStatus == 4) {
				tv_content1.setText("重新下载");
			}

			if (fileStatus == 3) {
				tv_content1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							String name = entity.getContent_mobile().getFile();
							if (isInDownloadFolder(name)) {
								String path = ToolUtils.FILE_PATH_SDCARD + name;
								Intent intent = Common.openFile(path);
								ChatRoomFragment.this.getActivity().startActivity(
										intent);
							} else {
								Toast.makeText(ChatRoomFragment.this.getActivity(),
										"打开文件失败，文件不存在或无法打开",Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(ChatRoomFragment.this.getActivity(),
									"打开文件失败，文件不存在或无法打开",Toast.LENGTH_SHORT).show();
						}
						dlg.cancel();
					}
				});
				tv_content2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startDownloadFile(entity);
						dlg.cancel();
					}
				});
			} else {
				tv_content1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startDownloadFile(entity);
						dlg.cancel();
					}
				});
			}

		}
	}
	
	/**
	 * 开始下载文件
	 * @param entity 消息data
	 */
    private void startDownloadFile(final ZZChatMsgRespon entity) {
		// Downloads with HttpUtils into the download folder. The URL is UploadFile.GET_URL plus
		// the stored source with HTML entities decoded. A name that fails isInDownloadFolder gets
		// no target, and only a toast is shown. Status goes to 1 (waiting), then 2 with a
		// percentage, then 3 on success or 4 on failure, and each step refreshes the single row.
		final String sid = entity.getContent_mobile().getFile_sid();
		String url = entity.getContent_mobile().getFile_src();
		String fileName = entity.getContent_mobile().getFile();
		String urlPath = (UploadFile.GET_URL + url).replace("&amp;", "&")
				.replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&acute;", "'").replace("&lt;", "<");
		final String target = isInDownloadFolder(fileName) ? ToolUtils.createNewDownloadFile(fileName) : null;
		if (target == null && TextUtils.isEmpty(target)) {
			Toast.makeText(getActivity(), "SD卡文件创建失败，无法下载", Toast.LENGTH_SHORT).show();
		} else {
			Log.e("文件下载进度", "文件等待下载");
			// 文件等待下载
			setFileStatusBySid(sid, 1, 0);
			updateSingleRowBySid(mListView, sid);
			// 开始下载文件
			HttpUtils http = new HttpUtils();
			http.download(urlPath, target, new RequestCallBack<File>() {
				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
					// Progress is current over total as a percentage, so 512 of 2048 bytes gives
					// 25.
					float f = (float) current / total;
					int progress = (int) (f * 100);
					setFileStatusBySid(sid, 2, progress);
					updateSingleRowBySid(mListView, sid);
					Log.e("文件下载进度", current + "/" + total + " * 100 = "
							+ (int) (f * 100) + "%");
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					Log.e("文件下载进度", "文件下载完成");
					setFileStatusBySid(sid, 3, 100);
					updateSingleRowBySid(mListView, sid);
				}

				@Override
				public void onFailure(HttpException e, String s) {
					Log.e("文件下载进度", "文件下载失败");
					Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
					setFileStatusBySid(sid, 4, 0);
					updateSingleRowBySid(mListView, sid);
				}
			});
		}
	}
	
    /**
     * Updates only the first row whose file sid equals sid.
     */
    private void setFileStatusBySid(String sid, int status, int progress) {
		if (mDataArrays != null && mDataArrays.size() > 0) {
			for (ZZChatMsgRespon msgRespon : mDataArrays) {

				if (msgRespon.getContent_mobile().getFile_sid().equals(sid)) {
					msgRespon.setFileStatus(status);
					msgRespon.setProgress(progress);
					break;
				}
			}
		}
	}

    /**
     * Updates only the first row whose sign token equals flagStr; rows without a token are
     * skipped.
     */
    private void setUpFileStatus(String flagStr, int status, int progress) {
		if (mDataArrays != null && mDataArrays.size() > 0) {
			for (ZZChatMsgRespon msgRespon : mDataArrays) {

				String signCurrent = msgRespon.getSignCurrent();
				if (signCurrent != null && !signCurrent.isEmpty()) {
					if (signCurrent.equals(flagStr)) {
						msgRespon.setFileStatus(status);
						msgRespon.setProgress(progress);
						break;
					}
				}
			}
		}
	}

	/**
	 * Re-binds only the visible row with the given token by passing its existing child view to
	 * mAdapter.getView, which avoids a full notifyDataSetChanged. Rows off screen are not touched,
	 * and exceptions while checking rows are ignored.
	 */
	private void updateSingleRowBySignCurrent(final ListView listView, String flagStr) {
		if (listView != null) {
			int start = listView.getFirstVisiblePosition();
			for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
				try {
					if (flagStr.equals(((ZZChatMsgRespon) listView.getItemAtPosition(i)).getSignCurrent())) {
						View view = listView.getChildAt(i - start);
						mAdapter.getView(i, view, listView);
						break;
					}
				}catch(Exception e){}
			}
		}
	}

	/**
	 * Same single-row refresh as updateSingleRowBySignCurrent, matched by file sid; rows whose
	 * check throws are skipped.
	 */
	private void updateSingleRowBySid(final ListView listView, String sid) {
		if (listView!=null) {
			int start = listView.getFirstVisiblePosition();
			for(int i=start, j=listView.getLastVisiblePosition();i<=j;i++){
				try{
					if (sid.equals(((ZZChatMsgRespon)listView.getItemAtPosition(i)).getContent_mobile().getFile_sid())) {
						View view = listView.getChildAt(i-start);
						mAdapter.getView(i, view, listView);
						break;
					}
				}catch(Exception e){}
			}
		}
	}


}
