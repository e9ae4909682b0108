/*
 * Runs the chat screen for one topic question: it loads the question's messages from the chat
 * server and shows them in a RecyclerView. It lets the user send text, emoji faces, photos and
 * files, and it polls for new messages every six seconds while the screen is in the foreground.
 * Outgoing requests carry a sign, the uppercase MD5 of a random number, and getMessage routes each
 * server reply by matching its signParent against the sign fields and the pending-send list
 * msgArrays. Requests are built and sent on a cached thread pool or on new threads, while most
 * list and adapter updates are posted as what-codes to myHandler. mDataArrays is the model shared
 * with the adapter: rows are found by sign, sid or position, and file rows move through numeric
 * fileStatus values as uploads and downloads progress. Uploads run one at a time under
 * isUploading, and rows waiting with status 8 are started one by one as earlier uploads are
 * confirmed or fail.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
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
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.ChatMsgAdapter;
import com.calnolia.zzchatroom.bean.AddFriendBean;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.BaseTopic;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.Remark;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.TopicAndQuestionMaxId;
import com.calnolia.zzchatroom.bean.TopicInfoContent;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;
import com.calnolia.zzchatroom.bean.TopicParseMsgInfo;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.UserInfo;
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
 * 话题提问聊天界面
 */
public class TopicQuestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Application object cast from getApplicationContext(). It supplies the logged-in user, the
     * client-started check and the proxy date used when requests are built.
     */
    private AppContext appContext;
    private Intent intent;
    private CustomDia progressDialog;
    private EditText etMessageContent;
    private ImageButton btAdd;
    private ImageView imageFace;
    private Button btSendMessage;
    private LinearLayoutManager recyclerViewManger;
    private RecyclerView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared with mAdapter. Sends and polls append rows, history loads prepend them,
     * and SIFTTYPE and HISTORY replace the whole list. Positions in this list are what msgArrays
     * stores, so inserting or removing rows shifts what those positions point at.
     */
    public List<TopicInfoRequest> mDataArrays;
    /**
     * Runs outbound requests, resend timeouts and upload-success processing away from the UI
     * thread; threads are created on demand and reused.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private ChatMsgAdapter mAdapter;
    /**
     * Uid of the user whose menu's first row was tapped; addFriend sends it as the user to add
     * once a group has been chosen.
     */
    private String friendId = "";
    /**
     * Group returned in the "result" extra and read in onActivityResult; addFriend sends it as the
     * target group, and the ADDFRIEND handler passes it to UserActionService.
     */
    private String groupId = "";
    private int isAddFriend = -1;// 是否点击添加好友：-1什么都没做，0添加好友成功，1添加好友中
    /**
     * Guards uploadFile so that only one upload runs at a time. It is set inside the upload thread
     * and cleared by the listener on success or failure; deleteHistoryInfo refuses to clear the
     * list while it is set.
     */
    private boolean isUploading = false;
    private Button backHome;
    private Button morebutton;
    private LinearLayout mLlAffix;// 底部加号页面操作功能布局

    private TextView tvChooseImageAlbum;// 选择图片
    private TextView tvTakeCameraPicture;// 拍照
    private TextView tvTakeUploadFile;// 上传文件
    private LinearLayout headView;
    private TextView title;
    /**
     * Emoji keyboard mounted into R.id.emoji_keyboard_fragment by init; onClick, onResume and
     * onKeyDown show or hide it.
     */
    public final EmojiKeyboardFragment keyboardFragment = new
            EmojiKeyboardFragment();

    /**
     * Receiver taken from the sendName and sendid extras; sendMessage puts it on each text or face
     * row, and sendMsg puts it on the outgoing request.
     */
    private String receiveName;
    private String receiveId;

    /**
     * Pending sends. Each map holds one entry from a message's sign to its row index in
     * mDataArrays, or to 10000 plus the row index once MsgRunnable has resent it. An entry stays
     * until UPDATESINGLEMSG removes it, and each 20-second check treats a map that is still
     * present as a timed-out send.
     */
    private List<HashMap<String, Integer>> msgArrays = new ArrayList<>();

    /**
     * Set by remveSelectTopic before its request is sent. When the matching reply arrives,
     * getMessage clears the flag and skips all other handling for that reply.
     */
    private boolean remveselecttopic = false;
    private final static int UPDATESINGLEMSG = 0;// 更新数据集合对应mDataArrays的一行
    private final static int LOAD_CHATMSG_ONCE = 1;// 从服务器获取聊天记录一次，接收数据
    /**
     * Replaces the whole list with the one in msg.obj, then scrolls to the last row.
     */
    private final static int SIFTTYPE = 2;
    /**
     * Redraws the list and scrolls to the last row.
     */
    private final static int updateascCheckbox = 5;
    private final static int UPDATE_CHATMSG_SEND_TIMEOUT = 6;// 主动刷新UI 聊天界面发送超时
    private static final int REFRESH = 7;// 加载超时或网络不可用
    private static final int HISTORY = 17;// 获取历史聊天记录,接收数据
    private static final int NONEWSMG = 18;// 没有更多历史消息的数据
    /**
     * Carries the add-friend reply JSON as msg.obj.
     */
    private static final int ADDFRIEND = 23;

    /**
     * Signs of the latest history, full-load, remove-topic and poll requests. getMessage compares
     * each reply's signParent against them, ignoring case, to decide which handling applies. The
     * fields are written on pool threads when the requests are built, and each new request of a
     * kind replaces the previous sign.
     */
    private String historySign;
    private String refreshSign;
    private String signCurrent;
    private String xinSignCurrent;

    // 消息内容
    private String qsid;
    /**
     * Topic sid and guid from the qsid and qguid extras; the requests built here use one or both
     * of them to identify the question.
     */
    private String qguid;

    /**
     * Views must be looked up before init, because init sets the title and attaches listeners to
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_chat_activity);

        this.intent = getIntent();
        appContext = (AppContext) getApplicationContext();
        findViewById();
        init();
    }

    /**
     * Shows a cancelable loading dialog, reads the question and its receiver from the intent,
     * builds the adapter, wires listeners, requests the topic messages with type "5" and mounts
     * the emoji keyboard. The adapter must exist before the first request, because the reply is
     * posted to myHandler, which writes into mAdapter. The dialog is closed later by
     * LOAD_CHATMSG_ONCE on success or by REFRESH on failure.
     */
    private void init() {
        progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING)
                .cancelable(true).contentText("加载消息中").show();
        receiveId = intent.getStringExtra("sendid");
        receiveName = intent.getStringExtra("sendName");
        String qname = intent.getStringExtra("qname");
        qsid = intent.getStringExtra("qsid");
        qguid = intent.getStringExtra("qguid");
        // qname arrives encoded and is decoded by StrDecodeAndEncod before it is shown as the
        // title.
        title.setText(StrDecodeAndEncod.decode(qname));
        initAdapter();
        setOnlistener();
        getQuestInfo(qsid, qguid, "5");
        getFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard_fragment, keyboardFragment)
                .commit();
        // A tapped face is turned into a server image path by sendFaceMsg and sent as type 1,
        // which sendMessage stores in img_src with img_type "1". The delete button of the emoji
        // keyboard does nothing here.
        keyboardFragment
                .setOnEmojiClickListener(new
                        OnEmojiClickListener() {
                            @Override
                            public void onEmojiClick(Emojicon v) {
                                String facePath = sendFaceMsg(v);
                                sendMessage(facePath, 1);
                            }

                            @Override
                            public void onDeleteButtonClick(View v) {

                            }
                        });
    }

    /**
     * Adds an optimistic row for a text (type 0) or face (type 1) message, records it as pending
     * and hands the network send to the pool. (int)(Math.random() * 100000000) is 0 to 99999999,
     * so n runs from 10000000 to 109999999 before hashing. The server echoes the resulting sign as
     * signParent, which is how getMessage finds this row again. Createdate "-100" stays on the row
     * until UPDATESINGLEMSG copies the server's date onto it.
     */
    private void sendMessage(final String msg, final int type) {
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        TopicInfoRequest request = new TopicInfoRequest();
        request.setSignCurrent(flagStr);
        TopicInfoContent con = new TopicInfoContent();

        if (type == 0) {
            con.setContent_mobile(msg);
        } else {
            con.setImg_src(msg);
            con.setImg_type("1");
        }
        request.setContent_mobile(con);
        request.setSenderid(appContext.getLoginUser().getUserEternalId());
        request.setSendername(appContext.getLoginUser().getUserShowName());
        request.setCreatedate("-100");
        request.setMsgType("1");
        request.setReceivername(receiveName);
        request.setReceiverid(receiveId);
        // The index is taken right after the add, so at that moment it points at this new last
        // row.
        mDataArrays.add(request);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
        final HashMap<String, Integer> map = new HashMap<String, Integer>();
        final int index = mDataArrays.size() - 1;
        map.put(flagStr, index);
        msgArrays.add(map);
        // After 20000 ms, a map still present in msgArrays means no reply was handled, so the row
        // is flagged as timed out and redrawn. The adapter's sendTimeout callback then runs
        // MsgRunnable for it. The Handler uses the looper of the calling thread, which is the UI
        // thread for the send button and emoji taps.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (msgArrays.contains(map)) {
                    mDataArrays.get(index).setIsTimeout(1);
                    myHandler.sendEmptyMessage(UPDATE_CHATMSG_SEND_TIMEOUT);
                }
            }
        }, 20000);

        // The row and the timeout check are set up before the request goes out, so even a fast
        // reply finds its msgArrays entry.
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                sendMsg(msg, flagStr, type);
            }
        });
    }

    /**
     * Maps an emoji code to a server face path: the brackets are stripped, ".gif" is added, and a
     * folder is picked from the first letter. For a code "[c1]" the result is
     * "/ChatRoom/images/baiduface/" + "/babycat/" + "c1.gif". A first letter other than c, b, i,
     * w, t or y leaves the folder part empty.
     */
    private String sendFaceMsg(Emojicon v) {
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
     * Creates the list and the adapter and implements the adapter's callbacks for copy, resend,
     * file taps, user menus, web-view touches and image preview. Each callback casts the entity to
     * TopicInfoRequest, the only row type this screen puts in the list.
     */
    private void initAdapter() {
        mDataArrays = new ArrayList<TopicInfoRequest>();
        mAdapter = new ChatMsgAdapter(TopicQuestActivity.this, mDataArrays, 19);

        // The layout manager is kept in recyclerViewManger, which every scroll and visible-range
        // lookup in this class uses.
        mListView.setLayoutManager(recyclerViewManger = new LinearLayoutManager(this));
        mListView.setAdapter(mAdapter);
        mAdapter.setCallbackFrom(new ChatMsgAdapter.CallBack() {

            @Override
            public void clickLong(View v, BaseZZChatMsg entity) {
                // A long press offers copying on every row except those whose img_type is "1", the
                // value buildMsgBean gives to faces.
                TopicInfoContent msgInfo = ((TopicInfoRequest) entity)
                        .getContent_mobile();
                if (!msgInfo.getImg_type().equals("1")) {
                    showCopyDialog(v, (TopicInfoRequest) entity);
                }
            }

            // A resend of a timed-out row runs on the pool; position is the adapter position that
            // ChatMsgAdapter reports for the tapped row.
            @Override
            public void sendTimeout(View v, BaseZZChatMsg data, int position) {
                MsgRunnable msgRunnable = new MsgRunnable(
                        (TopicInfoRequest) data, position);
                cachedThreadPool.execute(msgRunnable);
            }

            // The user's own rows with fileStatus 7 (upload failed) get the re-upload dialog. Any
            // other tap goes to downloadFile, which ignores rows in states 1, 2, 5 and 8.
            @Override
            public void onClick(BaseZZChatMsg entity) {
                if (entity.getSenderid()
                        .equals(AppContext.appContext.getLoginUser()
                                .getUserEternalId())
                        && entity.getFileStatus() == 7) {
                    uploadFileShowDialog((TopicInfoRequest) entity);
                } else {
                    downloadFile((TopicInfoRequest) entity);// 单击文件下载
                }
            }

            @Override
            public void selectUser(View v, BaseZZChatMsg entity) {
            }

            // Avatar or name taps open the user menu, using a UserInfo built from the row's sender
            // id, name and avatar.
            @Override
            public void showUserMenu(View v, BaseZZChatMsg entity) {
                UserInfo user = new UserInfo();
                user.setHeadicon(entity.getHeadicon());
                user.setUid(entity.getSenderid());
                user.setUsername(entity.getSendername());
                showCopyDialog(user, 1);
            }

            @Override
            public void showEveryMenu(View v, BaseZZChatMsg entity) {
            }

            // While a finger is down on an embedded web view, the list may not intercept the
            // gesture and pull-to-refresh is disabled, so the web view keeps its scroll gesture.
            // Both are restored on ACTION_UP or ACTION_CANCEL.
            @Override
            public void touchWebview(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mListView.requestDisallowInterceptTouchEvent(false);// 2.恢复允许拦截
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    mListView.requestDisallowInterceptTouchEvent(true);// 1.设置RecyclerViewr不允许拦截
                    swipeRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void showImage(View v, BaseZZChatMsg entity, String imgPath) {
                new ImagePreviewUtil(
                        TopicQuestActivity.this, false,
                        new ImagePreviewUtil.Callback() {

                            // After the preview resolves imgSrc to a local path, the first row
                            // with that img_src has both image fields pointed at the local file.
                            // The adapter is set again to rebind all rows, then the saved first
                            // visible position and its child's top offset put the scroll back
                            // where it was.
                            @Override
                            public void onSuccess(final String path, final String imgSrc) {
                                for (final TopicInfoRequest respon : mDataArrays) {
                                    if (imgSrc.equals(respon.getContent_mobile().getImg_src())) {
                                        respon.getContent_mobile().setImg_src(
                                                path);
                                        respon.getContent_mobile().setImg_thumbsrc(
                                                path);

                                        int y = 0;
                                        int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
                                        if (mListView.getChildAt(0) != null) {
                                            View view = mListView.getChildAt(0);
                                            y = view.getTop();
                                        }

                                        mListView.setAdapter(mAdapter);
                                        mAdapter.notifyDataSetChanged();
                                        recyclerViewManger
                                                .scrollToPositionWithOffset(firstVisiblePos, y);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void reSendPic(String imgSrc,
                                                  String message) {

                            }
                        }).showPreview(entity, imgPath);
            }
        });
    }

    /**
     * Shows a one-item copy dialog that copies the text of the long-pressed view, which must be a
     * TextView for the cast to succeed. For rows whose msgType is not "1", the dialog is cancelled
     * right after it is shown, so only rows of msgType "1" can be copied.
     */
    protected void showCopyDialog(final View v, TopicInfoRequest entity) {
        final AlertDialog dlg = new AlertDialog.Builder(TopicQuestActivity.this)
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation); // 设置窗口弹出动画
        window.setContentView(R.layout.alertdialog);
        TextView tv_paizhao = (TextView) window.findViewById(R.id.tv_content1);
        tv_paizhao.setVisibility(View.VISIBLE);
        tv_paizhao.setText("复制");

        tv_paizhao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clip.setText(((TextView) v).getText().toString()); // 复制
                dlg.cancel();
            }
        });
        if (!entity.getMsgType().equals("1")) {
            dlg.cancel();
        }
    }

    /**
     * Builds the user menu in the shared alertdialog layout. Three facts choose which rows are
     * visible and what they say: whether the first character of the other user's uid is an ASCII
     * letter (m), whether that holds for the logged-in user's id (m1), and whether the uid is the
     * user's own. Listeners are bound per row: the first starts the group picker for adding a
     * friend, the second opens FriendDetailActivity, and the third to fifth start
     * UserActionService with privatechat, askquestion or pay.
     */
    private void showCopyDialog(final UserInfo user, int flag) {
        final AlertDialog dlg = new AlertDialog.Builder(TopicQuestActivity.this)
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation); // 设置窗口弹出动画
        window.setContentView(R.layout.alertdialog);
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        TextView tv_content3 = (TextView) window.findViewById(R.id.tv_content3);
        TextView tv_content4 = (TextView) window.findViewById(R.id.tv_content4);
        TextView tv_content5 = (TextView) window.findViewById(R.id.tv_content5);
        TextView tv_title = (TextView) window.findViewById(R.id.tv_title);

        LinearLayout ll_content2 = (LinearLayout) window
                .findViewById(R.id.ll_content2);
        LinearLayout ll_content3 = (LinearLayout) window
                .findViewById(R.id.ll_content3);
        LinearLayout ll_content4 = (LinearLayout) window
                .findViewById(R.id.ll_content4);
        LinearLayout ll_content5 = (LinearLayout) window
                .findViewById(R.id.ll_content5);
        LinearLayout ll_title = (LinearLayout) window
                .findViewById(R.id.ll_title);

        // substring(0, 1) requires a non-empty uid for both users; for example "a12" matches the
        // pattern and "912" does not.
        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher m = p.matcher(user.getUid().substring(0, 1)); // 对方
        Matcher m1 = p.matcher(appContext.getLoginUser().getUserEternalId()
                .substring(0, 1));// 自己

        ll_title.setVisibility(View.VISIBLE);
        tv_title.setText(user.getUsername());
        // Example of the last branch: an own id "123" and another id "456" both start with a digit
        // and differ, so all five rows are shown.
        if (m1.matches()
                && !user.getUid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {
            ll_content2.setVisibility(View.VISIBLE);
            if (m.matches()) {
                tv_content1.setVisibility(View.GONE);
                tv_content2.setText("私聊");
            } else {
                tv_content1.setText("查看信息");
                tv_content2.setText("私聊");
            }
        } else if (!m1.matches()
                && user.getUid().equalsIgnoreCase(
                appContext.getLoginUser().getUserEternalId())) {// 是自己
            tv_content1.setText("查看信息");
        } else if (m.matches() && !m1.matches()) {
            ll_content2.setVisibility(View.VISIBLE);
            tv_content1.setVisibility(View.GONE);
            tv_content2.setText("私聊");
        } else {
            ll_content2.setVisibility(View.VISIBLE);
            ll_content3.setVisibility(View.VISIBLE);
            ll_content4.setVisibility(View.VISIBLE);
            ll_content5.setVisibility(View.VISIBLE);
            tv_content1.setText("添加好友");
            tv_content2.setText("查看信息");
            tv_content3.setText("私聊");
            tv_content4.setText("提问");
            tv_content5.setText("支付");
        }
        // 添加好友
        tv_content1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // friendId is stored now because addFriend runs later, from onActivityResult, when
                // the picker returns a group in its "result" extra.
                friendId = user.getUid();
                Intent intent = new Intent(TopicQuestActivity.this,
                        MyWheelSelectActivity.class);
                intent.putExtra("flag", "friends");
                startActivityForResult(intent, 108);
                dlg.cancel();
            }
        });
        // 查看个人信息
        tv_content2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent see_info = new Intent(appContext,
                        FriendDetailActivity.class);
                see_info.putExtra("friendId", user.getUid());
                see_info.putExtra("headIconName", user.getHeadicon());
                startActivity(see_info);

                dlg.cancel();
            }
        });
        // 私聊
        tv_content3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TopicQuestActivity.this,
                        UserActionService.class);
                intent.setAction("privatechat");
                intent.putExtra("userid", user.getUid());
                intent.putExtra("username", user.getUsername());
                startService(intent);
                dlg.cancel();
            }
        });
        // 提问
        tv_content4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TopicQuestActivity.this,
                        UserActionService.class);
                intent.setAction("askquestion");
                intent.putExtra("userid", user.getUid());
                intent.putExtra("username", user.getUsername());
                startService(intent);
                dlg.cancel();
            }
        });
        // 支付
        tv_content5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TopicQuestActivity.this,
                        UserActionService.class);
                intent.setAction("pay");
                intent.putExtra("userid", user.getUid());
                intent.putExtra("username", user.getUsername());
                startService(intent);
                dlg.cancel();
            }
        });
    }

    /**
     * Polling runs only while the screen is in the foreground: it starts here and stops in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        keyboardFragment.hideEmojiKeyBoard();
        startChatmsgTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopChatmsgTimer();
    }

    /**
     * Poll timer and task; stopChatmsgTimer nulls both because a cancelled Timer or TimerTask
     * cannot be scheduled again.
     */
    private Timer chatmsgTimer;
    private TimerTask chatmsgTimertask;

    /**
     * Creates whatever is missing and schedules getQuestMsgIntime every 6000 ms after an initial
     * 6000 ms delay. When both objects already exist nothing is scheduled, so a second call
     * without a stop in between adds no second schedule.
     */
    private void startChatmsgTimer() {
        if (chatmsgTimer == null || chatmsgTimertask == null) {
            if (chatmsgTimer == null) {
                chatmsgTimer = new Timer();
            }
            if (chatmsgTimertask == null) {
                chatmsgTimertask = new TimerTask() {

                    @Override
                    public void run() {
                        getQuestMsgIntime();
                    }
                };
            }
            chatmsgTimer.schedule(chatmsgTimertask, 6000, 6000);
        }
    }

    /**
     * Cancelling the timer stops future runs; the task is cancelled and cleared too, so the next
     * start builds fresh objects.
     */
    private void stopChatmsgTimer() {
        if (chatmsgTimer != null) {
            chatmsgTimer.cancel();
            chatmsgTimer = null;
        }
        if (chatmsgTimertask != null) {
            chatmsgTimertask.cancel();
            chatmsgTimertask = null;
        }
    }

    /**
     * Target for UI updates posted from pool threads, timers and getMessage. It is created while
     * the activity is constructed on the main thread, so its cases run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CHATMSG_SEND_TIMEOUT:
                    mAdapter.notifyDataSetChanged();
                    break;
                // Timeout or unavailable client. Any other queued REFRESH is removed, then the
                // active spinner is closed, the loading dialog first and the pull-refresh spinner
                // second, and a toast is shown; the last toast covers actions that had no spinner.
                case REFRESH:
                    this.removeMessages(REFRESH);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        ToastUtil.showShort("加载失败,请检查当前网络后重试");
                    } else if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        ToastUtil.showShort("加载失败,请检查当前网络后重试");
                    } else {
                        ToastUtil.showShort("操作失败,请检查当前网络后重试");
                    }
                    break;
                // Replaces the model with the list in msg.obj and points the adapter at it, so a
                // full load discards the rows already shown.
                case SIFTTYPE:
                    mDataArrays = (List<TopicInfoRequest>) msg.obj;
                    mAdapter.setList(mDataArrays);
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
                    break;
                // Success counterpart of REFRESH. It cancels the pending 7000 ms timeout from a
                // pull refresh, closes the loading dialog after 300 ms and stops the refresh
                // spinner.
                case LOAD_CHATMSG_ONCE:
                    this.removeMessages(REFRESH);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        }, 300);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case updateascCheckbox:
                    // 滚动到最后一条
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
                    break;
                // Applies a send reply. The map is removed from msgArrays first, which keeps the
                // 20-second check from flagging the row. An index below 10000 is a first send and
                // is patched in place. An index of 10000 or more marks a resend from MsgRunnable,
                // so the old row at index minus 10000 is removed and the server copy is appended;
                // a resend of row 3 stores 10003 and removes row 3.
                case UPDATESINGLEMSG:
                    Bundle data = msg.getData();
                    int index = data.getInt("index");
                    TopicInfoRequest msgRespon = (TopicInfoRequest) data
                            .getSerializable("msgRespon");
                    SerializableMap myMap = (SerializableMap) data
                            .getSerializable("myMap");
                    Map<String, Object> map = myMap.getMap();
                    msgArrays.remove(map);
                    if (index < 10000) {
                        mDataArrays.get(index).setCreatedate(
                                msgRespon.getCreatedate());
                        mDataArrays.get(index).setGuid(msgRespon.getGuid());
                        mDataArrays.get(index).setQueueId(
                                msgRespon.getQueueId());
                        mDataArrays.get(index).setChatroomgUid(
                                msgRespon.getChatroomgUid());
                        mDataArrays.get(index).setHeadicon(
                                msgRespon.getHeadicon());
                    } else {
                        mDataArrays.remove(index - 10000);
                        mDataArrays.add(msgRespon);
                    }
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);

                    break;
                // Older messages were already prepended in getMessage. Here the list is taken from
                // the bundle, the adapter is set again, and the view is scrolled so the row that
                // was at the top stays where it was on screen.
                case HISTORY:
                    Bundle data1 = msg.getData();
                    mDataArrays = (List<TopicInfoRequest>) data1
                            .getSerializable("myDatas");
                    int newCursorPosition = data1.getInt("newCursorPosition");
                    int offsetY = data1.getInt("offsetY");
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPositionWithOffset(newCursorPosition, offsetY);
                    break;
                case NONEWSMG:
                    Toast.makeText(TopicQuestActivity.this, "没有更多消息了",
                            Toast.LENGTH_SHORT).show();
                    break;
                // The reply JSON has status and msg fields. On success, UserActionService is
                // started with an empty action and the chosen groupId. In both cases isAddFriend
                // becomes 0, so later replies are not treated as add-friend results, and msg is
                // shown as a toast.
                case ADDFRIEND:
                    String addResult = msg.obj.toString();
                    Log.i("ADDFRIENDREQUEST", "添加好友反馈-------" + addResult);
                    JSONObject obj = JSON.parseObject(addResult);
                    boolean b = obj.getBoolean("status");
                    String msgStr = obj.getString("msg");
                    if (b) {
                        Intent intent = new Intent(TopicQuestActivity.this,
                                UserActionService.class);
                        intent.setAction("");
                        intent.putExtra("groupId", groupId);
                        startService(intent);
                    }
                    isAddFriend = 0;
                    ToastUtil.showShort(msgStr);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes each bus event's transport object to getMessage, which ignores null objects and types
     * other than 4.
     */
    @Override
    public void onEventMainThread(MessageEvent msg) {
        getMessage(msg.getObject());
    }

    /**
     * Pull-to-refresh. With no rows, or a first row that has no guid, the whole topic is reloaded;
     * otherwise older messages are requested. getHistoryMsg pages from the first row's queueId,
     * which is why a usable first row is required before it is called.
     */
    private void refreshContent() {
        if (mDataArrays == null || mDataArrays.size() == 0
                || mDataArrays.get(0) == null
                || mDataArrays.get(0).getGuid() == null
                || mDataArrays.get(0).getGuid().equals("")) {
            getQuestInfo(qsid, qguid, "5");
        } else {
            getHistoryMsg();
        }
    }

    /**
     * Decodes type-4 transport objects as ResponMessage XML and routes them by signParent. Order
     * matters: the full-load reply is checked first, and a remove-topic reply then cuts off
     * everything else. Otherwise the add-friend, history, pending-send, file-confirmation, poll
     * and deletion checks each run against the same reply. Some rows are changed directly here
     * (history prepend, file status, poll append, deletion) and others through myHandler.
     */
    @SuppressWarnings("unchecked")
    public void getMessage(TranObject<String> msg) {
        if (msg != null) {
            if (msg.getType() == 4) {
                String str = msg.getObject();
                ResponMessage message = ResponMessage
                        .parseXml(new ByteArrayInputStream(str.getBytes()));
                if (message != null) {
                    String msgStr = message.getMsgStr();
                    // Full-load reply: data holds a JSON object whose msgVMListForMobile array is
                    // parsed into rows. An empty array leaves the list unchanged but still ends
                    // the loading state through LOAD_CHATMSG_ONCE.
                    if (refreshSign != null
                            && refreshSign
                            .equalsIgnoreCase(message.getSignParent())) {
                        BaseTopic baseTopic = JSON.parseObject(msgStr,
                                BaseTopic.class);
                        JSONObject Infobj = JSON.parseObject(baseTopic.getData());
                        String infoContent = Infobj.getString("msgVMListForMobile");
                        List<TopicInfoContent> contentTemp = JSON.parseArray(infoContent, TopicInfoContent.class);
                        if (contentTemp != null && contentTemp.size() > 0) {
                            Message.obtain(myHandler, SIFTTYPE,
                                    parseMessageInfos(contentTemp)).sendToTarget();
                        }
                        myHandler.sendEmptyMessage(LOAD_CHATMSG_ONCE);
                    }
                    // A reply to remveSelectTopic while the flag is set ends handling here: the
                    // flag is cleared and the else branch, with all the later checks, is skipped.
                    if (signCurrent != null
                            && signCurrent
                            .equalsIgnoreCase(message.getSignParent())
                            && remveselecttopic) {
                        remveselecttopic = false;
                    } else {
                        // Requires isAddFriend == 1 (set by addFriend) and the sign saved in
                        // addfriednStr. A non-empty msgStr is required because ADDFRIEND parses it
                        // as JSON.
                        if (msgStr != null && !msgStr.equals("") && isAddFriend == 1 && addfriednStr.equals(message.getSignParent())) {
                            Message.obtain(myHandler, ADDFRIEND, msgStr)
                                    .sendToTarget();
                        }
                        // 历史消息
                        if (historySign != null
                                && historySign
                                .equalsIgnoreCase(message.getSignParent())) {
                            // History reply. count is the size before the prepend, so the old
                            // first visible row's new index is size minus count plus
                            // firstVisiblePos. With 20 rows, 15 older ones added and row 0
                            // visible, that gives 35 - 20 + 0 = 15. An empty reply shows the
                            // no-more-messages toast, and either way loading ends.
                            List<TopicInfoContent> moreMsg = JSON.parseArray(msgStr, TopicInfoContent.class);
                            if (moreMsg != null && moreMsg.size() > 0) {
                                int count = mAdapter.getItemCount();
                                mDataArrays.addAll(0,
                                        parseMessageInfos(moreMsg));
                                int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
                                int newCursorPosition = mDataArrays.size()
                                        - count + firstVisiblePos;
                                int offsetY = getOffsetY(firstVisiblePos,
                                        newCursorPosition);
                                Message mMsg = Message.obtain();
                                mMsg.what = HISTORY;
                                Bundle data = new Bundle();
                                data.putSerializable("myDatas",
                                        (Serializable) mDataArrays);
                                data.putInt("newCursorPosition",
                                        newCursorPosition);
                                data.putInt("offsetY", offsetY);

                                mMsg.setData(data);
                                myHandler.sendMessage(mMsg);
                            } else {
                                myHandler.sendEmptyMessage(NONEWSMG);
                            }
                            myHandler.sendEmptyMessage(LOAD_CHATMSG_ONCE);
                        }
                        // 消息发送队列,发送成功才从队列中删除
                        if (msgArrays != null && msgArrays.size() > 0) {
                            // Iterates a snapshot of msgArrays because UPDATESINGLEMSG removes
                            // entries from it on the handler. Each match posts the stored index,
                            // the parsed reply and the map itself, so the handler removes exactly
                            // that entry.
                            Object[] object = msgArrays.toArray();
                            for (Object anObject : object) {
                                Map<String, Object> map = (HashMap<String, Object>) anObject;
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    String signCurrent = entry.getKey();
                                    if (signCurrent.equals(message.getSignParent())) {
                                        int index = (Integer) entry.getValue();
                                        TopicInfoRequest msgRespon = TopicInfoRequest
                                                .parseXml(msgStr);
                                        msgRespon.setType(message.getType());
                                        msgRespon.setVersion(message.getVersion());
                                        msgRespon.setSignCurrent(message.getSignCurrent());
                                        msgRespon.setSignParent(message.getSignParent());
                                        msgRespon.setMarkCurrent(message.getMarkCurrent());
                                        Message mMsg = Message.obtain();
                                        mMsg.what = UPDATESINGLEMSG;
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
                        // File confirmation. The first row whose sign equals signParent is found,
                        // and only a row with fileStatus 5 (upload finished, waiting for the
                        // server) moves on to 6 with the server's date, guid and queue id copied
                        // onto it. An empty chatroom guid in the reply falls back to qguid. Text
                        // rows match the sign too, but their status is not 5, so the loop stops at
                        // them without changes.
                        if (mDataArrays != null && mDataArrays.size() > 0) {
                            boolean isSendSuccess = false;
                            TopicInfoRequest msgRespon;
                            for (TopicInfoRequest anMDataArrays : mDataArrays) {
                                msgRespon = anMDataArrays;
                                if (msgRespon.getSignCurrent() != null
                                        && !msgRespon.getSignCurrent().isEmpty()
                                        && message.getSignParent() != null
                                        && !message.getSignParent().isEmpty()
                                        && msgRespon
                                        .getSignCurrent()
                                        .equals(message.getSignParent())) {
                                    TopicInfoRequest respon = TopicInfoRequest
                                            .parseXml(message.getMsgStr());
                                    respon.setType(message.getType());
                                    respon.setVersion(message.getVersion());
                                    respon.setSignCurrent(message
                                            .getSignCurrent());
                                    respon.setSignParent(message
                                            .getSignParent());
                                    respon.setMarkCurrent(message
                                            .getMarkCurrent());
                                    if (msgRespon.getFileStatus() == 5) {
                                        msgRespon.setFileStatus(6);// 发送成功
                                        msgRespon.setProgress(100);
                                        msgRespon.setCreatedate(respon
                                                .getCreatedate());
                                        msgRespon.setGuid(respon.getGuid());
                                        msgRespon.setQueueId(respon
                                                .getQueueId());
                                        String chatroomid = respon
                                                .getChatroomgUid();
                                        if (chatroomid == null
                                                || chatroomid.isEmpty()) {
                                            msgRespon.setChatroomgUid(qguid);
                                        } else {
                                            msgRespon.setChatroomgUid(chatroomid);
                                        }
                                        updateSingleRowBySignCurrent(message
                                                .getSignParent());

                                        isSendSuccess = true;

                                        // 本地存贮
                                        if ("7".equals(msgRespon.getMsgType())) {
                                            // Sent images are saved with their local path, so that
                                            // buildMsgBean can show the local file instead of the
                                            // server copy when this image is loaded again.
                                            String sid = msgRespon
                                                    .getContent_mobile().getImg_sid();
                                            String src = msgRespon
                                                    .getContent_mobile().getImg_src();
                                            AttachmentBean attachmentBean = buildAttachmentBean(sid, src);
                                            try {
                                                AppContext.myDbUtils
                                                        .save(attachmentBean);
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        break;
                                    }
                                }

                            }
                            // 检测如果还有待发送的文件 ,继续发送
                            if (isSendSuccess) {
                                // Once a file is confirmed, the first row still queued with status
                                // 8 (image type "7" or file type "2") is uploaded next, which
                                // keeps uploads one at a time in list order.
                                for (TopicInfoRequest msgRespon1 : mDataArrays) {
                                    String msgType = msgRespon1.getMsgType();
                                    int fileStatus = msgRespon1.getFileStatus();
                                    if (fileStatus == 8 && ("7".equals(msgType) || "2".equals(msgType))) {
                                        String src = "";
                                        if ("7".equals(msgType)) {
                                            src = msgRespon1.getContent_mobile().getImg_src();
                                        } else if ("2".equals(msgType)) {
                                            src = msgRespon1.getContent_mobile().getFile_src();
                                        }
                                        String receiverid = msgRespon1.getReceiverid();
                                        String receivername = msgRespon1.getReceivername();
                                        String signCurrent = msgRespon1.getSignCurrent();
                                        uploadFile(src, signCurrent, receiverid, receivername);
                                        break;
                                    }
                                }
                            }
                        }
                        // Poll reply: taqms holds a JSON object whose topicmsgs array lists new
                        // messages. They are appended, and the same list is posted as SIFTTYPE to
                        // redraw and scroll to the end.
                        if (xinSignCurrent != null
                                && xinSignCurrent
                                .equalsIgnoreCase(message.getSignParent())) {
                            TopicParseMsgInfo topicParseMsgBean = JSON.parseObject(msgStr, TopicParseMsgInfo.class);
                            // A poll reply without taqms adds nothing.
                            if (topicParseMsgBean.getTaqms() != null) {
                                List<TopicInfoContent> topiclist = JSON.parseArray(JSON.parseObject(topicParseMsgBean.getTaqms(),
                                        TopicAndQuestionMaxId.class).getTopicmsgs(), TopicInfoContent.class);
                                if (topiclist != null && topiclist.size() > 0) {
                                    mDataArrays.addAll(parseMessageInfos(topiclist));
                                    Message.obtain(myHandler, SIFTTYPE, mDataArrays).sendToTarget();
                                }
                            }
                        }
                        // Replies whose text contains "civml" are passed to deleteMsg, which reads
                        // delete commands from them.
                        if (message.getMsgStr() != null
                                && message.getMsgStr().contains("civml")) {
                            deleteMsg(message.getMsgStr());
                        }
                    }
                }

            }
        }
    }

    /**
     * Removes the rows named by delete commands. civml is a JSON array; for entries whose
     * commandtype is 13, 14 or 15, the guid in the remark JSON selects the rows to drop. They are
     * collected first and removed afterwards, so the list is not changed while it is being
     * indexed. A civml of five characters or fewer is ignored, and the adapter is then not
     * refreshed.
     */
    private void deleteMsg(String msg) {
        ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msg, ChatParseMsgInfo.class);
        String civml = chatParseMsgBean.getCivml();
        if (civml != null && civml.length() > 5 && !civml.isEmpty()) {
            List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml, TopicQuestConfirmAndCancel.class);
            for (TopicQuestConfirmAndCancel tqcac : quest) {
                if (tqcac.getCommandtype().equals("13")
                        || tqcac.getCommandtype().equals("15")
                        || tqcac.getCommandtype().equals("14")) {
                    String remarkStr = tqcac.getRemark();
                    if (remarkStr != null && !remarkStr.isEmpty()) {
                        Remark remark = JSONObject.parseObject(remarkStr, Remark.class);
                        if (remark.getGuid() != null) {
                            List<TopicInfoRequest> deleteItems = new ArrayList<>();
                            for (int i = 0; i < mDataArrays.size(); i++) {
                                if (remark.getGuid().equals(mDataArrays.get(i).getGuid())) {
                                    deleteItems.add(mDataArrays.get(i));
                                }
                            }
                            mDataArrays.removeAll(deleteItems);
                        }
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 解析各种类型的消息TopicInfoContent，并转换成TopicInfoRequest
     *
     * @param infos 服务器返回的消息
     * @return 转换后的消息列表
     */
    private List<TopicInfoRequest> parseMessageInfos(List<TopicInfoContent> infos) {
        // Each server message's content_mobile XML is split into typed segments, and each segment
        // becomes its own row, except that consecutive text segments are joined. For segments text
        // "a", text "b", image: k=0 stores "a", k=1 sees that the next segment is not text and
        // emits "ab", and k=2 emits the image row, giving two rows. Segment types outside 0 to 9
        // produce no row.
        LogUtil.i("TopicQuest RECEIVE NEW MSG");
        List<TopicInfoRequest> results = new ArrayList<TopicInfoRequest>();
        for (TopicInfoContent info : infos) {
            String mobleStr = info.getContent_mobile();
            LogUtil.v("TopicQuest RECEIVE MSG： " + info.toString());

            // Messages with null or empty content_mobile are skipped and produce no row.
            if (mobleStr != null && !mobleStr.isEmpty()) {
                RecZZChatMsgBean msgBean = RecZZChatMsgBean
                        .parseXmlStrPull(mobleStr);
                List<RecZZChatMsgBean.TypeBean> list = msgBean.getContentList();
                // 同类型的文本合并
                int textType = 0;// 相邻的两条文本消息都解析后合并一条数据
                // Starts empty and is set to null after each emitted text; both states count as no
                // text pending.
                String textString = "";
                int size = list.size();
                for (int k = 0; k < size; k++) {
                    RecZZChatMsgBean.TypeBean mtype = list.get(k);
                    switch (mtype.getType()) {
                        case 0:// 文本信息 有可能是表情
                            RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;
                            // 下一条数据不是文本时，本条就是本次合并文本的终点；否则继续拼接相邻文本
                            if (k + 1 < size && list.get(k + 1).getType() != textType) {
                                textString = (textString == null ? "" : textString) + text.text;// 所有的文本合并一个显示
                                TopicInfoRequest respon = buildMsgBean(info,
                                        textString, 0);
                                results.add(respon);
                                textString = null;
                            } else {/* 这里是拼接相邻的文本消息 */
                                if (textString == null) {
                                    textString = text.text;
                                } else {
                                    textString += text.text;
                                }
                                if (k == size - 1) {// 终点消息内容
                                    TopicInfoRequest respon = buildMsgBean(
                                            info, textString, 0);
                                    results.add(respon);
                                }
                            }

                            break;
                        case 1:// 图片 or 表情
                        case 2:// 文件
                        case 3:// 网址
                        case 4:// 分享电子书
                        case 5:// 商城
                        case 6:// 博客
                        case 7:// 回复
                        case 8:// 消息
                        case 9:// 话题
                            // Each non-text segment becomes its own row; buildMsgBean picks its
                            // msgType and fields from the segment type.
                            results.add(buildMsgBean(info, mtype, mtype.getType()));
                            break;
                        default:
                            break;
                    }
                }

            }
        }
        return results;
    }

    /**
     * 转换器，将解析出的各类型内容与TopicInfoContent组装成TopicInfoRequest
     *
     * @param info   数据原生类型
     * @param object 解析出的内容
     * @param type   类型 0文本 1图片 2文件 3网址 4分享 5商城 6博客 7回复 8消息 9话题
     * @return 组装后的消息
     */
    private TopicInfoRequest buildMsgBean(TopicInfoContent info, Object object, int type) {
        // msgType defaults to the server's type and is overridden per segment: text "1", face "1",
        // image "7", file "2", url "4", share "10", store "11", blog "12", quote "13", zzmessage
        // "14", topic "15". The sender, receiver, queue id, date, guid, chatroom and avatar fields
        // are then copied from info for every segment type.
        TopicInfoRequest respon = new TopicInfoRequest();

        TopicInfoContent bean = new TopicInfoContent();
        String msgType = info.getType();
        switch (type) {
            case 0:
                msgType = "1";
                String text = (String) object;
                // Escaped ampersands are restored, so a text "A &amp; B" shows as "A & B".
                bean.setContent_mobile(text.replace("&amp;", "&"));
                break;
            case 1:// 图片 or 表情
                RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) object;
                String imgSrc = image.img_src;
                // Faces keep only the file name, wrapped as ['name']: "/x/y/c1.gif" becomes
                // "['c1.gif']".
                if (image.img_type.equals("1")) {
                    msgType = "1";
                    int index = imgSrc.lastIndexOf("/");
                    imgSrc = imgSrc.substring(index + 1);
                    imgSrc = "['" + imgSrc + "']";
                    bean.setContent_mobile(imgSrc);
                    bean.setImg_type("1");// 表情
                } else if (imgSrc != null && !imgSrc.isEmpty()) {
                    msgType = "7";
                    // The sid is the text between "sid=" and "&mode", or up to the end when there
                    // is no "&mode": "act=getimg&sid=ABC&mode=7" gives "ABC".
                    int start = imgSrc.indexOf("sid=") + 4;
                    int end = imgSrc.indexOf("&mode");
                    String sid;
                    if (end != -1) {
                        sid = imgSrc.substring(start, end);
                    } else {
                        sid = imgSrc.substring(start);
                    }
                    if (!sid.isEmpty()) {
                        // A stored attachment with this sid whose native file still exists takes
                        // priority over the server URLs. Without such a record, the server's image
                        // fields are used. On a database error the bean keeps no image fields.
                        try {
                            List<AttachmentBean> beans = AppContext.myDbUtils
                                    .findAll(Selector.from(
                                            AttachmentBean.class).where("sid",
                                            "=", sid));
                            boolean isExist = false;
                            String src = "";
                            AttachmentBean targetAttachmentBean = new AttachmentBean();
                            if (beans != null && beans.size() > 0) {
                                for (AttachmentBean attachmentBean : beans) {
                                    if (attachmentBean.getNativepath() != null && !attachmentBean.getNativepath().isEmpty()) {
                                        src = attachmentBean.getNativepath();
                                        if (FileUtil.isFileExist(src)) {
                                            isExist = true;
                                            targetAttachmentBean = attachmentBean;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isExist && src != null && !src.isEmpty()) {
                                bean.setImg_src(src);
                                bean.setImg_thumbsrc(src);

                                bean.setImg_sid(targetAttachmentBean.getSid());
                                bean.setImg_width(targetAttachmentBean
                                        .getWidth());
                                bean.setImg_height(targetAttachmentBean
                                        .getHeight());
                                bean.setImg_md5(targetAttachmentBean.getMd5());
                                bean.setImg_type(targetAttachmentBean
                                        .getType());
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

                break;
            case 2:
                msgType = "2";
                RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;
                // Only the last path segment of the server's file name is used, both as the shown
                // name and for the download-folder check.
                String localName = toLocalFileName(file.file_name);
                bean.setFile(localName);
                bean.setFile_ico(FileUtil.getFileIco(file.file_type));
                bean.setFile_length(file.file_length);
                bean.setFile_sid(file.file_sid);
                bean.setFile_src(file.file_src);
                bean.setFile_type(file.file_type);
                // The user's own files count as sent (6). Someone else's file counts as downloaded
                // (3) when a file of that name already exists in the download folder; otherwise
                // the row keeps the status it was created with.
                if (info.getSenderid().equals(
                        appContext.getLoginUser().getUserEternalId())) {
                    respon.setFileStatus(6);
                } else {
                    boolean result = checkFileExists(localName);
                    if (result) {
                        respon.setFileStatus(3);
                    }
                }
                break;
            case 3:
                msgType = "4";
                RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) object;
                bean.setUrl(url.url);
                bean.setUrl_src(url.url_src);
                break;
            case 4:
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
                msgType = "13";
                RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote) object;
                bean.setChatroomguid_quote(quote.chatroomguid);
                bean.setMsgguid(quote.msgguid);
                bean.setContent_quote(quote.content);
                bean.setChaptercontent_quote(quote.chaptercontent);
                bean.setTitle_quote(quote.title);
                break;
            case 8:
                msgType = "14";
                RecZZChatMsgBean.ZZMessage zZMessage = (RecZZChatMsgBean.ZZMessage) object;
                bean.setType_zzmessage(zZMessage.type);
                bean.setChaptercontent_zzmessage(zZMessage.chaptercontent);
                bean.setLastmsgguid_zzmessage(zZMessage.lastmsgguid);
                bean.setUsername_zzmessage(zZMessage.username);
                bean.setChatroomguid_zzmessage(zZMessage.chatroomguid);
                bean.setChatroomname_zzmessage(zZMessage.chatroomname);
                break;
            case 9:
                msgType = "15";
                RecZZChatMsgBean.Topic topic = (RecZZChatMsgBean.Topic) object;
                bean.setCreatedate_topic(topic.create_date);
                bean.setCreatename_topic(topic.create_name);
                bean.setGuid_topic(topic.guid);
                bean.setResourcename_topic(topic.resourcename);
                bean.setRewardscore_topic(topic.rewardscore);
                bean.setChaptercontent_topic(topic.chaptercontent);
                break;
        }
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

    /**
     * 取文件名的最后一段，本地保存时只使用文件名本身
     */
    private static String toLocalFileName(String name) {
        // For example "docs/a.pdf" becomes "a.pdf", and null is returned unchanged.
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Sign of the last add-friend request; getMessage treats a reply as the add-friend result only
     * when its signParent equals this value and isAddFriend is 1.
     */
    private String addfriednStr = "";

    /**
     * Sends the request to add friendId to groupId, both set earlier by the user menu and
     * onActivityResult. isAddFriend is set to 1 before sending, so the reply can be recognised.
     * When the client is not started nothing happens and the flag is left as it was.
     */
    public void addFriend() {
        if (appContext.isClientStart()) {
            isAddFriend = 1;
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                AddFriendBean msg = new AddFriendBean();
                msg.setType("3");
                msg.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 100000000);
                msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
                addfriednStr = msg.getSignCurrent();
                msg.setSignParent("");
                msg.setMarkCurrent("ZZCHAT0001");
                msg.setPageid(AppContext.pageId);
                msg.setFuid(appContext.getLoginUser().getUserEternalId());
                msg.setDevicetype("3");
                msg.setAct("addfriend");
                msg.setGroupsid(groupId);
                msg.setUserid(friendId);

                String str = msg.writeAddFriendXml(msg);
                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }

    }

    /**
     * Rebuilds the addtopicmsg request for an existing row and reuses the row's own sign, so the
     * reply matches the msgArrays entry that MsgRunnable rewrote. An empty receiver id is sent as
     * "0" and an empty name as the fixed name in the code. A row with text content is resent as
     * text; otherwise its img_src is resent as a face.
     */
    private void reSend(TopicInfoRequest data) {
        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                RequestMessage message = new RequestMessage();
                message.setType("3");
                message.setVersion("150508");

                message.setSignCurrent(data.getSignCurrent());
                message.setSignParent("");
                message.setMarkCurrent("ZZCHAT0001");
                message.setPageId(AppContext.pageId);
                message.setfUid(appContext.getLoginUser().getUserEternalId());
                message.setAct("addtopicmsg");
                message.setDeviceType("3");
                message.setMsgType("5");
                message.setChatroomGuid(qguid);
                message.setSid(qsid);
                message.setuName(appContext.getLoginUser().getUserShowName());

                TopicInfoContent chatBean = data.getContent_mobile();
                if (!(data.getReceivername() == null || "".equals(data
                        .getReceivername()))) {
                    message.setReceiverName(data.getReceivername());
                } else {
                    message.setReceiverName("所有人");
                }
                if (data.getReceiverid() != null
                        && !"".equals(data.getReceiverid())) {
                    message.setReceiverId(data.getReceiverid());
                } else {
                    message.setReceiverId("0");
                }
                if (chatBean.getContent_mobile() != null) {
                    message.setContent(msgContent(chatBean.getContent_mobile(), data.getSignCurrent(), 0));
                } else {
                    message.setContent(msgContent(chatBean.getImg_src(), data.getSignCurrent(), 1));
                }
                // The escaped slashes that the XML writer produces ("\/") are turned back into
                // plain "/" before encryption.
                String str = RequestMessage.writeXmlStr(message).replace(
                        "\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }

    }

    /**
     * Central click handler for the bottom bar and the header. The face and plus buttons each
     * close the other panel and the soft keyboard, so only one input surface is open at a time.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_face:
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if (!keyboardFragment.isShow()) {
                    keyboardFragment.showEmojiKeyBoard();
                    InputMethodManager manager1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    manager1.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    keyboardFragment.hideEmojiKeyBoard();
                }
                break;
            case R.id.bt_add:
                // 隐藏其他键盘
                if (keyboardFragment.isShow()) {
                    keyboardFragment.hideEmojiKeyBoard();
                }

                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                } else {
                    mLlAffix.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.et_msg:
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;
            // The text is trimmed and filtered by EmojiFilter before the empty check, so input
            // made only of spaces or filtered characters is rejected; the field is cleared in
            // either case.
            case R.id.bt_send:
                String msg = etMessageContent.getText().toString().trim();
                msg = EmojiFilter.filterEmoji(msg);
                etMessageContent.setText("");
                if (msg.length() <= 0) {
                    ToastUtil.showShort("请输入要发送的消息");
                    return;
                }
                sendMessage(msg, 0);
                break;
            case R.id.tv_chatmain_affix_take_picture:
                startTakePhoto();

                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chatmain_affix_album:
                // 图库，相册
                startImagePick();

                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chatmain_affix_file:
                // 上传文件
                showFileChooser();
                break;
            case R.id.back_home:
                finish();
                break;
            case R.id.rightButton:
                deleteHistoryInfo();
                break;
        }
    }

    /**
     * Clears all rows and pending sends on this device only; no request is sent to the server. It
     * is refused while an upload runs, because the upload callbacks look up their rows in
     * mDataArrays by sign.
     */
    private void deleteHistoryInfo() {
        if (!isUploading) {
            mDataArrays.clear();
            msgArrays.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "上传中无法清空消息", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Field names do not drive behaviour here: onClick switches on view ids, so each affix
     * TextView triggers the action of its own id.
     */
    private void findViewById() {
        etMessageContent = (EditText) findViewById(R.id.et_msg);
        btAdd = (ImageButton) findViewById(R.id.bt_add);
        btSendMessage = (Button) findViewById(R.id.bt_send);

        mListView = (RecyclerView) findViewById(R.id.lv_msgwindow);

        backHome = (Button) findViewById(R.id.back_home);
        backHome.setVisibility(View.VISIBLE);
        // The right header button is labelled and used as the clear-messages action handled by
        // deleteHistoryInfo.
        morebutton = (Button) findViewById(R.id.rightButton);
        morebutton.setVisibility(View.VISIBLE);
        morebutton.setText("清空消息");

        // 加号底部额外操作
        mLlAffix = (LinearLayout) findViewById(R.id.ll_chatmain_affix);

        tvChooseImageAlbum = (TextView) mLlAffix
                .findViewById(R.id.tv_chatmain_affix_take_picture);
        tvTakeCameraPicture = (TextView) mLlAffix
                .findViewById(R.id.tv_chatmain_affix_album);
        tvTakeUploadFile = (TextView) mLlAffix
                .findViewById(R.id.tv_chatmain_affix_file);

        headView = (LinearLayout) findViewById(R.id.head_view);
        headView.setVisibility(View.VISIBLE);

        title = (TextView) headView.findViewById(R.id.head_text_title);


        imageFace = (ImageView) findViewById(R.id.image_face);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.single_chat_swipe_refresh_layout);
    }

    /**
     * Sends all taps on these views to this activity's onClick.
     */
    private void setOnlistener() {
        // 返回
        backHome.setOnClickListener(this);
        // 开启加号键盘布局下方选项卡中的功能
        tvChooseImageAlbum.setOnClickListener(this);
        tvTakeCameraPicture.setOnClickListener(this);
        tvTakeUploadFile.setOnClickListener(this);

        // 文字消息
        etMessageContent.setOnClickListener(this);
        // 加号，显示附加功能布局
        btAdd.setOnClickListener(this);


        // 发送文本消息
        btSendMessage.setOnClickListener(this);

        // 表情键盘
        imageFace.setOnClickListener(this);
        // 清空消息
        morebutton.setOnClickListener(this);

        // 设置刷新时动画的颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
        // A pull refresh schedules REFRESH in 7000 ms as a timeout; LOAD_CHATMSG_ONCE removes it
        // if a reply arrives first.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                myHandler.sendEmptyMessageDelayed(REFRESH, 7000);
                refreshContent();

            }
        });
    }

    /**
     * A "result" extra is checked for any request and result code; it is taken as the group chosen
     * for adding friendId and triggers addFriend. After that, camera (1) and gallery (2) results
     * send the image, but only with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent imageReturnIntent) {
        if (imageReturnIntent != null
                && imageReturnIntent.getStringExtra("result") != null) {
            groupId = imageReturnIntent.getStringExtra("result");
            addFriend();
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:// 相机拍照
                    // cameraImagePath was set by startTakePhoto before the camera was started.
                    if (cameraImagePath != null
                            && new File(cameraImagePath).exists()) {
                        sendFileMsg(true, cameraImagePath);
                    } else {
                        Toast.makeText(this, "文件不存在或文件错误",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:// 选择照片
                    // Gallery picks are confirmed in a non-cancelable dialog before anything is
                    // sent.
                    new CustomDia(
                            TopicQuestActivity.this,
                            CustomDia.DiaType.NORMAL)
                            .cancelable(false)
                            .title("发送图片")
                            .contentText("确定要发送吗?")
                            .confirmText("发送")
                            .confirmClick(new CustomDia.BtnCallback() {
                                @Override
                                public void onclick(CustomDia dialog) {
                                    dialog.dismiss();
                                    Uri selectedImage = imageReturnIntent
                                            .getData();
                                    if (selectedImage.toString().contains("file")) {
                                        String path = selectedImage.toString()
                                                .substring(7);
                                        selectedImage = FileUtil.filePathToUri(
                                                TopicQuestActivity.this, path);
                                    }
                                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                                    Cursor cursor = getContentResolver()
                                            .query(selectedImage,
                                                    filePathColumn, null, null,
                                                    null);
                                    // When the media store returns no cursor, nothing is sent and
                                    // no message is shown.
                                    if (cursor != null) {
                                        cursor.moveToFirst();

                                        int columnIndex = cursor
                                                .getColumnIndex(filePathColumn[0]);
                                        String picturePath = cursor
                                                .getString(columnIndex);

                                        cursor.close();
                                        // A path that the media store reports but that is not on
                                        // disk is refused with a toast.
                                        if (!new File(picturePath).exists()) {
                                            ToastUtil
                                                    .showShort("文件不存在或文件错误");
                                        } else {
                                            // cameraImagePath is overwritten because sendFileMsg
                                            // takes an image row's source from that field.
                                            cameraImagePath = picturePath;
                                            sendFileMsg(true, cameraImagePath);
                                        }
                                    }
                                }
                            })
                            .cancelText("取消")
                            .cancelClick(new CustomDia.BtnCallback() {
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
     * Returns the top of the first child plus, when that child shows its time header, the header's
     * height and vertical margins. A top of -40 with a 30-pixel header and 5-pixel margins gives
     * 0. The list must have at least one child, because the header is looked up on it.
     */
    private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
        int y = 0;
        View timeView;
        View firstVisibleItem = null;
        if (mListView.getChildAt(0) != null) {
            firstVisibleItem = mListView.getChildAt(0);
            y = firstVisibleItem.getTop();
        }
        timeView = firstVisibleItem.findViewById(R.id.chat_time);
        if (timeView != null && timeView.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView
                    .getLayoutParams();
            y = y + timeView.getHeight() + param.topMargin + param.bottomMargin;
        }
        return y;
    }

    /**
     * Hides the keyboard attached to the message field, then blocks the calling thread for 80 ms.
     */
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE));

        manager.hideSoftInputFromWindow(etMessageContent.getWindowToken(), 0); // 强制隐藏键盘
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 19 a generic image content chooser is used, and from 19 on a pick from external
     * images. Both return under request code 2, which onActivityResult handles.
     */
    private void startImagePick() {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
        }
    }

    /**
     * Local path of the image about to be sent. It is set by startTakePhoto or by the gallery
     * result and read by sendFileMsg for image rows.
     */
    private String cameraImagePath;

    /**
     * Requires mounted external storage. It creates IMAGE_PATH_SDCARD if needed and asks the
     * camera to write to a timestamped file there, with the result returned under request code 1.
     */
    private void startTakePhoto() {

        String savePath = "";

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = ToolUtils.IMAGE_PATH_SDCARD;
            File savedir = new File(savePath);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
        }

        if (TextUtils.isEmpty(savePath)) {
            ToastUtil
                    .showShort("无法保存照片，请检查SD卡是否挂载");
            return;
        } else {
            // The photo name uses a second-level timestamp. For example,
            // "calnolia_20240101120000.jpg".
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            String fileName = "calnolia_" + timeStamp + ".jpg";
            File out = new File(savePath, fileName);
            Uri uri = Uri.fromFile(out);
            // 打开Camera activity
            cameraImagePath = savePath + fileName;
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // 实现回调
            startActivityForResult(intent, 1);
        }
    }

    /** The body of a Q&A message, as the first send and the resend write it: text (type 0) or a face. */
    private String msgContent(String msg, String flagStr, int type) {
        // The guid field carries the client sign. The ampersand encoding is applied to the
        // finished XML before it is set as the content of the outer request.
        ZZChatMessageBean chatBean = new ZZChatMessageBean();
        chatBean.setVersion("150508");
        chatBean.setType("5");
        chatBean.setSenderid(appContext.getLoginUser()
                .getUserEternalId());
        chatBean.setCreatedate(MyDateUtil
                .getDateFormat());
        chatBean.setChatroomguid(qguid);
        chatBean.setSid(qsid);
        chatBean.setGuid(flagStr);

        if (type == 0) {
            chatBean.setText(msg);
        } else {
            chatBean.setImg_src(msg);
            chatBean.setImg_type("1");
        }
        return StrDecodeAndEncod.encodeAmp(ZZChatMessageBean.writeXmlStr(chatBean));
    }

    /**
     * Runs on a pool thread. It builds an addtopicmsg request with msgType "5" for the question
     * (qguid, qsid) and the receiver, takes the inner body from msgContent, encrypts it and hands
     * it to the shared client. Without a started client or network it posts REFRESH instead, and
     * the optimistic row later times out through its msgArrays entry.
     */
    private void sendMsg(String msg, final String flagStr, final int type) {

        if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<>(3);
                RequestMessage message = new RequestMessage();
                message.setType("3");
                message.setVersion("150508");

                message.setSignCurrent(flagStr);
                message.setSignParent("");
                message.setMarkCurrent("ZZCHAT0001");
                message.setPageId(AppContext.pageId);
                message.setfUid(appContext.getLoginUser().getUserEternalId());
                message.setDeviceType("3");
                message.setChatroomGuid(qguid);
                message.setSid(qsid);
                message.setuName(appContext.getLoginUser()
                        .getUserShowName());

                message.setAct("addtopicmsg");
                message.setMsgType("5");
                // sendid: 接收者的相关信息
                message.setReceiverId(receiveId);
                message.setReceiverName(receiveName);
                message.setContent(msgContent(msg, flagStr, type));

                String str = RequestMessage.writeXmlStr(message).replace(
                        "\\/", "/");

                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3, "ZZCHAT0001", str);

                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        } else {
            myHandler.sendEmptyMessage(REFRESH);
        }
    }

    /**
     * Asks for up to 15 messages older than the first row's queueId. The new sign is stored in
     * historySign before sending, so the reply can be matched. The caller must make sure
     * mDataArrays has a first row, as refreshContent does.
     */
    private void getHistoryMsg() {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(4);
                        TopicInfoRequest msg = new TopicInfoRequest();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        historySign = EncryptUtil.get32MD5Str(
                                String.valueOf(n)).toUpperCase(
                                Locale.CHINESE);
                        msg.setSignCurrent(historySign);
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setAct("gettopichistorymsg");
                        msg.setDevicetype("3");
                        msg.setGuid(qguid);

                        msg.setPagetType("0");

                        msg.setCount("15");
                        // The paging cursor is the queueId of the oldest loaded row, which is at
                        // index 0.
                        msg.setMaxmorminqueueid(mDataArrays.get(0).getQueueId());
                        msg.setSearchkey("");
                        String str = TopicInfoRequest.wirteHosti(msg);

                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                    }
                } else {
                    myHandler.sendEmptyMessage(REFRESH);
                }
            }

        });
    }

    /**
     * Requests the question's messages. The sign is saved in refreshSign, and getMessage turns the
     * reply into a SIFTTYPE that replaces the whole list.
     */
    private void getQuestInfo(final String qsid, final String qguid, final String type) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(3);
                        TopicInfoRequest msg = new TopicInfoRequest();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        msg.setSignCurrent(EncryptUtil.get32MD5Str(
                                String.valueOf(n)).toUpperCase(Locale.CHINESE));
                        refreshSign = msg.getSignCurrent();
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setDevicetype("3");
                        msg.setAct("gettopicmsg");
                        msg.setGuid(qguid);
                        msg.setTopic_sid(qsid);
                        msg.setTopic_type(type);
                        String str = TopicInfoRequest.writeXmlTopicMsg(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                    }
                } else {
                    myHandler.sendEmptyMessage(REFRESH);
                }
            }

        });
    }

    /**
     * Poll sent by the timer. It carries qguid as tqg and the latest private and message sids kept
     * on AppContext. The sign goes into xinSignCurrent, so only the reply to the newest poll is
     * applied; a reply to an older poll no longer matches.
     */
    public void getQuestMsgIntime() {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(3);
                        HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        msg.setSignCurrent(EncryptUtil.get32MD5Str(
                                String.valueOf(n)).toUpperCase(Locale.CHINESE));
                        xinSignCurrent = msg.getSignCurrent();
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setDevicetype("3");
                        msg.setAct("getserverstatuformobile");
                        msg.setTqg(qguid);
                        msg.setPrivateMaxSid(AppContext.SiMaxSid);
                        msg.setFs(AppContext.maxMessageSid);
                        msg.setIgpcs("1");
                        String str = HeartbeatMsgInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                    }
                } else {
                    myHandler.sendEmptyMessage(REFRESH);
                }
            }

        });
    }

    /**
     * Builds the local record for a sent image: the server src and thumbnail paths are derived
     * from the sid (thumbnail mode 7, width 200), and the size comes from the bitmap. When
     * ToolUtils reports -1 for the width, a toast is shown and the record has no native path, so
     * buildMsgBean will not use it.
     */
    public AttachmentBean buildAttachmentBean(String sourceId,
                                              String imageFilePath) {
        AttachmentBean attachmentBean = new AttachmentBean();

        attachmentBean.setSid(sourceId);
        attachmentBean.setSrc("filehandle.aspx?act=getimg&sid="
                + sourceId);
        attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid="
                + sourceId + "&mode=7&width=200");
        int[] result = ToolUtils.getBitmapWidthHeight(imageFilePath);
        // 本地只需要知道相片的宽高
        if (result[0] != -1) {
            attachmentBean.setWidth(String.valueOf(result[0]));
            attachmentBean.setHeight(String.valueOf(result[1]));
            attachmentBean.setMd5("");
            attachmentBean.setType("");
            attachmentBean.setNativepath(imageFilePath);
        } else {
            ToastUtil.showShort("图片文件未找到");
        }
        return attachmentBean;
    }

    /**
     * Resends one timed-out row on a pool thread. It clears the timeout flag and rewrites the
     * row's msgArrays value to position + 10000, so UPDATESINGLEMSG replaces the row instead of
     * patching it. It then starts a new 20-second check and calls reSend.
     */
    class MsgRunnable implements Runnable {
        TopicInfoRequest respon;
        int position;

        public MsgRunnable(TopicInfoRequest respon, int position) {
            this.respon = respon;
            this.position = position;
        }

        @Override
        public void run() {
            // The cleared flag is redrawn through the handler before the resend goes out.
            respon.setIsTimeout(0);
            TopicInfoRequest data = respon;
            myHandler.sendEmptyMessage(UPDATE_CHATMSG_SEND_TIMEOUT);
            HashMap<String, Integer> hashmap = new HashMap<>();
            // The map is found by the row's sign. If none matches, an empty map is used, which
            // msgArrays does not contain, so no timeout is flagged later.
            outer:
            for (HashMap<String, Integer> map : msgArrays) {
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    String signCurrent = entry.getKey();
                    if (signCurrent.equals(data.getSignCurrent())) {
                        entry.setValue(position + 10000);// 修改对应mDataArrays(见
                        // mAdapter.sendTimeout)的值
                        hashmap = map;
                        break outer;
                    }
                }
            }
            final HashMap<String, Integer> hashmap1 = hashmap;
            // The new check sleeps on a pool thread. If the reply arrived in the meantime,
            // UPDATESINGLEMSG has already removed the map and nothing happens.
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (msgArrays.contains(hashmap1)) {
                        mDataArrays.get(position).setIsTimeout(1);
                        myHandler.sendEmptyMessage(UPDATE_CHATMSG_SEND_TIMEOUT);
                    }
                }
            });
            reSend(data);
        }
    }

    /**
     * Leaving the screen tells the server to drop this topic selection and sets result code 0 with
     * topicType 3.
     */
    @Override
    public void finish() {
        super.finish();
        remveSelectTopic();
        Intent intent = new Intent();
        intent.putExtra("topicType", 3);
        setResult(0, intent);
    }


    /**
     * Sets remveselecttopic before sending, so getMessage recognises the reply by signCurrent and
     * consumes it without further handling. When the client is not started, REFRESH is posted
     * instead.
     */
    public void remveSelectTopic() {
        if (appContext.isClientStart()) {
            remveselecttopic = true;
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                TopicInfoRequest request = new TopicInfoRequest();
                request.setType("3");
                request.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 100000000);
                request.setSignCurrent(EncryptUtil.get32MD5Str(
                        String.valueOf(n)).toUpperCase(Locale.CHINESE));
                signCurrent = request.getSignCurrent();
                request.setSignParent("");
                request.setMarkCurrent("ZZCHAT0001");
                request.setPageid(AppContext.pageId);
                request.setFuid(appContext.getLoginUser().getUserEternalId());
                request.setDevicetype("3");
                request.setAct("remveselecttopic");
                request.setGuid(qguid);
                request.setTopic_sid(qsid);
                request.setTopic_type("5");
                String str = TopicInfoRequest.writeXmlTopicMsg(request);
                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        } else {
            myHandler.sendEmptyMessage(REFRESH);
        }
    }

    /**
     * Back first closes the plus panel, then the emoji keyboard, returning false without calling
     * the superclass for that press. Only when neither is shown does the key reach the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLlAffix.isShown()) {
                mLlAffix.setVisibility(View.GONE);
                return handled;
            } else if (keyboardFragment.isShow()) {
                keyboardFragment.hideEmojiKeyBoard();
                return handled;
            }
        }

        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * Single-file picker rooted at external storage. The first selected path is sent as a file row
     * if it exists; otherwise a toast is shown.
     */
    private void showFileChooser() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;// 单选
        properties.selection_type = 0;// 选择文件
        properties.root = new File(Environment
                .getExternalStorageDirectory().getPath());
        properties.error_dir = new File("/mnt");

        FilePickerDialog dialog = new FilePickerDialog(
                this, properties, R.style.FilePickerDialogCustom);
        dialog.setTitle("请选择一个文件");
        dialog.setPositiveBtnName("发送");
        dialog.setNegativeBtnName("取消");
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                String path;
                path = files[0];
                if (path != null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        Toast.makeText(TopicQuestActivity.this, "文件不存在或文件错误",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        sendFileMsg(false, path);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Offers a re-upload for a row whose upload failed (status 7). The row is set back to queued
     * (8) and redrawn, then uploadFile is called with img_src for images or file_src for files. If
     * another upload is running, the row stays queued until the next confirmation or failure
     * starts it.
     */
    private void uploadFileShowDialog(final TopicInfoRequest entity) {
        if (entity.getFileStatus() == 7) {// 重新上传
            final AlertDialog dlg = new AlertDialog.Builder(
                    TopicQuestActivity.this).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation); // 设置窗口弹出动画
            window.setContentView(R.layout.alertdialog);

            TextView tv_content1 = ((TextView) window
                    .findViewById(R.id.tv_content1));
            tv_content1.setText("重新上传");

            tv_content1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        String flagStr = entity.getSignCurrent();

                        setUpFileStatus(flagStr, 8, 0);
                        updateSingleRowBySignCurrent(flagStr);
                        String msgType = entity.getMsgType();
                        String path = "";
                        if ("7".equals(msgType)) {
                            path = entity.getContent_mobile().getImg_src();
                        } else if ("2".equals(msgType)) {
                            path = entity.getContent_mobile().getFile_src();
                        }
                        uploadFile(path, flagStr, entity.getReceiverid(), entity.getReceivername());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(appContext, "操作失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    dlg.cancel();
                }
            });
        }
    }


    /**
     * download file 下载文件 重新下载文件
     */
    private void downloadFile(final TopicInfoRequest entity) {

        // Rows being downloaded (1, 2), uploaded (5) or queued (8) ignore taps. Otherwise the
        // dialog depends on status: 0 offers a download, 3 offers open plus re-download, 4 offers
        // re-download, and 6 offers open plus re-download only when the file exists under
        // FILE_PATH_SDCARD, otherwise a download.
        final int fileStatus = entity.getFileStatus();
        if (fileStatus == 2 || fileStatus == 5 || fileStatus == 1
                || fileStatus == 8) {
            return;
        } else {
            final AlertDialog dlg = new AlertDialog.Builder(
                    TopicQuestActivity.this).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation); // 设置窗口弹出动画
            window.setContentView(R.layout.alertdialog);

            TextView tv_content1 = ((TextView) window
                    .findViewById(R.id.tv_content1));
            TextView tv_content2 = ((TextView) window
                    .findViewById(R.id.tv_content2));
            LinearLayout ll_content2 = (LinearLayout) window
                    .findViewById(R.id.ll_content2);
            switch (fileStatus) {
                case 0:// 下载文件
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
                    String path = ToolUtils.FILE_PATH_SDCARD
                            + entity.getContent_mobile().getFile();
                    if (new File(path).exists()) {
                        tv_content1.setText("打开文件");

                        ll_content2.setVisibility(View.VISIBLE);
                        tv_content2.setText("重新下载");
                    } else {
                        tv_content1.setText("下载文件");
                    }
                    break;
            }
            // Listeners follow the label set above: the open label opens the local file and the
            // second row starts a fresh download; any other label starts a download.
            if (tv_content1.getText().equals("打开文件")) {
                tv_content1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String path = ToolUtils.FILE_PATH_SDCARD
                                + entity.getContent_mobile().getFile();
                        OpenFileUtil.openFile(TopicQuestActivity.this, path);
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

    /**
     * Downloads a file row identified by its file_sid into a new file from
     * ToolUtils.createNewDownloadFile, using HttpUtils. The status goes to 1 on start, 2 with a
     * percentage while loading, 3 at 100 on success, and 4 with progress 0 on failure. Each change
     * is applied to the first row with that sid and redrawn.
     */
    private void startDownloadFile(final TopicInfoRequest entity) {
        String msgId = entity.getGuid();
        final String sid = entity.getContent_mobile().getFile_sid();
        String url = entity.getContent_mobile().getFile_src();
        String fileName = entity.getContent_mobile().getFile();
        // Server entities in the stored path are unescaped after the GET_URL prefix is added:
        // "filehandle.aspx?act=down&amp;sid=9" becomes "filehandle.aspx?act=down&sid=9".
        String urlPath = (UploadFile.GET_URL + url).replace("&amp;", "&")
                .replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&acute;", "'").replace("&lt;", "<");

        final String target = ToolUtils.createNewDownloadFile(fileName);
        // The download is refused with a toast when createNewDownloadFile returns null.
        if (target == null && TextUtils.isEmpty(target)) {
            Toast.makeText(this, "SD卡文件创建失败，无法下载", Toast.LENGTH_SHORT).show();
        } else {
            // The row is marked 1 and redrawn before the request starts, so further taps are
            // ignored by downloadFile.
            setFileStatusBySid(sid, 1, 0);
            updateSingleRowBySid(sid);
            HttpUtils http = new HttpUtils();

            // 发送请求，文件下载地址
            http.download(urlPath, target, new RequestCallBack<File>() {
                @Override
                public void onLoading(long total, long current,
                                      boolean isUploading) {
                    // Percent from bytes: 512 of 2048 gives 0.25 and so progress 25.
                    float f = (float) current / total;
                    int progress = (int) (f * 100);
                    setFileStatusBySid(sid, 2, progress);
                    updateSingleRowBySid(sid);
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    setFileStatusBySid(sid, 3, 100);
                    updateSingleRowBySid(sid);
                }

                @Override
                public void onFailure(HttpException error, String msgStr) {
                    Toast.makeText(TopicQuestActivity.this, msgStr,
                            Toast.LENGTH_SHORT).show();
                    setFileStatusBySid(sid, 4, 0);
                    updateSingleRowBySid(sid);
                }
            });
        }
    }

    /**
     * Adds an outgoing image (msgType "7") or file (msgType "2") row in queued state 8 with a new
     * sign, then asks uploadFile to start it. Image rows take their source from cameraImagePath,
     * which both image callers set to path first. The receiver is "0" with an empty name.
     */
    private void sendFileMsg(boolean isImageType, String path) {
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        TopicInfoRequest msgRespon = new TopicInfoRequest();
        msgRespon.setSignCurrent(flagStr);
        TopicInfoContent ban = new TopicInfoContent();
        if (isImageType) {
            msgRespon.setMsgType("7");// 图片
            ban.setImg_src(cameraImagePath);
            ban.setImg_thumbsrc(cameraImagePath);
        } else {
            msgRespon.setMsgType("2");// 文件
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
        String receiverId = msgRespon.getReceiverid();
        String receiverName = msgRespon.getReceivername();

        msgRespon.setFileStatus(8);
        msgRespon.setProgress(0);

        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFile(path, flagStr, receiverId, receiverName);
    }

    /**
     * One listener shared by all uploads; it finds rows by the sign that UploadUtil passes back.
     */
    private UploadFileListener uploadFileListener = new UploadFileListener();

    /**
     * Receives upload callbacks and moves rows on: progress and success keep status 5, and failure
     * sets 7. Success alone does not mark a row as sent; that waits for the server reply handled
     * in getMessage.
     */
    class UploadFileListener implements UploadUtil.UploadListener {

        @Override
        public void uploadProgress(int progress, String flagStr) {
            setUpFileStatus(flagStr, 5, progress);
            updateSingleRowBySignCurrent(flagStr);
        }

        /**
         * Clears isUploading, then on the pool finds the row by sign and sends the chat message
         * for it. The sid is whatever follows the last "?" in successResult, so "...?9F2" gives
         * "9F2".
         */
        @Override
        public void uploadSuccess(final String successResult, final String flagStr, final String receiverId, final String receiverName) {
            isUploading = false;
            // Progress 100 with status 5 shows the upload as complete while the server
            // confirmation is still awaited.
            setUpFileStatus(flagStr, 5, 100);

            updateSingleRowBySignCurrent(flagStr);
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDataArrays != null && mDataArrays.size() > 0) {
                            for (TopicInfoRequest msgRespon : mDataArrays) {
                                String signCurrent = msgRespon.getSignCurrent();
                                String msgType = msgRespon.getMsgType();
                                int position = successResult.lastIndexOf("?");
                                String sid = successResult.substring(position + 1);
                                BufferedReader bufferedReader = null;
                                if (signCurrent != null
                                        && !signCurrent.isEmpty()
                                        && signCurrent.equals(flagStr)) {
                                    if ("7".equals(msgType)) {
                                        msgRespon.getContent_mobile()
                                                .getImg_src();
                                        int position1 = successResult
                                                .lastIndexOf("?");
                                        String sid1 = successResult
                                                .substring(position1 + 1);

                                        String path = msgRespon.getContent_mobile()
                                                .getImg_src();
                                        StringBuilder result = new StringBuilder();

                                        // Images need thumbnail names before the message is sent.
                                        // The reply from the size-and-thumbnail endpoint has its
                                        // parentheses removed and is parsed as JSON, and the
                                        // message is sent only when both thumbimg and thumbimg200
                                        // are present. Any exception is reported through
                                        // uploadFail.
                                        String thumbimgPath = UploadFile.GET_URL
                                                + "filehandle.aspx?act=getimgsizeandthumbimg&sid="
                                                + sid1;
                                        try {
                                            bufferedReader = new BufferedReader(
                                                    new InputStreamReader(
                                                            FileUtil.getImageStream(thumbimgPath)));
                                            String line;
                                            while ((line = bufferedReader
                                                    .readLine()) != null) {
                                                result.append(line);
                                            }
                                            JSONObject obj = JSONObject
                                                    .parseObject(result
                                                            .toString()
                                                            .replace("(", "")
                                                            .replace(")", ""));
                                            String thumbimg = obj
                                                    .getString("thumbimg");
                                            String thumbimg200 = obj
                                                    .getString("thumbimg200");
                                            if (thumbimg != null
                                                    && thumbimg200 != null) {
                                                sendFileMsgToServer(sid,
                                                        flagStr,
                                                        path,
                                                        receiverId, receiverName, msgType, thumbimg,
                                                        thumbimg200);
                                                return;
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
                                                    return;
                                                }
                                            }
                                        }
                                    } else if ("2".equals(msgType)) {
                                        // path is read before file_src is replaced with the server
                                        // download path, so the message carries the row's previous
                                        // file_src value.
                                        String path = msgRespon
                                                .getContent_mobile()
                                                .getFile_src();
                                        msgRespon.getContent_mobile()
                                                .setFile_src(
                                                        "filehandle.aspx?act=down&amp;sid="
                                                                + sid);
                                        sendFileMsgToServer(sid,
                                                flagStr,
                                                path,
                                                receiverId, receiverName,
                                                msgType, null, null);
                                    }
                                    // Returns after the first matching row; no later row is
                                    // examined.
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Marks the row as failed (7) so its owner can re-upload it, then on a new thread starts
         * the first row still queued with status 8, so one failure does not stall the queue.
         */
        @Override
        public void uploadFail(String failResult, final String flagStr) {
            Log.e("上传失败", "上传失败！" + failResult);
            isUploading = false;
            setUpFileStatus(flagStr, 7, 0);
            updateSingleRowBySignCurrent(flagStr);
            new Thread() {
                @Override
                public void run() {
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        for (TopicInfoRequest msgRespon : mDataArrays) {
                            String msgType = msgRespon.getMsgType();
                            int fileStatus = msgRespon.getFileStatus();
                            if (fileStatus == 8 && ("7".equals(msgType) || "2".equals(msgType))) {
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
     * 发送文件
     */
    private void uploadFile(final String filePath, final String flagStr, final String receiverId, final String receiverName) {
        // Starts an upload on a new thread unless one is already running; in that case the call
        // does nothing and the row keeps its status. Spaces are removed from the file name. The
        // shared UploadUtil is stopped and, after 1500 ms, given the file, sign, receiver and this
        // activity's listener.
        new Thread() {
            @Override
            public void run() {
                if (!isUploading) {
                    isUploading = true;
                    String tFileName = FileUtil.getFileName(filePath)
                            .replace("\\s", "").replace(" ", "").trim();

                    final UploadUtil uploadUtil = UploadUtil.getInstance();
                    // Any upload still running in the shared UploadUtil is stopped before the new
                    // one is set up.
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
     * Sets status and progress on the first row that carries the sign. It does not redraw
     * anything, so callers follow it with updateSingleRowBySignCurrent.
     */
    private void setUpFileStatus(String flagStr, int status, int progress) {
        if (mDataArrays != null && mDataArrays.size() > 0) {
            for (TopicInfoRequest msgRespon : mDataArrays) {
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
     * Sends the addtopicmsg request that announces an uploaded image or file. The client sign is
     * used both as the request sign and as the inner guid, so the server reply matches the row in
     * getMessage. For images, width and height come from the local file and the thumbnail names
     * are attached; for files, path goes into file_src. The date comes from
     * appContext.getProxyDate().
     */
    public void sendFileMsgToServer(String sourceId, String flagStr,
                                    String path, String receiverId, String receiverName, String msyType, String thumbimg, String thumbimg200) {
        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                RequestMessage message = new RequestMessage();
                message.setType("3");
                message.setVersion("150508");
                message.setSignCurrent(flagStr);
                message.setSignParent("");
                message.setMarkCurrent("ZZCHAT0001");
                message.setPageId(AppContext.pageId);
                message.setfUid(appContext.getLoginUser().getUserEternalId());
                message.setAct("addtopicmsg");
                message.setDeviceType("3");
                message.setMsgType("5");
                message.setChatroomGuid(qguid);
                message.setSid(qsid);

                message.setuName(appContext.getLoginUser().getUserShowName());

                ZZChatMessageBean chatBean = new ZZChatMessageBean();
                chatBean.setVersion("150508");
                chatBean.setType("5");
                chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());
                message.setReceiverName(receiverName);
                message.setReceiverId(receiverId);
                chatBean.setCreatedate(appContext.getProxyDate());
                chatBean.setChatroomguid(qguid);
                chatBean.setGuid(flagStr);
                chatBean.setSid(sourceId);

                if ("7".equals(msyType)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without
                    // loading the pixels.
                    BitmapFactory.decodeFile(path, options);
                    chatBean.setImg_width(String.valueOf(options.outWidth));
                    chatBean.setImg_height(String.valueOf(options.outHeight));
                    chatBean.setThumbimg(thumbimg);
                    chatBean.setThumbimg200(thumbimg200);
                } else if ("2".equals(msyType)) {
                    chatBean.setFile_src(path);
                }
                String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
                msgStr = StrDecodeAndEncod.encodeAmp(msgStr);
                message.setContent(msgStr);

                String str = RequestMessage.writeXmlStr(message).replace(
                        "\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }
    }

    /**
     * Redraws the first visible row that carries the sign. Rows off screen are skipped, since they
     * are bound again when scrolled into view. An empty list makes the layout manager return -1
     * positions, and each index error is caught.
     */
    private void updateSingleRowBySignCurrent(String flagStr) {
        if (mListView != null) {
            int start = recyclerViewManger.findFirstVisibleItemPosition();
            int j = recyclerViewManger.findLastVisibleItemPosition();
            for (int i = start; i <= j; i++) {
                try {
                    String guid = mDataArrays.get(i).getSignCurrent();
                    if (flagStr.equals(guid)) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as setUpFileStatus but matched on each row's file_sid; only the first match changes,
     * and nothing is redrawn.
     */
    private void setFileStatusBySid(String sid, int status, int progress) {
        if (mDataArrays != null && mDataArrays.size() > 0) {
            for (TopicInfoRequest msgRespon : mDataArrays) {
                if (msgRespon.getContent_mobile().getFile_sid().equals(sid)) {
                    msgRespon.setFileStatus(status);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }

    /**
     * Sid-based counterpart of updateSingleRowBySignCurrent; rows whose content lookup throws are
     * skipped without logging.
     */
    private void updateSingleRowBySid(String sid) {
        if (mListView != null) {
            int start = recyclerViewManger.findFirstVisibleItemPosition();
            int j = recyclerViewManger.findLastVisibleItemPosition();
            for (int i = start; i <= j; i++) {
                try {
                    String fileSid = mDataArrays.get(i).getContent_mobile().getFile_sid();
                    if (sid.equals(fileSid)) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Looks for the name under FILE_PATH_SDCARD; an empty name counts as missing.
     */
    public boolean checkFileExists(String name) {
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
}
