// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk), written for this project from its callers.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Local stand-in for the push client: it talks to no server. registerPush records the app id
 * and key, setAlias/unsetAlias keep the alias set, and getRegId returns the registration id
 * recorded when a successful "register" result reached a PushMessageReceiver (null before).
 * Everything is kept in the "mipush" shared preferences. As the SDK does, each of these commands
 * answers with its result (code 0) broadcast to the app's receiver (action RECEIVE_MESSAGE).
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private MiPushClient() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        prefs(context).edit().putString("appId", appId).putString("appKey", appKey).apply();
        String regId = getRegId(context);
        // When none is stored, a new id is made on the device rather than issued by a push server.
        result(context, COMMAND_REGISTER, regId != null ? regId : "reg-" + Long.toHexString(System.nanoTime()));
    }

    private static void result(Context context, String command, String argument) {
        MiPushCommandMessage m = new MiPushCommandMessage();
        m.setCommand(command);
        m.setCommandArguments(Collections.singletonList(argument));
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.KEY_COMMAND, m));
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void setAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(prefs(context).getStringSet("aliases", new HashSet<String>()));
        aliases.add(alias);
        prefs(context).edit().putStringSet("aliases", aliases).apply();
        result(context, "set-alias", alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(prefs(context).getStringSet("aliases", new HashSet<String>()));
        aliases.remove(alias);
        prefs(context).edit().putStringSet("aliases", aliases).apply();
        result(context, "unset-alias", alias);
    }
}
