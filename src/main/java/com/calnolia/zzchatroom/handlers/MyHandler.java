package com.calnolia.zzchatroom.handlers;

import android.os.Handler;
import android.os.Message;

import com.calnolia.zzchatroom.interfaces.IHandler;

/**
 * Main-thread Handler that passes every message on to an IHandler.
 */
public class MyHandler extends Handler {
    /**
     * May be null; messages are then dropped.
     */
    private final IHandler mHandler;

    /**
     * Bound to the looper of the thread that creates it, so it must be created on the main thread.
     */
    public MyHandler(IHandler handler) {
        mHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mHandler != null) {
            mHandler.handleMessage(msg);
        }
    }
}
