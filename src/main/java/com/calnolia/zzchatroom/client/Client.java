/*
 * Builds an ordered list of server hosts, each paired with a comma-separated port list, from saved
 * preferences and built-in defaults. It then tries every port of one host at once on a cached
 * thread pool. Each attempt records its outcome in a per-host status map. The first successful
 * socket becomes the single active connection and starts HeartbeatMsgService. A host whose ports
 * all fail posts message 6 to the handler, which moves on to the next host, and when no hosts
 * remain the failure toast and ProxyCallBack fire once; until a port succeeds, sendMsg does
 * nothing and the getters return "0" and 0.
 */
package com.calnolia.zzchatroom.client;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.LoginSettingInfo;
import com.calnolia.zzchatroom.handlers.MyHandler;
import com.calnolia.zzchatroom.interfaces.IHandler;
import com.calnolia.zzchatroom.service.HeartbeatMsgService;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Client {
    /**
     * Values for createType; only LOGIN_CONNECT makes the server-switch and failure toasts appear.
     */
    public static final int LOGIN_CONNECT = 0;
    public static final int OFF_LINE_CONNECT = 1;
    private List<SocketConnect> connects;
    private MyHandler mHandler;
    private ExecutorService executorService;
    /**
     * Set to true by the first successful attempt while holding the Client lock; only initConnect
     * sets it back to false.
     */
    private boolean isConnect = false;
    private ProxyCallBack proxyCallback;
    private List<Map<String, String>> urls;
    private Context mContext;
    private boolean onlyInOne_sing = false;  //切换服务器提示只显示一次
    private boolean onlyInOne_all = false;   //所有地址连接失败的处理只执行一次
    /**
     * Maps a port of the current host to its status: 0 waiting, 1 connected, 2 failed. A new map
     * is made for each host round, and each task keeps the map of its own round.
     */
    private Map<String, Integer> isConEndMap = new HashMap<>();
    /**
     * Chooses the heartbeat service flag, "proxyCon" when true and "proxy" otherwise.
     */
    private boolean isReconnect = false;
    private int createType;

    public Client(Context context, ProxyCallBack proxyCallback) {
        connects = new ArrayList<>();
        mHandler = new MyHandler(new IHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted by a connect task once every port of the current host has failed, so
                    // the next host's round is started from the handler's thread.
                    case 6:
                        if (!onlyInOne_sing) {
                            onlyInOne_sing = true;
                            if (createType == LOGIN_CONNECT) {
                                Toast.makeText(mContext, "切换服务器...", Toast.LENGTH_SHORT).show();
                            }
                        }
                        getIPToConnectByList();
                        break;
                    default:
                        break;
                }
            }
        });
        mContext = context;
        this.proxyCallback = proxyCallback;
    }

    /**
     * 初始化连接
     *
     */
    public void initConnect(int createType) {
        // Resets the state for a fresh attempt and shuts down the old pool before replacing it;
        // tasks already running there are not interrupted. The hosts are then tried in this order:
        // the saved ip first, followed by the stored or built-in hosts.
        this.createType = createType;
        if (executorService != null) {
            executorService.shutdown();
        }
        executorService = Executors.newCachedThreadPool();
        isConnect = false;
        onlyInOne_sing = false;
        onlyInOne_all = false;
        urls = null;
        urls = Collections.synchronizedList(new LinkedList<Map<String, String>>());

        SharePreferenceUtil serverUtil = new SharePreferenceUtil(mContext, "serverAddress");
        Map<String, ?> map = serverUtil.getUrls();
        // Each stored value is a JSON LoginSettingInfo and becomes one host-to-ports entry.
        if (map != null && map.size() > 0) {
            LogUtil.d("本地服务器地址数:" + map.size());
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Map<String, String> url = new HashMap<>();
                try {
                    LoginSettingInfo info = JSON.parseObject(entry.getValue().toString(), LoginSettingInfo.class);
                    url.put(info.getHost(), info.getPorts());
                    addUrl(url);
                } catch (JSONException e) {
                    LogUtil.e("1.4版服务器地址存储不兼容");
                    url = null;
                    url = new HashMap<>();
                    url.put("chat.server.example", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
                    addUrl(url);

                    url = null;
                    url = new HashMap<>();
                    url.put("203.0.113.10", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
                    addUrl(url);

                    url = null;
                    url = new HashMap<>();
                    url.put("203.0.113.11", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
                    addUrl(url);
                    break;
                }
            }
        } else {
            // With nothing stored, the built-in hosts are used in this order.
            Map<String, String> url = new HashMap<>();
            url.put("chat.server.example", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
            addUrl(url);

            url = null;
            url = new HashMap<>();
            url.put("203.0.113.10", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
            addUrl(url);

            url = null;
            url = new HashMap<>();
            url.put("203.0.113.11", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
            addUrl(url);
        }
        SharePreferenceUtil ipUtil = new SharePreferenceUtil(mContext, "ipPort");
        String ip = ipUtil.getIp();
        String port = ipUtil.getPort();
        // When the saved server id equals "9999", ignoring case, the list holds only the saved ip
        // and port, so if they fail the all-failed path runs next.
        if (ipUtil.getServerZid().equalsIgnoreCase("9999")){
            urls.clear();
             Map<String, String> oneUrl = new HashMap<>();
             oneUrl.put(ip, port);
             urls.add(oneUrl);
        }else {
            // A missing ip or port falls back to the first built-in host with its full port list.
            if (ip == null || ip.isEmpty() || port == null || port.isEmpty()) {
                ip = "chat.server.example";
                port = "61101,61102,61103,61104,61105,61106,61107,61108,61109";
            }
            // Removes each list entry whose host equals the chosen ip so it is not tried twice;
            // the chosen pair is then put at index 0 to be tried first.
            Iterator<Map<String, String>> iterator = urls.iterator();
            while (iterator.hasNext()) {
                for (Map.Entry<String, String> entry : iterator.next().entrySet()) {
                    if (ip.equals(entry.getKey())) {
                        iterator.remove();
                    }
                }
            }
            Map<String, String> url = new HashMap<>();
            url.put(ip, port);
            urls.add(0, url);
        }

        getIPToConnectByList();
    }

    /**
     * 获取Ports和IP连接
     *
     */
    private void getIPToConnectByList() {
        // For example, ports "61101,61102" give {61101=0, 61102=0} and two tasks that connect in
        // parallel; a port listed twice shares one status entry.
        isConEndMap = new HashMap<>();
        Map<String, String> map = getNextUrl();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String ip = entry.getKey();
                String[] ports = entry.getValue().split(",");
                for (String port : ports) {
                    isConEndMap.put(port, 0);
                }
                LogUtil.d("遍历连接端口,端口数量：" + ports.length);
                for (String port : ports) {
                    // After the pool is shut down the round starts no tasks, so no message 6 can
                    // come from it.
                    if (!executorService.isShutdown()) {
                        executorService.execute(new initConnectRunnable(ip, port));
                    }
                }
            }
        } else {
            // The host list is used up; the flag keeps this handling to once per initConnect.
            if (!onlyInOne_all) {
                onlyInOne_all = true;
                if (createType == LOGIN_CONNECT) {
                    Toast.makeText(mContext, "服务器连接失败！", Toast.LENGTH_SHORT).show();
                }
                if (proxyCallback != null) {
                    proxyCallback.callBack();
                }
                if (AppContext.disStart) {
                    AppContext.disStart = false;
                }
                if (AppContext.isGetProxyServerUtil) {
                    AppContext.isGetProxyServerUtil = false;
                }
            }
        }
    }

    /**
     * Keeps exactly one active connection, at index 0, which sendMsg and the getters read.
     */
    public void setConnect(SocketConnect socketConnect) {
        this.connects.clear();
        this.connects.add(0, socketConnect);
    }

    /**
     * Blocks the calling thread and returns null when SocketConnect.startConnect reports failure.
     */
    @Nullable
    public SocketConnect startConnect(String ip, int port) {
        SocketConnect socketConnect = new SocketConnect(ip, port);
        if (socketConnect.startConnect(ip, port)) {
            return socketConnect;
        } else {
            return null;
        }
    }

    /**
     * The message is dropped when no connection has been set.
     */
    public void sendMsg(TranObject msg) {
        if (connects.size() > 0) {
            connects.get(0).sendMsg(msg);
        }
    }

    /**
     * Stops every held connection but leaves the list and isConnect as they are, so the getters
     * still report the stopped one.
     */
    public void stop() {
        for (SocketConnect socketConnect : connects) {
            socketConnect.stop();
        }
    }

    public String getServiceIp() {
        return connects.size() > 0 ? connects.get(0).getIp() : "0";
    }

    public int getServicePort() {
        return connects.size() > 0 ? connects.get(0).getPort() : 0;
    }

    public void setReconnect(boolean isConn) {
        isReconnect = isConn;
    }

    public boolean isConnect() {
        return isConnect;
    }

    private void addUrl(Map<String, String> url) {
        if (urls != null && url != null) {
            urls.add(url);
        }
    }

    /**
     * Removes and returns the head, so each host is tried at most once per initConnect.
     */
    @Nullable
    private Map<String, String> getNextUrl() {
        if (urls != null && !urls.isEmpty()) {
            return urls.remove(0);
        } else {
            return null;
        }

    }

    /**
     * One connection attempt to a single ip and port, run on the pool.
     */
    class initConnectRunnable implements Runnable {

        private String ip;
        private String port;
        private Map<String, Integer> conEndMap;

        initConnectRunnable(String ip, String port) {
            this.ip = ip;
            this.port = port;
            // Captures this round's map when the task is made, so a later round that replaces
            // isConEndMap does not change where this task writes its result.
            this.conEndMap = isConEndMap;
        }

        @Override
        public void run() {
            LogUtil.d(ip + ":" + port + " 正在连接 ");
            try {
                SocketConnect socketConnect = startConnect(ip, Integer.parseInt(port));
                if (socketConnect != null) {
                    synchronized (conEndMap) {
                        for (Map.Entry<String, Integer> entry : conEndMap.entrySet()) {
                            if (port.equals(entry.getKey())) {
                                entry.setValue(1);
                            }
                        }
                    }
                    LogUtil.i(ip + ":" + port + " 连接成功 ");
                    // Several ports can succeed at once; only the first to see isConnect false
                    // becomes the active connection and starts the heartbeat service. Later
                    // successes are stopped here.
                    boolean first;
                    synchronized (Client.this) {
                        first = !isConnect;
                        isConnect = true;
                    }
                    if (first) {
                        LogUtil.i("========" + ip + ":" + port + " 现已连接 =======");
                        setConnect(socketConnect);

                        Intent serviceIntent = new Intent(mContext, HeartbeatMsgService.class);
                        // Tells the heartbeat service whether this connection comes from a
                        // reconnect.
                        if (isReconnect) {
                            serviceIntent.putExtra("flag", "proxyCon");
                        } else {
                            serviceIntent.putExtra("flag", "proxy");
                        }
                        mContext.startService(serviceIntent);
                        if (AppContext.disStart) {
                            AppContext.disStart = false;
                            AppContext.systemTime = 0;
                        }
                        if (AppContext.isGetProxyServerUtil) {
                            AppContext.isGetProxyServerUtil = false;
                        }
                    } else {
                        socketConnect.stop();
                    }
                } else {
                    synchronized (conEndMap) {
                        for (Map.Entry<String, Integer> entry : conEndMap.entrySet()) {
                            if (port.equals(entry.getKey())) {
                                entry.setValue(2);
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // A port that is not a number counts as failed, the same as a refused connection.
                synchronized (conEndMap) {
                    for (Map.Entry<String, Integer> entry : conEndMap.entrySet()) {
                        if (port.equals(entry.getKey())) {
                            entry.setValue(2);
                        }
                    }
                }
            }
            // The round is over once no port is waiting or connected and no connection exists. The
            // first task to see that clears the map, so later tasks find it empty and only one
            // message 6 is sent; for example {61101=2, 61102=2} is cleared and sends 6.
            synchronized (conEndMap) {
                if (!isConnect && !conEndMap.isEmpty() && !conEndMap.containsValue(0)
                        && !conEndMap.containsValue(1)) {
                    conEndMap.clear();
                    mHandler.sendEmptyMessage(6);
                }
            }
        }
    }

    /**
     * Called once per initConnect, when every host has failed.
     */
    public interface ProxyCallBack {
        void callBack();
    }

}
