/*
 * Owns one server connection. startConnect opens a TCP socket with a two-second timeout and starts
 * a ClientInputThread and a ClientOutputThread on it. sendMsg queues onto the output side, and
 * stop clears the run flags of both sides.
 */
package com.calnolia.zzchatroom.client;

import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnect {
    private ClientInputThread inputThread;
    private ClientOutputThread outputThread;
    private String ip;
    private int port;

    SocketConnect(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

	boolean startConnect(String ip, int port) {
        boolean result = true;
		try {
            // ip and port are updated before connecting, so getIp and getPort report the last
            // attempted address even when the attempt fails.
            this.ip = ip;
            this.port = port;
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 2000);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
			if (socket.isConnected()) {
				// 开启接收和发送消息线程
                inputThread = new ClientInputThread(socket);
                inputThread.start();
                outputThread = new ClientOutputThread(socket);
                outputThread.start();
			} else {
				result = false;
			}
		} catch (SocketTimeoutException s) {
            LogUtil.d(ip + ":" + port + "---timeout");
            result = false;
        } catch (IOException e) {
			e.printStackTrace();
            result = false;
		}
        return result;
	}
	
	void sendMsg(TranObject msg) {
        // Messages sent before a successful startConnect are dropped, because outputThread is
        // still null.
        if (msg!= null && outputThread != null)
        	outputThread.add(msg);
    }

	void stop() {
        if (outputThread != null)
            outputThread.stop();
        if (inputThread != null)
            inputThread.stop();
    }

    String getIp() {
        return ip;
    }

    int getPort() {
        return port;
    }
}
