/*
 * Subclass that passes each framed string to a Callback instead of parsing it, so the socket
 * framing can be exercised without the EventBus.
 */
package com.calnolia.zzchatroom.client;

import java.net.Socket;

public class ClientInputThreadForTest extends ClientInputThread {
    private Callback callback;

    public ClientInputThreadForTest(Socket socket, Callback callback) {
        super(socket);
        this.callback = callback;
    }

    @Override
    public void dealWithReceivedMsg(String receiveStr) {
        callback.onReceiveMsg(receiveStr);
    }

    interface Callback {
        void onReceiveMsg(String receiveStr);
    }
}
