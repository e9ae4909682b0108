/*
 * Runs one topic chat screen: a header shows the topic's title, reward score, body text, images,
 * shares and attached files, and below it a list of chat rows where the user sends text, faces,
 * photos and files over the shared socket client in AppContext. Each request carries a random
 * upper-case MD5 sign, kept in a field such as firstQidStr, initDataFlag, loadMoreSign,
 * payquestionFlag or addfriednStr, or in a msgArrays entry for a sent row. getMessage routes each
 * server reply by comparing its signParent with those signs. Network work runs on background
 * threads and posts results to mHandler, which rebuilds the lists. onCreate must call findViewById
 * before init, and init reads everyinfo from the intent, which every request needs. Uploads run
 * one at a time: rows wait at file status 8, and each confirmed or failed upload starts the next
 * waiting row.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.text.ClipboardManager;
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
import android.view.View.OnClickListener;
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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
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
import com.calnolia.zzchatroom.adapter.EveryGridViewAdapter;
import com.calnolia.zzchatroom.adapter.EveryHeadFileAdapter;
import com.calnolia.zzchatroom.adapter.TopicEveryChatAdapter;
import com.calnolia.zzchatroom.adapter.TopicEveryShareListAdapter;
import com.calnolia.zzchatroom.bean.AddFriendBean;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.ContentEveryInfo;
import com.calnolia.zzchatroom.bean.ContentMobileInfo;
import com.calnolia.zzchatroom.bean.EveryChatInfo;
import com.calnolia.zzchatroom.bean.EverySendChatInfo;
import com.calnolia.zzchatroom.bean.EverySendHistoryInfo;
import com.calnolia.zzchatroom.bean.EverythingChatInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutResponInfo;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.PayrewardscoretoquestionInfo;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.Remark;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.ImagePreviewUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.OpenFileUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.view.CustomDia;
import com.calnolia.zzchatroom.view.WrapHeightGridView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so that one switch in onClick handles the input bar, the attachment
 * panel, the title bar buttons and the header's file button.
 */
