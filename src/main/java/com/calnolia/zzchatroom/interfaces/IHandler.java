/*
 * Receives Android Message objects that its caller passes to handleMessage.
 */
package com.calnolia.zzchatroom.interfaces;

import android.os.Message;

public interface IHandler {
    void handleMessage(Message msg);
}
