/*
 * Shows one topic's detail screen. At the top is a header with the topic's title, text, images,
 * shared items and attached files; below it is a list of replies that the user can extend with
 * text, faces, photos and files. Each server request goes through AppContext.sClient as encrypted
 * XML carrying a random signature; getMessage matches each reply's signParent against the
 * signatures kept in fields and hands UI work to myHandler by message code. A timer started in
 * onResume polls for new replies, and pulling the list down loads older history. File rows move
 * through fileStatus values: 8 queued, 5 uploading, 6 confirmed or own, 7 upload failed, and 1 to
 * 4 for download start, progress, done and failure.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.TopicEveryChatAdapter;
import com.calnolia.zzchatroom.adapter.TopicEveryShareListAdapter;
import com.calnolia.zzchatroom.adapter.TopicGridViewAdapter;
import com.calnolia.zzchatroom.adapter.TopicHeadFileAdapter;
import com.calnolia.zzchatroom.bean.AddFriendBean;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.BaseTopic;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.Remark;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.TopicAndQuestionMaxId;
import com.calnolia.zzchatroom.bean.TopicHead;
import com.calnolia.zzchatroom.bean.TopicInfoContent;
import com.calnolia.zzchatroom.bean.TopicInfoHead;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;
import com.calnolia.zzchatroom.bean.TopicMaxId;
import com.calnolia.zzchatroom.bean.TopicParseMsgInfo;
import com.calnolia.zzchatroom.bean.TopicPayScore;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.ImagePreviewUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.OpenFileUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.view.CustomDia;
import com.calnolia.zzchatroom.view.SelectPicPopupWindow;
import com.calnolia.zzchatroom.view.WrapHeightGridView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类别：话题详情+资源详情展示
 */
public class TopicInfoActivityNew extends BaseActivity implements View.OnClickListener {


    private AppContext appContext;
    private TextView backBtn;
    private TextView head_text_title;
    /**
     * Header inflated from topic_head_item and added as the reply list's header view, so a
     * ListView position in mPullRefreshListView is one more than the matching adapter index.
     */
    private View view;
    WrapHeightGridView gridView;
	/**
	 * mPullRefreshListView holds the replies; shareListView sits inside the header view and shows
	 * the topic's shared items.
	 */
	private ListView mPullRefreshListView, shareListView;
	private SwipeRefreshLayout swipeRefreshLayout;
    private Button send_topic;
    private EditText topic_msg;
    TextView  topic_content;
    private TextView topic_createTime, topic_rewardforusername,topic_reply,topic_score,topic_aa,topic_preson;
    private RelativeLayout rel;
    private CustomDia progressDialog;
    private Timer timer;  
    private TextView test_tv;
    private TimerTask task; 
    /**
     * All six are read from the launching intent in onCreate; topic_chatroomguid and topic_sid go
     * into each reply request, topic_guid identifies the topic to the server and to the delete
     * broadcast, and topic_state gates scoring in the popup menu.
     */
    private String topic_guid, topic_sid,topic_type,topic_state,topic_chatroomguid,topic_type_guid;
    public String mImgPath = "";
    /**
     * payState, isAddFriend and remveselecttopic tell getMessage which request the shared signStr
     * belongs to; isUploading stops uploadFile from starting a second upload and blocks clearing
     * the list; isFirstRefresh is cleared by hidtv once the hint is hidden.
     */
    private boolean isFirstRefresh=true, payState=false,isUploading=false, remveselecttopic=false, isAddFriend = false, noticeScore = false;
    private ImageButton image_face, bt_add;
    /**
     * Path of the image about to be sent; sendFileMsg reads this field rather than its path
     * argument for image messages, so the camera and album flows both store the path here before
     * calling it.
     */
    private String cameraImagePath;
    private TextView mIvAffixAlbum, mIvAffixFile, mTvTakPicture,head_text_count;
    private TopicEveryShareListAdapter shareListAdapter;
    private LinearLayout mLlAffix, head_view;
    private RadioGroup head_topic_layout;
	/**
	 * Reply rows in display order, oldest first: history pages are inserted at index 0 and new or
	 * polled replies are appended, and indexes saved in msgArrays point into this list.
	 */
	public List<TopicInfoRequest> mDataArrays;
    /**
     * listHead feeds the header image grid and listShare the header share list; handler case 3
     * clears and refills them so the adapters keep the same list instances.
     */
    private ArrayList<TopicInfoHead> listHead, listShare;
    /**
     * Header pieces parsed from topicHead in handler case 3; the grid's image preview rewrites
     * their image sources after a local copy is saved.
     */
    private ArrayList<TopicInfoHead> tempHead;
    private TopicEveryChatAdapter mAdapter;
    /**
     * One single-entry map per text or face message still waiting for the server's answer, mapping
     * its signature to its index in mDataArrays; handler case 0 removes it, and a map still
     * present after 20 seconds marks the row as timed out.
     */
    private List<HashMap<String, Integer>> msgArrays = new ArrayList<HashMap<String, Integer>>();
    private TextView topic_name, appendix;
    SelectPicPopupWindow menuWindow;//自定义的弹出框类  
    private TopicHead topicHead;
    /**
     * Row last long-pressed in the reply list; the popup menu actions and showAddFriendView read
     * its sender.
     */
    private TopicInfoRequest topic;
    /**
     * add_uid is the sender chosen for a friend request and groupId the group returned by
     * MyWheelSelectActivity; addFriend sends both.
     */
    private String add_uid, groupId;
  //缓存获取更多Id
	private String refreshSign = null;
	/**
	 * Worker threads for building and sending requests off the UI thread; the upload callbacks
	 * also use it to scan mDataArrays.
	 */
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**记录签名**/
    private String firstMsgSign = null,xinCurrent = null,signStr=null;
    
    
    // 表情的键盘
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
    
