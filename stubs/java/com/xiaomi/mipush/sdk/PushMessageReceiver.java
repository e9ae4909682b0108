// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk), written for this project from its callers.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Hands a push Intent to the overridable callbacks. An extra KEY_MESSAGE (MiPushMessage) goes to
 * onNotificationMessageArrived when the action is ACTION_MESSAGE_ARRIVED, else to
 * onNotificationMessageClicked for a notified message and onReceivePassThroughMessage for the
 * others. An extra KEY_COMMAND (MiPushCommandMessage) goes to onReceiveRegisterResult for
 * "register" (a successful one also records its first argument as the registration id) and to
 * onCommandResult for every other command.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_COMMAND = "key_command";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches at once on the calling thread; the SDK's onReceive queues the intent for its
        // own service, which makes these calls.
        Serializable message = intent.getSerializableExtra(KEY_MESSAGE);
        if (message instanceof MiPushMessage) {
            MiPushMessage m = (MiPushMessage) message;
            if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
                onNotificationMessageArrived(context, m);
            } else if (m.isNotified()) {
                onNotificationMessageClicked(context, m);
            } else {
                onReceivePassThroughMessage(context, m);
            }
        }
        Serializable command = intent.getSerializableExtra(KEY_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            MiPushCommandMessage c = (MiPushCommandMessage) command;
            if (MiPushClient.COMMAND_REGISTER.equals(c.getCommand())) {
                if (c.getResultCode() == 0 && !c.getCommandArguments().isEmpty()) {
                    MiPushClient.prefs(context).edit().putString("regId", c.getCommandArguments().get(0)).apply();
                }
                onReceiveRegisterResult(context, c);
            } else {
                onCommandResult(context, c);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
