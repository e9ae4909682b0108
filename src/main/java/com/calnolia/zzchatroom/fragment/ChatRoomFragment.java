/*
 * Runs a single chat room screen: it lists the room's messages, sends text, emoji, image, file and
 * system messages, uploads and downloads attachments, pages in older history and applies speaking
 * and access bans. Requests are built as XML, encrypted and handed to the shared
 * AppContext.sClient, mostly from background threads, and each carries a fresh random sign.
 * Replies come back as EventBus MessageEvents on the main thread. getMessage routes each reply by
 * comparing its signParent with the signs still held in fields and in msgArrays. List and view
 * changes that follow are posted to mHandler by message code.
 */
package com.calnolia.zzchatroom.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.activity.EverySettingActivity;
import com.calnolia.zzchatroom.activity.EverythingChatActivity;
import com.calnolia.zzchatroom.activity.QuestionAddActivity;
import com.calnolia.zzchatroom.adapter.ChatMsgAdapter;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.ContentEveryInfo;
import com.calnolia.zzchatroom.bean.ContentMobileInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.Remark;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.SendMenuTypeInfo;
import com.calnolia.zzchatroom.bean.SerializableMap;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.encrypt.MD5Utils;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.BitmapHelp;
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
import com.calnolia.zzchatroom.widget.HorizontalListView;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnClickListener so that one onClick switch serves the input bar and the attachment
 * panel. onCreateView stores the newest instance in the static chatRoom, which getChatRoom() hands
 * to other code. Before the first onCreateView it returns null.
 */
public class ChatRoomFragment extends Fragment implements OnClickListener {

    /**
     * A cached pool created in init and stopped in onDestroy. It runs the resend of timed-out
     * messages and the menushowtype query, so neither touches the network on the main thread.
     */
    private ExecutorService executorService;
    private EditText et_msg;
    private ImageButton image_face;
    private ImageButton bt_add;
    private Button bt_send;
    private LinearLayout ll_content3;
    private RecyclerView mListView;
    /**
     * Each entry is a one-key map from a pending message's signCurrent to its row index in
     * mDataArrays, added by sendMessage. getMessage finds the row of a reply through the key, and
     * mHandler case 0 removes the entry. An entry still present after 20 seconds marks its row as
     * timed out. MsgRunnable rewrites the value to position + 10000, and that tells case 0 to
     * replace the row instead of patching it.
     */
    private List<HashMap<String, Integer>> msgArrays = new ArrayList<HashMap<String, Integer>>();// 存储消息在消息数组中的位置的Map集合
    /**
     * Recipients picked inside this fragment and shown by reAdapter in relistview. When it is
     * empty, every send falls back to the activity's getReceiverlist(). If that is empty too, the
     * message goes to 所有人 with receiver id "0".
     */
    public List<UserInfo> receiveUserList = new ArrayList<>();
    private LinearLayout mLlAffix;// 自定义附件布局
    private TextView mTvTakPicture; // 拍照
    private TextView mIvAffixAlbum; // 选择照片
    private TextView mIvAffixFile; // 选择文件
    private TextView mTvQuestion; // 提问,同意,拒绝
    /**
     * Stays true until the first history batch has been shown. mHandler case 2 then scrolls to the
     * bottom and clears it, and onResult sets it again before reloading the room.
     */
    public boolean isFirstEnter = true;
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
    /**
     * Set by sendFileMsg to the question flag ("1") or "0". It is read by the upload success
     * thread, which runs only after the upload ends, so it holds the value of the most recent
     * sendFileMsg call.
     */
    private String isQuestion;
    private LinearLayout progressbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read from the fragment arguments in init. Its guid identifies this room in every request and
     * reply check, its type hides the question entry ("3") or enables 挂单 ("2"), and its name
     * appears in the access-ban toast.
     */
    private ChatMsgInfo chatroomInfo;
    private AppContext appContext;
    /**
     * The image path that sendFileMsg uses for image rows, in place of its path argument.
     * startTakePhoto sets it before the camera starts, the gallery branch of onActivityResult sets
     * it after the query, and sendFileMsg itself sets it from path when isQue is "1".
     */
    private String cameraImagePath;
    private View view;
    public ChatMsgAdapter mAdapter;
    /**
     * The rows shown by mAdapter, with the oldest first. History pages are inserted at index 0 and
     * new sends and history are appended. mHandler cases 1 and 2 reassign this field to the list
     * carried in their bundle.
     */
    public List<ZZChatMsgRespon> mDataArrays;
    /**
     * Sign of the latest menushowtype request. getMessage compares a reply's signParent with it to
     * decide whether the 挂单 entry of the open long-press dialog is revealed.
     */
    private String sendMenushowtypeFlag;// 发送查看接收人标记
    /**
     * Sign of the latest getchatroomhistorymsg page request, set in loadMoreMsg. mHandler case 12
     * resets it to an empty string together with firstRequestHistoryMsgFlag.
     */
    private String loadMoreFlag;
    /**
     * Sign of the latest getserverstatuformobile request, set in firstRequestGetHistoryMsg. A
     * reply that matches it carries status fields and the first history batch.
     */
    private String firstRequestHistoryMsgFlag;
    private BitmapUtils bitmapUtils;// 异步加载图片类
    private LinearLayoutManager recyclerViewManger;
    /**
     * Guid of the oldest loaded row, which is index 0. refreshContent resets it and fills it, and
     * loadMoreMsg sends it as lastmsgguid so that the page continues from that message.
     */
    String maxGuid;
    /**
     * Queue id worked out in onPause. It starts from this room's coc entry, is raised to the last
     * row's queue id when that is larger, and is then written to the saved room entry.
     */
    public String maxQid = "0";
    private static ChatRoomFragment chatRoom;
    private UserInfo mInfo = null;// 用户自定义对象类
    public HorizontalListView relistview;// 接收人横向listview
    public ReAdapter reAdapter = null;// 横向listview适配器
    /**
     * Set and cleared only by isForbidSpeak. While it is true, the emoji keyboard and every OK
     * activity result refuse to send and show a toast. mHandler case 3 also leaves the input
     * controls disabled.
     */
    public boolean isNotSpeak = false;//是否被禁言
    /**
     * Gate for uploadFile, which starts an upload only while this is false and sets it to true.
     * The listener's success and fail callbacks set it back to false, and a confirmed send or a
     * failure then starts the next row still waiting in status 8.
     */
    public boolean isUploading = false;
    /**
     * One listener instance is handed to every UploadInfo. Its callbacks find their row by the
     * sign given as the file mark.
     */
    private UploadFileListener uploadFileListener = new UploadFileListener();
    /**
     * EventBus payload. onEventMainThread(SystemMsgEvent) sends its text as a type 8 message,
     * which goes to the server but adds no local row and starts no timeout.
     */
    public static class SystemMsgEvent {
        private String msg;

        public SystemMsgEvent(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * The order matters. os is restored before anything reads it, and the layout is inflated
     * before findViewById and init bind controls to it. EventBus registration comes before the
     * history request so that the reply has a subscriber. isForbidSpeak(true, false) applies any
     * ban already stored in AppContext.os before the server is asked for fresh status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            AppContext.os = (OsUserInfo) savedInstanceState
                    .getSerializable("os");
        }
        view = inflater.inflate(R.layout.activity_chatroom, container,
                false);
        EventBus.getDefault().register(this);
        appContext = (AppContext) getActivity().getApplicationContext();
        chatRoom = this;
        findViewById();
        init();
        isForbidSpeak(true, false);
        firstRequestGetHistoryMsg();
        return view;
    }

