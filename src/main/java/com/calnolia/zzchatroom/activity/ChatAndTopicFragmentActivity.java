/*
 * Hosts one chat room screen: the chat fragment fills the main content, a left sliding menu lists
 * the room's members, and a right sliding menu holds the topic fragment. The room comes either
 * from a push message's extras or from a serialized intent extra. Resuming the screen, opening the
 * left menu or closing a menu sends an encrypted XML status request through the shared client, and
 * the reply comes back through EventBus. That reply is matched to its request by signParent and
 * parsed on the main thread into grouped member lists, which feed two PersonListAdapter instances,
 * one for the full list and one for search results. The shared list infos holds the users picked
 * as message receivers and is pushed into both adapters through setOldState, while long-press
 * actions for mute, unmute and ban set one of three flags that decide how the next matching reply
 * is handled.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.PersonListAdapter;
import com.calnolia.zzchatroom.bean.AddFriendBean;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.NoMsgBean;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.TopicQuestConfirmAndCancel;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;
import com.calnolia.zzchatroom.fragment.TopicFragment;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * 聊天区和话题区界面
 *
 */
public class ChatAndTopicFragmentActivity extends SlidingFragmentActivity
        implements OnClickListener {
    private LinearLayout head_view;
    // left_title显示聊天内容当前标题
    private TextView head_text_title;
    /**
     * Header text on the right whose tap opens the popup menu built in showPopuwind; it is public
     * so other classes can reach it.
     */
    public TextView btnMore;
    /**
     * Shows the member count inside full-width parentheses; init hides it, but mHandler keeps
     * rewriting its text after every status reply.
     */
    private TextView head_text_count;
    /**
     * Header text that findViewById relabels as a back control; onClick finishes the activity when
     * it is tapped.
     */
    private TextView head_text_num;
    /**
     * Runs the mute, unmute and ban requests of notAllowedToSendMsg off the main thread, whereas
     * status requests each start a fresh Thread.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private ChatRoomFragment chatFragment;
    // 频道人员信息
    public LinearLayout layoutPerson;
    /**
     * Adapter over groupList and itemList for the full member list; its position set holds the
     * uids checked there and getMessage prunes uids of members who are no longer listed.
     */
    public PersonListAdapter personAdapter;
    /**
     * Adapter over seacheGroupList and seachItemList, the filtered list shown while the search box
     * holds text.
     */
    public PersonListAdapter seachAdapter;
    /**
     * Parallel to itemList: groupList.get(k) is the heading for the users in itemList.get(k);
     * getMessage rebuilds both together in the order experts, admins, users and leaves out empty
     * groups.
     */
    private List<String> groupList = new ArrayList<String>();
    private List<List<UserInfo>> itemList = new ArrayList<List<UserInfo>>();
    private EditText seachNickname;
    /**
     * True while the search box holds text; onCreateContextMenu uses it to read the long-pressed
     * user from the search adapter instead of the full one.
     */
    private boolean isSearch = false;
    private ImageView clean;
    /**
     * Latest member list parsed from a status reply; filterData searches this list, so a search
     * typed before the first reply finds nothing and leaves the search lists as they were.
     */
    List<UserInfo> userInfos;
    private TextView seachNone;
    private LinearLayout progressbar;
    private SlidingMenu slidingMenu;

    private CheckBox all_check;
    private TextView all_text;
    private LinearLayout check_layout;
    private CheckBox search_all_check;
    /**
     * Static flag; while it is true, unchecking either select-all box leaves the selection alone,
     * and mHandler's list refresh unchecks both boxes under that protection. Both select-all
     * handlers reset it to false when they check.
     */
    public static boolean sSelectUserFlags = false;

    /**
     * Search-result headings, parallel to seachItemList; filterData fills them in the order
     * admins, experts, users, which differs from the full list's order.
     */
    List<String> seacheGroupList = new ArrayList<String>();
    private List<List<UserInfo>> seachItemList = new ArrayList<List<UserInfo>>();
    /**
     * Set when all_check selected everyone; the unchecked branch clears infos only when this is
     * set, so unchecking because one user was deselected keeps the rest of the selection. Example:
     * a child click that unchecks a row first sets this to false, then unchecks the box, and infos
     * survives.
     */
    private boolean isSelectAll = false;
    /**
     * Same role as isSelectAll but for search_all_check and the search results.
     */
    private boolean mIsSelectAll = false;

    private ExpandableListView expandableListView;
    private ExpandableListView searchExpandableListView;

    private String groupId = "";
    private String friendId = "";

    /**
     * 1 while an addfriend request is pending; getMessage then forwards replies whose signParent
     * equals addfriednStr to myHandler what 5, which sets this back to 0.
     */
    private int isAddFriend = 0;
    private String addfriednStr = "";
    /**
     * Signature of the most recent status or time-interval request; getMessage acts only on
     * replies whose signParent equals it, so sending a newer request makes replies to older ones
     * ignored.
     */
    private String flagStr;
    /**
     * getMessage checks isNoSendMsg, isSendMsg and isNoEnter in that order and routes a matching
     * reply to myHandler what 17, 18 or 20; while any of them is set, status replies are not
     * parsed as member lists.
     */
    private boolean isNoSendMsg = false;
    private boolean isSendMsg = false;
    private boolean isNoEnter = false;
    private Dialog alertDialog;
    private EditText etNoTime;
    private Spinner spinnerTime;
    private TextView btnOk;
    private TextView btnCanle;
    private AppContext appContext;
    private String userName;
    private int mSearchListSelectedPerson = 0;

    /**
     * Room shown by this screen, built from push extras or read from the intent; it is passed to
     * the chat fragment and its guid and type go into the requests, and getOnlineUserMsg and the
     * admin checks read it without a null check.
     */
    private ChatMsgInfo chatroomInfo;

    /**
     * Users currently selected as receivers, shared by both lists and both select-all boxes;
     * adding tests UserInfo equality through contains, while removal compares uids.
     */
    public ArrayList<UserInfo> infos = null;
    /**
     * Count of selected users found in userInfos, recomputed by filterData on each search
     * keystroke and then stepped up or down by one on child clicks while it is non-zero.
     */
    private int mCount = 0;
    /**
     * Push message read from the intent in onCreate; when present, init builds the room from its
     * extras instead of reading a chatroomInfo extra.
     */
    private MiPushMessage msg = null;

    /**
     * Scratch list rebuilt on every child click to count the distinct users in the visible list.
     */
    private ArrayList<UserInfo> mExpandUserIfos = null;

    /**
     * Size of infos when all_check last selected everyone; clearing the search box re-ticks
     * all_check only if infos still has exactly this size.
     */
    private int mSavedSelectedNum = 0;
    /**
     * Set briefly around unchecking all_check when the search box is cleared, so the unchecked
     * branch keeps infos instead of emptying it.
     */
    private boolean mSearchFlags = false;
    /**
     * Set when a search child click unchecks search_all_check because not every result is
     * selected, so the search listener removes nothing from infos; the listener resets it after
     * each run.
     */
    private boolean mCheckAllFlags = false;

    /**
     * Lets mHandler expand the groups only on the first list refresh; later refreshes leave the
     * expand state alone.
     */
    private boolean isFirstOpenExpandableListView = true;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    head_text_count.setText("（0）");
                    break;
                case 1:
                    // This is the number of members whose isonline is "1", not the size of the
                    // whole list.
                    int userInfosSize = msg.getData().getInt("userInfosSize");
                    head_text_count.setText("（" + userInfosSize + "）");
                    break;
                case 2:
                    if (isFirstOpenExpandableListView) {
                        unfold();// 展开组
                        isFirstOpenExpandableListView = false;
                    }

                    personAdapter.notifyDataSetChanged();

                    //隐藏进度条
                    if (progressbar != null && progressbar.getVisibility() == View.VISIBLE) {
                        progressbar.setVisibility(View.GONE);
                        layoutPerson.setVisibility(View.VISIBLE);
                    }

                    // Both boxes are unchecked under sSelectUserFlags, so their unchecked branches
                    // return early and infos is not cleared by this refresh.
                    if (sSelectUserFlags) {
                        //非edittext输入搜索状态时
                        all_check.setChecked(false);
                        search_all_check.setChecked(false);
                    }


                    break;
            }
        }

        ;
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views are looked up before listeners are attached, the push message is
        // read before init uses it, EventBus is registered before any request goes out, and
        // initSlidingMenu needs the slidingMenu that init configures.
        super.onCreate(savedInstanceState);
        Log.i("TAG", "AncivityonCreate()");
        setContentView(R.layout.chatroom_fragment_main);
        findViewById();
        setListener();
        msg = (MiPushMessage) getIntent().getSerializableExtra(
                "key_message");
        // Registers onEventMainThread to receive MessageEvent replies; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        init();
        //SlidingMenu左侧人员滑动
        initSlidingMenu();
    }

    /**
     * 保存Activity的信息
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the login session, the server intervals and the static fields of AppContext
        // together with the room, so onRestoreInstanceState can write them back.
        super.onSaveInstanceState(outState);
        outState.putSerializable("user", appContext.getLoginUser());
        outState.putString("pageId", appContext.pageId);
        outState.putBoolean("isTourist", AppContext.isTourist);
        outState.putInt("classify", appContext.classify);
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
        outState.putString("cvMajor", appContext.cvMajor);

        outState.putString("SiMaxSid", appContext.SiMaxSid);
        outState.putString("maxMessageSid", appContext.maxMessageSid);
        outState.putSerializable("own", AppContext.own);
        outState.putSerializable("chatroomInfo", chatroomInfo);

    }

    /**
     * 恢复Activity的信息
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Writes every saved value back into AppContext and chatroomInfo, starts a reconnect, and
        // then finishes this activity rather than rebuilding the screen.
        super.onRestoreInstanceState(savedInstanceState);


        appContext.setUser((ResponLogin) savedInstanceState
                .getSerializable("user"));
        appContext.pageId = savedInstanceState
                .getString("pageId");
        appContext.isTourist = savedInstanceState
                .getBoolean("isTourist");
        appContext.classify = savedInstanceState
                .getInt("classify");
        appContext.setServerIntervel(savedInstanceState
                .getInt("serverIntervel"));
        appContext.setStatusIntervel(savedInstanceState
                .getInt("statusIntervel"));
        AppContext.cocChatBack = (List) savedInstanceState
                .getSerializable("cocChatBack");
        AppContext.cocDwBack = (List) savedInstanceState
                .getSerializable("cocDwBack");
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

        chatroomInfo = (ChatMsgInfo) savedInstanceState.getSerializable("chatroomInfo");
        initConnect();
        finish();//finish当前界面，重新启动一个界面

    }

    /**
     * Starts a reconnect only when no proxy lookup is running, the client is not already started
     * and a client object exists; otherwise it returns without doing anything.
     */
    private void initConnect() {
        if (AppContext.isGetProxyServerUtil || AppContext.appContext.isClientStart()
                || AppContext.sClient == null)
            return;
        // Reconnecting is enabled on the client before the connect call.
        AppContext.sClient.setReconnect(true);// 设置开启重连
        AppContext.sClient.initConnect(1);
    }

    /**
     * Resolves the room and builds both fragments and both sliding menus. With a push message and
     * a stopped client it sends the user to LoginActivity; with a started client it builds the
     * room from the extras chatromguid, chatroomtype, count and chatroomname.
     */
    private void init() {
        appContext = (AppContext) getApplication();
        if (msg != null) {
            if (!AppContext.appContext.isClientStart()
            ) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from this activity.
                Intent mIntent = new Intent(
                        appContext,
                        LoginActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(mIntent);
                // finish() does not end this method; the rest of init still runs, with
                // chatroomInfo left null.
                finish();
            } else {
                Map<String, String> obj = msg.getExtra();
                // 聊天送将和订阅类消息
                String chatRoomUid = obj.get("chatromguid");
                // 聊天室类别
                String chatRoomType = obj.get("chatroomtype");
                // 聊天室在线人数
                String chatRoomCount = obj.get("count");
                String chatRoomName = obj.get("chatroomname");// 聊天室名称
                chatroomInfo = new ChatMsgInfo();
                chatroomInfo.setCount(chatRoomCount);
                chatroomInfo.setGuid(chatRoomUid);
                chatroomInfo.setName(chatRoomName);
                chatroomInfo.setType(chatRoomType);
            }
        } else {
            chatroomInfo = (ChatMsgInfo) getIntent().getSerializableExtra(
                    "chatroomInfo");
        }

        head_view.setVisibility(View.VISIBLE);
        // A missing name or count is shown as empty text; the count view is hidden right
        // afterwards anyway.
        if (chatroomInfo != null) {
            String name = chatroomInfo.getName() == null ? "" : chatroomInfo
                    .getName();
            head_text_title.setText(name);
            String s = chatroomInfo.getCount() == null ? "" : chatroomInfo
                    .getCount();
            head_text_count.setText("（" + s + "）");
        }

        head_text_count.setVisibility(View.GONE);
        chatFragment = new ChatRoomFragment();
        //话题fragment
        TopicFragment topicFragment = new TopicFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("chatroomInfo", chatroomInfo);
        // The chat fragment reads the room from these arguments.
        chatFragment.setArguments(bundle);
        // 第一步：获取Fragment管理对象
        FragmentManager fragmentManager = getFragmentManager();
        // 第二步：开始一个事务
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // 第三步：添加一个显示页面的Fragment
        fragmentTransaction.replace(R.id.content_frame, chatFragment);
        fragmentTransaction.commit();// 第四步：提交

        // 使用SlidingMenu
        setBehindContentView(R.layout.fragment_person_slide);
        // The left menu leaves a quarter of the screen width uncovered; on a 1080-pixel-wide
        // screen the behind offset is 1080 / 4 = 270 pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        slidingMenu = getSlidingMenu();
        // LEFT_RIGHT enables both menus: the left one uses fragment_person_slide and the right one
        // main_right_layout.
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setBehindOffset(screenWidth / 4);
        slidingMenu.setFadeDegree(0.35f);
        // TOUCHMODE_MARGIN lets a swipe open a menu only when it starts at the screen edge, so
        // swipes inside the chat content stay with the chat.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setBehindScrollScale(0.333f);
        slidingMenu.setSecondaryMenu(R.layout.main_right_layout);
        FragmentTransaction rightFragementTransaction = getFragmentManager()
                .beginTransaction();
        // Puts the topic fragment into the secondary menu's container.
        rightFragementTransaction.replace(R.id.main_right_fragment, topicFragment);
        rightFragementTransaction.commit();

    }

    @Override
    protected void onResume() {
        // Marks the chat as foreground in AppContext and asks for the member list with the
        // first-resume marker set.
        super.onResume();
        Log.i("TAG", "onResume()");
        AppContext.isInChat = true;
        getOnlineUserMsg(true);
    }

    /**
     * Builds a status request and sends it from a new thread; the reply returns through
     * onEventMainThread and getMessage. The random seed lies between 10,000,000 and 109,999,999,
     * and the upper-case MD5 hex of it becomes signCurrent, which is also stored in flagStr so the
     * reply's signParent can be matched.
     */
    private void getOnlineUserMsg(final boolean isfirstResume) {
        int randomNum = 10000000 + (int) (Math.random() * 100000000);
        // 返回客户端当前信令ID为32位数
        final String flagStr = EncryptUtil.get32MD5Str(
                String.valueOf(randomNum)).toUpperCase(Locale.CHINESE);
        // flagStr is set before the thread starts, so even a very fast reply finds the new
        // signature.
        this.flagStr = flagStr;
        new Thread() {
            public void run() {
                // Nothing is sent when the client is not started, the network is down or no client
                // exists, and the caller is not told.
                if (appContext.isClientStart()) {
                    if (AppContext.mDeviceModel.isNetworkConnected() && AppContext.sClient != null) {
                        // Type 4 is also the only type getMessage handles when the reply comes
                        // back.
                        TranObject<String> tran = new TranObject<String>(4);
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
                        msg.setUl("1");
                        msg.setCl("0");
                        msg.setPrivateMaxSid(AppContext.SiMaxSid);
                        msg.setFs(AppContext.maxMessageSid);
                        msg.setIgpcs("1");
                        // The ic field is sent only for the request made from onResume; requests
                        // from menu events leave it unset.
                        if (isfirstResume) {
                            msg.setIc("1");
                        }
                        // The request is serialized to XML, encrypted into one string and handed
                        // to the client.
                        String xml = HeartbeatMsgInfo.writeXmlStr(msg);
                        String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xml);
                        tran.setObject(encryptStr);
                        AppContext.sClient.sendMsg(tran);
                    }
                }
            }

            ;
        }.start();
    }

    // 频道人员展开类别组
    public void unfold() {
        // 展开被选的分组
        if (groupList.size() > 0 && itemList.size() > 0) {
            expandableListView.expandGroup(0);
            if (groupList.size() > 1 && itemList.size() > 0) {
                expandableListView.expandGroup(1);
                if (groupList.size() > 2 && itemList.size() > 0) {
                    expandableListView.expandGroup(2);
                }
            }
        }
        // 展开被选的分组
        if (seacheGroupList != null && seacheGroupList.size() > 0
                && seachItemList != null && seachItemList.size() > 0) {
            searchExpandableListView.expandGroup(0);
            if (seacheGroupList.size() > 1 && seachItemList != null
                    && seachItemList.size() > 0) {
                searchExpandableListView.expandGroup(1);
                if (seacheGroupList.size() > 2 && seachItemList != null
                        && seachItemList.size() > 0) {
                    searchExpandableListView.expandGroup(2);
                }
            }
        }
    }

    // 消息群发给账号
    public List<UserInfo> getReceiverlist() {
        // Returns a new list holding the selected receivers in selection order, so callers can
        // change it without touching infos; infos must already exist, which initSlidingMenu
        // ensures.
        List<UserInfo> list = new ArrayList<>();
        if (infos.size() > 0) {
            for (int i = 0; i < infos.size(); i++) {
                UserInfo userInfo = infos.get(i);
                list.add(userInfo);
            }
        } else {
            if (appContext.searchListAdminSet != null && appContext.searchListAdminSet.size() > 0) {//使用者在输入状态时，最后消息按钮的上方显示被选择搜索到的用户名字
                for (UserInfo userInfo : infos) {
                    if (userInfo != null) {
                        try {
                            list.add(userInfo);
                        } catch (IndexOutOfBoundsException e) {
                            seachAdapter.getPositionSet().remove(userInfo.getUid());
                            Log.e("IndexOutOfBoundsExcept", "搜索-该用户可能已经离开聊天室，无法对他聊天");
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Posts the work 300 ms later on a new Handler bound to the calling thread, so it has to be
     * called from the main thread; it closes the emoji keyboard, hides the attachment panel and
     * hides the soft keyboard.
     */
    private void hideKeyboard() {
        // 隐藏软键盘
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (chatFragment.keyboardFragment.isShow()) {
                    chatFragment.keyboardFragment.hideEmojiKeyBoard();
                }
                if (chatFragment.getmLlAffix().isShown()) {
                    chatFragment.getmLlAffix().setVisibility(View.GONE);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 300);
    }

    /**
     * Creates the selection lists and both adapters, finds the member views inside the sliding
     * menu, and wires the select-all boxes, the menu open and close events, the child clicks and
     * the search box. It must run after init, which sets slidingMenu and its behind view.
     */
    private void initSlidingMenu() {
        infos = new ArrayList<UserInfo>();
        mExpandUserIfos = new ArrayList<UserInfo>();
        //ExpandableListView
        personAdapter = new PersonListAdapter(this, groupList, itemList);
        expandableListView = (ExpandableListView) slidingMenu.
                findViewById(R.id.expandablelistview);
        // Registering the list for a context menu makes a long press call onCreateContextMenu.
        expandableListView.setAdapter(personAdapter);
        // 注册上下文菜单
        registerForContextMenu(expandableListView);

        seachNickname = (EditText) slidingMenu.findViewById(R.id.et_seach);

        seachNone = (TextView) slidingMenu.findViewById(R.id.seach_none);

        // 搜索list
        searchExpandableListView = (ExpandableListView) slidingMenu.findViewById(R.id.seach_expandablelistview);

        clean = (ImageView) slidingMenu.findViewById(R.id.clean);

        layoutPerson = (LinearLayout) slidingMenu.findViewById(R.id.layout_person);

        progressbar = (LinearLayout) slidingMenu.findViewById(R.id.progressbar);

        // 全选
        all_check = (CheckBox) slidingMenu.findViewById(R.id.all_check);

        // 搜索列表全选
        search_all_check = (CheckBox) slidingMenu.findViewById(R.id.search_all_check);

        check_layout = (LinearLayout) slidingMenu.findViewById(R.id.check_layout);

        all_text = (TextView) slidingMenu.findViewById(R.id.all_text);
        all_text.setVisibility(View.GONE);

        clean.setOnClickListener(this);

        seachAdapter = new PersonListAdapter(this, seacheGroupList,
                seachItemList);
        searchExpandableListView.setAdapter(seachAdapter);

        // This toggles the select-all box that is shown: search_all_check during a search,
        // all_check otherwise.
        check_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the matching OnCheckedChangeListener below, so a tap on the row
                // and a tap on the box itself go through the same logic.
                all_check.setFocusable(false);
                search_all_check.setFocusable(false);
                if (search_all_check.getVisibility() == View.VISIBLE) {
                    search_all_check.setChecked(!search_all_check.isChecked());
                } else {
                    all_check.setChecked(!all_check.isChecked());
                }

            }
        });

        // Re-syncs all_check with the selection once the left menu has opened. It unchecks when
        // there are more distinct members than selected users and checks when the counts are
        // equal; with one user on each side the uids must also match, so a selected user who left
        // does not make a single new member look selected.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                ArrayList<UserInfo> allUsers = new ArrayList<>();
                for (int i = 0; i < itemList.size(); i++) {
                    for (int j = 0; j < itemList.get(i).size(); j++) {
                        UserInfo info = itemList.get(i).get(j);
                        if (!allUsers.contains(info)) {
                            allUsers.add(info);
                        }
                    }
                }
                // isSelectAll is cleared first so the unchecked listener keeps infos rather than
                // emptying it.
                if (allUsers.size() > infos.size() && all_check.isChecked()) {
                    isSelectAll = false;
                    all_check.setChecked(false);
                } else if (allUsers.size() == infos.size()
                        && allUsers.size() > 0 && !all_check.isChecked()) {
                    if (allUsers.size() == 1 && infos.size() == 1) {
                        String allUsersid = "";
                        String userid = "";
                        for (UserInfo userInfo : allUsers) {
                            allUsersid = userInfo.getUid();
                        }

                        for (UserInfo userInfo : infos) {
                            userid = userInfo.getUid();
                        }

                        if (allUsersid.equals(userid)) {
                            isSelectAll = true;
                            all_check.setChecked(true);
                        }
                    } else {
                        // With more than one user, equal counts are taken as everyone selected
                        // without comparing uids.
                        isSelectAll = true;
                        all_check.setChecked(true);
                    }
                }
            }
        });

        // Opening the topic menu only hides the keyboard and requests nothing.
        slidingMenu
                .setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
                    @Override
                    public void onOpen() {
                        // 隐藏软键盘
                        hideKeyboard();
                    }
                });

        // Opening the member menu asks for a fresh member list, this time without the first-resume
        // marker.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                getOnlineUserMsg(false);
                // 隐藏软键盘
                hideKeyboard();
            }
        });

        // Closing a menu asks for the member list again, which also refreshes the online count.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                getOnlineUserMsg(false);
            }
        });

        // Ignored while the box is disabled, as afterTextChanged makes it during a search.
        // Checking clears the chat fragment's receiver list and, when the full list is visible,
        // selects every distinct member and records the count in mSavedSelectedNum; unchecking
        // clears infos only after a select-all and outside the search-exit path.
        all_check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (all_check.isEnabled()) {
                    Log.i("TAG", "不可以执行");
                    if (isChecked) {//选中
                        isSelectAll = true;
                        chatFragment.receiveUserList.clear();
                        chatFragment.reAdapter.notifyDataSetChanged();
                        if (chatFragment.relistview.getVisibility() == View.VISIBLE) {
                            chatFragment.relistview.setVisibility(View.GONE);
                        }
                        // infos is emptied before the visibility test, so checking while the
                        // progress view still hides the member layout leaves the selection empty.
                        infos.clear();
                        if (layoutPerson.getVisibility() == View.VISIBLE) {
                            for (int i = 0; i < itemList.size(); i++) {
                                for (int j = 0; j < itemList.get(i).size(); j++) {
                                    UserInfo info = itemList.get(i).get(j);
                                    if (!infos.contains(info)) {
                                        infos.add(info);
                                    }
                                }
                            }
                            sSelectUserFlags = false;
                            // Both adapters receive the same selection so their check marks agree.
                            seachAdapter.setOldState(infos);
                            personAdapter.setOldState(infos);
                            mSavedSelectedNum = infos.size();
                        }
                    } else {//没选中

                        // An uncheck made by mHandler's refresh under sSelectUserFlags stops here
                        // and keeps the selection.
                        if (sSelectUserFlags) {
                            return;
                        }

                        if (isSelectAll) {
                            isSelectAll = false;
                            //不在搜索状态时清空已选用户
                            if (!mSearchFlags) {
                                infos.clear();
                                seachAdapter.setOldState(infos);
                                personAdapter.setOldState(infos);
                            }
                            mSearchFlags = false;
                        }
                    }
                    // Both adapters are refreshed because a change in either list can alter the
                    // check marks of the other.
                    personAdapter.notifyDataSetChanged();
                    seachAdapter.notifyDataSetChanged();
                }
            }
        });

        // Checking adds every distinct search result to infos and keeps earlier selections made
        // outside the search. Unchecking after a search select-all removes each search result from
        // infos by uid, unless a child click caused the uncheck, which mCheckAllFlags signals.
        search_all_check
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (search_all_check.isEnabled()) {
                            if (isChecked) {
                                mIsSelectAll = true;
                                for (int i = 0; i < seachItemList.size(); i++) {
                                    for (int j = 0; j < seachItemList.get(i)
                                            .size(); j++) {
                                        UserInfo info = seachItemList.get(i)
                                                .get(j);
                                        if (!infos.contains(info)) {
                                            infos.add(info);
                                        }
                                    }
                                }
                                sSelectUserFlags = false;
                                personAdapter.setOldState(infos);
                                seachAdapter.setOldState(infos);
                            } else {
                                if (sSelectUserFlags) {
                                    return;
                                }
                                if (mIsSelectAll) {
                                    mIsSelectAll = false;
                                    if (!mCheckAllFlags) {
                                        for (int i = 0; i < seachItemList.size(); i++) {
                                            for (int j = 0; j < seachItemList
                                                    .get(i).size(); j++) {
                                                // For every search result this scans infos and
                                                // removes each entry with the same uid, so the cost
                                                // grows with results times selections.
                                                for (Iterator<UserInfo> iter = infos
                                                        .iterator(); iter
                                                        .hasNext(); ) {
                                                    UserInfo userInfo = iter
                                                            .next();
                                                    if (seachItemList
                                                            .get(i)
                                                            .get(j)
                                                            .getUid()
                                                            .equals(userInfo
                                                                    .getUid())) {
                                                        iter.remove();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    personAdapter.setOldState(infos);
                                    seachAdapter.setOldState(infos);
                                }
                            }
                            // Reset on every enabled run so only the uncheck directly following a
                            // child click is protected.
                            mCheckAllFlags = false;
                            personAdapter.notifyDataSetChanged();
                            seachAdapter.notifyDataSetChanged();
                        }
                    }
                });

        // 点击人员list
        expandableListView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Clicks are ignored while the long-press dialog is open; myHandler what 4 clears
                // the flag when that dialog is dismissed.
                if (!isLongPressed) {
                    chatFragment.receiveUserList.clear();
                    chatFragment.reAdapter.notifyDataSetChanged();
                    if (chatFragment.relistview.getVisibility() == View.VISIBLE) {
                        chatFragment.relistview.setVisibility(View.GONE);
                    }
                    // Relies on the row layout: the row is a LinearLayout whose first child is a
                    // LinearLayout holding the check box at index 3.
                    LinearLayout ll = (LinearLayout) ((LinearLayout) v).getChildAt(0);
                    CheckBox check = (CheckBox) ll.getChildAt(3);
                    check.setChecked(!check.isChecked());

                    mExpandUserIfos.clear();
                    for (int i = 0; i < itemList.size(); i++) {
                        for (int j = 0; j < itemList.get(i).size(); j++) {
                            UserInfo info = itemList.get(i).get(j);
                            if (!mExpandUserIfos.contains(info)) {
                                mExpandUserIfos.add(info);
                            }
                        }
                    }

                    // num is the number of distinct members across all groups.
                    int num = mExpandUserIfos.size();

                    // p2 estimates how many users are selected: while mCount is non-zero it steps
                    // by one, otherwise it takes the size of the adapter's position set. Example:
                    // mCount 2 and a box just checked gives p2 = 3, and with three members num ==
                    // p2 ticks all_check.
                    int p2 = 0;
                    if (check.isChecked()) {

                        if (mCount != 0) {
                            p2 = ++mCount;
                            Log.i("TAG", "p2=" + p2);
                        } else {
                            p2 = personAdapter.getPositionSet().size();
                        }
                    } else {
                        if (mCount > 0) {
                            p2 = --mCount;
                            Log.i("TAG", "p1=" + p2);
                        } else {
                            p2 = personAdapter.getPositionSet().size();
                        }
                    }

                    mSearchListSelectedPerson = p2;
                    if (num == p2) {
                        all_check.setChecked(true);
                    } else {
                        // isSelectAll is cleared before unchecking so the listener keeps the
                        // remaining selection.
                        isSelectAll = false;
                        all_check.setChecked(false);
                    }
                    UserInfo info = itemList.get(groupPosition).get(
                            childPosition);
                    if (check.isChecked()) {
                        if (!infos.contains(info)) {
                            infos.add(info);
                        }
                    } else {
                        // Removal compares uids, so a UserInfo object from an older reply is still
                        // removed.
                        for (Iterator<UserInfo> iter = infos.iterator(); iter
                                .hasNext(); ) {
                            UserInfo userInfo = iter.next();
                            if (info.getUid().equals(userInfo.getUid())) {
                                iter.remove();
                            }
                        }
                    }

                    // Checked again after infos changed: with 4 members and infos reaching 4, the
                    // box is ticked even when the p2 estimate differed.
                    if (num == infos.size()) {
                        all_check.setChecked(true);
                    }
                    personAdapter.setOldState(infos);
                    seachAdapter.setOldState(infos);
                    personAdapter.notifyDataSetChanged();
                    seachAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        // Same flow as the full list, applied to the search results; the search box is ticked when
        // the search adapter's position set size equals the number of distinct results, and
        // otherwise unticked with mCheckAllFlags set so infos is kept.
        searchExpandableListView
                .setOnChildClickListener(new OnChildClickListener() {

                    @Override
                    public boolean onChildClick(
                            ExpandableListView parent,
                            View v, int groupPosition, int childPosition,
                            long id) {

                        if (!isLongPressed) {
                            chatFragment.receiveUserList.clear();
                            chatFragment.reAdapter.notifyDataSetChanged();
                            if (chatFragment.relistview.getVisibility() == View.VISIBLE) {
                                chatFragment.relistview.setVisibility(View.GONE);
                            }

                            LinearLayout ll = (LinearLayout) ((LinearLayout) v).getChildAt(0);
                            CheckBox check = (CheckBox) ll.getChildAt(3);
                            check.setChecked(!check.isChecked());

                            mExpandUserIfos.clear();
                            for (int i = 0; i < seachItemList.size(); i++) {
                                for (int j = 0; j < seachItemList.get(i)
                                        .size(); j++) {
                                    UserInfo info = seachItemList.get(i).get(j);
                                    if (!mExpandUserIfos.contains(info)) {
                                        mExpandUserIfos.add(info);
                                    }
                                }
                            }

                            int num = mExpandUserIfos.size();
                            Log.i("TAG", "num=" + num);
                            int mNum = 0;
                            int n = 0;
                            if (check.isChecked()) {
                                mNum = seachAdapter.getPositionSet().size();
                                if (mCount != 0) {
                                    n = ++mCount;
                                    Log.i("TAG", "s2=" + n);
                                } else {
                                    n = seachAdapter.getPositionSet().size();
                                }

                            } else {
                                mNum = seachAdapter.getPositionSet().size();
                                if (mCount > 0) {
                                    n = --mCount;
                                    Log.i("TAG", "s1=" + n);
                                } else {
                                    n = seachAdapter.getPositionSet().size();
                                }

                            }

                            Log.i("TAG", "n=" + n + "\n" + "mNum=" + mNum);
                            mSearchListSelectedPerson = n;

                            if (num == mNum) {
                                search_all_check.setChecked(true);
                            } else {
                                mCheckAllFlags = true;
                                search_all_check.setChecked(false);
                            }

                            // The user comes from the search lists at the clicked positions, which
                            // match what seachAdapter shows.
                            UserInfo info = seachItemList.get(groupPosition)
                                    .get(childPosition);

                            if (check.isChecked()) {
                                if (!infos.contains(info)) {
                                    infos.add(info);
                                }
                                Log.i("TAG ", "searchListView选定=" + infos.size());
                            } else {
                                for (Iterator<UserInfo> iter = infos
                                        .iterator(); iter.hasNext(); ) {
                                    UserInfo userInfo = iter.next();
                                    if (info.getUid().equals(userInfo.getUid())) {
                                        iter.remove();
                                    }
                                }
                            }
                            Log.i("TAG", "总：" + "searchListView" + "infos="
                                    + infos.size());
                            seachAdapter.setOldState(infos);
                            personAdapter.setOldState(infos);
                            seachAdapter.notifyDataSetChanged();
                            personAdapter.notifyDataSetChanged();
                        }
                        return true;

                    }
                });

        // Filters on every change of the search text; the visible lists and the active select-all
        // box are switched in afterTextChanged.
        seachNickname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any non-empty text enters search mode, registers the search list for long
                // presses and rebuilds the search results.
                if (s != null && s.length() > 0) {
                    isSearch = true;
                    registerForContextMenu(searchExpandableListView);
                    filterData(s);
                } else {
                    isSearch = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Leaving search swaps back to the full list and enables only all_check, which is
                // enabled before setChecked so its listener runs. all_check is re-ticked when
                // infos still holds the count saved by the last select-all; otherwise it is
                // unchecked with mSearchFlags set so infos is kept.
                if (s.length() == 0) {
                    clean.setVisibility(View.GONE);
                    layoutPerson.setVisibility(View.VISIBLE);
                    searchExpandableListView.setVisibility(View.GONE);
                    search_all_check.setVisibility(View.GONE);
                    search_all_check.setEnabled(false);
                    all_check.setEnabled(true);
                    all_check.setVisibility(View.VISIBLE);
                    //从搜索列表退出搜索null，需要判断全选焦点状态
                    if (infos.size() > 0
                            && infos.size() == mSavedSelectedNum) {
                        all_check.setChecked(true);//全选打钩
                    } else {
                        mSearchFlags = true;
                        all_check.setChecked(false);//全选注销
                        mSearchFlags = false;
                    }
                } else {
                    // Entering or continuing a search puts the results and their select-all box in
                    // place of the full list, and disables all_check so its hidden box reacts to
                    // nothing.
                    clean.setVisibility(View.VISIBLE);
                    all_check.setVisibility(View.GONE);
                    search_all_check.setVisibility(View.VISIBLE);
                    layoutPerson.setVisibility(View.GONE);
                    searchExpandableListView.setVisibility(View.VISIBLE);
                    search_all_check.setEnabled(true);
                    all_check.setEnabled(false);

                    // num counts the distinct search results already in infos by looping over the
                    // shorter of the two lists; with 5 selected users and 2 results the loop runs
                    // over the 2 results. The search box is ticked only when num equals the result
                    // count and is above zero.
                    int num = 0;
                    List<UserInfo> userInfos = new ArrayList<UserInfo>();
                    for (int i = 0; i < seachItemList.size(); i++) {
                        for (int j = 0; j < seachItemList.get(i).size(); j++) {
                            if (!userInfos.contains(seachItemList.get(i)
                                    .get(j))) {
                                userInfos.add(seachItemList.get(i).get(j));
                            }
                        }
                    }
                    int num2 = userInfos.size();

                    if (infos.size() > num2) {
                        for (int i = 0; i < userInfos.size(); i++) {
                            if (infos.contains(userInfos.get(i))) {
                                num += 1;
                            }
                        }
                    } else {
                        for (int i = 0; i < infos.size(); i++) {
                            if (userInfos.contains(infos.get(i))) {
                                num += 1;
                            }
                        }
                    }

                    if (num > 0 && num == num2) {
                        search_all_check.setChecked(true);
                    } else {
                        search_all_check.setChecked(false);
                    }
                }
            }
        });

    }

    //分发消息
    public void onEventMainThread(MessageEvent msg) {
        if (msg.getObject() != null) {
            try {
                getMessage(msg.getObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param msg
     */
    public void getMessage(TranObject msg) throws Exception {
        if (msg != null) {
            String body = (String) msg.getObject();
            // getBytes uses the platform default charset to turn the body back into bytes for the
            // XML parser.
            InputStream inputStream = new ByteArrayInputStream(body.getBytes());
            switch (msg.getType()) {
                case 4:

                    ResponMessage message = ResponMessage.parseXml(inputStream);
                    String msgStr = message.getMsgStr();
                    // Replies are ignored until some request has set flagStr, and whenever msgStr
                    // is missing or empty.
                    if (null != msgStr && !msgStr.equals("") && null != flagStr) {
                        if (isAddFriend == 1) {
                            if (addfriednStr.equals(message.getSignParent())) {
                                Message.obtain(myHandler, 5, msgStr)
                                        .sendToTarget();
                            }
                        }
                        if (flagStr.equals(message.getSignParent())) {
                            if (isNoSendMsg) {
                                Message.obtain(myHandler, 17, msgStr)
                                        .sendToTarget();
                            } else if (isSendMsg) {
                                Message.obtain(myHandler, 18, msgStr)
                                        .sendToTarget();
                            } else if (isNoEnter) {
                                Message.obtain(myHandler, 20, msgStr)
                                        .sendToTarget();
                            } else {
                                // 取得在线用户列表
                                userInfos = new ArrayList<UserInfo>();
                                try {
                                    // msgStr maps to ChatParseMsgInfo, whose ul field is itself a
                                    // JSON array string of members keyed by the single letters a
                                    // to l, copied below into the UserInfo fields.
                                    ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                                    String channelUsersList = msgStr.replace("\\\"", "\"");
                                    LogUtil.v("Channel Users List：" + channelUsersList);
                                    JSONArray array = JSON.parseArray(chatParseMsgBean.getUl());
                                    JSONObject obj;
                                    UserInfo user;
                                    for (int i = 0; i < array.size(); i++) {
                                        obj = JSON.parseObject(array.get(i).toString());
                                        user = new UserInfo();
                                        user.setUid(obj.getString("a"));
                                        user.setUsername(obj.getString("b"));
                                        user.setUsertype(obj.getString("c"));
                                        user.setType(obj.getString("d"));
                                        user.setHeadicon(obj.getString("e"));
                                        user.setState(obj.getString("f"));
                                        user.setSys_score(obj.getString("g"));
                                        user.setMerits_score(obj.getString("h"));
                                        user.setProfessional_score(obj.getString("i"));
                                        user.setZz_score(obj.getString("j"));
                                        user.setRespect_work_score(obj.getString("k"));
                                        user.setIsonline(obj.getString("l"));
                                        userInfos.add(user);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Example: 5 members of whom 3 have isonline "1" make the handler
                                // show （3）.
                                if (userInfos != null && userInfos.size() > 0) {
                                    Message mMsg = Message.obtain();
                                    mMsg.what = 1;
                                    Bundle data = new Bundle();
                                    int i = 0;
                                    for (UserInfo userInfo : userInfos) {
                                        if (userInfo.getIsonline().equals("1")) {
                                            i++;
                                        }
                                    }
                                    data.putInt("userInfosSize", i);
                                    mMsg.setData(data);
                                    mHandler.sendMessage(mMsg);
                                } else {
                                    mHandler.sendEmptyMessage(0);
                                }

                                // Groups members by type: "1" goes to users with the logged-in
                                // user moved to the front, "2" to admins, "3" to experts. Any
                                // other non-empty type is read as a comma list, so "2,3" lands in
                                // both admins and experts, and "3,3,4" is added to experts once.
                                if (userInfos != null && userInfos.size() > 0) {
                                    List<UserInfo> admins = new ArrayList<UserInfo>();// 管理员
                                    List<UserInfo> experts = new ArrayList<UserInfo>();// 专家
                                    List<UserInfo> users = new ArrayList<UserInfo>();// 用户
                                    List<String> uids = new ArrayList<String>();
                                    for (UserInfo info : userInfos) {
                                        if (info.getType().equals("1")) {// 用户类型
                                            if (info.getUid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                                                users.add(0, info);
                                            } else {
                                                users.add(info);
                                            }
                                        } else if (info.getType().equals("2")) {// 组织管理员
                                            admins.add(info);
                                        } else if (info.getType().equals("3")) {// 专家
                                            experts.add(info);
                                        } else if (info.getType() != null
                                                && !info.getType().isEmpty()) {
                                            String userType = info.getType();
                                            String[] types = userType
                                                    .split(",");
                                            for (String type : types) {
                                                if (type.equals("2")) {
                                                    admins.add(info);
                                                } else if (type.equals("3")) {
                                                    if (!experts.contains(info)) {
                                                        experts.add(info);
                                                    }
                                                }
                                            }
                                        }
                                        uids.add(info.getUid());
                                    }
                                    // Drops checked uids from the full adapter's position set when
                                    // that member is no longer in the reply, such as a checked
                                    // member who left the room.
                                    Iterator<String> keys = personAdapter.getPositionSet().iterator();
                                    while (keys.hasNext()) {
                                        String uid = keys.next();
                                        if (!uids.contains(uid)) {
                                            keys.remove();
                                        }
                                    }

                                    // Both lists are cleared and refilled together so each heading
                                    // stays aligned with its users.
                                    groupList.clear();
                                    itemList.clear();

                                    // sort reorders each list in place and returns the same list
                                    // object.
                                    admins = sort(admins, 2);
                                    experts = sort(experts, 3);

                                    if (experts.size() > 0) {
                                        String expert = "专家";
                                        if (!groupList.contains(expert)) {
                                            groupList.add(expert);
                                        }

                                        itemList.add(experts);
                                    }

                                    if (admins.size() > 0) {
                                        String admin = "管理员";
                                        if (!groupList.contains(admin)) {
                                            groupList.add(admin);
                                        }
                                        itemList.add(admins);
                                    }
                                    if (users.size() > 0) {
                                        String user = "用户";
                                        if (!groupList.contains(user)) {
                                            groupList.add(user);
                                        }
                                        itemList.add(users);
                                    }
                                    // Sent only after the lists are rebuilt, so the refresh in
                                    // mHandler sees the new data.
                                    mHandler.sendEmptyMessage(2);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * The header menu text and the back text are both handled by this activity's onClick.
     */
    private void setListener() {
        btnMore.setClickable(true);
        btnMore.setOnClickListener(this);
        head_text_num.setOnClickListener(this);
    }

    /**
     * A no-argument overload beside Activity.findViewById; it looks up the header views, shows the
     * menu and back texts and labels the back text.
     */
    private void findViewById() {
        head_view = (LinearLayout) findViewById(R.id.head_view);
        head_text_title = (TextView) findViewById(R.id.head_text_title);
        head_text_count = (TextView) findViewById(R.id.head_text_count);
        head_text_num = (TextView) findViewById(R.id.head_text_num);
        btnMore = (TextView) findViewById(R.id.right_left_text);
        btnMore.setVisibility(View.VISIBLE);
        head_text_num.setVisibility(View.VISIBLE);
        head_text_num.setText("返回");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_left_text:// 菜单
                showPopuwind();
                break;

            case R.id.head_text_num:
                finish();
                break;

            case R.id.clean:
                seachNickname.setText("");
                break;
            default:
                break;

        }
    }

    /**
     * Kept across popups as the shield item's background and label; the shield toggle switches
     * them, and opening the popup switches them to the red style when AppContext.isShield is "1".
     */
    private int backgroundColor = R.drawable.pop_item_select;
    private String popText = "屏蔽他人";

    /**
     * Builds a new popup on every tap, with items to toggle shielding, clear messages, open the
     * member menu, open the topic menu and open EveryAddActivity; each item dismisses the popup
     * once it has acted.
     */
    private void showPopuwind() {

        View view = LayoutInflater.from(this).inflate(
                R.layout.popwin_clean, null);

        TextView clean_menu = (TextView) view.findViewById(R.id.clean_menu);

        final TextView shield_menu = (TextView) view.findViewById(R.id.shield_menu);

        TextView user_menu = (TextView) view.findViewById(R.id.user_menu);
        TextView topic_menu = (TextView) view.findViewById(R.id.topic_menu);
        TextView add_every = (TextView) view.findViewById(R.id.add_every);
        // 隐私添加按钮
        if (chatFragment.isNotSpeak || !"2".equals(chatroomInfo.getType())) {
            add_every.setVisibility(View.GONE);
        }

        if (AppContext.isShield.equals("1")) {
            backgroundColor = R.drawable.pop_item_select_red;
            popText = "取消屏蔽";
        }

        shield_menu.setBackgroundResource(backgroundColor);
        shield_menu.setText(popText);

        final PopupWindow pop = new PopupWindow(this);
        // A background drawable is set so that, together with setOutsideTouchable, a touch outside
        // the popup dismisses it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setWidth(LayoutParams.WRAP_CONTENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation_clean);
        pop.setFocusable(true);
        pop.setContentView(view);

        // Position: y is 1.5 times the menu text's bottom plus 5, so a bottom of 100 gives 155; x
        // is 95 percent of the display width, so a 1080-wide display gives 1026, both measured
        // from the root view's top-left.
        int y = (int) (btnMore.getBottom() * 1.5 + 5);
        int x = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.95);

        pop.showAtLocation((View) findViewById(R.id.chatroom_fragment_main),
                Gravity.LEFT | Gravity.TOP, x, y);

        // Refuses without a network or during an upload; otherwise flips AppContext.isShield,
        // empties the chat list, marks the fragment as entering for the first time and reloads
        // history so the messages are fetched again under the new setting.
        shield_menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检测网络状态
                if (!AppContext.mDeviceModel.isNetworkConnected()) {
                    ToastUtil.showShort("操作失败，请检查当前网络连接");
                } else {
                    if (chatFragment.isUploading) {
                        Toast.makeText(ChatAndTopicFragmentActivity.this,
                                "上传中无法屏蔽", Toast.LENGTH_SHORT).show();
                    } else {
                        if (AppContext.isShield.equals("1")) {
                            AppContext.isShield = "0";
                            popText = "屏蔽他人";
                            backgroundColor = R.drawable.pop_item_select;
                        } else {
                            AppContext.isShield = "1";
                            popText = "取消屏蔽";
                            backgroundColor = R.drawable.pop_item_select_red;
                        }
                        // Removing the list from itself empties it while keeping the same list
                        // object the adapter holds.
                        chatFragment.mDataArrays.removeAll(chatFragment.mDataArrays);
                        chatFragment.mAdapter.notifyDataSetChanged();
                        chatFragment.isFirstEnter = true;
                        chatFragment.firstRequestGetHistoryMsg();
                        shield_menu.setBackgroundResource(backgroundColor);
                        shield_menu.setText(popText);
                        pop.dismiss();
                    }
                }
            }
        });

        // Clears only the locally shown messages and sends no request; it is blocked during an
        // upload.
        clean_menu.setOnClickListener(new OnClickListener() {// 清空消息

            @Override
            public void onClick(View v) {
                if (chatFragment.isUploading) {
                    Toast.makeText(ChatAndTopicFragmentActivity.this,
                            "上传中无法清空消息", Toast.LENGTH_SHORT).show();
                } else {
                    if (null != chatFragment.mDataArrays) {
                        chatFragment.mDataArrays.clear();
                        chatFragment.mAdapter.notifyDataSetChanged();
                    }
                    pop.dismiss();
                }
            }
        });

        // Opens the left member menu, while the topic item opens the right menu.
        user_menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showMenu();
                pop.dismiss();
            }
        });

        topic_menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showSecondaryMenu();
                pop.dismiss();
            }
        });

        // Request code 1; onActivityResult forwards a result code of 1 to the chat fragment.
        add_every.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatAndTopicFragmentActivity.this, EveryAddActivity.class);
                intent.putExtra("chatroomInfo", chatroomInfo);
                startActivityForResult(intent, 1);
                pop.dismiss();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception from the fragment or from addFriend is printed and does not reach the
        // framework.
        try {
            switch (resultCode) {
                case 1://每日一加
                    chatFragment.onResult(requestCode, resultCode, data);
                    break;
                default:
                    if (requestCode == 2) {
                        chatFragment.onResult(requestCode, resultCode, data);
                    }
                    if (null != data && null != data.getStringExtra("result")) {
                        groupId = data.getStringExtra("result");
                        addFriend();
                    }
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True while the long-press user dialog is open, which makes child clicks do nothing;
     * myHandler clears it on what 4, sent when that dialog is dismissed, and on what 3.
     */
    private boolean isLongPressed = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

        // 得到被点击的位置类型
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            UserInfo user;
            if (!isSearch) {
                user = (UserInfo) personAdapter.getChild(group, child);
            } else {
                user = (UserInfo) seachAdapter.getChild(group, child);
            }
            Pattern p = Pattern.compile("[a-zA-Z]");
            // The uid must be non-empty, since its first character is taken.
            Matcher m = p.matcher(user.getUid().substring(0, 1));
            if (!m.matches()
                    || !user.getUid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {
                isLongPressed = true;
                showUserMenuDia(user, 0);
            }
        }
    }

    /**
     * Builds a dialog of actions for one user. The rows shown depend on whether the viewer's and
     * the target's ids start with a letter and on whether the target is the viewer; when flag is 0
     * and the viewer is an admin of this room, mute, unmute and ban rows are added according to
     * the target's type and state.
     */
    public void showUserMenuDia(final UserInfo user, int flag) {
        hideKeyboard();
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        // The dismiss message what 4 clears isLongPressed however the dialog is closed.
        dlg.setDismissMessage(Message.obtain(myHandler, 4));
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        // Content is set after show(), because AlertDialog installs its own layout the first time
        // it is shown.
        window.setContentView(R.layout.alertdialog);

        TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
        TextView tv_content2 = (TextView) window.findViewById(R.id.tv_content2);
        TextView tv_content3 = (TextView) window.findViewById(R.id.tv_content3);
        TextView tv_content4 = (TextView) window.findViewById(R.id.tv_content4);
        TextView tv_content5 = (TextView) window.findViewById(R.id.tv_content5);
        TextView tv_content6 = (TextView) window.findViewById(R.id.tv_content6);
        TextView tv_content6_1 = (TextView) window.findViewById(R.id.tv_content6_1);
        TextView tv_content7 = (TextView) window.findViewById(R.id.tv_content7);
        TextView tv_title = (TextView) window.findViewById(R.id.tv_title);

        LinearLayout ll_content2 = (LinearLayout) window.findViewById(R.id.ll_content2);
        LinearLayout ll_content3 = (LinearLayout) window.findViewById(R.id.ll_content3);
        LinearLayout ll_content4 = (LinearLayout) window.findViewById(R.id.ll_content4);
        LinearLayout ll_content5 = (LinearLayout) window.findViewById(R.id.ll_content5);
        LinearLayout ll_content6 = (LinearLayout) window.findViewById(R.id.ll_content6);
        LinearLayout ll_content6_1 = (LinearLayout) window.findViewById(R.id.ll_content6_1);
        LinearLayout ll_content7 = (LinearLayout) window.findViewById(R.id.ll_content7);
        LinearLayout ll_title = (LinearLayout) window.findViewById(R.id.ll_title);


        // The pattern matches a single ASCII letter; m tests the target's first character and m1
        // the viewer's.
        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher m = p.matcher(user.getUid()
                .substring(0, 1));
        Matcher m1 = p.matcher(appContext.getLoginUser().getUserEternalId()
                .substring(0, 1));

        ll_title.setVisibility(View.VISIBLE);
        tv_title.setText(user.getUsername());
        // Viewer's id starts with a letter and the target is someone else: private chat is
        // offered, plus view info unless the target's id also starts with a letter.
        if (m1.matches()
                && !user.getUid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {//游客,不是自己
            ll_content2.setVisibility(View.VISIBLE);
            //私聊
            ll_content3.setVisibility(View.VISIBLE);

            tv_content1.setVisibility(View.GONE);
            if (m.matches()) {
                tv_content2.setVisibility(View.GONE);
                tv_content3.setText("私聊");
            } else {
                tv_content2.setText("查看信息");
                tv_content3.setText("私聊");
            }
        } else if (!m1.matches() && user.getUid().equalsIgnoreCase(appContext.getLoginUser().getUserEternalId())) {//不是游客,自己
            ll_content2.setVisibility(View.VISIBLE);
            tv_content1.setVisibility(View.GONE);
            tv_content2.setText("查看信息");
        } else if (m.matches() && !m1.matches()) {//用户,不是游客
            ll_content3.setVisibility(View.VISIBLE);
            tv_content1.setVisibility(View.GONE);
            tv_content3.setText("私聊");
        } else {
            ll_content2.setVisibility(View.VISIBLE);
            //私聊
            ll_content3.setVisibility(View.VISIBLE);
            ll_content4.setVisibility(View.VISIBLE);
            ll_content5.setVisibility(View.VISIBLE);
            tv_content1.setText("添加好友");
            tv_content2.setText("查看信息");
            tv_content3.setText("私聊");
            tv_content4.setText("提问");
            tv_content5.setText("支付");
        }

        // The viewer is treated as an admin when any entry in AppContext.os admins has this room's
        // guid; a duplicate entry only repeats the same settings.
        if (AppContext.os != null && flag == 0) {//管理员才可以禁言
            OsChatInfo[] admins = AppContext.os.getAdmin();
            if (admins != null && admins.length > 0) {
                for (OsChatInfo admin : admins) {
                    if (chatroomInfo.getGuid().equals(admin.getGuid())) {
                        Log.i("TYPE", "admin");
                        // Experts of type "3" or "3,4" get only the mute or unmute row, chosen by
                        // state "2", and no ban row.
                        if (user.getType().equals("3") || user.getType().equals("3,4")) {//专家
                            if (user.getState().equals("2")) {//禁言
                                ll_content6_1.setVisibility(View.VISIBLE);
                                tv_content6_1.setText("解除禁言");
                            } else {
                                ll_content6.setVisibility(View.VISIBLE);
                                tv_content6.setText("禁言");
                            }
                        } else if (user.getType().equals("1") || user.getUsertype().equals("2")) {//用户或普通管理员
                            ll_content6.setVisibility(View.VISIBLE);
                            ll_content7.setVisibility(View.VISIBLE);
                            if (!user.getState().equals("2")) {//禁言
                                ll_content6.setVisibility(View.VISIBLE);
                                tv_content6.setText("禁言");
                            } else {
                                ll_content6_1.setVisibility(View.VISIBLE);
                                ll_content6.setVisibility(View.GONE);
                                tv_content6_1.setText("解除禁言");
                            }

                            if (!user.getState().equals("3")) {//禁入
                                ll_content7.setVisibility(View.VISIBLE);
                                tv_content7.setText("禁入");
                            } else {
                                ll_content7.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }


        }

        // Add friend keeps the target uid in friendId and opens a picker with request code 108;
        // the chosen group reaches onActivityResult, which calls addFriend with both values.
        tv_content1.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                friendId = user.getUid();
                Intent intent1 = new Intent(ChatAndTopicFragmentActivity.this,
                        MyWheelSelectActivity.class);
                intent1.putExtra("flag", "friends");
                startActivityForResult(intent1, 108);
                dlg.cancel();
            }
        });

        // View info opens FriendDetailActivity with the uid and head icon, marked as coming from
        // the chat room.
        tv_content2.setOnClickListener(new OnClickListener() {// 查看信息
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(
                        appContext,
                        FriendDetailActivity.class);

                intent2.putExtra("friendId",
                        user.getUid());
                intent2.putExtra("headIconName",
                        user.getHeadicon());
                intent2.putExtra("fromchatroom", true);

                startActivity(intent2);
                dlg.cancel();
            }
        });

        // Private chat, question and payment actions are each handed to UserActionService with the
        // action name, the uid and the user name.
        tv_content3.setOnClickListener(new OnClickListener() {// 私聊
            @Override
            public void onClick(View view) {
                Intent userintent = new Intent(
                        ChatAndTopicFragmentActivity.this,
                        UserActionService.class);
                userintent.setAction("privatechat");
                userintent.putExtra("userid", user.getUid());
                userintent.putExtra("username", user.getUsername());
                startService(userintent);
                dlg.cancel();
            }
        });

        tv_content4.setOnClickListener(new OnClickListener() {// 提问
            public void onClick(View view) {
                Intent userintent = new Intent(ChatAndTopicFragmentActivity.this,
                        UserActionService.class);
                userintent.setAction("askquestion");
                userintent.putExtra("userid", user.getUid());
                userintent.putExtra("username", user.getUsername());
                startService(userintent);
                dlg.cancel();
            }
        });

        tv_content5.setOnClickListener(new OnClickListener() {// 支付
            @Override
            public void onClick(View v) {
                Intent userintent = new Intent(ChatAndTopicFragmentActivity.this,
                        UserActionService.class);
                userintent.setAction("pay");
                userintent.putExtra("userid", user.getUid());
                userintent.putExtra("username", user.getUsername());
                startService(userintent);
                dlg.cancel();
            }
        });

        // isNoSendMsg must be set before showDialog, which reads it to choose the labels and the
        // OK action.
        tv_content6.setOnClickListener(new OnClickListener() {// 禁言
            @Override
            public void onClick(View v) {
                isNoSendMsg = true;
                showDialog(user);
                dlg.cancel();
            }
        });

        // Lifting a mute needs no duration: type "1" with time "-1" is sent straight away and its
        // reply goes to myHandler what 18.
        tv_content6_1.setOnClickListener(new OnClickListener() {//解除禁言
            @Override
            public void onClick(View v) {
                if (!AppContext.mDeviceModel.isNetworkConnected()) {
                    // 检测网络状态
                    ToastUtil.showShort("操作失败，请检查当前网络连接");
                } else {
                    isSendMsg = true;
                    notAllowedToSendMsg("1", "-1", user.getUid(),
                            chatroomInfo.getGuid(), chatroomInfo.getType());
                    dlg.cancel();
                }
            }
        });

        // isNoEnter chooses the ban labels and the ban branch of the OK button in showDialog.
        tv_content7.setOnClickListener(new OnClickListener() {// 禁入
            @Override
            public void onClick(View v) {
                isNoEnter = true;
                showDialog(user);
                dlg.cancel();
            }
        });
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!slidingMenu.isMenuShowing() && chatFragment.keyboardFragment.isShow()) {
                chatFragment.keyboardFragment.hideEmojiKeyBoard();
                return true;
            }
            if (!slidingMenu.isMenuShowing() && chatFragment.getmLlAffix().getVisibility() == View.VISIBLE) {
                chatFragment.getmLlAffix().setVisibility(View.GONE);
                return true;
            }
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.showContent();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContext.isInChat = false;
        Intent broadCast = new Intent();
        broadCast.setAction("intervel");
        broadCast.putExtra("intervel", "intervel_server");
        sendBroadcast(broadCast);

        //一定要注销EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows a full-screen dialog asking for a mute or ban duration; isNoSendMsg or isNoEnter must
     * be set beforehand, since they choose the labels and the OK action. OK validates the input
     * and sends the request, while Back and Cancel clear both flags.
     */
    private void showDialog(final UserInfo user) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.quest_main, null);

        alertDialog = new Dialog(this,
                R.style.loading_dialog);
        // Because the dialog is not cancelable, only the key listener and the two buttons close
        // it.
        alertDialog.setCancelable(false);
        alertDialog
                .setCanceledOnTouchOutside(false);
        alertDialog.setContentView(view,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

        // 话题留言布局
        LinearLayout qname = (LinearLayout) view.findViewById(R.id.qname);
        LinearLayout qCon = (LinearLayout) view.findViewById(R.id.qCon);

        LinearLayout no = (LinearLayout) view.findViewById(R.id.no);

        TextView questAndrEX = (TextView) view
                .findViewById(R.id.questAndrEX);

        btnOk = (TextView) view.findViewById(R.id.btn);

        btnCanle = (TextView) view.findViewById(R.id.btnCacle);

        TextView tvNoTime = (TextView) view
                .findViewById(R.id.tv_no_time);

        etNoTime = (EditText) view
                .findViewById(R.id.et_no_time);

        spinnerTime = (Spinner) view
                .findViewById(R.id.spinner_no_time);

        // userName is kept so myHandler can name the user in the chat notice after the reply.
        userName = user.getUsername();
        if (isNoSendMsg) {
            qname.setVisibility(View.GONE);
            qCon.setVisibility(View.GONE);

            no.setVisibility(View.VISIBLE);
            tvNoTime.setText("禁言时间");
            questAndrEX.setText("禁止["
                    + userName + "]发送消息的时间");
        } else if (isNoEnter) {
            qname.setVisibility(View.GONE);
            qCon.setVisibility(View.GONE);

            no.setVisibility(View.VISIBLE);
            tvNoTime.setText("禁入时间");
            questAndrEX.setText("禁止["
                    + userName + "]进入的时间");
        }

        alertDialog
                .setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(
                            DialogInterface dialog,
                            int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                            isNoSendMsg = false;
                            isNoEnter = false;
                        }
                        // Returning false leaves the back key unconsumed after the dialog is
                        // dismissed.
                        return false;
                    }
                });

        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //不是禁言就是禁入
                //检测网络状态
                if (!AppContext.mDeviceModel.isNetworkConnected()) {
                    ToastUtil.showShort("操作失败，请检查当前网络连接");
                } else {
                    if (isNoSendMsg) {
                        String selectTime = (String) spinnerTime.getSelectedItem();
                        String time = etNoTime.getText().toString();
                        if (!time.isEmpty()) {
                            // Rejects empty input and any value that starts with 0, such as "0" or
                            // "05".
                            if (time.startsWith("0")) {
                                ToastUtil.showShort("请输入1-999之间的整数");
                            } else {
                                // 禁止**发言
                                if (selectTime.equals("小时")) {
                                    // With the hour unit selected the value is multiplied by 60,
                                    // so 3 is sent as "180".
                                    time = String.valueOf(Long.valueOf(time) * 60);
                                }
                                // The mute dialog stays open here; myHandler what 17 dismisses it
                                // once the reply carries a status.
                                notAllowedToSendMsg("1", time, user.getUid(),
                                        chatroomInfo.getGuid(), chatroomInfo.getType());
                            }
                        } else {
                            ToastUtil.showShort("请输入1-999之间的整数");
                        }

                    } else if (isNoEnter) {
                        //禁入,同样通过设置时间间隔的请求发送
                        String selectTime = (String) spinnerTime.getSelectedItem();
                        String time = etNoTime.getText().toString();
                        if (!time.isEmpty()) {
                            if (time.startsWith("0")) {
                                ToastUtil.showShort("请输入1-999之间的整数");
                            } else {
                                if (selectTime.equals("小时")) {
                                    time = String.valueOf(Long.valueOf(time) * 60);
                                }
                                notAllowedToSendMsg("2", time, user.getUid(), chatroomInfo.getGuid(), chatroomInfo.getType());
                                // The ban dialog closes as soon as the request is queued, before
                                // any reply arrives.
                                alertDialog.dismiss();
                            }
                        } else {
                            ToastUtil.showShort("请输入1-999之间的整数");
                        }

                    }
                }

            }
        });

        btnCanle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both flags lets later status replies be parsed as member lists again.
                alertDialog.dismiss();
                isNoSendMsg = false;
                isNoEnter = false;
                hideKeyboard();
            }
        });
    }

    /**
     * 添加好友
     */
    public void addFriend() {
        if (appContext.isClientStart()) {
            isAddFriend = 1;
            if (null != AppContext.sClient) {
                TranObject<String> tran = new TranObject<String>(3);
                AddFriendBean msg = new AddFriendBean();
                msg.setType("3");
                msg.setVersion("150508");
                // The signature comes from the same random-seed MD5 scheme as the status request.
                int randomNum = 10000000 + (int) (Math.random() * 100000000);
                // 返回客户端当前信令ID为32位数
                msg.setSignCurrent(EncryptUtil.get32MD5Str(
                        String.valueOf(randomNum)).toUpperCase(Locale.CHINESE));
                addfriednStr = msg.getSignCurrent();
                msg.setSignParent("");
                msg.setMarkCurrent("ZZCHAT0001");
                msg.setPageid(appContext.pageId);
                msg.setFuid(appContext.getLoginUser().getUserEternalId());
                msg.setDevicetype("3");
                msg.setAct("addfriend");
                msg.setGroupsid(groupId);
                msg.setUserid(friendId);
                String xml = msg.writeAddFriendXml(msg);
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xml);
                tran.setObject(encryptStr);
                AppContext.sClient.sendMsg(tran);
            }
        }
    }

    /**
     * Sends a settimeinterval request from the thread pool. Type "1" with time "-1" lifts a mute,
     * type "1" with any other time mutes, and type "2" bans; the matching flag is set again and
     * the new signature replaces flagStr so the reply reaches the right handler instead of the
     * member list. Without a started client it only shows a toast.
     */
    private void notAllowedToSendMsg(final String type, final String time,
                                     final String checkuid, final String chatroomguid, final String chatroomtype) {
        // 应用线程
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                if (appContext.isClientStart()) {
                    if (type.equals("1")) {
                        if (!time.equals("-1")) {
                            // 禁止**发言
                            isNoSendMsg = true;
                        } else {
                            // 恢复**允许发言
                            isSendMsg = true;
                        }
                    } else if (type.equals("2")) {
                        // 禁入
                        if (!time.equals("-1")) {
                            isNoEnter = true;
                        }
                    }

                    if (null != AppContext.sClient) {
                        TranObject<String> tran = new TranObject<String>(3);
                        PublicBean bean = new PublicBean();
                        bean.setType("3");
                        bean.setVersion("150508");
                        int randomNum = 10000000 + (int) (Math.random() * 100000000);
                        // 返回客户端当前信令ID为32位数
                        bean.setSignCurrent(EncryptUtil.get32MD5Str(
                                String.valueOf(randomNum)).toUpperCase(Locale.CHINESE));
                        // Replacing flagStr makes replies to any earlier status request stop
                        // matching.
                        flagStr = bean.getSignCurrent();
                        bean.setSignParent("");
                        bean.setMarkCurrent("ZZCHAT0001");
                        bean.setPageid(appContext.pageId);
                        bean.setFuid(appContext.getLoginUser().getUserEternalId());
                        bean.setDevicetype("3");
                        bean.setAct("settimeinterval");
                        NoMsgBean request = new NoMsgBean();
                        request.setType(type);
                        request.setTime(time);
                        request.setCheckuid(checkuid);
                        request.setChatroomguid(chatroomguid);
                        request.setChatroomtype(chatroomtype);
                        // NoMsgBean serializes the shared header fields together with the type,
                        // time, target uid and room fields.
                        String xml = NoMsgBean.writeXmlStr(bean, request);
                        String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xml);
                        tran.setObject(encryptStr);
                        AppContext.sClient.sendMsg(tran);

                    }
                } else {
                    // Toast只能在主线程显示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatAndTopicFragmentActivity.this, "网络断开连接",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 17:// 禁止发言
                    String onMsgStr = (String) msg.obj;

                    JSONObject onMsgOjb = JSON
                            .parseObject(onMsgStr);

                    // A reply without status leaves the flag set and the dialog open. With a
                    // status the flag is cleared; on "true" the member list is requested again and
                    // a notice naming userName is sent into the chat, and the server's msg text is
                    // shown as a toast in both cases.
                    if (onMsgOjb.get("status") != null) {
                        isNoSendMsg = false;

                        if (onMsgOjb.get("status").toString()
                                .equals("true")) {
                            getOnlineUserMsg(false);

                            String tipMsg = "用户：" + userName
                                    + " 被禁止发言";
                            chatFragment.sendMessage(
                                    tipMsg,
                                    3,// 数据类型
                                    "0");// msg消息类型

                            Toast.makeText(
                                    ChatAndTopicFragmentActivity.this,
                                    onMsgOjb.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    ChatAndTopicFragmentActivity.this,
                                    onMsgOjb.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        // The duration dialog closes only once a status has arrived.
                        alertDialog.dismiss();
                    }
                    break;
                case 18:// 恢复**允许发言
                    String SendMsgStr = (String) msg.obj;

                    JSONObject SendMsgOjb = JSON
                            .parseObject(SendMsgStr);

                    // Same handling as a mute reply, but there is no dialog to close because
                    // lifting a mute is sent directly.
                    if (SendMsgOjb.get("status") != null) {
                        isSendMsg = false;

                        if (SendMsgOjb.get("status").toString()
                                .equals("true")) {
                            getOnlineUserMsg(false);

                            String tipMsg = "用户：" + userName
                                    + " 已解除禁止发言";
                            chatFragment.sendMessage(
                                    tipMsg,
                                    3,// 数据类型
                                    "0");// msg消息类型

                            Toast.makeText(
                                    ChatAndTopicFragmentActivity.this,
                                    SendMsgOjb.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(
                                    ChatAndTopicFragmentActivity.this,
                                    SendMsgOjb.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 20:// 禁入
                    String NoEnterStr = (String) msg.obj;
                    JSONObject NoEnterOjb = JSON
                            .parseObject(NoEnterStr);

                    // Same handling again; the ban dialog was already dismissed when OK was
                    // pressed.
                    if (NoEnterOjb.get("status") != null) {
                        isNoEnter = false;

                        if (NoEnterOjb.get("status").toString()
                                .equals("true")) {
                            getOnlineUserMsg(false);
                            Toast.makeText(
                                    ChatAndTopicFragmentActivity.this,
                                    NoEnterOjb.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                            String tipMsg = "用户：" + userName
                                    + " 被请出频道";
                            chatFragment.sendMessage(
                                    tipMsg,
                                    3,// 数据类型
                                    "0");// msg消息类型

                        } else {
                            Toast.makeText(
                                    ChatAndTopicFragmentActivity.this,
                                    NoEnterOjb.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // A status of true starts UserActionService with an empty action and the group id;
                // the server's msg is shown in both cases and isAddFriend returns to 0.
                case 5:
                    String addResult = msg.obj.toString();
                    JSONObject obj = JSON.parseObject(addResult);
                    boolean b = obj.getBoolean("status");
                    String msgStr = obj.getString("msg");
                    if (b) {
                        Intent intent = new Intent(
                                ChatAndTopicFragmentActivity.this,
                                UserActionService.class);
                        intent.setAction("");
                        intent.putExtra("groupId", groupId);
                        startService(intent);
                    }
                    isAddFriend = 0;
                    ToastUtil.showShort(msgStr);
                    break;

                // commandtype 8 closes any open dialog and opens TopicQuestActivity, and 9 only
                // closes the dialog. The guid must contain a comma and is split at the first one,
                // so "12,ab" gives qsid "12" and qguid "ab"; the remark is decoded with
                // StrDecodeAndEncod.
                case 3:
                    TopicQuestConfirmAndCancel quest = (TopicQuestConfirmAndCancel) msg.obj;
                    int comtype = Integer.parseInt(quest.getCommandtype());
                    if (comtype == 8) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            alertDialog.cancel();
                        }
                        Intent intent = new Intent(appContext,
                                TopicQuestActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is set because the intent is built with the
                        // application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("sendid",
                                quest.getSendrid());
                        intent.putExtra("sendName",
                                quest.getSendername());
                        intent.putExtra("qsid", quest.getGuid()
                                .substring(0, quest.getGuid().indexOf(",")));
                        intent.putExtra("qname", StrDecodeAndEncod.decode(quest.getRemark()));

                        intent.putExtra("qguid",
                                quest.getGuid().substring(quest.getGuid().indexOf(",") + 1,
                                        quest.getGuid().length()));

                        startActivity(intent);
                    } else if (comtype == 9) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            alertDialog.cancel();
                        }
                    }
                    // Both commandtype paths, and any other value, re-enable child clicks.
                    isLongPressed = false;
                    break;
                case 4:
                    isLongPressed = false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reorders users in place and returns the same list. For sortType 2 (admins) online members
     * come before offline ones; for 3 (experts) the order is super-expert types online, then
     * offline, then other experts online, then offline; other values leave the list as it is.
     */
    private List<UserInfo> sort(List<UserInfo> users, int sortType) {
        if (sortType == 2) {// 只排列在线与离线
            List<UserInfo> Online = new ArrayList<UserInfo>();
            List<UserInfo> Unline = new ArrayList<UserInfo>();
            for (UserInfo info : users) {
                if (info.getIsonline().equals("1")) {
                    if (info.getType().equals("2,3,4")
                            || info.getType().equals("2,3,3,4")) {
                        // add(0, ...) puts later matches ahead of earlier ones: two "2,3,4" admins
                        // A then B come out as B, A at the front of the online half.
                        Online.add(0, info);
                    } else {
                        Online.add(info);
                    }

                } else {
                    if (info.getType().equals("2,3,4")
                            || info.getType().equals("2,3,3,4")) {
                        Unline.add(0, info);
                    } else {
                        Unline.add(info);
                    }
                }
            }
            // Clearing and refilling is valid because the loop has finished and the buckets still
            // hold every member.
            users.clear();
            users.addAll(Online);
            users.addAll(Unline);
        }

        if (sortType == 3) {// 专家排序，排列认证在前非认证在后，在排列在线与离线
            List<UserInfo> superExpertsOnline = new ArrayList<UserInfo>();
            List<UserInfo> superExpertsUnline = new ArrayList<UserInfo>();
            List<UserInfo> expertsOnline = new ArrayList<UserInfo>();
            List<UserInfo> expertsUnline = new ArrayList<UserInfo>();
            for (UserInfo info : users) {
                // Types "3,4", "2,3,4", "2,3,3,4" and "3,3,4" form the first bucket, appended in
                // their original order.
                if (info.getType().equals("3,4")
                        || info.getType().equals("2,3,4")
                        || info.getType().equals("2,3,3,4")
                        || info.getType().equals("3,3,4")) {
                    if (info.getIsonline().equals("1")) {
                        superExpertsOnline.add(info);
                    } else {
                        superExpertsUnline.add(info);
                    }
                } else {
                    if (info.getIsonline().equals("1")) {
                        // Types "3" and "2,3" are moved to the front of their online or offline
                        // bucket, the rest appended.
                        if (info.getType().equals("3")
                                || info.getType().equals("2,3")) {
                            expertsOnline.add(0, info);
                        } else {
                            expertsOnline.add(info);
                        }

                    } else {
                        if (info.getType().equals("3")
                                || info.getType().equals("2,3")) {
                            expertsUnline.add(0, info);
                        } else {
                            expertsUnline.add(info);
                        }
                    }
                }
            }

            users.clear();
            users.addAll(superExpertsOnline);
            users.addAll(superExpertsUnline);
            users.addAll(expertsOnline);
            users.addAll(expertsUnline);
        }

        return users;
    }

    // 根据名称进行过滤
    private void filterData(CharSequence s) {
        List<UserInfo> admins = new ArrayList<UserInfo>();// 管理员
        List<UserInfo> experts = new ArrayList<UserInfo>();// 专家
        List<UserInfo> users = new ArrayList<UserInfo>();// 用户
        mCount = 0;
        if (userInfos != null) {
            for (UserInfo info : userInfos) {
                if (infos.contains(info)) {
                    if (mCount < infos.size()) {
                        mCount++;
                    }
                }
                // Type "1" goes to users when the name matches, with the logged-in user moved to
                // the front.
                if (info.getType().equals("1")) {
                    if (info.getUsername().contains(s)) {
                        if (info.getUid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                            users.add(0, info);
                        } else {
                            users.add(info);
                        }
                    }
                } else if (info.getType() != null && !info.getType().isEmpty()) {
                    // In comma types, each "2" part adds the user to admins, and a "3" or "4" part
                    // adds them to experts once, so "2,3" appears in both groups; a lone "4"
                    // counts as an expert here, while getMessage leaves it out of the full list.
                    String[] types = info.getType().split(",");
                    for (String type : types) {
                        if (type.equals("2") && info.getUsername().contains(s)) {
                            admins.add(info);
                        } else if (type.equals("3") || type.equals("4")) {
                            if (info.getUsername().contains(s)) {
                                if (!experts.contains(info)) {
                                    experts.add(info);
                                }
                            }
                        }
                    }
                }
            }

            // Cleared only after matching is done, so the lists are never seen half-built by the
            // adapters.
            seacheGroupList.clear();
            seachItemList.clear();

            if (admins.size() > 0) {
                String admin = "管理员";
                if (!seacheGroupList.contains(admin)) {
                    seacheGroupList.add(admin);
                }
                seachItemList.add(admins);
            }
            if (experts.size() > 0) {
                String expert = "专家";
                if (!seacheGroupList.contains(expert)) {
                    seacheGroupList.add(expert);
                }
                seachItemList.add(experts);
            }

            if (users.size() > 0) {
                String user = "用户";
                if (!seacheGroupList.contains(user)) {
                    seacheGroupList.add(user);
                }
                seachItemList.add(users);
            }
            personAdapter.notifyDataSetChanged();
            seachAdapter.notifyDataSetChanged();

            // The no-result text shows when no group matched the search.
            if (seachItemList != null && seachItemList.size() > 0) {
                seachNone.setVisibility(View.GONE);
            } else {
                seachNone.setVisibility(View.VISIBLE);
            }
            // Expands the new search groups, and the full list's first groups again.
            unfold();
        }

    }


    /**
     * Sends a getuserevaluationscore request for the user's uid, with the XML built by
     * writeXmlCheckExpert; its signature is not stored in any field.
     */
    private void checkExpert(UserInfo user) {
        if (appContext.isClientStart()) {
            if (null != AppContext.sClient) {
                TranObject<String> tran = new TranObject<String>(3);
                PublicBean bena = new PublicBean();
                bena.setType("3");
                bena.setVersion("150508");
                int randomNum = 10000000 + (int) (Math.random() * 100000000);
                // 返回客户端当前信令ID为32位数
                bena.setSignCurrent(EncryptUtil.get32MD5Str(
                        String.valueOf(randomNum)).toUpperCase(Locale.CHINESE));
                bena.setSignParent("");
                bena.setMarkCurrent("ZZCHAT0001");
                bena.setPageid(appContext.pageId);
                bena.setFuid(appContext.getLoginUser().getUserEternalId());
                bena.setDevicetype("3");
                bena.setAct("getuserevaluationscore");
                String xml = writeXmlCheckExpert(bena, user.getUid());

                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xml);
                tran.setObject(encryptStr);
                AppContext.sClient.sendMsg(tran);

            }
        }
    }

    /**
     * Serializes a request as a zzSscmd element carrying the header attributes and a d0 child
     * holding the JSON body, then reverses some of the serializer's escaping. Returns an empty
     * string when serialization throws.
     */
    public static String writeXmlCheckExpert(PublicBean bean,
                                             String checkuid) {
        // 加入xml声明
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("utf-8", null);
            // 指定根元素
            // <zzSscmd>
            serializer.startTag(null, "zzSscmd");
            // <zzSscmd type="101" version... >
            serializer.attribute(null, "type", bean.getType());
            serializer.attribute(null, "version", bean.getVersion());
            serializer.attribute(null, "signCurrent",
                    bean.getSignCurrent());
            serializer.attribute(null, "signParent",
                    bean.getSignParent());
            serializer.attribute(null, "markCurrent",
                    bean.getMarkCurrent());

            // d0 里面的内容
            JSONObject json = new JSONObject();
            json.put("pageid", bean.getPageid());
            json.put("fuid", bean.getFuid());
            json.put("act", bean.getAct());
            json.put("devicetype", bean.getDevicetype());
            json.put("checkuid", checkuid);

            // <d0>
            serializer.startTag(null, "d0");
            // text() escapes the CDATA markers to &lt; and &gt;, which the replace calls below
            // turn back into real markup.
            serializer.text("<![CDATA[" + json.toString() + "]]>");
            // <d0>
            serializer.endTag(null, "d0");

            serializer.endTag(null, "zzSscmd");

            serializer.endDocument();// 自动进行资源的flush和close

            info = writer.toString();

            // Turns every single quote in the output, including any inside the JSON values, into a
            // double quote.
            info = info.replace("'", "\"");
            info = info.replace("&lt;", "<");
            info = info.replace("&gt;", ">");
            // Turns any backslash-slash pair into a plain slash.
            info = info.replace("\\/", "/");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
