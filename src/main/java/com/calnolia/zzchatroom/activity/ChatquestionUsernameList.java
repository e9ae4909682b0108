/*
 * Lists the members of one chat room, grouped as administrators, experts and users, and lets the
 * user pick one by name. init reads the room from the "chatroomInfo" extra, binds two
 * UsernameAdapter lists (the full mList and the filtered seachList) and calls getOnlineUserMsg.
 * That method sends an encrypted member-list request from a background thread, tagged with a fresh
 * random signature kept in flagStr. getMessage accepts a type-4 reply only when its signParent
 * equals that flagStr, parses the member JSON, then either rebuilds mList with section header rows
 * of type "-100" or shows the error layout, whose button retries the request. Typing filters mList
 * into seachList, and tapping a non-header row returns its username and closes.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppManager;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.UsernameAdapter;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatquestionUsernameList extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Full grouped list shown by listview, including the section header rows; it is rebuilt from
     * scratch on each accepted reply.
     */
    private List<UserInfo> mList = new ArrayList<UserInfo>();
    /**
     * Search results taken from mList; header rows are never added, so every row here can be
     * picked.
     */
    private List<UserInfo> seachList = new ArrayList<UserInfo>();
    private UsernameAdapter mAdapter;
    public UsernameAdapter seachAdapter;
    private ListView listview;
    private ListView seachListView;
    private EditText edittext;
    private AppContext appContext;
    /**
     * Signature of the latest request; a reply whose signParent differs, for example one answering
     * an earlier request before a retry, is ignored.
     */
    private String flagStr;
    private ChatMsgInfo chatMsgInfo;
    private TextView chatroom_name;
    private TextView seachNone;
    private ProgressBar chatquest_progressbar;
    private LinearLayout chatquest_erroy_layout;
    private Button chatquest_erroy_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatquestion_usernamelist);
        AppManager.getAppManager().addActivity(this);
        findViewById();
        init();
    }

    private void init() {
        appContext = (AppContext) ChatquestionUsernameList.this.getApplicationContext();
        // May be null when the extra is missing; the request then sends an empty cg and the room
        // title stays unset.
        chatMsgInfo = (ChatMsgInfo) getIntent().getSerializableExtra("chatroomInfo");
        if (chatMsgInfo != null) {
            chatroom_name.setText("【" + chatMsgInfo.getName() + "】");
        }
        mAdapter = new UsernameAdapter(ChatquestionUsernameList.this, mList);
        listview.setAdapter(mAdapter);

        seachAdapter = new UsernameAdapter(ChatquestionUsernameList.this, seachList);
        seachListView.setAdapter(seachAdapter);

        listview.setOnItemClickListener(this);
        seachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Picking a search hit returns its username just as onItemClick does for the full
                // list.
                UserInfo info = seachList.get(position);
                Intent intent = new Intent();
                if (info != null) {
                    intent.putExtra("username", info.getUsername());
                } else {
                    intent.putExtra("username", "");
                }
                if (info != null && !info.getType().equals("-100")) {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }

        });
        // The first request goes out only after both adapters exist, because the reply handler
        // refreshes mAdapter.
        getOnlineUserMsg();

    }

    private void findViewById() {

        listview = (ListView) findViewById(R.id.listview);
        seachListView = (ListView) findViewById(R.id.seach_listview);
        edittext = (EditText) findViewById(R.id.edittext);
        chatroom_name = (TextView) findViewById(R.id.chatroom_name);
        seachNone = (TextView) findViewById(R.id.seachNone);
        chatquest_progressbar = (ProgressBar) findViewById(R.id.chatquest_progressbar);
        chatquest_erroy_layout = (LinearLayout) findViewById(R.id.chatquest_erroy_layout);
        chatquest_erroy_btn = (Button) findViewById(R.id.chatquest_erroy_btn);
        // Retry: hides the error layout, shows the progress bar again and sends a new request with
        // a new flagStr.
        chatquest_erroy_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chatquest_erroy_layout.setVisibility(View.GONE);
                chatquest_progressbar.setVisibility(View.VISIBLE);
                getOnlineUserMsg();
            }
        });

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped here, so seachList keeps its old rows; afterTextChanged
                // hides the search list in that case.
                if (s != null && s.length() > 0) {
                    seachList.clear();
                    // Pattern.quote makes typed regex characters literal, and the surrounding .*
                    // turns matches() into a substring test; for example "li" matches "Alice"
                    // case-insensitively.
                    String pattern = ".*(" + Pattern.quote(s.toString()) + ").*";

                    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL + Pattern.DOTALL);
                    for (UserInfo userInfo : mList) {
                        Matcher m = p.matcher(userInfo.getUsername());
                        // The contains check avoids duplicates, and the "-100" check keeps header
                        // rows out of the results.
                        if (m.matches() && !seachList.contains(userInfo)
                                && !userInfo.getType().equals("-100")) {
                            seachList.add(userInfo);
                        }
                    }
                    seachAdapter.notifyDataSetChanged();
                    // seachNone is shown when nothing matched, for example when typing "zz" and no
                    // username contains it.
                    if (seachList != null && seachList.size() > 0) {
                        seachNone.setVisibility(View.GONE);
                    } else {
                        seachNone.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Switches between the full list and the search list by the final text length, so
                // clearing the box restores the grouped list.
                if (s.length() == 0) {
                    listview.setVisibility(View.VISIBLE);
                    seachListView.setVisibility(View.GONE);
                    seachNone.setVisibility(View.GONE);
                } else {
                    listview.setVisibility(View.GONE);
                    seachListView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * 获取聊天成员列表
     */
    private void getOnlineUserMsg() {
        // A random number from 10000000 to about 110000000 (for example 0.5 gives 60000000) is
        // hashed with MD5 and uppercased to form the request signature.
        int num = 10000000 + (int) (Math.random() * 1E08);
        final String flagStr = EncryptUtil.get32MD5Str(String.valueOf(num)).toUpperCase(Locale.CHINESE);
        // Stored before the thread starts so that a reply arriving at any time is compared with
        // this request.
        this.flagStr = flagStr;
        new Thread() {
            public void run() {
                // If the client is not started or the network is down, nothing is sent and the
                // progress bar stays visible, with no error shown.
                if (appContext.isClientStart() && appContext.isNetworkConnected()) {
                    Client client = appContext.getClient();
                    ClientOutputThread out = client.getClientOutputThread();
                    // Type 4 is the same type that getMessage parses.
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
                    // cg is empty when no chatroom was passed in.
                    msg.setCg(chatMsgInfo != null ? chatMsgInfo.getGuid() : "");
                    msg.setUl("1");
                    msg.setCl("0");
                    msg.setPrivateMaxSid(AppContext.SiMaxSid);
                    msg.setFs(AppContext.maxMessageSid);
                    msg.setIgpcs("1");
                    String str = HeartbeatMsgInfo.writeXmlStr(msg);
                    // The same mark string as markCurrent is passed to the encryption call
                    // together with the mode 3.
                    String encryptStr = EncryptUtil.getEncryptMsgString(
                            3, "ZZCHAT0001", str);
                    o.setObject(encryptStr);
                    // Sending is left to the client's output thread; this thread only builds and
                    // queues the message.
                    out.setMsg(o);
                }
            };
        }.start();
    }

    @Override
    public void getMessage(TranObject msg) {
        if (msg != null) {
            String str = (String) msg.getObject();
            // str.getBytes uses the platform default charset to feed the XML parser.
            InputStream inputStream = new ByteArrayInputStream(str.getBytes());
            switch (msg.getType()) {

                case 4:
                    ResponMessage message = ResponMessage.parseXml(inputStream);
                    String msgStr = message != null ? message.getMsgStr() : null;
                    // Turns XML entities back into plain characters. "&amp;" is replaced last, so
                    // something like "&amp;lt;" becomes "&lt;" and not "<".
                    if (msgStr != null) {
                        msgStr = msgStr.replace("&lt;", "<").replace("&quot;", "\"")
                                .replace("&gt;", ">").replace("&#39;", "'")
                                .replace("&apos;", "'").replace("&amp;", "&");
                    }

                    // Replies without a message, or whose signParent does not match the current
                    // flagStr, are dropped without touching the UI.
                    if (message != null && flagStr != null
                            && flagStr.equals(message.getSignParent())) {

                        List<UserInfo> userInfos = new ArrayList<UserInfo>();
                        try {
                            ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr,
                                    ChatParseMsgInfo.class);
                            // The ul field holds a JSON array of members, and each entry's keys
                            // "a" to "l" are copied into the UserInfo setters in the order shown.
                            JSONArray array = JSON.parseArray(chatParseMsgBean.getUl());
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject obj = JSON.parseObject(array.get(i).toString());
                                UserInfo user = new UserInfo();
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
                        // Sorts members into three groups by type; "1" is a user, "2" an
                        // administrator, "3" an expert.
                        if (userInfos != null && userInfos.size() > 0) {
                            List<UserInfo> admins = new ArrayList<UserInfo>();
                            List<UserInfo> experts = new ArrayList<UserInfo>();
                            List<UserInfo> users = new ArrayList<UserInfo>();
                            String userType;
                            for (UserInfo info : userInfos) {
                                if (info.getType().equals("1")) {
                                    if (info.getUid().equals(
                                            AppContext.appContext.getLoginUser().getUserEternalId())) {
                                        // The logged-in user is put first in the users group.
                                        users.add(0, info);
                                    } else {
                                        users.add(info);
                                    }
                                } else if (info.getType().equals("2")) {
                                    admins.add(info);
                                } else if (info.getType().equals("3")) {
                                    experts.add(info);
                                } else if (info.getType() != null && !info.getType().isEmpty()) {
                                    userType = info.getType();
                                    String[] types = userType.split(",");
                                    for (int i = 0; i < types.length; i++) {
                                        if (types[i].equals("2")) {
                                            admins.add(info);
                                        } else if (types[i].equals("3")) {
                                            experts.add(info);
                                        }
                                    }
                                }
                            }
                            // Rebuilt as sections in a fixed order, administrators, experts and
                            // users, each preceded by a header row of type "-100" only when that
                            // group has members.
                            mList.clear();
                            if (admins.size() > 0) {
                                UserInfo info = new UserInfo();
                                info.setUsername("管理员");
                                info.setType("-100");
                                mList.add(info);
                                mList.addAll(admins);
                            }
                            if (experts.size() > 0) {
                                UserInfo info = new UserInfo();
                                info.setUsername("专家");
                                info.setType("-100");
                                mList.add(info);
                                mList.addAll(experts);
                            }
                            if (users.size() > 0) {
                                UserInfo info = new UserInfo();
                                info.setUsername("用户");
                                info.setType("-100");
                                mList.add(info);
                                mList.addAll(users);
                            }
                            chatquest_progressbar.setVisibility(View.GONE);
                            // Brings the list back if an earlier empty reply had hidden it.
                            if (listview.getVisibility() == View.GONE) {
                                listview.setVisibility(View.VISIBLE);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // With no members parsed, the list is hidden and the error layout with
                            // its retry button is shown.
                            chatquest_progressbar.setVisibility(View.GONE);
                            if (listview.getVisibility() == View.VISIBLE) {
                                listview.setVisibility(View.GONE);
                            }
                            chatquest_erroy_layout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index mList directly, so header rows can be tapped, but they carry type "-100"
        // and do not close the screen.
        UserInfo info = mList.get(position);
        Intent intent = new Intent();
        if (info != null) {
            intent.putExtra("username", info.getUsername());
        } else {
            intent.putExtra("username", "");
        }
        if (info != null && !info.getType().equals("-100")) {
            // The username is returned with RESULT_CANCELED, so a caller reading it has to accept
            // that result code.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
}