    /**
     * Keeps AppContext.os across recreation. onCreateView reads it back from the same "os" key
     * when savedInstanceState is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("os", AppContext.os);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen republishes this room's guid to AppContext.guid. The emoji
        // keyboard and the attachment panel are closed, so only the text input shows.
        AppContext.guid = chatroomInfo.getGuid();
        keyboardFragment.hideEmojiKeyBoard();
        if (mLlAffix != null && mLlAffix.isShown()) {
            mLlAffix.setVisibility(View.GONE);
        }
    }

    /**
     * 消息列表展示数据详情popuwind
     * @param entity
     */
    private void showPopuwind(ZZChatMsgRespon entity) {
        // Builds the single line showing who a message went to. A receiver id other than null,
        // empty, "0" or "[]" means named recipients, so each comma-separated name is wrapped in
        // 【】. Otherwise the line reads 对【所有人】. The sender is shown as 你 when senderid equals the
        // login user's eternal id. For example, names "a,b" from sender c give 【c】 对【a】 【b】.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.double_click_show_details, null);
        TextView send = (TextView) view.findViewById(R.id.send);
        String receiverUids = entity.getReceiverid();
        String receiverNames = entity.getReceivername();
        String sendId = entity.getSenderid();
        String sendName = entity.getSendername();
        if (receiverUids != null && !receiverUids.equals("0")
                && !receiverUids.isEmpty() && !receiverUids.equals("[]")) {
            String[] names = receiverNames.split(","); 
            StringBuilder str = new StringBuilder();
            if (names.length>0) {
                for(String name : names){
                    str.append("【" + name + "】 ");
                }
            }
            
            if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                send.setText("【你】 对" + str.toString());
            } else {
                send.setText("【" + sendName + "】 对" + str.toString());
            }
        } else {
            if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                send.setText("【你】 对【所有人】 ");
            } else {
                send.setText("【" + sendName + "】 对【所有人】 ");
            }
        }
        // The popup fills the screen, is focusable and accepts outside touches. The click listener
        // on the content view dismisses it on any tap inside it as well.
        final PopupWindow pop = new PopupWindow(getActivity());
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation_double_click);
        pop.setFocusable(true);
        // 设置点击窗口外边窗口消失
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        // 设置popwindow的布局（要加载的界面）
        pop.setContentView(view);
        pop.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Init some Atrributes
     */
    private void init() {
        // The More button and the input controls stay disabled until the first history reply.
        // mHandler case 3 re-enables them 200 ms after that reply, and leaves input locked while
        // banned.
        if (getActivity() != null) {
            ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
            activity.btnMore.setEnabled(false);  
        }
        disabledWidget("");
        executorService = Executors.newCachedThreadPool();
        chatroomInfo = (ChatMsgInfo) getArguments().getSerializable(
                "chatroomInfo");        
        // mInfo starts as an empty UserInfo. selectUser replaces it with the last picked sender,
        // and the relistview item click reads its uid.
        mInfo = new UserInfo();
        // 消息集合
        mDataArrays = new ArrayList<ZZChatMsgRespon>(); 
        // 消息适配器
        mAdapter = new ChatMsgAdapter(getActivity(), mDataArrays,16);
        // The adapter wraps mDataArrays itself, so an add or remove on that list followed by a
        // notify call is what the list shows. The layout manager is kept in recyclerViewManger for
        // visible-position lookups and offset scrolling.
        mListView.setLayoutManager(recyclerViewManger = new LinearLayoutManager(getActivity()));
        mListView.setAdapter(mAdapter);

        getFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard_fragment, keyboardFragment)
                .commit();
        // Set listener for emojis
        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {

            @Override
            public void onEmojiClick(Emojicon v) {
                // An emoji tap sends at once as a type 1 message whose content is the server face
                // path built by sendFaceMsg. While banned, it only shows a toast.
                if (isNotSpeak) {
                    Toast.makeText(getActivity(), "您已被禁言,发送失败", Toast.LENGTH_LONG).show();
                } else {
                    String facePath = sendFaceMsg(v);
                    sendMessage(facePath, 1, "0");
                }

            }

            @Override
            public void onDeleteButtonClick(View v) {
            }
        });

        // Set listener ot interaction keyboard
        et_msg.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        image_face.setOnClickListener(this);
        bt_send.setOnClickListener(this);
        mTvTakPicture.setOnClickListener(this);
        mIvAffixAlbum.setOnClickListener(this);
        mIvAffixFile.setOnClickListener(this);
        // Type "3" rooms hide the question entry and never attach its click listener. For other
        // types it is visible and routed to startQuestion through onClick.
        if (chatroomInfo.getType().equals("3")) {
            mTvQuestion.setVisibility(View.INVISIBLE);
        } else {
            mTvQuestion.setVisibility(View.VISIBLE);
            mTvQuestion.setOnClickListener(this);
        }

        // Configuration Swipe fresh layout
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue,
                R.color.swipe_green, R.color.swipe_orange);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Each pull posts a delayed code 12 as a 7 second timeout. The reply
                        // handlers (cases 1, 3 and 7) remove it. If it fires first, case 12 stops
                        // the spinner and shows the failure toast.
                        mHandler.sendEmptyMessageDelayed(12, 7000);
                        refreshContent();
                    }
                });

        mAdapter.setCallbackFrom(new ChatMsgAdapter.CallBack() {
            @Override
            public void touchWebview(View v, MotionEvent event) {
                // While a touch inside a message's embedded web content is in progress, the list
                // and the pull-to-refresh are kept from intercepting it. UP or CANCEL hands the
                // gesture back to both.
                if ((event.getAction() == MotionEvent.ACTION_UP)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    mListView.requestDisallowInterceptTouchEvent(false);
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    mListView.requestDisallowInterceptTouchEvent(true);
                    swipeRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void showEveryMenu(View v, BaseZZChatMsg entity) {
                // Uses only the first entry of the message's question model list. The entry is
                // copied field by field into an EverythingWithoutInfo together with this room's
                // guid, and the activity starts EverythingChatActivity with request code 2. A
                // message with no question models does nothing.
                ContentEveryInfo[] infos = ((ZZChatMsgRespon) entity)
                        .getQuestionmodellist();
                if (infos != null && infos.length > 0) {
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
                    Intent intent = new Intent(getActivity(),
                            EverythingChatActivity.class);
                    intent.putExtra("everyinfo", everyinfo);
                    getActivity().startActivityForResult(intent, 2);
                }
            }

            @Override
            public void showUserMenu(View v, BaseZZChatMsg entity) {
                if (getActivity() != null) {
                    ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
                    UserInfo user = new UserInfo();
                    // The menu is built from the message's sender fields only: head icon, id and
                    // name. Mode 1 is passed through to the activity as is.
                    user.setHeadicon(entity.getHeadicon());
                    user.setUid(entity.getSenderid());
                    user.setUsername(entity.getSendername());
                    activity.showUserMenuDia(user, 1);
                }
            }

            @Override
            public void showImage(View v, BaseZZChatMsg entity, String imgPath) {
                new ImagePreviewUtil(getActivity(), true,
                        new ImagePreviewUtil.Callback() {
                            @Override
                            public void onSuccess(String path,
                                    String imgsrc) {
                                // ImagePreviewUtil reports a fetched image as a local path
                                // together with its original source. The first row whose img_src
                                // equals that source gets both src and thumbnail replaced, so the
                                // row no longer needs to load it from the server.
                                for (ZZChatMsgRespon respon : mDataArrays) {
                                    if (imgsrc.equals(respon
                                            .getContent_mobile()
                                            .getImg_src())) {
                                        respon.getContent_mobile()
                                                .setImg_src(path);
                                        respon.getContent_mobile()
                                                .setImg_thumbsrc(path);
                                        
                                        int y = 0;
                                        // The first visible position and its pixel top are saved
                                        // before the adapter is reattached.
                                        // scrollToPositionWithOffset then puts the same item back
                                        // at the same height, so the list does not jump.
                                        int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
                                        if (mListView.getChildAt(0) != null) {
                                            View view = mListView.getChildAt(0);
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
                            public void reSendPic(String path,
                                    String imgMd5) {
                                // A resend from the preview creates a new image message with a new
                                // sign and the MD5 the preview supplies. The original row stays as
                                // it is.
                                rSendPictureMsg(true, path, imgMd5);
                            }
                        }).showPreview(entity, imgPath);

            }

            @Override
            public void selectUser(View v, BaseZZChatMsg entity) {
                // Toggles the tapped sender as the one recipient. Both selection sets of the
                // activity are cleared first. If the sender is not yet in receiveUserList, the
                // list is replaced by that single user, who is also added to activity.infos and
                // marked in the visible person list. If the sender is already there, the user is
                // removed from both lists by uid, and the strip hides when no recipient remains.
                ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
                activity.personAdapter.getPositionSet().clear();
                activity.seachAdapter.getPositionSet().clear();
                String uid = entity.getSenderid();
                String uname = entity.getSendername();
                final UserInfo info = new UserInfo();
                ChatAndTopicFragmentActivity.sSelectUserFlags = true;
                // Remembered so that the relistview item click can later drop the same uid from
                // activity.infos.
                mInfo = info;
                info.setUid(uid);
                info.setUsername(uname);
                // A non-empty infos is emptied and both adapters are given the empty state before
                // the toggle. After the toggle infos holds at most the one user picked here.
                if (activity.infos.size() > 0) {
                    activity.infos.clear();
                    activity.personAdapter.setOldState(activity.infos);
                    activity.seachAdapter.setOldState(activity.infos);
                }
                List<String> userids = new ArrayList<String>();
                for (UserInfo userInfo : receiveUserList) {
                    String userid = userInfo.getUid();
                    userids.add(userid);
                }
                // Membership is tested on uids collected from receiveUserList, not on the UserInfo
                // objects, because info is always a new instance.
                if (!userids.contains(uid)) {
                    receiveUserList.clear();
                    receiveUserList.add(info);
                    if (!activity.infos.contains(info)) {
                        activity.infos.add(info);
                        activity.personAdapter.setOldState(activity.infos);
                        activity.seachAdapter.setOldState(activity.infos);
                    }
                    if (receiveUserList.size() > 0
                            && relistview.getVisibility() == View.GONE) {
                        relistview.setVisibility(View.VISIBLE);
                    }
                    // Which adapter records the selection depends on the activity: the person list
                    // when layoutPerson is visible, the search list when it is gone.
                    if (activity.layoutPerson.getVisibility() == View.VISIBLE) {
                        activity.personAdapter.getPositionSet().add(uid);
                    } else if (activity.layoutPerson.getVisibility() == View.GONE) {
                        activity.seachAdapter.getPositionSet().add(uid);
                    }
                } else {
                    activity.infos.remove(info);
                    for (Iterator<UserInfo> iter = receiveUserList.iterator(); iter
                            .hasNext();) {
                        // Removal goes by uid in both lists, so every entry for that user is
                        // dropped, whichever object holds it.
                        UserInfo userInfo = iter.next();
                        if (info.getUid().equals(userInfo.getUid())) {
                            iter.remove();
                        }
                    }                   
                    for (Iterator<UserInfo> mIter = activity.infos.iterator(); mIter
                            .hasNext();) {
                        UserInfo userInfo = mIter.next();
                        if (info.getUid().equals(userInfo.getUid())) {
                            mIter.remove();
                        }
                    }

                    if (receiveUserList.size() <= 0
                            && relistview.getVisibility() == View.VISIBLE) {
                        relistview.setVisibility(View.GONE);
                    }
                    if (activity.layoutPerson.getVisibility() == View.VISIBLE) {
                        activity.personAdapter.getPositionSet().remove(uid);
                    } else if (activity.layoutPerson.getVisibility() == View.GONE) {
                        activity.seachAdapter.getPositionSet().remove(uid);
                    }
                }
                // All three adapters are refreshed after either branch, so the activity's lists
                // and this fragment's strip show the same selection.
                activity.personAdapter.notifyDataSetChanged();
                activity.seachAdapter.notifyDataSetChanged();
                reAdapter.notifyDataSetChanged();
            }

            @Override
            public void onClick(BaseZZChatMsg entity) {
                // A tap on the user's own file row in status 7, the value uploadFail sets, offers
                // a re-upload. Every other tap opens the download dialog, which itself ignores
                // rows with a transfer running or queued.
                if (entity
                        .getSenderid()
                        .equals(AppContext.appContext.getLoginUser()
                                .getUserEternalId())
                        && entity.getFileStatus() == 7) {
                    showReUploadDialog((ZZChatMsgRespon) entity);                  
                } else {
                    downloadFile((ZZChatMsgRespon) entity);
                }

            }

            @Override
            public void clickLong(View v, BaseZZChatMsg entity) {
                showLongClickDialog(v, (ZZChatMsgRespon) entity);
            }

            @Override
            public void sendTimeout(View v, BaseZZChatMsg entity, int i) {             
                // Resends the timed-out message at adapter position i. The work runs on the
                // executor because reSend writes to the client connection.
                executorService.execute(new MsgRunnable((ZZChatMsgRespon) entity, i));
            }
        });
        // Loading and error placeholders are set for images loaded through bitmapUtils. RGB_565
        // stores each pixel in 2 bytes instead of the 4 of ARGB_8888, at the cost of alpha.
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading500);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error500);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }
    
    /**
     * Resends one timed-out message under its original sign. It clears the timeout flag and
     * redraws, re-keys its msgArrays entry to position + 10000 so the reply handler replaces the
     * row, starts a new 20 second watchdog, and sends the stored content again through reSend.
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
            // 清除消息超时标识
            respon.setIsTimeout(0);
            ZZChatMsgRespon data = respon;           
            mHandler.sendEmptyMessage(6);
            final int i = position;
            HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
            // 重新绑定消息在消息数据中的位置变量值
            if (msgArrays != null
                    && msgArrays.size() > 0) {
                outer:
                for (HashMap<String, Integer> map : msgArrays) {
                    for (Map.Entry<String, Integer> entry : map
                            .entrySet()) {
                        String signCurrent = entry.getKey();
                        if (signCurrent
                                .equals(data.getSignCurrent())) {
                            // For example, resending the row at position 3 stores 10003. mHandler
                            // case 0 then sees an index of at least 10000, removes row 3 and
                            // appends the server's version at the end. The entry is changed in
                            // place, so hashmap refers to the same map that msgArrays holds.
                            entry.setValue(i + 10000);// 重置值为i+10000
                            // 用于识别服务器返回的消息是该消息从而设置时间戳和创建时间值
                            hashmap = map;
                            break outer;
                        }
                    }
                }
            }
            final HashMap<String, Integer> hashmap1 = hashmap;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // 开启线程首先休眠
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After 20 seconds the row is flagged again only if that same map is still
                    // pending, that is, if no reply reached case 0 in the meantime. Case 6 then
                    // redraws.
                    if (msgArrays.contains(hashmap1)) {
                        mDataArrays.get(i).setIsTimeout(1);
                        mHandler.sendEmptyMessage(6);
                    }
                }
            }).start();

            // 重新发送消息
            reSend(data);
        }
    }
    
    private void reSend(ZZChatMsgRespon data) {
        // Builds the same sendmsg request as sendMsg, but from a stored row. The receivers come
        // from the row, with 所有人 and "0" when they are missing, and the content is the row's bean
        // written back to XML. Nothing is sent unless the client is started and sClient exists.
        if (appContext.isClientStart() && AppContext.sClient != null) {
            // 客户端接口实现
            TranObject<String> o = new TranObject<String>(3);
            // 创建请求实体
            RequestMessage message = new RequestMessage();
            message.setType("3");// MSGType标识:异步请求标签
            message.setVersion("150508");
            message.setSignCurrent(data.getSignCurrent());// 该消息唯一标识
            message.setSignParent("");// 该消息上级标识（即上条消息返回的唯一标识）
            message.setMarkCurrent("ZZCHAT0001");// 消息标识
            message.setPageId(AppContext.pageId);
            message.setfUid(appContext.getLoginUser().getUserEternalId());// 当前用户ID
            message.setAct("sendmsg");// 发送消息
            message.setDeviceType("3");// 设备类型，为手机客户端类型
            // 消息类型
            message.setMsgType(data.getMsgType());
            // 频道id
            message.setChatroomGuid(chatroomInfo.getGuid());
            // 发送消息的用户名
            message.setuName(appContext.getLoginUser().getUserShowName());
            ZZChatMessageBean chatBean = data.getContent_mobile();
            if (data.getReceivername() != null
                    && !"".equals(data.getReceivername())) {
                message.setReceiverName(data.getReceivername());// 消息接收者用户名
            } else {
                message.setReceiverName("所有人");
            }
            if (data.getReceiverid() != null
                    && !"".equals(data.getReceiverid())) {
                message.setReceiverId(data.getReceiverid());// 消息接收者用户Id
            } else {
                message.setReceiverId("0");// 消息接收者用户Id
            }
            // Unlike sendMsg, a resend re-serialises the stored bean and un-escapes XML entities,
            // with &amp; done last so double-escaped text is decoded only once.
            String msgStr = ZZChatMessageBean
                    .writeXmlStr(chatBean)
                    .replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">")
                    .replace("&#39;", "'").replace("&apos;", "'")
                    .replace("&amp;", "&");
            message.setContent(msgStr);// 内容去xml化
            // The replace turns escaped "\/" sequences in the serialized request back into plain
            // "/".
            String str = RequestMessage.writeXmlStr(message)
                    .replace("\\/", "/");
            // 使用加密方式发送UTF-8字符串
            String encryptStr = EncryptUtil.getEncryptMsgString(
                    3,
                    "ZZCHAT0001", str);
            o.setObject(encryptStr);
            AppContext.sClient.sendMsg(o);
        }
    }

    // this is for pull-to-refresh
    private void refreshContent() {
        // maxGuid is cleared first, so a failed branch leaves no stale guid behind.
        maxGuid = "";
        if (mDataArrays != null && mDataArrays.size() > 0) {
            // With rows present, paging continues from the oldest row's guid. If that row has no
            // guid yet, the spinner just stops. With no rows at all, the first-load request is
            // repeated together with the ban check.
            if (mDataArrays.get(0) != null
                    && mDataArrays.get(0).getGuid() != null
                    && !mDataArrays.get(0).getGuid().equals("")) {
                String msgIdStr = mDataArrays.get(0).getGuid();
                maxGuid = msgIdStr;
                loadMoreMsg();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            isForbidSpeak(true, false);
            firstRequestGetHistoryMsg();// 从服务器获取历史消息
        }
    }

    private void loadMoreMsg() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request is sent only with a started client, a network connection and a
                // non-null sClient. Without client or network, code 12 is posted at once so the
                // refresh ends with a failure toast. With only sClient missing nothing is sent,
                // and the delayed 12 from onRefresh ends the refresh.
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        // 客户端接口实现
                        TranObject<String> o = new TranObject<String>(4);
                        // 创建请求实体
                        RequestMessage msg = new RequestMessage();
                        msg.setType("3");// MSGType标识:异步请求标签
                        msg.setVersion("150508");
                        // n is a random int from 10000000 to 109999999. Its 32-character MD5 hex,
                        // upper-cased, becomes the sign, and getMessage matches the reply's
                        // signParent against it. For example, Math.random() = 0.5 gives n =
                        // 60000000, and the hash of "60000000" is the sign.
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        loadMoreFlag = EncryptUtil.get32MD5Str(String.valueOf(n))
                                .toUpperCase(Locale.CHINESE);
                        msg.setSignCurrent(loadMoreFlag);// 该消息唯一标识
                        msg.setSignParent("");// 该消息上级标识（即上条消息返回的唯一标识）
                        msg.setMarkCurrent("ZZCHAT0001");// 消息标识
                        msg.setPageId(AppContext.pageId);
                        msg.setfUid(appContext.getLoginUser().getUserEternalId());// 当前用户ID
                        msg.setAct("getchatroomhistorymsg");// 获取聊天历史记录
                        msg.setDeviceType("3");// 设备类型，为手机客户端类型
                        msg.setGuid(chatroomInfo.getGuid());//频道Id
                        msg.setMsg_type("1");//信息类型
                        msg.setGainmsgcount("15");// 加载15条历史消息
                        // maxGuid is the guid of row 0 as set by refreshContent. Together with the
                        // count of 15, it asks for the next older page.
                        msg.setLastmsgguid(maxGuid);
                        msg.setIsshieldmessage(AppContext.isShield);
                        String str = RequestMessage.writeXmlStr(msg);
                        // 使用加密方式发送UTF-8字符串
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3,
                                "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                    }
                } else {
                    mHandler.sendEmptyMessage(12);
                }
            }
        }).start();

    }

    // this is for long press to show menu
    private void showLongClickDialog(final View v, final ZZChatMsgRespon entity) {
        // 对话框
        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .create();
        // The dialog is shown before its window is styled, because setContentView on the dialog
        // window takes effect only once the dialog exists. Every item is then looked up in that
        // window.
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口弹出动画
        window.setWindowAnimations(R.style.PopupAnimation);
        // 设置对话框布局
        window.setContentView(R.layout.alertdialog);
        // 挂单 is wired only when speaking is allowed and the room type is "2". getMessage sets
        // ll_content3 visible only when the menushowtype reply body is "1", so the entry appears
        // after that reply arrives.
        if (!isNotSpeak && ("2").equals(chatroomInfo.getType())) {// 未被禁言且频道类型为"2"时
            sendMenushowtype(entity);
            // Kept in a field because the reply that reveals it arrives later, through getMessage,
            // outside this method.
            ll_content3 = (LinearLayout) window.findViewById(R.id.ll_content3);
            TextView tv_content3 = (TextView) window
                    .findViewById(R.id.tv_content3);
            tv_content3.setText("挂单");// 挂单选项
            // 挂单
            tv_content3.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideSoftInputView();
                    Intent intent = new Intent(getActivity(),
                            EverySettingActivity.class);
                    intent.putExtra("zzchatmsgrespon", entity);
                    getActivity().startActivityForResult(intent, 1);
                    dlg.cancel();
                }
            });
        }
        TextView tv_paizhao = (TextView) window
                .findViewById(R.id.tv_content1);
        tv_paizhao.setText("复制");// 复制选项
        // 复制文本信息到剪切板中
        tv_paizhao.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ClipboardManager clip = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text of the long-pressed view, which is cast to TextView, so the
                // adapter must pass the text view itself for copying to work.
                clip.setText(((TextView) v).getText().toString());// 复制
                dlg.cancel();
            }
        });

        ZZChatMessageBean msgInfo = entity.getContent_mobile();
        // 如果为表情不显示复制按钮
        if (!entity.getMsgType().equals("1")
                || (msgInfo.getText().contains("['") && msgInfo.getText().contains("']"))
                || msgInfo.getImg_src().contains("baiduface")) {
            tv_paizhao.setVisibility(View.GONE);
        }
        LinearLayout ll_content2 = (LinearLayout) window
                .findViewById(R.id.ll_content2);
        // 查看接收人 is always shown. It hides the keyboard, opens showPopuwind with the row's sender
        // and receivers, and closes this dialog.
        ll_content2.setVisibility(View.VISIBLE);
        TextView tv_content2 = (TextView) window
                .findViewById(R.id.tv_content2);
        tv_content2.setText("查看接收人");// 查看接收人选项
        // 接收人列表详情
        tv_content2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInputView();
                showPopuwind(entity);
                dlg.cancel();
            }
        });
    }

    /**
     * 发送点击会话选择查看接收人对话框事件消息
     * @param entity
     */
    private void sendMenushowtype(final ZZChatMsgRespon entity) {

        // Runs on the executor. The request carries the message guid and the current user.
        // cur_admin_uid is set to AppContext.own's uid when any of the admin, pro or superpro
        // arrays of AppContext.os is non-empty, and is left unset otherwise or when AppContext.os
        // is null.
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                if (AppContext.appContext.isClientStart()
                        && AppContext.sClient != null) {
                    // 客户端接口实现
                    TranObject<String> o = new TranObject<String>(3);
                    SendMenuTypeInfo msg = new SendMenuTypeInfo();
                    // 创建请求实体
                    msg.setType("3");// MSGType标识:异步请求标签
                    msg.setVersion("150508");
                    int n = 10000000 + (int) (Math.random() * 100000000);
                    // A new sign for each long press replaces the old one, so only the reply to
                    // the latest menu can reveal 挂单.
                    sendMenushowtypeFlag = EncryptUtil.get32MD5Str(String.valueOf(n))
                            .toUpperCase(Locale.CHINESE);
                    msg.setSignCurrent(sendMenushowtypeFlag);// 该事件唯一标识
                    msg.setSignParent("");// 该事件上级标识
                    msg.setMarkCurrent("ZZCHAT0001");// 事件主要类型标识
                    msg.setPageid(AppContext.pageId);
                    msg.setFuid(AppContext.appContext.getLoginUser()
                            .getUserEternalId());// 当前用户
                    msg.setAct("menushowtype");// 查询菜单显示类型
                    msg.setDevicetype("3");// 客户端设备为手机
                    msg.setMsg_guid(entity.getGuid());// 所发消息的唯一标识
                    msg.setCur_uid(AppContext.appContext.getLoginUser()
                            .getUserEternalId());// 当前用户

                    if (AppContext.os != null) {
                        OsChatInfo[] admins = AppContext.os
                                .getAdmin();
                        OsChatInfo[] pros = AppContext.os.getPro();
                        OsChatInfo[] superpros = AppContext.os
                                .getSuperpro();
                        if (admins != null && admins.length > 0) {
                            msg.setCur_admin_uid(AppContext.own
                                    .getUid());// 当前管理员
                        } else if (pros != null && pros.length > 0) {
                            msg.setCur_admin_uid(AppContext.own
                                    .getUid());
                        } else if (superpros != null
                                && superpros.length > 0) {
                            msg.setCur_admin_uid(AppContext.own
                                    .getUid());
                        }
                    }
                    String str = SendMenuTypeInfo.writeXmlStr(msg);
                    // 使用加密方式发送UTF-8字符串
                    String encryptStr = EncryptUtil
                            .getEncryptMsgString(
                                    3,
                                    "ZZCHAT0001",
                                    str);

                    o.setObject(encryptStr);
                    AppContext.sClient.sendMsg(o);
                }
            }
        });
    }

    private String sendFaceMsg(Emojicon v) {
        String faceSrc = "";
        String facePath = "/ChatRoom/images/baiduface/";
        // Maps an emoji code to a server image path. The brackets are stripped, ".gif" is
        // appended, and the first letter picks the subfolder. For example, "[c1]" becomes "c1.gif"
        // under "/babycat/", giving "/ChatRoom/images/baiduface//babycat/c1.gif". A first letter
        // with no match leaves faceSrc empty, so the file sits directly under facePath.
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

    public static ChatRoomFragment getChatRoom() {
        return chatRoom;
    }

    // this is for page the received eventBus msg
    public void onEventMainThread(MessageEvent msg) {      
        if (msg.getObject() != null) {
            try {
                getMessage(msg.getObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
        // Returns the pixel top of the first attached child, plus the height and vertical margins
        // of its chat_time header when that header is visible. For example, a top of -40 with a
        // visible 30 px header and margins of 8 and 8 gives -40 + 46 = 6. With no child attached
        // the result is 0.
        int y = 0;
        if (mListView.getChildAt(0) != null) {
            View firstVisibleItem = mListView.getChildAt(0);
            if (firstVisibleItem != null) {
                y = firstVisibleItem.getTop();
                View timeView = firstVisibleItem.findViewById(R.id.chat_time);
                if (timeView != null && timeView.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView.getLayoutParams();
                    y += timeView.getHeight() + param.topMargin + param.bottomMargin;                
                }
            }
            
        }
        return y;
    }

    // Dispatch the received msg
    public void getMessage(TranObject msg) throws Exception {
        // Dispatches one transport packet, and only type 4 replies are handled. The reply's
        // signParent is checked against every kind of outstanding request: pending sends in
        // msgArrays and mDataArrays, the menushowtype sign, the load-more sign, and the
        // first-history sign or appContext's signCurrent. A body containing "civml" is also passed
        // to deleteMsg, whatever its sign.
        if (msg != null) {
            String str = (String) msg.getObject();
            // The string is turned into bytes in the platform default charset, which is UTF-8 on
            // Android, for the XML parser.
            InputStream inputStream = new ByteArrayInputStream(
                    str.getBytes());
            // 消息类型为4回应型
            if (msg.getType() == 4) {
                ResponMessage message = ResponMessage.parseXml(inputStream);
                if (message != null) {
                    // 重置发消息超时标识
                    if (msgArrays != null && msgArrays.size() > 0) {
                        // Walks a snapshot array of msgArrays. The matched entry is not removed
                        // here: its map travels to mHandler case 0 in a SerializableMap, and case
                        // 0 removes it.
                        Object[] object = msgArrays.toArray();
                        for (Object anObject : object) {
                            Map<String, Object> map = (HashMap<String, Object>) anObject;
                            for (Map.Entry<String, Object> entry : map.entrySet()) {
                                String signCurrent = entry.getKey();
                                if (signCurrent.equals(message.getSignParent())) {
                                    int index = (Integer) entry.getValue();                                  
                                    ZZChatMsgRespon msgRespon = ZZChatMsgRespon
                                            .parseXml(message.getMsgStr());
                                    // Replies whose parsed message type is "3" or "8" are not
                                    // forwarded to case 0. The remaining fields from the reply
                                    // header are copied onto the parsed row before it is posted.
                                    if (!msgRespon.getMsgType().equals("3") && !msgRespon.getMsgType().equals("8")) {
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
                                        // Case 0 stamps the server's date, guid, queue id, room
                                        // and full content onto the row at index, or, for a resent
                                        // row (index 10000 or more), replaces it.
                                        mHandler.sendMessage(mMsg);
                                    }  
                                }
                            }
                        }
                    }

                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        boolean isSendSuccess = false;
                        String msgType = "";
                        for (ZZChatMsgRespon msgRespon : mDataArrays) {
                            // A second pass for attachment rows: the first row whose signCurrent
                            // equals the signParent gets the server's fields. Only a row in status
                            // 5, the value the upload listener sets, is moved to 6 with progress
                            // 100. A text row also matches here but is left unchanged and does not
                            // count as a sent file.
                            if (msgRespon.getSignCurrent() != null
                                    && !msgRespon.getSignCurrent().isEmpty()
                                    && message.getSignParent() != null
                                    && !message.getSignParent().isEmpty()
                                    && msgRespon.getSignCurrent().equals(
                                            message.getSignParent())) {
                                ZZChatMsgRespon respon = ZZChatMsgRespon
                                        .parseXml(message.getMsgStr());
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
                                    // The room guid from the reply is preferred. When it is empty,
                                    // this room's guid is used, which is the same fallback that
                                    // buildMsgBean and case 0 apply.
                                    String chatroomid = respon.getChatroomgUid();
                                    if (chatroomid != null && !chatroomid.isEmpty()) {
                                        msgRespon.setChatroomgUid(chatroomid);
                                    } else {
                                        msgRespon.setChatroomgUid(chatroomInfo.getGuid());
                                    }
                                    msgRespon.setFullContent(respon.getFullContent());
                                    updateSingleRowBySignCurrent(message.getSignParent());
                                    msgType = msgRespon.getMsgType();
                                    
                                    // For a confirmed image (type "7"), an AttachmentBean keyed by
                                    // the server sid is saved to the local DB. buildMsgBean later
                                    // finds it by sid and shows the local file when it still
                                    // exists. A DbException only skips this cache.
                                    if ("7".equals(msgType)) {                                        
                                        String sid = msgRespon.getContent_mobile().getImg_sid();
                                        // The local image path is handed to buildAttachmentBean
                                        // as is.
                                        String src = msgRespon.getContent_mobile().getImg_src();
                                        String imgMd5 = msgRespon.getContent_mobile().getImg_md5();
                                        AttachmentBean attachmentBean = buildAttachmentBean(sid, src,imgMd5);                                                                                                                       
                                        try {
                                            AppContext.myDbUtils.save(attachmentBean);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    isSendSuccess = true;
                                    break;
                                }
                            }
                        }
                        
                        // Once a file message is confirmed, the first row still waiting in status
                        // 8 is started. Rows reach 8 in sendFileMsg, rSendPictureMsg or a
                        // re-upload. Uploads therefore run one at a time in list order.
                        if (isSendSuccess) {
                            for (ZZChatMsgRespon msgRespon : mDataArrays) {
                                msgType = msgRespon.getMsgType();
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
                    // 发送显示查看接收人对话框事件的MSG
                    if (sendMenushowtypeFlag != null
                            && message.getSignParent() != null
                            && sendMenushowtypeFlag.equals(message
                                    .getSignParent())) {
                        String msgStr = message.getMsgStr();
                        // Only a body of exactly "1" reveals the entry. Any other body, or a
                        // dialog that was never opened, leaves it as it is.
                        if (msgStr != null && msgStr.equals("1")) {
                            if(ll_content3!=null){
                                ll_content3.setVisibility(View.VISIBLE);//显示挂单选项
                            }
                        }
                    }
                    // 发送加载更多消息的MSG
                    if (loadMoreFlag != null
                            && message.getSignParent() != null
                            && loadMoreFlag.equals(message.getSignParent())) {
                        String msgStr = message.getMsgStr();
                        List<ContentMobileInfo> moreMsg = JSON.parseArray(
                                msgStr, ContentMobileInfo.class);
                        // A page is inserted before the existing rows. The view position is then
                        // shifted by the number of rows added, so the message that was on screen
                        // stays there. For example, 20 rows with the first visible at 2 and 15
                        // added give newCursorPosition = (35 - 20) + 2 = 17.
                        if (moreMsg != null && moreMsg.size() > 0) {
                            int count = mAdapter.getItemCount();
                            // 更新消息到消息集合
                            mDataArrays.addAll(0, parseMessageInfos(moreMsg));                            
                            int firstVisiblePos = recyclerViewManger.findFirstVisibleItemPosition();
                            int newCursorPosition = (mDataArrays.size() - count) + firstVisiblePos;
                            // The pixel offset is measured before the handler rebuilds the list,
                            // while the old first child is still attached.
                            int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);
                            Message mMsg = Message.obtain();
                            mMsg.what = 1;
                            Bundle data = new Bundle();
                            data.putSerializable("myDatas", (Serializable) mDataArrays);
                            data.putInt("newCursorPosition", newCursorPosition);
                            data.putInt("offsetY", offsetY);                           
                            mMsg.setData(data);
                            mHandler.sendMessage(mMsg);
                        } else {
                            // An empty or unparsable page posts case 7, which removes the timeout,
                            // stops the spinner and shows 没有更多消息.
                            mHandler.sendEmptyMessage(7);
                        }
                    }
                    // 发送获取历史消息MSG
                    if ((firstRequestHistoryMsgFlag != null
                            && message.getSignParent() != null 
                            && firstRequestHistoryMsgFlag.equals(message.getSignParent())) || 
                            (this.appContext.getSignCurrent() != null &&
                            message.getSignParent() != null && appContext.getSignCurrent().equals(message.getSignParent()))) {
                        String msgStr = message.getMsgStr();                       
                        ChatParseMsgInfo chatParseMsgBean = null;
                        try {
                            chatParseMsgBean = JSON.parseObject(msgStr,
                                    ChatParseMsgInfo.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("解析崩溃", msgStr);
                        }
                        
                        // os starts as the marker "empty" so that an absent field can be told
                        // apart from the literal text "null". "empty" leaves AppContext.os
                        // unchanged and passes isEm as true, "null" clears it, and any other text
                        // is parsed as OsUserInfo. None of this runs unless ov is non-empty.
                        String os = "empty";
                        if (chatParseMsgBean != null && chatParseMsgBean.getOs() != null && !chatParseMsgBean.getOs().isEmpty()) {
                            os = chatParseMsgBean.getOs();
                        }
                        
                        String ov = "";
                        if (chatParseMsgBean != null && chatParseMsgBean.getOv() != null && !chatParseMsgBean.getOv().isEmpty()) {
                            ov = chatParseMsgBean.getOv();
                        }                       
                        try {
                            if (ov != null && !ov.isEmpty()) {
                                boolean isEm = false;
                                if (os != null && !os.isEmpty() && !os.equals("null") && !os.equals("empty")) {                                   
                                    AppContext.os = JSON.parseObject(os,
                                            OsUserInfo.class);
                                } else if (os.equals("empty")) {
                                    isEm = true;
                                } else {
                                    AppContext.os = null;
                                }                               
                                AppContext.ov = ov;
                                // With os absent (isEm true) and isFirst false, isForbidSpeak
                                // leaves the speaking state alone. isForbidInto finishes the
                                // activity when this room is in the limitedaccess list.
                                isForbidSpeak(false, isEm);
                                isForbidInto();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // crms is a JSON array of strings, each of which is itself a
                        // ContentMobileInfo in JSON. Entries that parse to null are skipped. If
                        // the body itself failed to parse, no rows are added.
                        List<String> arr = chatParseMsgBean == null ? null : JSON.parseArray(
                                chatParseMsgBean.getCrms(), String.class);
                        List<ContentMobileInfo> messageInfos = new ArrayList<>();
                        if (arr != null) {
                            for (String string : arr) {
                                ContentMobileInfo msgInfo = JSON.parseObject(
                                        string, ContentMobileInfo.class);
                                if (msgInfo != null) {
                                    messageInfos.add(msgInfo);
                                }
                            }
                        }
                        if (messageInfos.size() > 0) {
                            // 更新消息到消息集合
                            mDataArrays.addAll(parseMessageInfos(messageInfos));
                            
                            // The user counts as being at the bottom when the last visible
                            // position was the last row before the append. For example, 30 rows
                            // before and 5 added make 35: a last visible position of 29 equals 35
                            // - 5 - 1, so case 2 scrolls to the new end.
                            boolean isBottom = false;
                            if (recyclerViewManger.findLastVisibleItemPosition() == (mDataArrays.size() - messageInfos.size()) - 1) {
                                isBottom = true;
                            }
                            
                            // Broadcasts the action "intervel" with the queueid of the newest
                            // message in this batch. It is skipped when the fragment is no longer
                            // attached to an activity.
                            Intent broadCast = new Intent();
                            broadCast.setAction("intervel");
                            if (messageInfos.size() > 0) {
                                broadCast.putExtra(
                                        "queueId",
                                        messageInfos.get(
                                                messageInfos.size() - 1)
                                                .getQueueid());
                            }

                            if (getActivity() != null) {
                                getActivity().sendBroadcast(broadCast);
                            }
                            Message mMsg = Message.obtain();
                            mMsg.what = 2;
                            Bundle data = new Bundle();
                            data.putSerializable("msgRes", (Serializable) mDataArrays);
                            data.putBoolean("isBottom", isBottom);
                            mMsg.setData(data);
                            mHandler.sendMessage(mMsg);
                        }
                        // Case 3 is posted whether or not rows were added. It ends the loading
                        // state and re-enables input.
                        mHandler.sendEmptyMessage(3);
                    } 
                    
                    if (message.getMsgStr() != null
                            && message.getMsgStr().contains("civml")) {
                        deleteMsg(message.getMsgStr());                       
                    }
                }
            }
        }
    }

    private void deleteMsg(String msg) {
        // Removes rows by command. The body's civml field, when it is longer than 5 characters, is
        // a JSON array of commands. For command types "13", "14" and "15" whose remark names this
        // room, every row carrying the remark's guid is removed. The adapter is notified once,
        // after all commands.
        ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msg,
                ChatParseMsgInfo.class);
        String civml = chatParseMsgBean.getCivml();
        if (civml != null && civml.length() > 5 && !civml.isEmpty()) {
            List<TopicQuestConfirmAndCancel> quest = JSON.parseArray(civml,
                    TopicQuestConfirmAndCancel.class);
            for (TopicQuestConfirmAndCancel tqcac : quest) {
                if (tqcac.getCommandtype().equals("13")
                        || tqcac.getCommandtype().equals("15")
                        || tqcac.getCommandtype().equals("14")) {
                    String remarkStr = tqcac.getRemark();
                    if (remarkStr != null && !remarkStr.isEmpty()) {
                        Remark remark = JSONObject.parseObject(remarkStr,
                                Remark.class);
                        if (remark.getChatroomguid() != null &&
                                remark.getChatroomguid().equals(chatroomInfo.getGuid())) {
                            // Matches are collected first and removed with removeAll, so the list
                            // is never changed while it is being indexed. Several rows share one
                            // guid when a server message was split by parseMessageInfos.
                            List<ZZChatMsgRespon> deleteItems = new ArrayList<>();
                            for (int i = 0; i < mDataArrays.size(); i++) {
                                if (mDataArrays.get(i).getGuid() != null
                                        && mDataArrays.get(i).getGuid().equals(remark.getGuid())) {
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

    private List<ZZChatMsgRespon> parseMessageInfos(
            List<ContentMobileInfo> infos) {
        LogUtil.i("CHATROOM RECEIVE NEW MSG");
        List<ZZChatMsgRespon> results = new ArrayList<>();
        for (ContentMobileInfo info : infos) {
            String content = info.getContent_mobile();
            LogUtil.v("CHATROOM RECEIVE MSG： " + info.toString());
            if (content != null && !content.isEmpty()) {
                RecZZChatMsgBean bean = RecZZChatMsgBean
                        .parseXmlStrPull(content);
                List<RecZZChatMsgBean.TypeBean> list = bean.getContentList();
                int size = list.size();
                // A message whose XML has no parts still yields one empty text row, so it keeps
                // its place in the list.
                if (size <= 0) {
                    ZZChatMsgRespon respon = buildMsgBean(info, "", 0);
                    results.add(respon);
                }

                // For example, the parts [text "a", text "b", image, text "c"] give the rows "ab",
                // image and "c". textString starts as "" and is set to null after each flush, and
                // both are treated as the start of a new run.
                String textString = "";
                for (int k = 0; k < size; k++) {
                    RecZZChatMsgBean.TypeBean mtype = list.get(k);
                    switch (mtype.getType()) {
                        case 0:
                            RecZZChatMsgBean.Text text = (RecZZChatMsgBean.Text) mtype;

                            if (k + 1 < size
                                    && list.get(k + 1).getType() != 0) {
                                if (textString == null) {
                                    textString = text.text;
                                } else {
                                    textString = textString + text.text;
                                }

                                ZZChatMsgRespon respon = buildMsgBean(
                                        info, textString, 0);
                                results.add(respon);
                                textString = null;
                            } else {
                                if (textString == null) {
                                    textString = text.text;
                                } else {
                                    textString = textString + text.text;
                                }

                                // A run that reaches the last part is flushed here, because no
                                // following non-text part will close it.
                                if (k == size - 1) {
                                    ZZChatMsgRespon respon = buildMsgBean(
                                            info, textString, 0);
                                    results.add(respon);
                                }
                            }
                            break;

                        case 1:// 添加Image到messageinfo
                        case 2:// 添加文件信息到messageinfo
                        case 3:// 添加Url到messageinfo
                        case 4:// 添加分享信息到messageinfo
                        case 5:// 添加Store到messageinfo
                        case 6:// 添加Blog到messageinfo
                        case 7:// 添加Quote到messageinfo
                        case 8:// 添加ZZMessage到messageinfo
                        case 9:// 添加Topic到messageinfo
                            ZZChatMsgRespon respon = buildMsgBean(info,
                                    mtype, mtype.getType());
                            results.add(respon);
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
     * 根据消息内容类型构建消息对象
     * @param info 服务器返回的消息
     * @param object 文本或内容项
     * @param type 内容项类型
     * @return 消息对象
     */
    private ZZChatMsgRespon buildMsgBean(ContentMobileInfo info,
            Object object, int type) {
        // The part type decides the row's message type. Text keeps the server's type. The others
        // map to: image "7" (or "1" for a face), file "2", url "4", share "10", store "11", blog
        // "12", quote "13", zzmessage "14", topic "15". The common sender, receiver, queue, date
        // and question fields are copied afterwards for every type.
        ZZChatMsgRespon respon = new ZZChatMsgRespon();
        ZZChatMessageBean bean = new ZZChatMessageBean();
        String msgType = info.getType();
        switch (type) {
            case 0:
                String text = (String) object;
                // Text from the server arrives with & written as &amp;, which is turned back here
                // so the row shows the plain character.
                bean.setText(text.replace("&amp;", "&"));
                break;

            case 1:
                RecZZChatMsgBean.Image image = (RecZZChatMsgBean.Image) object;
                String imgSrc = image.img_src;
                String img_md5 = image.img_md5;
                // 表情
                if (image.img_type.equals("1")) {
                    msgType = "1";
                    int index = imgSrc.lastIndexOf("/");
                    String faceSrc = imgSrc.substring(index + 1);
                    faceSrc = "['" + faceSrc + "']";
                    bean.setText(faceSrc);
                    break;
                }
                // 图片
                if (imgSrc != null && !imgSrc.isEmpty()) {
                    msgType = "7";                    
                    // sid is the text after "sid=" up to "&mode", or up to the end when "&mode" is
                    // absent. For example,
                    // "filehandle.aspx?act=getsmallimg&sid=AB12&mode=7&width=200" gives "AB12".
                    int start = imgSrc.indexOf("sid=") + "sid=".length();
                    int end = imgSrc.indexOf("&mode");                    
                    String sid = "";
                    if (end != -1) {
                        sid = imgSrc.substring(start, end);
                    } else {
                        sid = imgSrc.substring(start);
                    }                    
                    if (sid != null && !sid.isEmpty()) {
                        try {
                            List<AttachmentBean> beans = AppContext.myDbUtils
                                    .findAll(Selector.from(AttachmentBean.class)
                                            .where("sid", "=", sid));
                            // A cached attachment is used only if its nativepath is non-empty and
                            // that file still exists. The first such record wins, and all its
                            // image fields replace the server's. Otherwise the server's fields are
                            // used. If sid is empty or the DB query throws, no image fields are
                            // set.
                            boolean isExist = false;
                            String src = "";
                            AttachmentBean targetAttachmentBean = new AttachmentBean();
                            if (beans != null && beans.size() > 0) {
                                for (AttachmentBean attachmentBean : beans) {
                                    if (attachmentBean.getNativepath() != null && !attachmentBean.getNativepath().isEmpty()) {
                                        src = attachmentBean.getNativepath();
                                        if (FileUtil.isFileExist(src)) {
                                            targetAttachmentBean = attachmentBean;
                                            isExist = true;
                                            break;
                                        }
                                    }                                                                        
                                }
                            }
                            if (isExist) {
                                if (src != null && !src.isEmpty()) {
                                    bean.setImg_src(src);
                                    bean.setImg_thumbsrc(src);
                                    bean.setImg_sid(targetAttachmentBean.getSid());
                                    bean.setImg_width(targetAttachmentBean.getWidth());
                                    bean.setImg_height(targetAttachmentBean.getHeight());
                                    bean.setImg_md5(targetAttachmentBean.getMd5());
                                    bean.setImg_type(targetAttachmentBean.getType());
                                }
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
                bean.setFile(file.file_name);
                bean.setFile_ico(FileUtil.getFileIco(file.file_type));
                bean.setFile_length(file.file_length);
                bean.setFile_sid(file.file_sid);
                bean.setFile_src(file.file_src);
                bean.setFile_type(file.file_type);
                // Own files are marked 6. Another user's file already in the download folder is
                // marked 3, so downloadFile offers to open it. In the other case no status is set
                // here.
                if (info.getSenderid().equals(
                        appContext.getLoginUser().getUserEternalId())) {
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
        respon.setIsQue(info.getIsQue());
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

    public boolean checkFileExists(String name) {
        // Looks for the last path segment of name inside ToolUtils.FILE_PATH_SDCARD. A name that
        // reduces to an empty segment, such as "." or "..", counts as absent.
        boolean status;
        String baseName = localFileName(name);
        if (!baseName.equals("")) {
            String path = ToolUtils.FILE_PATH_SDCARD;
            File newPath = new File(path + baseName);
            status = newPath.exists();
        } else {
            status = false;
        }
        return status;
    }

    /**
     * 取文件名的最后一段，用于在下载目录中定位文件
     */
    private static String localFileName(String name) {
        // Keeps only the last path segment, so "a/b/c.txt" becomes "c.txt" and every download and
        // open uses a plain name inside the download folder. A bare "." or ".." becomes "", which
        // callers treat as no file. null stays null.
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        if ("..".equals(baseName) || ".".equals(baseName)) {
            return "";
        }
        return baseName;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus, matching the registration in onCreateView, so replies stop
        // reaching this instance. The executor is then stopped and its running tasks are
        // interrupted.
        EventBus.getDefault().unregister(this);
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            executorService.shutdownNow();
        }
    }

    @Override
    public void onClick(View arg0) {
        // The emoji keyboard and the attachment panel exclude each other. Opening either one hides
        // the other and the soft keyboard.
        switch (arg0.getId()) {
            case R.id.image_face:
                if (mLlAffix.isShown()) {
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

            case R.id.et_msg:
                if (mLlAffix.isShown()) {
                    mLlAffix.setVisibility(View.GONE);
                }
                break;

            case R.id.bt_send:
                // The text is trimmed and run through EmojiFilter before the length check. The box
                // is cleared even when nothing is left to send.
                String msg = et_msg.getText().toString().trim();
                msg = EmojiFilter.filterEmoji(msg);
                et_msg.setText("");
                if (msg.length() <= 0) {
                    ToastUtil.showShort("请输入要发送的消息");
                    return;
                }
                sendMessage(msg, 0, "0");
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
                
            // The file picker leaves the attachment panel open. The camera and album entries close
            // it after starting.
            case R.id.tv_chatmain_affix_file:               
                showFileChooser();
                break;

            case R.id.tv_chatmain_affix_question:
                startQuestion();
                mLlAffix.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    private void startQuestion() {
        // Opens QuestionAddActivity with request code 5. The recipients are joined by commas,
        // names in "str" and uids in "strUid", using the same fallback to the activity's list as
        // sendMessage. For example, users a (1) and b (2) give "a,b" and "1,2". With nobody picked
        // it passes 所有人 and "0".
        StringBuilder str = new StringBuilder();
        StringBuilder strUid = new StringBuilder();
        List<UserInfo> users;
        if (receiveUserList != null && receiveUserList.size() > 0) {
            users = receiveUserList;
        } else {
            users = ((ChatAndTopicFragmentActivity) getActivity())
                    .getReceiverlist();
        }
        List<UserInfo> userInfos = users;
        if (userInfos != null && userInfos.size() > 0) {
            for (int i = 0; i < userInfos.size(); i++) {
                if (i != userInfos.size() - 1) {
                    str.append(userInfos.get(i).getUsername() + ",");
                    strUid.append(userInfos.get(i).getUid() + ",");
                } else {
                    str.append(userInfos.get(i).getUsername());
                    strUid.append(userInfos.get(i).getUid());
                }
            }
            Intent intent = new Intent(getActivity(),
                    QuestionAddActivity.class);
            intent.putExtra("chatroomInfo", chatroomInfo);
            intent.putExtra("str", str.toString());
            intent.putExtra("strUid", strUid.toString());
            startActivityForResult(intent, 5);
        } else {
            str.toString();
            strUid.toString();
            String str1 = "所有人";
            String strUid1 = "0";
            Intent intent = new Intent(getActivity(),
                    QuestionAddActivity.class);
            intent.putExtra("chatroomInfo", chatroomInfo);
            intent.putExtra("str", str1.toString());
            intent.putExtra("strUid", strUid1.toString());
            startActivityForResult(intent, 5);
        }
    }
    
    /**
     * 显示文件选择对话框获取选择的文件路径
     */
    private void showFileChooser() {
        // Single selection of plain files, with the root at external storage and /mnt as the error
        // directory. The chosen file is sent as a non-image file message after an existence check.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = 0;// 单选
        properties.selection_type = 0;// 选择文件
        properties.root = new File(Environment.getExternalStorageDirectory().getPath());
        properties.error_dir = new File("/mnt");
        // Instantiate FilePickerDialog with Context and DialogProperties.
        FilePickerDialog dialog = new FilePickerDialog(getActivity(), properties, R.style.FilePickerDialogCustom);
        dialog.setTitle("请选择一个文件");
        dialog.setPositiveBtnName("发送");
        dialog.setNegativeBtnName("取消");
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // Only the first selected path is used, which matches the single-selection mode
                // set above.
                String path = files[0];
                if (path != null) {
                    if (!(new File(path)).exists()) {
                        Toast.makeText(getActivity(), "文件不存在或文件错误",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        sendFileMsg(false, path, "0");
                    }
                }
            }
        });
        dialog.show();
    }

    public void sendMessage(final String msg, final int type,
            final String isQue) {
        // Sends text (type 0), a face image path (type 1), or a type 3 or type 8 message. A fresh
        // sign is put on a local row. For every type except 3 and 8, that row is appended at once
        // with createdate "-100", registered in msgArrays under its index, and given a 20 second
        // timeout. The network send then runs on a new thread through sendMsg.
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
        // 该消息唯一标识(唯一标识不能重复出现)(唯一标识谁请求)
        msgRespon.setSignCurrent(flagStr);
        ZZChatMessageBean ban = new ZZChatMessageBean();
        if (type == 0) {// 发文本信息
            ban.setText(msg);
        } else if (type == 1) {// 发送表情文件
            ban.setImg_src(msg);
            ban.setImg_type("1");
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser()
                .getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        // "-100" marks a row that has no server date yet. getMaxQid skips rows carrying it, and
        // case 0 replaces it with the date from the reply.
        msgRespon.setCreatedate("-100");
        msgRespon.setIsQue(isQue);
        if (type == 3) {
            msgRespon.setMsgType("3");
        }
        if (type == 8) {
            msgRespon.setMsgType("8");
        } else {
            msgRespon.setMsgType("1");
        }

        List<UserInfo> users = null;
        // The recipient fallback is the same as in startQuestion, sendFileMsg and rSendPictureMsg.
        // An empty or null activity list sends to all.
        if (receiveUserList != null && receiveUserList.size() > 0) {
            users = receiveUserList;
        } else {
            users = ((ChatAndTopicFragmentActivity) getActivity())
                    .getReceiverlist();
        }        
        Log.i("TAG", "L1714:ChatRoomFragment:receiveUserList="+receiveUserList.size());
        final List<UserInfo> userInfos = users;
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
            msgRespon.setReceivername(str.toString());
            msgRespon.setReceiverid(strUid.toString());
        } else {
            msgRespon.setReceivername("所有人");
            msgRespon.setReceiverid("0");
        }
        if (type != 3 && type != 8) {
            mDataArrays.add(msgRespon);
            mAdapter.notifyDataSetChanged();
            recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);            
            // 绑定消息存放数组位置变量
            final HashMap<String, Integer> map = new HashMap<String, Integer>();
            // index is the row's position at send time, and case 0 writes the server fields back
            // to that position.
            final int index = mDataArrays.size() - 1;
            map.put(flagStr, index);
            msgArrays.add(map);
                       
            // 发送消息20秒超时线程
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (msgArrays.contains(map)) {
                        mDataArrays.get(index).setIsTimeout(1);
                        mHandler.sendEmptyMessage(6);
                    }
                }
            }, 20 * 1000);
        }       
        
        new Thread() {
            @Override
            public void run() {
                sendMsg(msg, flagStr, userInfos, type, isQue);
            }
        }.start();
    }
    
    public void startImagePick() {
        // Below KitKat, ACTION_GET_CONTENT is used. From KitKat on, ACTION_PICK on external images
        // is used. Both come back with request code 2, which onActivityResult handles behind a
        // confirmation dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {// 4.4以下版本
            Intent intent = new Intent();
            /* 开启Pictures画面Type设定为image */
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            /* 使用Intent.createChooser开启图库 */
            startActivityForResult(Intent.createChooser(intent, "请选择图片"), 2);
        }else{  // 4.4版本及以上
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "请选择图片"), 2);
        }
    }

    public void sendMsg(String msg, String flagStr, List<UserInfo> userInfos, int type, String isQue) {
        // 客户端存在且在线
        if (appContext.isClientStart() && AppContext.sClient != null) {
            // 客户端接口实现
            TranObject<String> o = new TranObject<String>(3);
            // 创建请求实体
            RequestMessage message = new RequestMessage();
            message.setType("3");// MSGType标识:异步请求标签
            message.setVersion("150508");
            message.setSignCurrent(flagStr);// 该消息唯一标识
            message.setSignParent("");// 该消息上级标识（即上条消息返回的唯一标识）
            message.setMarkCurrent("ZZCHAT0001");// 消息标识
            message.setPageId(AppContext.pageId);
            message.setfUid(appContext.getLoginUser().getUserEternalId());// 发送人id
            message.setAct("sendmsg");// 发送消息
            message.setDeviceType("3");// 设备类型，为手机客户端类型
            // 消息类型id
            if (type == 3) {
                message.setMsgType("3");
            } else if (type == 8) {
                message.setMsgType("8");
            } else {
                message.setMsgType("1");
            }
            message.setChatroomGuid(chatroomInfo.getGuid());
            message.setuName(appContext.getLoginUser().getUserShowName());
            message.setIsQuestion(isQue);// 判断消息是否是提问
            ZZChatMessageBean chatBean = new ZZChatMessageBean();
            chatBean.setVersion("150508");
            chatBean.setType("1");
            chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());// 发送人id
            if (userInfos != null && userInfos.size() > 0) {
                StringBuilder strUid = new StringBuilder();// 接受者id
                StringBuilder str = new StringBuilder();// 接收者name
                for (int i = 0; i < userInfos.size(); i++) {
                    if (i != userInfos.size() - 1) {
                        str.append(userInfos.get(i).getUsername() + ",");
                        strUid.append(userInfos.get(i).getUid() + ",");
                    } else {
                        str.append(userInfos.get(i).getUsername());
                        strUid.append(userInfos.get(i).getUid());
                    }
                }
                chatBean.setReceiverid(strUid.toString());// 接受者id
                message.setReceiverName(str.toString());// 接受者name
                message.setReceiverId(strUid.toString());
            } else {
                message.setReceiverId("0");
                chatBean.setReceiverid("0");// 接受者id
                message.setReceiverName("所有人");// 接受者name
            }
            chatBean.setCreatedate(appContext.getProxyDate());
            chatBean.setChatroomguid(chatroomInfo.getGuid());
            chatBean.setGuid(flagStr);               
            // Text, type 3 and type 8 go into the text field. Any other type, which here is type
            // 1, becomes an img_src with img_type "1", the face form that buildMsgBean reads back
            // as an emoji.
            if (type == 0 || type == 3 || type == 8) {
                chatBean.setText(msg);
            } else {
                chatBean.setImg_src(msg);
                chatBean.setImg_type("1");
            }
            String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
            // The bean XML is escaped with encodeAmp before it is embedded as the content of the
            // outer request XML.
            message.setContent(StrDecodeAndEncod.encodeAmp(msgStr));
            String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
            // 使用加密方式发送UTF-8字符串
            String encryptStr = EncryptUtil.getEncryptMsgString(
                    3,
                    "ZZCHAT0001", str);
            o.setObject(encryptStr);
            AppContext.sClient.sendMsg(o);
        }
    }

    public void firstRequestGetHistoryMsg() {
        new Thread() {
            @Override
            public void run() {
                // Asks for server status and the first history batch under a fresh
                // firstRequestHistoryMsgFlag. The request passes this room's guid, the stored ov,
                // isShield and the stored max sids, and the reply is handled in getMessage.
                // Without a client or a network, code 12 is posted at once. With only sClient
                // missing, nothing is sent.
                if (appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected()) {
                    if (AppContext.sClient != null) {
                        // 客户端接口实现
                        TranObject<String> o = new TranObject<String>(4);
                        // 创建请求实体
                        HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
                        msg.setType("3");// MSGType标识:异步请求标签
                        msg.setVersion("150508");
                        int n = 10000000 + (int) (Math.random() * 100000000);
                        firstRequestHistoryMsgFlag = EncryptUtil.get32MD5Str(String.valueOf(n))
                                .toUpperCase(Locale.CHINESE);
                        msg.setSignCurrent(firstRequestHistoryMsgFlag);
                        msg.setSignParent("");
                        msg.setMarkCurrent("ZZCHAT0001");
                        msg.setPageid(AppContext.pageId);
                        msg.setFuid(appContext.getLoginUser().getUserEternalId());
                        msg.setAct("getserverstatuformobile");// 获取服务器状态
                        msg.setDevicetype("3");
                        msg.setCg(chatroomInfo.getGuid());
                        msg.setQi("0");
                        msg.setIsfirst("1");
                        msg.setIc("1");//get the count of chaorooms
                        msg.setOs("1");// get the OS info
                        msg.setOv(AppContext.ov);// get the version of OS info
                        msg.setIh(AppContext.isShield);// get the isShieldMessage of isShield
                        msg.setPrivateMaxSid(AppContext.SiMaxSid);
                        msg.setFs(AppContext.maxMessageSid);
                        msg.setIgpcs("1");//get the count of challenge
                        String str = HeartbeatMsgInfo.writeXmlStr(msg);        
                        // 使用加密方式发送UTF-8字符串
                        String encryptStr = EncryptUtil.getEncryptMsgString(
                                3,
                                "ZZCHAT0001", str);
                        o.setObject(encryptStr);
                        AppContext.sClient.sendMsg(o);
                        
                        // After the request is sent, an "intervel" broadcast is sent with
                        // intervel_status and this room's guid.
                        Intent broadCast = new Intent();
                        broadCast.setAction("intervel");
                        broadCast.putExtra("intervel", "intervel_status");
                        broadCast.putExtra("guid", chatroomInfo.getGuid());
                        getActivity().sendBroadcast(broadCast);
                    }
                } else {
                    mHandler.sendEmptyMessage(12);
                }
            }
        }.start();
    }

    // this is for hiding softKeyboard
    public void hideSoftInputView() {
        InputMethodManager manager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for et_msg's window, then sleeps 80 ms on the calling thread before
        // returning.
        manager.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void findViewById() {
        et_msg = (EditText) view.findViewById(R.id.et_msg);
        image_face = (ImageButton) view.findViewById(R.id.image_face);
        bt_add = (ImageButton) view.findViewById(R.id.bt_add);
        bt_send = (Button) view.findViewById(R.id.bt_send);
        mListView = (RecyclerView) view.findViewById(R.id.lv_msgwindow);
        progressbar = (LinearLayout) view.findViewById(R.id.progressbar);
        mLlAffix = (LinearLayout) view.findViewById(R.id.ll_chatmain_affix);
        mTvTakPicture = (TextView) view.findViewById(R.id.tv_chatmain_affix_take_picture);
        mIvAffixAlbum = (TextView) view.findViewById(R.id.tv_chatmain_affix_album);
        mIvAffixFile = (TextView) view.findViewById(R.id.tv_chatmain_affix_file);
        mTvQuestion = (TextView) view.findViewById(R.id.tv_chatmain_affix_question);
        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh_layout);
        relistview = (HorizontalListView) view.findViewById(R.id.relistview);
        // reAdapter wraps receiveUserList itself, so changes to that list appear in the strip
        // after notifyDataSetChanged.
        reAdapter = new ReAdapter(getActivity(), receiveUserList);
        relistview.setAdapter(reAdapter);
        relistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                    int position, long arg3) {
                // A tap removes that recipient. When the last one goes, the strip hides and the
                // user held in mInfo is dropped from activity.infos by uid. Both selection sets of
                // the activity are cleared on every tap.
                receiveUserList.remove(position);
                if (receiveUserList.size() <= 0
                        && relistview.getVisibility() == View.VISIBLE) {
                    relistview.setVisibility(View.GONE);
                    ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
                    for (Iterator<UserInfo> mIter = activity.infos
                            .iterator(); mIter.hasNext();) {
                        UserInfo userInfo = mIter.next();
                        if (mInfo.getUid().equals(userInfo.getUid())) {
                            mIter.remove();
                        }
                    }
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

    public class UploadFileListener implements UploadUtil.UploadListener {
        @Override
        public void uploadProgress(int progress, String flagStr) {
            setUpFileStatus(flagStr, 5, progress);
            updateSingleRowBySignCurrent(flagStr);
        }

        @Override
        public void uploadSuccess(final String successResult, final String flagStr, 
                final String receiverId, final String receiverName) {
            // The gate is opened first, so the next queued upload can start once the server
            // confirms this message.
            isUploading = false;           
            setUpFileStatus(flagStr, 5, 100);
            updateSingleRowBySignCurrent(flagStr);
            new Thread() {
                @Override
                public void run() {
                    BufferedReader bufferedReader = null;
                    try {
                        if (mDataArrays != null && mDataArrays.size() > 0) {
                            for (ZZChatMsgRespon msgRespon : mDataArrays) {
                            
                                String signCurrent = msgRespon.getSignCurrent();
                                String msgType = msgRespon.getMsgType();
                                if (signCurrent != null && !signCurrent.isEmpty()
                                        && signCurrent.equals(flagStr)) {
                                    // successResult is read as "...?value", and the text after the
                                    // last '?' is taken as the server sid. For example,
                                    // "UploadSuccess?9F3A" gives "9F3A".
                                    int position = successResult.lastIndexOf("?");// 最后一个?的位置
                                    String str = successResult.substring(position + 1);
                                    String imgMd5 = "";
                                    // Images are sent only when the result starts with
                                    // "UploadSuccess?". Other results send nothing, and the row
                                    // stays in status 5.
                                    if ("7".equals(msgType)
                                            && successResult.startsWith("UploadSuccess?")) {
                                        int position1 = successResult.lastIndexOf("?");// 最后一个?的位置                      
                                        String sid = successResult.substring(position1 + 1);
                                        String path = msgRespon.getContent_mobile().getImg_src();                                                                                                                                 
                                        imgMd5 = msgRespon.getContent_mobile().getImg_md5();
                                        StringBuilder result = new StringBuilder();
                                        
                                        // Fetches the thumbnail names for the uploaded sid. The
                                        // file message is sent only when both thumbimg and
                                        // thumbimg200 are present in the response.
                                        String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid="
                                                    + sid;
                                        try {
                                            bufferedReader = new BufferedReader(new InputStreamReader(
                                                    FileUtil.getImageStream(thumbimgPath)));
                                            String line = null;
                                            while ((line = bufferedReader.readLine()) != null) {
                                                result.append(line);
                                            }
                                            // Round brackets are removed so that a body wrapped as
                                            // ({...}) parses as a plain JSON object.
                                            JSONObject obj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
                                            // 缩略图
                                            String thumbimg = obj.getString("thumbimg");                                           
                                            String thumbimg200 = obj.getString("thumbimg200");
                                            if (thumbimg != null&&thumbimg200 != null) {                                                                                                                                             
                                                sendFileMsgToServer(sid, flagStr, path, receiverId, 
                                                        receiverName, msgType, imgMd5, isQuestion, thumbimg, thumbimg200);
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
                                        // The local path is kept for the request, while the row
                                        // switches to the server download link with its &amp;
                                        // already escaped.
                                        msgRespon.getContent_mobile().setFile_src("filehandle.aspx?act=down&amp;sid=" + str);                                        
                                        sendFileMsgToServer(str, flagStr, path, receiverId, receiverName, msgType, imgMd5, isQuestion, null, null);
                                    }
                                    // Only the first row with this sign is handled.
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
        public void uploadFail(String failResult, final String flagStr) {
            // Marks the row 7 with progress 0, so the owner can re-upload it from the row. Like a
            // confirmed send, it then starts the next row waiting in status 8, so one failure does
            // not stall the rows queued behind it.
            Log.e("上传失败", "上传失败！" + failResult);
            isUploading = false;
            setUpFileStatus(flagStr, 7, 0);
            updateSingleRowBySignCurrent(flagStr);
            new Thread() {
                @Override
                public void run() {
                    if (mDataArrays != null && mDataArrays.size() > 0) {
                        for (ZZChatMsgRespon msgRespon : mDataArrays) {                 
                            String msgType = msgRespon.getMsgType();
                            int fileStatus = msgRespon.getFileStatus();
                            if (fileStatus == 8 && ("7".equals(msgType)
                                    || "2".equals(msgType))) {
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

    private void isForbidSpeak(boolean isFirst, boolean isEm) {
        boolean isStop = false;
        // The ban holds when this room's guid appears in AppContext.os's disablesendmsg list.
        if (AppContext.os != null && AppContext.os.getDisablesendmsg() != null) {
            for (int i = 0; i < AppContext.os
                    .getDisablesendmsg().length; i++) {
                String guid = AppContext.os
                        .getDisablesendmsg()[i].getGuid();
                if (chatroomInfo.getGuid().equals(guid)) {
                    isStop = true;
                    break;
                }
            }
        }

        // Changes apply on the first call or when os was present in the reply (isEm false). A new
        // ban shows a toast and disables the controls with the notice in the box. A lifted ban
        // shows a toast, clears the box and re-enables them. When the state has not changed,
        // nothing is shown.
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

    private void isForbidInto() {
        // When this room's guid is in AppContext.os's limitedaccess list, the hosting activity is
        // finished and a toast names the room.
        boolean isStop = false;
        if (AppContext.os != null
                && AppContext.os.getLimitedaccess() != null) {
            for (int i = 0; i < AppContext.os
                    .getLimitedaccess().length; i++) {
                String guid = AppContext.os
                        .getLimitedaccess()[i].getGuid();
                if (chatroomInfo.getGuid().equals(guid)) {
                    isStop = true;
                    break;
                }
            }
        }
        if (isStop) {
            getActivity().finish();
            Toast.makeText(getActivity(),
                    "您已被请离 <" + chatroomInfo.getName() + "> 频道", Toast.LENGTH_LONG)
                    .show();
        }
    }

    // this is for select image
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            final Intent imageReturnIntent) {
        // Only RESULT_OK results are handled. While banned, every one is refused with a toast,
        // including the question result (5). Exceptions are printed and dropped.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (isNotSpeak) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "您已被禁言,发送失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    switch (requestCode) {
                        // Camera result: the file was named in cameraImagePath before launch, so
                        // only its existence is checked before sending.
                        case 1:
                            // 判断文件是否存在
                            if (cameraImagePath != null && new File(cameraImagePath).exists()) {
                                sendFileMsg(true, cameraImagePath, "0");
                            } else {
                                Toast.makeText(getActivity(), "文件不存在或文件错误",
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // Gallery result: sends only after the user confirms. The path is read
                        // from the MediaStore DATA column of the returned uri.
                        case 2:
                            new CustomDia(getActivity(), CustomDia.DiaType.NORMAL)
                            .cancelable(false).title("发送图片").contentText("确定要发送吗?")
                            .confirmText("发送").confirmClick(new CustomDia.BtnCallback() {
                                @Override
                                public void onclick(CustomDia dialog) {
                                    dialog.dismiss();
                                    // 获得图片的uri
                                    Uri selectedImage = imageReturnIntent.getData();
                                    if (selectedImage.toString().contains("file")) {
                                        String path = selectedImage.toString().substring(7);
                                        selectedImage = FileUtil.filePathToUri(
                                                getActivity(), path);
                                    }
                                    if (selectedImage != null) {
                                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                                        // 查询选择图片
                                        Cursor cursor = getActivity().getContentResolver()
                                                .query(selectedImage, filePathColumn,
                                                        null, null, null);
                                        if (cursor != null) {
                                            // 移动到第一行
                                            cursor.moveToFirst();
                                            int columnIndex = cursor
                                                    .getColumnIndex(filePathColumn[0]);
                                            // 获取图片路径
                                            String picturePath = cursor
                                                    .getString(columnIndex);

                                            cursor.close();
                                            // 判断文件是否存在
                                            if (!(new File(picturePath)).exists()) {
                                                Toast.makeText(getActivity(), "文件不存在或文件错误",
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Stored in cameraImagePath because sendFileMsg
                                                // reads image paths from that field.
                                                cameraImagePath = picturePath;
                                                sendFileMsg(true, cameraImagePath, "0");
                                            }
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

                        case 5:
                            onResult(requestCode, resultCode, imageReturnIntent);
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

    // 拍照
    private void startTakePhoto() {        
        // Needs mounted external storage. ToolUtils.IMAGE_PATH_SDCARD is created when it is
        // missing, with a toast either way. Without storage the user is told and nothing starts.
        String savePath = "";

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {// 有SD卡
            savePath = ToolUtils.IMAGE_PATH_SDCARD;
            File savedir = new File(savePath);
            if (!savedir.exists()) {
                boolean isSuccess = savedir.mkdirs();// 创建图片缓存文件夹
                if (isSuccess) {
                    Toast.makeText(getActivity(), "创建图片缓存文件夹成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "创建图片缓存文件夹失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (TextUtils.isEmpty(savePath)) {
            ToastUtil.showShort("无法保存照片，请检查SD卡是否挂载");
            return;
        }
        long timeStamp = System.currentTimeMillis();
        // The random part runs from 100000000 to 1099999999, which is still below the int limit.
        // Together with the millisecond timestamp it names the photo
        // calnolia_<millis>_<random>.jpg.
        int randomImgName = 100000000 + (int) (Math.random() * 1000000000);
        String fileName = "calnolia_"+ timeStamp + "_" + randomImgName + ".jpg";// 照片命名    
        File out = new File(savePath, fileName);
        Uri uri = Uri.fromFile(out);
        // Saved before the camera starts, so case 1 of onActivityResult can find the file the
        // camera writes to the uri.
        cameraImagePath = savePath + fileName;// 该照片的绝对路径
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }

    /**
     * this is for send FileMsg
     * @param isImageType true is imageType : false is fileType
     * @param path native path of file
     * @param isQue  is question : "1"?"0"
     */
    public void sendFileMsg(final boolean isImageType, final String path, final String isQue) {              
        // Adds a local row in status 8 with progress 0 and starts uploadFile. The row's sign later
        // ties the upload callbacks and the server reply to it. For other files, the name, type,
        // size text and icon come from FileUtil, and file_src holds the local path until the
        // upload succeeds.
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
        // 该消息唯一标识(唯一标识不能重复出现)(唯一标识谁请求)
        msgRespon.setSignCurrent(flagStr);
        ZZChatMessageBean ban = new ZZChatMessageBean();
        // Only a question ("1") overrides cameraImagePath with path. isQuestion keeps the flag for
        // the later upload success callback.
        if (isQue != null && isQue.equals("1")) {
            cameraImagePath = path;
            isQuestion = isQue;
        } else {
            isQuestion = "0";
        }
        if (isImageType) {
            msgRespon.setMsgType("7");
            ban.setImg_src(cameraImagePath);
            ban.setImg_thumbsrc(cameraImagePath);
            Bitmap bitmap = ImageUtils.getBitmapByPath(cameraImagePath);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The MD5 is taken over the bitmap re-encoded as PNG at quality 100, not over the
            // original file bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            String imgMd5 = MD5Utils.getMD5(byteArray);
            ban.setImg_md5(imgMd5);
        } else {
            msgRespon.setMsgType("2");
            ban.setFile(FileUtil.getFileName(path));
            ban.setFile_type(FileUtil.getFileFormat(path));       
            ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(path)));
            ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(path)));
            ban.setFile_src(path);
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser()
                .getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        msgRespon.setCreatedate("-100");
        msgRespon.setIsQue(isQue);
        List<UserInfo> users;
        if (receiveUserList != null && receiveUserList.size() > 0) {
            users = receiveUserList;
        } else {
            users = ((ChatAndTopicFragmentActivity) getActivity())
                    .getReceiverlist();
        }
        List<UserInfo> userInfos = users;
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
            msgRespon.setReceivername(str.toString());
            msgRespon.setReceiverid(strUid.toString());
        } else {
            msgRespon.setReceivername("所有人");
            msgRespon.setReceiverid("0");
        }
        String receiverId = msgRespon.getReceiverid();// 消息接收者用户Id
        String receiverName = msgRespon.getReceivername();// 消息接收者用户昵称
        // Status 8 queues the row. If no upload is running it starts now, and otherwise it waits
        // until a confirmed send or a failure picks the next row in status 8.
        msgRespon.setFileStatus(8);// 原始图片文件准备上传
        msgRespon.setProgress(0);
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFile(path, flagStr, receiverId, receiverName);        
    }

    // 重发图片消息
    private void rSendPictureMsg(final boolean isImageType, final String path, String imgMd5) {
        // Resends a previewed image as a new message. Unlike sendFileMsg it takes the MD5 supplied
        // by the preview instead of computing one, sets no question flag, and reads no shared path
        // field.
        int n = 10000000 + (int) (Math.random() * 100000000);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE);
        final ZZChatMsgRespon msgRespon = new ZZChatMsgRespon();
        // 该消息唯一标识(唯一标识不能重复出现)(唯一标识谁请求)
        msgRespon.setSignCurrent(flagStr);
        ZZChatMessageBean ban = new ZZChatMessageBean();
        if (isImageType) {
            msgRespon.setMsgType("7");
            ban.setImg_src(path);
            ban.setImg_thumbsrc(path);
            ImageUtils.getBitmapByPath(path);
            ban.setImg_md5(imgMd5);
            Log.i("TAG", "imgMd5="+imgMd5);
        } else {
            msgRespon.setMsgType("2");
            ban.setFile(FileUtil.getFileName(path));
            ban.setFile_type(FileUtil.getFileFormat(path));
            ban.setFile_length(FileUtil.getFileSize(FileUtil.getFileSize(path)));
            ban.setFile_ico(FileUtil.getFileIco(FileUtil.getFileFormat(path)));
            ban.setFile_src(path);
        }
        msgRespon.setContent_mobile(ban);
        msgRespon.setSenderid(appContext.getLoginUser()
                .getUserEternalId());
        msgRespon.setSendername(appContext.getLoginUser().getUserShowName());
        msgRespon.setCreatedate("-100");
        List<UserInfo> users;
        if (receiveUserList != null && receiveUserList.size() > 0) {
            users = receiveUserList;
        } else {
            users = ((ChatAndTopicFragmentActivity) getActivity())
                    .getReceiverlist();
        }
        List<UserInfo> userInfos = users;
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
            msgRespon.setReceivername(str.toString());
            msgRespon.setReceiverid(strUid.toString());
        } else {
            msgRespon.setReceivername("所有人");
            msgRespon.setReceiverid("0");
        }
        String receiverId = msgRespon.getReceiverid();// 消息接收者用户Id
        String receiverName = msgRespon.getReceivername();// 消息接收者用户昵称
        msgRespon.setFileStatus(8);// 原始图片文件准备上传
        msgRespon.setProgress(0);
        mDataArrays.add(msgRespon);
        mAdapter.notifyDataSetChanged();
        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFile(path, flagStr, receiverId, receiverName);
    }
    
    private void uploadFile(final String filePath, final String flagStr, final String receiverId, final String receiverName) {
        new Thread() {
            @Override
            public void run() {
                
                // Starts only when no upload is running. Otherwise it returns, and the row stays
                // in status 8 until a finished upload picks it up.
                if (!isUploading) {
                    isUploading = true;
                    // Spaces are removed from the name used for the upload. The local path itself
                    // is passed on unchanged.
                    String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
                    UploadUtil uploadUtil = UploadUtil.getInstance();
                    // Any current upload of the singleton is stopped, and after a 1.5 s pause the
                    // new UploadInfo with the shared listener is started.
                    uploadUtil.stopUpload();
                    try {
                        sleep(1500);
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

    public AttachmentBean buildAttachmentBean(String sourceId,
            String imageFilePath, String md5) {
        // Records a sent image for reuse. src and thumbnail are the server getimg and getsmallimg
        // links for sourceId.
        AttachmentBean attachmentBean = new AttachmentBean();
        attachmentBean.setSid(sourceId);
        attachmentBean.setSrc("filehandle.aspx?act=getimg&sid=" + sourceId);
        attachmentBean
                .setThumbsrc("filehandle.aspx?act=getsmallimg&sid="
                        + sourceId + "&mode=7&width=200");
        int[] resul = ToolUtils.getBitmapWidthHeight(imageFilePath);
        // When the local file's size can be read, width, height, md5 and native path are filled
        // in. Otherwise case 11 shows 文件未找到, and the bean keeps only the sid and the two links.
        if (resul != null && resul.length != 0) {
            attachmentBean.setWidth(String.valueOf(resul[0]));
            attachmentBean.setHeight(String.valueOf(resul[1]));
            attachmentBean.setMd5(md5);
            attachmentBean.setType("");
            attachmentBean.setNativepath(imageFilePath);
        } else {
            mHandler.sendEmptyMessage(11);
        }
        return attachmentBean;
    }

    /**
     * 文件上传成功后发送MSG到服务器
     * @param sid sid
     * @param flagStr 该消息唯一标识
     * @param path 文件路径
     * @param receiverId 消息接收者用户Id
     * @param receiverName 消息接收者用户昵称
     * @param msyType 消息类型
     * @param imgMd5 图片md5
     * @param isQue isQue
     * @param thumbimg 缩略图
     * @param thumbimg200 缩略图200
     */
    public void sendFileMsgToServer(String sid, String flagStr, String path, String receiverId,  String receiverName,
            String msyType, String imgMd5, String isQue, String thumbimg, String thumbimg200) {
        // 客户端存在且在线
        if (appContext.isClientStart() && AppContext.sClient != null) {
            // 客户端接口实现
            TranObject<String> o = new TranObject<String>(3);
            // 创建请求实体
            RequestMessage message = new RequestMessage();
            // Sends the sendmsg request for an uploaded file under the row's own sign, so
            // getMessage can match the reply to the row. The message type is always "1", and the
            // kind of attachment shows in the bean fields. Nothing is sent without a started
            // client and sClient.
            message.setType("3");// MSGType标识:异步请求标签
            message.setVersion("150508");
            message.setSignCurrent(flagStr);// 该消息唯一标识
            message.setSignParent("");// 该消息上级标识（即上条消息返回的唯一标识）
            message.setMarkCurrent("ZZCHAT0001");// 消息标识
            message.setPageId(AppContext.pageId);
            message.setfUid(appContext.getLoginUser().getUserEternalId());// 发送人id
            message.setAct("sendmsg");// 发送消息
            message.setDeviceType("3");// 设备类型，为手机客户端类型
            // 消息类型id
            message.setMsgType("1");
            message.setChatroomGuid(chatroomInfo.getGuid());
            message.setuName(appContext.getLoginUser().getUserShowName());
            ZZChatMessageBean chatBean = new ZZChatMessageBean();
            chatBean.setVersion("150508");
            chatBean.setType("1");
            chatBean.setSenderid(appContext.getLoginUser().getUserEternalId());// 发送人id
            chatBean.setReceiverid(receiverId);// 接受者id
            message.setReceiverName(receiverName);// 接受者name
            message.setReceiverId(receiverId);           
            chatBean.setCreatedate(appContext.getProxyDate());
            chatBean.setChatroomguid(chatroomInfo.getGuid());
            chatBean.setGuid(flagStr);            
            chatBean.setSid(sid);
            if ("7".equals(msyType)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // inJustDecodeBounds reads only the image header, so the width and height are
                // obtained without decoding the pixels.
                BitmapFactory.decodeFile(path, options);
                chatBean.setImg_width(String.valueOf(options.outWidth));
                chatBean.setImg_height(String.valueOf(options.outHeight));
                chatBean.setImg_md5(imgMd5);
                chatBean.setThumbimg(thumbimg);
                chatBean.setThumbimg200(thumbimg200);
            } else if ("2".equals(msyType)) {
                chatBean.setFile_src(path);
            }
            message.setIsQuestion(isQue);// 是否为提问
            String msgStr = ZZChatMessageBean.writeXmlStr(chatBean);
            // The bean XML is escaped with encodeAmp before embedding, as in sendMsg.
            msgStr = StrDecodeAndEncod.encodeAmp(msgStr);// 对消息内容中的&amp转义
            message.setContent(msgStr);// 内容去xml化
            String str = RequestMessage.writeXmlStr(message).replace("\\/", "/");
            // 使用加密方式发送UTF-8字符串
            String encryptStr = EncryptUtil.getEncryptMsgString(
                    3,
                    "ZZCHAT0001", str);
            o.setObject(encryptStr);
            AppContext.sClient.sendMsg(o);
        }
    }

    public void onResult(int requestCode, int resultCode,
            final Intent imageReturnIntent) {
        // Reload after a question is posted. The progress bar is shown and input and the More
        // button are disabled if they were not already, all rows are cleared, and the first-load
        // request is repeated with isFirstEnter set so the new batch scrolls to the bottom.
        if(progressbar!=null){
            if (progressbar.getVisibility() == View.GONE) {
                progressbar.setVisibility(View.VISIBLE);
                disabledWidget("");
                if (getActivity() != null) {
                    ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
                    activity.btnMore.setEnabled(false);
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
        // Clears AppContext.cumMap and saves this room's read position in one of two saved lists,
        // chosen by classify: cocChatBack for 2, cocDwBack for 3. Other values save nothing.
        AppContext.cumMap.clear();
        if (AppContext.classify == 2) {
            if (AppContext.coc != null) {
                for (ChatOnlineCountMsgInfo coc : AppContext.coc) {
                    if (coc.getGuid().equalsIgnoreCase(
                            chatroomInfo.getGuid())) {
                        // maxQid starts from this room's coc entry, or keeps its previous value
                        // when there is none. It is raised to the last row's queue id when that is
                        // larger. For example, a coc maxqid of 120 and a last row of 125 give 125.
                        maxQid = coc.getMaxqid();
                        break;
                    }
                }
            }
            if (mDataArrays != null && mDataArrays.size() != 0) {
                String qid = mDataArrays.get(mDataArrays.size() - 1).getQueueId();
                if (qid != null) {
                    if (Integer.valueOf(qid).intValue() > Integer.valueOf(maxQid).intValue()) {
                        maxQid = qid;
                    }
                }
            }
            for (ChatOnlineCountMsgInfo chat : AppContext.cocChatBack) {
                if (chat.getGuid().equalsIgnoreCase(
                        chatroomInfo.getGuid())) {
                    // For classify 2 the saved value is only ever raised.
                    if (Integer.valueOf(chat.getMaxqid())
                            .intValue() < Integer.valueOf(maxQid)
                            .intValue()) {
                        chat.setMaxqid(maxQid);
                    }
                    break;
                }
            }
        } else if (AppContext.classify == 3) {
            if (AppContext.coc != null) {
                for (ChatOnlineCountMsgInfo coc : AppContext.coc) {
                    if (coc.getGuid().equalsIgnoreCase(
                            chatroomInfo.getGuid())) {
                        maxQid = coc.getMaxqid();
                        break;
                    }
                }
            }
            if (mDataArrays != null && mDataArrays.size() != 0) {
                String qid = mDataArrays.get(mDataArrays.size() - 1).getQueueId();
                if (qid != null) {
                    if (Integer.valueOf(qid).intValue() > Integer.valueOf(maxQid).intValue()) {
                            maxQid = qid;
                    }
                }
            }
            for (ChatOnlineCountMsgInfo chat : AppContext.cocDwBack) {
                if (chat.getGuid().equalsIgnoreCase(
                        chatroomInfo.getGuid())) {
                    // For classify 3 the saved value is overwritten with maxQid as it stands.
                    chat.setMaxqid(maxQid);
                    break;
                }
            }
        }
    }

    // 禁用输入相关控件
    private void disabledWidget(String str) {
        // Locks the input bar. A non-empty str is put in the box as a notice, as isForbidSpeak
        // does with the ban text, while "" leaves the text alone. An open attachment panel or
        // emoji keyboard is closed.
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
        // Re-enables the four input controls only. Callers decide when, and the notice text is
        // cleared by isForbidSpeak, not here.
        et_msg.setEnabled(true);
        bt_send.setEnabled(true);
        image_face.setEnabled(true);
        bt_add.setEnabled(true);
    }

    /**
     * View holder for a recipient item, so each recycled view finds its name TextView once.
     */
    static class UnameHolder {
        TextView uname;
    }

    /**
     * Adapter for relistview over the list passed in, which is receiveUserList. It reflects
     * changes after notifyDataSetChanged, and each item shows only the username.
     */
    public class ReAdapter extends BaseAdapter {

        private Context context;
        private List<UserInfo> reList;
        private LayoutInflater mInflater;

        ReAdapter(@SuppressWarnings("hiding") Context context,
                List<UserInfo> relist) {
            this.context = context;
            reList = relist;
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
            UnameHolder holder = null;
            final UserInfo info = reList.get(position);
            // A recycled convertView keeps its holder in the tag, so only new views are inflated
            // and searched.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.revice_uname_item,
                        null);
                holder = new UnameHolder();
                holder.uname = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (UnameHolder) convertView.getTag();
            }
            holder.uname.setText(info.getUsername());
            
            return convertView;
        }
    }

    private void showReUploadDialog(final ZZChatMsgRespon entity) {
        // Only a row in status 7 gets the dialog. 重新上传 puts the row back to 8 with progress 0 and
        // calls uploadFile with its own sign. If another upload is running, the row waits in the
        // queue.
        int fileStatus = entity.getFileStatus();        
        if (fileStatus == 7) {
            final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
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
                        Toast.makeText(appContext, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    dlg.cancel();
                }
            });
        }
    }

    private void downloadFile(final ZZChatMsgRespon entity) {
        int fileStatus = entity.getFileStatus();        
        // Statuses 1 and 2 (download starting or running), 5 (upload running) and 8 (upload
        // queued) get no dialog.
        if (fileStatus == 2 || fileStatus == 5 || fileStatus == 1 || fileStatus == 8) {
            return;
        }
        // 对话框
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口弹出动画
        window.setWindowAnimations(R.style.PopupAnimation);
        // 设置对话框布局
        window.setContentView(R.layout.alertdialog);
        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
        
        // The first item reads 下载文件, 打开文件 or 重新下载 depending on the status. Status 6, own files,
        // checks the download folder first. Any other status leaves the labels from the layout.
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
                if (new File(ToolUtils.FILE_PATH_SDCARD + localFileName(entity.getContent_mobile().getFile())).exists()) {
                    tv_content1.setText("打开文件");
                    ll_content2.setVisibility(View.VISIBLE);
                    tv_content2.setText("重新下载");
                } else {
                    tv_content1.setText("下载文件");
                }
                break;
        }
        
        // The listeners are chosen by comparing the label text, so this string must stay identical
        // to the labels set in the switch.
        if (tv_content1.getText().equals("打开文件")) {            
            tv_content1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {                   
                    String path = ToolUtils.FILE_PATH_SDCARD + localFileName(entity.getContent_mobile().getFile());
                    OpenFileUtil.openFile(getActivity(), path);                   
                    dlg.cancel();
                }
            });
            
            tv_content2.setOnClickListener(new OnClickListener() {              
                @Override
                public void onClick(View v) {                   
                    startDownloadFile(entity);
                    dlg.cancel();
                }
            });
        } else {
            tv_content1.setOnClickListener(new OnClickListener() {              
                @Override
                public void onClick(View v) {                   
                    startDownloadFile(entity);
                    dlg.cancel();
                }
            });
        }
    }
    
    private void startDownloadFile(final ZZChatMsgRespon entity) {
        // Downloads file_src relative to UploadFile.GET_URL into a new file named after the last
        // segment of the file name. HTML entities in the link are undone first, such as the &amp;
        // written in uploadSuccess. Rows are tracked by file_sid.
        final String sid = entity.getContent_mobile().getFile_sid();
        String url = entity.getContent_mobile().getFile_src();
        final String fileName = localFileName(entity.getContent_mobile().getFile());
        String urlPath = (UploadFile.GET_URL + url).replace("&amp;", "&").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&acute;", "'").replace("&lt;", "<");
        // An empty name, or a failure to create the target, shows the SD card toast and starts
        // nothing.
        String target = TextUtils.isEmpty(fileName) ? null : ToolUtils.createNewDownloadFile(fileName);
        if (target != null && !TextUtils.isEmpty(target)) {
            setFileStatusBySid(sid, 1, 0);
            updateSingleRowBySid(sid);
            HttpUtils http = new HttpUtils();
            http.download(urlPath, target, new RequestCallBack<File>() {
                @Override
                public void onLoading(long total, long current,
                        boolean isUploading) {
                    // Progress is current over total as a percentage. For example, 512 of 2048
                    // bytes gives 0.25, which becomes 25.
                    float f = (float) current / total;
                    int rate = (int) (f * 100);
                    setFileStatusBySid(sid, 2, rate);
                    updateSingleRowBySid(sid);
                }
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    setFileStatusBySid(sid, 3, 100);
                    updateSingleRowBySid(sid);
                }
                @Override
                public void onFailure(HttpException error, String msgStr) {
                    Toast.makeText(getActivity(), msgStr, Toast.LENGTH_SHORT).show();
                    setFileStatusBySid(sid, 4, 0);
                    updateSingleRowBySid(sid);
                }
            });
        } else {
            Toast.makeText(getActivity(), "SD卡文件创建失败，无法下载", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    
    private void setFileStatusBySid(String sid, int status, int progress) {
        // Updates only the first row whose file sid matches, and leaves the others alone.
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

    private void updateSingleRowBySid(String sid) {
        if (mListView != null) {
            // Looks only at visible positions, so an off-screen row is not notified and shows its
            // new status the next time it is bound. Exceptions raised while indexing are ignored.
            int start = recyclerViewManger.findFirstVisibleItemPosition();
            int j = recyclerViewManger.findLastVisibleItemPosition();
            for (int i = start; i <= j; i++) {
                try {
                    if (sid.equals(mDataArrays.get(i).getContent_mobile().getFile_sid())) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                } catch (Exception e) {}
            }
        }
    }

    private void setUpFileStatus(String flagStr, int status, int progress) {
        // Finds the row by its sign rather than by its position, because the position can change
        // while an upload runs.
        if (mDataArrays != null && mDataArrays.size() > 0) {
            for (ZZChatMsgRespon msgRespon : mDataArrays) {
                String signCurrent = msgRespon.getSignCurrent();
                if (signCurrent != null && !signCurrent.isEmpty() && signCurrent.equals(flagStr)) {                 
                    msgRespon.setFileStatus(status);
                    msgRespon.setProgress(progress);
                    break;
                }
            }
        }
    }

    private void updateSingleRowBySignCurrent(String flagStr) {
        if (mListView != null) {
            // Like updateSingleRowBySid, but matches the sign and notifies only the first visible
            // row with that sign.
            int start = recyclerViewManger.findFirstVisibleItemPosition();
            int j = recyclerViewManger.findLastVisibleItemPosition();
            for (int i = start; i <= j; i++) {
                try {
                    if (flagStr.equals(mDataArrays.get(i).getSignCurrent())) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Sends the event text as a type 8 message, with no row and no timeout.
     */
    public void onEventMainThread(SystemMsgEvent event) {
        sendMessage(event.getMsg(), 8, "0");
    }
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    try {                        
                        Bundle data = msg.getData();
                        int index = data.getInt("index");
                        ZZChatMsgRespon msgRespon = (ZZChatMsgRespon) data.getSerializable("msgRespon");
                        SerializableMap myMap = (SerializableMap) data.getSerializable("myMap");
                        Map<String, Object> map = myMap.getMap();
                        // Removing the map stops both 20 second watchdogs from flagging the row.
                        msgArrays.remove(map);
                        // Below 10000 the row is still where sendMessage put it and only gets the
                        // server's fields. From 10000 up, a value set by MsgRunnable, the row at
                        // index - 10000 is removed and the server's version is appended, so a
                        // resent message moves to the end.
                        if (index < 10000) {
                            mDataArrays.get(index).setCreatedate(msgRespon.getCreatedate());
                            mDataArrays.get(index).setGuid(msgRespon.getGuid());
                            mDataArrays.get(index).setQueueId(msgRespon.getQueueId());
                            String chatroomid = msgRespon.getChatroomgUid();
                            if (chatroomid != null && !chatroomid.isEmpty()) {
                                mDataArrays.get(index).setChatroomgUid(chatroomid);
                            } else {
                                mDataArrays.get(index).setChatroomgUid(chatroomInfo.getGuid());
                            }
                            mDataArrays.get(index).setFullContent(msgRespon.getFullContent());                            
                        } else {
                            mDataArrays.remove(index - 10000);
                            mDataArrays.add(msgRespon);                           
                        }
                        mAdapter.notifyDataSetChanged();
                        recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);                                               
                    } catch (Exception e) {
                        Log.e("自己发送消息异常", "自己发送消息出现异常");
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    // Removes the pending timeout, takes the list built in getMessage, reattaches
                    // the adapter, and scrolls to newCursorPosition at offsetY so the message that
                    // was on top stays in place.
                    removeMessages(12);
                    Bundle data = msg.getData();
                    List<ZZChatMsgRespon> myDatas = (List<ZZChatMsgRespon>) data.getSerializable("myDatas");
                    mDataArrays = myDatas;
                    int newCursorPosition = data.getInt("newCursorPosition");
                    int offsetY = data.getInt("offsetY");
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    recyclerViewManger.scrollToPositionWithOffset(newCursorPosition, offsetY);                                                           
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                    
                case 2:
                    Bundle b = msg.getData();
                    List<ZZChatMsgRespon> msgRes = (List<ZZChatMsgRespon>) b.getSerializable("msgRes");
                    mDataArrays = msgRes;
                    boolean isBottom = b.getBoolean("isBottom");
                    mAdapter.notifyDataSetChanged();
                    // Scrolls to the end only on first entry, or when the user was already at the
                    // bottom. The scroll is posted to the list's queue, and isFirstEnter is
                    // cleared right away.
                    if (isFirstEnter || isBottom) { //need to scroll to bottom
                        mListView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        });
                        isFirstEnter = false;
                    }
                    break;
                    
                case 3:
                    removeMessages(12);
                    swipeRefreshLayout.setRefreshing(false);
                    // After 200 ms it hides the progress bar, re-enables input unless the user is
                    // banned, and re-enables the More button disabled in init and onResult.
                    progressbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressbar.getVisibility() == View.VISIBLE) {
                                progressbar.setVisibility(View.GONE);
                                
                            }
                            if (!isNotSpeak) {
                                unDisabledWidget();
                            }
                            if (getActivity() != null) {
                                ChatAndTopicFragmentActivity activity = (ChatAndTopicFragmentActivity) getActivity();
                                activity.btnMore.setEnabled(true);
                            }
                        }
                    }, 200);//200ms后执行Runnable中的run方法                  
                    break;
                    
                case 4:
                    mListView.setAdapter(mAdapter);               
                    break;
                
                case 5:
                    mAdapter.notifyDataSetChanged();            
                    recyclerViewManger.scrollToPosition(mAdapter.getItemCount() - 1);                         
                    break;
                    
                case 6:
                    mAdapter.notifyDataSetChanged();
                    break;
                    
                case 7:
                    mHandler.removeMessages(12);
                    swipeRefreshLayout.setRefreshing(false);
                    ToastUtil.showShort("没有更多消息");
                    break;
                    
                case 11:
                    ToastUtil.showShort("文件未找到");
                    break;
                    
                case 12:
                    // Clears both history signs. Failure is reported only if a load was visibly
                    // running: the first load through the progress bar, otherwise a pull refresh.
                    removeMessages(12);
                    loadMoreFlag = "";
                    firstRequestHistoryMsgFlag = "";
                    if (progressbar.getVisibility() == View.VISIBLE) {
                        progressbar.setVisibility(View.GONE);
                        ToastUtil.showShort("加载失败,请检查网络后重试");
                    } else if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        ToastUtil.showShort("加载失败,请检查网络后重试");
                    }
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * this is getting func after new msg added;
     */
    public String getMaxQid() {

        // Returns the queue id of the last row that is neither flagged as timed out nor still
        // carrying the "-100" local date, or "0" when no row qualifies. Local sends still waiting
        // for a reply therefore do not count.
        List<ZZChatMsgRespon> list = new ArrayList<ZZChatMsgRespon>();
        for (int i = 0; i < mDataArrays.size(); i++) {
            ZZChatMsgRespon respon = mDataArrays.get(i);
            if (respon.getIsTimeout() != 1) {
                if (respon.getCreatedate() != "-100") {
                    list.add(respon);
                }
            }
        }
        return list.size() > 0 ? list.get(list.size() - 1).getQueueId()
                : "0";
    }

    //获取附件布局，判断是否改聊天室提问
    public LinearLayout getmLlAffix() {
        return mLlAffix;
    }
}
