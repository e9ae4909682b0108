// Stand-in for the Tencent Bugly crash-report SDK, written for this project from its callers:
// the served jar's old bytecode fails verification under Robolectric, and the service is not reachable here.
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    public static void init(Context context, String appId, boolean debug) {
        // Only logs; unlike the SDK, no crash reporting starts.
        Log.i("Bugly", "crash reporting is a stand-in here; app id " + appId);
    }
}
