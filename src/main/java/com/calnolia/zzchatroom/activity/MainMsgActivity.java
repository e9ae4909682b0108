/*
 * Shows the logged-in user's conversation list from the local HistoryMessage table and lets the
 * user open, search or swipe-delete conversations. onCreate binds views, adds the search header
 * and blank footer, builds the adapter and swipe menu, then registers the newmessage receiver.
 * onResume and each newmessage broadcast call refreshView, which copies current friend names into
 * the stored rows and reloads the list. Opening a one-to-one chat or deleting a type-2
 * conversation also sends an XML command, encrypted and wrapped in a TranObject, through
 * AppContext.sClient when the client is started; otherwise mHandler shows a network toast. The
 * search row slides the content up, and onResult slides it back by the same stored offset y.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.HistoryMessageAdapter;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.P2pRequest;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.TopicQuestRequest;
import com.calnolia.zzchatroom.interfaces.OnTabActivityResultListener;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.EncryptUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 消息界面
 */
public class MainMsgActivity extends BaseActivity implements
        OnTabActivityResultListener {

    /**
     * Application object, used for isClientStart and the login user when building outgoing
     * commands; other shared state (myDbUtils, sClient, loginUser, pageId) is read from AppContext
     * statics.
     */
    private AppContext appContext;
    /**
     * Created in initView around mList; refreshView later hands it each new list through setList,
     * so the adapter and mList stay the same list for notifyDataSetChanged and the swipe delete.
     */
    private HistoryMessageAdapter mAdapter;
    /**
     * Search row inside the list header inflated in initView; clicking it starts the slide-up
     * animation and then the search screen.
     */
    private LinearLayout ll_seach;

    @BindView(R.id.pull_refresh_list)
    SwipeMenuListView mListView;

    private List<HistoryMessage> mList = new ArrayList<HistoryMessage>();// 存储消息的集合
    @BindView(R.id.head_text_title)
    TextView head_text_title;
    @BindView(R.id.head_text_count)
    TextView head_text_count;
    @BindView(R.id.head_view)
    LinearLayout headView;
    @BindView(R.id.no_data)
    TextView noData;
    protected AlertDialog dialog;

    /**
     * Pixels the content is slid up, taken from the header's bottom edge on the search click and
     * reused by onResult to slide back; it stays zero until the first search click.
     */
    private float y;
    @BindView(R.id.inclu_head)
     RelativeLayout main_relativelayout_header;
    @BindView(R.id.lay)
     RelativeLayout ll_chatroom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_message);
        ButterKnife.bind(this);
        appContext = (AppContext) getApplicationContext();
        // initView must run before setOnListener and the first refresh, because it assigns
        // ll_seach and mAdapter, which both of them use.
        initView();
        initMenu();
        setOnListener();
    }

    /**
     * MessageEvent deliveries are ignored here; the list is refreshed by the newmessage broadcast
     * and by onResume instead.
     */
    @Override
    public void onEventMainThread(MessageEvent msg) {

    }

    private void setOnListener() {
        // Each broadcast with action newmessage and the default category reloads the list through
        // newMessageReceiver.
        IntentFilter intentFilter = new IntentFilter("newmessage");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(newMessageReceiver, intentFilter);

        ll_seach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: with the header bottom at 120 px, the content moves from 0 to -120 over
                // 300 ms, and fillAfter keeps it drawn at -120 until onResult moves it back.
                y = main_relativelayout_header.getBottom();

                TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                        -y);
                animation.setDuration(300);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Intent intent = new Intent(MainMsgActivity.this,
                                MsgSearchActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Started through the parent activity with request code 1000, so the
                        // result goes to the parent; the slide back happens in onResult, this
                        // class's OnTabActivityResultListener callback.
                        getParent().startActivityForResult(
                                intent, 1000);
                        // Called right after starting the activity, so these two animations
                        // replace the default transition.
                        overridePendingTransition(R.anim.animationb,
                                R.anim.animationa);

                    }
                });
                ll_chatroom.startAnimation(animation);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (mList != null && mList.size() > 0) {
                    // 列表带有头部和尾部视图，点击它们时没有对应的消息
                    if (position < 1 || position > mList.size()) {
                        return;
                    }
                    try {
                        // The header view takes position 0, so the row index is position - 1;
                        // tapping the first conversation gives position 1 and index 0.
                        HistoryMessage selectMessageBean = mList
                                .get(position - 1);
                        // Rows with msgType "2" open the topic private chat; any other value,
                        // including null or empty, opens the single chat.
                        if (selectMessageBean.getMsgType() != null
                                && !selectMessageBean.getMsgType().isEmpty()
                                && selectMessageBean.getMsgType().equals("2")) {
                            // The intent is built from the application context and flagged
                            // NEW_TASK; sendid, sendName and qguid carry the row's receiver id,
                            // receiver name and guid.
                            Intent intent = new Intent(appContext,
                                    TopicSiChatActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("sendid",
                                    selectMessageBean.getReceiverId());
                            intent.putExtra("sendName",
                                    selectMessageBean.getReceiverName());
                            intent.putExtra("qguid", selectMessageBean.getGuid());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainMsgActivity.this,
                                    SingleChatRoomActivityNew.class);
                            intent.putExtra("receiveId",
                                    selectMessageBean.getReceiverId());
                            intent.putExtra("receiveName",
                                    selectMessageBean.getReceiverName());
                            intent.putExtra("activityName", "MainMsgActivity");
                            // 取出最新消息的ID
                            P2pBean msgFirst = AppContext.myDbUtils
                                    .findFirst(Selector
                                            .from(P2pBean.class)
                                            .orderBy("sid", true));
                            if (msgFirst != null) {
                                sendUpdatemsgstate(selectMessageBean.getReceiverId(),
                                        msgFirst.getSid());
                            }
                            startActivity(intent);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Runs on each newmessage broadcast and reloads the list from the database.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }

    };

    @Override
    protected void onResume() {
        super.onResume();

        // 取消所有正在跳动的通知
        Intent intent = new Intent();
        intent.setAction("cancelnotification");
        // The extra receiveId "mainMsg" is sent only from here; onRestart sends the same action
        // without it.
        intent.putExtra("receiveId", "mainMsg");
        sendBroadcast(intent);

        headView.setVisibility(View.VISIBLE);
        head_text_title.setText("消息");
        head_text_count.setVisibility(View.GONE);

        // Reloading on every resume makes the list show the current order and names after
        // returning from a chat or a search.
        refreshView();
    }

    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 取消所有正在跳动的通知
        Intent intent = new Intent();
        intent.setAction("cancelnotification");
        sendBroadcast(intent);
    }

    private void refreshView() {
        mList.clear();

        try {
            // The LIKE patterns match chatPersons that end with ",uid" or start with "uid,"; for
            // uid 42, "17,42" matches the first, "42,17" the second, and "17,142" neither. Newest
            // lastChatDate comes first.
            mList = AppContext.myDbUtils.findAll(Selector
                    .from(HistoryMessage.class)
                    .where("chatPersons", "like",
                            "%," + AppContext.loginUser.getUserEternalId())
                    .or("chatPersons",
                            "like",
                            AppContext.loginUser.getUserEternalId() + ",%")
                    .orderBy("lastChatDate", true));

            // For each conversation, the friend's username, or the nickname when the username is
            // empty, is written into the row's receiverName; rows without a FriendBean, or whose
            // friend has both names empty, keep the stored name.
            for (int i = 0; i < mList.size(); i++) {
                int id = mList.get(i).getId();
                String receiverId = mList.get(i).getReceiverId();
                FriendBean fb = AppContext.myDbUtils.findFirst(Selector
                        .from(FriendBean.class).where("uid", "=", receiverId));
                if (fb != null) {
                    String receiverName = "";
                    if (fb.getUsername() != null && !fb.getUsername().isEmpty()) {
                        receiverName = fb.getUsername();
                    } else if (fb.getNickname() != null
                            && !fb.getNickname().isEmpty()) {
                        receiverName = fb.getNickname();
                    }
                    if (!receiverName.isEmpty()) {
                        SqlInfo sqlInfo = new SqlInfo(
                                "update historyMessage set receiverName= ? where id = ?",
                                receiverName, id);
                        AppContext.myDbUtils.execNonQuery(sqlInfo);
                    }
                }
            }

            // The same query runs again so mList carries the names just written by the updates
            // above.
            mList = AppContext.myDbUtils.findAll(Selector
                    .from(HistoryMessage.class)
                    .where("chatPersons", "like",
                            "%," + AppContext.loginUser.getUserEternalId())
                    .or("chatPersons",
                            "like",
                            AppContext.loginUser.getUserEternalId() + ",%")
                    .orderBy("lastChatDate", true));

            mAdapter.setList(mList);
            // Message 0 is queued on mHandler, so notifyDataSetChanged runs after this method
            // returns.
            mHandler.sendEmptyMessage(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the first query throws, mList is the list emptied above, so the no-data text shows.
        if (mList.size() <= 0) {
            noData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        // The header takes list position 0 and the footer the position after the last row; the
        // bounds check in onItemClick relies on both.
        View header = LayoutInflater.from(this).inflate(
                R.layout.seach_top_layout, null);
        View footer = LayoutInflater.from(this).inflate(
                R.layout.blank_footerview, null);
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);
        ll_seach = (LinearLayout) header.findViewById(R.id.ll_seachview);
        try {
            BitmapUtils bitmapUtils = BitmapHelp.getBitmapUtils(this);
            // 查询历史消息
            mList = AppContext.myDbUtils.findAll(Selector.from(HistoryMessage.class)
                    .orderBy("lastChatDate", true));
            mAdapter = new HistoryMessageAdapter(this, mList, bitmapUtils);
            mListView.setAdapter(mAdapter);

        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Back events are consumed. Back sends the user to the home screen instead of finishing
     * this activity, so the tab host stays alive. Other keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    Intent setIntent = new Intent(Intent.ACTION_MAIN);
                    setIntent.addCategory(Intent.CATEGORY_HOME);
                    setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(setIntent);
                default:
                    break;
            }
        }
        // Back returns true on both down and up, so neither event reaches the default handling;
        // only the down event starts the home intent.
        return e.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(e);
    }

    /**
     * What 0 refreshes the adapter and what 33 shows the network toast; both are sent from this
     * class.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mAdapter.notifyDataSetChanged();
                    break;
                case 33:
                    Toast.makeText(MainMsgActivity.this, "亲，您的网络出了点问题！", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends an updatemsgstate command carrying sid as msgid and uid as senderid. When the client
     * is started but sClient is null, nothing is sent and no toast shows; when it is not started,
     * message 33 shows the network toast.
     */
    public void sendUpdatemsgstate(String uid, String sid) throws DbException {

        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                P2pRequest msg = getBean();
                msg.setAct("updatemsgstate");

                String str = writeXmlTopicMsg(msg, uid, sid);
                // The XML is encrypted with type 3 and the same mark written in its root, then
                // placed in a TranObject of type 3.
                String encryptStr = EncryptUtil.getEncryptMsgString(
                        3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        } else {
            mHandler.sendEmptyMessage(33);
        }
    }

    /**
     * Fills the header fields shared by outgoing requests. signCurrent is the upper-cased
     * 32-character MD5 of a random n from 10000000 to 109999999; a random value of 0.25 gives n =
     * 35000000.
     */
    private P2pRequest getBean() {

        P2pRequest msg = new P2pRequest();
        msg.setType("3");
        msg.setVersion("150508");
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

    /**
     * 组装更新消息状态请求的xml
     */
    public String writeXmlTopicMsg(P2pRequest request, String uid, String sid) {

        // info stays empty when serialization throws, so the caller then gets an empty string.
        String info = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag(null, "zzSscmd");
            // signParent and markCurrent are written as literals, not read from the request.
            serializer.attribute(null, "type", request.getType());
            serializer.attribute(null, "version", request.getVersion());
            serializer.attribute(null, "signCurrent",
                    request.getSignCurrent());
            serializer.attribute(null, "signParent", "");
            serializer.attribute(null, "markCurrent", "ZZCHAT0001");
            // d0 holds one JSON object with devicetype, fuid, act and pageid from the request,
            // plus msgid set to sid and senderid set to uid.
            serializer.startTag(null, "d0");
            JSONObject json = new JSONObject();
            json.put("devicetype", request.getDevicetype());
            json.put("fuid", request.getFuid());
            json.put("act", request.getAct());
            json.put("pageid", request.getPageid());
            json.put("msgid", sid);
            json.put("senderid", uid);

            // JSON is wrapped in CDATA. The serializer escapes "<" and ">" in text, so the replace
            // below turns "&lt;" and "&gt;" back into them to make a real CDATA section. The same
            // replace also turns every single quote into a double quote.
            serializer.text("<![CDATA[" + json.toString() + "]]>");

            serializer.endTag(null, "d0");
            serializer.endTag(null, "zzSscmd");
            serializer.endDocument();

            String mXml = writer.toString();
            info = mXml.replace("'", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    private void initMenu() {
        // Builds one red delete item per row; the click listener below treats index 0 as that
        // item.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                new SwipeMenuItem(getApplicationContext());

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);
        mListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final int position,
                                                   SwipeMenu menu, int index) {
                        switch (index) {
                            case 0:
                                try {// 删除数据库单聊数据
                                    // 删除数据库当前单聊聊天记录

                                    HistoryMessage historMsg = mList.get(position);
                                    // Type-2 rows first tell the server to cancel the private
                                    // chat, then remove every type-2 row for that receiver; other
                                    // rows remove every type-1 row with the same chatPersons.
                                    if (historMsg.getMsgType() != null
                                            && historMsg.getMsgType()
                                            .equals("2")) {
                                        // closeSiChat catches its own exceptions, so a failed send
                                        // still goes on to the local delete.
                                        closeSiChat(historMsg.getReceiverId(),
                                                historMsg.getGuid());
                                        AppContext.myDbUtils
                                                .delete(HistoryMessage.class, WhereBuilder
                                                        .b("receiverId", "=",
                                                                historMsg
                                                                        .getReceiverId())
                                                        .and("msgType", "=", "2"));

                                    } else {

                                        String chatperson = mList.get(position)
                                                .getChatPersons();

                                        SqlInfo sqlInfo = new SqlInfo(
                                                "delete from HistoryMessage where chatPersons = ? and msgType= 1 ",
                                                chatperson);
                                        AppContext.myDbUtils.execNonQuery(sqlInfo);
                                    }

                                    // The row is removed in memory and the adapter notified, so it
                                    // disappears without a new query; on a DbException it stays.
                                    mList.remove(position);
                                    mAdapter.notifyDataSetChanged();

                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                        // false : close the menu; true : not close the menu
                        return false;
                    }
                });
    }

    private int dp2px(int dp) {
        // applyDimension scales by screen density and the cast truncates; at density 2.0, 90 dp
        // gives 180 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * 发送取消私聊的命令
     */
    private void closeSiChat(String sendid, String guid) {

        // Any exception is caught and printed, so the caller never sees a failure. The send rules
        // match sendUpdatemsgstate: sClient null sends nothing, client not started shows toast 33.
        try {
            if (appContext.isClientStart()) {
                if (AppContext.sClient != null) {
                    TranObject<String> o = new TranObject<String>(
                            3);

                    PublicBean bean = baseBean();
                    bean.setAct("cancelprivatechatcmd");

                    // checkid carries the receiver id and guid the conversation guid; writeXmlStr
                    // builds the XML with type 3.
                    TopicQuestRequest request = new TopicQuestRequest();
                    request.setCheckid(sendid);
                    request.setGuid(guid);
                    String str = TopicQuestRequest.writeXmlStr(bean, request,
                            3);
                    String encryptStr = EncryptUtil.getEncryptMsgString(
                            3, "ZZCHAT0001", str);
                    o.setObject(encryptStr);
                    AppContext.sClient.sendMsg(o);
                }
            } else {
                mHandler.sendEmptyMessage(33);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PublicBean baseBean() {

        // Same header fields and signCurrent rule as getBean, filled into a PublicBean for
        // TopicQuestRequest.writeXmlStr.
        PublicBean bean = new PublicBean();
        bean.setType("3");
        bean.setVersion("150508");
        int n = 10000000 + (int) (Math.random() * 100000000);
        bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
                .toUpperCase(Locale.CHINESE));
        bean.setSignParent("");
        bean.setMarkCurrent("ZZCHAT0001");
        bean.setPageid(AppContext.pageId);
        bean.setFuid(appContext.getLoginUser().getUserEternalId());
        bean.setDevicetype("3");
        return bean;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Moves the content from -y back to 0 over 300 ms for any request or result code;
        // fillAfter keeps it at 0.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -y, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        ll_chatroom.startAnimation(animation);
    }

}
