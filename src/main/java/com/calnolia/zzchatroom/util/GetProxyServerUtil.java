/*
 * Connects the app to a chat server by working through a queue of address entries, each one host
 * mapped to a comma-separated port list. initConnect fills the queue from stored addresses or
 * built-in defaults and puts the last-used host first. getIPToConnectByList then takes the head
 * entry and runs one initConnectRunnable per port on a thread pool. Each runnable records its
 * port's outcome under a lock on this object: the first success installs the client and starts
 * GetMsgService, while an entry whose ports all failed triggers message 6, which moves on to the
 * next entry.
 */
package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.service.GetMsgService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取代理服务器的链接
 *
 */
public class GetProxyServerUtil {

	private ExecutorService executorService;
	public ProxyCallBack proxyCallback;
	/**
	 * Picks the flag extra given to GetMsgService on success: "proxyCon" when true, "proxy" when
	 * false.
	 */
	private boolean isConn = false;
	private Map<String, Integer> isConEndMap;
	private List<Map<String, String>> urls;// 在我的本list中，有多组ip 多个端口 或者 1组ip 多个端口 或者多组ip 一个端口 只要是值不为空 将所有可能 使用list来
											// 添加
											// 第一个放新ip
	private Context mContext;
	/**
	 * 0 shows the failure toasts; any other value keeps them silent.
	 */
	private int createType = 0;

	public GetProxyServerUtil(Context mContext, int createType) {
		AppContext.isGetProxyServerUtil = true;
		this.mContext = mContext;
		this.createType = createType;
	}

	public boolean isConn() {
		return isConn;
	}

	public void setConn(boolean isConn) {
		this.isConn = isConn;
	}

	/**
	 * 初始化链接
	 */
	public void initConnect() {

		// The old pool finishes its pending attempts but takes no new ones; a fresh cached pool
		// can run every port of an entry at once.
		if (executorService != null) {
			executorService.shutdown();
		}
		executorService = Executors.newCachedThreadPool();
		isConnect = false;
		onlyInOne_sing = false;
		onlyInOne_all = false;
		if (urls != null) {
			urls = null;
		}
		urls = Collections.synchronizedList(new LinkedList<Map<String, String>>());
		SharePreferenceUtil ipUtil = new SharePreferenceUtil(mContext, "ipPort");
		SharePreferenceUtil serverUtil = new SharePreferenceUtil(mContext, "serverAddress");

		// Each stored key is a host and its value a port list; each pair becomes its own one-entry
		// map in the queue.
		Map<String, ?> map = serverUtil.getUrls();
		if (map != null && map.size() > 0) {
			Iterator<?> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ?> entry = (Map.Entry<String, ?>) iterator.next();
				Map<String, String> url = new HashMap<String, String>();
				url.put(entry.getKey(), (String) entry.getValue());
				addUrl(url);
			}

		} else {
			Map<String, String> url = new HashMap<String, String>();
			url.put("chat.example", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
			addUrl(url);
			Map<String, String> url2 = new HashMap<String, String>();
			url2.put("203.0.113.10", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
			addUrl(url2);
			Map<String, String> url3 = new HashMap<String, String>();
			url3.put("203.0.113.11", "61101,61102,61103,61104,61105,61106,61107,61108,61109");
			addUrl(url3);

		}
		/* 再重新获取一次最新的IP */
		String ip = ipUtil.getIp();
		String port = ipUtil.getPort();
		// With no remembered ip or port, the host falls back to chat.example and the port list to
		// that host's queue entry; if no entry has that host, port keeps the value read above.
		if (ip == null || ip.isEmpty() || port == null || port.isEmpty()) {
			ip = "chat.example";
			for (Map<String, String> m : urls) {
				Iterator<?> iterator = m.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
					if ("chat.example".equals(entry.getKey())) {
						port = entry.getValue();
					}
				}
			}
		}

		/* 给去除重复的IP 插入到list的第一个位置 */
		Iterator<Map<String, String>> it = urls.iterator();
		while (it.hasNext()) {
			Map<String, String> m = it.next();
			Iterator<?> iterator = m.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				if (ip.equals(entry.getKey())) {
					it.remove();
				}
			}
		}
		Map<String, String> newIP = new HashMap<String, String>();
		newIP.put(ip, port);
		if (port != null) {
			urls.add(0, newIP);
		}

