// Stand-in for the Tencent Bugly crash-report SDK, written for this project from its callers.
package com.tencent.bugly.crashreport;

public class CrashReport {
    private static String userId;

    public static void setUserId(String id) {
        // Kept only; no report carries it.
        userId = id;
    }
}