    //gridViewAdapter
    TopicGridViewAdapter gridAdapter;
    ImageView topic_img;
    //appendix 头部附带文件
    private List<TopicInfoHead> headFile = null;
    /**
     * Built by setHeadFileListView once the header has files and reused by every popup, so
     * download status shown in the popup survives closing and reopening it.
     */
    private TopicHeadFileAdapter fileAdapter = null;
    /**
     * List inside the most recently opened file popup; download callbacks refresh rows through it,
     * and it stays null until the popup is first shown, which updateHeadSingleRowByGuid tolerates.
     */
    private ListView everyFileList;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.topic_info_list);
		super.onCreate(savedInstanceState);
        appContext = (AppContext) getApplicationContext();
        // Places the emoji keyboard fragment into its container; onResume, onClick and onKeyDown
        // later show or hide it.
        getFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_fragment, keyboardFragment).commit();
        //*********************初始化对话框*********************//
        progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING).cancelable(true).contentText("加载数据中..").show();
        //*****************************************************//
		//*********************获取前一页面附带的数据*********************//
		topic_guid = getIntent().getStringExtra("topic_guid");
		topic_sid = getIntent().getStringExtra("topic_sid");
		topic_type = getIntent().getStringExtra("topic_type");
		topic_state = getIntent().getStringExtra("topic_state");
		topic_chatroomguid = getIntent().getStringExtra("topic_chatroomguid");
		topic_type_guid = getIntent().getStringExtra("topic_type_guid");
        //*****************************************************//
		findViewById();
		hidtv();
        initData();
        getTopicInfo();
        // Any "DeleteTopic" broadcast whose guid equals topic_guid closes this screen; the
        // receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("DeleteTopic");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(reciver, filter);

	}

    /**
     * Creates the row lists and adapters, attaches them to the grid, the share list and the reply
     * list, and wires the adapters' callbacks to the preview, resend, user-detail, file and scroll
     * handling below.
     */
    private void initData() {
        mDataArrays = new ArrayList<>();
        listHead = new ArrayList<>();
        gridAdapter = new TopicGridViewAdapter(TopicInfoActivityNew.this, listHead);
        gridView.setAdapter(gridAdapter);
        gridView.setAdapter(gridAdapter);
        listShare = new ArrayList<>();
        shareListAdapter = new TopicEveryShareListAdapter(TopicInfoActivityNew.this, listShare, 1);
        shareListView.setAdapter(shareListAdapter);
        // The header is added before setAdapter, an order older Android releases require for
        // ListView header views.
        mPullRefreshListView.addHeaderView(view);
        mAdapter = new TopicEveryChatAdapter(TopicInfoActivityNew.this, mDataArrays, 16);
        mPullRefreshListView.setAdapter(mAdapter);
        shareListAdapter.setCallbackFrom(new TopicEveryShareListAdapter.EveryShareCallBack() {
            @Override
            public void onDelete(BaseZZChatMsg data) {
            }
        });
        mAdapter.setCallbackFrom(new TopicEveryChatAdapter.CallBack() {
            @Override
            public void showImage(final View v, final BaseZZChatMsg entity, String imgPath) {
                new ImagePreviewUtil(TopicInfoActivityNew.this, false, new ImagePreviewUtil.Callback() {
                    @Override
                    public void onSuccess(String path, String imgsrc) {
                        // Finds the first reply whose remote image source equals the previewed one
                        // and points both its full and thumbnail source at the saved local path,
                        // so later renders use the local file.
                        for (TopicInfoRequest respon : mDataArrays) {
                            if(imgsrc.equals(respon.getContent_mobile().getImg_src())){
                                respon.getContent_mobile().setImg_src(path);
                                respon.getContent_mobile().setImg_thumbsrc(path);
                                // Records the first visible position and its pixel offset so that
                                // re-setting the adapter does not jump the list; for example
                                // position 12 with a top of -40 is restored to the same place.
                                int y = 0;
                                int firstVisiblePos = mPullRefreshListView.getFirstVisiblePosition();
                                if (mPullRefreshListView.getChildAt(0)!= null) {
                                    //得到第一个可见item的视图
                                    View view = mPullRefreshListView.getChildAt(0);
                                    //得到该View的y轴的坐标
                                    y = view.getTop();
                                }
                                mPullRefreshListView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                mPullRefreshListView.setSelectionFromTop(firstVisiblePos, y);
                                break;
                            }
                        }
                    }

                    @Override
                    public void reSendPic(String path, String imgMd5) {
                    }
                }).showPreview(entity,imgPath);
                mImgPath = imgPath;
            }

            @Override
            public void sendTimeout(View v, BaseZZChatMsg data, int position) {
                // Resending reuses the row's original signature, so the server's answer still
                // matches the map kept in msgArrays and handler case 0 can update the row.
                reSend((TopicInfoRequest)data);
            }

            @Override
            public void showUserMenu(View v, BaseZZChatMsg entity) {
                // A sender id whose first character is an ASCII letter is treated as a tourist and
                // opens no detail page; an id such as "1023" opens FriendDetailActivity while
                // "a123" does nothing.
                Pattern p = Pattern.compile("[a-zA-Z]");
                Matcher matcher = p.matcher(entity.getSenderid().substring(0, 1));

                if (!matcher.matches()) {
                    Intent see_info = new Intent(TopicInfoActivityNew.this.appContext, FriendDetailActivity.class);
                    see_info.putExtra("friendId",entity.getSenderid());
                    see_info.putExtra("headIconName",entity.getHeadicon());
                    startActivity(see_info);
                }
            }

            @Override
            public void clickLong(View v, BaseZZChatMsg entity) {

            }

            @Override
            public void onClick(BaseZZChatMsg entity) {
                // The user's own file row in status 7 (upload failed) gets the re-upload dialog;
                // every other row goes to the download dialog, which itself returns early for busy
                // statuses.
                if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getFileStatus() == 7) {
                    uploadFileShowDialog((TopicInfoRequest) entity);
                } else {
                    downloadFile((TopicInfoRequest) entity, false);
                }
            }

            @Override
            public void touchWebview(View v, MotionEvent event) {
                // While a finger is on an embedded web view, the list and swipe layout stop
                // intercepting so the web view gets the whole gesture; lifting or cancelling hands
                // control back.
                if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL){
                    mPullRefreshListView.requestDisallowInterceptTouchEvent(false);
                    swipeRefreshLayout.setEnabled(true);
                }
                else{
                    mPullRefreshListView.requestDisallowInterceptTouchEvent(true);
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
        gridAdapter.setCallbackFrom(new TopicGridViewAdapter.CallBack() {
            @Override
            public void showImage(final View v, final TopicInfoHead entity, String imgPath) {
                ImagePreviewUtil imgUtil = new ImagePreviewUtil(TopicInfoActivityNew.this, false, new ImagePreviewUtil.Callback() {

                    @Override
                    public void onSuccess(String path, String imgsrc) {
                        // Same swap as for replies, but over the header pieces in tempHead,
                        // followed by re-binding the grid adapter so the image shows the local
                        // copy.
                        for (TopicInfoHead respon : tempHead) {
                            if(imgsrc.equals(respon.getContent_mobile().getImg_src())){
                                respon.getContent_mobile().setImg_src(path);
                                respon.getContent_mobile().setImg_thumbsrc(path);
                                int y = 0;
                                int index = gridView.getFirstVisiblePosition();
                                if (gridView.getChildAt(0)!= null) {
                                    //得到第一个可见item的视图
                                    View view = gridView.getChildAt(0);
                                    //得到该View的y轴的坐标
                                    y = view.getTop();
                                }
                                gridView.setAdapter(gridAdapter);
                                gridAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                    @Override
                    public void reSendPic(String path, String imgMd5) {
                    }
                });
                imgUtil.showPreview(entity, imgPath);

            }
        });
        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon v) {
                // A tapped face is sent straight away as a type 1 message whose body is the server
                // path built by sendFaceMsg.
                String facePath = sendFaceMsg(v);
                sendMessage(facePath, 1);
            }

            @Override
            public void onDeleteButtonClick(View v) {
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
        keyboardFragment.hideEmojiKeyBoard();
        // Cancels a timer left from an earlier onResume so only one polling loop runs; Timer(true)
        // makes its thread a daemon.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        task = new TimerTask()
        {
            public void run()
            {
            	getTopicInfoJson();
            }

        };
        // First poll after 7 seconds, then one every 6 seconds, each calling getTopicInfoJson to
        // ask for new replies.
        timer.schedule(task,7000, 6000);
        // Resets the shared title bar to the plain "话题详情" state each time the screen comes to the
        // front.
        if (head_topic_layout.getVisibility() == View.VISIBLE){
            head_topic_layout.setVisibility(View.GONE);
        }
        head_view.setVisibility(View.VISIBLE);
        head_text_count.setVisibility(View.GONE);
        head_text_title.setText("话题详情");
        //*****************************************************//
	}

    @SuppressLint("ClickableViewAccessibility")
    private void findViewById() {
	    //头部view包含gridview和listview
        view = LayoutInflater.from(this).inflate(R.layout.topic_head_item, null);
        gridView = (WrapHeightGridView) view.findViewById(R.id.gv_images);
        shareListView = (ListView) view.findViewById(R.id.lv_share);
        // The title bar's right button is reused as "clear messages", routed through onClick to
        // deleteHistoryInfo.
        Button morebutton = (Button) findViewById(R.id.rightButton);
        morebutton.setVisibility(View.VISIBLE);
        morebutton.setText("清空消息");
        test_tv = (TextView) findViewById(R.id.test_tv);
        image_face = (ImageButton) findViewById(R.id.image_face);
        image_face.setOnClickListener(this);
        bt_add = (ImageButton) findViewById(R.id.bt_add);
        mTvTakPicture = (TextView) findViewById(R.id.tv_chatmain_affix_take_picture);
        mIvAffixAlbum = (TextView) findViewById(R.id.tv_chatmain_affix_album);
        mIvAffixFile = (TextView) findViewById(R.id.tv_chatmain_affix_file);
        mLlAffix = (LinearLayout) findViewById(R.id.ll_chatmain_affix);
        topic_name = (TextView) view.findViewById(R.id.send_nickName);
        topic_score = (TextView) view.findViewById(R.id.topic_score);
		topic_content = (TextView) view.findViewById(R.id.topic_content);
		topic_createTime = (TextView) view.findViewById(R.id.topic_time);
        topic_rewardforusername = (TextView) view.findViewById(R.id.topic_name);
        topic_reply = (TextView) view.findViewById(R.id.topic_reply);
        topic_aa = (TextView) view.findViewById(R.id.topic_aa);
        topic_img = (ImageView) view.findViewById(R.id.topic_img);
        head_topic_layout = (RadioGroup) findViewById(R.id.head_topic_layout);
        head_view = (LinearLayout) findViewById(R.id.head_view);
        head_text_title = (TextView) findViewById(R.id.head_text_title);
        head_text_count = (TextView) findViewById(R.id.head_text_count);
        rel = (RelativeLayout) findViewById(R.id.main_relativelayout_header);
		backBtn = (TextView) findViewById(R.id.head_text_num);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setText("返回");
        backBtn.setOnClickListener(this);
        topic_msg = (EditText) findViewById(R.id.et_msg);
		send_topic = (Button) findViewById(R.id.bt_send);
        appendix = (TextView) view.findViewById(R.id.appendix);
        // Touching the input closes the attachment panel; returning false lets the EditText still
        // take focus and raise the keyboard.
        topic_msg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                return false;
            }
        });
        mLlAffix.setOnClickListener(this);
        mTvTakPicture.setOnClickListener(this);
        mIvAffixAlbum.setOnClickListener(this);
        mIvAffixFile.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        appendix.setOnClickListener(this);
        morebutton.setOnClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_topic);
        mPullRefreshListView = (ListView) findViewById(R.id.topic_listview);
        send_topic.setOnClickListener(this);
    
        mPullRefreshListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                hideSoftInputView();
                // Position 0 is the header view, so the adapter index is one less than the
                // ListView position.
                topic = (TopicInfoRequest) mAdapter.getItem(position - 1);
                if (null != topic) {
                    topic = mDataArrays.get(position - 1);
                    View v = parent;
                    // A tourist long-pressing their own reply only sees a toast; in every other
                    // case the action menu opens.
                    if(AppContext.isTourist && topic.getSenderid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())){
                        Toast.makeText(appContext,"游客",Toast.LENGTH_SHORT).show();
                    }else{
                        // The menu reads topicHead, so it relies on the first topic load having
                        // set that field.
                        menuWindow = new SelectPicPopupWindow(TopicInfoActivityNew.this, itemsOnClick, topicHead.getRewardforusername(), appContext.getLoginUser(), topic,topicHead,topic_type_guid);
                        menuWindow.setBackgroundDrawable(new BitmapDrawable()); 
                        menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                }

                return false;
            }
        });
    
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Fallback: if no reply ends the refresh within 7 seconds, message 9 stops the
                // spinner with a network toast; handler case 1 removes this pending message when
                // an answer comes first.
                myHandler.sendEmptyMessageDelayed(9,7000);

                refreshContent();
            }
        });
        topic_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Same hand-off as for web views: while touching the topic text the list and swipe layout
        // stop intercepting so the text can scroll, until the finger lifts.
        topic_content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    mPullRefreshListView.requestDisallowInterceptTouchEvent(false);
                    swipeRefreshLayout.setEnabled(true);
                }
                else{
                    mPullRefreshListView.requestDisallowInterceptTouchEvent(true);
                    swipeRefreshLayout.setEnabled(false);
                }
                return false;
            }
        });
	}

    /**
     * Shows a small dialog whose actions depend on the row's fileStatus: download, open or
     * download again, and hands the chosen action to OpenFileUtil or startDownloadFile.
     */
    private void downloadFile(final TopicInfoRequest entity, final boolean isHead) {
        final Context context = this;
        int fileStatus=entity.getFileStatus();
        // No dialog while a download is starting (1) or running (2), an upload is running (5) or
        // the file is queued for upload (8).
        if (fileStatus == 2 || fileStatus == 5 ||fileStatus == 1 || fileStatus == 8) {
            return;
        }
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.alertdialog);
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);

        switch (fileStatus) {
            case 0:
                tv_content1.setText("下载文件");
                break;
            case 3:
                tv_content1.setText("打开文件");
                ll_content2.setVisibility(View.VISIBLE);
                tv_content2.setText("重新下载");
                break;
            case 4:
                    tv_content1.setText("重新下载");
                break;
            case 6:
                // Status 6 marks the user's own sent file; it can be opened only if a copy with
                // the same name already sits in the download directory.
                if (new File(ToolUtils.FILE_PATH_SDCARD + downloadFileName(entity.getContent_mobile().getFile())).exists()) {
                    tv_content1.setText("打开文件");
                    ll_content2.setVisibility(View.VISIBLE);
                    tv_content2.setText("重新下载");
                } else {
                    tv_content1.setText("下载文件");
                }
                break;
            default:
                break;
        }
        // The listeners are chosen by comparing the label just set, so the "打开文件" text here and in
        // the switch must stay identical.
        if (tv_content1.getText().equals("打开文件")) {
            tv_content1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    String path = ToolUtils.FILE_PATH_SDCARD + downloadFileName(entity.getContent_mobile().getFile());
                    OpenFileUtil.openFile(context, path);
                    dlg.cancel();
                }
            });
            tv_content2.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    startDownloadFile(entity,isHead);
                    dlg.cancel();
                }
            });
        } else {
            tv_content1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    startDownloadFile(entity,isHead);
                    dlg.cancel();
                }

            });
        }
    }

    /**
     * Downloads a reply's attachment into the download directory, updating that row's status and
     * progress as the transfer moves, and redraws only the affected row.
     */
    private void startDownloadFile(TopicInfoRequest entity, final boolean isHead) {
        String guid = entity.getGuid();
        final String sid = entity.getContent_mobile().getFile_sid();
        String url = entity.getContent_mobile().getFile_src();
        String fileName = downloadFileName(entity.getContent_mobile().getFile());
        // Server paths carry HTML entities; for example "filehandle.aspx?act=down&amp;sid=X"
        // becomes "...act=down&sid=X" after GET_URL is prefixed, which is the form uploadSuccess
        // writes for sent files.
        String urlPath = (UploadFile.GET_URL + url).replace("&amp;","&").replace("&gt;",">").replace("&quot;", "\"").
                replace("&acute;","'").replace("&lt;","<");
        String target = ToolUtils.createNewDownloadFile(fileName);
        if (target == null && TextUtils.isEmpty(target)) {
            Toast.makeText(this,"SD卡文件创建失败，无法下载",Toast.LENGTH_SHORT).show();
        } else {
            // Status 1 marks the start of a download; the dialog refuses to open again while the
            // row is in 1 or 2.
            if(isHead){
                setHeadFileStatus(sid, 1, 0);
                updateHeadSingleRowByGuid(everyFileList, sid);
            }else {
                setFileStatusBySid(sid, 1, 0);
                updateSingleRowBySid(mPullRefreshListView, sid);
            }
            HttpUtils http = new HttpUtils();
            http.download(urlPath,
                    target,
                    new RequestCallBack<File>() {
                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            // Progress is a whole percent: 512 of 2048 bytes gives 0.25 and then
                            // 25; a total of zero makes the float division yield NaN or infinity
                            // instead of throwing.
                            float f = (float) current / total;
                            int progress= (int) (f*100);
                            if(isHead){
                                setHeadFileStatus(sid, 2, progress);
                                updateHeadSingleRowByGuid(everyFileList, sid);
                            }else{
                                setFileStatusBySid(sid, 2, progress);
                                updateSingleRowBySid(mPullRefreshListView, sid);
                            }
                        }

                        @Override
                        public void onSuccess(final ResponseInfo<File> responseInfo) {
                            // Status 3 with progress 100 marks a finished download, which the
                            // dialog later offers to open.
                            if(isHead){
                                setHeadFileStatus(sid, 3, 100);
                                updateHeadSingleRowByGuid(everyFileList, sid);
                            }else{
                                setFileStatusBySid(sid, 3, 100);
                                updateSingleRowBySid(mPullRefreshListView, sid);
                            }
                        }


                        @Override
                        public void onFailure(HttpException error, String msgStr) {
                            // Status 4 marks a failed download; the dialog then offers "重新下载".
                            Log.e("文件下载进度", "文件下载失败");
                            if(isHead){
                                setHeadFileStatus(sid, 4, 0);
                                updateHeadSingleRowByGuid(everyFileList, sid);
                            }else{
                                setFileStatusBySid(sid, 4, 0);
                                updateSingleRowBySid(mPullRefreshListView, sid);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Stores the long-pressed sender and opens the group picker with request code 108; its
     * "result" extra is picked up in onActivityResult, which then calls addFriend.
     */
    public void showAddFriendView() {
        add_uid = topic.getSenderid();
		Intent intent = new Intent(this, MyWheelSelectActivity.class);
		intent.putExtra("flag", "friends");
		startActivityForResult(intent, 108);
	}

	/**
	 * Turns an emoji code into a server image path by stripping the brackets, adding ".gif" and
	 * choosing a folder from the first letter. For "[b12]" the result is
	 * "/ChatRoom/images/baiduface/" plus "/bobo/" plus "b12.gif"; a first letter outside c, b, i,
	 * w, t and y leaves the folder part empty.
	 */
	private String sendFaceMsg(Emojicon v) {
		String faceSrc="",emojiStr="",facePath="/ChatRoom/images/baiduface/";
		emojiStr=v.getEmojiStr().replace("[","").replace("]","");
		emojiStr=emojiStr +  ".gif";
		if(emojiStr.startsWith("c")){
			faceSrc="/babycat/";
		}else if(emojiStr.startsWith("b")){
			faceSrc="/bobo/";
		}else if(emojiStr.startsWith("i")){
			faceSrc="/face/";
		}else if(emojiStr.startsWith("w")){
			faceSrc="/ldw/";
		}else if(emojiStr.startsWith("t")){
			faceSrc="/tsj/";
		}else if(emojiStr.startsWith("y")){
			faceSrc="/youa/";
		}
		facePath=facePath+faceSrc+emojiStr;
		return facePath;
	}
	
	// 发送文本或者表情信息
	private void sendMessage(final String msg, final int type) {

		// n lies between 10,000,000 and 109,999,999; its MD5 in upper-case hex becomes the
		// signature that ties the server's answer back to this row.
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
				.toUpperCase(Locale.CHINESE);

		// A local row is shown at once with createdate "-100" and no guid; the server's answer
		// later fills in date, guid and queue id through handler case 0.
		TopicInfoRequest request = new TopicInfoRequest();
		request.setSignCurrent(flagStr);

		TopicInfoContent con = new TopicInfoContent();
		if(type == 0){
		    con.setContent_mobile(msg);
        }else{
            con.setImg_src(msg);
            con.setImg_type("1");
        }
		request.setContent_mobile(con);
        request.setSenderid(appContext.getLoginUser().getUserEternalId());
        request.setSendername(appContext.getLoginUser().getUserShowName());
		request.setCreatedate("-100");
		request.setMsgType("1");
		request.setReceivername("");
		request.setReceiverid("0");
		mDataArrays.add(request);
		mAdapter.notifyDataSetChanged();
		mPullRefreshListView.setSelection(mAdapter.getCount() - 1);
		final HashMap<String, Integer> map = new HashMap<String, Integer>();
			// The row's index at send time is what handler case 0 and the timeout use to reach it,
			// so both assume the row has not moved since.
			final  int index = mDataArrays.size() - 1;
			map.put(flagStr, index);
			msgArrays.add(map);
			//设置20秒超时发送
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the map is still pending after 20 000 ms, no answer has arrived; the row is
				// flagged as timed out and redrawn through message 5, which lets the adapter offer
				// a resend.
				if (msgArrays.contains(map)) {
					mDataArrays.get(index).setIsTimeout(1);
					myHandler.sendEmptyMessage(5);
				}
			}
		}, 20000);
		// The request itself is built and sent on the worker pool so the UI thread never waits on
		// the connection.
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				sendMsg(msg, flagStr, type);
			}
		});
	}
    
    /**
     * Handles the buttons of the long-press popup; each action works on the sender of the row
     * stored in topic.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {
            // The popup is dismissed before any action runs, including actions that only show a
            // toast.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.add_frnd:
                    //添加好友
                    showAddFriendView();
                    break;
                case R.id.see_info:
                	Intent see_info = new Intent(TopicInfoActivityNew.this, FriendDetailActivity.class);
                	see_info.putExtra("friendId", topic.getSenderid());
                	see_info.putExtra("headIconName", topic.getHeadicon());
					startActivity(see_info);
                    break;
                case R.id.si_chat:
                	// 成为单聊
					Intent sichatintent = new Intent(TopicInfoActivityNew.this, UserActionService.class);
					sichatintent.setAction("privatechat");
					sichatintent.putExtra("userid", topic.getSenderid());
					sichatintent.putExtra("username", topic.getSendername());
					startService(sichatintent);
                    break;
                case R.id.quest:
				    //提问
					Intent intent = new Intent(TopicInfoActivityNew.this, UserActionService.class);
					intent.setAction("askquestion");
					intent.putExtra("userid", topic.getSenderid());
					intent.putExtra("username", topic.getSendername());
					startService(intent);
                    break;
                case R.id.pay:
                	//打赏
					Intent reward_intent = new Intent(TopicInfoActivityNew.this, UserActionService.class);
					reward_intent.setAction("pay");
					reward_intent.putExtra("userid", topic.getSenderid());
					reward_intent.putExtra("username",topic.getSendername());
					startService(reward_intent);
                    break;
                case R.id.zhifu:
                	//支付
                	String userid = topic.getSenderid();
                    String name = topic.getSendername();
                    // Same tourist test as in showUserMenu: an id starting with an ASCII letter
                    // cannot receive the topic's reward score.
                    Pattern p = Pattern.compile("[a-zA-Z]");
                    Matcher m = p.matcher(userid.substring(0, 1));
                    if (userid.equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {
                        Toast.makeText(appContext,"不能自己给自分数！",Toast.LENGTH_LONG).show();
                    } else if(m.matches()){
                        Toast.makeText(appContext,"不能给游客分数！",Toast.LENGTH_LONG).show();
                    } else {
                        // Topic states "2" and "3" already have a rewarded answer, so only other
                        // states send payScoreTopic with the topic's own guid.
                        if(topic_state.equals("2") || topic_state.equals("3")){
                            Toast.makeText(appContext,"话题已悬赏！",Toast.LENGTH_LONG).show();
                        }else{
                            payScoreTopic(topicHead.getTopic_guid(), userid, topic_state);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A single listener instance is passed with every UploadInfo, so all upload callbacks reach
     * the same methods.
     */
    private UploadFileListener uploadFileListener = new UploadFileListener();
    
    /**
     * Receives upload progress and results; each callback finds its row in mDataArrays by the
     * signature passed as the file mark.
     */
    class UploadFileListener implements UploadUtil.UploadListener {

        @Override
        public void uploadProgress(int progress, String flagStr) {
            // Status 5 covers the whole upload; the row stays at 5 even at 100 percent until the
            // server confirms the message in getMessage.
            setUpFileStatus(flagStr, 5, progress);
            updateSingleRowBySignCurrent(mPullRefreshListView, flagStr);
        }

        @Override
        public void uploadSuccess(final String successResult, final String flagStr, final String receiverId, final String receiverName) {
            // The upload slot is freed at once, but the next queued file is started only after the
            // server confirms this message in getMessage.
            isUploading = false;
            setUpFileStatus(flagStr, 5, 100);
            updateSingleRowBySignCurrent(mPullRefreshListView, flagStr);
            cachedThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (mDataArrays != null && mDataArrays.size() > 0) {
                                Iterator<TopicInfoRequest> iterator = mDataArrays.iterator();
                                while (iterator.hasNext()) {
                                TopicInfoRequest msgRespon = iterator.next();
                                String signCurrent = msgRespon.getSignCurrent();
                                String msgType = msgRespon.getMsgType();
                                // The text after the last "?" in the upload result is taken as the
                                // resource sid; a result ending in "?ABC123" gives "ABC123".
                                int position = successResult.lastIndexOf("?");
                                String sid = successResult.substring(position+1);

                                if (signCurrent != null && !signCurrent.isEmpty() && signCurrent.equals(flagStr)) {
                                    BufferedReader bufferedReader = null;
                                    // Image messages first ask the file handler for thumbnail
                                    // names, then send the message; file messages only need the
                                    // sid.
                                    if ("7".equals(msgType)) {
                                        msgRespon.getContent_mobile().getImg_src();
                                        position = successResult.lastIndexOf("?");
                                        sid = successResult.substring(position + 1);
                                        String path = msgRespon.getContent_mobile().getImg_src();

                                        String thumbimg200 = null;
                                        String thumbimg = null;
                                        StringBuilder result = new StringBuilder();
                                        String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid=" + sid;
                                        try {
                                            bufferedReader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(thumbimgPath)));
                                            String line;
                                            while ((line = bufferedReader.readLine()) != null) {
                                                result.append(line);
                                            }

                                            // The response is wrapped in parentheses, which are
                                            // stripped before JSON parsing; a parse or read error
                                            // is reported as an upload failure for this row.
                                            JSONObject obj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
                                            thumbimg = obj.getString("thumbimg");
                                            thumbimg200 = obj.getString("thumbimg200");
                                            // The message is sent only when both thumbnail names
                                            // came back; otherwise the row keeps status 5.
                                            if (thumbimg != null && thumbimg200 != null) {
                                                sendFileMsgToServer(sid, flagStr, path, receiverId, receiverName, msgType, thumbimg, thumbimg200);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            uploadFail(e.toString(), flagStr);
                                        }finally {
                                            if (bufferedReader != null) {
                                                try {
                                                    bufferedReader.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if ("2".equals(msgType)) {
                                        String path = msgRespon.getContent_mobile().getFile_src();
                                        // The local path is kept for the outgoing message while
                                        // the row switches to the server download URL, written
                                        // with "&amp;" that startDownloadFile decodes.
                                        msgRespon.getContent_mobile().setFile_src("filehandle.aspx?act=down&amp;sid=" + sid);
                                        sendFileMsgToServer(sid, flagStr, path, receiverId, receiverName, msgType, null, null);
                                    }
                                    // Only the first row with this signature is handled.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("上传文件", "上传文件Exception");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void uploadFail(String failResult, final String flagStr) {
            isUploading = false;
            // Status 7 lets the owner tap the row for the re-upload dialog.
            setUpFileStatus(flagStr, 7, 0);
            updateSingleRowBySignCurrent(mPullRefreshListView, flagStr);
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        Iterator<TopicInfoRequest> iterator = mDataArrays.iterator();
                        while (iterator.hasNext()) {
                            TopicInfoRequest msgRespon = iterator.next();
                            String msgType = msgRespon.getMsgType();
                            // After a failure the next queued file (status 8) is started, so one
                            // failed upload does not stall the rest of the queue.
                            if (msgRespon.getFileStatus() == 8 && ("7".equals(msgType) || "2".equals(msgType))) {
                                String src = "";
                                if ("7".equals(msgType)) {
                                    src = msgRespon.getContent_mobile().getImg_src();
                                } else if ("2".equals(msgType)) {
                                    src = msgRespon.getContent_mobile().getFile_src();
                                }
                                String receiverid = msgRespon.getReceiverid();
                                String receivername = msgRespon.getReceivername();
                                String signCurrent = msgRespon.getSignCurrent();
                                uploadFile(src,signCurrent, receiverid, receivername);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Single click handler for the bar buttons, attachment options, back label, clear button and
     * header attachment link.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_face:
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                hideSoftInputView();
                // The face button toggles the emoji keyboard and makes sure the soft keyboard and
                // attachment panel are closed when it opens.
                if (!keyboardFragment.isShow()) {
                    keyboardFragment.showEmojiKeyBoard();
                    hideSoftInputView();
                } else {
                    keyboardFragment.hideEmojiKeyBoard();
                }
                break;
            case R.id.bt_add:
                if (keyboardFragment.isShow()) {
                    keyboardFragment.hideEmojiKeyBoard();
                }
                hideSoftInputView();
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                } else {
                    mLlAffix.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.bt_send:
                // The text is trimmed and passed through EmojiFilter before sending; the input is
                // cleared even when nothing is left to send.
                String msg = topic_msg.getText().toString().trim();
                msg = EmojiFilter.filterEmoji(msg);
                topic_msg.setText("");
                if (msg.length() > 0) {
                    sendMessage(msg, 0);

                }else{
                	ToastUtil.showShort("请输入要发送的消息");
                }
                
                break;
            case R.id.tv_chatmain_affix_take_picture:
                startTakePhoto();
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chatmain_affix_album:
                startImagePick();
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chatmain_affix_file:
                showFileChooser();
                break;
            case R.id.head_text_num:
            	hideSoftInputView();
            	finish();
                break;
            case R.id.rightButton:
                deleteHistoryInfo();
                break;
            case R.id.appendix:
                showHeadFilePopWindow();
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the local rows, not server history; it is refused during an upload because the
     * upload callbacks look up their row in this list by signature.
     */
    private void deleteHistoryInfo(){
        if(!isUploading) {
            mDataArrays.clear();
            mAdapter.notifyDataSetChanged();
            test_tv.setVisibility(View.GONE);
        }else{
            Toast.makeText(this,"上传中无法清空消息",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a popup listing the header's attached files; tapping one opens the download dialog
     * unless a download of it is starting or running.
     */
    private void showHeadFilePopWindow() {
        final View view = LayoutInflater.from(this).inflate(R.layout.every_headfile, null);
        everyFileList =  (ListView) view.findViewById(R.id.every_file);
        PopupWindow pop = new PopupWindow(this);
        pop.setBackgroundDrawable(new BitmapDrawable());
        //设置弹出框宽度
        int w = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
        // The popup is 60 percent of the display width, so a 1080-pixel screen gives 648 pixels.
        pop.setWidth(w);
        //设置弹出框高度
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出框点击外部可消除
        pop.setOutsideTouchable(true);
        //设置弹出框弹出动画
        pop.setAnimationStyle(R.style.PopupAnimation_headfile);
        // Focusable together with the background drawable lets outside touches and the back key
        // close the popup.
        pop.setFocusable(true);
        // Without files the list gets no adapter, so the popup opens empty.
        if(fileAdapter != null){
            everyFileList.setAdapter(fileAdapter);
        }
        pop.setContentView(view);
        pop.showAtLocation(appendix, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        everyFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TopicInfoHead entity = null;
                try {
                    // Any failure to read the entry is caught and leaves entity null, so the tap
                    // does nothing.
                    entity = headFile.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (entity != null) {
                    int fileStatus = entity.getFileStatus();
                    if (!(fileStatus == 1 || fileStatus == 2)) {
                        downloadHeadFile(entity, true);
                    }
                }
            }
        });
    }
    
    /**
     * Opens a file picker rooted at external storage with custom button labels; the chosen file is
     * sent as a file message.
     */
    private void showFileChooser() {
    	DialogProperties properties=new DialogProperties();
		properties.selection_mode=0;
		properties.selection_type=0;
		properties.root=new File(Environment.getExternalStorageDirectory().getPath());
		properties.error_dir=new File("/mnt");
		FilePickerDialog dialog=new FilePickerDialog(this,properties,R.style.FilePickerDialogCustom);
		dialog.setTitle("请选择一个文件");
        dialog.setPositiveBtnName("发送");
        dialog.setNegativeBtnName("取消");
		
		dialog.setDialogSelectionListener(new DialogSelectionListener() {
			
			@Override
			public void onSelectedFilePaths(String[] files) {
				// Only the first selected path is used; a path that no longer exists gets a toast
				// instead of a send.
				String	path = files[0];
				//上传文件
				if (path!=null) {
					File cameraFile = new File(path);
					if(!cameraFile.exists()){
						Toast.makeText(TopicInfoActivityNew.this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
						
					}else {
						sendFileMsg(false,path);
					}
					
				}
			}
		});
		
        dialog.show();

    }
    
    private void startImagePick() {
	    Intent intent;
        // Below API 19 a generic content chooser is used; from API 19 images are picked from the
        // media store; both return under request code 2.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        } else {
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
           }
		
	}    

	/**
	 * Starts the camera with an output file in the image directory and remembers its path, since
	 * the camera result brings no path back.
	 */
	private void startTakePhoto(){
	    String savePath="";
        // The save path is set only when external storage is mounted; otherwise the method stops
        // with a toast.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            savePath = ToolUtils.IMAGE_PATH_SDCARD;
            File savedir = new File(savePath);
            if (!savedir.exists()) {
                boolean isSuccess = savedir.mkdirs();
                if (isSuccess) {
                    Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "创建失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        if(TextUtils.isEmpty(savePath)){
        	ToastUtil.showShort("无法保存照片，请检查SD卡是否挂载");
        	return;
        }
        // The name is "calnolia_" plus a 14-digit time stamp and ".jpg", so two photos taken in
        // the same second share a name.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp=sdf.format(new Date());
        String fileName="calnolia_"+timeStamp+".jpg";
        
        File out=new File(savePath, fileName);
        Uri uri= Uri.fromFile(out);

        cameraImagePath =savePath+fileName;

        Intent intent=new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 指定图片的存储路径
        // Request code 1 is handled in onActivityResult, which sends the photo if the file exists.
        startActivityForResult(intent,1);
	}
    
    @SuppressWarnings("deprecation")
	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnIntent) {
        // A "result" extra from the group picker starts a friend request whatever the request
        // code, and this runs before the resultCode check.
        if (imageReturnIntent != null) {
        	if (imageReturnIntent.getStringExtra("result")!=null) {
        		String group = imageReturnIntent.getStringExtra("result");
			
				try {
					groupId = group;
					addFriend();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
    	if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the camera; the stored path is checked again because the
                // camera may not have written the file.
                case 1: //拍照
					if (cameraImagePath != null && new File(cameraImagePath).exists()) {
						sendFileMsg(true, cameraImagePath);
					} else {
						Toast.makeText(this, "文件不存在或文件错误", Toast.LENGTH_SHORT)
								.show();
					}
                    break;
                // Request code 2 is the album; sending waits for a confirm dialog, and the path is
                // read from the media store's DATA column of the returned URI.
                case 2: // 获取图片路径,  
                    new CustomDia(this, CustomDia.DiaType.NORMAL).
							cancelable(false).title("发送图片").contentText("确定要发送吗?").confirmText("发送").
							confirmClick(new CustomDia.BtnCallback() {
                        @Override
                        public void onclick(CustomDia dialog) {
                            dialog.dismiss();
                            Uri selectedImage = imageReturnIntent.getData();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
							if (cursor != null) {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								String picturePath = cursor.getString(columnIndex);
								cursor.close();
								File cameraFile = new File(picturePath);
								if (!cameraFile.exists()) {
									ToastUtil.showShort("文件不存在或文件错误");
								} else {
									// The picked path goes into cameraImagePath first because
									// sendFileMsg reads the image path from that field.
									cameraImagePath = picturePath;
									sendFileMsg(true, cameraImagePath);
								}
							}
                        }
                    }).cancelText("取消").cancelClick(new CustomDia.BtnCallback() {
                        @Override
                        public void onclick(CustomDia dialog) {
                            dialog.dismiss();
                        }
                    }).show();
                    break;
            }
        }
    }
    
    /**
     * Adds a local image or file row in status 8 with a new signature, then tries to start its
     * upload; if another upload is running the row waits until a later success or failure starts
     * it.
     */
    private void sendFileMsg(boolean isImageType, String path) {
		int n = 10000000 + (int) (Math.random() * 100000000);
		final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
		TopicInfoRequest msgRespon = new TopicInfoRequest();
		msgRespon.setSignCurrent(flagStr);
		String msgType;
		TopicInfoContent ban = new TopicInfoContent();
		// Image rows use type "7" and show the local file as both full image and thumbnail until
		// the server answers.
		if (isImageType) {  //图片消息体设置
			msgType = "7";
			msgRespon.setMsgType(msgType);
			ban.setImg_src(cameraImagePath);
			ban.setImg_thumbsrc(cameraImagePath);   //做缩略显示
		}else {
			msgType = "2";
		    msgRespon.setMsgType(msgType);
			// File rows use type "2" and keep the local path in file_src, which uploadFile and the
			// retry dialog read back.
			ban.setFile(FileUtil.getFileName(path));
			ban.setFile_type(FileUtil.getFileFormat(path));
			ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(path)));
			ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(path)));
			ban.setFile_src(path);
		}
		msgRespon.setContent_mobile(ban);
		msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
		msgRespon.setCreatedate("-100");
		msgRespon.setReceivername("");
		msgRespon.setReceiverid("0");
		final String receiverId = msgRespon.getReceiverid();
		final String receiverName = msgRespon.getReceivername();
		// Status 8 means queued; the success and failure paths look for the first row in this
		// state to upload next.
		msgRespon.setFileStatus(8);
		msgRespon.setProgress(0);
		mDataArrays.add(msgRespon);
		mAdapter.notifyDataSetChanged();
        uploadFile(path,flagStr, receiverId,receiverName);

	}

    /**
     * Runs on a new thread; if isUploading is already set it returns without doing anything and
     * the row stays queued.
     */
    private void uploadFile(final String filePath,final String flagStr, final String receiverId,final String receiverName) {
        new Thread() {
            @Override
            public void run() {
                if (!isUploading) {
                    isUploading = true;
                    String tFileName = FileUtil.getFileName(filePath);
                    tFileName = tFileName.replace("\\s", "").replace(" ", "").trim();

                    UploadUtil uploadUtil = UploadUtil.getInstance();
                    // Any running upload is stopped and the thread waits 1.5 seconds before
                    // handing UploadUtil the new file.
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
     * Sets status and progress on the first row whose signature equals flagStr; rows without a
     * signature are skipped.
     */
    private void setUpFileStatus(String flagStr, int status, int progress){
        if (mDataArrays != null && mDataArrays.size() > 0) {
            Iterator<TopicInfoRequest> iterator = mDataArrays.iterator();
            while (iterator.hasNext()) {
                TopicInfoRequest msgRespon = iterator.next();
                String signCurrent = msgRespon.getSignCurrent();
                if (signCurrent != null && !signCurrent.isEmpty() && signCurrent.equals(flagStr)) {
                    msgRespon.setFileStatus(status);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }
    
    /**
     * Sends the "addtopicmsg" request that announces an uploaded image or file as a reply, reusing
     * the row's signature so getMessage can find the row when the server answers.
     */
    public void sendFileMsgToServer(String sourceId, String flagStr, String path, String receiverId ,String receiverName,String msyType,String thumbimg,String thumbimg200){
		if (this.appContext.isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage message = new RequestMessage();
				message.setType("3");
				message.setVersion("150508");
				message.setSignCurrent(flagStr);
				message.setSignParent("");
				message.setMarkCurrent("ZZCHAT0001");
				message.setPageId(AppContext.pageId);

				message.setfUid(this.appContext.getLoginUser().getUserEternalId());
				message.setAct("addtopicmsg");
				message.setDeviceType("3");
				message.setMsgType("4");
				message.setChatroomGuid(topic_chatroomguid);
				message.setSid(topic_sid);
				message.setuName(this.appContext.getLoginUser().getUserShowName());
				
				ZZChatMessageBean chatBean = new ZZChatMessageBean();
				chatBean.setVersion("150508");
				chatBean.setType("4");
				chatBean.setSenderid(this.appContext.getLoginUser().getUserEternalId());
				// The outer message gets an empty receiver name and receiver "0", as sendMsg does.
				message.setReceiverName("");
				message.setReceiverId("0");
				chatBean.setCreatedate(this.appContext.getProxyDate());
				// The inner body uses topic_guid as its chat room guid, while the outer request
				// carries topic_chatroomguid.
				chatBean.setChatroomguid(topic_guid);
				chatBean.setGuid(flagStr);
				chatBean.setSid(sourceId);
				
				// inJustDecodeBounds reads only the image header, so width and height are known
				// without loading pixels; a file that cannot be decoded leaves both at -1.
				if("7".equals(msyType)){
						BitmapFactory.Options options = new BitmapFactory.Options();
				        options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						chatBean.setImg_width(String.valueOf(options.outWidth));
						chatBean.setImg_height(String.valueOf(options.outHeight));
						chatBean.setThumbimg(thumbimg);
						chatBean.setThumbimg200(thumbimg200);
				}else if("2".equals(msyType)){
					chatBean.setFile_src(path);
				}

				// The serialized body goes through StrDecodeAndEncod.encodeAmp before it becomes
				// the outer request's content.
				String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
				msgStr = StrDecodeAndEncod.encodeAmp(msgStr);

				message.setContent(msgStr);

				String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
				String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);

				// Message 4 redraws the list and scrolls to the last row.
				myHandler.sendEmptyMessage(4);
			}
		}
	}
    
    /**
	 * 隐藏键盘输入法
	 */
    public void hideSoftInputView()
    {
    	// The pause that follows runs on the calling thread, and the clicks that call this run on
    	// the UI thread, so the UI waits for it each time.
    	InputMethodManager manager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
    	manager.hideSoftInputFromWindow(topic_msg.getWindowToken(),0);
        try {
            // 延迟80毫秒， 让键盘完全收回
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the local record that maps a sid to an image's server URLs, size and local path;
     * buildMsgBean later uses it to show the local file instead of downloading.
     */
    public AttachmentBean buildAttachmentBean(String sourceId,String imageFilePath){
    	AttachmentBean attachmentBean = new AttachmentBean();
		attachmentBean.setSid(sourceId);
		attachmentBean.setSrc("filehandle.aspx?act=getimg" + "&sid=" + sourceId);
		attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg" + "&sid=" + sourceId + "&mode=7&width=200");
		int[] result= ToolUtils.getBitmapWidthHeight(imageFilePath);
		// A first value of -1 means the image could not be measured; the bean is still returned
		// with only sid and URLs, and the caller saves it as it is.
		if(result[0]!=-1){
		  attachmentBean.setWidth(String.valueOf(result[0]));
		  attachmentBean.setHeight(String.valueOf(result[1]));
		  attachmentBean.setMd5("");
		  attachmentBean.setType("");
		  attachmentBean.setNativepath(imageFilePath);
		}else{
			ToastUtil.showShort("图片文件未找到");
		}
		return attachmentBean;
    }
    
   
	/**
	 *向服务器发送话题消息
	 */
	private void sendMsg(String msg,String flagStr,int type) {
		// Nothing is sent when the client is not started or missing, and nothing reports it; the
		// row then times out after 20 seconds.
		if (this.appContext.isClientStart()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				RequestMessage message = new RequestMessage();
				message.setType("3");
				message.setVersion("150508");
				message.setSignCurrent(flagStr);
				message.setSignParent("");
				message.setMarkCurrent("ZZCHAT0001");
				message.setPageId(AppContext.pageId);
				message.setfUid(this.appContext.getLoginUser().getUserEternalId());
				message.setAct("addtopicmsg");
				message.setDeviceType("3");
				message.setMsgType("4");
				message.setChatroomGuid(topic_chatroomguid);
				message.setSid(topic_sid);
				message.setuName(this.appContext.getLoginUser().getUserShowName());
				
				message.setReceiverId("0");
				message.setReceiverName("");
				message.setContent(msgContent(msg, flagStr, type));

				String str = RequestMessage.writeXmlStr(message).replace("\\/",
						"/");
				String encryptStr = EncryptUtil
						.getEncryptMsgString(3,
								"ZZCHAT0001", str);
				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		}
	}

	/** The body of a topic reply, as the first send and the resend write it: text (type 0) or a face. */
	private String msgContent(String msg, String flagStr, int type) {
		ZZChatMessageBean chatBean = new ZZChatMessageBean();
		chatBean.setVersion("150508");
		chatBean.setType("4");
		chatBean.setSenderid(this.appContext.getLoginUser().getUserEternalId());
		chatBean.setCreatedate(MyDateUtil.getDateFormat());
		chatBean.setChatroomguid(topic_guid);
		chatBean.setSid(topic_sid);
		chatBean.setGuid(flagStr);
		if(type == 0){
			chatBean.setText(msg);
		}else{
			chatBean.setImg_src(msg);
			chatBean.setImg_type("1");
		}
		// The body goes through StrDecodeAndEncod.encodeAmp after XML serialization, before it is
		// set as the outer request's content.
		return StrDecodeAndEncod.encodeAmp(ZZChatMessageBean.writeXmlStr(chatBean));
	}

    
    /**
     * Requests one older page of replies, anchored on the queue id of the first row, and records
     * refreshSign so getMessage can recognize the answer.
     */
    private void getHistoryMsg() {
    	
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                // Unlike the other requests this one also needs a network connection; without one,
                // message 9 ends the refresh with a toast.
                if (TopicInfoActivityNew.this.appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(4);
                        TopicInfoRequest msg = new TopicInfoRequest();
                        msg.setType("3");
                        msg.setVersion("150508");

                        int n = 10000000 + (int) (Math.random() * 100000000);
                        refreshSign = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
                        msg.setSignCurrent(refreshSign);

                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(TopicInfoActivityNew.this.appContext.getLoginUser().getUserEternalId());
                        msg.setAct("gettopichistorymsg");
                        msg.setDevicetype("3");

                        //必须item
                        msg.setGuid(topic_chatroomguid);
                        // Asks for 15 messages before the first row's queue id, so mDataArrays
                        // must not be empty, which refreshContent checks before calling.
                        msg.setPagetType("0");
                        msg.setCount("15");
                        msg.setMaxmorminqueueid(mDataArrays.get(0).getQueueId());
                        msg.setSearchkey("");

                        String str = TopicInfoRequest.wirteHosti(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                    }
                } else {
                    myHandler.sendEmptyMessage(9);
                }

            }
        });

    }
    
    /**
     * Requests the topic header and its current replies on the worker pool; firstMsgSign lets
     * getMessage recognize the answer and rebuild both.
     */
    public void getTopicInfo(){
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (TopicInfoActivityNew.this.appContext.isClientStart()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(3);
                        TopicInfoRequest msg = new TopicInfoRequest();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
                        firstMsgSign = msg.getSignCurrent();
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(TopicInfoActivityNew.this.appContext.getLoginUser().getUserEternalId());
                        msg.setDevicetype("3");
                        msg.setAct("gettopicmsg");
                        msg.setGuid(topic_guid);
                        msg.setTopic_sid(topic_sid);
                        msg.setTopic_type(topic_type);
                        msg.setUserid(appContext.getLoginUser().getUserEternalId());

                        String str = TopicInfoRequest.writeXmlTopicMsg(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);

                    }
                } else {
                    // When the client is not started, message 9 ends any running pull-to-refresh
                    // with a network toast.
                    myHandler.sendEmptyMessage(9);
                }

            }
        });
    }

    /**
     * Sends the reward score for this topic to the chosen user, on the calling thread; payState
     * makes getMessage route the answer to handler case 8.
     */
    public void payScoreTopic(final String gid,final String tid,final String state) {
        if (this.appContext.isClientStart()) {
        	payState = true;
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                PublicBean bena = new PublicBean();
                bena.setType("3");
                bena.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 100000000);
                bena.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
                bena.setSignParent("");
                bena.setMarkCurrent("ZZCHAT0001");
                // signStr is shared with addFriend and remveSelectTopic, so only the request sent
                // last can be matched.
                signStr = bena.getSignCurrent();
                bena.setPageid(AppContext.pageId);
                bena.setFuid(this.appContext.getLoginUser().getUserEternalId());
                bena.setDevicetype("3");
                bena.setAct("payrewardscoretotopic");

                TopicPayScore pay = new TopicPayScore();
                pay.setRewardstatus(state);
                pay.setTopic_guid(gid);
                pay.setUserid(tid);

                String str = TopicPayScore.writeXmlPayScore(bena,pay);
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);

            }
        } else {
            myHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Heartbeat poll run by the timer: asks the server for new replies to this topic and
     * overwrites xinCurrent each time, so only the answer to the latest poll is applied.
     */
    public void getTopicInfoJson(){
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (TopicInfoActivityNew.this.appContext.isClientStart()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<>(3);
                        HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
                        xinCurrent = msg.getSignCurrent();
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(TopicInfoActivityNew.this.appContext.getLoginUser().getUserEternalId());
                        msg.setDevicetype("3");
                        msg.setAct("getserverstatuformobile");
                        // Besides the topic guid it passes AppContext's private and room maximum
                        // ids.
                        msg.setPrivateMaxSid(AppContext.SiMaxSid);
                        msg.setFs(AppContext.maxMessageSid);
                        msg.setTqg(topic_guid);
                        msg.setIgpcs("1");

                        String str = HeartbeatMsgInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                    }
                } else {
                    myHandler.sendEmptyMessage(9);
                }

            }
        });
    }
    
	/**
	 * Sends a friend request for add_uid into group groupId; isAddFriend routes the answer to
	 * handler case 7, which shows the server message.
	 */
	public void addFriend() {
	    cachedThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
					if (appContext.isClientStart()) {
						isAddFriend = true;
						
						if (AppContext.sClient!=null) {
							TranObject<String> o = new TranObject<String>(3);
							AddFriendBean msg = new AddFriendBean();
							msg.setType("3");
							msg.setVersion("150508");
							
							int n = 10000000 + (int) (Math.random() * 100000000);
							
							
							msg.setSignCurrent(EncryptUtil.get32MD5Str(String
									.valueOf(n)).toUpperCase(Locale.CHINESE));
							// Overwrites the shared signStr, so an answer to an earlier pay or
							// remove request will no longer match.
							signStr = msg.getSignCurrent();
							msg.setSignParent("");
							msg.setMarkCurrent("ZZCHAT0001");
							msg.setPageid(AppContext.pageId);
							msg.setFuid(appContext.getLoginUser()
									.getUserEternalId());
							msg.setDevicetype("3");
							
							msg.setAct("addfriend");
							msg.setGroupsid(groupId);
							msg.setUserid(add_uid);

							String str = msg.writeAddFriendXml(msg);
							String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
							o.setObject(encryptStr);
							AppContext.sClient.sendMsg(o);

						}
					}else{
						myHandler.sendEmptyMessage(9);
					}
			}
		});
		
	}
    
	/**
	 * Routes each type 4 server message by comparing its signParent with the signatures this
	 * screen sent; several branches can run for the same message, and UI changes go through
	 * myHandler.
	 */
	public void getMessage(TranObject<String> msg) {
		if (null != msg && msg.getType() == 4) {
			final String str = msg.getObject();
			final ResponMessage message = ResponMessage
					.parseXml(new ByteArrayInputStream(str.getBytes()));
			if (null != message) {
				final String msgStr = message.getMsgStr();

                // signStr serves three requests, and the flags are tested in a fixed order: friend
                // request, then payment, then topic removal, so only the first flag set is
                // consumed.
                if (signStr != null && signStr.equalsIgnoreCase(message.getSignParent())) {
				if (isAddFriend) {
					isAddFriend = false;
					Message.obtain(myHandler, 7, msgStr)
							.sendToTarget();
				} else if (payState) {
                	payState = false;
				    Message.obtain(myHandler, 8,msgStr).sendToTarget();
                } else if (remveselecttopic) {
                	remveselecttopic = false;
				    // The answer to the topic removal sent by finish needs no handling, so the
				    // method stops here.
				    return;
                } else if (noticeScore) {
                    noticeScore = false;
                }
                }


                // Messages with a civml list carry deletions and the latest topic message id; the
                // id is stored as a single row, replaced only when it changes.
                if (msgStr != null && msgStr.contains("civml")) {
                    ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                    String civml = chatParseMsgBean.getCivml();
                    String tmsid = chatParseMsgBean.getTmsid();
                    TopicMaxId tmi = JSON.parseObject(tmsid, TopicMaxId.class);
                    TopicMaxId msxid = new TopicMaxId();
                    msxid.setMaxsid(tmi.getMaxsid());
                    msxid.setUsersid(tmi.getUsersid());
                    try {
                        TopicMaxId topicId = AppContext.myDbUtils.findFirst(TopicMaxId.class);
                        if (topicId != null && topicId.getMaxsid().equalsIgnoreCase(tmi.getMaxsid())) {
                        } else {
                            AppContext.myDbUtils.deleteAll(TopicMaxId.class);
                            AppContext.myDbUtils.save(msxid);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // Only a civml string longer than five characters is parsed for deletions.
                    if (civml != null && civml.length() > 5) {
                        deleteMsg(civml);
                    }

                }

                // Answer to getTopicInfo: its data holds the topic header as topicInfoForMobile
                // and the replies as msgVMListForMobile.
                if (firstMsgSign != null && firstMsgSign.equalsIgnoreCase(message.getSignParent())) {
					BaseTopic infoPublic = JSON.parseObject(msgStr, BaseTopic.class);
					JSONObject Infobj = JSON.parseObject(infoPublic.getData());
					String head = Infobj.getString("topicInfoForMobile");
					String content = Infobj.getString("msgVMListForMobile");
					topicHead = JSON.parseObject(head, TopicHead.class);
					if (topicHead != null) {
						myHandler.sendEmptyMessage(3);
					}
                    List<TopicInfoContent> contentTemp = JSON.parseArray(content, TopicInfoContent.class);
					if (contentTemp != null && contentTemp.size() > 0) {
						// The parsed replies replace the current list through handler case 2; an
						// empty reply list shows "没有更多消息了" through case 16.
						Message.obtain(myHandler, 2, parseMessageInfos(contentTemp)).sendToTarget();
					} else {
						myHandler.sendEmptyMessage(16);
					}
					// Message 1 always follows, ending the refresh spinner and dismissing the
					// loading dialog.
					myHandler.sendEmptyMessage(1);
				}
                
              //获取到签名消息
                if (msgArrays != null && msgArrays.size() > 0) {
                	// The maps are copied to an array first so handler case 0 can remove entries
                	// from msgArrays while this loop runs.
                	Object[] object = msgArrays.toArray();
                	for (Object obj : object){
                		HashMap<String, Object> map = (HashMap<String, Object>) obj;
                		for (Map.Entry<String, Object> entry : map.entrySet()){
                			String signCurrent = entry.getKey();
                			// The server's answer to a text or face send: the reply XML is parsed
                			// and passed with the saved index to handler case 0.
                			if (signCurrent.equals(message.getSignParent())) {
								int index = (Integer) entry.getValue();
								TopicInfoRequest msgRespon = TopicInfoRequest.parseXml(msgStr);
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
								myHandler.sendMessage(mMsg);
								
							}
                		}
                	}
                }
                
                // Looks for a file row whose signature equals signParent; a row in status 5 is the
                // upload this answer confirms.
                if (mDataArrays != null && mDataArrays.size() > 0) {
                	boolean isSendSuccess = false;
                    Iterator<TopicInfoRequest> iterator = mDataArrays.iterator();
                    while (iterator.hasNext()) {
                        TopicInfoRequest msgRespon = iterator.next();
						if (msgRespon.getSignCurrent() != null && !msgRespon.getSignCurrent().isEmpty()
								&& message.getSignParent() != null && !message.getSignParent().isEmpty()
								&& msgRespon.getSignCurrent().equals(message.getSignParent())) {
                            TopicInfoRequest respon = TopicInfoRequest.parseXml(message.getMsgStr());
							respon.setType(message.getType());
							respon.setVersion(message.getVersion());
							respon.setSignCurrent(message.getSignCurrent());
							respon.setSignParent(message.getSignParent());
							respon.setMarkCurrent(message.getMarkCurrent());

							// Confirmed uploads move to status 6 and take the server's date, guid
							// and queue id; the room guid falls back to topic_chatroomguid when
							// the answer has none.
							if (msgRespon.getFileStatus() == 5) {
								msgRespon.setFileStatus(6);
								msgRespon.setProgress(100);
								msgRespon.setCreatedate(respon.getCreatedate());
								msgRespon.setGuid(respon.getGuid());
								msgRespon.setQueueId(respon.getQueueId());
								String chatroomid = respon.getChatroomgUid();
								if (chatroomid != null && !chatroomid.isEmpty()) {
									msgRespon.setChatroomgUid(chatroomid);
								} else {
									msgRespon.setChatroomgUid(topic_chatroomguid);
								}
								updateSingleRowBySignCurrent(mPullRefreshListView, message.getSignParent());
                                isSendSuccess = true;
								
								if ("7".equals(msgRespon.getMsgType())) {
									String sid = msgRespon.getContent_mobile().getImg_sid();
									String src = msgRespon.getContent_mobile().getImg_src();

									// Confirmed images are recorded by sid with their local path
									// so that later history loads show the local file.
									AttachmentBean bean = buildAttachmentBean(sid, src);
									try {
										AppContext.myDbUtils.save(bean);
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
								break;
							}

						}

					}
					// Only after a confirmed upload is the next queued row (status 8) uploaded,
					// keeping the queue moving one file at a time.
					if (isSendSuccess) {
						Iterator<TopicInfoRequest> iterators = mDataArrays
								.iterator();
						while (iterators.hasNext()) {
							TopicInfoRequest msgRespon = iterators.next();
							String msgType = msgRespon.getMsgType();
							if (msgRespon.getFileStatus() == 8 && ("7".equals(msgType) || "2".equals(msgType))) {
								String src = "";
								if ("7".equals(msgType)) {
									src = msgRespon.getContent_mobile().getImg_src();
								}else if ("2".equals(msgType)) {
									src = msgRespon.getContent_mobile().getFile_src();
								}
								
								String receiverid = msgRespon.getReceiverid();
								String receivername = msgRespon.getReceivername();
								
								String signCurrent = msgRespon.getSignCurrent();
								uploadFile(src,signCurrent, receiverid, receivername);
								break;
							}
							
						}
                    }
					// With more than nine rows, the hint view appears while isFirstRefresh is
					// still set.
					if (mDataArrays.size() > 9 && isFirstRefresh) {
						test_tv.setVisibility(View.VISIBLE);
					}
				}

				

				// Answer to the latest heartbeat: new replies listed under taqms are parsed and
				// appended, then handler case 17 redraws.
				if (xinCurrent != null && xinCurrent.equalsIgnoreCase(message.getSignParent())) {
					TopicParseMsgInfo topicParseMsgBean = JSON.parseObject(msgStr, TopicParseMsgInfo.class);
                    if (topicParseMsgBean.getTaqms() != null) {
						TopicAndQuestionMaxId taqmxid = JSON.parseObject(topicParseMsgBean.getTaqms(), TopicAndQuestionMaxId.class);
						List<TopicInfoContent> topiclist = JSON.parseArray(taqmxid.getTopicmsgs(), TopicInfoContent.class);
						if (topiclist.size() > 0) {
							List<TopicInfoRequest> messageInfos = parseMessageInfos(topiclist);
							mDataArrays.addAll(messageInfos);
							Message.obtain(myHandler, 17, mDataArrays).sendToTarget();
						}
                    }

				}


				// Answer to getHistoryMsg: the older page is inserted at index 0 and the list
				// re-positioned so the row that was on top stays in view.
				if (refreshSign != null && refreshSign.equalsIgnoreCase(message.getSignParent())) {
					final String moreTopicStr = message.getMsgStr();
                    List<TopicInfoContent> contentTemp = JSON.parseArray(moreTopicStr, TopicInfoContent.class);


					if (contentTemp != null && contentTemp.size() > 0) {
						// The adapter's count is taken before the insert so the new position can
						// be computed afterwards.
						int count = mAdapter.getCount();
						List<TopicInfoRequest> messageInfos = parseMessageInfos(contentTemp);
						mDataArrays.addAll(0, messageInfos);

						int firstVisiblePos = mPullRefreshListView
								.getFirstVisiblePosition();

                        LogUtil.e("mDataArrays_1=" + mDataArrays.size());
						// If the adapter reported 10 rows and 15 are inserted, the size becomes 25
						// and the new position is 25 - 10 + firstVisiblePos, which is 15 when the
						// list was at its top.
						int newCursorPosition = mDataArrays.size() - count + firstVisiblePos;

						Message mMsg = Message.obtain();
						mMsg.what = 6;
						Bundle data = new Bundle();
						data.putSerializable("myDatas", (Serializable) mDataArrays);
						data.putInt("newCursorPosition", newCursorPosition);
						mMsg.setData(data);
						myHandler.sendMessage(mMsg);

					} else {
						myHandler.sendEmptyMessage(16);
					}
					myHandler.sendEmptyMessage(1);
				}
			}
		}
	}

    /**
     * Removes rows deleted on the server: each civml command of type 13, 14 or 15 whose remark
     * names this topic removes every row with the remark's guid.
     */
    private void deleteMsg(String civml) {
        List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml, TopicQuestConfirmAndCancel.class);
        for (TopicQuestConfirmAndCancel tqcac : quest) {
            if (tqcac.getCommandtype().equals("13")||tqcac.getCommandtype().equals("15")||tqcac.getCommandtype().equals("14")) {
                String remarkStr = tqcac.getRemark();
                if (remarkStr != null && !remarkStr.isEmpty()) {
                    Remark remark = JSONObject.parseObject(remarkStr, Remark.class);
                    if (remark.getChatroomguid() != null && remark.getChatroomguid().equals(topic_guid)) {
                        List<TopicInfoRequest> deleteItems = new ArrayList<>();
                        for (int i = 0; i < mDataArrays.size(); i++) {
                            if (remark.getGuid() != null && remark.getGuid().equals(mDataArrays.get(i).getGuid())) {
                                deleteItems.add(mDataArrays.get(i));
                            }
                        }
                        // Matching rows are gathered first and removed together so the index loop
                        // is not disturbed.
                        mDataArrays.removeAll(deleteItems);
                    }
                }
            }
        }
        // The adapter is notified even when nothing was removed.
        mAdapter.notifyDataSetChanged();

    }

    //解析一个消息队列中包含的资源,图片等以及文字
    private List<TopicInfoRequest> parseMessageInfos(List<TopicInfoContent> infos) {
        // Each content piece of a server message becomes its own row: adjacent text pieces are
        // joined into one text row, and each other piece becomes a row of its own type.
        LogUtil.i("TopicInfo RECEIVE NEW MSG");
		List<TopicInfoRequest> results = new ArrayList<TopicInfoRequest>();
		for (Iterator<TopicInfoContent> iterator = infos.iterator(); iterator
				.hasNext();) {
            TopicInfoContent info = iterator.next();

			String mobleStr = info.getContent_mobile();
            LogUtil.v("TopicInfo RECEIVE MSG： " + info);
			// Entries without content_mobile produce no row.
			if (mobleStr == null || mobleStr.isEmpty()) {
				continue;
			}
			
			RecZZChatMsgBean bean = RecZZChatMsgBean.parseXmlStrPull(mobleStr);
			List<RecZZChatMsgBean.TypeBean> list = bean.getContentList();
			int size = list.size();
			// Starts as an empty string, not null, so the first text piece is appended to it.
			String textString = "";
			for (int k = 0; k < size; k++) {
				RecZZChatMsgBean.TypeBean mtype = list.get(k);
				switch (mtype.getType()) {
				case 0:
					RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;
					textString = buildTextString(list, size, text, k, textString, info, results);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// Piece types 1 to 9 go straight to buildMsgBean; unknown types are dropped.
					results.add(buildMsgBean(info, mtype, mtype.getType()));
					break ;
				default:
					break;
				}
		    }

		}
		return results;
	}

    /**
     * Pull-to-refresh entry point: if the first row has a server guid, an older page is requested;
     * otherwise the whole topic is reloaded, since locally sent rows get a guid only once the
     * server answers.
     */
    private void refreshContent() {
        if (mDataArrays != null && mDataArrays.size() > 0) {
            if(mDataArrays.get(0) != null && mDataArrays.get(0).getGuid() != null && !mDataArrays.get(0).getGuid().equals("")) {
                getHistoryMsg();
            } else {
                getTopicInfo();
            }
        } else {
            getTopicInfo();
        }

    }

    // 拼接连续的文本片段，遇到非文本片段或结尾时生成一条文本消息
    private String buildTextString(List<RecZZChatMsgBean.TypeBean> list, int size,
                                   RecZZChatMsgBean.Text text, int k, String textString, TopicInfoContent info, List<TopicInfoRequest> results) {
        // For pieces [text "a", text "b", image], "a" is kept, "b" is added to make "ab" and
        // emitted because an image follows, then the image becomes a separate row.
        if (k + 1 < size) {
            if (list.get(k + 1).getType() != 0) {
                textString = (textString == null ? "" : textString) + text.text;
                results.add(buildMsgBean(info, textString, 0));
                textString = null;
            } else {
                if (textString == null) {
                    textString = text.text;
                } else {
                    textString += text.text;
                }
                // Inside this branch the next piece exists, so k is never the last index here and
                // text is only emitted when a non-text piece follows.
                if (k ==size - 1) {
                    results.add(buildMsgBean(info, textString, 0));
                }
            }
        } else {
            // The last piece is text, so the pending text is emitted as a row.
            if (textString == null) {
                textString = text.text;
            } else {
                textString += text.text;
            }
            if (k ==size - 1) {
                results.add(buildMsgBean(info, textString, 0));
            }
        }
        return textString;
    }


    /**
     * Turns one content piece into a display row: it sets the type code and content fields for the
     * piece, then copies the message-level sender, ids, date and room from info.
     */
    private TopicInfoRequest buildMsgBean(TopicInfoContent info,Object object,int type) {
        TopicInfoRequest respon = new TopicInfoRequest();
        TopicInfoContent bean = new TopicInfoContent();
        // The message's own type is kept only for piece types outside 0 to 9; every listed case
        // sets its own code.
        String msgType = info.getType();
        switch (type) {
            case 0:
                //文本消息
                msgType = "1";
                String text = (String) object;
                text = text.replace("&amp;", "&");
                bean.setContent_mobile(text);
                break;
            case 1:
                //图片消息
                RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) object;
                String imgSrc = image.img_src;
                // An img_type of "1" is a face, kept as text in the form ['name'], so
                // ".../bobo/b12.gif" becomes ['b12.gif'].
                if (image.img_type.equals("1")) {
                    msgType = "1";
                    int index = imgSrc.lastIndexOf("/");
                    String faceSrc = imgSrc.substring(index + 1);
                    faceSrc = "['" + faceSrc + "']";
                    bean.setContent_mobile(faceSrc);
                } else {
                    if (imgSrc != null && !imgSrc.isEmpty()) {
                        msgType = "7";
                        // The sid is the text between "sid=" and "&mode", or to the end when no
                        // "&mode" follows; "getimg&sid=S1&mode=7" gives "S1".
                        int start = imgSrc.indexOf("sid=") + 4;
                        int end = imgSrc.indexOf("&mode");
                        String sid;
                        if (end != -1) {
                            sid = imgSrc.substring(start, end);
                        } else {
                            sid = imgSrc.substring(start);
                        }
                        if (!sid.isEmpty()) {
                            //根据sid,取出资源
                            try {
                                // A stored attachment for this sid whose local file still exists
                                // replaces the remote image data, avoiding a new download.
                                AttachmentBean attachmentBean = AppContext.myDbUtils.findFirst(Selector.from(AttachmentBean.class).where("sid", "=", sid));
                                boolean isExist = false;
                                String src = "";
                                if (attachmentBean != null && attachmentBean.getNativepath() != null && !attachmentBean.getNativepath().isEmpty()) {
                                    src = attachmentBean.getNativepath();
                                    if (FileUtil.isFileExist(src)) {
                                        isExist = true;
                                    }
                                }
                                if (isExist && src != null && !src.isEmpty()) {
                                    bean.setImg_src(src);
                                    bean.setImg_thumbsrc(src);
                                    bean.setImg_sid(attachmentBean.getSid());
                                    bean.setImg_width(attachmentBean.getWidth());
                                    bean.setImg_height(attachmentBean.getHeight());
                                    bean.setImg_md5(attachmentBean.getMd5());
                                    bean.setImg_type(attachmentBean.getType());
                                } else {
                                    bean.setImg_src(image.img_src);
                                    bean.setImg_thumbsrc(image.img_thumbsrc);
                                    bean.setImg_sid(image.img_sid);
                                    bean.setImg_width(image.img_width);
                                    bean.setImg_height(image.img_height);
                                    bean.setImg_md5(image.img_md5);
                                    bean.setImg_type(image.img_type);
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case 2:
                //文件消息
                msgType = "2";
                RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;

                bean.setFile(file.file_name);
                bean.setFile_ico(FileUtil.getFileIco(file.file_type));
                bean.setFile_length(file.file_length);
                bean.setFile_sid(file.file_sid);
                bean.setFile_src(file.file_src);
                bean.setFile_type(file.file_type);

                // The user's own files get status 6; other files get 3 only when a copy already
                // exists in the download directory.
                if(info.getSenderid().equals(appContext.getLoginUser().getUserEternalId())){      //本机发的
                    respon.setFileStatus(6);
                }else{
                    if(checkFileExists(file.file_name)){
                        respon.setFileStatus(3);
                    }
                }
                break;
            case 3:
                //url消息
                msgType = "4";
                RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) object;
                bean.setUrl(url.url);
                bean.setUrl_src(url.url_src);
                break;
            case 4:
                //分享消息
                msgType = "10";
                RecZZChatMsgBean.Share share = (RecZZChatMsgBean.Share) object;
                bean.setModule(share.module);
                bean.setResourceid(share.resourceid);
                bean.setSize(share.size);
                bean.setBooknumber(share.booknumber);
                bean.setUpdatetime(share.updatetime);
                bean.setResourcename(share.resourcename);
                bean.setClassid(share.classid);
                bean.setClassname(share.classname);
                bean.setCategoryid(share.categoryid);
                bean.setCategoryname(share.categoryname);
                bean.setExtname(share.extname);
                bean.setTagstyle(share.tagstyle);
                bean.setDowntype(share.downtype);
                bean.setThumburl(share.thumburl);
                bean.setImgurl(share.imgurl);
                bean.setAreatype(share.areatype);
                bean.setProvinceid(share.provinceid);
                bean.setCityid(share.cityid);
                bean.setSerialnumber(share.serialnumber);
                bean.setAuthor(share.author);
                bean.setPress(share.press);
                bean.setUnitprice(share.unitprice);
                bean.setDiscountprice(share.discountprice);
                bean.setDescription(share.description);
                bean.setCategoryid2(share.categoryid2);
                bean.setDrawingnum(share.drawingnum);
                bean.setChapterid(share.chapterid);
                bean.setChaptername(share.chaptername);
                bean.setChaptercontent(share.chaptercontent);
                bean.setVtabname(share.vtabname);
                bean.setVtabid(share.vtabid);
                break;
            case 5:
                //优选店铺
                msgType = "11";
                RecZZChatMsgBean.Store store = (RecZZChatMsgBean.Store) object;
                bean.setName(store.name);
                bean.setIntro(store.intro);
                bean.setSrc(store.src);
                bean.setStoreType(store.type);
                bean.setCategory(store.category);
                bean.setKeyword(store.keyword);
                bean.setShopName(store.shopName);
                bean.setShopUrl(store.shopUrl);
                bean.setPrice(store.price);
                bean.setStoreImgurl(store.imgurl);
                break;
            case 6:
                //微博
                msgType = "12";
                RecZZChatMsgBean.Blog blog = (RecZZChatMsgBean.Blog) object;
                bean.setContent_blog(blog.content);
                bean.setBlogname(blog.blogname);
                bean.setUsername(blog.username);
                bean.setArticleurl(blog.articleurl);
                bean.setBlogurl(blog.blogurl);
                bean.setTagname(blog.tagname);
                bean.setCategoryname_blog(blog.categoryname);
                bean.setContentname_blog(blog.contentname);
                break;
            case 7:
                //引用章节内容
                msgType = "13";
                RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote) object;
                bean.setChatroomguid_quote(quote.chatroomguid);
                bean.setMsgguid(quote.msgguid);
                bean.setContent_quote(quote.content);
                bean.setChaptercontent_quote(quote.chaptercontent);
                bean.setTitle_quote(quote.title);
                break;
            case 8:
                //自在消息
                msgType = "14";
                RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage) object;
                bean.setType_zzmessage(zzMessage.type);
                bean.setChaptercontent_zzmessage(zzMessage.chaptercontent);
                bean.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
                bean.setUsername_zzmessage(zzMessage.username);
                bean.setChatroomguid_zzmessage(zzMessage.chatroomguid);
                bean.setChatroomname_zzmessage(zzMessage.chatroomname);
                break;
            case 9:
                //话题消息
                msgType = "15";
                RecZZChatMsgBean.Topic topic = (RecZZChatMsgBean.Topic) object;
                bean.setCreatedate_topic(topic.create_date);
                bean.setCreatename_topic(topic.create_name);
                bean.setGuid_topic(topic.guid);
                bean.setResourcename_topic(topic.resourcename);
                bean.setRewardscore_topic(topic.rewardscore);
                bean.setChaptercontent_topic(topic.chaptercontent);
                break;
            default:
                break;
        }
        // The type code and message-level fields are set last, after the piece-specific content.
        respon.setMsgType(msgType);
        respon.setGuid(info.getGuid());
        respon.setContent_mobile(bean);
        respon.setSenderid(info.getSenderid());
        respon.setSendername(info.getSendername());
        respon.setQueueId(info.getQueueid());
        respon.setCreatedate(info.getCreatedate());
        respon.setReceiverid(info.getReceiverid());
        respon.setReceivername(info.getReceivername());
        respon.setChatroomgUid(info.getChatroomguid());
        respon.setHeadicon(info.getHeadicon());
        return respon;
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling timer and its task; the receiver registered in onCreate is removed
		// here too.
		timer.cancel();
		task.cancel();
        unregisterReceiver(reciver);

	}

    @Override
    public void onEventMainThread(MessageEvent msg) {
        // Server messages arrive here and are handed to getMessage.
        getMessage(msg.getObject());
    }

    // 超时后重新发送消息
    private void reSend(TopicInfoRequest data) {
        if (this.appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                RequestMessage message = new RequestMessage();
                message.setType("3");
                message.setVersion("150508");
                // The original signature is reused so the row's pending map still matches the
                // answer.
                message.setSignCurrent(data.getSignCurrent());
                message.setSignParent("");
                message.setMarkCurrent("ZZCHAT0001");
                message.setPageId(AppContext.pageId);
                message.setfUid(this.appContext.getLoginUser().getUserEternalId());
                message.setAct("addtopicmsg");
                message.setDeviceType("3");
                message.setMsgType("4");
                message.setChatroomGuid(topic_chatroomguid);
                message.setSid(topic_sid);
                message.setuName(this.appContext.getLoginUser().getUserShowName());
                TopicInfoContent chatBean = data.getContent_mobile();
                // Empty receiver fields fall back to "" and "0", the same values used for a first
                // send.
                if (data.getReceivername() != null && !"".equals(data.getReceivername())) {
                    message.setReceiverName(data.getReceivername());
                } else {
                    message.setReceiverName("");
                }
                if (data.getReceiverid() != null && !"".equals(data.getReceiverid())) {
                    message.setReceiverId(data.getReceiverid());
                } else {
                    message.setReceiverId("0");
                }
                // A row with text content is resent as text; otherwise its image source is resent
                // as a face.
                if (chatBean.getContent_mobile() != null) {
                    message.setContent(msgContent(chatBean.getContent_mobile(), data.getSignCurrent(), 0));
                } else {
                    message.setContent(msgContent(chatBean.getImg_src(), data.getSignCurrent(), 1));
                }
                String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }
    }
	
	/**
	 * Applies server results to the UI by message code: 0 send confirmed, 1 refresh done, 2 first
	 * reply list, 3 header, 4 and 5 redraw, 6 older page, 7 friend result, 8 pay result, 9 network
	 * failure, 16 no more messages, 17 polled replies.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				/** 发送成功处理 **/
				Bundle data = msg.getData();
				int index = data.getInt("index");

				TopicInfoRequest msgRespon = (TopicInfoRequest) data.getSerializable("msgRespon");
				SerializableMap myMap = (SerializableMap) data.getSerializable("myMap");
				Map<String, Object> map = myMap.getMap();
				// Drops the pending map; HashMap equality compares contents, so the map read back
				// from the Bundle matches the stored one.
				msgArrays.remove(map);
                // Below 10000 the index is the row to update in place; a larger value is read as
                // 10000 plus a row to remove, with the answer appended at the end instead.
                if (index < 10000) {
                    mDataArrays.get(index).setCreatedate(msgRespon.getCreatedate());
                    mDataArrays.get(index).setGuid(msgRespon.getGuid());
                    mDataArrays.get(index).setQueueId(msgRespon.getQueueId());
                    mDataArrays.get(index).setChatroomgUid(msgRespon.getChatroomgUid());
                    //设置好友头像
                    mDataArrays.get(index).setHeadicon(msgRespon.getHeadicon());
                } else{
                    mDataArrays.remove(index-10000);
					mDataArrays.add(msgRespon);
                }
                mAdapter.notifyDataSetChanged();
                LogUtil.e("mDataArrays_2=" + mDataArrays.size());
				mPullRefreshListView.setSelection(mAdapter.getCount() - 1);
				break;
			case 1:
				// Cancels the pending 7-second fallback so it does not show a network toast after
				// a successful load.
				removeMessages(9);
				swipeRefreshLayout.setRefreshing(false);
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						// The loading dialog is dismissed 300 ms later.
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						}, 300);
					}
				}
				
				break;
			case 2:
                // The first reply list replaces whatever rows were there, and the adapter is given
                // the new list.
                mDataArrays = (List<TopicInfoRequest>) msg.obj;
				mAdapter.setList(mDataArrays);
				mAdapter.notifyDataSetChanged();

				mPullRefreshListView.setSelection(mAdapter.getCount() - 1);
				break;
			case 3:

                if (topicHead != null) {
                    tempHead = TopicInfoHead.parXml(topicHead);
                    // A missing message count shows "0 回复".
                    if (topicHead.getMsgcount() == null) {
                        topic_reply.setText("0 回复");
                    }else {
                        topic_reply.setText(topicHead.getMsgcount() + " 回复");
                    }
                    topic_name.setText(StrDecodeAndEncod.decodeTwo(topicHead.getTopic_name()).replaceAll("\\n+", " "));
                    // A non-empty reward end time shows the reward deadline and score; otherwise
                    // the creation date is shown.
                    if (!topicHead.getRewardendtime().equalsIgnoreCase("")) {
                        topic_createTime.setText("悬赏结束时间：" + topicHead.getRewardendtime());
                        topic_score.setText("悬赏分：" + topicHead.getRewardscore());
                    } else {
                        topic_createTime.setText("创建时间：" + topicHead.getCreate_date());
                    }
					// A non-empty rewarded user name marks the topic as answered and shows that
					// name and the image.
					if (!topicHead.getRewardforusername().equalsIgnoreCase("")) {
						topic_aa.setText("已揭榜");
						topic_rewardforusername.setText(topicHead.getRewardforusername());
						topic_img.setVisibility(View.VISIBLE);
					}
                }
			    ArrayList<TopicInfoHead> listh = new ArrayList<>();
			    ArrayList<TopicInfoHead> listh1 = new ArrayList<>();
			    topic_content.setText("");
			    // Header files are rebuilt from scratch on every header update.
			    if (headFile != null) {
			        headFile.clear();
			    }
            // Sorts header pieces by type: "7" images go to the grid, "1" faces to inline images,
            // "2" files to the popup list, 10 to 15 except "4" to the share list, and the rest,
            // including "4" URLs, become text.
            for (int i  = 0; i<tempHead.size(); i++){
	            if(tempHead.get(i).getMsgType().equals("7")){
		            listh.add(tempHead.get(i));
	            }else if(tempHead.get(i).getMsgType().equals("1")){
              //解析表情
		            int resID = 0;
		            // A face's content_mobile is looked up as a drawable name in this package and
		            // drawn at half size inside the text.
		            ApplicationInfo appInfo = TopicInfoActivityNew.this.getApplicationInfo();
		            resID = TopicInfoActivityNew.this.getResources().getIdentifier(tempHead.get(i).getContent_mobile().getContent_mobile(),
				            "drawable", appInfo.packageName);
		            Bitmap bitmap = BitmapFactory.decodeResource(TopicInfoActivityNew.this.getResources(), resID);
		            bitmap = small(bitmap);
		            ImageSpan imageSpan = new ImageSpan(TopicInfoActivityNew.this, bitmap);
		            String str = "face";
		            SpannableString spannableString = new SpannableString(str);
		            spannableString.setSpan(imageSpan, 0, str.length(),
				            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            topic_content.append(spannableString);
	            }else if(tempHead.get(i).getMsgType().equals("2")){
	                if (headFile == null) {
                        headFile = new ArrayList<>();
                    }
		            headFile.add(tempHead.get(i));
	            }else if(tempHead.get(i).getMsgType().equals("10")||tempHead.get(i).getMsgType().equals("11")||
	            		tempHead.get(i).getMsgType().equals("12")||tempHead.get(i).getMsgType().equals("14")
	                        ||tempHead.get(i).getMsgType().equals("13") ||tempHead.get(i).getMsgType().equals("15")){
		            listh1.add(tempHead.get(i));
	            }else{
                //解析文字
		            String str = tempHead.get(i).getContent_mobile().getContent_mobile();
		            if(str != null){
			            // A type "4" piece appends its url_src as a link and switches the text to
			            // link movement so the link can be tapped.
			            if(tempHead.get(i).getMsgType().equals("4")){
				            String url = tempHead.get(i).getContent_mobile().getUrl_src();
				            SpannableString spanText = new SpannableString(url);
				            spanText.setSpan(new URLSpan(url), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				            topic_content.append(spanText);
				            topic_content.setMovementMethod(LinkMovementMethod.getInstance());
			            }else{
				            // Other text turns "<br>" into line breaks and removes every literal
				            // "null".
				            topic_content.append(str.replace("<br>", "\n").replace("null", ""));
			            }
		            }
	            }
            }
				// The adapters' own lists are refilled in place so their notifications show the
				// new header.
				listHead.clear();
				listShare.clear();
				listHead.addAll(listh);
				listShare.addAll(listh1);
                // Makes the attachment link visible and creates the file adapter when the header
                // has files.
                setHeadFileListView();
				gridAdapter.notifyDataSetChanged();
				shareListAdapter.notifyDataSetChanged();

			//计算listview的item的高度....求item在高度和分割线的总高度等
                int w_screen = TopicInfoActivityNew.this.getResources().getDisplayMetrics().widthPixels;
                // With more than one shared item, the share list's height is set to the sum of its
                // measured rows plus dividers, so all rows show inside the header; three rows of
                // 120 pixels with 2-pixel dividers give 366.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(w_screen,
                        View.MeasureSpec.AT_MOST);
                int totalHeight = 0;
                int count1 = shareListAdapter.getCount();
                if (count1 > 1) {
                    for (int i = 0, len = shareListAdapter.getCount(); i < len; i++) {
                        View listItem = shareListAdapter.getView(i, null,
                                shareListView);
                        listItem.measure(widthSpec, 0);
                        int list_child_item_height = listItem.getMeasuredHeight()
                                + shareListView.getDividerHeight();
                        totalHeight += list_child_item_height;
                    }
                    // 3.更改listview的layout_param
                    ViewGroup.LayoutParams params = shareListView.getLayoutParams();
                    params.height = totalHeight;
                    shareListView.setLayoutParams(params);
                }
				break;
			// Used after sending an uploaded file to redraw and scroll to the newest row.
			case 4:
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.setSelection(mAdapter.getCount() - 1);
				break;
			case 5:
				mAdapter.notifyDataSetChanged();
				break;

			case 6:
				// The list with the older page replaces mDataArrays, the adapter is re-set, and
				// the list jumps to the saved position one pixel from the top.
				Bundle mData = msg.getData();
				List<TopicInfoRequest> myDatas = (List<TopicInfoRequest>) mData.getSerializable("myDatas");
				mDataArrays=null;
    			mDataArrays = myDatas;
    			int newCursorPosition = mData.getInt("newCursorPosition");
    			mPullRefreshListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
    			mPullRefreshListView.setSelectionFromTop(newCursorPosition, 1);
				
				break;
			
			case 7:
				// The friend request answer has a boolean status and a message; on success the
				// service is started with the chosen group, and the message is shown either way.
				JSONObject obj = JSON.parseObject(msg.obj.toString());
				boolean b = obj.getBoolean("status");
				String msgStr = obj.getString("msg");
				if (b == true) {
					// 更新UI
					Intent intent = new Intent(TopicInfoActivityNew.this, UserActionService.class);
					intent.setAction("");
					intent.putExtra("groupId", groupId);
					startService(intent);
				}
				ToastUtil.showShort(msgStr);
				break;
			case 8:
				// "&quot;" is turned back into quotes before parsing; a status of "true" with data
				// "success" gets a long toast, everything else a short one.
				BaseTopic infoPublic = JSON.parseObject(msg.obj.toString().replace("&quot;", "\""), BaseTopic.class);
				if (infoPublic.getStatus().equals("true")) {
					if (infoPublic.getData().equalsIgnoreCase("success")) {
						Toast.makeText(getApplicationContext(),""+infoPublic.getMsg(),Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(),""+infoPublic.getMsg(),Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),""+infoPublic.getMsg(),Toast.LENGTH_SHORT).show();
				}
				break;
			case 9:

                // Only a refresh that is still running is stopped with the network toast; other
                // callers of message 9 show nothing.
                removeMessages(9);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(TopicInfoActivityNew.this, "加载失败,请检查当前网络后重试", Toast.LENGTH_SHORT).show();
                }
				break;
				
			case 16:
				// Hides the hint view before telling the user there are no more messages.
				hidtv();
				Toast.makeText(TopicInfoActivityNew.this, "没有更多消息了！",
						Toast.LENGTH_SHORT).show();
				break;
			case 17:
				// Polled replies were already appended in getMessage; this only sets the list and
				// redraws.
				mDataArrays = (List<TopicInfoRequest>) msg.obj;
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		
	};
	
	
	/**
	 * 通过签名刷新单行
	 */
    private void updateSingleRowBySignCurrent(ListView listView,
            String flagStr) {
        // Rebinds only the matching visible row by passing its existing view to getView, so the
        // list keeps its scroll position and other rows are not redrawn.
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            int j = listView.getLastVisiblePosition();
            // The header row holds no TopicInfoRequest; the exception it causes is caught and the
            // scan moves on.
            for (int i = start; i <= j; i++) {
                try {
                    if (flagStr.equals(((TopicInfoRequest) listView
                            .getItemAtPosition(i)).getSignCurrent())) {
                        View view = listView.getChildAt(i - start);
                        // The ListView position includes the header, so the adapter index is i -
                        // 1.
                        mAdapter.getView(i - 1, view, listView);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Closes this screen when a "DeleteTopic" broadcast names this topic's guid, compared without
     * case.
     */
    BroadcastReceiver reciver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String guid = intent.getExtras().getString("guid");
            if (guid.equalsIgnoreCase(topic_guid)) {
                finish();
            }
        }
    };
	@Override  
	public void finish(){
		super.finish();
        // Each finish() call also tells the server to remove this topic, whether it comes from the
        // back label or the delete broadcast.
        remveSelectTopic();
    }

    /**
     * 移除已挂接的类型话题
     */
	public void remveSelectTopic(){
		// Sends "remveselecttopic" for this topic with a fixed topic type of "4"; the
		// remveselecttopic flag makes getMessage discard the answer.
		if (this.appContext.isClientStart()) {
			remveselecttopic = true;
			if (AppContext.sClient!=null) {
				TranObject<String> o = new TranObject<String>(3);
				TopicInfoRequest request = new TopicInfoRequest();
				request.setType("3");
				request.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				request.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
				// signStr is shared with pay and friend requests, so the last one sent owns it.
				signStr = request.getSignCurrent();
				request.setSignParent("");
				request.setMarkCurrent("ZZCHAT0001");
				request.setPageid(AppContext.pageId);
				request.setFuid(this.appContext.getLoginUser().getUserEternalId());
				request.setDevicetype("3");
				request.setAct("remveselecttopic");
				request.setGuid(topic_guid);
				request.setTopic_sid(topic_sid);
				request.setTopic_type("4");
				String str = TopicInfoRequest.writeXmlTopicMsg(request);
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }else {
            myHandler.sendEmptyMessage(9);
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back first closes the attachment panel, then the emoji keyboard; skipping
			// super.onKeyDown in those cases keeps the activity open for that press.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mLlAffix.isShown()) {
					mLlAffix.setVisibility(View.GONE);
					return false;
				}
				if (keyboardFragment.isShow()) {
					keyboardFragment.hideEmojiKeyBoard();
					return false;
				}
			}
		
		return super.onKeyDown(keyCode, event);
	}

    private void setHeadFileListView() {
        // The attachment link stays hidden and no adapter exists until the header has at least one
        // file.
        if (headFile != null && headFile.size() > 0) {
            appendix.setVisibility(View.VISIBLE);
            fileAdapter = new TopicHeadFileAdapter(this, headFile);
        }
    }

    /**
     * Updates the first header file whose file sid equals sid; the popup row is redrawn
     * separately.
     */
    private void setHeadFileStatus(String sid, int fileStatus, int progress) {
        if (headFile != null && headFile.size() > 0) {
            Iterator<TopicInfoHead> iterator = headFile.iterator();
            while (iterator.hasNext()) {
                TopicInfoHead msgRespon = iterator.next();
                String file_sid = msgRespon.getContent_mobile().getFile_sid();
                if (file_sid.equals(sid)) {
                    msgRespon.setFileStatus(fileStatus);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }

    /**
     * Rebinds only the visible popup row for the file; the popup list has no header, so the
     * position is used directly as the adapter index.
     */
    private void updateHeadSingleRowByGuid(ListView listView, String sid) {
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            int j = listView.getLastVisiblePosition();
            for (int i = start; i <= j; i++) {
                try {
                    if (sid.equals(((TopicInfoHead) listView.getItemAtPosition(i))
                            .getContent_mobile().getFile_sid())) {
                        View view = listView.getChildAt(i - start);

                        fileAdapter.getView(i, view, listView);
                        break;
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    // 检查文件是否存在,返回true表示存在,false表示不存在
    public boolean checkFileExists(String name) {
        boolean status;
        // An empty name is never looked up; otherwise the name is reduced to its last path part
        // and checked in the download directory.
        if (!name.equals("")) {
            String path = ToolUtils.FILE_PATH_SDCARD;
            File newPath = new File(path + downloadFileName(name));
            status = newPath.exists();
        } else {
            status = false;
        }
        return status;
    }

    // 取文件名的最后一段，保证文件位于下载目录内
    private static String downloadFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // The last part after either separator is kept, so "a/b\c.txt" gives "c.txt" and a name
        // with no separator is kept whole.
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        // "." and ".." become an empty name so the result never points at the directory itself or
        // its parent.
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }
	/**
	 * Download dialog for header files: open or re-download when the file is present (3), download
	 * otherwise; only a running download (2) stops it.
	 */
	private void downloadHeadFile(final TopicInfoHead entity, final boolean isHead){
        int fileStatus=entity.getFileStatus();
        if (fileStatus == 2) {
            return;
        }
        final Context context = this;
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.alertdialog);
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);

        if(fileStatus == 0){
            tv_content1.setText("下载文件");
        }else if(fileStatus == 3){
            tv_content1.setText("打开文件");
            ll_content2.setVisibility(View.VISIBLE);
            tv_content2.setText("重新下载");
        }else if(fileStatus == 4){
            tv_content1.setText("重新下载");
        }
        // Only status 3 shows the open action; status 0, 4 and others go straight to downloading.
        if(fileStatus == 3){
            tv_content1.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    String path = ToolUtils.FILE_PATH_SDCARD + downloadFileName(entity.getContent_mobile().getFile());
                    OpenFileUtil.openFile(context, path);
                    dlg.cancel();
                }
            });
            tv_content2.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    startDownloadHeadFile(entity, isHead);
                    dlg.cancel();
                }
            });
        }else{
            tv_content1.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    startDownloadHeadFile(entity, isHead);
                    dlg.cancel();
                }
            });
        }
    }

    /**
     * Same download flow as startDownloadFile, but for header files; status goes through 1, 2, 3
     * or 4 and isHead decides whether the popup or the reply list is redrawn.
     */
    private void startDownloadHeadFile(TopicInfoHead entity, final boolean isHead){
        final String sid = entity.getContent_mobile().getFile_sid();
        String url = entity.getContent_mobile().getFile_src();
        String fileName = downloadFileName(entity.getContent_mobile().getFile());
        // The same entity decoding as for reply files turns "&amp;" and the other entities back
        // into characters before downloading.
        String urlPath = (UploadFile.GET_URL + url).replace("&amp;","&").replace("&gt;",">").replace("&quot;", "\"").
                replace("&acute;","'").replace("&lt;","<");
        final String target = ToolUtils.createNewDownloadFile(fileName);
        if (target == null && TextUtils.isEmpty(target)) {
            Toast.makeText(this,"SD卡文件创建失败，无法下载",Toast.LENGTH_SHORT).show();
        } else {
            if(isHead){
                setHeadFileStatus(sid, 1, 0);
                updateHeadSingleRowByGuid(everyFileList, sid);
            }else{
                setFileStatusBySid(sid, 1, 0);
                updateSingleRowBySid(mPullRefreshListView, sid);
            }
            HttpUtils http = new HttpUtils();
            http.download(urlPath,
                    target,
                    new RequestCallBack<File>() {
                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            float f = (float) current / total;
                            int progress= (int) (f*100);
                            if(isHead){
                                setHeadFileStatus(sid, 2, progress);
                                updateHeadSingleRowByGuid(everyFileList, sid);
                            }else{
                                setFileStatusBySid(sid, 2, progress);
                                updateSingleRowBySid(mPullRefreshListView, sid);
                            }


                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            if(isHead){
                                setHeadFileStatus(sid, 3, 100);
                                updateHeadSingleRowByGuid(everyFileList, sid);
                            }else{
                                setFileStatusBySid(sid, 3, 100);
                                updateSingleRowBySid(mPullRefreshListView, sid);
                            }
                        }


                        @Override
                        public void onFailure(HttpException error, String msgStr) {
                            Log.e("文件下载进度", "文件下载失败");
                            if(isHead){
                                setHeadFileStatus(sid, 4, 0);
                                updateHeadSingleRowByGuid(everyFileList, sid);
                            }else{
                                setFileStatusBySid(sid, 4, 0);
                                updateSingleRowBySid(mPullRefreshListView, sid);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Updates the first reply whose attachment has this file sid; rows without a file sid are
     * skipped.
     */
    private void setFileStatusBySid(String sid, int fileStatus, int progress){
        if (mDataArrays != null && mDataArrays.size() > 0) {
            Iterator<TopicInfoRequest> iterator = mDataArrays.iterator();
            while (iterator.hasNext()) {
                TopicInfoRequest msgRespon = iterator.next();
                String file_sid = msgRespon.getContent_mobile().getFile_sid();
                if (file_sid != null && file_sid.equals(sid)) {
                    msgRespon.setFileStatus(fileStatus);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }

    private void updateSingleRowBySid(ListView listView, String sid){
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            int j = listView.getLastVisiblePosition();
            for (int i = start; i <= j; i++) {
                try {
                    if (sid.equals(((TopicInfoRequest) listView.getItemAtPosition(i))
                            .getContent_mobile().getFile_sid())) {
                        View view = listView.getChildAt(i - start);

                        // The header takes position 0, so the adapter index is i - 1, and
                        // exceptions from rows without file content are ignored.
                        mAdapter.getView(i - 1, view, listView);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void uploadFileShowDialog(final TopicInfoRequest entity) {
        // Only a failed upload (status 7) gets the dialog; choosing it puts the row back to status
        // 8 and calls uploadFile, so it waits if another upload is running.
        int fileStatus = entity.getFileStatus();
        //重试
        if (fileStatus != 7) {
            return;
        }

        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.alertdialog);
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        tv_content1.setText("重新上传");
        tv_content1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    String flagStr = entity.getSignCurrent();
                    setUpFileStatus(flagStr, 8, 0);
                    updateSingleRowBySignCurrent(mPullRefreshListView, flagStr);
                    String msgType = entity.getMsgType();
                    String path = "";
                    if ("7".equals(msgType)) {
                        path = entity.getContent_mobile().getImg_src();
                    } else if ("2".equals(msgType)) {
                        path = entity.getContent_mobile().getFile_src();
                    }
                    uploadFile(path,flagStr, entity.getReceiverid(), entity.getReceivername());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, "操作失败", Toast.LENGTH_SHORT).show();
                }
                dlg.cancel();
            }
        });
    }
    
   
    //压缩bitmap
    private static Bitmap small(Bitmap bitmap) {
        // Scales a bitmap to half its width and height, so 64 by 64 becomes 32 by 32; a null
        // bitmap gives null.
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f); //长和宽放大缩小的比例
        Bitmap resizeBmp = null;
        if (bitmap != null) {
            resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return resizeBmp;
    }
    //去除提示框
	protected void hidtv() {
		// Hiding the hint also clears isFirstRefresh, so getMessage never shows it again for this
		// screen.
		if (test_tv.getVisibility() == View.VISIBLE) {
			test_tv.setVisibility(View.GONE);
			isFirstRefresh = false;
		}
		
	}
}
