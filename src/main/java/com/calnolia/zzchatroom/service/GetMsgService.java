/*
 * Runs in the background and, on a repeating timer, builds a heartbeat request, serializes it to
 * XML, encrypts it and hands it to the shared client's output thread. The "intervel" broadcast
 * receiver restarts the timer in one of two modes: server-status mode, or chat-room mode with a
 * room guid. The mode is kept in a static flag that each timer run reads. Most request fields come
 * from static state in AppContext, so values other components change there show up in the next
 * heartbeat. onStartCommand registers that receiver and forwards the start flag as a
 * "serviceStart" broadcast.
 */
package com.calnolia.zzchatroom.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.ChatOnlineCountMsgInfo;
import com.calnolia.zzchatroom.bean.HeartbeatMsgInfo;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.SystemUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GetMsgService extends Service
{
    //当前线程是否启动
    public boolean isStart = false;
    /**
     * Set by startTimer and read on every timer run to choose between room fields (cg/qi/ih) and
     * status fields (cl/cqv/ct/cv).
     */
    private static boolean isInChatRoom;
    private final String TAG = "GetMsgService";
    private AppContext appContext;
    private Client client;
    private Timer timer;
    private TimerTask task;

    //登录聊天室时，返回的guid
    private String guid = "";

    //发言时，消息队列的队列ID
    private String queueId = "0";

    private SharePreferenceUtil util;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Requires the application class to be AppContext, otherwise the cast throws
        // ClassCastException.
        appContext = (AppContext) this.getApplicationContext();
        util = new SharePreferenceUtil(this,"saveSiMaxSid");
        // Cached only so onDestroy can clear the client's started flag; the timer task fetches the
        // client again from appContext on each run.
        client = appContext.getClient();
    }

    /**
     * Cancels any earlier timer and task first, so at most one heartbeat schedule is active; a
     * cancelled Timer cannot be reused, so a new one is always created.
     */
    private void startTimer(boolean isInChatRoom)
    {
        if(timer != null)
        {
            timer.cancel();
        }

        if(task != null)
        {
           task.cancel();
        }

        task = new TimerTask()
        {
            @Override
            public void run()
            {
                Client client = appContext.getClient();
                ClientOutputThread out = client.getClientOutputThread();
                TranObject<String> to = new TranObject<String>(4);
                HeartbeatMsgInfo msg = new HeartbeatMsgInfo();
                msg.setType("3");
                msg.setVersion("150508");

                // Math.random() is in [0,1), so the cast gives 0..99999999 and adding 1e7 gives
                // 10000000..109999999; its MD5 hex, uppercased, becomes the current sign, also
                // stored in appContext.
                int r = (int) (1e8 * Math.random());
                r += 1e7;
                String flagStr = EncryptUtil.get32MD5Str(String.valueOf(r)).toUpperCase(Locale.CHINESE);
                appContext.setSignCurrent(flagStr);
                msg.setSignCurrent(flagStr);
                msg.setSignParent("");
                msg.setMarkCurrent("ZZCHAT0001");

                msg.setPageid(appContext.pageId);
                msg.setFuid(appContext.getLoginUser().getUserEternalId());
                msg.setAct("getserverstatuformobile");
                msg.setDevicetype("3");
                msg.setOs("1");
                msg.setOv(AppContext.ov);
                msg.setFs(AppContext.maxMessageSid);
                msg.setIgpcs("1");
                //AppContext.coc用来记录每个新闻留言频道和图纸留言频道的在线人数
                if (AppContext.isChat)
                {
                    //刚进入聊天时清空
                    if (AppContext.classify == 2 && AppContext.cocChatBack.size() == 0)
                    {
                        // Stores the current coc list reference as the backup for classify 2 and
                        // clears cumMap, so the block below refills cumMap from it.
                        AppContext.cocChatBack = AppContext.coc;
                        AppContext.cumMap.clear();
                    }

                    else if (AppContext.classify == 3 && AppContext.cocDwBack.size() == 0)
                    {
                        AppContext.cocDwBack = AppContext.coc;
                        AppContext.cumMap.clear();
                    }
                    //cumMap为空时按在线人数列表重新填充
                    if (AppContext.classify == 2)
                    {
                        // cumMap is only rebuilt when empty, giving one guid/qid map per backed-up
                        // online-count entry; in both branches isfirstload is "0" and the same
                        // shared cumMap list is attached.
                        if (AppContext.cocChatBack != null && AppContext.cumMap.size() == 0)
                        {
                            for (ChatOnlineCountMsgInfo coc : AppContext.cocChatBack)
                            {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("guid", coc.getGuid());
                                map.put("qid", coc.getMaxqid());
                                AppContext.cumMap.add(map);
                            }
                            msg.setIsfirstload("0");
                            msg.setCumMap(AppContext.cumMap);
                        } else
                        {
                            msg.setIsfirstload("0");
                            msg.setCumMap(AppContext.cumMap);
                        }

                    } else if (AppContext.classify == 3)
                    {
                        if (AppContext.cocDwBack != null && AppContext.cumMap.size() == 0)
                        {
                            for (ChatOnlineCountMsgInfo coc : AppContext.cocDwBack)
                            {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("guid", coc.getGuid());
                                map.put("qid", coc.getMaxqid());
                                AppContext.cumMap.add(map);
                            }
                            msg.setIsfirstload("0");
                            msg.setCumMap(AppContext.cumMap);
                        } else
                        {
                            msg.setIsfirstload("0");
                            msg.setCumMap(AppContext.cumMap);
                        }

                    }
                }
                // In room mode the room fields are sent only when a guid was supplied; with guid
                // "" the request carries just the common fields.
                if (GetMsgService.isInChatRoom)
                {
                    if (!guid.equals(""))
                    {
                        msg.setCg(guid);
                        msg.setQi(queueId);
                        msg.setIh(AppContext.isShield);
                    }
                } else
                {

                    msg.setCl("1");
                    msg.setCqv(AppContext.cqv);
                    Log.e("cqv","发送的cqv"+AppContext.cqv);
                    if (AppContext.isChat)
                    {
                        msg.setCoc("1");
                    }
                    // classify 2 sends type "2" with cvMajor; any other value, not only 3, sends
                    // "3" with cvDrawing.
                    if (AppContext.classify == 2)
                    {
                        msg.setCt("2");
                        msg.setCv(AppContext.cvMajor);
                    } else
                    {
                        msg.setCt("3");
                        msg.setCv(AppContext.cvDrawing);
                    }
                }
                msg.setPrivateMaxSid(AppContext.SiMaxSid);

                // Private-message fields are sent only when checkeduid is non-empty; an empty max
                // id is sent as "-100" instead.
                if (!AppContext.checkeduid.isEmpty())
                {
                    if (!AppContext.parivatemsgmaxid.isEmpty())
                    {
                        msg.setParivatemsgmaxid(AppContext.parivatemsgmaxid);

                    } else
                    {
                        msg.setParivatemsgmaxid("-100");

                    }
                    msg.setCheckeduid(AppContext.checkeduid);

                }
                //是否后台发送(0前台，1后台)
                msg.setIimc(SystemUtils.getIsBackground() + "");
                // Serialize, encrypt, then queue on the output thread; the thread does the actual
                // send.
                String msgXmlStr =HeartbeatMsgInfo.writeXmlStr(msg);
                String encryptStr = EncryptUtil.getEncryptMsgString(3,"ZZCHAT0001",msgXmlStr );
                to.setObject(encryptStr);
                out.setMsg(to);



            }
        };
        // A daemon Timer thread does not keep the process alive on its own.
        timer = new Timer(true);

        // Both modes use the server interval as both first delay and period, so the first
        // heartbeat goes out one interval after the restart, not at once.
        if (isInChatRoom)
        {
            this.isInChatRoom = true;
            timer.schedule(task, appContext.getServerIntervel(),
                    appContext.getServerIntervel());
        } else
        {
            this.isInChatRoom = false;
            timer.schedule(task, appContext.getServerIntervel(),
                    appContext.getServerIntervel());
        }

    }

    /*
     * 服务启动时调用的方法
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "onStart 服务启动");


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intervel");
        // The receiver is registered here and unregistered in onDestroy.
        registerReceiver(intervel, intentFilter);

        String flag = intent.getStringExtra("flag");
        // Each of the four known flags is copied into the "serviceStart" broadcast; any other
        // non-null flag still sends the broadcast, but without a flag extra.
        if(flag != null)
        {
            Intent i = new Intent();
            i.setAction("serviceStart");
            if(flag.equals("proxy"))
            {
                i.putExtra("flag","proxy");
            }
            else if(flag.equals("login"))
            {
                i.putExtra("flag","login");
            }
            else if(flag.equals("proxyCon"))
            {
                i.putExtra("flag","proxyCon");
            }
            else if(flag.equals("loginCon"))
            {
                i.putExtra("flag","loginCon");
            }

            sendBroadcast(i);
        }
        //START_NOT_STICKY：服务被系统杀死后不会自动重建
        return START_NOT_STICKY;
    }

    /*
     * 服务销毁时做的事情
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops interval updates before the timer is cancelled, so the receiver does not call
        // startTimer on a service that is being destroyed.
        unregisterReceiver(intervel);
        Log.i(TAG, "onDestroy 服务销毁");
        // Clears the client's started flag and stops heartbeats; nothing further is queued after
        // the task is cancelled.
        client.setIsStart(false);
        if (timer != null)
        {
            timer.cancel();
        }
        if (task != null)
        {
            task.cancel();
        }
    }

    /*
     * 监听广播，当心跳时间间隔要求改变时，重新启动心跳定时器
     */
    private BroadcastReceiver intervel = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // "intervel_server" switches to status mode; "intervel_status" switches to room mode,
            // taking guid from the extra or "" when the extra is absent.
            String flag = intent.getStringExtra("intervel");
            if (flag != null)
            {
                if (flag.equals("intervel_server"))
                {

                    startTimer(false);

                } else if (flag.equals("intervel_status"))
                {
                    if (intent.getStringExtra("guid") != null)
                    {
                        guid = intent.getStringExtra("guid");
                    } else
                    {
                        guid = "";
                    }

                    startTimer(true);

                }
            }
            // Checked whatever the flag is; the local variable shadows the field, hence the
            // qualified assignment. The new id applies from the next timer run, because the task
            // reads the field each time.
            String queueId = intent.getStringExtra("queueId");
            if (queueId != null)
            {
                GetMsgService.this.queueId = queueId;
            }
        }

    };

}
