/*
 * Shows one tab of a chat room's question list as a paged list with pull-to-refresh,
 * scroll-to-load-more, and a keyword search mode. Each request is built on a pool thread, signed
 * with a random MD5 value kept in flagStr, encrypted and queued on the client output thread.
 * Replies come back as broadcasts to MsgReceiver, which is registered only between onStart and
 * onStop. getMessage accepts only replies whose signParent matches flagStr, then picks a handler
 * code from refFlag and loadFlag. The handler rebuilds the adapter from mList on the looper
 * thread. init needs arguments holding "type" and "chatmsginfo" before any request can be built.
 */
package com.calnolia.zzchatroom.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.EverythingWithoutFragmentAdapter;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.EverySeachSaveInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutToInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.topicrefresh.ListBaseAdapter;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is its own refresh, scroll, click and long-click listener, so all list interaction
 * runs through the methods below.
 */
public class EverythingWithoutFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /****************************搜索用常量*********************************************/
    private static final String SEACH_TITLE = "title"; // 标题
    private static final String SEACH_CONTENT = "content"; // 内容
    private static final String SEACH_CREATENAME = "createname"; // 创建者

    /**
     * The inflated root is kept here because findViewById searches inside it, so it must be set
     * before findViewById runs.
     */
    private View view;//缓存View
    /**
     * The tab label chooses search mode and the seltabtype code. It is set by the constructor, or
     * restored from saved state when the framework recreates the fragment through the no-argument
     * constructor.
     */
    private String typeStr;//选中类型
    /**
     * Holds every row currently shown. Refresh and case 3 clear it, cases 0 and 1 append to it,
     * and executeOnLoadDataSuccess always gets the whole list, so the adapter is rebuilt from it
     * each time.
     */
    private List<EverythingWithoutInfo> mList = new ArrayList<EverythingWithoutInfo>();
    /**
     * The most recent long-press dialog; server responses and picked usernames are forwarded to
     * it.
     */
    private EverythingWithoutShowLongDialog dialog;
    private ListView listview;//listview
    private ListBaseAdapter<EverythingWithoutInfo> mAdapter;//adapter
    private AppContext appContext;//appContext
    /**
     * Requests run on this pool so network writes stay off the UI thread; the long-press dialog
     * gets the same pool.
     */
    protected ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    protected SwipeRefreshLayout refreshLayout;
    /**
     * One-based page index sent as pageindex; it goes back to 1 on init, refresh and a new search,
     * and goes up by one on each load-more.
     */
    protected int mCurrentPage = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_REFRESH = 1;
    public static final int STATE_LOADMORE = 2;
    public static final int STATE_NOMORE = 3;
    public static final int STATE_PRESSNONE = 4;// 正在下拉但还没有到刷新的状态
    /**
     * Being static, this state is shared by every instance of the fragment. It blocks overlapping
     * refresh and load-more, and executeOnLoadFinish sets it back to STATE_NONE.
     */
    public static int mState = STATE_NONE;
    protected LinearLayout progressbar;
    /**
     * Timer and task implement the refresh timeout that sendRequestData schedules.
     */
    protected Timer timer;
    protected TimerTask task;
    /**
     * These flags tell getMessage which handler case a reply belongs to; when both are false the
     * reply replaces the list (case 3).
     */
    protected boolean refFlag = false, loadFlag = false;
    /**
     * Value of the "type" argument, sent as isall and passed to the long-press dialog.
     */
    private String type;
    /**
     * Signature of the latest request. Each new request overwrites it, so replies to earlier
     * requests no longer match and are dropped.
     */
    private String flagStr;

    /****************************关键字搜索用变量*********************************************/
    private RadioGroup radiogroup_seach;
    private RadioButton radiogbutton_creater, radiogbutton_content, radiogbutton_title;
    private EditText et_keywords;
    private TextView seach_back;
    private LinearLayout seach_layout;
    /**
     * Search type sent as searchtype and stored with the saved search; the radio group listener
     * keeps it in step with the checked button.
     */
    private String checkedIdStr = SEACH_TITLE;//选定搜索类型
    /**
     * Trimmed keyword text, updated on every edit by the TextWatcher.
     */
    private String keywordsStr = "";//关键字段

    private ChatMsgInfo chatMsgInfo;// 聊天室Bean

    /**
     * Needed so the framework can recreate the fragment; typeStr then comes back from the saved
     * bundle in onCreateView.
     */
    public EverythingWithoutFragment() {
    }

    public EverythingWithoutFragment(String type) {
        typeStr = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Saved state is used only when no label came through the constructor.
        if (typeStr == null && savedInstanceState != null) {
            typeStr = savedInstanceState.getString("typeStr");
        }
        // The order matters: views are looked up before listeners are attached, and init runs last
        // because it reads and changes those views.
        view = inflater.inflate(R.layout.fragment_everything_without, container, false);
        findViewById();// 查找视图
        setListent();// 设置监听
        init();// 初始化
        return view;
    }

    private void setListent() {
        refreshLayout.setOnRefreshListener(this);
        listview.setOnScrollListener(this);
        refreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
    }

    /**
     * Builds the adapter and starts the first load. getArguments() is dereferenced directly, so
     * the arguments bundle must be present.
     */
    private void init() {
        appContext = (AppContext) getActivity().getApplicationContext();
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        chatMsgInfo = (ChatMsgInfo) (bundle.getSerializable("chatmsginfo"));
        mAdapter = new EverythingWithoutFragmentAdapter(getActivity());
        listview.setAdapter(mAdapter);
        mCurrentPage = 1;
        // In search mode nothing loads until a keyword exists. A saved search is looked up by chat
        // room guid and the user's eternal id; only when one is found are the keyword and type
        // restored and a request sent.
        if ("搜索".equals(typeStr)) {// 如果是搜索，则打开关键字界面，只有保存过搜索记录时才自动搜索
            progressbar.setVisibility(View.GONE);
            seach_layout.setVisibility(View.VISIBLE);
            radiogroup_seach.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(false);
            try {
                EverySeachSaveInfo saveInfo = appContext.myDbUtils.findFirst(Selector.from(EverySeachSaveInfo.class).where("chatroomid", "=", chatMsgInfo.getGuid()).and("userid", "=", appContext.getLoginUser().getUserEternalId()));
                if (saveInfo != null) {
                    String seachStr = saveInfo.getSeachKeyword();
                    String seachType = saveInfo.getSeachType();
                    if (seachStr != null) {
                        et_keywords.setText(seachStr);
                        // Puts the cursor after the restored keyword.
                        et_keywords.setSelection(et_keywords.getText().length());
                        keywordsStr = seachStr;
                    }
                    // A missing type falls back to title, and any unrecognised stored value also
                    // checks the title button. When a button's check changes, the group listener
                    // set in findViewById updates checkedIdStr before requestData reads it.
                    if (seachType == null) {
                        seachType = SEACH_TITLE;
                    }
                    if (seachType.equals(SEACH_CONTENT)) {
                        radiogbutton_content.setChecked(true);
                    } else if (seachType.equals(SEACH_CREATENAME)) {
                        radiogbutton_creater.setChecked(true);
                    } else {
                        radiogbutton_title.setChecked(true);
                    }
                    // The progress bar stays visible until handler case 3 hides it.
                    progressbar.setVisibility(View.VISIBLE);
                    requestData();
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            // Tabs other than search load page 1 right away.
            requestData();
        }
    }

    private void findViewById() {
        listview = (ListView) view.findViewById(R.id.bill_listview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refreshLayout);
        progressbar = (LinearLayout) view.findViewById(R.id.progressbar);
        seach_layout = (LinearLayout) view.findViewById(R.id.seach_layout);
        radiogroup_seach = (RadioGroup) view.findViewById(R.id.radiogroup_seach);
        radiogbutton_creater = (RadioButton) view.findViewById(R.id.radiogbutton_creater);
        radiogbutton_content = (RadioButton) view.findViewById(R.id.radiogbutton_content);
        radiogbutton_title = (RadioButton) view.findViewById(R.id.radiogbutton_title);
        et_keywords = (EditText) view.findViewById(R.id.et_keywords);
        seach_back = (TextView) view.findViewById(R.id.seach_back);
        // The back text closes the host activity; the null check covers a click that arrives after
        // the fragment has been detached.
        seach_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        et_keywords.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming here means input made only of spaces counts as empty in the editor
                // action below.
                keywordsStr = s.toString().trim();
            }

        });
        et_keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (keywordsStr.isEmpty()) {
                    Toast.makeText(getActivity(), "请输入关键字", Toast.LENGTH_SHORT).show();
                } else {
                    // A new search starts again from page 1 at the top. The reply is handled as a
                    // replacement (case 3) when neither refresh nor load-more is flagged.
                    mCurrentPage = 1;
                    listview.setSelection(0);
                    hideKeyboard();
                    progressbar.setVisibility(View.VISIBLE);
                    // The request is queued before the search is saved; it runs asynchronously, so
                    // the database write does not delay it.
                    requestData();
                    try {
                        // Keeps one saved search per chat room and user: the existing row is
                        // updated, otherwise a new row is saved that also records the room name.
                        EverySeachSaveInfo saveInfo = appContext.myDbUtils.findFirst(Selector.from(EverySeachSaveInfo.class).where("chatroomid", "=", chatMsgInfo.getGuid()).and("userid", "=", appContext.getLoginUser().getUserEternalId()));
                        if (saveInfo != null) {
                            saveInfo.setSeachType(checkedIdStr);
                            saveInfo.setSeachKeyword(keywordsStr);
                            appContext.myDbUtils.update(saveInfo);
                        } else {
                            EverySeachSaveInfo info = new EverySeachSaveInfo();
                            info.setChatroomid(chatMsgInfo.getGuid());
                            info.setChatroomName(chatMsgInfo.getName());
                            info.setUserid(appContext.getLoginUser().getUserEternalId());
                            info.setSeachType(checkedIdStr);
                            info.setSeachKeyword(keywordsStr);
                            appContext.myDbUtils.save(info);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });
        radiogroup_seach.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Maps radio button ids to search types; any other id counts as title.
                if (id == R.id.radiogbutton_creater) {
                    checkedIdStr = SEACH_CREATENAME;
                } else if (id == R.id.radiogbutton_content) {
                    checkedIdStr = SEACH_CONTENT;
                } else {
                    checkedIdStr = SEACH_TITLE;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the label so onCreateView can restore it after the fragment is recreated.
        outState.putString("typeStr", typeStr);
    }

    /**
     * Type 1 is a refresh and type 2 a load-more; other values do nothing. Only a refresh gets a
     * timeout and clears mList.
     */
    private void sendRequestData(int type) {
        if (type == 1) {//刷新
            // Any earlier timeout is cancelled so only one 7000 ms check is pending at a time.
            if (timer != null) {
                timer.cancel();
            }
            if (task != null) {
                task.cancel();
            }
            timer = new Timer();
            task = new TimerTask() {

                @Override
                public void run() {
                    // This runs on the timer thread, so it posts code 2 to the handler instead of
                    // touching views. It fires only if the spinner is still showing after 7
                    // seconds.
                    if (refreshLayout.isRefreshing()) {
                        Message timerOut = Message.obtain();
                        timerOut.what = 2;
                        myHandler.sendMessage(timerOut);
                    }
                }

            };
            timer.schedule(task, 7000);
            refFlag = true;
            loadFlag = false;
            // Clearing before the request means case 0 appends to an empty list, so a refresh ends
            // up showing only the new first page.
            mList.clear();
            requestData();
        } else if (type == 2) {
            loadFlag = true;
            refFlag = false;
            requestData();
        }
    }

    /**
     * Builds, signs, encrypts and queues one page request on the pool thread. If the client has
     * not started, nothing is sent and no reply follows.
     */
    public void requestData() {
        cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                if (appContext.isClientStart()) {
                    Client client = appContext.getClient();
                    ClientOutputThread out = client.getClientOutputThread();
                    TranObject<String> o = new TranObject<String>(3);
                    EverythingWithoutSendInfo msg = new EverythingWithoutSendInfo();
                    msg.setType("3");
                    msg.setVersion("150508");
                    // n falls between 10000000 and 109999999. Its decimal string is MD5-hashed and
                    // upper-cased to form both signCurrent and flagStr.
                    int n = 10000000 + (int) (Math.random() * 100000000);
                    flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
                    msg.setSignCurrent(flagStr);
                    msg.setSignParent("");
                    msg.setMarkCurrent("ZZCHAT0001");
                    // Page id and user id come from the shared application context.
                    msg.setPageid(appContext.pageId);
                    msg.setFuid(appContext.getLoginUser().getUserEternalId());
                    msg.setAct("getchatquestionlist");
                    msg.setDevicetype("3");
                    msg.setChatroomguid(chatMsgInfo.getGuid());
                    msg.setIsall(type);
                    // For example, page 3 is sent as "3" with a page size of "10", the same size
                    // that getPageSize returns.
                    msg.setPageindex(mCurrentPage + "");
                    msg.setPagesize("10");
                    msg.setSeltabtype(getSeltabtype());
                    // Search fields are added only on the search tab, and emoji are filtered out
                    // of the keywords first.
                    if ("搜索".equals(typeStr)) {
                        msg.setSearchtype(checkedIdStr);
                        msg.setKeywords(EmojiFilter.filterEmoji(keywordsStr));
                    }
                    // The request is serialised to XML, encrypted as message type 3 and handed to
                    // the output thread; the matching reply arrives as a type 4 broadcast.
                    String str = EverythingWithoutSendInfo.writeXmlStr(msg);
                    String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                    o.setObject(encryptStr);
                    out.setMsg(o);
                }
            }

        });
    }

    /**
     * Maps the tab label to the seltabtype code, for example "搜索" gives "5". A null or unknown
     * label gives "0", the same code as "未结".
     */
    private String getSeltabtype() {
        String type;
        if ("未结".equals(typeStr)) {
            type = "0";
        } else if ("已结".equals(typeStr)) {
            type = "1";
        } else if ("昨日".equals(typeStr)) {
            type = "2";
        } else if ("前天".equals(typeStr)) {
            type = "3";
        } else if ("搜索".equals(typeStr)) {
            type = "5";
        } else if ("推荐".equals(typeStr)) {
            type = "6";
        } else if ("收藏".equals(typeStr)) {
            type = "7";
        } else {
            type = "0";
        }
        return type;
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
     * so list and view updates happen there.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reply to a refresh: the timeout is cancelled and the new page is appended to the
                // mList that sendRequestData cleared.
                case 0:// 下拉刷新
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }
                    refFlag = false;
                    List<EverythingWithoutInfo> list = (List<EverythingWithoutInfo>) msg.obj;
                    for (EverythingWithoutInfo info : list) {
                        mList.add(info);
                    }
                    executeOnLoadDataSuccess(mList);
                    executeOnLoadFinish();
                    break;
                // Reply to a load-more: pages accumulate, so a full page 1 followed by a full page
                // 2 leaves 20 rows.
                case 1:// 上拉加载
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }
                    loadFlag = false;
                    List<EverythingWithoutInfo> list1 = (List<EverythingWithoutInfo>) msg.obj;
                    for (EverythingWithoutInfo info : list1) {
                        mList.add(info);
                    }
                    executeOnLoadDataSuccess(mList);
                    executeOnLoadFinish();
                    break;
                // Timeout: the spinner stops and mState is reset, but the list is left as it was.
                case 2:// 刷新超时
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (task != null) {
                        task.cancel();
                    }
                    executeOnLoadFinish();
                    break;
                // First load or keyword search: the list is replaced outright, and the progress
                // bar shown in init or on search is hidden.
                case 3://首次加载或关键字搜索成功
                    mList.clear();
                    List<EverythingWithoutInfo> osList = (List<EverythingWithoutInfo>) msg.obj;
                    for (EverythingWithoutInfo info : osList) {
                        mList.add(info);
                    }
                    executeOnLoadDataSuccess(mList);
                    executeOnLoadFinish();
                    progressbar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

    };

    //广播接收器
    private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries its TranObject in the "message" extra; parse errors are
            // caught and printed, so one bad message does not reach the framework.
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
     * Only type 4 server responses are handled. The payload string is turned into bytes with the
     * platform default charset before XML parsing.
     */
    public void getMessage(TranObject msg) throws Exception {
        String str = (String) msg.getObject();
        if (msg != null) {
            InputStream inputStream = new ByteArrayInputStream(str.getBytes());// 转换为字节数组流
            switch (msg.getType()) {
                case 4://服务器响应消息
                    ResponMessage message = ResponMessage.parseXml(inputStream);
                    if (message != null) {
                        // The dialog receives every parsed response, whether or not it matches
                        // this fragment's request.
                        if (dialog != null) {
                            dialog.getMessage(message);
                        }
                        // Only the reply to the latest request is accepted. Its JSON list is
                        // copied into a new list and routed to case 0 for refresh, case 1 for
                        // load-more, and case 3 otherwise.
                        if (flagStr != null && flagStr.equals(message.getSignParent())) {
                            String msgStr = message.getMsgStr();
                            EverythingWithoutToInfo toInfo = JSON.parseObject(msgStr, EverythingWithoutToInfo.class);
                            if (toInfo != null) {
                                List<EverythingWithoutInfo> list = new ArrayList<EverythingWithoutInfo>();
                                EverythingWithoutInfo[] everyList = toInfo.getList();
                                for (int i = 0; i < everyList.length; i++) {
                                    EverythingWithoutInfo info = everyList[i];
                                    list.add(info);
                                }
                                if (refFlag) {//获取最新
                                    Message ref = Message.obtain();
                                    ref.what = 0;
                                    ref.obj = list;
                                    myHandler.sendMessage(ref);
                                } else if (loadFlag) {//上拉加载
                                    Message load = Message.obtain();
                                    load.what = 1;
                                    load.obj = list;
                                    myHandler.sendMessage(load);
                                } else {//首次加载或关键字搜索
                                    Message load = Message.obtain();
                                    load.what = 3;
                                    load.obj = list;
                                    myHandler.sendMessage(load);
                                }
                            }
                        }
                    /***********************************获取监控*************************************************/
                        if (appContext.getSignCurrent() != null && appContext.getSignCurrent().equals(message.getSignParent())) {
                            // This check is separate from the one above: a reply signed by the
                            // application-level request updates the shared os and ov values.
                            String msgStr = message.getMsgStr();
                            String os = "";
                            String ov = "";
                            try {
                                ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                                os = chatParseMsgBean.getOs();
                                ov = chatParseMsgBean.getOv();
                                // Nothing changes unless ov is non-empty. Then an os that is not
                                // empty, "null" or "empty" is parsed into OsUserInfo, "empty"
                                // keeps the current value, and null, "" or "null" clear it. ov is
                                // stored in each of these cases.
                                if (ov != null && !ov.isEmpty()) {
                                    if (os != null && !os.isEmpty() && !os.equals("null") && !os.equals("empty")) {
                                        appContext.os = JSON.parseObject(os, OsUserInfo.class);
                                    } else if (!"empty".equals(os)) {
                                        appContext.os = null;
                                    }
                                    appContext.ov = ov;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered here and removed in onStop, so replies that arrive while the
        // fragment is stopped are not seen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calnolia.message");
        getActivity().registerReceiver(MsgReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null && MsgReceiver != null) {
            getActivity().unregisterReceiver(MsgReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Nothing happens on an empty adapter or while a refresh or load-more is running.
        if (mAdapter == null || mAdapter.getCount() == 0)
            return;
        if (mState == STATE_LOADMORE || mState == STATE_REFRESH) {
            return;
        }
        boolean scrollEnd = false;
        try {
            // The list counts as scrolled to the end when the footer row is the last visible
            // position; if the footer cannot be located, the exception is treated as not at the
            // end.
            if (view.getPositionForView(mAdapter.getFooterView()) == view.getLastVisiblePosition())
                scrollEnd = true;
        } catch (Exception e) {
            scrollEnd = false;
        }

        if (mState == STATE_NONE && scrollEnd) {
            // Adapter state 1, set after a full page, or 5 allows another page: the page index
            // goes up, state becomes load-more, and the footer shows loading.
            if (mAdapter.getState() == 1 || mAdapter.getState() == 5) {
                mCurrentPage++;
                mState = STATE_LOADMORE;
                sendRequestData(2);
                mAdapter.setFooterViewLoading();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * The adapter is cleared first, so its count is 0 when the state is chosen. With 0 items the
     * state is 0; with a non-zero multiple of 10 such as 20 it is 1, meaning more may exist; with
     * 15 it is 2, meaning no more.
     */
    protected void executeOnLoadDataSuccess(List<EverythingWithoutInfo> data) {
        if (data == null) {
            data = new ArrayList<EverythingWithoutInfo>();
        }

        /*************** ListView的默认视图 **********************/
        mAdapter.clear();
        int adapterState;
        if ((mAdapter.getCount() + data.size()) == 0) {
            adapterState = 0;
        } else if (data.size() != 0 && data.size() >= getPageSize() && data.size() % 10 == 0) {
            adapterState = 1;
        } else {
            adapterState = 2;
            mAdapter.notifyDataSetChanged();
        }
        mAdapter.setState(adapterState);
        mAdapter.addData(data);

        // 还有一条吗？那个加载更多的地方
        if (mAdapter.getCount() == 1) {
            mAdapter.setState(0);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must stay equal to the pagesize sent in requestData and the literal 10 used in the modulo
     * above.
     */
    private int getPageSize() {
        return 10;
    }

    @Override
    public void onRefresh() {
        // A refresh already in progress ignores further pulls.
        if (mState == STATE_REFRESH) {
            return;
        }
        if ("搜索".equals(typeStr)) {//隐藏键盘
            hideKeyboard();
        }
        // 设置顶部正在刷新
        listview.setSelection(0);
        // The spinner stays on until a reply or the 7-second timeout reaches executeOnLoadFinish.
        setSwipeRefreshLoadingState();
        mCurrentPage = 1;
        mState = STATE_REFRESH;
        sendRequestData(1);
    }

    /**
     * Stops the spinner and resets mState, which opens the gates in onRefresh and
     * onScrollStateChanged again.
     */
    protected void executeOnLoadFinish() {
        setSwipeRefreshLoadedState();
        mState = STATE_NONE;
    }

    private void setSwipeRefreshLoadingState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    private void setSwipeRefreshLoadedState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored. Request 0 with result 0 passes the chosen username to
        // the open dialog, if there is one.
        if (data == null) {
            return;
        }
        if (requestCode == 0 && resultCode == 0) {
            String username = data.getStringExtra("username");
            if (dialog != null) {
                dialog.setUsername(username);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is kept in a field so later server responses and activity results can reach
        // it. A position with no data row, such as the footer, throws, and nothing is shown;
        // returning true consumes the long press.
        try {
            EverythingWithoutInfo info = mAdapter.getData().get(position);
            dialog = new EverythingWithoutShowLongDialog(getActivity(), view, info, type, typeStr, cachedThreadPool);
            dialog.showLongDialog();
        } catch (IndexOutOfBoundsException e) {
        }
        return true;
    }

    private void hideKeyboard() {
        // Needs an attached activity with a focused view, since the window token comes from the
        // current focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail activity for the tapped row with request code 9, started through the
        // activity so the result goes to the activity. Taps on positions without a data row are
        // ignored.
        try {
            EverythingWithoutInfo info = mAdapter.getData().get(position);
            Intent intent = new Intent(getActivity(), EverythingChatActivity.class);
            intent.putExtra("everyinfo", info);
            // 查询详情返回
            getActivity().startActivityForResult(intent, 9);
        } catch (IndexOutOfBoundsException e) {

        }
    }

}