public class EverythingChatActivity extends BaseActivity implements
        OnClickListener {

    private AppContext appContext;//应用Application全局类
    public TopicEveryChatAdapter mAdapter;//Listview聊天适配器
    /**
     * Backing rows of mAdapter. Rows are appended by sends and heartbeats, prepended by history
     * pages, replaced by the first load, and matched later by their sign (signCurrent), their file
     * sid or their guid, depending on which reply or event arrives.
     */
    public List<ZZChatMsgRespon> mDataArrays;//真正的数据
    /**
     * Pending text sends. Each entry is a map with one key, a message's sign, mapped to its row
     * index, or to index + 10000 after a manual resend. A reply with that sign removes the entry
     * through SENDSUCCESS. The 20 second timeout flags the row only while the entry is still
     * present.
     */
    private List<HashMap<String, Integer>> msgArrays = new ArrayList<>();
    /**
     * Sent as the message count of the initial topic-and-messages request in initDataMsg.
     */
    protected static final String HISTORYCOUNT = "10";//历史消息请求条数

    /**
     * 聊天列表相关控件
     */
    private ListView mListView;

    /**
     * 底图相关控件
     */
    private EditText et_msg;//输入框
    private ImageButton image_face, bt_add;//表情按钮,+按钮
    private Button bt_send;//发送文本信息按钮

    /**
     * Sign of the first heartbeat request. The reply with this signParent updates mute and access
     * state, broadcasts the newest queue id and re-enables the input bar.
     */
    private String firstQidStr;
    /**
     * Makes the first SETSELECTIONFROMTOP skip restoring the scroll position. Later ones restore
     * the previous first row unless the user was already at the bottom.
     */
    private boolean isFirstEnter = true;//是否是第一次进入界面

    /**
     * Returns a filtered copy scaled to half width and half height, so a 48 by 48 face bitmap
     * becomes 24 by 24. EVERYMSGREPONSE uses it to fit face images into the header text as
     * ImageSpans.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * 表情键盘,拍照,图片,文件控件
     */
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
    private TextView mIvAffixAlbum;//图片
    private TextView mIvAffixFile;//文件
    private TextView mTvTakPicture;//拍照
    private LinearLayout mLlAffix;//拍照,图片,文件总布局

    /**
     * 自定义ActionBar
     */
    private TextView back, more, title_state, title_text;//返回按钮,更多按钮
    /**
     * Visible while the screen loads. IS_ISEND_FIALSE_NOT_TOTAL hides it after the first heartbeat
     * answers and re-enables More, and the input bar too unless the user is muted.
     */
    private LinearLayout progressbar;//等待

    /**
     * 动态请求接口相关
     */
    private String cameraImagePath;
    /**
     * Sent as the page size of each history request made by getHistoryMsg when the list is pulled
     * down.
     */
    private final String MSGCOUNT = "10";//动态请求历史消息请求条数
    /**
     * Made visible when the first load returns ten or more messages. It is hidden again on
     * NOMOREMSG, when the local list is cleared, and on an activity result with code 22.
     */
    private TextView test_tv;//没有更多数据提示按钮
    /**
     * Pulling it down loads older messages, or reloads the whole topic when the list is empty. A
     * delayed IS_CACHE_TRUE_FROM_CITY message acts as the timeout, and OVERLOADSUCCESS cancels it.
     */
    private SwipeRefreshLayout swipeRefreshLayout;//刷新控件

    /**
     * 请求帮报参数
     */
    private EverythingWithoutInfo everyinfo;//动态实体

    /**
     * 请求帮报相关
     */
    private ExecutorService executorService;//请求服务器线程池

    /**
     * 添加朋友信息
     */
    private String receiverId, receiverName;
    /**
     * Files attached to the topic header. The list is created on the first file part of a header
     * load, and later loads append to it. Tapping a popup row looks up the entry at the same
     * position.
     */
    private List<ZZChatMsgRespon> headFile = null;//帮报文件列表
    /**
     * Built by setHeadFileListView only when headFile has rows. Until then the popup list is shown
     * without an adapter.
     */
    private EveryHeadFileAdapter fileAdapter = null;//帮报文件适配器
    /**
     * Holds the group picked in MyWheelSelectActivity. It is sent with the add-friend request and
     * passed to UserActionService when the server accepts that request.
     */
    private String groupId = "";//添加好友好友组
    /**
     * Sender of the row whose Add Friend item was tapped. addFriend sends it as the user to add.
     */
    private String friendId = "";//添加朋友的ID
    /**
     * Set to 1 while an add-friend request waits for its reply. getMessage forwards a reply
     * matching addfriednStr only while the flag is 1, and ADDFRIENDREQUEST resets it to 0.
     */
    private int isAddFriend = 0;//添加好友成功与否的标志
    /**
     * Sign of the last add-friend request, compared with reply signParent values in getMessage.
     */
    private String addfriednStr = "";//添加好友请求码
    /**
     * The mute state already applied to the input bar. isForbidSpeak toasts and toggles the
     * controls only when the computed state differs from it.
     */
    private boolean isNotSpeak = false;//是否禁言
    /**
     * True while UploadUtil is sending a file. uploadFile does nothing while it is set, and the
     * clear-messages menu refuses to run.
     */
    private boolean isUploading = false;//是否正在上传
    /**
     * 更多标题菜单
     */
    private PopupWindow pop;//popuwindow

    /**
     * 帮阅界面布局相关
     */
    private ListView everyFileList;
    /**
     * Header row inflated from topic_head_item and added to mListView before the adapter. Because
     * of it, list position i shows adapter row i - 1, and the single-row redraw helpers subtract
     * one.
     */
    private View view;
    private WrapHeightGridView gridView;//显示图片
    private TextView every_name;//帮报的名称
    private TextView every_content;//帮报的内容
    private TextView every_score;//帮报的分数
    private TextView every_createTime;//帮报的创建时间
    private TextView every_rewardforusername;//帮报的已悬赏人名称
    private TextView every_reply;//帮报的回复数量
    private TextView every_aa;//该动态是否已悬赏
    private ImageView every_img;//动态的悬赏图标
    /**
     * Hidden until setHeadFileListView finds at least one header file. Tapping it opens the header
     * file popup.
     */
    private TextView appendix;//帮报观看文件的按钮
    private EveryGridViewAdapter gridAdapter;//帮报显示图片适配器
    /**
     * Image parts of the header, shown by gridAdapter. Each EVERYMSGREPONSE clears and refills it,
     * and showPreview swaps in local paths once an image has been downloaded.
     */
    private List<ZZChatMsgRespon> listHead;//帮报头部信息实体类
    /**
     * Lists the header's share parts, message types 10 to 15. Its height is set by hand in
     * EVERYMSGREPONSE when it holds more than one row.
     */
    private ListView shareListView;
    private TopicEveryShareListAdapter shareListAdapter;
    /**
     * Share parts of the header, cleared and refilled with each header load and shown by
     * shareListAdapter.
     */
    private List<ZZChatMsgRespon> listShare;//帮报头部分享信息实体类
    private TextView every_preson;//未被点评人名字
    /**
     * Sign of the last reward-payment request. getMessage treats a reply with this signParent as
     * the payment result.
     */
    private String payquestionFlag;//悬赏的标志
    /**
     * Sign of the last history-page request. It is written on the worker thread just before the
     * request is sent.
     */
    private String loadMoreSign;//加载更对消息标志
    /**
     * Sign of the last topic-and-messages request. The reply with this signParent fills the header
     * and replaces the chat rows.
     */
    private String initDataFlag;//加载数据标志
    /**
     * Used in two ways: it is posted 7 seconds after a pull as the refresh timeout, and it is sent
     * at once whenever a request finds the client stopped or the network down. Its handler drops
     * any pending copy and picks a toast according to whether a refresh is running.
     */
    protected static final int IS_CACHE_TRUE_FROM_CITY = 7;//SwipeRefreshLayout请求网络的Handler标志
    protected static final int SENDSUCCESS = 0;//发送成功后后续处理
    private static final int IS_ISEND_FIALSE_NOT_TOTAL = 3;//是否全部完成，没有全部完成
    private static final int NOMOREMSG = 8;//没有更多消息
    private static final int OVERLOADSUCCESS = 9;//是否完成请求
    private static final int RELOAD = 6;//发送超时事件更改后重新加载数据
    private static final int EVERYMSGREPONSE = 11;//动态请求服务器，返回帮报数据
    private static final int EVERYMESSAGE = 12;//动态请求服务器，返回消息列表
    private static final int NOTIFYDATE = 4;//重新设置适配器
    private static final int SETMSGLIST = 1;//加载更多消息获得后
    private static final int SETSELECTIONFROMTOP = 2;//获得最新消息后刷新东并滚到之前位置
    private static final int ADDFRIENDREQUEST = 22;//申请添加好友请求

    /**
     * Every list and view update posted by the background threads and by getMessage arrives here,
     * chosen by msg.what. Each case reads its own bundle keys or msg.obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {//界面刷新的Handle
        public void handleMessage(android.os.Message msg) {
            int key = msg.what;
            switch (key) {
                case SENDSUCCESS://发送成功后后续处理
                    try {
                        Bundle data = msg.getData();
                        int index = data.getInt("index");
                        ZZChatMsgRespon msgRespon = (ZZChatMsgRespon) data.getSerializable("msgRespon");
                        SerializableMap myMap = (SerializableMap) data.getSerializable("myMap");
                        Map<String, Object> map = myMap.getMap();
                        // The bundle carries the pending map so it can be removed from msgArrays.
                        // Once it is removed, the 20 second timeout no longer marks the row as
                        // failed.
                        msgArrays.remove(map);
                        // The row is found by its sign. Below 10000 the row is still in place, so
                        // only the server date and guid are copied onto it. At 10000 or more the
                        // message was resent: the old row is dropped and the server copy is
                        // appended at the end. For example, a resend of row 3 arrives as 10003,
                        // removes row 3 and adds the reply as the last row.
                        ZZChatMsgRespon row = findRowBySign(map.keySet().iterator().next());
                        if (index < 10000) {
                            if (row != null) {
                                row.setCreatedate(msgRespon.getCreatedate());
                                row.setGuid(msgRespon.getGuid());
                            }
                        } else if (row != null) {
                            mDataArrays.remove(row);
                            mDataArrays.add(msgRespon);
                        }
                        mAdapter.notifyDataSetChanged();
                        // Scrolls to the last row so the confirmed or moved message stays in view.
                        mListView.setSelection(mAdapter.getCount() - 1);
                    } catch (Exception e) {
                        Log.e("自己发送消息异常", "自己发送消息出现异常");
                        e.printStackTrace();
                    }
                    break;
                case SETMSGLIST://加载更多消息获得后
                {
                    Bundle data = msg.getData();
                    List<ZZChatMsgRespon> myDatas = (List<ZZChatMsgRespon>) data.getSerializable("myDatas");
                    // Takes over the list that getMessage has already extended with older messages
                    // at the front. The adapter is set again, then the list jumps so the row that
                    // was at the top keeps its pixel offset.
                    mDataArrays = myDatas;
                    int newCursorPosition = data.getInt("newCursorPosition");
                    int offsetY = data.getInt("offsetY");
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    // Both values come from getMessage. For example, with ten rows before and ten
                    // older ones added, the previous top row moves from list position 1 to 11 and
                    // keeps its offset.
                    mListView.setSelectionFromTop(newCursorPosition, offsetY);
                }
                break;
                case SETSELECTIONFROMTOP://获得最新消息后刷新东并滚到之前位置
                {
                    Bundle data = msg.getData();
                    List<ZZChatMsgRespon> msgRes = (List<ZZChatMsgRespon>) data.getSerializable("msgRes");
                    // Takes over the list that getMessage has already extended with the new
                    // heartbeat messages at the end.
                    mDataArrays = msgRes;
                    int firstVisiblePos = data.getInt("firstVisiblePos");
                    int y = data.getInt("y");
                    boolean isButtom = data.getBoolean("isButtom");
                    mAdapter.notifyDataSetChanged();
                    // On the first arrival the list keeps whatever position notifyDataSetChanged
                    // leaves. Afterwards, when the user had scrolled up (isButtom false), the
                    // saved first row and its top offset are restored, so new messages do not move
                    // the view.
                    if (!isFirstEnter) {
                        if (!isButtom) {
                            mListView.setSelectionFromTop(firstVisiblePos, y);
                        }
                    } else {
                        isFirstEnter = false;
                    }
                }
                break;
                case IS_ISEND_FIALSE_NOT_TOTAL://发送成功后显示按钮
                    // Runs 200 ms later and acts only if the progress bar is still visible, so a
                    // repeated message does nothing. More is re-enabled in every case, but the
                    // input bar stays disabled while the user is muted.
                    progressbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressbar.getVisibility() == View.VISIBLE) {
                                progressbar.setVisibility(View.GONE);
                                if (!isNotSpeak) {
                                    unDisabledWidget();
                                }
                                more.setEnabled(true);
                            }
                        }
                    }, 200);
                    break;
                case RELOAD://发送超时事件更改后重新加载数据
                    mAdapter.notifyDataSetChanged();
                    break;
                case NOMOREMSG://没有更多消息
                    hidtv();
                    Toast.makeText(EverythingChatActivity.this, "没有更多消息了！", Toast.LENGTH_SHORT).show();
                    break;
                case OVERLOADSUCCESS://请求完成后取消轮询事件
                    // Cancels the pending refresh timeout so it does not report a failure after a
                    // load that succeeded.
                    removeMessages(IS_CACHE_TRUE_FROM_CITY);
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case IS_CACHE_TRUE_FROM_CITY://请求网络失败后的后续处理
                    removeMessages(IS_CACHE_TRUE_FROM_CITY);
                    // A failure during a pull stops the spinner and asks the user to check the
                    // network. Any other failure shows only the generic failure toast.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        ToastUtil.showShort("加载失败,请检查当前网络后重试");
                    } else {
                        ToastUtil.showShort("操作失败,请检查当前网络后重试");
                    }
                    break;
                case NOTIFYDATE://重新设置适配器
                    mListView.setAdapter(mAdapter);
                    break;
                case EVERYMSGREPONSE://动态请求服务器，返回帮报数据
                {
                    // chatInfo is the topic part of the initial load, posted by getMessage. A null
                    // object leaves the header as it is.
                    EverythingChatInfo chatInfo = (EverythingChatInfo) msg.obj;
                    if (chatInfo != null) {
                        /**
                         * 设置回复数量
                         */
                        if (chatInfo.getMsgcount() == null) {
                            // A missing count is shown as 0 replies.
                            every_reply.setText(0 + " 回复");
                        } else {
                            every_reply.setText(chatInfo.getMsgcount() + " 回复");
                        }
                        /**
                         * 设置动态标题
                         */
                        every_name.setText(chatInfo.getTitle().replaceAll("\\n+", " "));
                        /**
                         * 设置动态创建时间
                         */
                        every_createTime.setText(chatInfo.getCreate_date());
                        /**
                         * 设置悬赏分
                         */
                        String score = chatInfo.getRewardscore();
                        // The score is shown only when it contains a decimal point and is neither
                        // "0.00" nor "0.0". For example, "5.00" is shown, while "5" or "0.00"
                        // hides the label but keeps its space (INVISIBLE).
                        if (score != null && !score.isEmpty() && score.contains(".") && !score.equals("0.00") && !score.equals("0.0")) {

                            every_score.setText("悬赏分：" + score);//悬赏分
                        } else {
                            every_score.setVisibility(View.INVISIBLE);
                        }
                        // A non-empty winner name switches the label to the awarded text, shows
                        // the name and reveals the reward icon. An empty name leaves these views
                        // as they were.
                        if (!chatInfo.getRewardforusername().equalsIgnoreCase("")) {
                            every_aa.setText("已揭榜");
                            every_rewardforusername.setText(chatInfo.getRewardforusername());
                            every_img.setVisibility(View.VISIBLE);
                        }

                        /**
                         * 维护动态内容列表
                         */
                        List<ZZChatMsgRespon> tempHead = EverythingChatInfo.parXml(chatInfo);
                        // Images and shares are collected in local lists during the loop and
                        // copied into listHead and listShare afterwards.
                        List<ZZChatMsgRespon> list = new ArrayList<>();
                        List<ZZChatMsgRespon> list1 = new ArrayList<>();
                        // The lists and the body text are emptied first, so a repeated load
                        // replaces the header instead of adding to it.
                        listHead.clear();
                        listShare.clear();
                        every_content.setText("");
                        for (int i = 0; i < tempHead.size(); i++) {
                            // Each parsed part is routed by its message type: 1 becomes an inline
                            // face, 2 goes to the file list, 7 to the image grid, and 10 to 15 to
                            // the share list. Anything else is appended to the body as text, or as
                            // a link for type 3.
                            switch (tempHead.get(i).getMsgType()) {
                                case "1"://表情
                                    ApplicationInfo appInfo = getApplicationInfo();
                                    // A face is stored as ['name.gif']. Removing the brackets,
                                    // quotes and extension leaves the drawable name, for example
                                    // "['smile.gif']" gives "smile", which is looked up in this
                                    // package and drawn at half size.
                                    String imgname = tempHead.get(i).getContent_mobile().getText().replace("['", "").replace("']", "").replace(".gif", "");
                                    int resID = getResources().getIdentifier(imgname , "drawable", appInfo.packageName);
                                    Bitmap bitmap = small(BitmapFactory.decodeResource(getResources(),resID));
                                    ImageSpan imageSpan = new ImageSpan(EverythingChatActivity.this,bitmap);
                                    SpannableString spannableString = new SpannableString("face");
                                    // The ImageSpan covers all four characters of the placeholder
                                    // "face", so the picture replaces that word in the text.
                                    spannableString.setSpan(imageSpan,0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    every_content.append(spannableString);
                                    break;
                                case "2"://文件
                                    // headFile is created lazily here and then appended to.
                                    // setHeadFileListView later builds the popup adapter from it.
                                    if (headFile == null) {
                                        headFile = new ArrayList();
                                    }
                                    headFile.add(tempHead.get(i));
                                    break;
                                case "7"://图片
                                    list.add(tempHead.get(i));
                                    break;
                                case "10"://分享
                                case "11":
                                case "12":
                                case "13":
                                case "14":
                                case "15":
                                    list1.add(tempHead.get(i));
                                    break;
                                default://文字，及链接
                                    String str = tempHead.get(i).getContent_mobile().getText();
                                    if (str != null) {
                                        // Type 3 shows the whole text as one clickable link.
                                        // LinkMovementMethod replaces the scrolling movement that
                                        // init set on this view.
                                        if (tempHead.get(i).getMsgType().equals("3")) {
                                            SpannableString spanText = new SpannableString(str);
                                            spanText.setSpan(new URLSpan(str), 0,
                                                    spanText.length(),
                                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            every_content.append(spanText);
                                            every_content
                                                    .setMovementMethod(new LinkMovementMethod());
                                        } else {
                                            // Other text turns each <br> into a line break and
                                            // removes every literal "null". For example,
                                            // "a<br>null" is shown as "a" followed by an empty
                                            // line.
                                            str = str.replace("<br>", "\n").replace("null", "");
                                            every_content.append(str);
                                        }
                                    }
                                    break;
                            }
                        }
                        listHead.addAll(list);
                        listShare.addAll(list1);
                        // Shows the file button and builds its adapter when the loop found any
                        // file parts.
                        setHeadFileListView();
                        gridAdapter.notifyDataSetChanged();
                        shareListAdapter.notifyDataSetChanged();
                        // A ListView inside another list's header does not measure all its rows.
                        // So when there are two or more shares, each row is measured unconstrained
                        // and the heights plus dividers are summed. For example, three 80 px rows
                        // with 1 px dividers give 243 px.
                        if (shareListAdapter.getCount() > 1) {
                            int totalHeight = 0;
                            int len = shareListAdapter.getCount();
                            for (int i = 0; i < len; i++) {
                                View listItem = shareListAdapter.getView(i, null, shareListView);
                                listItem.measure(0, 0);
                                int list_child_item_height = listItem.getMeasuredHeight() + shareListView.getDividerHeight();
                                totalHeight += list_child_item_height;
                            }
                            ViewGroup.LayoutParams params = shareListView.getLayoutParams();
                            params.height = totalHeight;
                            shareListView.setLayoutParams(params);
                        }
                    }
                }
                break;
                case EVERYMESSAGE://动态请求服务器，返回消息列表
                {
                    Bundle data = msg.getData();
                    List<ZZChatMsgRespon> msgRes = (List<ZZChatMsgRespon>) data.getSerializable("msgRes");
                    // Replaces the rows with the first page of messages and scrolls to position 0,
                    // which is the header.
                    mDataArrays.clear();
                    mDataArrays.addAll(msgRes);
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(0);
                }
                break;
                case ADDFRIENDREQUEST: {
                    // msg.obj is the raw JSON reply with a boolean status and a msg text. On
                    // success UserActionService is started with the chosen groupId. The flag is
                    // reset and the server's text is shown in both cases.
                    JSONObject obj = JSON.parseObject(msg.obj.toString());
                    boolean b = obj.getBoolean("status");
                    String msgStr = obj.getString("msg");
                    if (b) {
                        Intent intent = new Intent(EverythingChatActivity.this, UserActionService.class);
                        intent.setAction("");
                        intent.putExtra("groupId", groupId);
                        startService(intent);
                    }
                    isAddFriend = 0;
                    ToastUtil.showShort(msgStr);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_everychat);
        appContext = (AppContext) getApplicationContext();
        // Cleared on entry. onWindowFocusChanged sets it again whenever this window loses focus.
        AppContext.STATE_TZ = false;
        // Must run before init, which attaches adapters and listeners to the views found here.
        findViewById();//初始化控件
        hidtv();//隐藏没有更多消息的按钮
        init();//初始化数据
        // Applies any mute already recorded in AppContext.os before the first heartbeat reply can
        // update it. isFirst true lets an empty os state still change the controls.
        isForbidSpeak(true, false);
        // Starts two independent requests: the first heartbeat, whose reply updates mute and
        // access state and enables input, and the initial topic-and-messages load.
        firstRequestGetHistoryMsg(true);
        initDataMsg();//请求消息列表数据
    }

    //监听Activity获得焦点事件
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only losing focus changes the flag. Gaining focus leaves it as it is.
        if (!hasFocus) {
            AppContext.STATE_TZ = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the global isInChat flag and closes an emoji keyboard that was left open.
        AppContext.isInChat = true;
        keyboardFragment.hideEmojiKeyBoard();
    }

    /**
     * 应用系统资源被回收时的恢复
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the login user, the global AppContext fields and the topic being shown, so that a
        // restarted process can put them back in onRestoreInstanceState.
        outState.putSerializable("user", appContext.getLoginUser());
        outState.putString("pageId", AppContext.pageId);
        outState.putBoolean("isTourist", AppContext.isTourist);
        outState.putInt("classify", AppContext.classify);
        outState.putInt("serverIntervel", appContext.getServerIntervel());
        outState.putInt("statusIntervel", appContext.getStatusIntervel());
        outState.putSerializable("cocChatBack", (Serializable) AppContext.cocChatBack);
        outState.putSerializable("cocDwBack", (Serializable) AppContext.cocDwBack);
        outState.putSerializable("cumMap", AppContext.cumMap);
        outState.putSerializable("coc", (Serializable) AppContext.coc);
        outState.putString("cqv", AppContext.cqv);
        outState.putSerializable("os", AppContext.os);
        outState.putString("ov", AppContext.ov);
        outState.putSerializable("cl", (Serializable) AppContext.cl);
        outState.putString("cvMajor", AppContext.cvMajor);
        outState.putString("SiMaxSid", AppContext.SiMaxSid);
        outState.putString("maxMessageSid", AppContext.maxMessageSid);
        outState.putSerializable("own", AppContext.own);
        outState.putSerializable("everyinfo", everyinfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Writes every saved value back into AppContext, using the same keys that
        // onSaveInstanceState wrote.
        appContext.setUser((ResponLogin) savedInstanceState.getSerializable("user"));
        AppContext.pageId = savedInstanceState.getString("pageId");
        AppContext.isTourist = savedInstanceState.getBoolean("isTourist");
        AppContext.classify = savedInstanceState.getInt("classify");
        appContext.setServerIntervel(savedInstanceState.getInt("serverIntervel"));
        appContext.setStatusIntervel(savedInstanceState.getInt("statusIntervel"));
        AppContext.cocChatBack = (List) savedInstanceState.getSerializable("cocChatBack");
        AppContext.cocDwBack = (List) savedInstanceState.getSerializable("cocDwBack");
        AppContext.cumMap = (ArrayList) savedInstanceState.getSerializable("cumMap");
        AppContext.coc = (List) savedInstanceState.getSerializable("coc");
        AppContext.cqv = savedInstanceState.getString("cqv");
        AppContext.os = (OsUserInfo) savedInstanceState.getSerializable("os");
        AppContext.ov = savedInstanceState.getString("ov");
        AppContext.cl = (List) savedInstanceState.getSerializable("cl");
        AppContext.cvMajor = savedInstanceState.getString("cvMajor");
        AppContext.SiMaxSid = savedInstanceState.getString("SiMaxSid");
        AppContext.maxMessageSid = savedInstanceState.getString("maxMessageSid");
        AppContext.own = (OwnInfo) savedInstanceState.getSerializable("own");
        everyinfo = (EverythingWithoutInfo) savedInstanceState.getSerializable("everyinfo");
        // After the global state is back and the socket client has been asked to reconnect, the
        // screen closes itself instead of rebuilding its views.
        initConnect();
        finish();
    }

    /**
     * 应用被回收后重新连接服务器
     */
    private void initConnect() {
        // Asks the shared client to reconnect only when the proxy lookup flag is off, the client
        // is not started and a client object exists. The argument 1 is passed through as it is.
        if (!AppContext.isGetProxyServerUtil) {
            if (!AppContext.appContext.isClientStart() && AppContext.sClient != null) {
                AppContext.sClient.setReconnect(true);
                AppContext.sClient.initConnect(1);
            }
        }
    }

    /**
     * 设置标题内容
     */
    private void setTitleText() {
        // Runs of line breaks in the title become single spaces. The finish status picks a
        // bracketed label: "1", "2" and "3" each show their own label, and any other value hides
        // it.
        title_text.setText(everyinfo.getTitle().replaceAll("\\n+", " "));
        title_state.setVisibility(View.VISIBLE);
        String finishStatus = everyinfo.getFinish_status();
        if ("1".equals(finishStatus)) {
            title_state.setText("【满意】");
        } else if ("2".equals(finishStatus)) {
            title_state.setText("【遗憾】");
        } else if ("3".equals(finishStatus)) {
            title_state.setText("【疑问】");
        } else {
            title_state.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the adapters and listeners once per screen. It uses the views found by findViewById,
     * and it reads everyinfo from the intent, which every later request needs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        more.setEnabled(false);//加载期间禁止点击更多按钮
        disabledWidget("");//首次掉用设置输入框等控件不可操作
        // Cached pool that runs resend tasks and reward payments. onDestroy shuts it down.
        executorService = Executors.newCachedThreadPool();//创建线程池
        listHead = new ArrayList<>();//初始化帮报头部数据列表
        listShare = new ArrayList<>();
        shareListAdapter = new TopicEveryShareListAdapter(EverythingChatActivity.this, listShare, 1);
        shareListView.setAdapter(shareListAdapter);
        gridAdapter = new EveryGridViewAdapter(this, listHead);//帮报头部图的适配器
        gridView.setAdapter(gridAdapter);
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        mListView.addHeaderView(view);
        mDataArrays = new ArrayList<>();
        mAdapter = new TopicEveryChatAdapter(this, mDataArrays, 17);
        mListView.setAdapter(mAdapter);
        Intent intent = getIntent();
        // everyinfo comes from the launching intent. receiverId and receiverName are set to the
        // topic's creator and go with every outgoing message that has no receiver of its own.
        everyinfo = (EverythingWithoutInfo) intent.getSerializableExtra("everyinfo");
        receiverId = everyinfo.getCreate_uid();
        receiverName = everyinfo.getCreate_name();
        /**
         * 设置标题内容
         */
        if (everyinfo != null) {
            setTitleText();
        }
        /**
         * 初始化表情布局
         */
        getFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_everychat, keyboardFragment).commit();
        // Tapping an emoji sends it at once as a face-image message (type 1) unless the user is
        // muted. The delete button does nothing.
        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onDeleteButtonClick(View v) {

            }

            @Override
            public void onEmojiClick(Emojicon v) {
                if (isNotSpeak) {
                    Toast.makeText(EverythingChatActivity.this, "您已被禁言,发送失败", Toast.LENGTH_LONG).show();
                } else {
                    String facePath = sendFaceMsg(v);
                    sendMessage(facePath, 1);
                }
            }
        });
        /**
         * 为控件设置监听事件
         */
        appendix.setOnClickListener(this);
        et_msg.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        image_face.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        mTvTakPicture.setOnClickListener(this);
        mIvAffixAlbum.setOnClickListener(this);
        mIvAffixFile.setOnClickListener(this);
        back.setOnClickListener(this);
        more.setOnClickListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
        // A pull posts the 7 second timeout before starting the request. OVERLOADSUCCESS, or a
        // failure message, removes it again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mHandler.sendEmptyMessageDelayed(IS_CACHE_TRUE_FROM_CITY, 7000L);
                refreshContent();
            }
        });
        // Row callbacks from the chat adapter: resend after a timeout, long-press copy menu, user
        // menu, file tap, image preview, and touch handling for embedded web views.
        mAdapter.setCallbackFrom(new TopicEveryChatAdapter.CallBack() {
            @Override
            public void sendTimeout(View v, BaseZZChatMsg data, int position) {
                // MsgRunnable resends the row on a pool thread and restarts its timeout.
                executorService.execute(new MsgRunnable((ZZChatMsgRespon) data, position));//执行查询消息超时的任务
            }

            @Override
            public void clickLong(View v, BaseZZChatMsg entity) {
                showCopyDialog(v, (ZZChatMsgRespon) entity, true);
            }

            @Override
            public void showUserMenu(View v, BaseZZChatMsg entity) {
                Pattern p = Pattern.compile("[a-zA-Z]");
                Matcher m = p.matcher(entity.getSenderid().substring(0, 1));
                Matcher m1 = p.matcher(appContext.getLoginUser().getUserEternalId().substring(0, 1));
                // The user menu is skipped only when the sender's id starts with a letter and
                // equals the logged-in user's id, ignoring case. Every other row opens the menu
                // without the copy item.
                if (!(m.matches() && entity.getSenderid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId()))) {
                    showCopyDialog(v, (ZZChatMsgRespon) entity, false);
                }
            }

            @Override
            public void onClick(BaseZZChatMsg entity) {
                // An own row whose upload failed (status 7) offers a re-upload. Every other tap
                // goes to the download dialog, which ignores rows that are downloading, uploading
                // or waiting.
                if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                    if (entity.getFileStatus() == 7) {
                        uploadFileShowDialog((ZZChatMsgRespon) entity);
                    } else {
                        downloadFile((ZZChatMsgRespon) entity, false);
                    }
                } else {
                    downloadFile((ZZChatMsgRespon) entity, false);
                }
            }

            @Override
            public void showImage(View v, BaseZZChatMsg entity, String imgPath) {
                showPreview(entity, imgPath);
            }

            @Override
            public void touchWebview(View v, MotionEvent event) {
                // While a finger is on an embedded web view, the list and the refresh layout must
                // not take over the gesture. They get it back on up or cancel.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mListView.requestDisallowInterceptTouchEvent(false);
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    mListView.requestDisallowInterceptTouchEvent(true);
                    swipeRefreshLayout.setEnabled(false);
                }

            }
        });
        // Header images open the same preview as chat images, and the same callback swaps in their
        // local path.
        gridAdapter.setCallbackFrom(new EveryGridViewAdapter.CallBack() {
            /*
             * 显示图片
             */
            @Override
            public void showImage(View v, ZZChatMsgRespon entity, String imgPath) {
                showPreview(entity, imgPath);
            }
        });
        every_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        // every_content scrolls inside the header, so the list and the refresh layout are kept
        // from intercepting until the finger lifts. Returning false lets the text view still
        // handle the event itself.
        every_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mListView.requestDisallowInterceptTouchEvent(false);
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    mListView.requestDisallowInterceptTouchEvent(true);
                    swipeRefreshLayout.setEnabled(false);
                }
                return false;
            }
        });
    }

    //显示图片预览
    private void showPreview(final BaseZZChatMsg entity, final String imgPath) {
        // When the preview reports a downloaded image, the first chat row and the first header
        // image with a matching source are pointed at the local path. The list is bound again and
        // scrolled back to its first row and offset, so the refresh does not jump.
        ImagePreviewUtil util = new ImagePreviewUtil(EverythingChatActivity.this, false,
                new ImagePreviewUtil.Callback() {
                    @Override
                    public void onSuccess(String path, String imgSrc) {
                        for (ZZChatMsgRespon respon : mDataArrays) {
                            if (imgSrc.equals(respon.getContent_mobile().getImg_src())) {
                                respon.getContent_mobile().setImg_src(path);
                                respon.getContent_mobile().setImg_thumbsrc(path);
                                int firstVisiblePos = mListView.getFirstVisiblePosition();
                                int y = 0;
                                // y is the top of the first visible child. It stays 0 when no
                                // child is laid out.
                                if (mListView.getChildAt(0) != null) {
                                    View view = mListView.getChildAt(0);
                                    y = view.getTop();
                                }
                                mListView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                mListView.setSelectionFromTop(firstVisiblePos, y);
                                break;
                            }
                        }
                        for (ZZChatMsgRespon respon : listHead) {
                            if (imgSrc.equals(respon.getContent_mobile().getImg_src())) {
                                respon.getContent_mobile().setImg_src(path);
                                respon.getContent_mobile().setImg_thumbsrc(path);
                                gridView.setAdapter(gridAdapter);
                                gridAdapter.notifyDataSetChanged();
                                gridView.setSelection(0);
                                break;
                            }
                        }
                    }

                    @Override
                    public void reSendPic(String path, String imgMd5) {
                    }
                });
        util.showPreview(entity, imgPath);
    }

    //消息未发送成功时处理
    private void reSend(final ZZChatMsgRespon data) {
        // Rebuilds the send request for an existing row under the row's original sign, so the
        // server reply and the msgArrays entry still match it. When offline, the failure is
        // reported through IS_CACHE_TRUE_FROM_CITY.
        if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                RequestMessage message = new RequestMessage();
                message.setType("3");
                message.setVersion("150508");
                /**
                 * 重新发送时重新赋值
                 */
                message.setSignCurrent(data.getSignCurrent());
                message.setSignParent("");
                message.setMarkCurrent("ZZCHAT0001");
                message.setPageId(AppContext.pageId);
                message.setfUid(appContext.getLoginUser().getUserEternalId());
                message.setAct("sendmsg");
                message.setDeviceType("3");
                message.setMsgType("6");
                message.setChatroomGuid(everyinfo.getChatroom_guid());
                message.setuName(appContext.getLoginUser().getUserShowName());
                ZZChatMessageBean localBean = data.getContent_mobile();
                ZZChatMessageBean chatBean = new ZZChatMessageBean();
                chatBean.setVersion("150508");
                chatBean.setType("1");
                chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());
                chatBean.setCreatedate(appContext.getProxyDate());
                chatBean.setChatroomguid(everyinfo.getChatroom_guid());
                chatBean.setGuid(data.getSignCurrent());
                // A row with an image source is resent as a face image (img_type "1"). Any other
                // row resends its text.
                if (localBean.getImg_src() != null) {
                    chatBean.setImg_src(localBean.getImg_src());
                    chatBean.setImg_type("1");
                } else {
                    chatBean.setText(localBean.getText());
                }
                // The row's own receiver is used when it is set. A missing or empty receiver falls
                // back to the topic creator saved by init.
                if (!(data.getReceivername() == null || "".equals(data.getReceivername()))) {
                    message.setReceiverName(data.getReceivername());
                } else {
                    message.setReceiverName(receiverName);
                }
                if (!(data.getReceiverid() == null || "".equals(data.getReceiverid()))) {
                    message.setReceiverId(data.getReceiverid());
                    chatBean.setReceiverid(data.getReceiverid());
                } else {
                    message.setReceiverId(receiverId);
                    chatBean.setReceiverid(receiverId);
                }
                String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
                // The serialized body's XML entities are turned back into plain characters before
                // sending. "&amp;" is replaced last so that, for example, "&amp;lt;" becomes
                // "&lt;" rather than "<".
                msgStr = msgStr.replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
                message.setContent(msgStr);
                message.setCur_question_guid(everyinfo.getGuid());
                // The escaped slashes "\/" produced in the request XML are turned back into plain
                // slashes before encryption.
                String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(3,
                        "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg((TranObject) o);
            }
        } else {
            mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
        }
    }

    private void refreshContent() {
        // A first row with a queue id can be paged backward from, so getHistoryMsg is used. An
        // empty list, or a first row without a queue id, reloads the topic from scratch.
        if (mDataArrays != null && mDataArrays.size() > 0) {
            if (mDataArrays.get(0) != null && mDataArrays.get(0).getQueueId() != null && !mDataArrays.get(0).getQueueId().equals("")) {
                getHistoryMsg();
            } else {
                initDataMsg();
            }
        } else {
            initDataMsg();
        }
    }

    @Override
    public void onEventMainThread(MessageEvent msg) {
        // Events without a payload are ignored. Exceptions from getMessage are caught here, so one
        // bad message does not stop later ones.
        if (msg.getObject() != null) {
            try {
                getMessage(msg.getObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the top of the first visible child, plus the height and vertical margins of its time
     * label when that label is visible, so the restored row lines up below the label. For example,
     * top -20 with a 30 px label and 5 px margins gives 20.
     */
    private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
        View view1 = null;
        int y = 0;
        if (mListView.getChildAt(0) != null) {
            view1 = mListView.getChildAt(0);
            y = view1.getTop();
        }
        View timeView = view1.findViewById(R.id.chat_time);
        if (timeView != null && timeView.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            y += timeView.getHeight() + param.topMargin + param.bottomMargin;
        }
        return y;
    }

    /**
     * Handles every type-4 server message. It parses the envelope and then tests signParent
     * against each pending request sign in turn. The blocks are separate if statements, so one
     * reply can reach more than one of them.
     */
    public void getMessage(TranObject msg) throws Exception {
        if (msg.getType() == 4) {
            String str = (String) msg.getObject();
            ResponMessage message = ResponMessage.parseXml(new ByteArrayInputStream(str.getBytes()));
            String msgStr = message.getMsgStr();
            //悬赏支付回复处理
            if (payquestionFlag != null && message.getSignParent() != null && payquestionFlag.equals(message.getSignParent())) {
                // Status "true" shows a success toast and reloads the topic so the reward state is
                // refreshed. Any other status shows the data field with the failure text.
                EverythingWithoutResponInfo EndBillInfo = JSON.parseObject(msgStr, EverythingWithoutResponInfo.class);
                if (EndBillInfo != null) {
                    String status = EndBillInfo.getStatus();
                    String data = EndBillInfo.getData();
                    EndBillInfo.getMsg();
                    if ("true".equals(status)) {
                        Toast.makeText(EverythingChatActivity.this, "悬赏支付成功", Toast.LENGTH_LONG).show();
                        initDataMsg();
                    } else {
                        Toast.makeText(EverythingChatActivity.this, "操作失败 " + data, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Add-friend replies are accepted only while isAddFriend is 1. The JSON is handled on
            // the main thread through ADDFRIENDREQUEST.
            if (msgStr != null && !msgStr.equals("") && isAddFriend == 1 && addfriednStr.equals(message.getSignParent())) {
                android.os.Message.obtain(mHandler, ADDFRIENDREQUEST, msgStr).sendToTarget();
            }
            //心跳第一次处理
            if (firstQidStr != null && message.getSignParent() != null && firstQidStr.equals(message.getSignParent())) {
                ChatParseMsgInfo chatParseMsgBean = null;
                try {
                    chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("解析崩溃", msgStr);
                }
                // os starts as the marker "empty", so a missing field can be told apart from a
                // literal "null". "empty" keeps AppContext.os and stops isForbidSpeak from
                // changing anything, "null" clears it, and other text is parsed as the new state.
                // All of this runs only when ov is non-empty.
                String os = "empty";
                if (chatParseMsgBean != null && chatParseMsgBean.getOs() != null
                        && !chatParseMsgBean.getOs().isEmpty()) {
                    os = chatParseMsgBean.getOs();
                }
                String ov = "";
                if (chatParseMsgBean != null && chatParseMsgBean.getOv() != null
                        && !chatParseMsgBean.getOv().isEmpty()) {
                    ov = chatParseMsgBean.getOv();
                }
                if (ov != null && !ov.isEmpty()) {
                    boolean isEm = false;//区分是否为空
                    if (os != null && !os.isEmpty() && !os.equals("null")) {
                        if (os.equals("empty")) {
                            isEm = true;//空
                        } else {
                            AppContext.os = JSON.parseObject(os, OsUserInfo.class);
                        }
                    } else {
                        AppContext.os = null;
                    }
                    AppContext.ov = ov;
                    isForbidSpeak(false, isEm);
                    isForbidInto();
                }
                // crms is a JSON array of strings, each holding one message object. Here the
                // messages are not shown; only the queue id of the last one is broadcast with the
                // action "intervel".
                List<String> arr = JSON.parseArray(chatParseMsgBean.getCrms(), String.class);
                List<ContentMobileInfo> messageInfos = new ArrayList<>();
                if (arr != null) {
                    for (String str1 : arr) {
                        ContentMobileInfo info = JSON.parseObject(str1, ContentMobileInfo.class);
                        if (info != null) {
                            messageInfos.add(info);
                        }
                    }
                }
                if (messageInfos.size() > 0) {
                    Intent broadCast = new Intent();
                    broadCast.setAction("intervel");
                    broadCast.putExtra("queueId",
                            messageInfos.get(messageInfos.size() - 1).getQueueid());
                    sendBroadcast(broadCast);
                }
                // The first heartbeat has answered, so the progress bar is hidden and input is
                // enabled after 200 ms.
                mHandler.sendEmptyMessage(IS_ISEND_FIALSE_NOT_TOTAL);
            }
            //第一次获取动态内容和消息
            if (initDataFlag != null && message.getSignParent() != null && initDataFlag.equals(message.getSignParent())) {
                EveryChatInfo everyChatInfo = JSON.parseObject(msgStr, EveryChatInfo.class);
                if (everyChatInfo != null) {
                    EverythingChatInfo chatInfo = everyChatInfo.getChatquestioninfo();
                    everyChatInfo.getIsshowmore();
                    ContentMobileInfo[] msgs = everyChatInfo.getMsgs();
                    // Ten or more messages in the first page make test_tv visible.
                    if (msgs.length > 9) {
                        test_tv.setVisibility(View.VISIBLE);
                    }
                    if (chatInfo != null) {
                        // Copies the reward status onto everyinfo. showCopyDialog reads it to
                        // decide whether to offer reward payment.
                        everyinfo.setRewardstatus(chatInfo.getRewardstatus());
                        android.os.Message.obtain(mHandler, EVERYMSGREPONSE, chatInfo).sendToTarget();
                    }
                    // Messages are converted without the topic filter (isHeartMsg false) and
                    // passed to EVERYMESSAGE. An empty page posts NOMOREMSG instead, and
                    // OVERLOADSUCCESS then stops the spinner in both cases.
                    if (msgs.length > 0) {
                        List<ZZChatMsgRespon> arrays = parseMessageInfos(Arrays.asList(msgs), false);
                        android.os.Message mMsg = android.os.Message.obtain();
                        mMsg.what = EVERYMESSAGE;
                        Bundle data = new Bundle();
                        data.putSerializable("msgRes", (Serializable) arrays);
                        mMsg.setData(data);
                        mHandler.sendMessage(mMsg);
                    } else {
                        mHandler.sendEmptyMessage(NOMOREMSG);
                    }
                    mHandler.sendEmptyMessage(OVERLOADSUCCESS);
                }
            }
            //对自身消息发送请求返回处理
            if (msgArrays != null && msgArrays.size() > 0) {
                // Scans an array copy of the pending list. Each one-key map whose sign equals the
                // reply's signParent produces a SENDSUCCESS message carrying the recorded index,
                // the server's copy of the row, and the map itself for removal.
                Object[] object = msgArrays.toArray();
                for (Object anObject : object) {
                    Map<String, Object> map = (HashMap<String, Object>) anObject;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String signCurrent = entry.getKey();
                        if (signCurrent.equals(message.getSignParent())) {
                            int index = (Integer) entry.getValue();
                            ZZChatMsgRespon msgRespon = ZZChatMsgRespon.parseXml(msgStr);
                            msgRespon.setType(message.getType());
                            msgRespon.setVersion(message.getVersion());
                            msgRespon.setSignCurrent(message.getSignCurrent());
                            msgRespon.setSignParent(message.getSignParent());
                            msgRespon.setMarkCurrent(message.getMarkCurrent());
                            android.os.Message mMsg = android.os.Message.obtain();
                            mMsg.what = SENDSUCCESS;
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
            // Reply to a file message: the row with the matching sign that is still at status 5
            // becomes 6 with full progress. For an image, its sid and local path are saved as an
            // AttachmentBean, so later loads can show the local file.
            if (mDataArrays != null && mDataArrays.size() > 0) {
                boolean isSendSuccess = false;
                for (ZZChatMsgRespon msgRespon : mDataArrays) {
                    if (msgRespon.getSignCurrent() != null && !msgRespon.getSignCurrent().isEmpty()
                            && message.getSignParent() != null && !message.getSignParent().isEmpty()) {
                        if (msgRespon.getSignCurrent().equals(message.getSignParent())) {
                            int fileStatus = msgRespon.getFileStatus();
                            if (fileStatus == 5) {
                                msgRespon.setFileStatus(6);
                                msgRespon.setProgress(100);
                                updateSingleRowBySignCurrent(mListView, message.getSignParent());
                                isSendSuccess = true;
                                String msgType = msgRespon.getMsgType();
                                if ("7".equals(msgType)) {
                                    String sid = msgRespon.getContent_mobile().getImg_sid();
                                    String src = msgRespon.getContent_mobile().getImg_src();
                                    AttachmentBean attachmentBean = buildAttachmentBean(
                                            sid, src);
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
                }
                // Once a file message is confirmed, the first row still waiting at status 8 is
                // uploaded next. This chains waiting uploads one after another.
                if (isSendSuccess) {
                    for (ZZChatMsgRespon msgRespon : mDataArrays) {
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
            // History page reply: older messages are put at the front of the list, and the list
            // keeps its visual position.
            if (loadMoreSign != null && message.getSignParent() != null && loadMoreSign.equals(message.getSignParent())) {
                List<ContentMobileInfo> moreMsg = JSON.parseArray(msgStr, ContentMobileInfo.class);
                if (moreMsg != null && moreMsg.size() > 0) {
                    int count = mAdapter.getCount() - 1;
                    mDataArrays.addAll(0, parseMessageInfos(moreMsg, false));
                    int firstVisiblePos = mListView.getFirstVisiblePosition();
                    // Moves the old first visible position down by the number of rows added plus
                    // one. When the adapter count equals the list size, 10 rows before and 10
                    // added give 20 - 9 + 0 = 11 for firstVisiblePos 0.
                    int newCursorPosition = mDataArrays.size() - count + firstVisiblePos;
                    //获取偏移量
                    int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);
                    android.os.Message mMsg = android.os.Message.obtain();
                    mMsg.what = SETMSGLIST;
                    Bundle data = new Bundle();
                    data.putSerializable("myDatas", (Serializable) mDataArrays);
                    data.putInt("newCursorPosition", newCursorPosition);
                    data.putInt("offsetY", offsetY);
                    mMsg.setData(data);
                    mHandler.sendMessage(mMsg);
                } else {
                    mHandler.sendEmptyMessage(NOMOREMSG);
                }
                // Stops the spinner and cancels its timeout whether a page came back or not.
                mHandler.sendEmptyMessage(OVERLOADSUCCESS);
            }
            //获取离自己最近的消息
            if (appContext.getSignCurrent() != null && message.getSignParent() != null) {
                // Runs for any reply that has a signParent once the app holds a current sign, and
                // reads the body as a heartbeat. Unlike the first-heartbeat block, a literal
                // "null" os leaves AppContext.os unchanged here.
                ChatParseMsgInfo chatParseMsgBean = null;
                try {
                    chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("解析崩溃", msgStr);
                }
                String os = "empty";
                if (chatParseMsgBean != null && chatParseMsgBean.getOs() != null
                        && !chatParseMsgBean.getOs().isEmpty()) {
                    os = chatParseMsgBean.getOs();
                }
                String ov = "";
                if (chatParseMsgBean != null && chatParseMsgBean.getOv() != null
                        && !chatParseMsgBean.getOv().isEmpty()) {
                    ov = chatParseMsgBean.getOv();
                }
                if (ov != null && !ov.isEmpty()) {
                    boolean isEm = false;//区分是否为空
                    if (os != null && !os.isEmpty() && !os.equals("null")) {
                        if (os.equals("empty")) {
                            isEm = true;//空
                        } else {
                            AppContext.os = JSON.parseObject(os, OsUserInfo.class);
                        }
                    }
                    AppContext.ov = ov;
                    isForbidSpeak(false, isEm);
                    isForbidInto();
                }

                List<String> arr = JSON.parseArray(chatParseMsgBean.getCrms(), String.class);
                List<ContentMobileInfo> messageInfos = new ArrayList<>();
                if (arr != null) {
                    for (String str1 : arr) {
                        ContentMobileInfo info = JSON.parseObject(str1, ContentMobileInfo.class);
                        if (info != null) {
                            messageInfos.add(info);
                        }
                    }
                }
                if (messageInfos.size() > 0) {
                    // New messages are filtered to this topic (isHeartMsg true) and appended at
                    // the end.
                    mDataArrays.addAll(parseMessageInfos(messageInfos, true));
                    boolean isButtom = true;
                    int firstVisiblePos = 0;
                    int y = 0;
                    // When the last list row is not visible, the user has scrolled up. The first
                    // visible row and its top offset are saved for SETSELECTIONFROMTOP, and
                    // NOTIFYDATE binds the adapter again first.
                    if (mListView.getLastVisiblePosition() != mListView
                            .getCount() - 1) {
                        isButtom = false;
                        firstVisiblePos = mListView.getFirstVisiblePosition();
                        if (mListView.getChildAt(0) != null) {
                            View view = mListView.getChildAt(0);
                            y = view.getTop();
                        }
                        mHandler.sendEmptyMessage(NOTIFYDATE);
                    }
                    Intent broadCast = new Intent();
                    broadCast.setAction("intervel");
                    // Repeats the broadcast of the newest queue id that the first heartbeat also
                    // sends.
                    if (messageInfos.size() > 0) {
                        broadCast.putExtra("queueId",
                                messageInfos.get(messageInfos.size() - 1).getQueueid());
                    }
                    sendBroadcast(broadCast);
                    android.os.Message mMsg = android.os.Message.obtain();
                    mMsg.what = SETSELECTIONFROMTOP;
                    Bundle data = new Bundle();
                    data.putSerializable("msgRes", (Serializable) mDataArrays);
                    data.putInt("firstVisiblePos", firstVisiblePos);
                    data.putInt("y", y);
                    data.putBoolean("isButtom", isButtom);
                    mMsg.setData(data);
                    mHandler.sendMessage(mMsg);
                }
            }
            // Bodies that contain "civml" carry commands that can remove rows. deleteMsg applies
            // them.
            if (message.getMsgStr() != null && message.getMsgStr().contains("civml")) {
                deleteMsg(message.getMsgStr());
            }
        }
    }

    private void deleteMsg(String msg) {
        // civml is a JSON array of commands. For command types 13, 14 and 15, the remark's guid
        // names a message, and every row with that guid is removed. civml strings of five
        // characters or fewer are ignored.
        ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msg, ChatParseMsgInfo.class);
        String civml = chatParseMsgBean.getCivml();
        if (civml != null && civml.length() > 5 && !civml.isEmpty()) {
            List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml, TopicQuestConfirmAndCancel.class);
            for (TopicQuestConfirmAndCancel tqcac : quest) {
                if (tqcac.getCommandtype().equals("13") || tqcac.getCommandtype().equals("15") || tqcac.getCommandtype().equals("14")) {
                    String remarkStr = tqcac.getRemark();
                    if (remarkStr != null && !remarkStr.isEmpty()) {
                        Remark remark = JSONObject.parseObject(remarkStr, Remark.class);
                        if (remark.getGuid() != null) {
                            // Matches are collected first and removed after the loop, so the list
                            // is not changed while it is being indexed.
                            List<ZZChatMsgRespon> deleteItems = new ArrayList<>();
                            for (int i = 0; i < mDataArrays.size(); i++) {
                                if (remark.getGuid().equals(mDataArrays.get(i).getGuid())) {
                                    deleteItems.add(mDataArrays.get(i));
                                }
                            }
                            this.mDataArrays.removeAll(deleteItems);
                        }
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns server messages into chat rows, one row per part. Consecutive text parts are joined
     * into one text row, and each part of types 1 to 9 becomes its own row. For example, the parts
     * text "a", text "b", image, text "c" give the rows "ab", image, "c". With isHeartMsg true, a
     * message whose first question model is missing or belongs to another topic is skipped.
     */
    private List<ZZChatMsgRespon> parseMessageInfos(List<ContentMobileInfo> infos, boolean isHeartMsg) {
        List<ZZChatMsgRespon> results = new ArrayList<>();
        LogUtil.d("EVERYCHAT RECEIVE NEW MSG");
        for (ContentMobileInfo info : infos) {
            ContentEveryInfo[] questionmodellist = info.getQuestionmodellist();
            if (isHeartMsg) {
                if (questionmodellist == null || questionmodellist.length == 0 || (!questionmodellist[0].getGuid().equals(everyinfo.getGuid()))) {
                    continue;
                }
            }
            String content = info.getContent_mobile();
            LogUtil.d("EVERYCHAT RECEIVE MSG：" + info.toString());
            if (content != null && !content.isEmpty()) {
                RecZZChatMsgBean ban = RecZZChatMsgBean.parseXmlStrPull(content);
                List<RecZZChatMsgBean.TypeBean> list = ban.getContentList();
                int size = list.size();
                // Starts as an empty string and is set to null after each text row is emitted.
                // Both values mean that no text is pending.
                String textString = "";
                for (int k = 0; k < size; k++) {
                    RecZZChatMsgBean.TypeBean mtype = list.get(k);
                    switch (mtype.getType()) {
                        case 0://文字
                            RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;
                            if (k + 1 < size) {
                                int nextType = list.get(k + 1).getType();
                                if (nextType != 0) {
                                    if (textString == null) {
                                        textString = text.text;
                                    } else {
                                        textString = textString + text.text;
                                    }
                                    ZZChatMsgRespon msg = buildMsgBean(info, textString, 0);
                                    results.add(msg);
                                    textString = null;
                                } else {
                                    if (textString == null) {
                                        textString = text.text;
                                    } else {
                                        textString = textString + text.text;
                                    }
                                }
                            } else {
                                if (textString == null) {
                                    textString = text.text;
                                } else {
                                    textString = textString + text.text;
                                }
                                // In this branch k is the last index, so the last text part always
                                // flushes the pending text into a row.
                                if (k == size - 1) {
                                    ZZChatMsgRespon msg = buildMsgBean(info, textString, 0);
                                    results.add(msg);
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
                            ZZChatMsgRespon msg = buildMsgBean(info, mtype, mtype.getType());
                            results.add(msg);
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
     * Builds one chat row from a message and one of its parts. type says how object is read (0 a
     * String, 1 to 9 the matching part class) and sets the row's msgType; for example, part type 3
     * becomes "4", and types 4 to 9 become "10" to "15". Sender, queue id, date, receiver and room
     * come from info for every type.
     */
    private ZZChatMsgRespon buildMsgBean(ContentMobileInfo info, Object object, int type) {
        ZZChatMsgRespon respon = new ZZChatMsgRespon();
        ZZChatMessageBean bean = new ZZChatMessageBean();
        String msgType = info.getType();
        switch (type) {
            case 0:
                String text = (String) object;
                // Only "&amp;" is unescaped for text rows.
                text = text.replace("&amp;", "&");
                bean.setText(text);
                break;
            case 1:
                RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) object;
                String imgSrc = image.img_src;
                // img_type "1" marks a face. Only the last path segment is kept, wrapped as
                // ['name'], and the row becomes type 1.
                if (image.img_type.equals("1")) {
                    msgType = "1";
                    int index = imgSrc.lastIndexOf("/");
                    String faceSrc = imgSrc.substring(index + 1);
                    faceSrc = "['" + faceSrc + "']";
                    bean.setText(faceSrc);
                } else {
                    if (imgSrc != null && !imgSrc.isEmpty()) {
                        msgType = "7";
                        // The sid is the text after "sid=", up to "&mode" or to the end. For
                        // example, "...?act=getimg&sid=ab12&mode=7" gives "ab12".
                        int start = imgSrc.indexOf("sid=");
                        start += 4;
                        int end = imgSrc.indexOf("&mode");
                        String sid = "";
                        if (end != -1) {
                            sid = imgSrc.substring(start, end);
                        } else {
                            sid = imgSrc.substring(start);
                        }
                        if (!sid.isEmpty()) {
                            // A saved AttachmentBean with the same sid whose local file still
                            // exists replaces the server image with that file. Otherwise the
                            // server's image values are kept. A database error leaves the image
                            // fields unset.
                            try {
                                List<AttachmentBean> beans = AppContext.myDbUtils
                                        .findAll(Selector.from(AttachmentBean.class).where("sid", "=", sid));
                                boolean isExist = false;
                                String src = "";
                                String imgsid = "";
                                String width = "";
                                String height = "";
                                String md5 = "";
                                String imgtype = "";
                                if (beans != null && beans.size() > 0) {
                                    for (AttachmentBean attachmentBean : beans) {
                                        if (attachmentBean.getNativepath() != null && !attachmentBean.getNativepath().isEmpty()) {
                                            src = attachmentBean.getNativepath();
                                            if (FileUtil.isFileExist(src)) {
                                                imgsid = attachmentBean.getSid();
                                                width = attachmentBean.getWidth();
                                                height = attachmentBean.getHeight();
                                                md5 = attachmentBean.getMd5();
                                                imgtype = attachmentBean.getType();
                                                isExist = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!isExist || src == null || src.isEmpty()) {
                                    bean.setImg_src(image.img_src);
                                    bean.setImg_thumbsrc(image.img_thumbsrc);
                                    bean.setImg_sid(image.img_sid);
                                    bean.setImg_width(image.img_width);
                                    bean.setImg_height(image.img_height);
                                    bean.setImg_md5(image.img_md5);
                                    bean.setImg_type(image.img_type);
                                } else {
                                    bean.setImg_src(src);
                                    bean.setImg_thumbsrc(src);
                                    bean.setImg_sid(imgsid);
                                    bean.setImg_width(width);
                                    bean.setImg_height(height);
                                    bean.setImg_md5(md5);
                                    bean.setImg_type(imgtype);
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case 2:
                msgType = "2";
                RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;
                bean.setFile(file.file_name);
                bean.setFile_ico(FileUtil.getFileIco(file.file_type));
                bean.setFile_length(file.file_length);
                bean.setFile_sid(file.file_sid);
                bean.setFile_src(file.file_src);
                bean.setFile_type(file.file_type);
                // The user's own files are marked sent (6). Other files are marked downloaded (3)
                // when a file with the same last name segment is already in the download folder.
                if (info.getSenderid().equals(appContext.getLoginUser().getUserEternalId())) {
                    respon.setFileStatus(6);
                } else {
                    if (checkFileExists(file.file_name)) {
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
                RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage) object;
                bean.setType_zzmessage(zzMessage.type);
                bean.setChaptercontent_zzmessage(zzMessage.chaptercontent);
                bean.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
                bean.setUsername_zzmessage(zzMessage.username);
                bean.setChatroomguid_zzmessage(zzMessage.chatroomguid);
                bean.setChatroomname_zzmessage(zzMessage.chatroomname);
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
            default:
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
        String chatroomid = info.getChatroomguid();
        // Falls back to the topic's room when the message names none.
        if (chatroomid != null && !chatroomid.isEmpty()) {
            respon.setChatroomgUid(chatroomid);
        } else {
            respon.setChatroomgUid(everyinfo.getChatroom_guid());
        }
        respon.setHeadicon(info.getHeadicon());
        respon.setQuestionmodellist(info.getQuestionmodellist());
        respon.setFullContent(info.getContent_mobile());
        return respon;
    }

    /**
     * 检测所下载的文件是否存在
     */
    public boolean checkFileExists(String name) {
        boolean status;
        // Looks in the download folder by the last path segment only, so "docs/a.txt" checks for
        // "a.txt". An empty name counts as missing.
        if (!name.equals("")) {
            String path = ToolUtils.FILE_PATH_SDCARD;
            File newPath = new File(path + localFileName(name));
            status = newPath.exists();
        } else {
            status = false;
        }
        return status;
    }

    /**
     * 取文件名的最后一段，使其只能位于下载目录中
     */
    private static String localFileName(String name) {
        // Returns null for null, and "" for "." or "..". Otherwise it returns the text after the
        // last separator, so "../x/report.pdf" gives "report.pdf" and downloads cannot leave the
        // download folder.
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            return "";
        }
        return fileName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pool. shutdownNow also interrupts resend or payment tasks that are still
        // running.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            executorService.shutdownNow();
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            // The face button closes the attachment panel and the soft keyboard, then toggles the
            // emoji keyboard.
            case R.id.image_face:
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                hideSoftInputView();//隐藏软件盘
                if (keyboardFragment.isShow()) {
                    keyboardFragment.hideEmojiKeyBoard();
                } else {
                    keyboardFragment.showEmojiKeyBoard();
                    hideSoftInputView();
                }
                break;
            case R.id.bt_add: {
                // The plus button closes the emoji keyboard and the soft keyboard, then toggles
                // the attachment panel.
                if (keyboardFragment.isShow()) {
                    keyboardFragment.hideEmojiKeyBoard();
                }
                hideSoftInputView();
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                } else {
                    mLlAffix.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.et_msg:
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;
            case R.id.bt_send: {
                // The text is trimmed and passed through EmojiFilter before the length check, so
                // input made only of spaces or filtered characters is refused with a toast. The
                // box is cleared in both cases.
                String msg = et_msg.getText().toString().trim();
                msg = EmojiFilter.filterEmoji(msg);
                et_msg.setText("");
                if (msg.length() <= 0) {
                    ToastUtil.showShort("请输入要发送的消息");
                } else {
                    sendMessage(msg, 0);
                }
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
            case R.id.back:
                finish();
                break;
            case R.id.more://更多
                showPopuwind();
                break;
            case R.id.appendix://帮报文件列表
                showHeadFilePopWindow();
                break;
            default:
                break;
        }
    }

    /**
     * 显示帮报文件列表
     */
    private void showHeadFilePopWindow() {
        // Builds a new popup on every tap, 60% of the screen width, anchored at the bottom left of
        // the file button. Popup rows map to headFile by position.
        View view = LayoutInflater.from(this).inflate(R.layout.every_headfile, null);
        everyFileList = (ListView) view.findViewById(R.id.every_file);
        PopupWindow pop = new PopupWindow(this);
        pop.setBackgroundDrawable(new BitmapDrawable());
        int w = (int) ((getWindowManager().getDefaultDisplay().getWidth()) * 0.6);
        pop.setWidth(w);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation_headfile);
        pop.setFocusable(true);
        if (fileAdapter != null) {
            everyFileList.setAdapter(fileAdapter);
        }
        pop.setContentView(view);
        pop.showAtLocation(appendix, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        everyFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long arg3) {
                ZZChatMsgRespon entity = null;
                // A position outside headFile is caught and leaves entity null, so the tap does
                // nothing.
                try {
                    entity = headFile.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (entity != null) {
                    int fileStatus = entity.getFileStatus();
                    // Rows at status 1, 2, 5, 6 or 8 ignore the tap. Others open the download
                    // dialog in header mode, which updates headFile and the popup list instead of
                    // the chat rows.
                    if (fileStatus == 1 || fileStatus == 2 || fileStatus == 5 || fileStatus == 6 || fileStatus == 8) {
                        return;
                    }
                    downloadFile(entity, true);
                }
            }
        });
    }

    /**
     * 显示文件列表
     */
    private void showFileChooser() {
        // Opens a single-file picker rooted at external storage. The chosen path is sent as a file
        // message if the file still exists.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File(Environment.getExternalStorageDirectory().getPath());
        properties.error_dir = new File("/mnt");
        FilePickerDialog dialog = new FilePickerDialog(this, properties, R.style.FilePickerDialogCustom);
        dialog.setTitle("请选择一个文件");
        dialog.setPositiveBtnName("发送");
        dialog.setNegativeBtnName("取消");
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // Only the first selected path is used, since the picker is in single mode.
                String path = files[0];
                if (path != null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        Toast.makeText(EverythingChatActivity.this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
                    } else {
                        sendFileMsg(false, path);
                    }
                }
            }
        });
        dialog.show();
    }

    private void showPopuwind() {
        View view = LayoutInflater.from(this).inflate(R.layout.popwin_clean_every, null);
        TextView clean_menu = (TextView) view.findViewById(R.id.clean_menu);
        pop = new PopupWindow(this);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation_clean);
        pop.setFocusable(true);
        pop.setContentView(view);
        // Placed relative to the More button: y is its bottom times 1.5 plus 5, so a bottom of 48
        // gives 77, and x is 95% of the screen width.
        int y = (int) ((more.getBottom()) * 1.5 + 5);
        int x = (int) ((getWindowManager().getDefaultDisplay().getWidth()) * 0.95);
        pop.showAtLocation((View) findViewById(R.id.everychat_layout), Gravity.LEFT | Gravity.TOP, x, y);
        clean_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing is refused while an upload runs, and the popup then stays open.
                // Otherwise only the local list is emptied, test_tv is hidden and the popup
                // closes; nothing is sent to the server.
                if (isUploading) {
                    Toast.makeText(EverythingChatActivity.this, "上传中无法清空消息", Toast.LENGTH_SHORT).show();
                } else {
                    if (mDataArrays != null) {
                        mDataArrays.clear();
                        test_tv.setVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                    pop.dismiss();
                }
            }
        });
    }

    private void sendMessage(String msg, int type) {//type: 0表示文本 1表示表情
        // A random integer in [10000000, 110000000) is hashed to upper-case MD5. The result is the
        // sign that ties the row, the msgArrays entry and the server reply together.
        int n = 10000000 + (int) (Math.random() * 1E08);
        String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
        final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
        msgRespon.setSignCurrent(flagStr);
        ZZChatMessageBean ban = new ZZChatMessageBean();
        if (type == 0) {
            ban.setText(msg);
        } else {
            ban.setImg_src(msg);
            ban.setImg_type("1");
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        msgRespon.setCreatedate("-100");//自己主动发送的消息的时间为-100
        msgRespon.setMsgType("1");
        msgRespon.setReceivername(receiverName);
        msgRespon.setReceiverid(receiverId);
        // The row is shown before anything is sent. SENDSUCCESS later fills in the server's date
        // and guid.
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        final HashMap<String, Integer> map = new HashMap<>();
        // The row's index is recorded now; the reply handler and the timeout reach the row by its
        // sign or the row object itself.
        final int index = mDataArrays.size() - 1;
        map.put(flagStr, index);
        msgArrays.add(map);
        // After 20 seconds, an entry that is still pending marks the row as timed out, and RELOAD
        // redraws it.
        new Handler().postDelayed(new Runnable() {
            public void run() {//发送消息超时
                if (msgArrays.contains(map)) {
                    msgRespon.setIsTimeout(1);
                    mHandler.sendEmptyMessage(RELOAD);
                }
            }
        }, 20000L);
        // sendMsg runs on its own thread. When the client is down it reports through
        // IS_CACHE_TRUE_FROM_CITY, and the row waits for its timeout.
        new Thread() {
            @Override
            public void run() {
                sendMsg(msg, flagStr, type);
            }
        }.start();
    }

    /**
     * 从相册中获取图片
     */
    private void startImagePick() {
        // Below API 19 a GET_CONTENT chooser is used, otherwise a PICK on the external image
        // store. Both come back to onActivityResult with request code 2.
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

    /**
     * Shows one dialog for two menus. With isCopy true it offers Copy for plain text rows.
     * Otherwise it is a user menu whose items depend on whether the sender's and the viewer's ids
     * start with a letter, whether the sender is the viewer, and whether a reward can be paid.
     */
    private void showCopyDialog(View v, final ZZChatMsgRespon entity, boolean isCopy) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.alertdialog);
        final TextView tv_paizhao = (TextView) window
                .findViewById(R.id.tv_content1);
        TextView view1 = (TextView) window.findViewById(R.id.tv_content3);
        Pattern p = Pattern.compile("[a-zA-Z]");
        final Matcher m = p.matcher(entity.getSenderid().substring(0, 1));
        final Matcher m1 = p.matcher(appContext.getLoginUser().getUserEternalId().substring(0, 1));
        if (isCopy) {
            tv_paizhao.setText("复制");
            tv_paizhao.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // v is the row's root LinearLayout. The copied text is read from its
                    // content_to view.
                    MyTextViewEx viewEx = (MyTextViewEx) ((LinearLayout) v).findViewById(R.id.content_to);
                    ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(viewEx.getText().toString());
                    dlg.cancel();
                }
            });
            ZZChatMessageBean msgInfo = entity.getContent_mobile();
            // Rows of a type other than 1, face text in ['...'] form and baiduface images have
            // nothing to copy, so the dialog is closed at once.
            if (!entity.getMsgType().equals("1") ||
                    (msgInfo.getText() != null && msgInfo.getText().contains("['") && msgInfo.getText().contains("']")) || (msgInfo.getImg_src() != null && msgInfo.getImg_src().contains("baiduface"))) {
                tv_paizhao.setVisibility(View.GONE);
                dlg.cancel();
            }
        } else {
            tv_paizhao.setText("添加好友");
            tv_paizhao.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    friendId = entity.getSenderid();
                    Intent intent = new Intent(EverythingChatActivity.this, MyWheelSelectActivity.class);
                    intent.putExtra("flag", "friends");
                    startActivityForResult(intent, 108);
                    dlg.cancel();
                }
            });
            if (!m.matches()) {
                tv_paizhao.setVisibility(View.VISIBLE);
            }
            // Reward payment is offered only when the sender's id does not start with a letter,
            // the topic's reward status is "1" and its score is above 0. In addition, either an
            // admin list exists and the sender is neither the topic creator nor the viewer, or the
            // viewer created the topic and the sender did not.
            boolean isFlag = false;
            float s = 0;
            if (everyinfo.getRewardscore() != null) {
                // A missing score counts as 0.
                s = Float.parseFloat(everyinfo.getRewardscore());
            }
            if (!m.matches() && everyinfo.getRewardstatus().equals("1") && s > 0) {
                if (AppContext.os != null) {
                    OsChatInfo[] admins = AppContext.os.getAdmin();
                    if (admins != null && admins.length > 0) {
                        if (!everyinfo.getCreate_uid().equals(entity.getSenderid()) &&
                                !AppContext.appContext.getLoginUser().getUserEternalId().equals(entity.getSenderid())) {
                            isFlag = true;
                        }
                    }
                }
                if (everyinfo.getCreate_uid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) &&
                        !everyinfo.getCreate_uid().equals(entity.getSenderid())) {
                    isFlag = true;
                }
            }
            LinearLayout ll_title = (LinearLayout) window.findViewById(R.id.ll_title);
            LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
            LinearLayout ll_content3 = (LinearLayout) window.findViewById(R.id.ll_content3);
            LinearLayout ll_content4 = (LinearLayout) window.findViewById(R.id.ll_content4);
            LinearLayout ll_content5 = (LinearLayout) window.findViewById(R.id.ll_content5);
            LinearLayout ll_content6 = (LinearLayout) window.findViewById(R.id.ll_content6);
            TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
            TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
            TextView tv_content3 = (TextView) window.findViewById(R.id.tv_content3);
            TextView tv_content4 = (TextView) window.findViewById(R.id.tv_content4);
            TextView tv_content5 = (TextView) window.findViewById(R.id.tv_content5);
            TextView tv_content6 = (TextView) window.findViewById(R.id.tv_content6);
            ll_title.setVisibility(View.VISIBLE);
            tv_title.setText(entity.getSendername());
            // A viewer whose id starts with a letter, looking at someone else, gets Private chat,
            // plus View info when the sender's id has no leading letter. A viewer without one gets
            // View info on their own row. A letter-prefixed sender seen by such a viewer gets
            // Private chat. Other senders without a leading letter get View info, Private chat,
            // Ask and Pay.
            if (m1.matches() && !entity.getSenderid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {
                ll_content3.setVisibility(View.VISIBLE);
                ll_content2.setVisibility(View.VISIBLE);
                tv_paizhao.setVisibility(View.GONE);
                if (m.matches()) {
                    tv_content2.setVisibility(View.GONE);
                    tv_content3.setText("私聊");
                } else {
                    tv_content2.setText("查看信息");
                    tv_content3.setText("私聊");
                }
            } else if (!m1.matches() && entity.getSenderid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())){
                tv_paizhao.setVisibility(View.GONE);
                ll_content2.setVisibility(View.VISIBLE);
                tv_content2.setText("查看信息");
            }
            else if (m.matches() && !m1.matches()) {
                ll_content3.setVisibility(View.VISIBLE);
                tv_paizhao.setVisibility(View.GONE);
                tv_content3.setText("私聊");
            } else if (!m.matches()) {
                ll_content2.setVisibility(View.VISIBLE);
                ll_content3.setVisibility(View.VISIBLE);
                ll_content4.setVisibility(View.VISIBLE);
                ll_content5.setVisibility(View.VISIBLE);
                tv_content2.setText("查看信息");
                tv_content3.setText("私聊");
                tv_content4.setText("提问");
                tv_content5.setText("支付");
            }
            // The reward item sends the payment request and closes the dialog. getMessage later
            // reports the result through payquestionFlag.
            if (isFlag) {
                ll_content6.setVisibility(View.VISIBLE);
                tv_content6.setText("悬赏支付");
                tv_content6.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.cancel();
                        sendPayrewardscoretoquestion(entity);
                    }
                });
            } else {
                ll_content6.setVisibility(View.GONE);
            }
            // Each remaining item passes the sender to another screen, or to UserActionService
            // with an action string, and then closes the dialog.
            tv_content2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent see_info = new Intent(appContext, FriendDetailActivity.class);
                    see_info.putExtra("friendId", entity.getSenderid());
                    see_info.putExtra("headIconName", entity.getHeadicon());
                    startActivity(see_info);
                    dlg.cancel();
                }
            });
            tv_content3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EverythingChatActivity.this,
                            UserActionService.class);
                    intent.setAction("privatechat");
                    intent.putExtra("userid", entity.getSenderid());
                    intent.putExtra("username", entity.getSendername());
                    startService(intent);
                    dlg.cancel();
                }
            });
            tv_content4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EverythingChatActivity.this, UserActionService.class);
                    intent.setAction("askquestion");
                    intent.putExtra("userid", entity.getSenderid());
                    intent.putExtra("username", entity.getSendername());
                    startService(intent);
                    dlg.cancel();
                }
            });
            tv_content5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EverythingChatActivity.this, UserActionService.class);
                    intent.setAction("pay");
                    intent.putExtra("userid", entity.getSenderid());
                    intent.putExtra("username", entity.getSendername());
                    startService(intent);
                    dlg.cancel();
                }
            });
        }
    }

    /**
     * 添加朋友
     */
    public void addFriend() {
        // Sends an add-friend request for friendId into groupId under a new sign kept in
        // addfriednStr. isAddFriend is set to 1 first, so getMessage will accept the reply.
        if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
            if (AppContext.sClient != null) {
                isAddFriend = 1;
                TranObject<String> o = new TranObject<String>(3);
                AddFriendBean msg = new AddFriendBean();
                msg.setType("3");
                msg.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 1E08);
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
                String encryptStr = EncryptUtil.getEncryptMsgString(3,
                        "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg((TranObject) o);
            }
        } else {
            mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
        }
    }

    /**
     * Maps an emoji code to its server path: brackets are removed, ".gif" is added, and the folder
     * is picked by the first letter. For example, "[c12]" becomes
     * "/ChatRoom/images/baiduface//babycat/c12.gif". A code with any other first letter gets no
     * folder segment.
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
        facePath = facePath + faceSrc + emojiStr;
        return facePath;
    }

    /**
     * socket发送文本消息
     */
    private void sendMsg(String msg, String flagStr, int type) {
        // Builds the outgoing chat request under flagStr, which also becomes the body's guid, so
        // the reply can be matched back to the waiting row.
        if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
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
                message.setAct("sendmsg");
                message.setDeviceType("3");
                message.setMsgType("6");
                message.setChatroomGuid(everyinfo.getChatroom_guid());
                message.setuName(appContext.getLoginUser().getUserShowName());
                ZZChatMessageBean chatBean = new ZZChatMessageBean();
                chatBean.setVersion("150508");
                chatBean.setType("1");
                chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());
                message.setReceiverId(receiverId);
                chatBean.setReceiverid(receiverId);
                message.setReceiverName(receiverName);
                chatBean.setCreatedate(appContext.getProxyDate());
                chatBean.setChatroomguid(everyinfo.getChatroom_guid());
                chatBean.setGuid(flagStr);
                // Type 0 sends text. Any other type sends a face image path with img_type "1", in
                // the same way as reSend.
                if (type == 0) {
                    chatBean.setText(msg);
                } else {
                    chatBean.setImg_src(msg);
                    chatBean.setImg_type("1");
                }
                String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
                msgStr = StrDecodeAndEncod.encodeAmp(msgStr);
                message.setContent(msgStr);
                message.setCur_question_guid(everyinfo.getGuid());
                String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg((TranObject) o);
            }
        } else {
            mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
        }
    }

    /**
     * 第一次获取心跳数据
     */
    public void firstRequestGetHistoryMsg(boolean isfirst) {
        // The sign is stored in firstQidStr on the calling thread before the request thread
        // starts, so even a quick reply finds it.
        int n = 10000000 + (int) (Math.random() * 1E08);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
        firstQidStr = flagStr;
        new Thread() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(4);
                        HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
                        msg.setType("3");
                        msg.setVersion("150508");
                        msg.setSignCurrent(flagStr);
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setAct("getserverstatuformobile");
                        msg.setDevicetype("3");
                        msg.setCg(everyinfo.getChatroom_guid());
                        // The request carries fixed flags together with the client's current
                        // AppContext ov, private max sid and max message sid.
                        msg.setQi("0");
                        msg.setIsfirst("1");
                        msg.setIc("1");
                        msg.setOs("1");
                        msg.setOv(AppContext.ov);
                        msg.setPrivateMaxSid(AppContext.SiMaxSid);
                        msg.setFs(AppContext.maxMessageSid);
                        msg.setIgpcs("1");
                        String str = HeartbeatMsgInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg((TranObject) o);
                        // After sending, the "intervel" broadcast names this room's guid with the
                        // value "intervel_status".
                        Intent broadCast = new Intent();
                        broadCast.setAction("intervel");
                        broadCast.putExtra("intervel", "intervel_status");
                        broadCast.putExtra("guid", everyinfo.getChatroom_guid());
                        sendBroadcast(broadCast);
                    }
                } else {
                    mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
                }
            }
        }.start();
    }

    /**
     * 获取历史消息记录
     */
    private void getHistoryMsg() {
        // Pages backward from the queue id of the first row, MSGCOUNT rows at a time.
        // refreshContent calls this only when that queue id is non-empty. loadMoreSign is written
        // on the worker thread just before the request is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(4);
                        EverySendHistoryInfo msg = new EverySendHistoryInfo();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 1E08);
                        loadMoreSign = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
                        msg.setSignCurrent(loadMoreSign);
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setAct("getchatquestionhistorymsgs");
                        msg.setDevicetype("3");
                        msg.setGuid(everyinfo.getGuid());
                        msg.setPageType("0");
                        msg.setCount(MSGCOUNT);
                        msg.setMaxmorminqueueid(mDataArrays.get(0).getQueueId());
                        msg.setSearchkey("");
                        String str = EverySendHistoryInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg((TranObject) o);
                    }
                } else {
                    mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
                }
            }
        }).start();
    }

    /**
     * 动态请求接口加载消息列表
     */
    public void initDataMsg() {
        // Requests the topic and its first HISTORYCOUNT messages. The reply, matched by
        // initDataFlag, fills the header and replaces the rows. It runs at start, on a pull over
        // an empty list, and after a successful reward payment.
        new Thread() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(4);
                        EverySendChatInfo msg = new EverySendChatInfo();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 1E08);
                        initDataFlag = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
                        msg.setSignCurrent(initDataFlag);
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setAct("getchatquestioninfoandmsgs");
                        msg.setDevicetype("3");
                        msg.setGuid(everyinfo.getGuid());
                        msg.setMessagecount(HISTORYCOUNT);
                        String str = EverySendChatInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg((TranObject) o);
                    }
                } else {
                    mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
                }
            }
        }.start();
    }

    /**
     * 隐藏系统键盘
     */
    public void hideSoftInputView() {
        // Hides the keyboard attached to the input box, then sleeps 80 ms on the calling thread,
        // which is the main thread when called from onClick.
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void findViewById() {
        back = (TextView) findViewById(R.id.back);
        more = (TextView) findViewById(R.id.more);
        title_state = (TextView) findViewById(R.id.title_state);
        title_text = (TextView) findViewById(R.id.title_text);
        progressbar = (LinearLayout) findViewById(R.id.progressbar);
        test_tv = (TextView) findViewById(R.id.test_tv);
        et_msg = (EditText) findViewById(R.id.et_msg);
        image_face = (ImageButton) findViewById(R.id.image_face);
        bt_add = (ImageButton) findViewById(R.id.bt_add);
        bt_send = (Button) findViewById(R.id.bt_send);
        mListView = (ListView) findViewById(R.id.lv_msgwindow);
        mLlAffix = (LinearLayout) findViewById(R.id.ll_chatmain_affix);
        mTvTakPicture = (TextView) findViewById(R.id.tv_chatmain_affix_take_picture);
        mIvAffixAlbum = (TextView) findViewById(R.id.tv_chatmain_affix_album);
        mIvAffixFile = (TextView) findViewById(R.id.tv_chatmain_affix_file);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The header views are found inside the inflated topic_head_item view, not in the activity
        // layout, because the header lives inside the list.
        view = LayoutInflater.from(this).inflate(R.layout.topic_head_item, null);
        gridView = (WrapHeightGridView) view.findViewById(R.id.gv_images);
        shareListView = (ListView) view.findViewById(R.id.lv_share);
        every_name = (TextView) view.findViewById(R.id.send_nickName);
        every_content = (TextView) view.findViewById(R.id.topic_content);
        every_score = (TextView) view.findViewById(R.id.topic_score);
        every_createTime = (TextView) view.findViewById(R.id.topic_time);
        every_rewardforusername = (TextView) view.findViewById(R.id.topic_name);
        every_reply = (TextView) view.findViewById(R.id.topic_reply);
        every_aa = (TextView) view.findViewById(R.id.topic_aa);
        every_img = (ImageView) view.findViewById(R.id.topic_img);
        appendix = (TextView) view.findViewById(R.id.appendix);
    }

    /**
     * The user is muted when the room's guid appears in AppContext.os's disablesendmsg list.
     * Controls change only on a change of state: muting disables them and writes a notice into the
     * box, and unmuting clears the box and enables them. A heartbeat call (isFirst false) with
     * isEm true changes nothing.
     */
    private void isForbidSpeak(boolean isFirst, boolean isEm) {
        boolean isStop = false;
        if (AppContext.os != null && AppContext.os.getDisablesendmsg() != null) {
            for (int i = 0; i < AppContext.os.getDisablesendmsg().length; i++) {
                String guid = AppContext.os.getDisablesendmsg()[i].getGuid();
                if (everyinfo.getChatroom_guid().equals(guid)) {
                    isStop = true;
                    break;
                }
            }
        }
        if ((isFirst || !isEm)) {
            if (isStop && !isNotSpeak) {
                Toast.makeText(EverythingChatActivity.this, "您已被禁言", Toast.LENGTH_LONG).show();
                isNotSpeak = true;
                disabledWidget("您在本频道已被禁言");
            } else if (!isStop && isNotSpeak) {
                Toast.makeText(EverythingChatActivity.this, "您可以发言了", Toast.LENGTH_LONG).show();
                isNotSpeak = false;
                et_msg.setText("");
                unDisabledWidget();
            }
        }
    }

    /**
     * 判断是否被禁止加入频道
     */
    private void isForbidInto() {
        // Closes the screen and shows a toast when the room's guid appears in AppContext.os's
        // limitedaccess list.
        boolean isStop = false;
        if (AppContext.os != null && AppContext.os.getLimitedaccess() != null) {
            for (int i = 0; i < AppContext.os.getLimitedaccess().length; i++) {
                String guid = AppContext.os.getLimitedaccess()[i].getGuid();
                if (everyinfo.getChatroom_guid().equals(guid)) {
                    isStop = true;
                    break;
                }
            }
        }
        if (isStop) {
            finish();
            Toast.makeText(EverythingChatActivity.this, "您已被请离频道",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        // Any result that carries a "result" extra is taken as the chosen friend group, whatever
        // the request code. Its value becomes groupId and the add-friend request is sent.
        if (imageReturnIntent != null && imageReturnIntent.getStringExtra("result") != null) {
            String group = imageReturnIntent.getStringExtra("result");
            FriendGroupBean bean = null;
            try {
                bean = AppContext.myDbUtils.findFirst(Selector.from(FriendGroupBean.class).where("name", "=", group));
                groupId = group;
                Log.i("ADDFRIENDREQUEST", "group is " + groupId);
                addFriend();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // Camera (1) and album (2) results are refused with a toast while muted. Code 22 only
        // hides test_tv.
        if (resultCode == RESULT_OK) {
            try {
                if (isNotSpeak) {
                    Toast.makeText(this, "您已被禁言,发送失败", Toast.LENGTH_LONG).show();
                } else {
                    switch (requestCode) {
                        case 22:
                            test_tv.setVisibility(View.GONE);
                            break;
                        case 1:
                            // The camera writes to the path chosen in startTakePhoto, so a missing
                            // file means nothing was saved.
                            if (cameraImagePath == null || !new File(cameraImagePath).exists()) {
                                Toast.makeText(this, "文件不存在或文件错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            sendFileMsg(true, cameraImagePath);
                            break;
                        case 2:
                            // Album picks need confirmation. The content URI is resolved to a file
                            // path through the DATA column, and the file must exist before it is
                            // sent as an image.
                            new CustomDia(this, CustomDia.DiaType.NORMAL)
                                    .cancelable(false)
                                    .title("发送图片")
                                    .contentText("确定要发送吗?")
                                    .confirmText("发送")
                                    .confirmClick(new CustomDia.BtnCallback() {
                                        @Override
                                        public void onclick(CustomDia dialog) {
                                            dialog.dismiss();
                                            Uri selectedImage = imageReturnIntent.getData();
                                            if (selectedImage != null) {
                                                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                                Cursor cursor = getContentResolver().query(selectedImage,
                                                        filePathColumn, null, null, null);
                                                if (cursor != null) {
                                                    cursor.moveToFirst();
                                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                                    String picturePath = cursor.getString(columnIndex);
                                                    cursor.close();
                                                    if (!new File(picturePath).exists()) {
                                                        ToastUtil.showShort("文件不存在或文件错误");
                                                        return;
                                                    }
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
                                    })
                                    .show();
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the camera output to the image folder under the name "calnolia_<yyyyMMddHHmmss>_<9-digit
     * random>.jpg". The random part lies in [100000000, 1100000000). Without mounted storage,
     * nothing is started.
     */
    private void startTakePhoto() {
        String savePath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = ToolUtils.IMAGE_PATH_SDCARD;
            File savedir = new File(savePath);
            // The folder is created when missing. A failed mkdirs only shows a toast, and the
            // camera is still started.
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

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        int randomImgName = 100000000 + (int) (Math.random() * 1E09);
        String fileName = "calnolia_" + timeStamp + "_" + randomImgName + ".jpg";
        File out = new File(savePath, fileName);
        Uri uri = Uri.fromFile(out);
        // Stored before the camera starts, so onActivityResult knows which file to check and send.
        cameraImagePath = savePath + fileName;
        final Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }

    /**
     * Adds a local row at status 8 (waiting) with progress 0 and starts uploadFile. Images use
     * cameraImagePath as both full and thumbnail source; files record the name, type, size and
     * icon taken from the path.
     */
    private void sendFileMsg(boolean isImageType, String path) {
        int n = 10000000 + (int) (Math.random() * 1E08);
        String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
        ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
        msgRespon.setSignCurrent(flagStr);
        ZZChatMessageBean ban = new ZZChatMessageBean();
        if (isImageType) {
            msgRespon.setMsgType("7");
            ban.setImg_src(cameraImagePath);
            ban.setImg_thumbsrc(cameraImagePath);
        } else {
            msgRespon.setMsgType("2");
            String newPath = path;
            ban.setFile(FileUtil.getFileName(newPath));//文件名称
            ban.setFile_type(FileUtil.getFileFormat(newPath));//文件类型
            ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(newPath)));//文件大小
            ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(newPath)));//文件图标
            ban.setFile_src(path);
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser().getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        msgRespon.setCreatedate("-100");
        msgRespon.setReceivername(receiverName);
        msgRespon.setReceiverid(receiverId);
        String receiverId = msgRespon.getReceiverid();
        String receiverName = msgRespon.getReceivername();
        msgRespon.setFileStatus(8);
        msgRespon.setProgress(0);
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mAdapter.getCount() - 1);
        uploadFile(path, flagStr, receiverId, receiverName);
    }

    /**
     * Starts an upload on a new thread unless one is already running. A skipped file keeps its
     * status-8 row, which is picked up when the running upload's message is confirmed or its
     * upload fails. Any previous UploadUtil job is stopped, and the thread waits 1.5 seconds
     * before starting the new one.
     */
    private void uploadFile(final String filePath, final String flagStr, final String receiverId, final String receiverName) {
        new Thread() {
            @Override
            public void run() {
                if (!isUploading) {
                    isUploading = true;
                    String tFileName = FileUtil.getFileName(filePath);
                    // Spaces are removed from the upload file name, so "my file.jpg" becomes
                    // "myfile.jpg".
                    tFileName = tFileName.replace("\\s", "").replace(" ",
                            "").trim();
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
     * One listener instance receives progress, success and failure for every upload, each keyed by
     * the row's sign.
     */
    private UploadFileListener uploadFileListener = new UploadFileListener();

    /**
     * Callbacks from UploadUtil. Each one updates the row found by sign and redraws just that row.
     */
    public class UploadFileListener implements UploadUtil.UploadListener {
        @Override
        public void uploadProgress(int progress, String flagStr) {
            // During progress the row stays at status 5, the status that a confirmed file message
            // later moves to 6.
            setUpFileStatus(flagStr, 5, progress);
            updateSingleRowBySignCurrent(mListView, flagStr);
        }

        @Override
        public void uploadSuccess(final String successResult, final String flagStr, final String receiverId, final String receiverName) {
            // Clears the upload lock and marks the row 100%. Then, on a new thread, it takes the
            // sid after the last "?" of the result and sends the chat message; for an image it
            // first asks the file server for the thumbnail names.
            isUploading = false;
            setUpFileStatus(flagStr, 5, 100);
            updateSingleRowBySignCurrent(mListView, flagStr);
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (mDataArrays != null && mDataArrays.size() > 0) {
                            for (ZZChatMsgRespon msgRespon : mDataArrays) {
                                String CurcSignCurrent = msgRespon.getSignCurrent();
                                String msgType = msgRespon.getMsgType();
                                int position = successResult.lastIndexOf("?");
                                // For example, a result ending in "?ab12" gives the sid "ab12".
                                String sid = successResult.substring(position + 1);
                                BufferedReader bufferedReader = null;
                                if (CurcSignCurrent != null && !CurcSignCurrent.isEmpty()
                                        && CurcSignCurrent.equals(flagStr)) {
                                    if ("7".equals(msgType)) {
                                        msgRespon.getContent_mobile().getImg_src();
                                        int lastIndexOf = successResult.lastIndexOf("?");
                                        String sid1 = successResult.substring(lastIndexOf + 1);
                                        String path = msgRespon.getContent_mobile().getImg_src();
                                        StringBuilder result = new StringBuilder();
                                        try {
                                            // The thumbnail reply is wrapped in parentheses, which
                                            // are stripped before JSON parsing. The message is
                                            // sent only when both thumbimg and thumbimg200 are
                                            // present.
                                            String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid=" + sid1;
                                            bufferedReader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(thumbimgPath)));

                                            String lineString;
                                            while ((lineString = bufferedReader.readLine()) != null) {
                                                result.append(lineString);
                                            }

                                            JSONObject obj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
                                            String thumbimg = obj.getString("thumbimg");
                                            String thumbimg200 = obj.getString("thumbimg200");
                                            if (thumbimg != null && thumbimg200 != null) {
                                                sendFileMsgToServer(sid, flagStr, path, receiverId, receiverName, msgType, thumbimg, thumbimg200);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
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
                                        // The row's source becomes the server download link with
                                        // an escaped ampersand, while the message itself carries
                                        // the path read before this change.
                                        msgRespon.getContent_mobile().setFile_src("filehandle.aspx?act=down&amp;sid="
                                                + sid);
                                        sendFileMsgToServer(sid, flagStr,
                                                path, receiverId, receiverName, msgType, null, null);
                                    }
                                    break;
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
            // A failed upload marks its row 7, which offers a re-upload on tap. Then the first row
            // still waiting at 8 is started.
            isUploading = false;
            setUpFileStatus(flagStr, 7, 0);
            updateSingleRowBySignCurrent(mListView, flagStr);
            new Thread() {
                @Override
                public void run() {
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        for (ZZChatMsgRespon msgRespon : mDataArrays) {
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
     * Records the server links for a sent image's sid and, when ToolUtils can measure the local
     * file, its size and local path. buildMsgBean later finds the bean by sid and shows the local
     * file. When the width comes back as -1, the bean keeps only the links.
     */
    public AttachmentBean buildAttachmentBean(String sourceId, String imageFilePath) {
        AttachmentBean attachmentBean = new AttachmentBean();
        attachmentBean.setSid(sourceId);
        attachmentBean.setSrc("filehandle.aspx?act=getimg&sid="
                + sourceId);
        attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid="
                + sourceId + "&mode=7&width=200");
        int[] result = ToolUtils.getBitmapWidthHeight(imageFilePath);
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
     * Sends the chat message for an uploaded file under the upload's sign, so the reply marks that
     * row as sent. Images report the pixel size read from the local file with inJustDecodeBounds,
     * which loads no pixels, plus the two thumbnail names. Files carry the path passed in.
     */
    public void sendFileMsgToServer(String sid, String flagStr, String path, String receiverId, String receiverName, String msyType, String thumbimg, String thumbimg200) {
        if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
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
                message.setAct("sendmsg");
                message.setDeviceType("3");
                message.setMsgType("6");
                message.setChatroomGuid(everyinfo.getChatroom_guid());
                message.setuName(appContext.getLoginUser().getUserShowName());
                ZZChatMessageBean chatBean = new ZZChatMessageBean();
                chatBean.setVersion("150508");
                chatBean.setType("6");
                chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());
                chatBean.setReceiverid(receiverId);
                message.setReceiverName(receiverName);
                message.setReceiverId(receiverId);
                chatBean.setCreatedate(appContext.getProxyDate());
                chatBean.setChatroomguid(everyinfo.getChatroom_guid());
                chatBean.setGuid(flagStr);
                chatBean.setSid(sid);
                if ("7".equals(msyType)) {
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
                msgStr = StrDecodeAndEncod.encodeAmp(msgStr);
                message.setContent(msgStr);
                message.setCur_question_guid(everyinfo.getGuid());
                String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg((TranObject) o);
            }
        } else {
            mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
        }
    }

    private void sendPayrewardscoretoquestion(final ZZChatMsgRespon entity) {
        // Runs on the pool. It stores a new payquestionFlag, then asks the server to pay the
        // topic's reward to the row's sender with reward status "2". getMessage reports the result
        // and reloads the topic.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        TranObject<String> o = new TranObject<String>(3);
                        PayrewardscoretoquestionInfo msg = new PayrewardscoretoquestionInfo();
                        msg.setType("3");
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 1E08);
                        payquestionFlag = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
                        msg.setSignCurrent(payquestionFlag);
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
                        msg.setAct("payrewardscoretoquestion");
                        msg.setDevicetype("3");
                        msg.setUid(AppContext.appContext.getLoginUser().getUserEternalId());
                        msg.setRewardstatus("2");
                        msg.setUserid(entity.getSenderid());
                        msg.setQuestion_guid(everyinfo.getGuid());
                        String str = PayrewardscoretoquestionInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg((TranObject) o);
                    }
                } else {
                    mHandler.sendEmptyMessage(IS_CACHE_TRUE_FROM_CITY);
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {//重写返回键功能
        // Back first closes the emoji keyboard, then the attachment panel. Only when both are
        // closed does it reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardFragment.isShow()) {
                keyboardFragment.hideEmojiKeyBoard();
                return true;
            }
            if (mLlAffix.getVisibility() == View.VISIBLE) {
                mLlAffix.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 禁用编辑框，发送按钮等控件
     */
    private void disabledWidget(String str) {
        // Blocks every way of sending: the box, the send, face and attachment buttons, and any
        // open panel. An empty notice leaves the box text as it is.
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

    private void unDisabledWidget() {
        // Re-enables the same four controls that disabledWidget turned off. Panels stay closed
        // until the user opens them.
        et_msg.setEnabled(true);
        bt_send.setEnabled(true);
        image_face.setEnabled(true);
        bt_add.setEnabled(true);
    }

    //下载文件
    private void downloadFile(final ZZChatMsgRespon entity, final boolean isHead) {
        int fileStatus = entity.getFileStatus();
        // Rows that are downloading (1, 2), uploading (5) or waiting to upload (8) ignore the tap.
        if (fileStatus == 2 || fileStatus == 5 || fileStatus == 1) {
            return;
        } else if (fileStatus == 8) {
            return;
        }
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.alertdialog);
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
        // The dialog offers Download for status 0, and Open plus Re-download for 3, or for 6 when
        // the file already exists in the download folder. It offers Re-download for 4. Other
        // statuses leave the first item with the layout's own text.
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
                File file = new File(ToolUtils.FILE_PATH_SDCARD + localFileName(entity.getContent_mobile().getFile()));
                if (file.exists()) {
                    tv_content1.setText("打开文件");
                    ll_content2.setVisibility(View.VISIBLE);
                    tv_content2.setText("重新下载");
                } else {
                    tv_content1.setText("下载文件");
                }
                break;
        }
        // The action is read back from the first item's text: Open wires both items, and anything
        // else makes the first item start a download.
        if (tv_content1.getText().equals("打开文件")) {
            tv_content1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = ToolUtils.FILE_PATH_SDCARD + localFileName(entity.getContent_mobile().getFile());
                    OpenFileUtil.openFile(EverythingChatActivity.this, path);
                    dlg.cancel();
                }
            });
            tv_content2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownloadFile(entity, isHead);
                    dlg.cancel();
                }
            });
        } else {
            tv_content1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownloadFile(entity, isHead);
                    dlg.cancel();
                }
            });
        }
    }

    private void startDownloadFile(ZZChatMsgRespon entity, final boolean isHead) {
        // Downloads into a new file named by the row's last path segment. The server link is made
        // absolute with UploadFile.GET_URL, and its HTML entities are turned back into characters.
        final String sid = entity.getContent_mobile().getFile_sid();
        String url = entity.getContent_mobile().getFile_src().replace(";amp",
                "");
        String fileName = localFileName(entity.getContent_mobile().getFile());
        String f_url = UploadFile.GET_URL + url;

        f_url = f_url.replace("&amp;", "&").replace("&gt;", ">").replace(
                "&quot;", "\"").replace("&acute;", "'").replace("&lt;", "<");
        String target = ToolUtils.createNewDownloadFile(fileName);
        if (target == null && TextUtils.isEmpty(target)) {
            Toast.makeText(EverythingChatActivity.this, "SD卡文件创建失败，无法下载",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (isHead) {
                // Header files and chat rows live in separate lists, so each step updates the list
                // and the view the tap came from.
                setHeadFileStatus(sid, 1, 0);
                updateHeadSingleRow(everyFileList, sid);
            } else {
                setFileStatus(sid, 1, 0);
                updateSingleRow(mListView, sid);
            }
            HttpUtils http = new HttpUtils();
            http.download(f_url, target, new RequestCallBack<File>() {
                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    // Progress is current divided by total as a whole percent, so 300 of 1200
                    // bytes gives 25.
                    float f = ((float) current) / ((float) total);
                    int progress = (int) (f * 100);
                    if (isHead) {
                        setHeadFileStatus(sid, 2, progress);
                        updateHeadSingleRow(everyFileList, sid);
                    } else {
                        setFileStatus(sid, 2, progress);
                        updateSingleRow(mListView, sid);
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    if (isHead) {
                        setHeadFileStatus(sid, 3, 100);
                        updateHeadSingleRow(everyFileList, sid);
                    } else {
                        setFileStatus(sid, 3, 100);
                        updateSingleRow(mListView, sid);
                    }
                }

                @Override
                public void onFailure(HttpException error,
                                      String msgStr) {
                    Log.e("文件下载进度", "文件下载失败");
                    Toast.makeText(EverythingChatActivity.this, msgStr, Toast.LENGTH_SHORT).show();
                    if (isHead) {
                        setHeadFileStatus(sid, 4, 0);
                        updateHeadSingleRow(everyFileList, sid);
                    } else {
                        setFileStatus(sid, 4, 0);
                        updateSingleRow(mListView, sid);
                    }
                }
            });
        }
    }

    /**
     * Sets status and progress on the first chat row whose file sid matches. Downloads match rows
     * by sid, while uploads match them by sign in setUpFileStatus.
     */
    private void setFileStatus(String sid, int status, int progress) {
        if (mDataArrays == null || mDataArrays.size() <= 0) {
            return;
        }
        for (ZZChatMsgRespon msgRespon : mDataArrays) {
            if (msgRespon.getContent_mobile().getFile_sid().equals(sid)) {
                msgRespon.setFileStatus(status);
                msgRespon.setProgress(progress);
                break;
            }
        }
    }

    /**
     * Sets status and progress on the first row whose send sign equals flagStr. Rows without a
     * sign never match.
     */
    private void setUpFileStatus(String flagStr ,int status, int progress) {
        if (mDataArrays == null || mDataArrays.size() <= 0) {
            return;
        }
        for (ZZChatMsgRespon msgRespon : mDataArrays) {
            String CurcSignCurrent = msgRespon.getSignCurrent();
            if (CurcSignCurrent != null && !CurcSignCurrent.isEmpty()
                    && CurcSignCurrent.equals(flagStr)) {
                msgRespon.setFileStatus(status);
                msgRespon.setProgress(progress);
                break;
            }
        }
    }

    /**
     * Returns the first row whose sign equals the given one, or null. SENDSUCCESS uses it to reach
     * the row wherever it now sits.
     */
    private ZZChatMsgRespon findRowBySign(String sign) {
        for (ZZChatMsgRespon row : mDataArrays) {
            if (sign.equals(row.getSignCurrent())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Builds a new adapter on headFile each time and reveals the file button. Nothing changes when
     * there are no files.
     */
    private void setHeadFileListView() {
        if (headFile != null && headFile.size() > 0) {
            appendix.setVisibility(View.VISIBLE);
            fileAdapter = new EveryHeadFileAdapter(this, headFile);
        }
    }
    public void hidtv() {
        test_tv.setVisibility(View.GONE);
    }

    /**
     * Redraws only the visible row whose file sid matches by having the adapter rebind that row's
     * existing view. List position i maps to adapter position i - 1 because of the header.
     * Off-screen rows wait for the next full refresh, and cast errors on the header row are
     * caught.
     */
    private void updateSingleRow(ListView listView, String id) {
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
                try {
                    if (id.equals(((ZZChatMsgRespon) listView.getItemAtPosition(i)).getContent_mobile().getFile_sid())) {
                        View view = listView.getChildAt(i - start);
                        mAdapter.getView(i - 1, view, listView);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same as updateSingleRow, but it matches the row by its send sign, so it also works for rows
     * that have no file sid yet.
     */
    private void updateSingleRowBySignCurrent(ListView listView, String flagStr) {
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
                try {
                    if (flagStr.equals(((ZZChatMsgRespon) listView.getItemAtPosition(i)).getSignCurrent())) {
                        View view = listView.getChildAt(i - start);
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
     * Header counterpart of setFileStatus: it updates the first headFile entry with a matching
     * sid.
     */
    private void setHeadFileStatus(String sid, int status, int progress) {
        if (headFile == null || headFile.size() <= 0) {
            return;
        }
        for (ZZChatMsgRespon msgRespon : headFile) {
            if (msgRespon.getContent_mobile().getFile_sid().equals(sid)) {
                msgRespon.setFileStatus(status);
                msgRespon.setProgress(progress);
                break;
            }
        }
    }

    /**
     * The popup list has no header, so list positions and fileAdapter positions are the same.
     */
    private void updateHeadSingleRow(ListView listView, String sid) {
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
                try {
                    if (sid.equals(((ZZChatMsgRespon) listView.getItemAtPosition(i)).getContent_mobile().getFile_sid())) {
                        View view = listView.getChildAt(i - start);
                        fileAdapter.getView(i, view, listView);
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

    /**
     * Only failed uploads (status 7) get a dialog. Re-upload puts the row back to 8 and calls
     * uploadFile with its stored path, which does nothing while another upload is running.
     */
    private void uploadFileShowDialog(final ZZChatMsgRespon entity) {
        int fileStatus = entity.getFileStatus();
        if (fileStatus == 7) {
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation);
            window.setContentView(R.layout.alertdialog);
            TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
            tv_content1.setText("重新上传");
            tv_content1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String flagStr = entity.getSignCurrent();
                        setUpFileStatus(flagStr, 8, 0);
                        updateSingleRowBySignCurrent(mListView, flagStr);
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
                        Toast.makeText(appContext, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    dlg.cancel();
                }
            });
        }
    }

    /**
     * Resend task run on the pool when the adapter reports a timed-out row. It keeps the row
     * object and its list position.
     */
    class MsgRunnable implements Runnable {
        ZZChatMsgRespon respon;
        int position;

        public MsgRunnable(ZZChatMsgRespon respon, int position) {
            this.respon = respon;
            this.position = position;
        }

        @Override
        public void run() {
            // Clears the timeout flag and redraws, so the row shows as sending again.
            respon.setIsTimeout(0);
            ZZChatMsgRespon data = respon;
            mHandler.sendEmptyMessage(RELOAD);
            // The row's pending entry gets position + 10000, which tells SENDSUCCESS to move the
            // row to the end when the reply arrives. For example, position 3 becomes 10003.
            HashMap<String, Integer> hashmap = new HashMap<>();
            outer:
            for (HashMap<String, Integer> map : msgArrays) {
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    String signCurrent = entry.getKey();
                    if (signCurrent.equals(data.getSignCurrent())) {
                        entry.setValue(position + 10000);
                        hashmap = map;
                        break outer;
                    }
                }
            }
            // A new 20 second timeout flags the row again if its entry is still pending. When no
            // entry matched, the empty map is used; it equals no pending one-key map, so no
            // timeout fires.
            final HashMap<String, Integer> hashmap1 = hashmap;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(20000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (msgArrays.contains(hashmap1)) {
                        respon.setIsTimeout(1);
                        mHandler.sendEmptyMessage(RELOAD);
                    }
                }
            }).start();
            // Sends again under the row's original sign, so the original pending entry still
            // receives the reply.
            reSend(data);
        }
    }
}
