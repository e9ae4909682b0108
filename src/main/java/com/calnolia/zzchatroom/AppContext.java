/*
 * Acts as the application object that starts shared services and holds global chat-session state
 * in static and instance fields. onCreate wires up crash reporting, analytics, image loading, push
 * and the local database, and preloads the last private-chat history. Connection setup is a chain:
 * a "serviceStart" broadcast with flag "proxyCon" makes proxy() send a type 5 request tagged with
 * a random signature, and the type 6 reply is matched by that signature, picks the host URL,
 * refreshes the stored server list and hands its proxy list to submit(). submit() tries those
 * proxies in order on a worker thread and then calls login(), whose type 8 reply either caches the
 * user and broadcasts "intervel", or wipes saved credentials and kills the process. Replies reach
 * getMessage() through EventBus on the main thread.
 */
package com.calnolia.zzchatroom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.db.sqlite.Selector;
import com.meg7.widget.CustomShapeImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.activity.PopUpDialogActivity;
import com.calnolia.zzchatroom.bean.ChatMsgErrorInfo;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.HistoryMessage;
import com.calnolia.zzchatroom.bean.IpPortInfo;
import com.calnolia.zzchatroom.bean.LoginSettingInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.RequestLogin;
import com.calnolia.zzchatroom.bean.RequestProxy;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.ResponProxy;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.SocketConnect;
import com.calnolia.zzchatroom.db.DatabaseHelper;
import com.calnolia.zzchatroom.face.FaceConversionUtil;
import com.calnolia.zzchatroom.fragment.ChatRoomFragment;
import com.calnolia.zzchatroom.model.AppModel;
import com.calnolia.zzchatroom.model.DeviceModel;
import com.calnolia.zzchatroom.service.UserActionService;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.SystemUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppContext extends Application {
    //小米推送
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
	/**
	 * Signature of the current packet; it is cleared each time a proxy reply is accepted.
	 */
	private String signCurrent;// 当前包签名
	private int serverIntervel; // 签到时间间隔_服务器发出
	private int statusIntervel; // 签到时间间隔_状态不变发出
	private boolean isClientStart;
    public static ResponLogin loginUser = null;// 登录返回的用户对象
    /**
     * Stays an empty string, never null, when the P2pBean table has no rows, because onCreate maps
     * a null query result to "".
     */
    public static String maxMessageSid="";//消息的最大SID
    public static Client sClient=null;// 唯一客户端对象
    public static  String hostUrl ;
	public static String pageId;//程序代号
	public String proxyIp;// 代理服务器ip
	public String proxyPort;// 代理服务器port
	public String proxyDate; // 获取代理连接的服务器时间

	public static AppModel mAppModel;
	public static DeviceModel mDeviceModel;
	public static OsUserInfo os;
	public static DbUtils myDbUtils = null;
	public static long systemTime; // 获取代理连接的服务器时间
	public static Context context;
    public static AppContext appContext;
    public static Intent service;
	/**
	 * Name of the SharedPreferences file that holds the cvMajor and cvDrawing values read in
	 * onCreate.
	 */
	private static final String FILE = "chatVersion";// 版本文件
	/**
	 * Name of the SharedPreferences file for the saved login uid and verify pass, written on a
	 * successful non-tourist login and blanked by conFail().
	 */
	private static final String SAVEUSER = "saveUser";// 保存密码
	public static String cvMajor;// 控制聊天室刷新所用
	public static String cvDrawing;// 控制聊天室版本
	public static int notificationMessageCount=0;//通知栏条数
	public static boolean isTourist=false;//是否是游客登录
	public static boolean STATE_TZ=true;//是否是停止状态
	public static List<ChatOnlineCountMsgInfo> coc ;// 在线人数信息
	public static List<ChatMsgInfo> cl;// 聊天消息信息
	public static boolean isInChat = false;//是否进入聊天室
	public static String guid=""; //当前聊天的guid
	public static String isShield="0"; //聊天室信息是否屏蔽
    public static boolean isLoginSucceed=false;//登陆成功表示
    public static boolean isChat=false;//聊天返回标示

	public static String SiMaxSid;//私聊的最大sid
	public static boolean islogout=true;//退出
	public static String cqv = "";// 版本查询
	public static String ov = "";// 人数查询
	public static OwnInfo own; // 本人信息
    public static List<ChatOnlineCountMsgInfo> cocChatBack = new ArrayList<>(); //在线人数群众后台
    public static List<ChatOnlineCountMsgInfo> cocDwBack = new ArrayList<>(); //在线人数带位后台
	public static ArrayList<HashMap<String, String>> cumMap = new ArrayList<HashMap<String, String>>(); // 聊天参数
	public static int classify=2;//默认选中的
	public static int MAXIMG=10;//最大的发送图片数
	public static boolean disStart = false; // 等待个人信息
	public static boolean isNotification=false;//否有新的通知
	public ArrayList<RscrBean> rscrList = new ArrayList<RscrBean>();//微头条的URL
	public List<CountryArea> areaList = new ArrayList<CountryArea>();//国家地区信息
    public static boolean isGetProxyServerUtil=false;//是否获取了ProxyServerUtil
    /**
     * Last msgtype "2" HistoryMessage per receiver id, loaded from the database in onCreate.
     */
    public static HashMap<String,HistoryMessage> priChat=new HashMap<>();
    public static String checkeduid=""; //被选中的聊天对象
	public Set<String> personListAdminSet = null;//群聊人数管理员名单
	public Set<String> searchListAdminSet = null;//私聊人数管理员名单
    /**
     * Set to true just before the error popup is launched, so further type 4 errors are dropped
     * while it stays true.
     */
    public static boolean dialogIsShow=false;
	/**
	 * Runs once per process before any activity; the steps build on each other, so the static
	 * context, device model and app model are set before anything reads them through getContext()
	 * or mDeviceModel.
	 */
	@Override
	public void onCreate() {
        appContext = this;
        AppContext.context = getBaseContext();
        mDeviceModel = new DeviceModel(this);
        mAppModel = new AppModel(this);
        // Registration only succeeds because onEventMainThread(MessageEvent) exists below; socket
        // messages reach getMessage() through it.
        EventBus.getDefault().register(this);// onEventMainThread
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("serviceStart");
        // The receiver answers only the "serviceStart" action and reads its "flag" extra to choose
        // between proxy() and login().
        registerReceiver(serviceIsStart, intentFilter);
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
        // Must come after mDeviceModel is assigned, since initImageLoader reads the screen width
        // from it.
        initImageLoader(this);// 图片加载器
        Foreground.init(this);// 注册前后台监听
        // 关闭调试模式
        boolean inDebug = false;
        Bugly.init(this, "YOUR_BUGLY_APP_ID", inDebug);// sdk tinker版本
        MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", "", MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.startWithConfigure(config);
        MobclickAgent.openActivityDurationTrack(false);//禁止默认收集统计
        // The crash user id falls back to a fixed label only when the device model or brand is
        // unknown.
        if (Build.MODEL != null &&  Build.BRAND !=null){
            CrashReport.setUserId(mAppModel.getUserId());
        }else {
            CrashReport.setUserId("未知设备");
        }
        //检查数据库更新
        if(mAppModel.isExistNewDataBase()){//发现当前存在新的数据库
            mAppModel.updateDataBase();
        }
        final DatabaseHelper helper = new DatabaseHelper(getApplicationContext(),
                4, this);
        myDbUtils = helper.getMyDbUtils();
		/*
		 * 初始化_版本文件
		 */
        SharePreferenceUtil sp = new SharePreferenceUtil(this, FILE);
        cvMajor = sp.getCvMajor();
        cvDrawing = sp.getCvDrawing();
        try {
            // Reads the largest stored private-message sid; on an empty table the single row holds
            // null, which the next check turns into "".
            Cursor c=myDbUtils.execQuery("select max(sid) from P2pBean");
            if(c.getCount()>0){
                c.moveToFirst();
                maxMessageSid=c.getString(0);
            }
            if(maxMessageSid==null){
                maxMessageSid="";
            }
            c.close();
            // Cleared first so the map matches the database; if two records share a receiver id,
            // the later one in the list wins.
            priChat.clear();
            List<HistoryMessage> list=myDbUtils.findAll(Selector.from(HistoryMessage.class).where("msgtype","=","2"));
            for(int i=0;i<list.size();i++){
                HistoryMessage hsi=list.get(i);
                priChat.put(hsi.getReceiverId(),hsi);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        //初始化push推送服务
        if(shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }
        //加载表情文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                FaceConversionUtil.getInstace().getFileText(appContext);
            }
        }).start();
        //获取Activity生命周期记录
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppManager.getAppManager().addAliveActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppManager.getAppManager().addFrontActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppManager.getAppManager().removeFrontActivity(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppManager.getAppManager().removeAliveActivity(activity);
            }
        });
		// The superclass onCreate is called last, after all the setup above.
		super.onCreate();
	}
	
	// 刷新样式
	//创建header的时候 回调该接口
	static {
		//设置全局默认配置（优先级最低，会被其他设置覆盖）
		SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
			// Set in a static initializer so the defaults are in place when the class loads,
			// before any SmartRefreshLayout is built; per-layout settings still override them.
			@NonNull
			@Override
			public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
				layout.setPrimaryColorsId(R.color.main_header_darkblue, android.R.color.white);//全局设置主题颜色
				ClassicsHeader headerView = new ClassicsHeader(context);
				return headerView;//指定为经典Header
			}
		});
		//创建footer的时候 回调该接口
		SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
			// Every refresh layout without its own footer gets a classic footer with a 20-unit
			// icon.
			@NonNull
			@Override
			public RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout) {
				return new ClassicsFooter(context).setDrawableSize(20);//指定为经典Footer
			}
		});
	}

	/**
	 * Depends on appContext, which is only set at the start of onCreate; calling it earlier would
	 * dereference null.
	 */
	public static Context getContext(){
		return appContext.getApplicationContext();
	}

	public int getServerIntervel() {
		return serverIntervel;
	}

	public String getSignCurrent() {
		return signCurrent;
	}

	/**
	 * Logs each change so the flow of packet signatures can be traced.
	 */
	public void setSignCurrent(String signCurrent) {
		LogUtil.d("Appcontext.signCurrent 改变:"+signCurrent);
		this.signCurrent = signCurrent;
	}

	public void setServerIntervel(int serverIntervel) {
		this.serverIntervel = serverIntervel;
	}

	public int getStatusIntervel() {
		return statusIntervel;
	}

	public void setStatusIntervel(int statusIntervel) {
		this.statusIntervel = statusIntervel;
	}

	public ResponLogin getLoginUser() {
		return loginUser;
	}

	/**
	 * Writes the static loginUser, so the cached user is shared by every caller, not just this
	 * instance.
	 */
	public void setUser(ResponLogin user) {
		this.loginUser = user;
	}

	public String getProxyIp() {
		return proxyIp;
	}
	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}
	public String getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyDate() {
		return proxyDate;
	}

	public void setProxyDate(String proxyDate) {
		this.proxyDate = proxyDate;
	}

	public boolean isClientStart() {
		return isClientStart;
	}
	public void setClientStart(boolean isClientStart) {
		this.isClientStart = isClientStart;
	}

	//设置头像
	public static void setHeadImage(final CustomShapeImageView ivHead, String headIcon,final Context context){
		// An empty or null icon falls back to "72", which later becomes the local drawable
		// "avatar_72".
		String sexphoto="";
		if(headIcon==null||headIcon.isEmpty()){
			sexphoto="72";
		}else {
			sexphoto=headIcon;
		}
		// The first character decides the source: a letter means a server image, anything else
		// names a bundled avatar drawable.
		Pattern p = Pattern.compile("[a-zA-Z]");
		Matcher m = p.matcher(sexphoto.substring(0, 1));
		if(m.matches()){//以字母开头
			String iconSid=headIcon.substring(headIcon.lastIndexOf("_")+1,headIcon.length());
			String url=hostUrl+"/chatroom/filehandle.aspx?act=getimg&sid="+iconSid;
			try {
				BitmapUtils bitmap = BitmapHelp.getBitmapUtils(context);
				// The URL is built from hostUrl, so it is only usable after a proxy reply has set
				// that host.
				bitmap.display(ivHead,  "http://" + url,
						new DefaultBitmapLoadCallBack<CustomShapeImageView>() {
							// On a failed download, the default "avatar_72" drawable is shown and
							// the view is tagged with that name so other code can tell a fallback
							// was used.
							@Override
							public void onLoadFailed(
									CustomShapeImageView customShapeImageView,
									String uri, Drawable drawable) {
								String sexphoto="avatar_72";
								try {
									ApplicationInfo appInfo = getContext()
											.getApplicationInfo();
									int resID = getContext().getResources()
											.getIdentifier(sexphoto, "drawable",
													appInfo.packageName);
									Bitmap bitmap = BitmapFactory.decodeResource(
											getContext().getResources(), resID);
									ivHead.setImageBitmap(bitmap);
									ivHead.setTag("avatar_72");
								} catch (Exception e) {
									Log.e("ERROR", "PICTURE NOT　FOUND！");
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			// A numeric icon maps to a drawable name, e.g. "5" becomes "avatar_5", looked up by
			// name in this package's resources.
			sexphoto = "avatar_"+ sexphoto;
			try {
				ApplicationInfo appInfo = getContext().getApplicationInfo();
				int resID = getContext().getResources().getIdentifier(sexphoto,
						"drawable", appInfo.packageName);
				Bitmap bitmap = BitmapFactory.decodeResource(getContext()
						.getResources(), resID);
				ivHead.setImageBitmap(bitmap);
			} catch (Exception e) {
				Log.e("ERROR", "PICTURE NOT　FOUND！");
			}
		}

	}
	/**
	 * 初始化图片缓存机制
	 */
	public static void initImageLoader(Context context) {
		// The disk-cache extra size is a third of the screen width, e.g. a 1080-pixel-wide screen
		// stores images at most 360×360.
		int width = mDeviceModel.getScreenSize().getWidthPix();
		// Lowered thread priority keeps decoding from competing with the UI, and LIFO order loads
		// the most recently requested images first, which suits fast scrolling lists.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50MB
				.diskCacheFileCount(300)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheExtraOptions(width/3,width/3,null).build();
		// Initialize ImageLoader instance
		ImageLoader.getInstance().init(config);
	}
    /**
     * EventBus4推送Socket
     */
    public void onEventMainThread(MessageEvent event) {
        // Any failure while parsing or handling a message is printed and swallowed so it cannot
        // escape the EventBus handler.
        try {
            getMessage(event.getObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Dispatches on the packet type: 6 handles proxy replies, 4 handles error messages and 8
	 * handles login replies; other types are ignored, and a null message does nothing.
	 */
	private void getMessage(TranObject<String> msg) throws Exception {
        if (msg != null) {
            String msgXml = msg.getObject();
            InputStream inputStream = new ByteArrayInputStream(msgXml.getBytes());
            switch (msg.getType()) {
                case 6: // 代理返回信息
                    final ResponProxy rp = ResponProxy.parseXml(inputStream);
                    // A reply is accepted only when it echoes the signature from the last proxy()
                    // call; before any request conflagProxy is null, and equals(null) is false, so
                    // nothing matches.
                    if (rp.getSignParent().equals(conflagProxy)) {
                        if (rp.getIpPortInfos().size() > 0) {
                            final String date = rp.getServerDateTime();
                            setProxyDate(date);
                            List<IpPortInfo> IpPortInfos = rp.getIpPortInfos();
                            List<IpPortInfo> https=rp.getHostPortInfos();
                            // The first host entry whose ip and port are both present sets hostUrl
                            // as "ip:port"; if none qualifies, hostUrl keeps its old value.
                            for(IpPortInfo info:https){
                            	String ip=info.getIp();
                            	String port=info.getPort();
                            	if(ip!=null&& port!=null) {
									hostUrl=ip+":"+port;
									break;
								}
							}
                            SharePreferenceUtil sp=new SharePreferenceUtil(this,"ipPort");
                            // When the saved server zid is "9999", the stored server list is left
                            // as it is; otherwise it is replaced by the entries in this reply.
                            if(!sp.getServerZid().equalsIgnoreCase("9999")){
                                //更新服务器列表
                                SharePreferenceUtil serverUtil =new SharePreferenceUtil(appContext,"serverAddress");
                                serverUtil.clearUrls();
                                for(LoginSettingInfo info:rp.getSetinfos()){
                                    serverUtil.addUrl(info.getShow(), JSON.toJSONString(info));
                                }
                            }
                            signCurrent = null;
                            // Hands the proxy list to the connection attempt, which then triggers
                            // login.
                            submit(IpPortInfos);
                        }
                    }
                    break;
                case 4://错误返回信息
                    ResponMessage responMessage=ResponMessage.parseXml(inputStream);
                    String str=responMessage.getMsgStr();
                    if(str!=null){
                        // The escape for & is replaced last so double-escaped text decodes only
                        // one level, e.g. "&amp;lt;" becomes "&lt;" and not "<".
                        String xmlStr=str.replace("&lt;", "<")
                                .replace("&quot;", "\"").replace("&gt;", ">").replace("&#39;","'").replace("&apos;","'")
                                .replace("&amp;", "&");
                        ChatMsgErrorInfo cmei=ChatMsgErrorInfo.parseXml(xmlStr);
                        if(cmei!=null&&cmei.getState()!=null&&cmei.getError()!=null){
                            final String state = cmei.getState(); // 信息错误码
                            final String content = cmei.getError(); // 信息
                            // Opens at most one error popup at a time; errors that arrive while
                            // the flag is true are dropped, not queued.
                            if(!AppContext.dialogIsShow){
                                AppContext.dialogIsShow=true;
                                Intent intent = new Intent(AppContext.appContext,
                                        PopUpDialogActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("state", state);
                                intent.putExtra("error", content);
                                AppContext.appContext.startActivity(intent);
                            }
                        }
                    }
                    break;
                case 8: // 登录返回信息
                    final ResponLogin re = ResponLogin.parseXml(inputStream);
                    // Same signature check as for proxy replies, against the value made by the
                    // latest login() call.
                    if (re.getSignParent().equals(conflagLogin)) {
                        // Any result other than "1" goes to conFail(), which ends the process.
                        if (re.getLoginResult().equals("1")) { // 信息错误码
                            setUser(re); // 缓存登录返回的用户信息
                            // Tourist logins are never saved, so a later login() goes on sending
                            // empty credentials for them.
                            if(!isTourist) {
                                SharePreferenceUtil sp2 = new SharePreferenceUtil(AppContext.appContext, SAVEUSER);
                                sp2.setLoginUid(re.getUserEternalId());
                                sp2.setVerifyPass(re.getVerifyPass());
                            }
                            Intent broadCast = new Intent();// 定时状态接收广播
                            broadCast.setAction("intervel");//检查varOwnOnLine
                            // In the chat room the broadcast carries the current guid and, if it
                            // can be read, the room's highest queue id; elsewhere it only asks for
                            // the server interval.
                            if(isInChat){ //是在聊天室
                                broadCast.putExtra("intervel", "intervel_status");
                                broadCast.putExtra("guid", guid);
                                // A missing chat-room instance is ignored here, so the broadcast
                                // is still sent, just without a queueId.
                                try {
                                    broadCast.putExtra("queueId", ChatRoomFragment.getChatRoom().getMaxQid());
                                }catch (Exception e){
                                }
                            }else { //是在固定页面
								broadCast.putExtra("intervel", "intervel_server");
							}
                            AppContext.appContext.sendBroadcast(broadCast);
                        }else {
                            conFail();
                        }
                    }
                    break;

            }
        }
    }
	/** 提交连接 */
	private void submit(final List<IpPortInfo> ipPortInfos) {
		// Does nothing when no client exists; otherwise the connection attempts run on a new
		// thread because they block.
		if (AppContext.sClient != null) { // 当连接
			new Thread() {
				@Override
				public void run() {
					boolean isConn = false;
					// Proxies are tried in list order and the first one that connects is used,
					// e.g. with three entries where the second connects, the third is never tried.
					for (IpPortInfo info : ipPortInfos) { // 循环连接
						SocketConnect client = AppContext.sClient.startConnect(
								info.getIp(), Integer.parseInt(info.getPort()));
						if (client != null) {
							isConn = true;
							AppContext.sClient.setConnect(client);
							LogUtil.i("代理ip：" + info.getIp() + ":"
									+ info.getPort() + " 连接成功");
							break;
						} else {
							LogUtil.i("代理ip：" + info.getIp() + ":"
									+ info.getPort() + " 连接失败");
						}
					}
					// login() is called even when every proxy failed, but it checks
					// isClientStart() and sends nothing in that case.
					setClientStart(isConn);
					login();
				}
			}.start();
		}
	}
    /**
     * Random signature of the latest login request; a type 8 reply must echo it to be handled.
     */
    private String conflagLogin; // 登录std
	/** 发送登录 */
	private void login() {
		SharePreferenceUtil sp = new SharePreferenceUtil(
				AppContext.appContext, SAVEUSER);
		// Sends nothing unless a proxy connection succeeded and a client exists.
		if (AppContext.appContext.isClientStart()) { // 当连接失败不发送
			if (AppContext.sClient != null) {
				TranObject<String> TranObject = new TranObject<String>(7);
				RequestLogin login = new RequestLogin();
				login.setType("7");
				login.setVersion("150508"); // 版本号
				// The seed lies between 10,000,000 and 109,999,999, e.g. Math.random() = 0.5 gives
				// 60,000,000; its upper-case MD5 becomes the packet signature.
				int iRandomData = 10000000
						+ (int) (Math.random() * 1E08);
				conflagLogin = EncryptUtil.get32MD5Str(
						String.valueOf(iRandomData)).toUpperCase(
						Locale.CHINESE);
				login.setSignCurrent(conflagLogin); // 当前包签名
				login.setSignParent(""); // 接收包校验码(应对上一响应包)
				login.setMarkCurrent("ZZLOGIN001"); // 当前包标识
				// Tourists log in with mode "1" and empty credentials, while others use mode "3"
				// with the uid and verify pass saved from the last successful login.
				if(isTourist){
					login.setLoginMode("1");// 登录方式
				}else {
					login.setLoginMode("3");// 登录方式
				}
				login.setDeviceType("3"); // 设备类型
				String str = "";
				try {
					str = EncryptUtil.getMachineKey();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				login.setMachineKey(str); // 机器码
				login.setProcessMark(AppContext.pageId); // 程序代号
				login.setUserMark(AppContext.pageId); // 用户所在页
				if(isTourist){
					login.setUserEternalId("");//用户永久标识
					login.setVerifyPass(""); // 验证码
				}else{
				login.setUserEternalId(sp.getLoginUid());;//用户永久标识
				login.setVerifyPass(sp.getVerifyPass()); // 验证码
				}
				login.setLoginName(""); // 登录用户名(暂不需要)
				login.setPassword(""); // 密码(暂不需要)
				login.setCheckCode(""); // 验证码(暂不需要)
				login.setProductSign("21"); // 产品标识
				login.setProductVersion(SystemUtils.getVersionName()); // 软件版本(手机版本号)
				login.setProductBuild(SystemUtils.getVersionCode() + ""); // 软件编译(手机版本码)
				String requestLoginStr1 = "";
				requestLoginStr1 = RequestLogin.writeXmlStr(login);
				// The XML body is wrapped by EncryptUtil with the same type 7 and packet mark
				// before it goes into the TranObject.
				String requestLoginStr2 = EncryptUtil.getEncryptMsgString(
						7, "ZZLOGIN001",
						requestLoginStr1);
				TranObject.setObject(requestLoginStr2);
				AppContext.sClient.sendMsg(TranObject);
			}
		}
	}
    /**
     * Random signature of the latest proxy request; a type 6 reply must echo it to be handled.
     */
    private String conflagProxy; // 代理std
	/** 发送代理 */
	private void proxy() {
		try {
			// Built like the login packet but with type 5, mark "ZRESOURCES" and the current date
			// as plus data; any failure is printed and nothing is sent.
			if (AppContext.sClient != null) {
				// 发送代理服务器
				TranObject<String> TranObject = new TranObject<String>(5);
				RequestProxy proxy = new RequestProxy();
				/* 代理服务器接口 */
				proxy.setType("5");
				proxy.setVersion("150508"); // 版本号
				int iRandomData = 10000000
						+ (int) (Math.random() * 1E08);
				conflagProxy = EncryptUtil.get32MD5Str(
						String.valueOf(iRandomData)).toUpperCase(
						Locale.CHINESE);
				proxy.setSignCurrent(conflagProxy); // 当前包签名
				proxy.setSignParent(""); // 接收包校验码(应对上一响应包)
				proxy.setMarkCurrent("ZRESOURCES"); // 当前包标识
				proxy.setDeviceType("3"); // 设备类型
				proxy.setProductSign("21"); // 产品标识
				proxy.setProductVersion(SystemUtils.getVersionName()); // 软件版本(手机版本号)
				proxy.setProductBuild(SystemUtils.getVersionCode() + ""); // 软件编译(手机版本码)
				proxy.setPlusData(MyDateUtil.getDateFormat());
				String requestProxyStr1 = "";
				requestProxyStr1 = RequestProxy.writeXmlStr(proxy);
				String requestProxyStr2 = EncryptUtil.getEncryptMsgString(
						5, "ZRESOURCES",
						requestProxyStr1);
				TranObject.setObject(requestProxyStr2);
				AppContext.sClient.sendMsg(TranObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 监听broadCast */
	private BroadcastReceiver serviceIsStart = new BroadcastReceiver() {
		// Receives the "serviceStart" broadcasts registered in onCreate; a missing or unknown flag
		// does nothing.
		@Override
		public void onReceive(Context context, Intent intent) {
			String flag = intent.getStringExtra("flag");
            if (flag != null) {
                if (flag.equals("proxyCon")) { // 发送代理
                    proxy();
                } else if (flag.equals("loginCon")) { // 发送登录
                    login();
                }
            }
		}
	};

    /**
     * Handles a failed login by resetting the wait flag and system time and blanking the saved
     * uid, verify pass and visitor mark, so the next start does not retry the same credentials.
     */
    private void conFail(){
        disStart = false;
        AppContext.systemTime = 0;
        SharePreferenceUtil sp2 = new SharePreferenceUtil(
                getApplicationContext(), SAVEUSER);
        sp2.setLoginUid("");
        sp2.setVerifyPass("");
        sp2.setIsVisitor("");
        // LoginActivity is started with data -1 before the service is stopped, the activities are
        // finished and the process is killed.
        Intent intent = new Intent(AppContext.appContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", -1);
        AppContext.appContext.startActivity(intent);
        stopService(new Intent(AppContext.this, UserActionService.class));
        AppManager.getAppManager().finishAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //小米推送
    private boolean shouldInit() {
        // Returns true only when a running process has this process's pid and a name equal to the
        // package name, i.e. this is the main process.
        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * userId是否是游客状态
     * @param userid
     * @return
     */
    public static boolean isIdVisitor(String userid){
        // Returns true when the first character is an ASCII letter, the same test setHeadImage
        // uses.
        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher m = p.matcher(userid.substring(0, 1));
        return m.matches();
    }

	/**
	 * Runs before onCreate, which is why MultiDex is installed here: classes from the secondary
	 * dex files must be loadable before any other setup touches them.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Tinker is installed right after MultiDex, so hot patches apply before the application's
		// own code starts.
		MultiDex.install(this);
		//Tinker的初始化
		Beta.installTinker();
	}
}