		getIPToConnectByList();
	}

	/*
	 * 取出下一个地址，并行连接它的所有端口
	 */
	private void getIPToConnectByList() {
		if (isConEndMap != null) {
			isConEndMap = null;
		}
		// A fresh status map per entry, keyed by port: 0 means the attempt is pending, 1 that it
		// connected, 2 that it failed.
		isConEndMap = new HashMap<String, Integer>();

		Map<String, String> abc = getUrl();
		if (abc != null && !abc.isEmpty()) {
			Iterator<?> iter = abc.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				String ip = entry.getKey();
				String[] port = entry.getValue().split(",");
				for (int i = 0; i < port.length; i++) {

					// All ports are marked 0 before any task is submitted, so an attempt that
					// finishes early cannot find the map free of 0s while other ports are still
					// unregistered.
					isConEndMap.put(port[i], 0);

				}
				for (int i = 0; i < port.length; i++) {
					executorService.execute(new initConnectRunnable(ip, port[i]));
				}
			}
		} else {
			// Queue exhausted: onlyInOne_all limits the failure toast, callback and flag clearing
			// to once per initConnect.
			if (!onlyInOne_all) {
				onlyInOne_all = true;
				if (createType == 0) {
					Toast.makeText(mContext, "服务器连接失败！", Toast.LENGTH_SHORT).show();
				}
				if (this.proxyCallback != null) {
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
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * next entry is started on that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 6:// 所有连接尝试结束
				if (!onlyInOne_sing) {
					onlyInOne_sing = true;
					if (createType == 0) {
						Toast.makeText(mContext, "连接失败！正在尝试连接其他服务器...", Toast.LENGTH_SHORT).show();
					}
				}
				getIPToConnectByList();
				break;
			default:
				break;
			}
		}
	};

	private boolean onlyInOne_sing = false;
	private boolean onlyInOne_all = false;

	private boolean isConnect = false;

	/**
	 * 连接线程
	 *
	 */
	class initConnectRunnable implements Runnable {
		private String ip;
		private String port;

		public initConnectRunnable(String ip, String port) {
			super();
			this.ip = ip;
			this.port = port;
		}

		@Override
		public void run() {
			Log.e("正在连接", ip + ":" + port + " 正在连接 ");
			Client client = new Client();
			client.setIp(ip);
			client.setPort(Integer.parseInt(port));
			// start() runs outside the lock, so attempts on different ports do not wait for one
			// another; only the bookkeeping below is serialized.
			boolean isStart = client.start();

			synchronized (GetProxyServerUtil.this) {
			if (isStart) {

				Iterator<?> iter = isConEndMap.entrySet().iterator();
				while (iter.hasNext()) {// 遍历map
					Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
					String keymap = entry.getKey();
					if (port.equals(keymap)) {
						entry.setValue(1);
					}
				}
				Log.e("连接成功", ip + ":" + port + " 连接成功 ");
				// Several ports can succeed at once; only the first one to get here becomes the
				// app's client and starts the service; later ones are stopped.
				if (!isConnect) {
					Log.e("连接", "========" + ip + ":" + port + " 现已连接 =======");
					isConnect = true;
					AppContext.appContext.setClient(client);
					Intent service = new Intent(mContext, GetMsgService.class);
					if (isConn) {
						service.putExtra("flag", "proxyCon");
					} else {
						service.putExtra("flag", "proxy");
					}

					mContext.startService(service);
					AppContext.service = service;
					if (AppContext.disStart) {
						AppContext.disStart = false;
						AppContext.systemTime = 0;
					}
					if (AppContext.isGetProxyServerUtil) {
						AppContext.isGetProxyServerUtil = false;
					}

				} else {
					client.stop();
				}

			} else {
				Iterator<?> iter = isConEndMap.entrySet().iterator();
				while (iter.hasNext()) {// 遍历map
					Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
					String keymap = entry.getKey();
					if (port.equals(keymap)) {
						entry.setValue(2);
					}
				}

			}

			try { // 以上端口都已尝试结束
				// The status update and this check share one lock, so only the attempt that clears
				// the last 0 sends message 6. Example with three ports: failures give 2,0,0 then
				// 2,2,0 with no message, and the third makes 2,2,2 and moves on; after any success
				// isConnect blocks the message.
				if (!isConnect && !isConEndMap.containsValue(0)) {
					// 连接不成功更换IP到下个IP
					Message msg = Message.obtain();
					msg.what = 6;
					mHandler.sendMessage(msg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			}

		}
	};

	public void setCallbackFrom(ProxyCallBack proxyCallback) {
		this.proxyCallback = proxyCallback;
	}

	public interface ProxyCallBack {
		public abstract void callBack();
	}

	/**
	 * Entries join the tail, behind anything still queued; the call is ignored before initConnect
	 * has built the list or when url is null.
	 */
	public void addUrl(Map<String, String> url) {
		if (urls != null && url != null) {
			urls.add(url);
		}

	}

	public Map<String, String> getUrl() {
		Map<String, String> url = null;
		if (urls != null && !urls.isEmpty()) {
			url = urls.remove(0);
		}
		return url;
	}
}
