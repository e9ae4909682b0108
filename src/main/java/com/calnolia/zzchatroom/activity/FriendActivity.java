/*
 * Shows the user's friend groups and the friends in each as an expandable list. The list is loaded
 * first from the local database and then kept current by requests to the chat server. Every
 * request is an XML command sent through getData and tagged with a random mark. The reply comes
 * back through onEventMainThread as a type 4 TranObject whose signParent repeats that mark, and
 * getMessage uses it to look up either a pending group or friend operation in requestMessageMap or
 * a pending refresh in getFriendsSignMap. mGroupList and mFriendMap (friend lists keyed by group
 * sid) are the state the adapter reads and saveFriendsData writes back to the database. A timer
 * refreshes the last chosen group every six seconds while the screen is visible, and long-press
 * menus start the add, rename, delete and move operations whose results arrive later as replies.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.FriendsAdapter;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.GroupFriendOnlineCount;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.OperateObject;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.interfaces.OnTabActivityResultListener;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FriendControlUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.SingleChatHelper;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * 好友界面Activity
 *
 */
public class FriendActivity extends BaseActivity implements OnTabActivityResultListener {

    /**
     * Application object, used here for the client connection state and the logged-in user's id.
     */
    private AppContext appContext;

    /**
     * Values of an OperateObject's type; getMessage sends type 0 replies to
     * handleFriendGroupOperate and type 1 replies to handleFriendOperate, and the request code
     * passes these as the literals 0 and 1.
     */
    public static final int GROUP_TYPE = 0;
    public static final int FRIEND_TYPE = 1;

    /**
     * Operation codes kept as an OperateObject's operateType. GROUP_ADD is also the Handler
     * message sent when a menu or input dialog is dismissed, which clears isShowingUserMenu.
     */
    public static final int GROUP_ADD = 2;
    public static final int GROUP_CHANGE_NAME = 3;

    /**
     * Friend removal; the reply is handled in handleFriendOperate, which also clears the friend's
     * chat records.
     */
    public static final int FRIEND_DELETE = 4;

    /**
     * Group removal, sent both for empty groups and, after confirmation in deleteGroup, for
     * non-empty ones.
     */
    public static final int GROUP_DELETE = 5;
    /**
     * Remark change for a friend; also selects the 16-character limit in showDialog.
     */
    public static final int FRIEND_CHANGE_NICKNAME = 6;
    /**
     * Move of a friend to another group; the reply text depends on the moveFriend field.
     */
    private static final int FRIEND_MOVE = 7;

    /**
     * Set when a context menu opens. While true, group and child clicks are ignored so a
     * long-press does not also open a chat or toggle a group; myHandler clears it when a menu
     * dialog is dismissed.
     */
    private boolean isShowingUserMenu = false;

    /**
     * Maps the mark of each refresh request to the sid of the group it asked about. getMessage
     * removes an entry when its reply arrives, and saveFriendsData clears the whole map, so
     * replies to earlier refreshes are then ignored.
     */
    private HashMap<String, String> getFriendsSignMap = new HashMap<String, String>();
    /**
     * Sid of the group the timer refreshes. It stays "-1" until initData finds a group or the user
     * clicks one.
     */
    private String mGroupWholeId = "-1";

    /**
     * Kept sorted by comp1. After initData the adapter holds this same list object, so it must be
     * changed in place (clear, addAll, add, remove) and never reassigned, or the adapter would
     * keep showing the old list.
     */
    private List<FriendGroupBean> mGroupList = new ArrayList<FriendGroupBean>();
    /**
     * True between onResume and onPause; the timer task sends nothing while it is false.
     */
    private boolean isVisible = false;

    private FriendsAdapter mAdapter;

    /**
     * Friend lists keyed by group sid, shared with the adapter. Code that reads a group's friends,
     * such as saveFriendsData and the click handlers, expects an entry for every sid in
     * mGroupList, so each path that adds a group also adds an empty list.
     */
    private HashMap<String, List<FriendBean>> mFriendMap = new HashMap<String, List<FriendBean>>();

    /**
     * Pending group and friend operations keyed by request mark. The reply handlers remove the
     * entry when they finish, whatever the outcome.
     */
    private HashMap<String, OperateObject> requestMessageMap = new HashMap<String, OperateObject>();

    /**
     * 头部底边位置，用于搜索栏的平移动画
     */
    protected int bottomValue;

    /**
     * Carries the search bar as a header view and a blank footer, both added in findViewById.
     */
    private ExpandableListView expandableListView;

    private TextView headTextTitle;

    /**
     * Created in initData; getFriendList reads the stored group version from it for every refresh.
     */
    private SharePreferenceUtil sharePreferenceUtil;

    /**
     * The input dialog most recently opened by showDialog. The DialogCallBack implementations
     * dismiss it once they have sent their request.
     */
    private Dialog alertDialog;

    /**
     * The add button in the header; it opens showSelectAddFriendDialog.
     */
    private ImageView headViewRigthButton;

    // 搜索好友布局
    private LinearLayout seachLayout;
    // 首页最外层布局
    private RelativeLayout mainFriendLayout;
    // 好友个数
    private TextView headTextCount;
    // 读取好友定时器
    private Timer timer;
    // 定时器任务
    private TimerTask task;
    // 首页头部控件
    private RelativeLayout mainRelativelayoutHeader;
    /**
     * Header container, made visible again on every resume.
     */
    private LinearLayout headView;

