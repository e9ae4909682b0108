/*
 * Queues outgoing messages and writes them to the shared socket from a pool thread. It reconnects
 * when the socket is down, when a write fails, or when nothing has arrived for three heartbeat
 * intervals plus three seconds. add() enqueues a message, and ConnRunnable pops one message per 10
 * ms pass and writes its string bytes. A reconnect goes through handle(), which starts a fresh
 * ConnRunnable while the current one returns.
 */
package com.calnolia.zzchatroom.client;

import android.os.Looper;
import android.util.Log;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.LogUtil;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientOutputThread {
	/**
	 * Send queue; any thread may add to it while ConnRunnable removes from the front.
	 */
	private List<TranObject> msgSend = 
			Collections.synchronizedList(new LinkedList<TranObject>());
	private OutputStream os;
	private Socket socket;
	private ExecutorService executorService;
	/**
	 * Checked once per pass; stop() ends the loop after the current pass.
	 */
	private boolean isStart = true;
	
	public ClientOutputThread(Socket socket) {
		this.socket = socket;
		executorService = Executors.newCachedThreadPool();
	}
	
	public void start() {
		if (!executorService.isShutdown())
			executorService.execute(new ConnRunnable());
	}
	
	public void stop() {
		this.isStart = false;
	}
	
	public void add(TranObject msg) {
		if (msg != null)
			msgSend.add(msg);
	}
	
	private TranObject peek() {
		return !isEmpty() ? msgSend.get(0) : null;
	}
	
	private TranObject pop() {
		return !isEmpty() ? msgSend.remove(0) : null;
	}
	
	private boolean isEmpty() {
		return msgSend.isEmpty();
	}
	
	class ConnRunnable implements Runnable {
		@Override
		public void run() {
			long s;
			int i;
			while (isStart) {
				// The socket-down branch acts only when the user is logged in and no dialog is
				// shown; otherwise the loop keeps checking.
				if (socket == null || socket.isClosed() || !socket.isConnected()) {
					if (!AppContext.dialogIsShow && AppContext.isLoginSucceed) {
						
						handle();
						return;
					}
				} else {
					try {
                        Thread.sleep(10);
						os = socket.getOutputStream();
						TranObject msg = pop();
						if (msg != null) {
                            LogUtil.v("发送的原消息:" + msg.getObject());
                            // Whole seconds since the last received message, measured from
                            // AppContext.systemTime, which ClientInputThread sets.
                            s = (System.currentTimeMillis()/1000) - (AppContext.systemTime/1000);
                            if (AppContext.systemTime != 0)
								LogUtil.i("距离上一次接受到的消息时间已经过了" + s + "秒");
							// Example: a 10000 ms heartbeat gives i = 10*3+3 = 33, so more than 33
							// silent seconds starts a reconnect; an interval under one second
							// gives i = 3, which the i > 3 test skips.
							i = (AppContext.appContext.getServerIntervel()/1000)*3 + 3;
                            LogUtil.d("服务器心跳时间" + AppContext.appContext.getServerIntervel()/1000
                                    + "秒,断线重连时间间隔 " + i + "秒");
							// A silent connection triggers only one reconnect because disStart
							// stays set; the popped message is put back at the front of the queue
							// before handle(), and this runnable ends, so the runnable that
							// handle() starts sends it.
							if (AppContext.systemTime != 0 && i > 3 && s > i && !AppContext.disStart) {
								AppContext.disStart = true;
								msgSend.add(0, msg);
								if (!AppContext.dialogIsShow && AppContext.isLoginSucceed) {
									handle();
									return;
								}
								continue;
							}
							// The object is cast to String; a failure here or in the write falls
							// into the catch below and may start a reconnect.
							os.write(((String) msg.getObject()).getBytes());
							os.flush();
						}
					} catch (Exception e) {
						Log.e("发送异常", "发送消息线程出现异常");
						e.printStackTrace();
						if (!AppContext.dialogIsShow && AppContext.isLoginSucceed) {
							handle();
							return;
						}
					}
				}
			}
		}
	}
	
	//断线重连: the reconnect runs on a new runnable, and the looper is quit once the messages
	// already due on it are handled, so this pool thread is given back.
	private void handle() {

		try {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			initConnect();
			Log.e("断线重连IsAgainConnect", "断线重连");
			start();
		} catch (Exception e) {
			Log.e("断线重连IsAgainConnect", "与服务器断开连接!");
			start();
		}
		Looper.myLooper().quitSafely();
	    Looper.loop();
	}
	
	/**
	 * Does nothing while AppContext.isGetProxyServerUtil is set; otherwise it marks the client as
	 * reconnecting and asks it to connect again.
	 */
	private void initConnect() {
		if (!AppContext.isGetProxyServerUtil) {
			AppContext.sClient.setReconnect(true);
			AppContext.sClient.initConnect(1);
		}
	}
}
