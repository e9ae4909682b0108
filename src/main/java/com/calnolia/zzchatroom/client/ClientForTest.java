/*
 * Probes one server by opening a socket with a two-second connect timeout, sending the message's
 * String payload and waiting for a reply that lists proxy addresses. Results from the reader
 * thread and a three-second timeout both arrive as handler messages. The handler closes the
 * reader, socket and stream before it calls back: message 0 calls onSuccess, and message 1 calls
 * onFail unless a valid reply was already seen.
 */
package com.calnolia.zzchatroom.client;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.calnolia.zzchatroom.bean.ResponProxy;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientForTest {
    private String ip;
    private int port;
    private TranObject msg;
    private boolean hasReceivedMsg = false;
    private OutputStream outputStream;
    private Socket socket;
    private ClientInputThreadForTest clientInputThread;
    private Callback callback;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (clientInputThread != null){
                clientInputThread.stop();
            }
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            switch (msg.what) {
                case 0:
                    callback.onSuccess();
                    break;
                case 1:
                    // The delayed timeout still arrives after a success, and this flag keeps it
                    // from reporting failure then.
                    if (!hasReceivedMsg) {
                        callback.onFail();
                    }
                    break;
            }
        }
    };

    public ClientForTest(String ip, int port, TranObject msg, Callback callback) {
        this.ip = ip;
        this.port = port;
        this.msg = msg;
        this.callback = callback;
        // Connecting starts at once on a new thread; callers make no separate start call.
        start();
    }

    private void start() {
        new Thread() {
            @Override
            public void run() {
                socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, port), 2000);
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true); // 保持链接
                    if (socket.isConnected()) {
                        if(!socket.isClosed()) {
                            clientInputThread = new ClientInputThreadForTest(socket, new ClientInputThreadForTest.Callback() {
                                @Override
                                public void onReceiveMsg(String msg) {
                                    // Reply fields sit at fixed character positions: characters 26
                                    // to 33 hold the decimal type, the body starts at 76 and the
                                    // last 6 characters are left out. Replies of any other type
                                    // are ignored, leaving the timeout to report failure.
                                    String typeStr = msg.substring(26, 34);
                                    if (Integer.parseInt(typeStr) == 6) {//类型为6时解析返回的代理地址
                                        String msgStr = msg.substring(76, msg.length() - 6);

                                        InputStream inputStream = new ByteArrayInputStream(msgStr.getBytes());//将字符串转换为输入字节流
                                        ResponProxy proxy = ResponProxy.parseXml(inputStream);//XML解析返回IP+端口
                                        if (null != proxy) {
                                            // Success needs at least one IP and port entry in the
                                            // parsed reply.
                                            if (proxy.getIpPortInfos().size() > 0) {
                                                hasReceivedMsg = true;
                                                handler.sendEmptyMessage(0);
                                            } else {
                                                handler.sendEmptyMessage(1);
                                                LogUtil.e(ip + ":" + port + "返回异常");
                                            }
                                        } else {
                                            handler.sendEmptyMessage(1);
                                            LogUtil.e(ip + ":" + port + "返回异常");
                                        }
                                    }
                                }
                            });
                            clientInputThread.start();
                            // The timeout is set before writing, so a stalled write or a silent
                            // server still ends in onFail after 3 seconds.
                            handler.sendEmptyMessageDelayed(1, 3000);
                            outputStream = socket.getOutputStream();
                            // The payload must be a String; any other object throws, and the catch
                            // below reports failure.
                            outputStream.write(((String)(msg.getObject())).getBytes());
                            outputStream.flush();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                        LogUtil.e(ip + ":" + port + "连接失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                    LogUtil.e(ip + ":" + port + "连接异常");
                }
            }
        }.start();
    }

    public interface Callback {
        void onSuccess();
        void onFail();
    }
}