    /**
     * Views must be looked up before listeners are attached and before initData sets the adapter,
     * since both use the view fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_friend);
        appContext = (AppContext) getApplicationContext();
        findViewById();
        setOnListener();
        initData();
    }

    /**
     * Loads the cached groups and friends, builds the adapter on them, and starts the periodic
     * refresh. The first group after sorting becomes the default target of the timer.
     */
    private void initData() {
        sharePreferenceUtil = new SharePreferenceUtil(FriendActivity.this);
        // The helper replaces the list it is given. The null check covers a lookup that returns no
        // list and a DbException thrown by the group query.
        mGroupList = getFriendsGroupFromDataBase(mGroupList, mFriendMap);
        if (mGroupList == null) {
            mGroupList = new ArrayList<FriendGroupBean>();
        }
        // Groups are ordered by numeric type, lowest first, before the adapter first draws them.
        Collections.sort(mGroupList, comp1);
        mAdapter = new FriendsAdapter(mGroupList, FriendActivity.this, mFriendMap);
        expandableListView.setAdapter(mAdapter);
        registerForContextMenu(expandableListView);
        expandableListView.setCacheColorHint(0);
        mAdapter.notifyDataSetChanged();
        if (mGroupList.size() > 0) {
            mGroupWholeId = mGroupList.get(0).getSid();
        }
        // Cancelling any earlier timer and task keeps a repeated initData from stacking several
        // six-second refreshes.
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }
        // Runs on the timer's own thread, first after six seconds and then every six seconds, and
        // sends a refresh only while the screen is visible.
        task = new TimerTask() {

            @Override
            public void run() {
                if (isVisible) {
                    getData(getFriendList(mGroupWholeId));
                }
            }
        };
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(task, 6000, 6000);
    }

    /**
     * Reads all groups, then for each group the friend rows whose groupid equals its sid. A group
     * with no friend rows is filled from its userliststr instead: for userliststr "12,34" with
     * count "2", it gets two beans with uid 12 and 34, marked offline ("0"), each with the last
     * chat text of its type 1 history record if one exists. With count "0" or an empty userliststr
     * the list stays empty. Every group gets an entry in friendMap. On a DbException it stops and
     * returns what it has, which is null if the group query itself failed.
     */
    private List<FriendGroupBean> getFriendsGroupFromDataBase(List<FriendGroupBean> groupBeans, HashMap<String, List<FriendBean>> friendMap) {
        try {
            groupBeans = AppContext.myDbUtils.findAll(Selector.from(FriendGroupBean.class));
            if (groupBeans != null) {
                for (FriendGroupBean groupBean : groupBeans) {
                    List<FriendBean> tmpFriendList = AppContext.myDbUtils.findAll(Selector.from(FriendBean.class).where("groupid", "=", groupBean.getSid()));
                    if (tmpFriendList == null || tmpFriendList.size() == 0) {
                        tmpFriendList = new ArrayList<FriendBean>();
                        // 数据库中无该组好友，从分组记录的好友id列表中读取
                        String tmpNameStr = groupBean.getUserliststr();
                        if (tmpNameStr != null && tmpNameStr.length() > 0) {
                            String[] tmpUIDList = tmpNameStr.split(",");
                            // count is parsed as an integer, so the stored count must be a numeric
                            // string.
                            if (Integer.valueOf(groupBean.getCount()) > 0) {
                                for (String id : tmpUIDList) {
                                    FriendBean bean = new FriendBean();
                                    bean.setUid(id);
                                    // Only the first history record for this receiver with msgType
                                    // "1" is used, as the preview text.
                                    HistoryMessage message = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverId", "=", id).and("msgType", "=", "1"));
                                    if (message != null) {
                                        bean.setLastChatMessage(message.getLastChatContent());
                                    }
                                    bean.setIsonline("0");
                                    tmpFriendList.add(bean);
                                }
                            }
                        }
                    }
                    // Empty groups also get an entry, so later lookups by sid find a list.
                    friendMap.put(groupBean.getSid(), tmpFriendList);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return groupBeans;
    }

    /**
     * The header text and its count field are reset on every resume. Setting isVisible lets the
     * timer task send refreshes again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        headView.setVisibility(View.VISIBLE);
        headTextCount.setVisibility(View.GONE);
        headTextTitle.setText("好友");
        isVisible = true;
    }

    /**
     * Wires the search bar, the list clicks and the add button.
     */
    private void setOnListener() {
        seachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header height is read at click time. The whole layout slides up by this
                // amount, and onResult slides it back down by the same stored value.
                bottomValue = mainRelativelayoutHeader.getBottom();
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -bottomValue);
                animation.setDuration(300);
                // Fill-after keeps the layout in its moved position until onResult animates it
                // back.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    // 动画结束后跳转
                    public void onAnimationEnd(Animation arg0) {
                        Intent intent = new Intent(FriendActivity.this, FriendSeachAcivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Started through the parent activity with request code 1, which is the
                        // code onResult reacts to.
                        getParent().startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.animationb, R.anim.animationa);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }
                });
                // The search screen opens only when this animation ends.
                mainFriendLayout.startAnimation(animation);

            }
        });

        /** ExpandableListView 展开是折叠 */
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Opens a one-to-one chat with the tapped friend. Group and child positions index
            // mGroupList and the sid's list in mFriendMap, the same data the adapter shows.
            // Returning true marks the click as handled.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (!isShowingUserMenu) {
                    Intent intent = new Intent(FriendActivity.this, SingleChatRoomActivityNew.class);
                    FriendBean bean = mFriendMap.get(mGroupList.get(groupPosition).getSid()).get(childPosition);
                    intent.putExtra("receiveId", bean.getUid());
                    intent.putExtra("receiveName", bean.getUsername());
                    intent.putExtra("activityName", "FriendActivity");
                    startActivity(intent);
                }
                return true;
            }
        });
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Sends a refresh request for the tapped group, toggles it, and remembers its sid so
            // the timer refreshes the same group. Every other index up to the list's item count is
            // collapsed, so at most one group stays open at a time.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (!isShowingUserMenu) {
                    // 获取目标组下的好友列表信息
                    String sid = mGroupList.get(groupPosition).getSid();
                    getData(getFriendList(sid));
                    if (parent.isGroupExpanded(groupPosition)) {
                        parent.collapseGroup(groupPosition);
                    } else {
                        parent.expandGroup(groupPosition);
                    }
                    // 记录当前点击的组id，定时刷新时使用
                    mGroupWholeId = sid;
                    int len = parent.getAdapter().getCount();
                    for (int i = 0; i < len; i++) {
                        if (i != groupPosition) {
                            parent.collapseGroup(i);
                        }
                    }
                }
                // Returning true stops the list's own expand and collapse handling, which this
                // listener has already done.
                return true;
            }
        });

        // Opens the menu for searching users, scanning a code or adding a group.
        headViewRigthButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSelectAddFriendDialog();
            }
        });
    }

    /**
     * Looks up the views and adds the header and footer. The search bar lives inside the inflated
     * header view, so it is looked up on that view and not on the activity.
     */
    private void findViewById() {
        expandableListView = (ExpandableListView) findViewById(R.id.list);
        View view = LayoutInflater.from(this).inflate(R.layout.friend_seach_top_layout, null);
        View foot = LayoutInflater.from(this).inflate(R.layout.blank_footerview, null);
        // Header and footer are added before initData sets the adapter.
        expandableListView.addHeaderView(view);
        expandableListView.addFooterView(foot);
        mainRelativelayoutHeader = (RelativeLayout) findViewById(R.id.friend_inclu_head);
        headView = (LinearLayout) findViewById(R.id.head_view);
        headView.setVisibility(View.VISIBLE);
        headTextTitle = (TextView) findViewById(R.id.head_text_title);
        headTextTitle.setVisibility(View.VISIBLE);
        headTextCount = (TextView) findViewById(R.id.head_text_count);
        seachLayout = (LinearLayout) view.findViewById(R.id.seach_layout);
        mainFriendLayout = (RelativeLayout) findViewById(R.id.main_friend_layout);
        headViewRigthButton = (ImageView) findViewById(R.id.iv_add);
        headViewRigthButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Back on key down sends the user to the home screen and does not close this activity.
        // Back events are consumed; other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);
        }
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);

    }

    /**
     * Sends a request only when there is at least one group, the client is started and the shared
     * client exists. Otherwise the request is dropped with no message to the user, so with zero
     * groups not even an add-group request goes out. The content is wrapped in a type 3 TranObject
     * after being encrypted with the same mark code that getFriendList writes as markCurrent.
     */
    private void getData(String content) {
        if (mGroupList.size() != 0 && appContext.isClientStart() && AppContext.sClient != null) {
            TranObject<String> o = new TranObject<String>(3);
            String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", content);
            o.setObject(encryptStr);
            AppContext.sClient.sendMsg(o);
        }
    }

    /**
     * Replies arrive here on the main thread, so getMessage and the maps and lists it changes are
     * used on the UI thread.
     */
    @Override
    public void onEventMainThread(MessageEvent msg) {
        getMessage(msg.getObject());
    }

    /**
     * handler消息
     *
     */
    private static final int MESSAGE_UPDATE_VIEW = 0x00;

    /**
     * Created with the activity, on the main thread, so handleMessage runs there too. GROUP_ADD is
     * the dismiss message of the menu and input dialogs and only clears isShowingUserMenu.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_UPDATE_VIEW:
                mAdapter.notifyDataSetChanged();
                break;
            case GROUP_ADD:
                isShowingUserMenu = false;
                break;
            default:
                break;
            }
        }
    };

    /**
     * Handles one server reply. Only type 4 objects with a non-empty message body are looked at. A
     * reply whose signParent is a pending operation mark goes to the group or friend handler; a
     * reply whose mark is a pending refresh updates group names or the group list (fg), per-group
     * counts (goc), the stored group version (gv) and the friends of the requested group (gu), in
     * that order.
     */
    public void getMessage(TranObject msg) {
        if (msg != null) {
            if (msg.getType() == 4) {
                String str = (String) msg.getObject();
                // The XML reply is parsed from the string's bytes in the platform default charset.
                ResponMessage responMessage = ResponMessage.parseXml(new ByteArrayInputStream(str.getBytes()));
                // signParent carries back the signCurrent mark sent with the request.
                String key = responMessage.getSignParent();
                String serverBackMsg = responMessage.getMsgStr();
                // An empty reply changes nothing and leaves its pending entry in place.
                if (serverBackMsg != null && !serverBackMsg.equals("")) {
                    // The reply text is XML-unescaped before use. &amp; is replaced last, so
                    // "&amp;lt;" becomes "&lt;" and not "<".
                    serverBackMsg = serverBackMsg.replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
                    if (requestMessageMap.containsKey(key)) { // 分组或好友操作
                        // An entry whose type is neither 0 nor 1 is ignored and not removed.
                        if (requestMessageMap.get(key).getType() == 0) {
                            handleFriendGroupOperate(key, serverBackMsg);
                        } else if (requestMessageMap.get(key).getType() == 1) { // 好友操作
                            handleFriendOperate(key, serverBackMsg);
                        }
                    } else { // 刷新好友
                        // The refresh path parses the original message text, not the unescaped
                        // serverBackMsg; only the goc part is unescaped below.
                        String msgStr = responMessage.getMsgStr();
                        if (msgStr != null && getFriendsSignMap.containsKey(responMessage.getSignParent())) {
                            String groupSidStr = getFriendsSignMap.get(responMessage.getSignParent());
                            // Removing the mark first means a second reply with the same mark is
                            // ignored.
                            getFriendsSignMap.remove(responMessage.getSignParent());
                            JSONObject jsonObject = null;
                            // 分组
                            try {
                                // If parsing fails, jsonObject stays null, the group update is
                                // skipped, and the null check further down ends this method.
                                jsonObject = (JSONObject) JSON.parse(msgStr);
                                String fg = jsonObject.getString("fg");
                                if (fg != null) {
                                    List<FriendGroupBean> tList = JSON.parseArray(fg, FriendGroupBean.class);
                                    // When the server returns as many groups as are shown, only
                                    // names are updated, matched by sid. For example, two local
                                    // groups with sids 1 and 2 and a reply with sids 1 and 3 give
                                    // a new name for group 1 at most; group 2 is kept and group 3
                                    // is not added.
                                    if (tList.size() == mGroupList.size()) {
                                        // 数目一致，只修改组名
                                        for (FriendGroupBean backBean : tList) {
                                            for (FriendGroupBean groupBean : mGroupList) {
                                                if (backBean.getSid().equals(groupBean.getSid())) {
                                                    if (!backBean.getName().equals(groupBean.getName())) {
                                                        groupBean.setName(backBean.getName());
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        // 好友分组有变化，重新加载
                                        mGroupList.clear();
                                        // With a different count the reply's groups replace the
                                        // list in place. Sids that are new get an empty friend
                                        // list; lists of removed groups stay in mFriendMap. The
                                        // group table is then emptied and rewritten from the new
                                        // list.
                                        mGroupList.addAll(tList);
                                        for (FriendGroupBean bean : tList) {
                                            if (!mFriendMap.containsKey(bean.getSid())) {
                                                mFriendMap.put(bean.getSid(), new ArrayList<FriendBean>());
                                            }
                                        }
                                        mAdapter.notifyDataSetChanged();
                                        // 清空数据库中的分组并重新保存
                                        AppContext.myDbUtils.deleteAll(FriendGroupBean.class);
                                        AppContext.myDbUtils.saveAll(mGroupList);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(e.getMessage());
                            }
                            // 在线人数和好友数
                            try {
                                // If JSON.parse failed above, jsonObject is null and this throws.
                                // The catch handles it, and getMessage returns before the later
                                // gv read.
                                if (jsonObject.getString("goc") != null && !jsonObject.getString("goc").equals("")) {
                                    String goc = jsonObject.getString("goc").replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
                                    if (goc != null) {
                                        List<GroupFriendOnlineCount> tList = JSON.parseArray(goc, GroupFriendOnlineCount.class);
                                        if (tList != null) {
                                            for (GroupFriendOnlineCount count : tList) {
                                                for (FriendGroupBean groupBean : mGroupList) {
                                                    if (count.getSid().equals(groupBean.getSid())) {
                                                        if (!groupBean.getOnline_count().equals(count.getOnline_count())) {
                                                            groupBean.setOnline_count(count.getOnline_count());
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                        LogUtil.d("分组-" + groupBean.getName() + "----的人数---" + count.getOnline_count());
                                                        if (!groupBean.getCount().equals(count.getCount())) {
                                                            groupBean.setCount(count.getCount());
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (jsonObject == null) {
                                return;
                            }
                            // 获取分组版本号
                            String gv = jsonObject.getString("gv");
                            // The group version is stored and sent as gv with the next refresh. An
                            // empty version ends the method here, so the friend list in gu is not
                            // read for that reply.
                            if (gv != null) {
                                LogUtil.i("好友分组版本号" + gv);
                                if (gv.equals("")) {
                                    return;
                                }
                                SharePreferenceUtil preferenceUtil = new SharePreferenceUtil(FriendActivity.this);
                                preferenceUtil.setFriendGroupVersion(gv);
                            }
                            // 获取好友列表
                            try {
                                // gu holds the friends of the group this refresh asked for
                                // (groupSidStr). Each friend gets the last chat text of its type 1
                                // history record, the list is sorted by state, highest first, and
                                // it replaces that group's list.
                                String gu = jsonObject.getString("gu");
                                if (gu != null) {
                                    LogUtil.d("好友" + gu);
                                    // An empty friend list string ends the method without touching
                                    // the group's current list.
                                    if (gu.equals("")) {
                                        return;
                                    }
                                    List<FriendBean> tFriendList = JSON.parseArray(jsonObject.getString("gu"), FriendBean.class);
                                    if (tFriendList != null) {
                                        for (FriendBean friend : tFriendList) {
                                            String lastChatMessage = "";
                                            String uid = friend.getUid();
                                            HistoryMessage tmp = null;
                                            try {
                                                tmp = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverId", "=", uid).and("msgType", "=", "1"));
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            if (tmp != null) {
                                                lastChatMessage = tmp.getLastChatContent();
                                                friend.setLastChatMessage(lastChatMessage);
                                            }
                                        }
                                        Collections.sort(tFriendList, comp);
                                        mFriendMap.put(groupSidStr, tFriendList);
                                        // Saving also clears getFriendsSignMap, so replies to any
                                        // other refreshes already sent are ignored after this.
                                        saveFriendsData();
                                        // Already on the main thread; posting defers the redraw to
                                        // the next pass of the message loop.
                                        myHandler.sendEmptyMessage(MESSAGE_UPDATE_VIEW);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.e("好友部分解析异常");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the reply to a rename, delete or move of a friend. The caller has checked that the
     * mark is in requestMessageMap. "1" means success, "0" failure, and for a move "-1" means the
     * friend is already in the list; any other reply only removes the pending entry.
     */
    private void handleFriendOperate(String key, String serverBackMsg) {
        // 区分不同的操作
        OperateObject oo = requestMessageMap.get(key);
        // On success the friend is found in the group recorded at request time, renamed in memory,
        // and the new name is written to the friend row, the friend's type 1 history record and
        // the sender and receiver names of the stored peer messages.
        if (oo.getOperateType() == FRIEND_CHANGE_NICKNAME) { // 修改备注
            if (serverBackMsg.equals("1")) {
                String sid = oo.getSid();
                List<FriendBean> list = mFriendMap.get(sid);
                for (FriendBean bean : list) {
                    if (bean.getUid().equals(oo.getUid())) {
                        String name = StrDecodeAndEncod.decode(oo.getName());
                        bean.setUsername(name);
                        try {
                            FriendBean tmpBean = AppContext.myDbUtils.findFirst(Selector.from(FriendBean.class).where("uid", "=", oo.getUid()));
                            tmpBean.setUsername(name);
                            AppContext.myDbUtils.update(tmpBean, "username");
                            HistoryMessage message = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverId", "=", tmpBean.getUid()).and("msgType", "=", "1"));
                            if (message != null) {
                                String newNickName = "";
                                // An empty remark falls back to the friend's nickname for the
                                // history entry's display name.
                                if (tmpBean.getUsername().equals("")) {
                                    newNickName = tmpBean.getNickname();
                                } else {
                                    newNickName = tmpBean.getUsername();
                                }
                                message.setReceiverName(newNickName);
                                AppContext.myDbUtils.update(message, "receiverName");
                            }
                            // Peer messages are renamed in both directions: where the friend is
                            // the sender and where the friend is the receiver.
                            SqlInfo sqlInfo = new SqlInfo("update P2pBean set sendername =? where senderid=?", new Object[]{
                                    tmpBean.getUsername(),
                                    tmpBean.getUid()});
                            AppContext.myDbUtils.execNonQuery(sqlInfo);
                            SqlInfo sqlInfo2 = new SqlInfo("update P2pBean set receivename =? where receiverid=?", new Object[]{
                                    tmpBean.getUsername(),
                                    tmpBean.getUid()});
                            AppContext.myDbUtils.execNonQuery(sqlInfo2);
                        } catch (DbException e) {
                            e.printStackTrace();
                            LogUtil.e("修改好友备注执行错误");
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // The toast and the done event are sent even when no friend with that uid is found
                // in the group.
                showToast("修改成功");
                EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(true, "修改成功"));
            } else if (serverBackMsg.equals("0")) {
                showToast("修改失败");
                EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(false, "修改失败"));
            }
        } else if (oo.getOperateType() == FRIEND_DELETE) { // 删除好友
            // On success the friend row, the peer messages both ways and the type 1 history record
            // for that uid are deleted, and the type 2 history record addressed to that uid gets
            // the friend's nickname as its display name. The friend is then dropped from its
            // group's list.
            if (serverBackMsg.equals("1")) {
                String sid = oo.getSid();
                List<FriendBean> list = mFriendMap.get(sid);
                for (FriendBean bean : list) {
                    if (bean.getUid().equals(oo.getUid())) {
                        try {
                            AppContext.myDbUtils.delete(FriendBean.class, WhereBuilder.b("uid", "=", bean.getUid()));
                            String ownUid = appContext.getLoginUser().getUserEternalId();
                            AppContext.myDbUtils.delete(P2pBean.class, WhereBuilder.b("senderid", "=", ownUid).and("receiverid", "=", oo.getUid()));
                            AppContext.myDbUtils.delete(P2pBean.class, WhereBuilder.b("senderid", "=", oo.getUid()).and("receiverid", "=", ownUid));
                            // 删除p2p历史消息
                            AppContext.myDbUtils.delete(HistoryMessage.class, WhereBuilder.b("receiverid", "=", oo.getUid()).and("msgType", "=", "1"));
                            // 向这个好友发送信息的备注要修改
                            HistoryMessage sichatMessage = AppContext.myDbUtils.findFirst(Selector.from(HistoryMessage.class).where("receiverid", "=", oo.getUid()).and("msgType", "=", "2"));
                            if (sichatMessage != null) {
                                sichatMessage.setReceiverName(bean.getNickname());
                                AppContext.myDbUtils.update(sichatMessage, "receiverName");
                            }

                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is never used again and no ConcurrentModificationException is
                        // thrown.
                        list.remove(bean);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                showToast("删除成功");
                EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(true, "删除成功"));
            } else if (serverBackMsg.equals("0")) {
                showToast("删除失败");
                EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(false, "删除失败"));
            }
        } else if (oo.getOperateType() == FRIEND_MOVE) { // 移动好友
            // On "1" the friend is taken out of the old group's list and appended to the new
            // group's list; saveFriendsData then writes the new groupid. moveFriend, set when the
            // request was sent, picks the message: false means the request came from a type "1"
            // group and is reported as adding a friend.
            switch (serverBackMsg) {
            case "1":
                // 移动的目标组sid就是oo的sid
                // 旧组sid
                String oldSid = oo.getOldGroup();
                // 在mFriendMap中将该好友移除，并加在新组里面
                List<FriendBean> list = mFriendMap.get(oldSid);
                // As in the delete branch, the break right after remove ends the loop safely.
                for (FriendBean b : list) {
                    if (b.getUid().equals(oo.getUid())) {
                        list.remove(b);
                        mFriendMap.get(oo.getNewGroup()).add(b);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                saveFriendsData();
                if (moveFriend) {
                    showToast("移动好友成功");
                    EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(true, "移动好友成功"));
                } else {
                    showToast("添加好友成功");
                    EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(true, "添加好友成功"));
                }
                break;
            case "0":
                showToast("好友移动失败");
                EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(false, "好友移动失败"));
                break;
            case "-1":
                showToast("已在列表中");
                EventBus.getDefault().post(new FriendControlUtil.ActionDoneEvent(false, "已在列表中"));
                break;
            }
        }
        // The pending entry is dropped in every case, so a repeated reply with the same mark falls
        // through to the refresh path, where it is ignored.
        requestMessageMap.remove(key);
    }

    /**
     * Handles the reply to adding, deleting or renaming a group. Each branch also checks the type,
     * so a type 1 entry that reaches here is only removed.
     */
    private void handleFriendGroupOperate(String key, String serverBackMsg) {
        OperateObject oo = requestMessageMap.get(key);
        if (oo.getType() == GROUP_TYPE && oo.getOperateType() == GROUP_ADD) {// 添加分组
            int errortpe = -1;
            // For an add, "-1" means the group limit is reached, "0" means failure, and any other
            // reply is the new group's sid.
            switch (serverBackMsg) {
            case "-1":
                errortpe = 0;
                break;
            case "0":
                errortpe = 1;
                break;
            default:
                break;
            }
            switch (errortpe) {
            case 0:
                showToast("已达分组上限，无法添加分组");
                break;
            case 1:
                showToast("添加分组失败，请稍候添加");
                break;
            default: // 前面都不是错误，那么添加分组即可
                // For a reply of "57", a group with sid "57" is added with zero counts, isdelete
                // "true", which makes it editable from the long-press menu, and type "0". It gets
                // an empty friend list, the groups are sorted again, and the group is saved.
                FriendGroupBean tmpBean = new FriendGroupBean();
                // The name was escaped to entities when sent, so stripping "<", '"' and ">" here
                // leaves "&quot;"-style text in the stored name.
                String groupname = oo.getName().replace("<", "").replace("\"", "").replace(">", "");
                tmpBean.setName(groupname);
                tmpBean.setCount("0");
                tmpBean.setOnline_count("0");
                tmpBean.setSid(serverBackMsg);
                tmpBean.setIsdelete("true");
                tmpBean.setType("0");

                mFriendMap.put(serverBackMsg, new ArrayList<FriendBean>());
                mGroupList.add(tmpBean);
                Collections.sort(mGroupList, comp1);
                try {
                    AppContext.myDbUtils.save(tmpBean);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                showToast("添加分组成功");
                break;
            }
        } else if (oo.getType() == GROUP_TYPE && oo.getOperateType() == GROUP_DELETE) { // 删除分组
            // On "1" the group, its friend list and its database row are removed. The break after
            // remove ends the for-each before it would go on iterating.
            if (serverBackMsg.equals("1")) {
                String sid = oo.getSid();
                for (FriendGroupBean bean : mGroupList) {
                    if (bean.getSid().equals(sid)) {
                        mGroupList.remove(bean);
                        mFriendMap.remove(sid);
                        try {
                            AppContext.myDbUtils.execNonQuery(new SqlInfo("delete from FriendGroupBean where sid = ?", sid));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                showToast("删除分组成功");
            } else if (serverBackMsg.equals("0")) {
                showToast("删除分组失败");
            }
        } else if (oo.getType() == GROUP_TYPE && oo.getOperateType() == GROUP_CHANGE_NAME) { // 修改分组名称
            int errortpe = -1;
            // For a rename, "1" maps to success, "0" to failure, and anything else to the default
            // branch, which is also reported as a success.
            switch (serverBackMsg) {
            case "1":
                errortpe = 0;
                break;
            case "0":
                errortpe = 1;
                break;
            default:
                break;
            }
            switch (errortpe) {
            case 0: // 修改分组名称成功
                // Stores the name as sent, with quotes and angle brackets already turned into
                // entities.
                String sid = oo.getSid();
                for (FriendGroupBean bean : mGroupList) {
                    if (bean.getSid().equals(sid)) {
                        bean.setName(oo.getName());
                        SqlInfo sqlInfo = new SqlInfo("update  FriendGroupBean set name = ? where sid =?", oo.getName(), sid);
                        try {
                            AppContext.myDbUtils.execNonQuery(sqlInfo);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                showToast("分组名称修改成功");
                break;
            case 1:
                showToast("分组名称修改失败");
                break;
            default:
                // Stores the sent name after removing "<", '"' and ">". For a typed name a"b the
                // sent name is a&quot;b, which has none of those characters, so both success
                // branches store a&quot;b.
                String sid2 = oo.getSid();
                for (FriendGroupBean bean : mGroupList) {
                    if (bean.getSid().equals(sid2)) {
                        String groupname = oo.getName().replace("<", "").replace("\"", "").replace(">", "");
                        bean.setName(groupname);
                        SqlInfo sqlInfo = new SqlInfo("update  FriendGroupBean set name = ? where sid =?", groupname, sid2);
                        try {
                            AppContext.myDbUtils.execNonQuery(sqlInfo);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                showToast("分组名称修改成功");
                break;
            }
        }
        requestMessageMap.remove(key);
    }

    /**
     * 获取好友列表Xml信息
     * 
     * @param groupId 目标分组id
     */
    public String getFriendList(String groupId) {
        // Builds a type 3 refresh command for one group. A new mark is registered for groupId
        // before the XML is written, so the entry exists even if writing fails and an empty string
        // is returned. The JSON asks for the group list (fg), per-group counts (goc) and the
        // friends (gu) of group gs, and carries the stored group version plus AppContext.pageId,
        // SiMaxSid and maxMessageSid.
        String info = "";
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            serializer.attribute(null, "type", "3");
            serializer.attribute(null, "version", "150508");
            String getFriendsSign = getRandomMark();
            // getMessage uses this entry to learn which group a reply's friend list belongs to.
            getFriendsSignMap.put(getFriendsSign, groupId);
            serializer.attribute(null, "signCurrent", getFriendsSign);
            // An empty signParent in a request; the reply's signParent carries this request's
            // signCurrent.
            serializer.attribute(null, "signParent", "");
            serializer.attribute(null, "markCurrent", "ZZCHAT0001");

            JSONObject json = new JSONObject();
            json.put("devicetype", "3"); // 硬件类型
            json.put("fuid", appContext.getLoginUser().getUserEternalId());
            json.put("act", "getserverstatuformobile");
            json.put("pageid", AppContext.pageId);
            json.put("fg", "1"); // 请求分组数据
            json.put("goc", "1"); // 获取组内在线人数
            json.put("gu", "1");

            json.put("gs", groupId); // 目标分组id

            json.put("gv", sharePreferenceUtil.getFriendGroupVersion());
            json.put("mcs", AppContext.SiMaxSid);
            json.put("fs", AppContext.maxMessageSid);
            json.put("igpcs", "1");

            serializer.startTag(null, "d0");
            // text() escapes the angle brackets, so the CDATA markers are written as &lt; and &gt;
            // entities until the replace below.
            serializer.text("<![CDATA[" + json.toString() + "]]>");
            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();
            // Turns every single quote in the output into a double quote and every &lt; and &gt;
            // back into angle brackets. This also affects any such characters inside the JSON;
            // &amp; stays escaped.
            info = writer.toString().replace("\'", "\"").replace("&lt;", "<").replace("&gt;", ">");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Builds a request mark: n lies between 10,000,000 and 109,999,999, and its MD5 is returned as
     * 32 uppercase hex characters. Two equal marks would make the second pending entry replace the
     * first in its map.
     */
    private String getRandomMark() {
        int n = 10000000 + (int) (Math.random() * 100000000);
        return EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
    }

    /**
     * Orders friends by numeric state, highest first. States "1", "0", "2" are sorted to "2", "1",
     * "0". A state that is not numeric makes Integer.valueOf throw.
     */
    private Comparator<FriendBean> comp = new Comparator<FriendBean>() {

        @Override
        public int compare(FriendBean lhs, FriendBean rhs) {
            int result = 0;
            if (Integer.valueOf(rhs.getState()) < Integer.valueOf(lhs.getState())) {
                result = -1;
            } else if (Integer.valueOf(rhs.getState()) == Integer.valueOf(lhs.getState())) {
                result = 0;
            } else if (Integer.valueOf(rhs.getState()) > Integer.valueOf(lhs.getState())) {
                result = 1;
            }
            return result;
        }
    };

    /**
     * The timer keeps running but sends nothing once isVisible is false, and the current lists are
     * saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        saveFriendsData();
    }

    /**
     * 全部数据保存到数据库中
     */
    private void saveFriendsData() {
        // Pending refresh marks are cleared first, so any reply to an earlier refresh is ignored.
        getFriendsSignMap.clear();
        try {
            // All friend rows are deleted, then each group's list is saved with its groupid set to
            // the group sid. The loop needs a list in mFriendMap for every group; an exception is
            // logged and stops the loop, and groups after that point are not written.
            AppContext.myDbUtils.deleteAll(FriendBean.class);
            for (FriendGroupBean bean : mGroupList) {
                String sid = bean.getSid();
                List<FriendBean> tFriendList = mFriendMap.get(sid);
                for (FriendBean tBean : tFriendList) {
                    tBean.setGroupid(sid);
                }
                AppContext.myDbUtils.saveAll(tFriendList);

                // SQLite's group_concat joins the group's uids: friends 12 and 34 give "12,34" and
                // count "2". These are the userliststr and count that getFriendsGroupFromDataBase
                // falls back to when a group has no friend rows. For an empty group the query
                // still returns a row, with a null string and count "0".
                SqlInfo sqlInfo = new SqlInfo("select group_concat(uid,',') from FriendBean where groupid= ?", sid);
                Cursor cursor = AppContext.myDbUtils.execQuery(sqlInfo);

                if (cursor != null && cursor.moveToFirst()) {
                    String userListStr = cursor.getString(0);
                    String size = String.valueOf(tFriendList.size());
                    // 记录好友个数和更新后最新的组好友列表
                    SqlInfo sqlInfo2 = new SqlInfo("update FriendGroupBean set userliststr=?,count=? where sid =?", userListStr, size, sid);
                    AppContext.myDbUtils.execNonQuery(sqlInfo2);
                }
                // The cursor is closed for each group whether or not it had a row.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("保存好友数据异常");
        }
    }

    /**
     * Request code 1 is the search screen opened from the search bar. The layout slides back from
     * -bottomValue to its place, reversing the animation played before the search opened.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, -bottomValue, 0);
            animation.setDuration(300);
            animation.setFillAfter(true);
            mainFriendLayout.startAnimation(animation);
        }
    }

    /**
     * Menu for searching users, scanning a code and adding a group. The ll_content3 row is hidden
     * for tourist users.
     */
    private void showSelectAddFriendDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(FriendActivity.this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.alertdialog);
        LinearLayout linearLayout1 = (LinearLayout) window.findViewById(R.id.ll_content2);
        LinearLayout linearLayout2 = (LinearLayout) window.findViewById(R.id.ll_content3);
        linearLayout1.setVisibility(View.VISIBLE);
        if (AppContext.isTourist) {
            linearLayout2.setVisibility(View.GONE);
        } else {
            linearLayout2.setVisibility(View.VISIBLE);
        }
        TextView tv_searchFriendAdd = (TextView) window.findViewById(R.id.tv_content1);
        tv_searchFriendAdd.setText("搜索用户");
        tv_searchFriendAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Intent intent = new Intent(FriendActivity.this, SearchFriendAddActivity.class);
                startActivity(intent);
                dlg.dismiss();
            }
        });
        TextView tv_scanQRCodeAdd = (TextView) window.findViewById(R.id.tv_content2);
        tv_scanQRCodeAdd.setText("扫一扫");
        tv_scanQRCodeAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent();
                intent.setClass(FriendActivity.this, MipcaActivityCapture.class);
                // CLEAR_TOP brings back an existing scan screen in the task instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dlg.dismiss();
            }
        });
        TextView tv_addFriendGroup = (TextView) window.findViewById(R.id.tv_content3);
        tv_addFriendGroup.setText("添加好友分组");
        tv_addFriendGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Adds a group. The network is checked first and an empty name is rejected with a
                // toast. The name is escaped (A<b is sent as A&lt;b) and the request is registered
                // under a new mark as a type 0 GROUP_ADD with no sid; the reply is handled in
                // handleFriendGroupOperate.
                showDialog(FriendActivity.GROUP_ADD, "", new DialogCallBack() {
                    @Override
                    public void ok(String str, FriendBean bean) { // 添加新组
                        if (!AppContext.mDeviceModel.isNetworkConnected()) {
                            ToastUtil.showShort("请检查当前网络连接");
                            return;
                        }
                        if (str.equals("")) {
                            Toast.makeText(FriendActivity.this, "好友分组名称不能为空", Toast.LENGTH_LONG).show();
                        } else {
                            String nameStr = str.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                            String mark = getRandomMark();
                            OperateObject oo = new OperateObject(0, nameStr, null, FriendActivity.GROUP_ADD);
                            requestMessageMap.put(mark, oo);
                            String addGroup = SingleChatHelper.sendAddGroupMsgToServer(mark, nameStr);
                            getData(addGroup);
                            // alertDialog is the input dialog opened just before by showDialog; it
                            // stays open when the name was empty.
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
                dlg.dismiss();
            }
        });
    }

    /**
     * Long-press menus. A group long-press offers rename and delete, and only for groups whose
     * stored isdelete is "true". A friend long-press offers move or add, remark change, delete,
     * question and pay. isShowingUserMenu is set here and cleared again when a dialog's dismiss
     * message reaches myHandler.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
            return;
        }
        isShowingUserMenu = true;
        ExpandableListView.ExpandableListContextMenuInfo info = null;
        info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Packed type 0 is a group row, 1 a child row.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // Both group and child long-presses use the group index. A long-press on the header or
        // footer view returns earlier, as its menu info is not an expandable-list info.
        String sid = mGroupList.get(group).getSid();
        final FriendGroupBean friendGroup = mGroupList.get(group);
        if (type == 0) { // 长按了组项
            try {
                final FriendGroupBean friendGroupBean;
                // The editable flag is read from the database row and not from the in-memory bean.
                // If no row is found, getIsdelete is called on null.
                friendGroupBean = AppContext.myDbUtils.findFirst(Selector.from(FriendGroupBean.class).where("sid", "=", mGroupList.get(group).getSid()));
                if (friendGroupBean.getIsdelete().equals("true")) { // 只有是可以修改的组才让修改和删除,否则直接忽略
                    final AlertDialog dlg = new AlertDialog.Builder(FriendActivity.this).create();
                    dlg.show();
                    Window window = dlg.getWindow();
                    // Dismissing this dialog sends GROUP_ADD to myHandler, which clears
                    // isShowingUserMenu.
                    dlg.setDismissMessage(Message.obtain(myHandler, GROUP_ADD));
                    window.setWindowAnimations(R.style.PopupAnimation);
                    window.setContentView(R.layout.alertdialog);
                    LinearLayout linearLayout1 = (LinearLayout) window.findViewById(R.id.ll_content2);
                    TextView tv_changeGroupName = (TextView) window.findViewById(R.id.tv_content1);
                    TextView tv_deleteFriendGroup = (TextView) window.findViewById(R.id.tv_content2);
                    linearLayout1.setVisibility(View.VISIBLE);
                    tv_changeGroupName.setText("修改分组名称");
                    tv_changeGroupName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View view) {
                            showDialog(GROUP_CHANGE_NAME, friendGroupBean.getName(), new DialogCallBack() { // 修改分组名称
                                @Override
                                public void ok(String str, FriendBean bean) {
                                    if (!AppContext.mDeviceModel.isNetworkConnected()) {
                                        ToastUtil.showShort("操作失败，请检查当前网络连接");
                                        return;
                                    }
                                    if (str.equals("")) {
                                        ToastUtil.showShort("好友分组名称不能为空");
                                    } else {
                                        String nameStr = str.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                                        String mark = getRandomMark();
                                        // The sid is read again when OK is pressed, by the group
                                        // index captured when the menu opened. It must be numeric,
                                        // since it is passed to Integer.valueOf.
                                        String sid = mGroupList.get(group).getSid();
                                        final OperateObject oo = new OperateObject(0, nameStr, sid, FriendActivity.GROUP_CHANGE_NAME);
                                        requestMessageMap.put(mark, oo);
                                        String changeGroupName = SingleChatHelper.sendChangeGroupNameMsgToServer(mark, Integer.valueOf(sid), nameStr);
                                        getData(changeGroupName);
                                        if (alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                    }
                                }
                            });
                            dlg.dismiss();
                        }
                    });
                    tv_deleteFriendGroup.setText("删除好友分组");
                    tv_deleteFriendGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!AppContext.mDeviceModel.isNetworkConnected()) {
                                ToastUtil.showShort("操作失败，请检查当前网络连接");
                                return;
                            }
                            // A group with count "0" is deleted at once; any other group first
                            // goes through the deleteGroup confirmation, which warns that its
                            // friends move to the default group.
                            if (mGroupList.get(group).getCount().equals("0")) {
                                String mark = getRandomMark();
                                OperateObject oo = new OperateObject(0, mGroupList.get(group).getName(), mGroupList.get(group).getSid(), FriendActivity.GROUP_DELETE);
                                requestMessageMap.put(mark, oo);
                                int sid = Integer.valueOf(mGroupList.get(group).getSid());
                                String deleteGroup = SingleChatHelper.sendDeleteGroupMsgToServer(mark, sid);
                                getData(deleteGroup);
                            } else {
                                deleteGroup(group);
                            }
                            dlg.dismiss();
                        }
                    });
                } else { // 否则忽略
                    // A group that is not editable shows no menu, so the flag is cleared here
                    // instead of through a dismiss message.
                    isShowingUserMenu = false;
                }
            } catch (DbException e) { // 什么都不做
                e.printStackTrace();
            }
        } else if (type == 1) { // 长按了孩子项
            final AlertDialog dlg = new AlertDialog.Builder(FriendActivity.this).create();
            dlg.show();
            dlg.setDismissMessage(Message.obtain(myHandler, GROUP_ADD));
            Window window = dlg.getWindow();
            window.setWindowAnimations(R.style.PopupAnimation);
            window.setContentView(R.layout.alertdialog);
            // Child positions index the clicked group's list in mFriendMap.
            final FriendBean friend = mFriendMap.get(sid).get(child);

            Pattern p = Pattern.compile("[a-zA-Z]");
            // Only the first character of the uid is tested. A uid such as "a123" (or any uid for
            // a tourist) gets the short menu, with the move and remark row hidden; "123" gets all
            // rows.
            Matcher matcher = p.matcher(friend.getUid().substring(0, 1));
            LinearLayout linearLayout1 = (LinearLayout) window.findViewById(R.id.ll_content2);
            LinearLayout linearLayout3 = (LinearLayout) window.findViewById(R.id.ll_content3);
            LinearLayout linearLayout4 = (LinearLayout) window.findViewById(R.id.ll_content4);
            LinearLayout linearLayout5 = (LinearLayout) window.findViewById(R.id.ll_content5);
            TextView tv_deleteFriend = (TextView) window.findViewById(R.id.tv_content3);
            TextView tv_moveFriendGroup = (TextView) window.findViewById(R.id.tv_content1);
            TextView tv_question = (TextView) window.findViewById(R.id.tv_content4);
            TextView tv_pay = (TextView) window.findViewById(R.id.tv_content5);
            if (matcher.matches() || AppContext.isTourist) {
                tv_moveFriendGroup.setVisibility(View.GONE);
                linearLayout1.setVisibility(View.GONE);
                linearLayout3.setVisibility(View.VISIBLE);
                linearLayout4.setVisibility(View.GONE);
            } else {
                linearLayout1.setVisibility(View.VISIBLE);
                linearLayout3.setVisibility(View.VISIBLE);
                linearLayout4.setVisibility(View.VISIBLE);
                linearLayout5.setVisibility(View.VISIBLE);
            }

            // For a group of type "1" the move action is labelled as adding a friend and delete as
            // deleting a stranger.
            if (friendGroup.getType().equals("1")) {
                tv_moveFriendGroup.setText("添加好友");
                tv_deleteFriend.setText("删除陌生人");
            } else {
                tv_moveFriendGroup.setText("移动好友");
                tv_deleteFriend.setText("删除好友");
            }

            tv_question.setText("提问");
            tv_pay.setText("支付");
            tv_moveFriendGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // false marks a request from a type "1" group. The value is passed to
                    // FriendControlUtil, comes back in MOVEGROUPEVENT and decides the reply's
                    // toast.
                    boolean moveFriend = true;
                    if (friendGroup.getType().equals("1")) {
                        moveFriend = false;
                    }
                    FriendControlUtil.showSelectMoveGroupDialog(FriendActivity.this, moveFriend, friend, new FriendControlUtil.LoadingCallback() {

                        @Override
                        public void onLoading() {
                        }
                    });
                    dlg.dismiss();
                }
            });

            tv_deleteFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    FriendControlUtil.showDeleteFriendDia(FriendActivity.this, sid, friend, new FriendControlUtil.LoadingCallback() {

                        @Override
                        public void onLoading() {
                        }
                    });
                    dlg.dismiss();
                }
            });
            tv_question.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Question and pay are handled by UserActionService through intent actions.
                    // The question request sends the friend's nickname, while pay sends the
                    // username.
                    Intent intent = new Intent(FriendActivity.this, UserActionService.class);
                    intent.setAction("askquestion");
                    intent.putExtra("userid", friend.getUid());
                    intent.putExtra("username", friend.getNickname());
                    startService(intent);
                    dlg.cancel();
                }
            });
            tv_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    Intent intent = new Intent(FriendActivity.this, UserActionService.class);
                    intent.setAction("pay");
                    intent.putExtra("userid", friend.getUid());
                    intent.putExtra("username", friend.getUsername());
                    startService(intent);
                    dlg.cancel();
                }
            });

            TextView tv_changeFriendNickName = (TextView) window.findViewById(R.id.tv_content2);
            tv_changeFriendNickName.setText("修改备注");
            tv_changeFriendNickName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FriendControlUtil.showRenameDia(FriendActivity.this, friend, new FriendControlUtil.LoadingCallback() {

                        @Override
                        public void onLoading() {

                        }
                    });
                    dlg.dismiss();
                }
            });
        }
    }

    /**
     * Opens an input dialog for a new group name, a group rename or a remark change. Back cannot
     * close it, and its dismiss message clears isShowingUserMenu. Group names are limited to 12
     * characters and remarks to 16. OK passes the emoji-filtered, trimmed text, or "" when it is
     * blank, and leaves validation and dismissal to the callback.
     */
    private void showDialog(int action, String oldname, final DialogCallBack dialogCallBack) {
        View view = this.getLayoutInflater().inflate(R.layout.accept_question, null, true);
        alertDialog = new Dialog(this, R.style.loading_dialog);
        alertDialog.setCancelable(false);
        alertDialog.setDismissMessage(Message.obtain(myHandler, GROUP_ADD));
        alertDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        alertDialog.show();
        LinearLayout tv_groupName = (LinearLayout) view.findViewById(R.id.qname);
        tv_groupName.setVisibility(View.VISIBLE);

        TextView tv_quesName = (TextView) view.findViewById(R.id.quesName);
        TextView tv_Dialog = (TextView) view.findViewById(R.id.agreed_questAndrEX);
        tv_Dialog.setGravity(Gravity.CENTER);
        TextView btnOK = (TextView) view.findViewById(R.id.btnAgreed);
        btnOK.setText("确定");

        final EditText ed_input = (EditText) view.findViewById(R.id.agreed_quesContent);
        String title = "";
        String textName = "";
        switch (action) {
        case GROUP_ADD: // 新建分组
            title = "请输入新建好友分组名称";
            textName = "名称：";
            ed_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            break;
        case GROUP_CHANGE_NAME: // 修改分组名称
            title = "请输入新的好友分组名称";
            textName = "名称：";
            ed_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            ed_input.setText(oldname);
            // Places the cursor after the existing text.
            ed_input.setSelection(oldname.length());
            break;
        case FRIEND_CHANGE_NICKNAME: // 修改好友备注
            title = "请输入新的好友备注";
            textName = "备注：";
            ed_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            ed_input.setText(oldname);
            ed_input.setSelection(oldname.length());
            break;
        }
        tv_quesName.setText(textName);
        tv_Dialog.setText(title);

        ed_input.setVisibility(View.VISIBLE);
        ed_input.setEnabled(true);
        ed_input.setHint("");
        TextView btnCanle = (TextView) view.findViewById(R.id.btncancle);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emoji are removed before the blank check, so input made only of emoji counts as
                // empty.
                String msg = EmojiFilter.filterEmoji(ed_input.getText().toString());
                if (!msg.trim().equals("")) {
                    dialogCallBack.ok(msg.trim(), null);
                } else {
                    dialogCallBack.ok("", null);
                }
            }
        });

        btnCanle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Receives the text entered in showDialog; the callers here always pass null as the friend.
     */
    public interface DialogCallBack {
        void ok(String name, FriendBean friendBean);
    }

    private void showToast(String str) {
        Toast.makeText(FriendActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirmation for deleting a non-empty group. On confirm it sends the same GROUP_DELETE
     * request as an empty group, after a network check; a missing network keeps the dialog open.
     */
    private void deleteGroup(final int group) {
        new CustomDia(FriendActivity.this, CustomDia.DiaType.NORMAL).cancelable(false).title("提示")
                .contentText("被删除组内好友将会移至默认分组我的好友,是否继续删除?")
                .cancelText("取消").cancelClick(new CustomDia.BtnCallback() {
            @Override
            public void onclick(CustomDia dialog) {
                dialog.dismiss();
            }
        }).confirmText("删除").confirmClick(new CustomDia.BtnCallback() {
            @Override
            public void onclick(CustomDia dialog) {
                if (!AppContext.mDeviceModel.isNetworkConnected()) {
                    ToastUtil.showShort("操作失败，请检查当前网络连接");
                    return;
                }
                String mark = getRandomMark();
                OperateObject oo = new OperateObject(0, mGroupList.get(group).getName(), mGroupList.get(group).getSid(), FriendActivity.GROUP_DELETE);
                requestMessageMap.put(mark, oo);
                int sid = Integer.valueOf(mGroupList.get(group).getSid());
                String deleteGroup = SingleChatHelper.sendDeleteGroupMsgToServer(mark, sid);
                getData(deleteGroup);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Receives the target group the user chose for a friend.
     */
    public void onEventMainThread(FriendControlUtil.MOVEGROUPEVENT event) {
        doMoveGroup(event.moveFriend, event.groupSid, event.friendBean);
    }

    /**
     * Sends a move request from the friend's groupid to groupSid. Both sids must be numeric.
     * moveFriend is kept in a field and read when the reply arrives, so a second move sent before
     * the first reply replaces the first one's message text.
     */
    private void doMoveGroup(boolean moveFriend, String groupSid, FriendBean friendBean) {
        this.moveFriend = moveFriend;
        String mark = getRandomMark();
        OperateObject oo = new OperateObject(1, friendBean.getUsername(), groupSid, FRIEND_MOVE, friendBean.getUid());
        oo.setOldGroup(friendBean.getGroupid());
        oo.setNewGroup(groupSid);
        requestMessageMap.put(mark, oo);

        String moveFriendStr = SingleChatHelper.sendMoveFriendToOtherGroupMsgToServer(mark, oo.getUid(), Integer.valueOf(groupSid), Integer.valueOf(friendBean.getGroupid()));
        LogUtil.i("移动好友" + moveFriendStr);
        getData(moveFriendStr);
    }

    /**
     * Set by doMoveGroup and read by handleFriendOperate to choose between the move and the add
     * message.
     */
    private boolean moveFriend = false;

    public void onEventMainThread(FriendControlUtil.DELETEFRIENDEVENT event) {
        doDeleteFriend(event.groupSid, event.friendBean);
    }

    /**
     * Registers a type 1 FRIEND_DELETE for the friend in groupSid and sends it. The sid must be
     * numeric.
     */
    private void doDeleteFriend(String groupSid, FriendBean friendBean) {
        String mark = getRandomMark();
        OperateObject oo = new OperateObject(1, friendBean.getUsername(), groupSid, FRIEND_DELETE, friendBean.getUid());
        requestMessageMap.put(mark, oo);
        String deleteFriendStr = SingleChatHelper.sendDeleteFriendMsgToServer(mark, oo.getUid(), Integer.valueOf(groupSid));
        LogUtil.i("删除好友" + deleteFriendStr);
        getData(deleteFriendStr);

    }

    /**
     * Receives the remark entered for a friend.
     */
    public void onEventMainThread(FriendControlUtil.RENAMEEVENT renameevent) {
        doRenameFriend(renameevent.name, renameevent.friendBean);
    }

    /**
     * Escapes the remark the same way as group names. A null name sends nothing. An empty name
     * sends the friend's nickname instead, so the shown name falls back to it. The group sid comes
     * from the friend's groupid, which handleFriendOperate uses to find the friend again.
     */
    private void doRenameFriend(String name, FriendBean friendBean) {
        if (name != null) {
            String nameStr = name.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
            String mark = getRandomMark();
            String sid = friendBean.getGroupid();
            if (name.equals("")) {
                nameStr = friendBean.getNickname();
            }
            OperateObject oo = new OperateObject(1, nameStr, sid, FriendActivity.FRIEND_CHANGE_NICKNAME, friendBean.getUid());
            requestMessageMap.put(mark, oo);
            String changeRemarkName = SingleChatHelper.sendChangeOrAddFriendRemarkMsgToServer(mark, friendBean.getUid(), nameStr);
            LogUtil.i("修改备注" + changeRemarkName);
            getData(changeRemarkName);
        }

    }

    /**
     * Receives a friend list that UserActionService has loaded for a group.
     */
    public void onEventMainThread(UserActionService.REFRESHFRIENDSEVENT refreshfriendsevent) {
        doRefreshFriends(refreshfriendsevent.groupId, refreshfriendsevent.friendBeans);
    }

    /**
     * Orders groups by numeric type, lowest first; types "1", "0" are sorted to "0", "1". A type
     * that is not numeric makes Integer.valueOf throw.
     */
    private Comparator<FriendGroupBean> comp1 = new Comparator<FriendGroupBean>() {
        @Override
        public int compare(FriendGroupBean one, FriendGroupBean another) {
            int i = 0;
            if (Integer.valueOf(another.getType()) > Integer.valueOf(one.getType())) {
                i = -1;
            } else if (Integer.valueOf(another.getType()) == Integer.valueOf(one.getType())) {
                i = 0;
            } else if (Integer.valueOf(another.getType()) < Integer.valueOf(one.getType())) {
                i = 1;
            }
            return i;
        };
    };

    /**
     * @param groupId 好友群的id
     * @param friendBeans 好友list
     */
    private void doRefreshFriends(String groupId, List<FriendBean> friendBeans) {
        // Sorts the incoming list in place by state, highest first, and stores it for the group.
        // The adapter is not notified here, so the change appears on the next redraw.
        Collections.sort(friendBeans, comp);
        mFriendMap.put(groupId, friendBeans);

    }
}
