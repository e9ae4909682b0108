/*
 * Runs a one-to-one chat screen for the contact whose id and name arrive as Intent extras. History
 * is loaded ten messages at a time through the shared socket client, and the screen sends text,
 * face, image and file messages. Each outgoing message is added to mDataArrays at once, with
 * createdate "-100" and a random upper-case MD5 sign. The sign and its row position stay in
 * msgArrays until onEventMainThread passes getMessage a server frame whose parent sign matches.
 * getMessage posts its results to mHandler, which changes the list and scroll state; requests,
 * sends and timeouts run on cachedThreadPool or on plain threads. Images and files are first
 * uploaded through the UploadUtil singleton, one at a time under the isUploading gate, and only
 * then is a message carrying the server sid sent; after each acknowledgement or failure the next
 * row waiting in status 8 is started.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.ChatMsgAdapter;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.P2pRequest;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.ImagePreviewUtil;
import com.calnolia.zzchatroom.util.ImageUtils;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.OpenFileUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一对一聊天界面
 */
@SuppressLint({"SimpleDateFormat", "InflateParams", "HandlerLeak"})
public class SingleChatRoomActivityNew extends BaseActivity implements
        View.OnClickListener {
    // Header text view used as the back button; findViewById relabels it and a click on it
    // finishes the activity.
    private TextView backHome;// 返回
    private LinearLayout headView;
    private TextView title;// 标题
    private RecyclerView mListView;
    // Absolute path the camera is told to write to. An album pick also stores its path here before
    // calling sendFileMsg, which reads this field as the image path for image rows.
    private String cameraImagePath;
    private TextView tv_chatmain_affix_take_picture;
    private TextView tv_chatmain_affix_album;
    private TextView tv_chatmain_affix_file;
    // Contact id from the "receiveId" extra. It is the checkuid of history requests, the receiver
    // of every send, and the key looked up inside the "fm" object in getMessage.
    private String receiveId;
    private String receiveName;
    private ChatMsgAdapter mAdapter;
    // Rows shown by mAdapter, oldest first. Pages from pull-to-refresh are inserted at index 0,
    // while sends and newly received messages are appended. Handler cases 1 and 2 reassign this
    // field from the list that getMessage put into the Bundle.
    public ArrayList<P2pRequest> mDataArrays;
    // Sign of the most recent first-page history request (maxQuid "0"). A reply whose parent sign
    // equals it is appended to the end of the list.
    private String getFirstHistoryMsgSign;
    private Button bt_send;
    private EditText et_msg;
    private ImageView image_face;
    private ImageView bt_add;
    private SwipeRefreshLayout swipeRefreshLayout;
    // Runs history requests, text sends and resend bookkeeping off the main thread. The resend
    // path also parks one of its threads here for 20 seconds.
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private LinearLayout ll_chatmain_affix;
    // Watchdog for pull-to-refresh. If the spinner is still running after 10 seconds, the task
    // posts case 7. Handler cases 1, 2, 3 and 33 cancel both the timer and the task.
    private Timer timer;
    private TimerTask task;
    private CustomDia progressDia;
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
    private AppContext appContext;
    // Sends still waiting for an acknowledgement. Each entry is a one-key map from a message sign
    // to the row position at send time, raised by 10000 once MsgRunnable resends it. Handler case
    // 0 removes the entry, and the 20-second timeout checks only test whether it is still present.
    private ArrayList<HashMap<String, Integer>> msgArrays = new ArrayList<HashMap<String, Integer>>();
    // Sign of the latest pull-to-refresh request. getData writes it on a pool thread and
    // getMessage compares it; a matching reply is prepended.
    private String signCurrent;
    private LinearLayoutManager recyclerViewManger;
    // Name of the launching screen from the "activityName" extra; onPause maps it to
    // AppContext.isNotification.
    private String activity = "";
    // Makes the first case-2 update scroll to the bottom even when the list was not already at the
    // bottom.
    private boolean isFirstEnter = true;
    // Set by getMessage whenever acknowledgements are pending. When set and no file or image send
    // is running, onPause rewrites the conversation summary row.
    private boolean UIisChange = false;
    // True from the start of an image or file send until its upload acknowledgement or the next
    // text or face send. While true, onPause does not rewrite the summary on account of UIisChange
    // alone.
    private boolean isSendFileOrImg = false;
    // Upload gate. The upload thread sets it and the listener clears it on success or failure.
    // While it is set, uploadFile does nothing, so the row stays in status 8 until a later scan
    // for status-8 rows starts it.
    private boolean isUploading = false;
    // A single listener shared by every upload. Each callback finds its row through the sign
    // passed back as flagStr.
    private UploadFileListener uploadFileListener = new UploadFileListener();

    // Shows the loading dialog and queues the first-page history request before the views and the
    // list exist. The reply reaches the list only through mHandler, after init has created
    // mDataArrays and the adapter.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_chat_activity);
        appContext = (AppContext) getApplicationContext();
        // Places the emoji keyboard into its container. onResume, the face button and the back key
        // then show or hide it.
        getFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard_fragment, keyboardFragment)
                .commit();
        // 获取数据
        receiveName = getIntent().getStringExtra("receiveName");
        receiveId = getIntent().getStringExtra("receiveId");
        activity = getIntent().getStringExtra("activityName");
        // The loading dialog is dismissed by handler cases 2, 3 or 33, whichever comes first.
        progressDia = new CustomDia(this, CustomDia.DiaType.LOADING)
                .contentText("加载数据中..").cancelable(true).show();
        // "0" marks a first-page request: getData stores its sign in getFirstHistoryMsgSign, not
        // in signCurrent.
        getData("0");

        findViewById();
        init();
        setOnListent();
    }

    // Creates the row list and the adapter, attaches the linear layout manager kept in
    // recyclerViewManger, and wires the adapter and emoji callbacks. It depends on findViewById
    // having bound title and mListView first.
    private void init() {
        title.setText(receiveName);
        mDataArrays = new ArrayList<P2pRequest>();
        mAdapter = new ChatMsgAdapter(this, mDataArrays, 17);
        mListView.setLayoutManager(recyclerViewManger = new LinearLayoutManager(this));// 线性显示风格，可换为网络或线性等风格type
        mListView.setAdapter(mAdapter);
        mAdapter.setCallbackFrom(new ChatMsgAdapter.CallBack() {

            @Override
            public void showUserMenu(final View v, final BaseZZChatMsg entity) {
                // Opens the sender's detail screen with the sender id and avatar, but passes this
                // chat's receiveName as the friend name.
                Intent see_info = new Intent(appContext, FriendDetailActivity.class);
                see_info.putExtra("friendId", entity.getSenderid());
                see_info.putExtra("headIconName", entity.getHeadicon());
                see_info.putExtra("friendname", receiveName);
                see_info.putExtra("intentFlag", true);//是否直接进行好友申请
                startActivity(see_info);
            }

            @Override
            public void showEveryMenu(View v, BaseZZChatMsg entity) {

            }

            @Override
            public void selectUser(View v, BaseZZChatMsg entity) {

            }

            @Override
            public void showImage(View v, final BaseZZChatMsg entity, String imgPath) {
                // Opens the image preview. onSuccess replaces a remote image with the local copy
                // the preview saved, and reSendPic sends an image again as a new message.
                new ImagePreviewUtil(SingleChatRoomActivityNew.this, true,
                        new ImagePreviewUtil.Callback() {

                    @Override
                    public void onSuccess(String path, String imgsrc) {
                        // Only the first row whose img_src equals the previewed source is changed;
                        // both its source and its thumbnail then point at the local path.
                        for(P2pRequest respon : mDataArrays){
                            if (imgsrc.equals(respon.getContent_mobile().getImg_src())) {
                                respon.getContent_mobile().setImg_src(path);
                                respon.getContent_mobile().setImg_thumbsrc(path);
                                //重新拷完图片后，保持原位置不变（不会滚到底部）
                                View view;
                                int y = 0;
                                // Position and top offset are read before the adapter is reset, so
                                // the list can return to the same place afterwards. For example,
                                // first visible row 12 at top -40 is restored as row 12 at -40,
                                // not as a jump to the bottom.
                                int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
                                if (mListView.getChildAt(0) != null) {
                                    view = mListView.getChildAt(0);
                                    y = view.getTop();
                                }
                                mListView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged(); 
                                recyclerViewManger.scrollToPositionWithOffset(firstVisiblePos, y);
                                break;
                            }
                        }
                    }

                    @Override
                    public void reSendPic(String path, String imgMd5) {
                        // 发送图片
                        rSendPictureMsg(true, path, imgMd5);
                    }
                }).showPreview(entity, imgPath);
            }

            @Override
            public void sendTimeout(View v, BaseZZChatMsg data, int position) {
                // The resend runs on the pool because MsgRunnable does bookkeeping and network
                // I/O; position is the adapter position of the timed-out row.
                cachedThreadPool.execute(new MsgRunnable(
                        (P2pRequest) data, position));
            }

            @Override
            public void clickLong(View v, BaseZZChatMsg entity) {
                // Rows whose content has img_type "1" are faces and offer no copy item.
                P2pBean msgInfo = ((P2pRequest) entity)
                        .getContent_mobile();
                if (!msgInfo.getImg_type().equals("1")) {// 1为表情类型，不长按复制
                    showCopyDialog(v, (P2pRequest) entity);
                }
            }

            @Override
            public void onClick(final BaseZZChatMsg entity) {
                // Only the user's own file with status 7 (upload failed) gets the re-upload
                // dialog. Every other row goes to downloadFile, which does nothing while the row
                // is downloading or uploading.
                if (entity.getSenderid().equals(
                        AppContext.appContext.getLoginUser().getUserEternalId())
                        && entity.getFileStatus() == 7) {// 自己发送的文件上传失败
                    // 弹出对话框让其可以重新上传
                    uploadFileShowDialog((P2pRequest) entity);
                } else {
                    downloadFile((P2pRequest) entity);// 下载文件
                }
            }

            @Override
            public void touchWebview(View v, MotionEvent event) {
                // While a finger is down inside an embedded web view, the list stops intercepting
                // touches and pull-to-refresh is off, so the inner view can scroll. Up or cancel
                // gives both back to the list.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {// 父类(Listview)不拦截子类不处理的touch事件
                    mListView.requestDisallowInterceptTouchEvent(false);
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    mListView.requestDisallowInterceptTouchEvent(true);
                    swipeRefreshLayout.setEnabled(false);// 禁止SwipeRefresh下拉
                }
            }
        });

        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon v) {
                // sendFaceMsg turns the emoji into a server image path, and type 1 makes
                // sendMessage store it as a face image source rather than text.
                String facePath = sendFaceMsg(v);
                sendMessage(facePath, 1);
            }

            @Override
            public void onDeleteButtonClick(View v) {

            }
        });
    }

    // Shows a one-item menu whose "copy" entry puts the clicked view's text on the clipboard. v
    // must be a TextView, because the click handler casts it to read the text.
    protected void showCopyDialog(final View v, final P2pRequest entity) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // The dialog is shown first, and only then is its window content replaced with the custom
        // layout and animation.
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation); // 添加动画
        window.setContentView(R.layout.alertdialog);
        TextView tv_paizhao = (TextView) window.findViewById(R.id.tv_content1);
        tv_paizhao.setVisibility(View.VISIBLE);
        tv_paizhao.setText("复制");
        tv_paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clip = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                clip.setText(((TextView)v).getText().toString());
                dlg.cancel();
            }
        });
        if (!entity.getMsgType().equals("1")) {// 1为表情类型
            dlg.cancel();
        }
    }


    // Binds all views this screen uses. It must run before init and setOnListent, which read these
    // fields.
    private void findViewById() {

        et_msg = (EditText) findViewById(R.id.et_msg);
        // The add button is found as an ImageButton but kept in an ImageView field; only its click
        // listener is used.
        bt_add = (ImageButton) findViewById(R.id.bt_add);
        bt_send = (Button) findViewById(R.id.bt_send);
        mListView = (RecyclerView) findViewById(R.id.lv_msgwindow);
        backHome = (TextView) findViewById(R.id.head_text_num);
        backHome.setVisibility(View.VISIBLE);
        backHome.setText("返回");
        ll_chatmain_affix = (LinearLayout) findViewById(R.id.ll_chatmain_affix);
        tv_chatmain_affix_take_picture = (TextView) ll_chatmain_affix
                .findViewById(R.id.tv_chatmain_affix_take_picture);
        tv_chatmain_affix_album = (TextView) ll_chatmain_affix
                .findViewById(R.id.tv_chatmain_affix_album);
        tv_chatmain_affix_file = (TextView) ll_chatmain_affix
                .findViewById(R.id.tv_chatmain_affix_file);
        // The shared header is made visible, and its title view is found inside it, not in the
        // whole layout.
        headView = (LinearLayout) findViewById(R.id.head_view);
        headView.setVisibility(View.VISIBLE);
        image_face = (ImageView) findViewById(R.id.image_face);
        title = (TextView) headView.findViewById(R.id.head_text_title);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.single_chat_swipe_refresh_layout);
    }

    // Routes every button click to onClick and sets up pull-to-refresh. Each pull arms a fresh
    // 10-second watchdog and then asks for the next older page.
    private void setOnListent() {
        backHome.setOnClickListener(this);
        et_msg.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        ll_chatmain_affix.setOnClickListener(this);
        tv_chatmain_affix_take_picture.setOnClickListener(this);
        image_face.setOnClickListener(this);
        tv_chatmain_affix_album.setOnClickListener(this);
        tv_chatmain_affix_file.setOnClickListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue,
                R.color.swipe_green, R.color.swipe_orange);
        // 下拉刷新的监听事件
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Any earlier watchdog is cancelled so that only one timeout can post case
                        // 7 for the current pull.
                        if (timer != null) {
                            timer.cancel();
                        }
                        if (task != null) {
                            task.cancel();
                        }
                        task = new TimerTask() {
                            public void run() {
                                if (swipeRefreshLayout.isRefreshing()) {
                                    mHandler.sendEmptyMessage(7);
                                }
                            }
                        };
                        // A daemon timer, so it never keeps the process alive. The task checks the
                        // spinner because a reply may already have stopped it.
                        timer = new Timer(true);
                        timer.schedule(task, 10000);
                        refreshContent();
                    }
                });
    }

    // Picks the boundary for the next older page: the sid of the row at index 0, which is the
    // oldest shown. When the list is empty or that row has no sid, "0" is sent, and getData treats
    // that as a first-page request. For example, an oldest sid of "5321" leads to getData("5321"),
    // which records the sign in signCurrent.
    private void refreshContent() {
        String maxQuid;
        if (mDataArrays != null && mDataArrays.size() > 0) {
            if (mDataArrays.get(0) != null
                    && mDataArrays.get(0).getSid() != null
                    && !mDataArrays.get(0).getSid().equals("")) {
                maxQuid = mDataArrays.get(0).getSid();
            } else {
                maxQuid = "0";
            }
        } else {
            maxQuid = "0";
        }
        getData(maxQuid);
    }

    @Override
    protected void onResume() {
        // The emoji keyboard is hidden again on every return to the screen. A "cancelnotification"
        // broadcast carrying receiveId is then sent for this contact.
        super.onResume();
        keyboardFragment.hideEmojiKeyBoard();
        Intent intent = new Intent();
        intent.setAction("cancelnotification");
        intent.putExtra("receiveId", receiveId);
        sendBroadcast(intent);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // The face button closes the attachment panel and the soft keyboard, then toggles the
            // emoji keyboard.
            case R.id.image_face: {
                if (ll_chatmain_affix.isShown()) {
                    ll_chatmain_affix.setVisibility(View.GONE);
                }
                hideSoftInputView();
                if (!keyboardFragment.isShow()) {
                    keyboardFragment.showEmojiKeyBoard();
                    hideSoftInputView();
                } else {
                    keyboardFragment.hideEmojiKeyBoard();
                }
                break;
            }
            // The add button hides both keyboards first, so only the attachment panel toggles.
            case R.id.bt_add: {
                if (keyboardFragment.isShow()) {
                    keyboardFragment.hideEmojiKeyBoard();
                }
                hideSoftInputView();
                if (ll_chatmain_affix.isShown()) {
                    ll_chatmain_affix.setVisibility(View.GONE);
                } else {
                    ll_chatmain_affix.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.et_msg: {
                if (ll_chatmain_affix.isShown()) {
                    ll_chatmain_affix.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.bt_send: {
                // The input is trimmed, filtered by EmojiFilter and cleared before the empty
                // check, so a blank or whitespace-only entry gives a toast and an empty field, and
                // nothing is sent.
                String msg = et_msg.getText().toString().trim();
                msg = EmojiFilter.filterEmoji(msg);
                et_msg.setText("");
                if (msg.length() <= 0) {
                    ToastUtil.showShort("请输入要发送的消息");
                } else {
                    sendMessage(msg, 0);
                }
                break;
            }
            // The camera and album entries close the attachment panel after launching; the file
            // entry leaves it open behind the picker dialog.
            case R.id.tv_chatmain_affix_take_picture:
                // 调用系统相机
                startTakePhoto();
                if (ll_chatmain_affix.isShown()) {
                    ll_chatmain_affix.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chatmain_affix_album:
                // 进入相册选择图片
                startImagePick();
                if (ll_chatmain_affix.isShown()) {
                    ll_chatmain_affix.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chatmain_affix_file:
                showFileChooser();
                break;
            case R.id.head_text_num:
                finish();
                break;
            default:
                break;
        }
    }

    // Parses one server frame and, for type 4 only, runs five independent checks on the same
    // reply. The checks cover a first-page history reply, a refresh reply, a text acknowledgement,
    // an upload acknowledgement and an "fm" list of messages. All list changes reach the screen
    // through mHandler messages.
    public void getMessage(TranObject<String> msg) {
        if (msg != null) {
            // The frame text is turned into bytes with the platform default charset so
            // ResponMessage.parseXml can read it as a stream.
            InputStream inputStream = new ByteArrayInputStream(msg.getObject()
                    .getBytes());
            if (msg.getType() == 4) {// 收到数据时
                ResponMessage message;
                message = ResponMessage.parseXml(inputStream);
                if (message != null) {// 如果得到服务器的反馈
                    String msgStr = message.getMsgStr();
                    if (getFirstHistoryMsgSign != null
                            && message.getSignParent().equalsIgnoreCase(
                            getFirstHistoryMsgSign)) {
                        // The body is a JSON array of P2pBean. parseMessageInfos can turn one bean
                        // into several rows, or into none when its content is empty.
                        List<P2pBean> contentTemp = JSON.parseArray(msgStr,
                                P2pBean.class);
                        if (contentTemp != null && contentTemp.size() > 0) {
                            mDataArrays.addAll(parseMessageInfos(contentTemp));

                            boolean isBottom = true;
                            // Checks whether the last visible item was the old last row. Before
                            // the append, the last index was size minus added minus 1; with 20
                            // rows and 10 beans added, the list was at the bottom only if the last
                            // visible item was 19. The subtraction counts beans, so it matches the
                            // old last index only when each bean became exactly one row.
                            if (recyclerViewManger
                                    .findLastVisibleItemPosition() != mDataArrays
                                    .size() - contentTemp.size() - 1) {// 判断收到消息时是否已在底部,当拉取历史记录时，由于条目变多因此比原来的减一，如果未拉动(即在底部)则需要滚动到消息底部
                                isBottom = false;
                            }
                            // The newest sid comes from the last bean of the page. The shared
                            // AppContext.maxMessageSid only ever rises, and both values are parsed
                            // with Integer.valueOf, so sids must be decimal integers that fit in
                            // an int.
                            String maxSid = contentTemp.get(contentTemp.size() - 1).getSid();
                            if (AppContext.maxMessageSid != null && !AppContext.maxMessageSid.equals("")) {
                                if (Integer.valueOf(maxSid) > Integer.valueOf(AppContext.maxMessageSid)) {
                                    AppContext.maxMessageSid = maxSid;
                                }
                            } else {// 第一次请求消息时，AppContext的maxMessageSid为空
                                AppContext.maxMessageSid = maxSid;
                            }

                            Message mMsg = Message.obtain();
                            mMsg.what = 2;
                            Bundle data = new Bundle();
                            data.putSerializable("msgRes", mDataArrays);
                            data.putBoolean("isBottom", isBottom);
                            mMsg.setData(data);
                            mHandler.sendMessage(mMsg);

                        }
                        // Case 3 is posted even after a filled page. Case 2 has already stopped
                        // the spinner by then, so case 3 then only dismisses the dialog and shows
                        // no "all loaded" toast.
                        mHandler.sendEmptyMessage(3);
                    }
                    if (signCurrent != null
                            && message.getSignParent().equalsIgnoreCase(
                            signCurrent)) {
                        List<P2pBean> contentTemp = JSON.parseArray(msgStr,
                                P2pBean.class);
                        if (contentTemp != null && contentTemp.size() > 0) {
                            // The item count is read before the older page is inserted at index 0.
                            // newCursorPosition is the number of rows added plus the old first
                            // visible position: with 30 rows, first visible 0 and 10 rows added,
                            // it is 40 - 30 + 0 = 10.
                            int count = mAdapter.getItemCount();
                            mDataArrays.addAll(0, parseMessageInfos(contentTemp));
                            int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
                            int newCursorPosition = mDataArrays.size()
                                    - count + firstVisiblePos;
                            // The offset is measured from the child views still on screen, before
                            // case 1 rebinds the adapter.
                            int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);

                            Message mMsg4 = Message
                                    .obtain();
                            mMsg4.what = 1;
                            Bundle data = new Bundle();
                            data.putSerializable("myDatas", mDataArrays);
                            data.putInt("newCursorPosition",
                                    newCursorPosition);
                            data.putInt("offsetY", offsetY);
                            mMsg4.setData(data);
                            mHandler.sendMessage(mMsg4);
                        } else {
                            // An empty refresh page posts case 3, which stops the spinner and
                            // shows the "all loaded" toast.
                            mHandler.sendEmptyMessage(3);
                        }
                    }
                    // Text acknowledgements. UIisChange is set as soon as any send is pending,
                    // even if none matches this frame. The loop walks a toArray snapshot, and each
                    // pending map whose key equals the frame's parent sign gets an acknowledged
                    // copy built from the body.
                    if (msgArrays != null && msgArrays.size() > 0) {
                        UIisChange = true;
                        Object[] object = msgArrays.toArray();
                        for (Object anObject : object) {
                            Map<String, Object> map = (HashMap<String, Object>) anObject;
                            for (Map.Entry<String, Object> entry : map
                                    .entrySet()) {
                                String signCurrent = entry
                                        .getKey();
                                if (signCurrent.equals(message
                                        .getSignParent())) {
                                    // The position stored at send time; case 0 only uses it to
                                    // tell a first send (below 10000) from a resend.
                                    final int index = (Integer) entry.getValue();
                                    P2pRequest msgRespon = P2pRequest
                                            .parseXmlJson(msgStr);
                                    msgRespon.setType(message
                                            .getType());
                                    msgRespon.setVersion(message
                                            .getVersion());
                                    msgRespon.setSignCurrent(message
                                            .getSignCurrent());
                                    msgRespon.setSignParent(message
                                            .getSignParent());
                                    msgRespon.setMarkCurrent(message
                                            .getMarkCurrent());

                                    String maxSid = msgRespon.getSid();
                                    if (AppContext.maxMessageSid != null && !AppContext.maxMessageSid.equals("")) {
                                        if (Integer.valueOf(maxSid) > Integer.valueOf(AppContext.maxMessageSid)) {
                                            AppContext.maxMessageSid = maxSid;
                                        }
                                    } else {// 第一次请求消息时，AppContext的maxMessageSid为空
                                        AppContext.maxMessageSid = maxSid;
                                    }

                                    Message mMsg1 = Message.obtain();
                                    mMsg1.what = 0;
                                    Bundle data = new Bundle();
                                    data.putInt("index", index);
                                    data.putSerializable("msgRespon",
                                            msgRespon);
                                    // The matching map is passed along so that case 0 can remove
                                    // exactly this entry. HashMap equality compares contents, so
                                    // an equal copy would also match.
                                    SerializableMap myMap = new SerializableMap();
                                    myMap.setMap(map);
                                    data.putSerializable("myMap", myMap);
                                    mMsg1.setData(data);
                                    mHandler.sendMessage(mMsg1);
                                }
                            }
                        }
                    }
                    // Upload acknowledgements. The first row whose sign equals the parent sign and
                    // whose status is 5 (uploading) moves to 6, is redrawn, and ends the search.
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        boolean isSendSuccess = false;
                        for (P2pRequest msgRespon : mDataArrays) {
                            if (msgRespon.getSignCurrent() != null
                                    && !msgRespon.getSignCurrent().isEmpty()
                                    && message.getSignParent() != null
                                    && !message.getSignParent().isEmpty()
                                    && msgRespon.getSignCurrent()
                                    .equals(message.getSignParent())) {
                                if (msgRespon.getFileStatus() == 5) {// 5为文件上传中
                                    msgRespon.setFileStatus(6);// 6为文件上传完成
                                    msgRespon.setProgress(100);
                                    updateSingleRowBySignCurrent(message.getSignParent());
                                    isSendSuccess = true;
                                    // For an image, the server sid and the local path are stored
                                    // as an AttachmentBean. buildMsgBean later finds that record
                                    // by sid and shows the local file instead of downloading it.
                                    if ("7".equals(msgRespon.getMsgType())) {// 图片消息时
                                        // 保存
                                        String sid = msgRespon.getContent_mobile().getImg_sid();
                                        String src = msgRespon.getContent_mobile().getImg_src();
                                        AttachmentBean attachmentBean = buildAttachmentBean(sid, src);
                                        try {
                                            AppContext.myDbUtils.save(attachmentBean);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // Once one upload is acknowledged, the first row still waiting in status 8
                        // is started. This queue continues only through this scan and through
                        // uploadFail.
                        if (isSendSuccess) {
                            for (P2pRequest msgRespon : mDataArrays) {
                                String msgType = msgRespon.getMsgType();
                                int fileStatus = msgRespon.getFileStatus();
                                if (fileStatus == 8
                                        && ("7".equals(msgType) || "2".equals(msgType))) {
                                    String src = "";
                                    if ("7".equals(msgType)) {
                                        src = msgRespon.getContent_mobile().getImg_src();
                                    } else if ("2".equals(msgType)) {
                                        src = msgRespon.getContent_mobile().getFile_src();
                                    }
                                    String receiverid = msgRespon.getReceiverid();
                                    String receivername = msgRespon.getReceivername();
                                    String signCurrent = msgRespon.getSignCurrent();
                                    uploadFile(src, signCurrent, receiverid, receivername);
                                    break;
                                }
                            }
                            isSendFileOrImg = false;
                        }
                    }
                    // Any body containing "fm" is parsed, but only a JSON object with an "fm" key
                    // goes further. Its value is itself a JSON object, keyed by contact id, whose
                    // entry for receiveId is an array of JSON strings; each string is one P2pBean.
                    if (msgStr != null && msgStr.contains("fm")) {// 掉线时保存失败的消息
                        final List<P2pBean> messageInfos = new ArrayList<>();
                        Object parsedMsg = JSON.parse(msgStr);
                        String fmString = parsedMsg instanceof JSONObject
                                ? ((JSONObject) parsedMsg).getString("fm") : null;
                        if (fmString != null) {
                            JSONObject msgString = (JSONObject) JSON
                                    .parse(fmString);
                            String fmStr = msgString.getString(receiveId);
                            List<String> strList = JSON.parseArray(fmStr,
                                    String.class);
                            if (strList != null) {
                                for (String string : strList) {
                                    P2pBean bean = JSON.parseObject(
                                            string, P2pBean.class);
                                    // Skips messages already listed (by sid).
                                    boolean listed = false;
                                    for (P2pRequest row : mDataArrays) {
                                        listed |= bean.getSid().equals(row.getSid());
                                    }
                                    // A bean is added only if its sid equals no sid already
                                    // listed, so the same offline message delivered twice appears
                                    // once.
                                    if (!listed) {
                                        messageInfos.add(bean);
                                    }
                                }
                            }
                        }

                        if (messageInfos.size() > 0) {// 判断收到消息时是否已在底部,当拉取历史记录时，由于条目变多因此比原来的减一，如果未拉动(即在底部)则需要滚动到消息底部
                            mDataArrays
                                    .addAll(parseMessageInfos(messageInfos));

                            boolean isBottom = true;
                            if (recyclerViewManger
                                    .findLastVisibleItemPosition() != mDataArrays
                                    .size() - messageInfos.size() - 1) {
                                isBottom = false;
                            }
                            // The same max-sid and bottom rules as the first-page branch apply
                            // here, and case 2 appends and scrolls in the same way.
                            String maxSid = messageInfos
                                    .get(messageInfos.size() - 1).getSid();
                            if (AppContext.maxMessageSid != null
                                    && !AppContext.maxMessageSid.equals("")) {
                                if (Integer.valueOf(maxSid) > Integer
                                        .valueOf(AppContext.maxMessageSid)) {
                                    AppContext.maxMessageSid = maxSid;
                                }
                            } else {// 第一次请求消息时，AppContext的maxMessageSid为空
                                AppContext.maxMessageSid = maxSid;
                            }

                            Message mMsg3 = Message.obtain();
                            mMsg3.what = 2;
                            Bundle data = new Bundle();
                            data.putSerializable("msgRes", mDataArrays);
                            data.putBoolean("isBottom", isBottom);
                            mMsg3.setData(data);
                            mHandler.sendMessage(mMsg3);
                        }
                    }
                }
            }
        }
    }

    // Expands server beans into display rows. Each bean's content_mobile is an XML string parsed
    // into typed parts. Consecutive text parts are merged into one text row, each non-text part of
    // types 1 to 9 becomes its own row, and every row from one bean shares that bean's sid and
    // header. Beans with null or empty content give no rows.
    private List<P2pRequest> parseMessageInfos(List<P2pBean> infos) {
        LogUtil.i("SINGLECHATROOM RECEIVE NEW MSG");
        List<P2pRequest> results = new ArrayList<P2pRequest>();
        for(P2pBean info : infos){
            String mobleStr = info.getContent_mobile();
            LogUtil.v("SINGLECHATROOM RECEIVE MSG： " + info.toString());
            if (mobleStr == null || mobleStr.isEmpty()) {
                continue;
            }
            RecZZChatMsgBean ban = RecZZChatMsgBean
                    .parseXmlStrPull(mobleStr);
            List<RecZZChatMsgBean.TypeBean> list = ban.getContentList();
            int size = list.size();
            String textString = "";
            RecZZChatMsgBean.TypeBean mtype;
            // Trace for parts [text "a", text "b", image, text "c"]. At k=0 the next part is text,
            // so textString becomes "" + "a". At k=1 the next part is the image, so the row "ab"
            // is added and textString is reset to null. At k=2 the image row is added. At k=3
            // textString becomes "c" and, being last, is added. The result is the rows "ab",
            // image, "c".
            for (int k = 0; k < size; k++) {
                mtype = list.get(k);
                switch (mtype.getType()) {
                case 0:// text
                    RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;

                    if (k + 1 < size
                            && list.get(k + 1).getType() != 0) {
                        // A text part followed by a non-text part closes the current run. The null
                        // reset makes the next run start fresh.
                        textString = (textString == null ? "" : textString) + text.text;
                        //如果是当前文字不是最后一个文字的最后一组或者是唯一一组文字
                        results.add(buildMsgBean(info, textString, 0));
                        textString = null;
                    } else {
                        if (textString == null) {
                            textString = text.text;
                        } else {
                            textString = textString + text.text;
                        }
                        if (k == size - 1) {// 解决最后一个是文字得问题
                            results.add(buildMsgBean(info, textString, 0));
                        }
                    }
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
                    // Part types 1 to 9 map directly to the cases of buildMsgBean; any other type
                    // is dropped without a row.
                    results.add(buildMsgBean(info, mtype, mtype.getType()));
                    break;
                default:
                    break;
                }
            }
        }
        return results;
    }

    // Builds one row from one part. msgType starts as the bean's own type and is overwritten per
    // part: face "1", image "7", file "2", url "4", share "10", store "11", blog "12", quote "13",
    // chat share "14", topic "15". Text parts keep the bean's type, and every row gets the bean's
    // header fields.
    private P2pRequest buildMsgBean(P2pBean info, Object object,
                                      int type) {
        String msgType;
        P2pRequest respon = new P2pRequest();
        P2pBean bean = new P2pBean();
        msgType = info.getType();
        switch (type) {
            case 0:// text
                String text = (String) object;
                // Server text arrives with "&" escaped as "&amp;". It is unescaped once for
                // display.
                bean.setContent_mobile(text.replace("&amp;", "&"));
                break;
            case 1:// image
                RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) object;
                String imgSrc = image.img_src;
                // For a face, only the last path segment is kept, wrapped as ['…']. For example
                // "/x/y/smile.gif" becomes "['smile.gif']".
                if (image.img_type.equals("1")) {// 系统自带表情
                    msgType = "1";
                    int index = imgSrc.lastIndexOf("/");
                    String faceSrc = imgSrc.substring(index + 1);
                    faceSrc = "['" + faceSrc + "']";
                    bean.setContent_mobile(faceSrc);
                    bean.setImg_type("1");
                } else {
                    // 图片消息
                    if (imgSrc != null && !imgSrc.isEmpty()) {
                        msgType = "7";
                        // The sid is the text after "sid=", up to "&mode" or to the end of the
                        // string. For example "filehandle.aspx?act=getimg&sid=123&mode=7" gives
                        // "123".
                        int start = imgSrc.indexOf("sid=") + 4;
                        int end = imgSrc.indexOf("&mode");
                        String sid;
                        if (end != -1) {
                            sid = imgSrc.substring(start, end);
                        } else {
                            sid = imgSrc.substring(start);
                        }
                        // 判断缓存中是否有此Sid对应的图片
                        if (!sid.isEmpty()) {
                            try {
                                // Uses the first cached record whose native file still exists on
                                // disk; its local path then serves as both source and thumbnail.
                                // When no record matches, the image fields come from the message.
                                // On a database error the image fields stay unset.
                                List<AttachmentBean> beans = AppContext.myDbUtils.findAll(Selector.from(AttachmentBean.class).where("sid", "=", sid));
                                boolean isExist = false;
                                String src = "";
                                AttachmentBean targetAttachmentBean = new AttachmentBean();
                                if (beans != null && beans.size() > 0) {
                                    for (AttachmentBean attachmentBean : beans) {
                                        if (attachmentBean.getNativepath() != null
                                                && !attachmentBean.getNativepath().isEmpty()) {
                                            src = attachmentBean.getNativepath();
                                            if (FileUtil.isFileExist(src)) {// 如果原图片存在，就不下载
                                                targetAttachmentBean = attachmentBean;
                                                isExist = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (isExist && !(src == null) && !src.isEmpty()) {
                                    bean.setImg_src(src);
                                    bean.setImg_thumbsrc(src);
                                    bean.setImg_sid(targetAttachmentBean.getSid());
                                    bean.setImg_width(targetAttachmentBean.getWidth());
                                    bean.setImg_height(targetAttachmentBean.getHeight());
                                    bean.setImg_md5(targetAttachmentBean.getMd5());
                                    bean.setImg_type(targetAttachmentBean.getType());
                                } else {
                                    // 本地没有图片时使用消息中的图片信息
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
            case 2:// file
                msgType = "2";
                RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;
                // The server file name is cut to its last path segment before it is stored or
                // checked on disk.
                String localName = localFileName(file.file_name);
                bean.setFile(localName);
                bean.setFile_ico(FileUtil.getFileIco(file.file_type));
                bean.setFile_length(file.file_length);
                bean.setFile_sid(file.file_sid);
                bean.setFile_src(file.file_src);
                bean.setFile_type(file.file_type);
                // A file sent by the user is shown as uploaded (6). A received file already in the
                // download folder is shown as downloaded (3). Otherwise the status stays as the
                // new row was created.
                if (info.getSenderid().equals(
                        appContext.getLoginUser().getUserEternalId())) {// 若发送方为自己
                    respon.setFileStatus(6);// 6为文件上传完成
                } else {
                    if (checkFileExists(localName)) {
                        respon.setFileStatus(3);// 3为文件已下载
                    }
                }
                break;
            case 3:// url
                msgType = "4";
                RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) object;
                bean.setUrl(url.url);
                bean.setUrl_src(url.url_src);
                break;
            case 4:// 资源分享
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
            case 5:// 商店资源分享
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
            case 6:// 博客分享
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
            case 7:// 消息引用
                msgType = "13";
                RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote) object;
                bean.setChatroomguid_quote(quote.chatroomguid);
                bean.setMsgguid(quote.msgguid);
                bean.setContent_quote(quote.content);
                bean.setChaptercontent_quote(quote.chaptercontent);
                bean.setTitle_quote(quote.title);
                break;
            case 8:// 聊天资源分享
                msgType = "14";
                RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage) object;
                bean.setType_zzmessage(zzMessage.type);
                bean.setChaptercontent_zzmessage(zzMessage.chaptercontent);
                bean.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
                bean.setUsername_zzmessage(zzMessage.username);
                bean.setChatroomguid_zzmessage(zzMessage.chatroomguid);
                bean.setChatroomname_zzmessage(zzMessage.chatroomname);
                break;
            case 9:// 话题分享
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
        // Header fields come from the bean, not from the part, so all rows split from one bean
        // carry the same sid, sender and date.
        respon.setMsgType(msgType);
        respon.setSid(info.getSid());
        respon.setSenderid(info.getSenderid());
        respon.setSendername(info.getSendername());
        respon.setReceivername(info.getReceivename());
        respon.setReceiverid(info.getReceiverid());
        respon.setHeadicon(info.getHeadicon());
        respon.setCreatedate(info.getCreatedate());
        respon.setStatus(info.getStatus());
        respon.setTtype(info.getType());
        respon.setGroupsid(info.getGroupsid());
        respon.setContent_mobile(bean);
        return respon;
    }

    /**
     * 查询消息
     *
     * @param maxQuid
     */
    private void getData(final String maxQuid) {
        // Sends a history request for up to ten messages older than maxQuid. Nothing happens
        // unless the client is started and the network is up, in which case case 33 reports the
        // problem. When sClient is null nothing is sent and no message is posted, so the loading
        // dialog or the refresh watchdog stays pending.
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart()
                        && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(3);
                        P2pRequest msg = getBean();
                        // A non-"0", non-empty boundary means pull-to-refresh, and the reply will
                        // match signCurrent; otherwise it will match getFirstHistoryMsgSign.
                        // maxQuid must not be null.
                        if (!maxQuid.equals("0") && !maxQuid.equals("")) {// 下拉刷新
                            signCurrent = msg.getSignCurrent();
                        } else {
                            getFirstHistoryMsgSign = msg.getSignCurrent();
                        }
                        msg.setAct("gethistorymsgforfriend");
                        msg.setMaxmorminsid(maxQuid);
                        msg.setCheckuid(receiveId);
                        msg.setSearchkey("");
                        msg.setTtype("0");
                        msg.setCount("10");
                        String str = P2pRequest
                                .writeXmlSingleMsg(msg);// 写成xml字符串
                        // The request XML is wrapped by EncryptUtil with frame type 3 and the
                        // fixed mark string before it goes over the socket.
                        String encryptStr = EncryptUtil
                                .getEncryptMsgString(3,
                                        "ZZCHAT0001", str);// EncryptUtil.getEncryptMsgString()对数据加密
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);// 发送消息
                    }
                } else {
                    mHandler.sendEmptyMessage(33);
                }
            }
        });
    }

    // Builds the header shared by history requests: type "3", the fixed version and mark strings,
    // the page id, the user id, device type "3" and a fresh random sign.
    private P2pRequest getBean() {
        P2pRequest msg = new P2pRequest();
        msg.setType("3");
        msg.setVersion("150508");
        // Math.random() * 100000000 is cast to 0 to 99,999,999, so n lies between 10,000,000 and
        // 109,999,999. If random returns 0.5, n is 60,000,000 and the sign is the upper-case MD5
        // hex of "60000000".
        int n = 10000000 + (int) (Math.random() * 100000000);
        msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE));
        msg.setSignParent("");
        msg.setMarkCurrent("ZZCHAT0001");
        msg.setPageid(AppContext.pageId);
        msg.setFuid(appContext.getLoginUser().getUserEternalId());
        msg.setDevicetype("3");
        return msg;
    }

    // Applies every list, dialog and scroll change. It is created with no looper argument while
    // the activity is constructed, so its cases run on that thread, and background code reaches
    // the views only by posting here.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    int index = data.getInt("index");
                    P2pRequest msgRespon = (P2pRequest) data
                            .getSerializable("msgRespon");
                    SerializableMap myMap = (SerializableMap) data
                            .getSerializable("myMap");
                    Map<String, Object> map = myMap.getMap();
                    // The pending entry is dropped first, so the 20-second timeout checks for this
                    // sign find nothing and leave the row alone.
                    msgArrays.remove(map);
                    // Positions below 10000 are plain pending sends, so the server's sid and date
                    // are copied onto the row already shown. Positions of 10000 or more come from
                    // MsgRunnable on a resend: the old row with this sign is removed and the
                    // acknowledged copy is added at the end. The row is found by its sign, since
                    // prepended history shifts stored positions.
                    int row = rowIndexBySignCurrent(msgRespon.getSignParent());
                    if (index < 10000) {
                        mDataArrays.get(row).setCreatedate(
                                msgRespon.getCreatedate());
                        mDataArrays.get(row).setSid(
                                msgRespon.getSid());
                        mDataArrays.get(row).setReceivername(
                                msgRespon.getReceivername());
                        mDataArrays.get(row).setReceiverid(
                                msgRespon.getReceiverid());
                    } else {
                        mDataArrays.remove(row);
                        mDataArrays.add(msgRespon);
                    }
                    // Every acknowledgement redraws the whole list and scrolls to the newest row.
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
                    break;
                case 1:
                    Bundle data1 = msg.getData();
                    // Case 1 ends a refresh. The adapter is set again so the prepended rows are
                    // laid out from scratch, and the list scrolls to newCursorPosition - 1 with
                    // the measured offset, so the last row of the older page sits just above the
                    // row that was on top before.
                    mDataArrays = (ArrayList<P2pRequest>) data1
                            .getSerializable("myDatas");
                    int newCursorPosition = data1.getInt("newCursorPosition");
                    int offsetY = data1.getInt("offsetY");

                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPositionWithOffset(newCursorPosition - 1, offsetY);
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }

                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case 2:
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }

                    if (progressDia != null && progressDia.isShowing()) {
                        progressDia.dismiss();
                    }

                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Bundle data2 = msg.getData();
                    // Case 2 ends an append. The watchdog, dialog and spinner are all stopped
                    // first. The scroll to the bottom happens only on the first load or when the
                    // user was already at the bottom, and it is posted 200 ms after the change
                    // notification.
                    mDataArrays = (ArrayList<P2pRequest>) data2
                            .getSerializable("msgRes");
                    boolean isBottom = data2.getBoolean("isBottom");
                    mAdapter.notifyDataSetChanged();
                    if (isFirstEnter || isBottom) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        }, 200);
                        isFirstEnter = false;
                    }
                    break;
                // Case 3 ends loading with nothing new. The "all loaded" toast appears only while
                // the spinner is still running, which means a refresh came back empty.
                case 3:
                    if (progressDia != null && progressDia.isShowing()) {
                        progressDia.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }

                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(SingleChatRoomActivityNew.this, "数据全部加载完成", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Case 4 rebinds the adapter, case 5 clears the input field, and case 6 redraws
                // rows after a timeout flag changes.
                case 4:
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 5:
                    et_msg.setText("");
                    break;
                case 6:// 刷新消息发送超时状态
                    mAdapter.notifyDataSetChanged();
                    break;
                case 7:// 刷新按钮加载失败
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(SingleChatRoomActivityNew.this, "加载失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                // Case 8 reports progress: arg1 is the row position (plus 10000 for a resend) and
                // arg2 the percent. Only a visible row is touched, by child index: for arg1 10005
                // with first visible row 3, the child at index 2 gets its progress text.
                case 8:// 文件上传进度
                    int position = msg.arg1;
                    if (position >= 10000) {
                        position = position - 10000;
                    }
                    int progress = msg.arg2;
                    View childAt = mListView
                            .getChildAt(position - recyclerViewManger.findFirstVisibleItemPosition());
                    if (childAt != null) {
                        TextView myTv = (TextView) childAt
                                .findViewById(R.id.upload_progress);
                        if (myTv != null) {
                            myTv.setText(progress + "%");
                            Log.i("文件正在上传中", "文件上传进度 : " + progress);
                        }
                    }
                    break;
                // Case 9 clears the progress text of a visible row. Unlike case 8, it does not
                // subtract 10000.
                case 9:// 文件已上传成功
                    int positionSu = msg.arg1;
                    View child = mListView
                            .getChildAt(positionSu - recyclerViewManger.findFirstVisibleItemPosition());
                    if (child != null) {
                        TextView myTv = (TextView) child
                                .findViewById(R.id.upload_progress);
                        if (myTv != null) {
                            myTv.setText("");
                            Log.i("文件已上传成功", "文件上传完成");
                        }
                    }
                    break;
                // Case 16 flags the row at arg1, less 10000 for a resend, as timed out, and
                // redraws so the adapter can show the retry state.
                case 16:// 文件上传失败
                    int pos = msg.arg1;
                    if (pos < 10000){
                        mDataArrays.get(pos).setIsTimeout(1);
                    }else {
                        mDataArrays.get(pos - 10000).setIsTimeout(1);
                    }
                    mAdapter.notifyDataSetChanged();
                    Log.i("文件已上传失败", "文件上传失败");
                    break;
                // Case 33 is posted when getData finds the client stopped or no network. It stops
                // every loading indicator and the watchdog.
                case 33:
                    swipeRefreshLayout.setRefreshing(false);
                    if (progressDia != null && progressDia.isShowing()) {
                        progressDia.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }
                    ToastUtil.showShort("亲，您的网络出了点问题！");
                    break;
                // Case 34 comes from buildAttachmentBean when the image's size cannot be read.
                case 34:
                    Toast.makeText(SingleChatRoomActivityNew.this, "图片文件未找到", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 消息超时后重新发送
     */
    class MsgRunnable implements Runnable {
        /**
         * The row to resend, the same object held in mDataArrays, so clearing its timeout flag is
         * visible at once.
         */
        P2pRequest respon;
        /**
         * Adapter position of the row when its retry was tapped; run stores it plus 10000 in the
         * pending entry.
         */
        int position;

        public MsgRunnable(P2pRequest respon, int position) {
            this.respon = respon;
            this.position = position;
        }

        /**
         * Clears the timeout flag and redraws, marks the pending entry as a resend, arms a new
         * 20-second check, and then sends again with the same sign so the reply still matches.
         */
        @Override
        public void run() {
            respon.setIsTimeout(0);
            final P2pRequest data = respon;
            mHandler.sendEmptyMessage(6);
            // If no pending entry carries this sign, hashmap stays a new empty map. No one-key
            // entry in msgArrays equals it, so the 20-second check below never flags the row.
            HashMap<String, Integer> hashmap = new HashMap<>();
            searchLoop:
            for (HashMap<String, Integer> map : msgArrays) {
                for (Map.Entry<String, Integer> entry : map
                        .entrySet()) {
                    String signCurrent = entry
                            .getKey();
                    if (signCurrent.equals(data.getSignCurrent())) {
                        // The value is changed inside the map that msgArrays still holds. contains
                        // compares contents, so the later check still finds it, and case 0 sees a
                        // value of 10000 or more.
                        entry.setValue(position + 10000);
                        hashmap = map;
                        break searchLoop;
                    }
                }
            }
            final HashMap<String, Integer> hashmap1 = hashmap;
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A pool thread sleeps for 20 seconds. If the acknowledgement has removed
                        // the entry by then, the row is left as it is.
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (msgArrays.contains(hashmap1)) {
                        mDataArrays.get(rowIndexBySignCurrent(data.getSignCurrent())).setIsTimeout(1);
                        mHandler.sendEmptyMessage(6);
                    }
                }
            });
            reSend(data);
        }

    }

    /**
     * 消息超时、发送失败后重新发送
     *
     * @param data
     */
    private void reSend(final P2pRequest data) {
        // Rebuilds a send request from an existing row. It is sent only when the client is started
        // and sClient exists; otherwise nothing is sent and the 20-second check flags the row
        // again.
        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<>(3);
                RequestMessage requestMessage = new RequestMessage();
                // The request type is the row's msgType, and the sign is the row's own, which is
                // what lets the acknowledgement match the pending entry.
                requestMessage.setType(data.getMsgType());
                requestMessage.setVersion("150508");
                requestMessage.setSignCurrent(data
                        .getSignCurrent());
                requestMessage.setSignParent("");
                requestMessage
                        .setMarkCurrent("ZZCHAT0001");
                requestMessage.setPageId(AppContext.pageId);
                requestMessage.setfUid(appContext.getLoginUser().getUserEternalId());
                requestMessage.setAct("sendp2pmsg");
                requestMessage.setDeviceType("3");
                requestMessage.setCheckuid(appContext.getLoginUser().getUserEternalId());
                P2pBean chatBean = data.getContent_mobile();
                if (data.getReceivername() != null || !"".equals(data.getReceivername())) {
                    requestMessage.setReceiverName(data.getReceivername());
                }
                if (data.getReceiverid() != null || !"".equals(data.getReceiverid())) {
                    requestMessage.setReceiverId(data.getReceiverid());
                }
                // The content is written as on the first send; the escaped "\/" is then turned
                // back into "/".
                if (chatBean.getContent_mobile() != null) {
                    // Rows with text are resent as text (type 0); all others are resent from
                    // img_src as a face (type 1).
                    requestMessage.setContent(msgContent(chatBean.getContent_mobile(), data.getSignCurrent(), 0));
                } else {
                    requestMessage.setContent(msgContent(chatBean.getImg_src(), data.getSignCurrent(), 1));
                }
                String str = RequestMessage.writeXmlStr(
                        requestMessage).replace("\\/", "/");

                String encryptStr = EncryptUtil
                        .getEncryptMsgString(
                                3,
                                "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }
    }

    // Sends an image path chosen in the preview as a new message. Like sendFileMsg, it adds a row
    // in status 8 (waiting), records the sign as pending and starts the upload. The message with
    // the server sid is sent only after the upload succeeds.
    private void rSendPictureMsg(boolean isImageType, String path, String imgMd5) {
        isSendFileOrImg = true;
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        P2pRequest msgRespon = new P2pRequest();
        msgRespon.setSignCurrent(flagStr);
        final P2pBean ban = new P2pBean();
        String img;
        if (isImageType) {
            msgRespon.setMsgType("7");
            img = path;
            ban.setImg_src(img);
            ban.setImg_thumbsrc(img);
            ImageUtils.getBitmapByPath(path);
            ban.setImg_md5(imgMd5);
        } else {
            msgRespon.setMsgType("2");
            img = path;
            ban.setFile(FileUtil.getFileName(img));
            ban.setFile_type(FileUtil.getFileFormat(img));
            ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(img)));
            ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(img)));
            ban.setFile_src(img);
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        // "-100" marks a local row not yet confirmed by the server. onPause will not save a
        // summary with this date, and getMaxQid skips such rows.
        msgRespon.setCreatedate("-100");
        msgRespon.setReceivername(receiveName);
        msgRespon.setReceiverid(receiveId);
        String receiverId = msgRespon.getReceiverid();
        String receiverName = msgRespon.getReceivername();
        msgRespon.setFileStatus(8);// 8为文件待上传中
        msgRespon.setProgress(0);
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // The sign is recorded so the acknowledgement can find this row; the position only tells
        // a first send (below 10000) from a resend.
        final int index = mDataArrays.size() - 1;
        map.put(flagStr, index);
        msgArrays.add(map);
        uploadFile(img, flagStr, receiverId, receiverName);
    }

    // Linear search for the first row with this sign, returning -1 when none has it. sign must not
    // be null, and callers pass the result straight to mDataArrays.get.
    private int rowIndexBySignCurrent(String sign) {
        for (int i = 0; i < mDataArrays.size(); i++) {
            if (sign.equals(mDataArrays.get(i).getSignCurrent())) {
                return i;
            }
        }
        return -1;
    }

    // 修改文件发送状态
    private void setUpFileStatus(String flagStr, int status, int progress){
        // Sets status and progress on the first row with this sign: 5 uploading, 6 done, 7 failed,
        // 8 waiting. It does not notify the adapter; callers follow it with
        // updateSingleRowBySignCurrent.
        if (mDataArrays != null && mDataArrays.size() > 0) {
            for (P2pRequest msgRespon : mDataArrays) {
                String signCurrent = msgRespon.getSignCurrent();
                if (signCurrent != null && !signCurrent.isEmpty()
                        && signCurrent.equals(flagStr)) {
                    msgRespon.setFileStatus(status);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }

    /**
     * @param filePath 文件路径
     * @param flagStr
     * @param receiverId
     * @param receiverName
     */
    private void uploadFile(final String filePath, final String flagStr, final String receiverId, final String receiverName){
        // 上传文件底层执行的代码是类似单例模式，因此一次只能执行一个任务。把任务放到子线程里执行
        new Thread(){
            // Runs the upload on its own thread, because the body sleeps and the upload helper is
            // a shared singleton.
            @Override
            public void run() {
                // When an upload is already running, this call ends here without effect. The row
                // stays in status 8 and is started later by the status-8 scans in getMessage or
                // uploadFail.
                if (!isUploading) {
                    isUploading = true;
                    String tFileName = FileUtil.getFileName(filePath);
                    // Spaces are removed from the name sent with the upload; the local path is
                    // left unchanged.
                    tFileName = tFileName.replace("\\s", "").replace(" ",
                            "").trim();
                    UploadUtil uploadUtil = UploadUtil.getInstance();
                    // The singleton may still hold an earlier task. It is stopped, and the thread
                    // waits 1.5 seconds before the new task is handed over.
                    uploadUtil.stopUpload();// 先停止之前的任务
                    try {
                        Thread.sleep(1500);// 放缓时间，再开始下一个任务
                        UploadInfo info = new UploadInfo();
                        info.setFileMark(flagStr);
                        info.setFilePath(filePath);
                        info.setFileName(tFileName);
                        // flagStr travels with the upload and comes back in every listener
                        // callback, which is how the right row is found.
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

    // Receives upload events and moves the matching row through statuses 5, 6 or 7. Success
    // triggers the second step of sending the message with the server sid; failure starts the next
    // waiting upload.
    public class UploadFileListener implements UploadUtil.UploadListener {

        @Override
        public void uploadProgress(int progress, String flagStr) {
            // Each progress event marks the row as uploading with the current percent and redraws
            // it if it is visible.
            setUpFileStatus(flagStr, 5, progress);
            updateSingleRowBySignCurrent(flagStr);
        }

        @Override
        public void uploadSuccess(final String successResult, final String flagStr, final String receiverId, final String receiverName) {
            // The gate is released before the follow-up work, so another upload may start while
            // this one's message is still being built.
            isUploading = false;
            setUpFileStatus(flagStr, 5, 100);
            updateSingleRowBySignCurrent(flagStr);

            new Thread() {// 最后获取图片/文件信息后的任务放到子线程里进行
                @Override
                public void run() {
                    try {
                        if (mDataArrays != null && mDataArrays.size() > 0) {
                            for (P2pRequest msgRespon : mDataArrays) {
                                String signCurrent = msgRespon.getSignCurrent();
                                final String msgType = msgRespon.getMsgType();
                                // The server sid is the text after the last "?" of the success
                                // result. For example "…?4567" gives "4567"; with no "?", the
                                // whole string is used.
                                int lastIndex_ = successResult.lastIndexOf("?");
                                final String sid = successResult.substring(lastIndex_ + 1);
                                if (signCurrent != null
                                        && !signCurrent.isEmpty()
                                        && signCurrent.equals(flagStr)) {
                                    if ("7".equals(msgType)) {// 图片消息时
                                        msgRespon.getContent_mobile().getImg_src();
                                        lastIndex_ = successResult.lastIndexOf("?");
                                        final String imageSid = successResult.substring(lastIndex_ + 1);
                                        final String path = msgRespon.getContent_mobile().getImg_src();

                                        StringBuilder result = new StringBuilder();
                                        BufferedReader bufferedReader = null;
                                        // For an image, the thumbnail names are fetched over HTTP
                                        // from the upload server using the image sid.
                                        String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid=" + imageSid;
                                        try {
                                            bufferedReader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(thumbimgPath)));
                                            String line;
                                            while ((line = bufferedReader.readLine()) != null) {
                                                result.append(line);
                                            }
                                            // The reply is stripped of parentheses and parsed as
                                            // JSON. Both thumbimg and thumbimg200 must be present
                                            // for the image message to be sent; otherwise the
                                            // reply text is passed to uploadFail as the reason.
                                            JSONObject obj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
                                            String thumbimg = obj.getString("thumbimg");
                                            String thumbimg200 = obj.getString("thumbimg200");
                                            if (thumbimg != null && thumbimg200 != null) {
                                                sendFileMsgToServer(sid, flagStr, path, receiverId, receiverName, msgType, thumbimg, thumbimg200);
                                            } else {
                                                uploadFail(result.toString(), flagStr);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            uploadFail(e.toString(), flagStr);
                                        } finally {
                                            if (bufferedReader != null) {
                                                try {
                                                    bufferedReader.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if ("2".equals(msgType)) {// 文件消息时
                                        String file = msgRespon.getContent_mobile().getFile_src();
                                        // The download URL is stored in the row with "&amp;"
                                        // already escaped. startDownloadFile unescapes it before
                                        // the request.
                                        String fileUrl = "filehandle.aspx?act=down&amp;sid=" + sid; // 下载地址
                                        // The row's source is replaced with the relative download
                                        // URL before the message is sent, so the sender's own row
                                        // can later be downloaded the same way as a received one.
                                        msgRespon.getContent_mobile().setFile_src(fileUrl);
                                        sendFileMsgToServer(sid, flagStr, file, receiverId, receiverName, msgType, null, null);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Log.e("上传文件", "上传文件Exception");
                        e2.printStackTrace();
                    }
                }
            }.start();
        }

        @Override
        public void uploadFail(String failResult, final String flagStr) {
            isUploading = false;
            setUpFileStatus(flagStr, 7, 0);
            updateSingleRowBySignCurrent(flagStr);

            new Thread() {// 继续上传下一个待上传的图片/文件
                @Override
                public void run() {
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        for (P2pRequest msgRespon : mDataArrays) {
                            final String msgType = msgRespon.getMsgType();
                            int fileStatus = msgRespon.getFileStatus();
                            if (fileStatus == 8
                                    && ("7".equals(msgType) || "2".equals(msgType))) {
                                String src = "";
                                if ("7".equals(msgType)) {
                                    src = msgRespon.getContent_mobile().getImg_src();
                                } else if ("2".equals(msgType)) {
                                    src = msgRespon.getContent_mobile().getFile_src();
                                }
                                String receiverid = msgRespon.getReceiverid();
                                String receivername = msgRespon.getReceivername();
                                String signCurrent = msgRespon.getSignCurrent();
                                uploadFile(src, signCurrent, receiverid, receivername);
                                break;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 构建图片附件记录
     *
     * @param sourceId
     * @param imageFilePath
     */
    public AttachmentBean buildAttachmentBean(String sourceId, String imageFilePath) {
        // Builds the local cache record for an uploaded image: its sid, the server image and
        // thumbnail URLs, and its size read from the file. A result[0] of -1 means the size could
        // not be read. The record is then returned without a native path, so the cache lookup in
        // buildMsgBean never picks it, and case 34 shows a toast.
        AttachmentBean attachmentBean = new AttachmentBean();
        attachmentBean.setSid(sourceId);
        attachmentBean.setSrc("filehandle.aspx?act=getimg&sid=" + sourceId);
        attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid=" + sourceId
                + "&mode=7&width=200");
        int[] result = ToolUtils.getBitmapWidthHeight(imageFilePath);
        if (result[0] != -1) {
            attachmentBean.setWidth(String.valueOf(result[0]));
            attachmentBean.setHeight(String.valueOf(result[1]));
            attachmentBean.setMd5("");
            attachmentBean.setType("");
            attachmentBean.setNativepath(imageFilePath);
        } else {
            mHandler.sendEmptyMessage(34);
        }
        return attachmentBean;
    }

    /**
     * 发送图片Sid值
     *
     * @param sourceId
     * @param flagStr
     * @param path
     * @param receiverId
     * @param receiverName
     */
    public void sendImageSuccessMessageToServer(final String sourceId, final String flagStr, final String path,
                                                final String receiverId, final String receiverName, String thumbimg, String thumbimg200) {

        // Sends an image message carrying the server sid and the image size. It is sent only when
        // the client is started and sClient exists; the receiver comes from this activity's
        // fields.
        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<>(3);
                RequestMessage requestMessage = new RequestMessage();
                requestMessage.setType("3");// 写死了MSGTYPE
                requestMessage.setVersion("150508");
                requestMessage.setSignCurrent(flagStr);
                requestMessage.setSignParent("");
                requestMessage
                        .setMarkCurrent("ZZCHAT0001");
                requestMessage.setPageId(AppContext.pageId);
                requestMessage.setfUid(appContext.getLoginUser().getUserEternalId());
                requestMessage.setAct("sendp2pmsg");
                requestMessage.setDeviceType("3");
                requestMessage.setReceiverId(receiveId);
                requestMessage.setReceiverName(receiveName);
                requestMessage.setCheckuid(appContext.getLoginUser().getUserEternalId());
                ZZChatMessageBean chatBean = new ZZChatMessageBean();

                chatBean.setVersion("150508");
                chatBean.setType("2");
                chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());
                chatBean.setGuid(flagStr);
                //避免OOM的解码处理
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile reads only the image size into options
                // and does not build the bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                chatBean.setImg_width(String.valueOf(options.outWidth));
                chatBean.setImg_height(String.valueOf(options.outHeight));
                chatBean.setSid(sourceId);

                // The inner XML has its entity escapes turned back into plain characters before it
                // is embedded as the content of the outer request.
                String msgStr = ZZChatMessageBean
                        .writeXmlStr(chatBean)
                        .replace("&lt;", "<").replace("&quot;", "\"")
                        .replace("&gt;", ">").replace("&#39;", "'")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&");
                requestMessage.setContent(msgStr);
                msgStr = RequestMessage.writeXmlStr(
                        requestMessage).replace("\\/", "/");
                String encryptStr = EncryptUtil
                        .getEncryptMsgString(
                                3,
                                "ZZCHAT0001", msgStr);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);//发送消息
            }
        }
    }

    /**
     * 发送文本消息
     */
    private void sendMessage(String msg, int type) {
        // Sends text (type 0) or a face image path (type 1). The row is shown at once with msgType
        // "1" and date "-100", the input is cleared through case 5, the sign is recorded as
        // pending, a 20-second timeout is armed, and the network send runs on the pool.
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        P2pRequest msgRespon = new P2pRequest();
        msgRespon.setSignCurrent(flagStr);
        P2pBean ban = new P2pBean();
        if (type == 0) {
            ban.setContent_mobile(msg);
        } else {
            ban.setImg_src(msg);
            ban.setImg_type("1");
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        msgRespon.setCreatedate("-100");
        msgRespon.setMsgType("1");
        msgRespon.setReceivername(receiveName);
        msgRespon.setReceiverid(receiveId);
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);

        mHandler.sendEmptyMessage(5);

        final HashMap<String, Integer> map = new HashMap<>();
        // The stored position is the row's index at this moment; case 0 finds the row again by
        // sign, not by this index.
        final int index = mDataArrays.size() - 1;
        map.put(flagStr, index);
        msgArrays.add(map);

        // The Handler is made on the calling thread, and after 20 seconds it flags the row only if
        // its pending entry has not been removed by an acknowledgement.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (msgArrays.contains(map)) {
                    mDataArrays.get(rowIndexBySignCurrent(flagStr)).setIsTimeout(1);
                    mHandler.sendEmptyMessage(6);
                }
            }
        }, 20000);

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                sendMsg(msg, flagStr, type);
            }
        });
    }

    // Before API 19 a generic content chooser is used; from 19 on, a pick from the media store's
    // external images. Both return with request code 2.
    private void startImagePick() {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        }
    }

    // Maps an emoji code to its server image path. The brackets are stripped, ".gif" is added, and
    // the first letter picks the subfolder. For example "[c12]" gives
    // "/ChatRoom/images/baiduface//babycat/c12.gif". A code with any other first letter gets no
    // subfolder.
    private String sendFaceMsg(Emojicon v) {
        isSendFileOrImg = false;
        String faceSrc = "";
        String facePath = "/ChatRoom/images/baiduface/";
        String emojiStr = v.getEmojiStr().replace("[", "").replace("]", "");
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
     * 发送消息
     *
     * @param flagStr
     */
    /** The body of a friend message, as the first send and the resend write it: text (type 0) or a face. */
    private String msgContent(String msg, String flagStr, int type) {
        // Builds the inner message XML: type "2", the sender, the sign as guid, and either the
        // text or a face image source with img_type "1".
        ZZChatMessageBean chatBean = new ZZChatMessageBean();

        chatBean.setVersion("150508");
        chatBean.setType("2");
        chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());
        chatBean.setGuid(flagStr);
        if (type == 0) {
            chatBean.setText(msg);
        } else {
            chatBean.setImg_src(msg);
            chatBean.setImg_type("1");
        }
        // The XML is passed through StrDecodeAndEncod.encodeAmp, the same step sendFileMsgToServer
        // applies to its inner XML.
        return StrDecodeAndEncod.encodeAmp(ZZChatMessageBean.writeXmlStr(chatBean));
    }

    // Wraps msgContent in a "sendp2pmsg" request for receiveId and sends it encrypted. If the
    // client is not started, nothing is sent and the 20-second timeout later flags the row.
    private void sendMsg(String msg, final String flagStr, final int type) {
        if (appContext.isClientStart()) {
            isSendFileOrImg = false;
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<>(3);
                RequestMessage requestMessage = new RequestMessage();
                requestMessage.setType("3");// 写死了MSGTYPE
                requestMessage.setVersion("150508");
                requestMessage.setSignCurrent(flagStr);
                requestMessage.setSignParent("");
                requestMessage
                        .setMarkCurrent("ZZCHAT0001");
                requestMessage.setPageId(AppContext.pageId);
                requestMessage.setfUid(appContext.getLoginUser().getUserEternalId());
                requestMessage.setAct("sendp2pmsg");
                requestMessage.setDeviceType("3");
                requestMessage.setReceiverId(receiveId);
                requestMessage.setReceiverName(receiveName);
                requestMessage.setCheckuid(appContext.getLoginUser().getUserEternalId());
                requestMessage.setContent(msgContent(msg, flagStr, type));
                msg = RequestMessage
                        .writeXmlStr(requestMessage)
                        .replace("\\/", "/");
                String encryptStr = EncryptUtil
                        .getEncryptMsgString(
                                3,
                                "ZZCHAT0001", msg);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);// 发送消息
            }
        }
    }

    @Override
    public void onEventMainThread(MessageEvent msg) {
        // Every event goes through getMessage, which ignores frames whose type is not 4.
        getMessage(msg.getObject());
    }

    // Returns the sid of the newest row that is neither timed out nor created locally with the
    // literal "-100", or "0" when no row qualifies.
    public String getMaxQid() {
        List<P2pRequest> list = new ArrayList<>();
        for (int i = 0; i < mDataArrays.size(); i++) {
            P2pRequest respon = mDataArrays.get(i);
            if (respon.getIsTimeout() != 1 && respon.getCreatedate() != "-100")
                list.add(respon);
        }
        if (list.size() > 0) {
            return list.get(list.size() - 1).getSid();
        } else {
            return "0";
        }
    }

    // Returns the top of the first child view plus, when its time header is visible, that header's
    // height and vertical margins. For example, a top of -30 and a 40-pixel header with 8 + 8
    // margins give 26. The parameters are not read.
    private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
        View firstVisibleItem = null;
        int y = 0;
        if (mListView.getChildAt(0) != null) {// 保持原位置不跳
            firstVisibleItem = mListView.getChildAt(0);
            y = firstVisibleItem.getTop();
        }
        View timeView = firstVisibleItem.findViewById(R.id.chat_time);
        if (timeView != null) {
            if (timeView.getVisibility() == View.VISIBLE) {// 如果时间控件可见则计算时间控件的高度
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView.getLayoutParams();
                y = y + (timeView.getHeight() + param.topMargin + param.bottomMargin);
            }
        }
        return y;
    }

    /**
     * 隐藏软件盘
     */
    public void hideSoftInputView() {
        // Hides the soft keyboard for the input field's window, then blocks the calling thread for
        // 80 ms before returning.
        InputMethodManager manager = ((InputMethodManager) this
                .getSystemService(Activity.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new Intent replaces the stored one, but receiveId, receiveName and activity were
        // read in onCreate and keep their values.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Saves the conversation state from the last row. It rewrites the summary row for this
        // contact when something changed or unread messages remain, then advances the stored sync
        // point. Any exception abandons the rest of the saving silently, and the notification flag
        // is set after the try block.
        super.onPause();
        try {
            if (mDataArrays.size() > 0) {
                P2pRequest quest = mDataArrays.get(mDataArrays.size() - 1);
                String receid;
                String receName;
                String heanName = "";
                // The other party is the receiver when the user sent the last row; otherwise it is
                // the sender, whose avatar is kept too.
                if (quest.getSenderid().equals(
                        AppContext.appContext.getLoginUser().getUserEternalId())) {
                    receid = quest.getReceiverid();
                    receName = quest.getReceivername();
                } else {
                    receid = quest.getSenderid();
                    receName = quest.getSendername();
                    heanName = quest.getHeadicon();
                }

                HistoryMessage histor = (HistoryMessage)AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class)
                        .where("receiverId", "=", receid).and("msgType", "=", "1"));
                // The rewrite happens when acknowledgements changed the screen and no file or
                // image send is running, or when the stored unread count is above zero. An empty
                // count counts as "0".
                if ((!isSendFileOrImg && UIisChange) || (histor != null && histor.getUnReadCount() != null && Integer
                        .valueOf((histor.getUnReadCount().isEmpty()) ? "0" : histor
                                .getUnReadCount()) > 0)) {// 是否有更改
                    // 更新
                    if (histor != null) {
                        // The old summary is deleted and a new one saved with an unread count of
                        // "0", which clears the count for this contact.
                        AppContext.myDbUtils.delete(HistoryMessage.class,
                                WhereBuilder.b("receiverId", "=", receid)
                                        .and("msgType", "=", "1"));
                    }

                    HistoryMessage histor1 = new HistoryMessage();
                    histor1.setChatPersons(receid + ","
                            + AppContext.appContext.getLoginUser().getUserEternalId());
                    histor1.setLastChatDate(quest.getCreatedate());
                    String content = quest.getContent_mobile().getContent_mobile();
                    // When the last row has no text, a label is chosen from its fields: a local
                    // image, a face (bracketed text, or a /ChatRoom….gif source), a local file,
                    // then the share, blog, quote, chat-share and topic fields, and finally the
                    // plain text.
                    if (content == null || content.isEmpty()) {
                        if (quest.getContent_mobile().getImg_src()
                                .startsWith("/storage/")
                                || quest.getContent_mobile().getImg_src()
                                .startsWith("file")) {
                            content = "[ 图片 ]";
                        } else if (quest.getContent_mobile().getText().startsWith("[")
                                && quest.getContent_mobile().getText().endsWith("]")
                                || quest.getContent_mobile().getImg_src()
                                .startsWith("/ChatRoom")
                                && quest.getContent_mobile().getImg_src().endsWith("gif")) {
                            content = "[ 表情 ]";
                        } else if (quest.getContent_mobile().getFile_src()
                                .startsWith("/storage/")
                                || quest.getContent_mobile().getFile_src()
                                .startsWith("file")) {
                            content = "[ 文件 ]";
                        } else if (quest.getContent_mobile().getModule() != null
                                || quest.getContent_mobile().getStoreType() != null) {
                            content = "[ 分享 ]";
                        } else if (quest.getContent_mobile().getBlogurl() != null) {
                            content = "[ 博客分享 ]";
                        } else if (quest.getContent_mobile().getTitle_quote() != null) {
                            content = "[ 消息引用 ]";
                        } else if (quest.getContent_mobile().getChatroomguid_zzmessage() != null) {
                            content = "[ 聊天资源分享 ]";
                        } else if (quest.getContent_mobile().getGuid_topic() != null) {
                            content = "[ 话题分享 ]";
                        } else {
                            content = quest.getContent_mobile().getText();
                        }
                    } else if (content.startsWith("/storage/") || content.startsWith("file")) {
                        content = "[ 图片 ]";
                    } else if (content.startsWith("[") && content.endsWith("]")) {
                        content = "[ 表情 ]";
                    }
                    histor1.setLastChatContent(content);
                    histor1.setReceiverId(receid);
                    histor1.setReceiverName(receName);
                    histor1.setHeadIconName(heanName);
                    histor1.setUnReadCount("0");
                    histor1.setIsDisplay("1");
                    histor1.setMsgType("1");
                    // A summary is saved only when the last row has a server date rather than
                    // "-100", and has a receiver id and name.
                    if (!histor1.getLastChatDate().equals("-100")
                            && histor1.getReceiverId() != null
                            && histor1.getReceiverName() != null) {
                        AppContext.myDbUtils.save(histor1);
                    }
                }

                P2pBean bean = new P2pBean();
                bean.setSid(quest.getSid());
                bean.setCreatedate(quest.getCreatedate());
                // Reads the stored P2pBean with the highest sid. A new sync point is saved only
                // when the last row's sid is numerically greater; with an empty table nothing is
                // saved.
                P2pBean b = (P2pBean) AppContext.myDbUtils.findFirst(Selector.from(P2pBean.class).orderBy("sid", true));
                if (b != null && b.getSid() != null
                        && quest.getSid() != null
                        && Integer.valueOf(b.getSid()) < Integer.valueOf(quest
                        .getSid())) {// 更新最后同步sid点
                    AppContext.myDbUtils.save(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // FriendActivity, FriendDetailActivity and this activity set the flag to false, and
        // MainMsgActivity sets it to true. Any other or missing name leaves it unchanged.
        if (activity != null && activity.equals("FriendActivity")) {
            AppContext.isNotification = false;
        } else if (activity != null && activity.equals("MainMsgActivity")) {
            AppContext.isNotification = true;
        } else if (activity != null && activity.equals("FriendDetailActivity")) {
            AppContext.isNotification = false;
        } else if (activity != null
                && activity.equals("SingleChatRoomActivityNew")) {
            AppContext.isNotification = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the attachment panel, then the emoji keyboard, and only then falls
        // through to the default handling; the return of false consumes the first two presses.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ll_chatmain_affix.isShown()) {
                ll_chatmain_affix.setVisibility(View.GONE);
                return false;
            } else if (keyboardFragment.isShow()) {
                keyboardFragment.hideEmojiKeyBoard();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Lets the user pick a single file under the external storage root, and sends it as a file
    // message once it is confirmed to exist.
    private void showFileChooser() {
        DialogProperties properties = new DialogProperties();
        // 设置单选，只选择文件
        properties.selection_mode = 0;
        properties.selection_type = 0;
        // 设置根目录
        properties.root = new File(Environment.getExternalStorageDirectory().getPath());
        // 设置错误文件目录
        properties.error_dir = new File("/mnt");

        FilePickerDialog dialog = new FilePickerDialog(this, properties,
                R.style.FilePickerDialogCustom);
        dialog.setTitle("请选择一个文件");
        dialog.setPositiveBtnName("发送");// 确定
        dialog.setNegativeBtnName("取消");// 取消
        dialog.setDialogSelectionListener(new DialogSelectionListener() {

            @Override
            public void onSelectedFilePaths(String[] files) {
                // Only the first selected path is used.
                String path = files[0];
                if (path != null) {
                    if (!new File(path).exists()) {
                        Toast.makeText(SingleChatRoomActivityNew.this, "文件不存在或文件错误",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        sendFileMsg(false, path);
                    }
                }
            }
        });
        dialog.show();
    }

    // Starts an image or file send. For images, the row's source is cameraImagePath, while the
    // upload uses path, so callers pass cameraImagePath for images. The row goes in as status 8
    // with progress 0, its sign is recorded as pending, and uploadFile starts it unless another
    // upload holds the gate.
    private void sendFileMsg(boolean isImageType, String path) {
        isSendFileOrImg = true;
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        P2pRequest msgRespon = new P2pRequest();
        msgRespon.setSignCurrent(flagStr);
        P2pBean ban = new P2pBean();
        String img;
        if (isImageType) {
            msgRespon.setMsgType("7");
            img = cameraImagePath;
            ban.setImg_src(img);
            ban.setImg_thumbsrc(img);
        } else {
            msgRespon.setMsgType("2");
            img = path;
            ban.setFile(FileUtil.getFileName(img));
            ban.setFile_type(FileUtil.getFileFormat(img));
            ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(img)));
            ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(img)));
            ban.setFile_src(img);
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        msgRespon.setCreatedate("-100");
        msgRespon.setReceivername(receiveName);
        msgRespon.setReceiverid(receiveId);
        String receiverId = msgRespon.getReceiverid();
        String receiverName = msgRespon.getReceivername();
        msgRespon.setFileStatus(8);// 8为文件待上传中
        msgRespon.setProgress(0);
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        final int index = mDataArrays.size() - 1;
        map.put(flagStr, index);
        msgArrays.add(map);
        uploadFile(path, flagStr, receiverId, receiverName);
    }

    /**
     * 文件的上传逻辑分为两部，第一部是上传文件内容到服务器，第二部是将文件上传的结果发送到服务器
     *
     * @param sid
     * @param flagStr
     * @param path
     * @param receiverId
     * @param receiverName
     * @param msyType
     * @param thumbimg
     * @param thumbimg200
     */
    public void sendFileMsgToServer(String sid, final String flagStr, final String path,
                                    final String receiverId, final String receiverName, String msyType, String thumbimg,
                                    String thumbimg200) {

        // The second step of a file or image send, after the upload succeeded. For images it sends
        // the sid, the size read from the local file and the thumbnail names; for files it sends
        // the sid and the relative download URL. The receiver comes from this activity's fields,
        // not from the parameters.
        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<>(3);
                RequestMessage requestMessage = new RequestMessage();
                requestMessage.setType("3");// 写死了MSGTYPE
                requestMessage.setVersion("150508");
                requestMessage.setSignCurrent(flagStr);
                requestMessage.setSignParent("");
                requestMessage
                        .setMarkCurrent("ZZCHAT0001");
                requestMessage.setPageId(AppContext.pageId);
                requestMessage.setfUid(appContext.getLoginUser()
                        .getUserEternalId());
                requestMessage.setAct("sendp2pmsg");
                requestMessage.setDeviceType("3");
                requestMessage.setReceiverId(receiveId);
                requestMessage.setReceiverName(receiveName);
                requestMessage.setCheckuid(appContext.getLoginUser()
                        .getUserEternalId());
                ZZChatMessageBean chatBean = new ZZChatMessageBean();

                chatBean.setVersion("150508");
                chatBean.setType("2");
                chatBean.setSenderid(appContext.getLoginUser()
                        .getUserEternalId());
                chatBean.setGuid(flagStr);
                chatBean.setSid(sid);
                if ("7".equals(msyType)) {
                	//避免OOM的解码处理
                	BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    chatBean.setImg_width(String.valueOf(options.outWidth));
                    chatBean.setImg_height(String.valueOf(options.outHeight));
                    chatBean.setThumbimg(thumbimg);
                    chatBean.setThumbimg200(thumbimg200);
                } else if ("2".equals(msyType)) {
                    chatBean.setFile_src(path);
                }
                String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
                // The same encodeAmp step as msgContent is applied before the content is embedded.
                msgStr = StrDecodeAndEncod.encodeAmp(msgStr);
                requestMessage.setContent(msgStr);
                msgStr = RequestMessage.writeXmlStr(
                        requestMessage).replace("\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3,
                        "ZZCHAT0001", msgStr);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }
    }

    private void setFileStatussid(String sid, int status, int progress) {
        // Sets status and progress on the first row whose file sid equals sid: 1 download started,
        // 2 downloading, 3 downloaded, 4 download failed. Each row visited must have content with
        // a non-null file sid.
        if (mDataArrays != null && mDataArrays.size() > 0) {
            for (P2pRequest msgRespon : mDataArrays) {
                if (msgRespon.getContent_mobile().getFile_sid().equals(sid)) {
                    msgRespon.setFileStatus(status);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }

    /**
     * 取文件名中的最后一段，不含目录部分
     */
    private static String localFileName(String name) {
        // Keeps only the last path segment, so a server name cannot point outside the download
        // folder. For example "docs/../report.pdf" gives "report.pdf", "a/.." gives "", and null
        // stays null.
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * 检查文件是否存在
     */
    public boolean checkFileExists(String name) {
        // Looks for the name in the download folder by plain string concatenation; an empty name
        // gives false, and name must not be null.
        boolean status;
        if (!name.equals("")) {
            String path = ToolUtils.FILE_PATH_SDCARD;
            File newPath = new File(path + name);
            status = newPath.exists();
        } else {
            status = false;
        }
        return status;
    }

    /**
     * 更新单个列表项
     *
     * @param id
     */
    private void updateSingleRowBySid(String id) {
        // Redraws only a visible row whose file sid equals id. Rows off screen pick up the new
        // status when they are bound again, and any exception from a row is ignored.
        if (mListView != null) {
            int start = recyclerViewManger.findFirstVisibleItemPosition();
            int j = recyclerViewManger.findLastVisibleItemPosition();
            for (int i = start; i <= j; i++) {
                try {
                    if (id.equals(mDataArrays.get(i).getContent_mobile()
                            .getFile_sid())) {
                        mAdapter.notifyItemChanged(i);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // Same as the sid version, but matches the row's sign.
    private void updateSingleRowBySignCurrent(String flagStr) {
        if (mListView != null) {
            int start = recyclerViewManger.findFirstVisibleItemPosition();
            int j = recyclerViewManger.findLastVisibleItemPosition();
            for (int i = start; i <= j; i++) {
                try {
                    if (flagStr.equals(mDataArrays.get(i).getSignCurrent())) {
                        mAdapter.notifyItemChanged(i);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // Only a row with status 7 (failed) gets the dialog. Re-upload sets it back to 8 (waiting) and
    // calls uploadFile with its image or file source; while another upload is running, it waits
    // for the next scan for status-8 rows.
    private void uploadFileShowDialog(final P2pRequest entity) {
        if (entity.getFileStatus() == 7) {
            // 上传文件失败
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation); // 添加动画
            window.setContentView(R.layout.alertdialog);
            TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
            tv_content1.setText("重新上传");
            tv_content1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String flagStr = entity.getSignCurrent();
                        setUpFileStatus(flagStr, 8, 0);// 先"8"为文件待上传中
                        updateSingleRowBySignCurrent(flagStr);
                        final String msgType = entity.getMsgType();
                        String path = "";
                        if ("7".equals(msgType)) {
                            path = entity.getContent_mobile().getImg_src();
                        } else if ("2".equals(msgType)) {
                            path = entity.getContent_mobile().getFile_src();
                        }
                        uploadFile(path, flagStr, entity.getReceiverid(), entity.getReceivername());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(appContext, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    dlg.cancel();
                }
            });
        }
    }

    // Does nothing while the file is downloading (1, 2), uploading (5) or waiting to upload (8).
    // Otherwise the dialog offers download, open or download again by status; status 6 checks the
    // download folder first. Any other status shows an empty first item that still starts a
    // download.
    private void downloadFile(final P2pRequest entity) {
        int fileStatus = entity.getFileStatus();
        if (fileStatus != 2 && fileStatus != 5 && fileStatus != 1
                && fileStatus != 8) {// 非下载中、上传中状态时
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation); // 添加动画
            window.setContentView(R.layout.alertdialog);
            TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
            TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
            LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
            switch (fileStatus) {
                case 0: {// 下载文件
                    tv_content1.setText("下载文件");
                    break;
                }
                case 3: {// 直接打开文件
                    tv_content1.setText("打开文件");
                    ll_content2.setVisibility(View.VISIBLE);
                    tv_content2.setText("重新下载");

                    break;
                }
                case 4: {// 重新下载文件
                    tv_content1.setText("重新下载");
                    break;
                }
                case 6: {// 文件上传成功，本地存在则可打开，否则下载
                    if (new File(ToolUtils.FILE_PATH_SDCARD
                            + entity.getContent_mobile().getFile()).exists()) {
                        tv_content1.setText("打开文件");
                        ll_content2.setVisibility(View.VISIBLE);
                        tv_content2.setText("重新下载");
                    } else {
                        tv_content1.setText("下载文件");
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            // The choice between opening and downloading is made from the label text set by the
            // switch above.
            if (tv_content1.getText().equals("打开文件")) {
                tv_content1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String path = ToolUtils.FILE_PATH_SDCARD
                                + entity.getContent_mobile().getFile();
                        OpenFileUtil.openFile(SingleChatRoomActivityNew.this, path);
                        dlg.cancel();
                    }
                });
                tv_content2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownloadFile(entity);
                        dlg.cancel();
                    }
                });
            } else {
                tv_content1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownloadFile(entity);
                        dlg.cancel();
                    }
                });
            }
        }
    }

    private void startDownloadFile(final P2pRequest entity) {
        // The download URL is the upload server base plus the row's relative source, with HTML
        // entities unescaped. This undoes the "&amp;" stored when the sender's own row was
        // uploaded.
        final String sid = entity.getContent_mobile().getFile_sid();
        String url = entity.getContent_mobile().getFile_src();
        String fileName = localFileName(entity.getContent_mobile().getFile());
        String urlPath = UploadFile.GET_URL + url;
        urlPath = urlPath.replace("&amp;", "&").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&acute;", "'")
                .replace("&lt;", "<");
        String target = ToolUtils.createNewDownloadFile(fileName);
        if (target == null && TextUtils.isEmpty(target)) {
            Toast.makeText(this, "SD卡文件创建失败，无法下载", Toast.LENGTH_SHORT).show();
        } else {
            // The row is marked as downloading before the request starts, so a second tap finds it
            // busy.
            setFileStatussid(sid, 1, 0); // 1表示下载中
            updateSingleRowBySid(sid);

            HttpUtils http = new HttpUtils();
            http.download(urlPath, target,
                    new RequestCallBack<File>() {
                        @Override
                        public void onLoading(long total, long current,
                                              boolean isUploading) {
                            // Progress is current / total * 100, truncated: 512 of 2048 bytes
                            // gives 25. When total is 0, the float division gives NaN, which the
                            // int cast turns into 0.
                            float f = (float) current / (float) total;
                            int progress = (int) (f * 100);
                            setFileStatussid(sid, 2,
                                    progress);
                            updateSingleRowBySid(sid);
                        }

                        @Override
                        public void onSuccess(
                                ResponseInfo<File> responseInfo) {
                            setFileStatussid(sid, 3, 100); // 3表示下载成功
                            updateSingleRowBySid(sid);
                        }

                        @Override
                        public void onFailure(
                                HttpException error, String msgStr) {
                            Toast.makeText(
                                    SingleChatRoomActivityNew.this,
                                    msgStr, Toast.LENGTH_SHORT)
                                    .show();
                            setFileStatussid(sid, 4, 0); // 4表示下载失败
                            updateSingleRowBySid(sid);
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 调用系统相机
     */
    private void startTakePhoto() {
        // Opens the camera to write a new JPEG into the image folder on external storage, creating
        // the folder if needed. Without mounted storage it stops with a toast.
        String savePath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = ToolUtils.IMAGE_PATH_SDCARD;
            File savedir = new File(savePath);
            if (!savedir.exists()) {
                boolean isSuccess = savedir.mkdirs();
                if (isSuccess) {
                    Toast.makeText(this, "创建图片缓存文件夹成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "创建图片缓存文件夹失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (TextUtils.isEmpty(savePath)) {
            ToastUtil.showShort("无法保存照片，请检查SD卡是否挂载");
            return;
        }

        long timeStamp = System.currentTimeMillis();
        // The random part lies between 100,000,000 and 1,099,999,999, which fits in an int.
        // Together with the millisecond time it gives names such as chatimg_<millis>_<9 or 10
        // digits>.jpg.
        int randomImgName = 100000000
                + (int) (Math.random() * 1000000000);
        String fileName = "chatimg_" + timeStamp + "_" + randomImgName + ".jpg";// 照片命名

        File out = new File(savePath, fileName);
        Uri uri = Uri.fromFile(out);
        // The path is stored before the camera opens, because onActivityResult with code 1 reads
        // only this field.
        cameraImagePath = savePath + fileName;// 保存用于显示
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 调用相机拍照
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);// 采用ForResult打开
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent imageReturnIntent) {
        // Results other than RESULT_OK are ignored. Code 1 sends the photo at cameraImagePath if
        // the file exists, and code 2 asks for confirmation before sending an album pick.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {// 拍照返回
                    if (cameraImagePath != null
                            && new File(cameraImagePath).exists()) {
                        sendFileMsg(true, cameraImagePath);
                    } else {
                        Toast.makeText(this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2: {// 相册选择返回
                    new CustomDia(this, CustomDia.DiaType.NORMAL)
                            .cancelable(false)
                            .title("发送图片")
                            .contentText("确定要发送吗?")
                            .confirmText("发送")
                            .confirmClick(new CustomDia.BtnCallback() {
                                @Override
                                public void onclick(final CustomDia dialog) {
                                    dialog.dismiss();

                                    Uri selectedImage = imageReturnIntent.getData();
                                    if (selectedImage.toString().contains(
                                            "file")) {
                                        String path = selectedImage.toString()
                                                .substring(7);
                                        selectedImage = FileUtil
                                                .filePathToUri(SingleChatRoomActivityNew.this,
                                                        path);
                                    }
                                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                    Cursor cursor = getContentResolver().query(
                                            selectedImage, filePathColumn, null, null, null);
                                    // The DATA column gives the file path, which must exist on
                                    // disk. When the query returns no cursor, nothing is sent and
                                    // no message is shown.
                                    if (cursor != null) {
                                        cursor.moveToFirst();
                                        int columnIndex = cursor
                                                .getColumnIndex(filePathColumn[0]);
                                        String picturePath = cursor.getString(columnIndex);
                                        cursor.close();
                                        if (!new File(picturePath).exists()) {
                                            Toast.makeText(SingleChatRoomActivityNew.this,
                                                    "文件不存在或文件错误", Toast.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            cameraImagePath = picturePath;
                                            sendFileMsg(true, cameraImagePath);
                                        }
                                    }
                                }
                            }).cancelText("取消")
                            .cancelClick(new CustomDia.BtnCallback() {
                                @Override
                                public void onclick(CustomDia dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
