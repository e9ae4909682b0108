/*
 * Drives the login screen of a chat client. It loads saved credentials, has the shared socket
 * client fetch proxy addresses, connects to the first reachable one, and sends a manual, visitor
 * or token login, then a data request whose reply is cached before MainActivity opens. Replies
 * arrive as TranObject events through onEventMainThread, and getMessage dispatches them by type: 6
 * carries proxy and server lists, 8 the login result, 4 the data reply. A serviceStart broadcast
 * tells the activity when to send the proxy or login request, and actionFlag remembers which
 * button started the flow so it can resume after the proxy reply and version check. A 15-second
 * timer and handler codes 1 to 5 report failures and timeouts.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.LoginSettingAdapter;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.IpPortInfo;
import com.calnolia.zzchatroom.bean.LoginSettingInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.RequestLogin;
import com.calnolia.zzchatroom.bean.RequestProxy;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.ResponProxy;
import com.calnolia.zzchatroom.bean.ServerIntervelMsgInfo;
import com.calnolia.zzchatroom.bean.TopicMaxId;
import com.calnolia.zzchatroom.bean.UserBean;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.SocketConnect;
import com.calnolia.zzchatroom.encrypt.AES;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.interfaces.IHandler;
import com.calnolia.zzchatroom.service.FriendMessageService;
import com.calnolia.zzchatroom.service.HeartbeatMsgService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.HttpDownloader;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.RandomOnlyStr;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.SystemUtils;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.UpdateMust;
import com.calnolia.zzchatroom.util.UpdateUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.util.encoders.Hex;

/**
 * State in these fields is shared between the main thread, the receiver's worker threads and
 * ConnectThread. Whether ipPortInfos is already filled decides if a button can log in at once or
 * must first reconnect and wait for a proxy reply.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Zone id of the user-entered server entry in the settings dialog. While the saved ipPort zone
     * equals it, proxy replies do not overwrite the stored server list, and the 10-second check in
     * sendHandlerMsg keeps the saved address.
     */
    public static final String CUSTOM_ZID = "9999";
    @BindView(R.id.login_username)
    EditText mUsername;
    @BindView(R.id.login_password)
    EditText mPassword;

    /**
     * Credentials for a manual login, typed into the edit boxes or returned by registration. The
     * receiver sends a password login when both are non-empty; otherwise it falls back to the
     * saved token unless this is a visitor login.
     */
    private String username = "";
    private String password = "";
    /**
     * Proxy socket addresses from the last type 6 reply. Null or empty means the client must
     * reconnect with initConnect(0) and wait for that reply before ConnectThread can try the
     * addresses in order.
     */
    private List<IpPortInfo> ipPortInfos;

    private boolean isVisitor = false;//是否游客登录

    /**
     * Preferences file holding the statistics flag, which is set once a statistics request reports
     * success; isStatistics is read from it in onCreate.
     */
    private SharedPreferences set;

    private CustomDia progressDialog;

    private Timer timer;

    /**
     * Sign of the last getData request. A type 4 reply is processed only when its parent sign
     * matches this value, ignoring case, so replies to other requests are dropped.
     */
    private String signCurrent = null;
    /**
     * Seconds left before the timeout timer posts handler code 2; stopTimeoutTimer resets it to
     * 15.
     */
    private int connTime = 15;
    /**
     * Set when the timeout fires. A later type 4 reply is then still cached but no longer opens
     * MainActivity. Only the login and visitor buttons clear it again.
     */
    private boolean isTimeOut = false;

    private int actionFlag = 0;// 0:初始化状态，1：手动登录，2：游客登录，3：自动登录，4：注册

    /**
     * Saved user id and verify pass from the saveUser preferences; when both are non-empty,
     * initConnect starts a token login.
     */
    private String loginUid = "";
    private String verifyPass = "";
    private boolean isStatistics = false;

    /**
     * True once a token login request has been sent, so a later login broadcast does not send it
     * again; it is reset when MainActivity is opened.
     */
    private boolean autoSubmitting = false;
    /**
     * Lets the version-check callback start autoSubmit at most once.
     */
    private boolean isAutoSubmit = true;//是否可以自动登录
    /**
     * Only the first proxy reply handled by this activity runs the version check that resumes the
     * pending action.
     */
    private boolean isActivityCreate = true;
    private AppContext appContext;
    @BindView(R.id.image)
    CustomShapeImageView imageIcon;
    /**
     * Server entries from the last proxy reply. When this is empty, the settings dialog falls back
     * to the saved or built-in list, and sendHandlerMsg may clear the saved preferred server.
     */
    private List<LoginSettingInfo> loginSetInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        appContext = (AppContext) getApplicationContext();
        set = this.getSharedPreferences("setting", MODE_PRIVATE);
        isStatistics = set.getBoolean("statistics", false);

        // The shared client is created here only when AppContext.isGetProxyServerUtil is false.
        // The callback given to it closes the loading dialog and stops the timeout timer.
        if (!AppContext.isGetProxyServerUtil) {
            AppContext.sClient = new Client(LoginActivity.this, new Client.ProxyCallBack() {
                @Override
                public void callBack() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    stopTimeoutTimer();
                }
            });
        }

        // Clears the global login-success flag whenever the login screen is created.
        AppContext.isLoginSucceed = false;

        // The dialog must exist before initConnect, which shows it at once for a token login.
        progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING).cancelable(true);
        initConnect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so proxy and login
        // broadcasts are acted on only between these two calls.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("serviceStart");
        registerReceiver(serviceIsStart, intentFilter);
    }

    /**
     * 初始化
     */
    private void initConnect() {
        // An int extra named data with value -1 reports a failed automatic login to the user; any
        // other value, or no extra, shows nothing.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getIntExtra("data", 0) == -1) {
                Toast.makeText(LoginActivity.this, "自动登录失败,请手动登录", Toast.LENGTH_LONG).show();
            }
        }

        // Prefills the user name from saved data; the head image is set only when a local OwnInfo
        // row supplies one.
        UserBean userBean = getUserData();
        mUsername.setText(userBean.getUserName());

        if (userBean.getUserHeadImage() != null) {
            AppContext.setHeadImage(imageIcon, userBean.getUserHeadImage(), this);
        }
        loginUid = userBean.getLoginUid();
        verifyPass = userBean.getVerifyPass();

        // 自动登录
        if (!loginUid.equals("") && !verifyPass.equals("")) {
            // Token login: with a saved id and pass, the timer starts and the dialog shows at
            // once. If proxy addresses are already known, it connects right away; otherwise
            // actionFlag 3 makes the version-check callback call autoSubmit after the proxy reply.
            startTimeoutTimer();

            progressDialog.contentText("登录中,请稍候~").show();
            if (ipPortInfos != null && ipPortInfos.size() > 0) {
                autoSubmit();
            } else {
                actionFlag = 3;
                if (AppContext.sClient != null) {
                    AppContext.sClient.initConnect(0);
                    sendHandlerMsg();
                }
            }
        } else {
            // Without saved credentials it still connects to fetch proxy addresses, so a later
            // button press can log in at once.
            if (AppContext.sClient != null) {
                AppContext.sClient.initConnect(0);
                sendHandlerMsg();
            }
        }

    }

    /**
     * Dispatches one decoded server reply by type. A null message ends the attempt: the timer
     * stops, the dialog closes and a failure toast shows. Otherwise the payload is parsed from its
     * bytes by the bean matching the type; types other than 4, 6 and 8 are ignored.
     */
    public void getMessage(TranObject msg) {
        if (msg == null) {
            stopTimeoutTimer();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
            return;
        } else {
            // The cast assumes every non-null reply carries a String payload.
            String str = (String) msg.getObject();
            InputStream in = new ByteArrayInputStream(str.getBytes());
            switch (msg.getType()) {
                case 4:
                    ResponMessage responMsg = ResponMessage.parseXml(in);
                    // Only the reply to the current getData request counts. Before any getData
                    // call signCurrent is null, so every type 4 reply is dropped.
                    if (signCurrent != null && responMsg != null) {
                        if (signCurrent.equalsIgnoreCase(responMsg.getSignParent())) {
                            final String msgStr = responMsg.getMsgStr();
                            // Friend groups are stored on a separate thread while the rest of the
                            // reply is cached below on the current thread.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        handleMessageFriends(msgStr);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            thread.start();

                            try {

                                ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                                AppContext.cqv = chatParseMsgBean.getCqv();
                                AppContext.coc = JSON.parseArray(chatParseMsgBean.getCoc(), ChatOnlineCountMsgInfo.class);
                                final String cv = chatParseMsgBean.getCv();
                                String tmsid = chatParseMsgBean.getTmsid();
                                String os = chatParseMsgBean.getOs();
                                String ov = chatParseMsgBean.getOv();

                                // At most one TopicMaxId row is kept: any existing rows are
                                // deleted before the new one is saved.
                                if (tmsid != null && !tmsid.isEmpty()) {
                                    TopicMaxId tmi = JSON.parseObject(tmsid, TopicMaxId.class);
                                    if (AppContext.myDbUtils.findAll(TopicMaxId.class).size() > 0) {
                                        AppContext.myDbUtils.deleteAll(TopicMaxId.class);
                                        AppContext.myDbUtils.save(tmi);
                                    } else {
                                        AppContext.myDbUtils.save(tmi);
                                    }
                                }
                                // os is examined only when ov is present. An absent, empty or
                                // "null" value clears AppContext.os, the literal "empty" keeps the
                                // previous value, and anything else is parsed as OsUserInfo. ov is
                                // then stored so the next data request sends it.
                                if (ov != null && !ov.isEmpty()) {
                                    if (os == null || os.isEmpty() || os.equals("null") || os.equals("empty")) {
                                        if (!"empty".equals(os)) {
                                            AppContext.os = null;
                                        }
                                    } else {
                                        AppContext.os = JSON.parseObject(os, OsUserInfo.class);
                                    }
                                    AppContext.ov = ov;
                                }
                                if (cv != null && !cv.isEmpty()) {// 本地缓存公聊消息
                                    // A non-empty cv brings a new lobby list. Each entry is marked
                                    // type 2, previous type 2 rows are replaced, and cv is saved
                                    // both in AppContext.cvMajor and in the chatVersion
                                    // preferences so getData sends it next time.
                                    AppContext.cl = JSON.parseArray(chatParseMsgBean.getCl(), ChatMsgInfo.class);

                                    for (ChatMsgInfo cl : AppContext.cl) {
                                        cl.setType("2");//设置聊天消息类型：2-聊天大厅信息
                                    }
                                    AppContext.myDbUtils.delete(ChatMsgInfo.class, WhereBuilder.b("type", "=", "2"));
                                    AppContext.myDbUtils.saveAll(AppContext.cl);
                                    AppContext.cvMajor = cv;
                                    SharePreferenceUtil sharedPreferences = new SharePreferenceUtil(this, "chatVersion");
                                    sharedPreferences.setCvMajor(cv);
                                } else {
                                    // Without a new version, the lobby list is reloaded from the
                                    // type 2 rows cached earlier; a null result leaves
                                    // AppContext.cl unchanged.
                                    List<ChatMsgInfo> infos = AppContext.myDbUtils.findAll(Selector.from(ChatMsgInfo.class).where("type", "=", "2"));
                                    if (infos != null) {
                                        AppContext.cl = infos;
                                    }
                                }
                                // Server and status intervals arrive as strings inside ii and are
                                // parsed to ints on the application context.
                                ServerIntervelMsgInfo info = JSON.parseObject(chatParseMsgBean.getIi(), ServerIntervelMsgInfo.class);

                                if (info != null) {
                                    appContext.setServerIntervel(Integer.parseInt(info.getServerIntervel()));
                                    appContext.setStatusIntervel(Integer.parseInt(info.getStatusIntervel()));
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // 跳转
                            if (!isTimeOut) {
                                // Runs only if the timeout has not fired. The timer is stopped
                                // after finish, and then the intervel broadcast with
                                // intervel_server is sent.
                                Intent intent = new Intent(this, MainActivity.class);
                                startActivity(intent);
                                autoSubmitting = false;
                                finish();

                                stopTimeoutTimer();

                                Intent broadCast = new Intent();
                                broadCast.setAction("intervel");
                                broadCast.putExtra("intervel", "intervel_server");
                                sendBroadcast(broadCast);
                            }
                        }
                    }
                    break;
                case 6:
                    ResponProxy proxy = ResponProxy.parseXml(in);
                    if (proxy != null) {
                        // A reply without proxy addresses is ignored, leaving ipPortInfos and the
                        // server date unchanged.
                        if (proxy.getIpPortInfos().size() > 0) {
                            String date = proxy.getServerDateTime();

                            // The server date is kept because login() derives the password
                            // timestamp from it.
                            appContext.setProxyDate(date);
                            ipPortInfos = proxy.getIpPortInfos();
                            List<IpPortInfo> hostPortInfos = proxy.getHostPortInfos();
                            // The first host entry with both ip and port becomes
                            // AppContext.hostUrl, which the registration and statistics URLs use;
                            // the break leaves only this loop. Handler code 5 then redraws the
                            // head image.
                            for (IpPortInfo info : hostPortInfos) {
                                String ip = info.getIp();
                                String port = info.getPort();
                                if (ip != null && port != null) {
                                    String url = ip + ":" + port;
                                    AppContext.hostUrl = url;
                                    Log.i("http地址", url);
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                }
                            }

                            // Unless the user chose the custom server, the stored server list is
                            // replaced by the one in the reply, keyed by display name with each
                            // entry stored as JSON.
                            if (!new SharePreferenceUtil(this, "ipPort").getServerZid().equalsIgnoreCase(CUSTOM_ZID)) {
                                SharePreferenceUtil serverUtil = new SharePreferenceUtil(this, "serverAddress");
                                serverUtil.clearUrls();
                                loginSetInfos = proxy.getSetinfos();
                                for (LoginSettingInfo info : loginSetInfos) {
                                    String json = JSON.toJSONString(info);
                                    String ip = info.getHost();
                                    String ports = info.getPorts();
                                    serverUtil.addUrl(info.getShow(), json);
                                    LogUtil.d("服务器返回地址:" + info.getShow() + "," + ip + ":" + ports);
                                }
                            }

                            // The version check runs once per activity. With no update, the action
                            // waiting in actionFlag resumes: manual login rereads the edit boxes,
                            // visitor login, a single auto login guarded by isAutoSubmit, or
                            // registration; flag 0 does nothing. With an update, the attempt stops
                            // and the dialog closes.
                            if (isActivityCreate) {
                                isActivityCreate = false;
                                UpdateUtil util = new UpdateUtil(this);
                                util.setCallbackFrom(new UpdateUtil.UpdateCallBack() {
                                    @Override
                                    public void callBack(boolean hasUpdate) {
                                        if (!hasUpdate) {
                                            if (actionFlag == 1) {
                                                // 编辑框录入
                                                username = mUsername.getText().toString();
                                                password = mPassword.getText().toString();
                                                submit(username, password);
                                            } else if (actionFlag == 2) {// 游客登录
                                                visitorSubmit();
                                            } else if (actionFlag == 3) {// 自动登录
                                                if (isAutoSubmit) {
                                                    isAutoSubmit = false;
                                                    autoSubmit();
                                                }
                                            } else if (actionFlag == 4) {// 注册页面
                                                goRegister();
                                            }
                                        } else {
                                            stopTimeoutTimer();
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }
                                });
                                util.checkVersion();
                            }

                            // The statistics URL uses the hostUrl chosen above. The request runs
                            // off the main thread, and the flag is saved only when the JSON result
                            // field equals success, ignoring case. Any exception is only logged.
                            final String firstUrl = "http://" + AppContext.hostUrl + "/webservice/zzchatandroid.ashx?act=statistics";
                            if (!isStatistics) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String result = new HttpDownloader().download(firstUrl, "0");
                                            if (JSON.parseObject(result).get("result").toString().equalsIgnoreCase("success")) {
                                                SharedPreferences.Editor editor = set.edit();
                                                editor.putBoolean("statistics", true);
                                                editor.commit();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                    break;
                case 8:// 登录
                    ResponLogin login = ResponLogin.parseXml(in);
                    // Result 1 is success and 3 forces the update dialog. Anything else, including
                    // an unparsable reply, counts as a failure.
                    if (login != null && login.getLoginResult().equals("1")) {// 成功
                        appContext.setUser(login);

                        SharePreferenceUtil util = new SharePreferenceUtil(this, "saveUser");

                        // This local shadows the field. A saved user id that is absent or
                        // different from the new one clears the saved province before the new id
                        // overwrites it.
                        String loginUid = util.getLoginUid();
                        if (loginUid == null || !login.getUserEternalId().equals(loginUid)) {
                            util.setProvince("");
                        }
                        // Saves the name from the edit box, the id and verify pass used by the
                        // next token login, and whether this was a visitor login, as "1" or "0".
                        util.setUsername(mUsername.getText().toString());
                        util.setLoginUid(login.getUserEternalId());
                        util.setVerifyPass(login.getVerifyPass());
                        if (!isVisitor) {
                            util.setIsVisitor("0");
                        } else {
                            util.setIsVisitor("1");
                        }
                        // Login completes only after getData's reply comes back as type 4.
                        getData();
                    } else if (login != null && login.getLoginResult().equals("3")) {// 版本不对，必须升级
                        new UpdateMust(this).showDialog();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } else { // 错误
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        String loginMsg = login != null ? login.getLoginMsg() : null;
                        ToastUtil.showShort("登录失败，请稍后重试");

                        stopTimeoutTimer();
                    }
                    break;

            }
        }
    }

    /**
     * 处理服务端返回的好友分组信息
     */
    private void handleMessageFriends(String msgStr) throws DbException {
        // Runs on a worker thread from the type 4 branch. It starts FriendMessageService. When the
        // saved login name is missing or differs from the logged-in user's id, it wipes the
        // P2pBean, FriendBean, FriendGroupBean and HistoryMessage tables and saves the new owner
        // with the gv group version. msgStr must parse as a JSON object.
        Intent intent = new Intent(LoginActivity.this, FriendMessageService.class);
        startService(intent);
        String groupVersion;
        SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(this);
        String loginName = sharePreferenceUtil.getLoginName();
        JSONObject jsonObject = (JSONObject) JSON.parse(msgStr);
        if (loginName == null || !loginName.equals(appContext.getLoginUser().getUserEternalId())) {
            AppContext.myDbUtils.deleteAll(P2pBean.class);
            AppContext.myDbUtils.deleteAll(FriendBean.class);
            AppContext.myDbUtils.deleteAll(FriendGroupBean.class);
            AppContext.myDbUtils.deleteAll(HistoryMessage.class);
            groupVersion = jsonObject.getString("gv");
            sharePreferenceUtil.setLoginName(appContext.getLoginUser().getUserEternalId());
            sharePreferenceUtil.setFriendGroupVersion(groupVersion);//保存好友分组版本号
        }
        // Groups are cleared even for the same user, so the table always mirrors the fg array of
        // the latest reply and stays empty when fg is empty.
        AppContext.myDbUtils.deleteAll(FriendGroupBean.class);
        String parseFriendGroupStr = jsonObject.getString("fg");
        if (!StringUtil.isEmpty(parseFriendGroupStr)) {
            List<FriendGroupBean> groubeanList = JSON.parseArray(parseFriendGroupStr, FriendGroupBean.class);
            for (FriendGroupBean friendGroupBean : groubeanList) {
                friendGroupBean.setName(friendGroupBean.getName());
            }
            AppContext.myDbUtils.saveAll(groubeanList);
        }
    }

    private void proxy() {
        if (AppContext.sClient != null) {
            // Builds a type 5 request under mark ZRESOURCES, serialises it to XML, encrypts it
            // with that type and mark, and hands it to the shared client; nothing is sent if the
            // client does not exist.
            TranObject<String> o = new TranObject<String>(5);
            RequestProxy proxy = new RequestProxy();
            proxy.setType("5");
            proxy.setVersion("150508");
            // n lies between 10000000 and 109999999. For example, a random value of 0.5 gives
            // 50000000 + 10000000 = 60000000, whose upper-case MD5 hex becomes the request sign.
            int n = 10000000 + (int) (Math.random() * 1E08);
            proxy.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
            proxy.setSignParent("");
            proxy.setMarkCurrent("ZRESOURCES");
            proxy.setDeviceType("3");
            proxy.setProductSign("21");
            proxy.setProductVersion(SystemUtils.getVersionName());
            proxy.setProductBuild(SystemUtils.getVersionCode() + "");
            proxy.setPlusData(MyDateUtil.getDateFormat());// 时间戳
            String str = RequestProxy.writeXmlStr(proxy);
            String encryptStr = EncryptUtil.getEncryptMsgString(5, "ZRESOURCES", str);
            o.setObject(encryptStr);
            AppContext.sClient.sendMsg(o);
        }
    }

    /**
     * Handles each serviceStart broadcast on a new thread. Flag proxy sends the proxy request.
     * Flag login sends a password or visitor login, or else a token login with the saved id unless
     * one is already in progress; other flags are ignored.
     */
    private BroadcastReceiver serviceIsStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            new Thread() {
                @Override
                public void run() {
                    String flag = intent.getStringExtra("flag");

                    if (flag != null) {
                        if (flag.equals("proxy")) {// 发送代理请求
                            proxy();
                        } else if (flag.equals("login")) {// 开始登录
                            // Equivalent to: a visitor login, or both username and password
                            // non-empty. For example, an empty password outside visitor mode goes
                            // to the token branch.
                            if (!((username.equals("") || password.equals("")) && !isVisitor)) {
                                login();
                            } else {
                                if (!autoSubmitting) {
                                    login(loginUid, verifyPass);
                                }

                            }

                        }
                    }
                }
            }.start();

        }
    };

    /**
     * Codes posted from worker threads and the timer: 1 means no proxy address connected, 2 a
     * timeout, 3 a client not started when a request was due, 4 a generic connection failure, and
     * 5 a head image redraw once hostUrl is known.
     */
    private MyHandler mHandler = new MyHandler(new IHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    stopTimeoutTimer();
                    Toast.makeText(LoginActivity.this, "连接服务器失败,请检查您的网络", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // isTimeOut is set before stopping because a type 4 reply checks it to decide
                    // whether to open MainActivity.
                    isTimeOut = true;
                    stopTimeoutTimer();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(LoginActivity.this, "连接服务器超时,请重试", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // Code 3 leaves the dialog to its sender, which dismisses it just before
                    // posting.
                    stopTimeoutTimer();
                    Toast.makeText(LoginActivity.this, "登录失败,请检查您的网络", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    stopTimeoutTimer();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(LoginActivity.this, "无法连接服务器，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case 5:// 显示头像
                    UserBean userBean = getUserData();
                    if (userBean.getUserHeadImage() != null) {
                        AppContext.setHeadImage(imageIcon, userBean.getUserHeadImage(), LoginActivity.this);
                    }
                    break;
                default:
                    break;
            }
        }

    });

    /**
     * Sends a password or visitor login only while the client is marked started; otherwise the
     * dialog closes and code 3 is posted. Visitor mode is 1 with an empty name and password, and
     * manual mode is 2. The current pageId is sent as both process mark and user mark.
     */
    private void login() {

        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(7);
                RequestLogin login = new RequestLogin();
                login.setType("7");
                login.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 1E08);
                login.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));

                login.setSignParent("");
                login.setMarkCurrent("ZZLOGIN001");
                if (isVisitor) {
                    login.setLoginMode("1");
                } else {
                    login.setLoginMode("2");
                }
                login.setDeviceType("3");
                String machineKey = "";
                try {
                    machineKey = EncryptUtil.getMachineKey();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                LogUtil.i(machineKey);
                login.setMachineKey(machineKey);
                login.setProcessMark(AppContext.pageId);
                login.setUserMark(AppContext.pageId);
                login.setUserEternalId("");
                login.setVerifyPass("");
                if (isVisitor) {
                    login.setLoginName("");
                    login.setPassword("");
                } else {
                    login.setLoginName(username);
                    // Requires that a proxy reply has set the proxy date. A value shaped like
                    // yyyy-MM-dd HH:mm:ss.SSS loses its fraction and separators and becomes
                    // yyyyMMddHHmmss.
                    String dateTime = appContext.getProxyDate().split("\\.")[0].replace("-", "").replace(" ", "").replace(":", "");
                    String md5Password = EncryptUtil.get32MD5Str(password);
                    // random spans 100000 to 1099999. The plaintext is date~md5(password)~random,
                    // so the same password encrypts differently on each attempt.
                    int random = 100000 + (int) (Math.random() * 1E06);
                    String string = dateTime + "~" + md5Password + "~" + random;


                    // The AES output is hex-encoded so it can travel as text inside the XML.
                    String str = new String(Hex.encode(new AES().encryptNoPwd(string.getBytes())));// AES加密
                    login.setPassword(str);
                }


                login.setCheckCode("");
                login.setProductSign("21");
                login.setProductVersion(SystemUtils.getVersionName());
                login.setProductBuild(SystemUtils.getVersionCode() + "");
                String str = RequestLogin.writeXmlStr(login);
                String encryptStr = EncryptUtil.getEncryptMsgString(7, "ZZLOGIN001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Sends a mode 3 login with the saved user id and verify pass and a blank name and password.
     * autoSubmitting is set before sending so the receiver does not repeat the request; if the
     * client is not started, code 3 is posted instead.
     */
    private void login(String loginUid, String verifyPass) {
        if (appContext.isClientStart()) {
            autoSubmitting = true;
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(7);
                RequestLogin login = new RequestLogin();
                login.setType("7");
                login.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 1E08);
                login.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));

                login.setSignParent("");
                login.setMarkCurrent("ZZLOGIN001");
                login.setLoginMode("3");
                login.setDeviceType("3");
                String machineKey = "";
                try {
                    machineKey = EncryptUtil.getMachineKey();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                login.setMachineKey(machineKey);
                login.setProcessMark(AppContext.pageId);
                login.setUserMark(AppContext.pageId);
                login.setUserEternalId(loginUid);
                login.setVerifyPass(verifyPass);
                login.setLoginName("");
                login.setPassword("");


                login.setCheckCode("");
                login.setProductSign("21");
                login.setProductVersion(SystemUtils.getVersionName());
                login.setProductBuild(SystemUtils.getVersionCode() + "");
                String str = RequestLogin.writeXmlStr(login);
                String encryptStr = EncryptUtil.getEncryptMsgString(7, "ZZLOGIN001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * After a successful login, requests the startup data as a type 3 message under ZZCHAT0001.
     * Its sign is recorded in signCurrent so the type 4 reply can be matched.
     */
    private void getData() {

        if (appContext.isClientStart()) {
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<String>(3);
                HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
                msg.setType("3");
                msg.setVersion("150508");
                int n = 10000000 + (int) (Math.random() * 1E08);
                msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
                signCurrent = msg.getSignCurrent();
                msg.setSignParent("");
                msg.setMarkCurrent("ZZCHAT0001");
                msg.setPageid(AppContext.pageId);
                msg.setFuid(appContext.getLoginUser().getUserEternalId());
                msg.setAct("getserverstatuformobile");//拉取状态的动作标识
                msg.setDevicetype("3");

                SharedPreferences spUtils = getSharedPreferences("saveSiMaxSid", MODE_PRIVATE);
                // cl, ct, coc, fg and os are sent as "1". ov, cqv, the saved private max sid
                // (default "0"), the friend group version and cvMajor, when known, tell the server
                // which versions are already cached.
                msg.setCl("1");
                msg.setCt("2");
                msg.setCoc("1");
                msg.setFg("1");


                msg.setOs("1");
                msg.setOv(AppContext.ov);
                msg.setCqv(AppContext.cqv);


                // The saved sid is also copied into AppContext.SiMaxSid for use elsewhere.
                AppContext.SiMaxSid = spUtils.getString("siMaxSid", "0");
                msg.setPrivateMaxSid(AppContext.SiMaxSid);

                msg.setGv(new SharePreferenceUtil(this).getFriendGroupVersion());
                if (AppContext.cvMajor != null) {
                    msg.setCv(AppContext.cvMajor);
                }
                String str = HeartbeatMsgInfo.writeXmlStr(msg);
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);//第一次得到好友信息
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Needs hostUrl from a proxy reply. Request code 1 brings the new name and password back to
     * onActivityResult.
     */
    private void goRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("url", "http://" + AppContext.hostUrl + "/ZZMobile/Register.aspx?ctype=1");
        startActivityForResult(intent, 1);
    }

    /**
     * Each attempt gets a fresh pageId. With a network it connects on ConnectThread; without one
     * it ends the attempt at once. Nothing happens if the shared client is missing.
     */
    private void visitorSubmit() {
        AppContext.pageId = RandomOnlyStr.getRandomOnlyStr();
        if (AppContext.sClient != null) {
            if (AppContext.mDeviceModel.isNetworkConnected()) {
                new ConnectThread().start();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                stopTimeoutTimer();
                Toast.makeText(LoginActivity.this, "连接服务器失败,请检查您的网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each attempt gets a fresh pageId. An empty name or password ends the attempt with a toast
     * instead of connecting.
     */
    private void submit(String username, String password) {
        AppContext.pageId = RandomOnlyStr.getRandomOnlyStr();
        if (AppContext.sClient != null) {
            if (username.length() != 0 && password.length() != 0) {
                new ConnectThread().start();
            } else {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "亲！帐号或密码不能为空哦", Toast.LENGTH_SHORT).show();
                stopTimeoutTimer();
            }
        }
    }

    /**
     * Connects without checking the network or the fields, because the token login needs neither.
     */
    private void autoSubmit() {
        AppContext.pageId = RandomOnlyStr.getRandomOnlyStr();
        if (AppContext.sClient != null) {
            new ConnectThread().start();
        }
    }

    /**
     * Ticks every second starting now. The first tick turns 15 into 14, and the fifteenth reaches
     * 0 about 14 seconds in. The next tick posts code 2, whose handler stops the timer. Any
     * earlier timer is cancelled first, so only one runs.
     */
    private void startTimeoutTimer() {

        stopTimeoutTimer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (connTime > 0) {
                    connTime--;
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            }
        };

        timer = new Timer();
        timer.schedule(task, 0, 1000);

    }

    /**
     * Resets the countdown for the next start; cancelling an already cancelled timer has no
     * further effect.
     */
    private void stopTimeoutTimer() {
        connTime = 15;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(serviceIsStart);
    }

    /**
     * Tries each proxy address in ipPortInfos in order and keeps the first socket the client
     * opens. The result sets the client-started flag that login and getData check. On success,
     * HeartbeatMsgService starts with flag login; if every address fails, or the list is empty,
     * code 1 is posted.
     */
    class ConnectThread extends Thread {

        @Override
        public void run() {

            boolean isConn = false;
            // 依次尝试连接代理地址

            for (IpPortInfo info : ipPortInfos) {

                // Each port must be a decimal string for parseInt.
                SocketConnect socketConnect = AppContext.sClient.startConnect(info.getIp(), Integer.parseInt(info.getPort()));
                if (socketConnect != null) {
                    LogUtil.i("代理ip：" + info.getIp() + ":" + info.getPort() + " 连接成功");
                    isConn = true;
                    AppContext.sClient.setConnect(socketConnect);

                    break;
                } else {
                    LogUtil.i("代理ip：" + info.getIp() + ":" + info.getPort() + " 连接失败");
                }

            }

            appContext.setClientStart(isConn);

            if (appContext.isClientStart()) {
                Intent serviceIntent = new Intent(LoginActivity.this, HeartbeatMsgService.class);
                serviceIntent.putExtra("flag", "login");
                startService(serviceIntent);
            } else {
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Back goes through the double-press exit; false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();      //调用双击退出函数
        }
        return false;
    }

    // 双击退出标志
    private static Boolean isExit = false;

    /**
     * The first press arms a static flag, shared by all instances, for 2 seconds and shows a hint.
     * A second press within that window kills the process.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;// 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            finish();
            System.exit(0);
        }
    }

    /**
     * Lists selectable servers in a non-cancelable dialog and saves the choice to the ipPort
     * preferences. Entries come from the last proxy reply, else from the saved serverAddress JSON
     * values, else from three built-in defaults. A custom entry with zid 9999 is always appended.
     */
    private void showSettingConnDialog() {
        final SharePreferenceUtil sUtil = new SharePreferenceUtil(this, "ipPort");

        String ip = sUtil.getIp();
        String port = sUtil.getPort();
        String selectedZid = sUtil.getServerZid();


        final Dialog dlg = new Dialog(this, R.style.loginSettingDialog);
        dlg.setCancelable(false);
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.login_setting_dialog);

        ListView listview = (ListView) window.findViewById(R.id.serverlist);
        TextView set_cancel = (TextView) window.findViewById(R.id.set_cancel);
        TextView set_save = (TextView) window.findViewById(R.id.set_save);

        List<LoginSettingInfo> data = new ArrayList<>();

        if (loginSetInfos == null || loginSetInfos.size() == 0) {
            SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(this, "serverAddress");
            Map<String, ?> urls = sharePreferenceUtil.getUrls();
            if (urls == null || urls.size() == 0) {
                data.add(new LoginSettingInfo("11", "默认", "chat.server.example", "61101,61102,61103,61104,61105,61106,61107,61108,61109"));
                data.add(new LoginSettingInfo("12", "电信", "203.0.113.10", "61101,61102,61103,61104,61105,61106,61107,61108,61109"));
                data.add(new LoginSettingInfo("13", "联通", "203.0.113.11", "61101,61102,61103,61104,61105,61106,61107,61108,61109"));
            } else {
                for (Map.Entry entry : urls.entrySet()) {
                    LoginSettingInfo info = null;
                    try {
                        info = JSON.parseObject(entry.getValue().toString(), LoginSettingInfo.class);
                    } catch (JSONException e) {
                        // One unreadable saved entry discards the partial list and uses the
                        // defaults instead.
                        LogUtil.e("1.4版服务器存储不兼容");
                        data.clear();
                        data.add(new LoginSettingInfo("11", "默认", "chat.server.example", "61101,61102,61103,61104,61105,61106,61107,61108,61109"));
                        data.add(new LoginSettingInfo("12", "电信", "203.0.113.10", "61101,61102,61103,61104,61105,61106,61107,61108,61109"));
                        data.add(new LoginSettingInfo("13", "联通", "203.0.113.11", "61101,61102,61103,61104,61105,61106,61107,61108,61109"));
                        break;
                    }
                    data.add(info);
                }
            }
        } else {
            data.addAll(loginSetInfos);
        }

        // The custom entry shows the saved host and ports only when it is the current choice.
        LoginSettingInfo customserver = new LoginSettingInfo();
        if (selectedZid != null && selectedZid.equals(CUSTOM_ZID)) {
            customserver.setHost(ip);
            customserver.setPorts(port);
        } else {
            customserver.setHost("");
            customserver.setPorts("");
        }

        customserver.setShow("自定义");
        customserver.setZid(CUSTOM_ZID);

        data.add(customserver);

        // Zids are compared as integers, so 11, 12 and 13 come before 9999.
        Collections.sort(data, new Comparator<LoginSettingInfo>() {
            @Override
            public int compare(LoginSettingInfo o1, LoginSettingInfo o2) {
                return Integer.valueOf(o1.getZid()).compareTo(Integer.valueOf(o2.getZid()));
            }
        });

        final LoginSettingAdapter mAdapter = new LoginSettingAdapter(this, data);
        // Marks the saved zid as selected when it is among the entries.
        for (LoginSettingInfo info : data) {
            if (selectedZid != null && !selectedZid.isEmpty()) {
                if (info.getZid().equals(selectedZid)) {
                    mAdapter.setSelectedZId(info.getZid());
                }
            }
        }
        listview.setAdapter(mAdapter);
        // Height is 45 dp per row; four entries give 180 dp, converted to pixels.
        listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CustomDia.dp2px(LoginActivity.this, data.size() * 45)));

        set_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        set_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom entry needs both host and ports; otherwise its edit dialog opens and
                // this dialog stays open. The choice is used on a later connection, which is why a
                // restart hint shows once proxy addresses are known.
                String zid = mAdapter.getSelectedZId();
                LoginSettingInfo info = mAdapter.getItem(zid);
                if (info == null) {
                    Toast.makeText(LoginActivity.this, "未知错误,服务器地址选择失败", Toast.LENGTH_SHORT).show();
                    dlg.dismiss();
                } else {
                    if (zid.equalsIgnoreCase(CUSTOM_ZID)) {
                        if (info.getHost().isEmpty() || info.getPorts().isEmpty()) {
                            ToastUtil.showShort("请填写自定义服务器地址");
                            mAdapter.showSettingCustomDia(info);
                            return;
                        }
                    }
                    sUtil.setIp(info.getHost());
                    sUtil.setPort(info.getPorts());
                    sUtil.setServerZid(zid);
                    if (ipPortInfos != null && ipPortInfos.size() > 0) {
                        Toast.makeText(LoginActivity.this, "保存成功，请重启软件以启用选择的地址", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    }
                    dlg.dismiss();
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running countdown so it cannot post code 2 after the activity is gone.
        stopTimeoutTimer();
    }

    @Override
    public void onEventMainThread(MessageEvent o) {
        // Unwraps the posted event and hands its TranObject to getMessage.
        getMessage(o.getObject());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the registration page; the name and password it returns are logged in
        // straight away through submit.
        if (data != null) {
            if (requestCode == 1) {// 注册返回结果
                username = data.getStringExtra("userName");
                password = data.getStringExtra("pwd");
                progressDialog.contentText("登录中,请稍候~").show();
                mUsername.setText(username);
                submit(username, password);
            }
        }
    }

    /**
     * Ten seconds after a reconnect, if the client is connected but no server list has arrived and
     * a preferred server is saved, that server is cleared and the user is told the default is
     * used. A custom choice is kept.
     */
    private void sendHandlerMsg() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppContext.sClient != null && AppContext.sClient.isConnect()) {
                    if (loginSetInfos == null || loginSetInfos.size() <= 0) {
                        SharePreferenceUtil serviceAddress = new SharePreferenceUtil(LoginActivity.this, "ipPort");
                        if (!serviceAddress.getIp().isEmpty()) {
                            if (serviceAddress.getServerZid().equalsIgnoreCase(CUSTOM_ZID)) {
                                return;
                            }
                            Toast.makeText(LoginActivity.this, "首选服务器地址不正确，已转为默认服务器", Toast.LENGTH_SHORT).show();
                            serviceAddress.setIp("");
                            serviceAddress.setPort("");
                            serviceAddress.setServerZid("");
                        }
                    }

                }
            }
        }, 10000);
    }

    @OnClick({R.id.login_btn, R.id.regist_btn, R.id.visitor_login_btn, R.id.find_password_btn, R.id.setting})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                // Manual login: with proxy addresses known it submits at once; otherwise
                // actionFlag 1 reconnects, and the version-check callback submits after the proxy
                // reply.
                isTimeOut = false;// 超时标志
                isVisitor = false;// 登录/游客
                startTimeoutTimer();//启动倒计时

                progressDialog.contentText("登录中,请稍候~").show();
                //手动登录
                if (ipPortInfos != null && ipPortInfos.size() > 0) {
                    // 编辑框录入
                    username = mUsername.getText().toString();
                    password = mPassword.getText().toString();
                    submit(username, password);
                } else {
                    actionFlag = 1;
                    AppContext.sClient.initConnect(0);
                    sendHandlerMsg();
                }
                break;
            case R.id.regist_btn:
                // Registration needs both the proxy date and hostUrl; without either, actionFlag 4
                // reconnects first, and the version-check callback opens the page.
                if (appContext.getProxyDate() == null || appContext.getProxyDate().isEmpty()
                        || AppContext.hostUrl == null || AppContext.hostUrl.isEmpty()) {
                    actionFlag = 4;
                    AppContext.sClient.initConnect(0);
                    sendHandlerMsg();
                } else {
                    if (AppContext.mDeviceModel.isNetworkConnected()) {
                        goRegister();
                    } else {
                        ToastUtil.showShort("请检查网络是否正常连接");
                    }
                }
                break;
            case R.id.visitor_login_btn:
                // Visitor login follows the manual path, with actionFlag 2 resuming visitorSubmit
                // after the proxy reply.
                isTimeOut = false;// 超时标志
                isVisitor = true;// 登录/游客
                startTimeoutTimer();//启动倒计时

                progressDialog.contentText("游客登录中,请稍候~").show();

                if (ipPortInfos != null && ipPortInfos.size() > 0) {
                    visitorSubmit();
                } else {
                    actionFlag = 2;
                    AppContext.sClient.initConnect(0);
                    sendHandlerMsg();
                }
                break;
            case R.id.find_password_btn:
                Toast.makeText(LoginActivity.this, "忘记密码功能将在后续版本更新", Toast.LENGTH_SHORT).show();
                break;
            case R.id.setting:
                showSettingConnDialog();
                break;
        }
    }

    /**
     * Builds the saved name, user id and verify pass from saveUser, plus the head icon of the
     * first OwnInfo row. A database error is logged and leaves the head image unset.
     */
    public UserBean getUserData() {
        UserBean userBean = new UserBean();
        SharePreferenceUtil userData = new SharePreferenceUtil(this, "saveUser");
        userBean.setUserName(userData.getUsername());
        userBean.setLoginUid(userData.getLoginUid());
        userBean.setVerifyPass(userData.getVerifyPass());

        OwnInfo ownInfo = null;
        try {
            ownInfo = AppContext.myDbUtils.findFirst(OwnInfo.class);

        } catch (DbException e) {
            e.printStackTrace();
        }
        if (ownInfo != null) {
            LogUtil.i("用户头像代码 == " + ownInfo.getHead_icon() + " -----   性别" + ownInfo.getSex());
            userBean.setUserHeadImage(ownInfo.getHead_icon());
        }

        return userBean;
    }
}
