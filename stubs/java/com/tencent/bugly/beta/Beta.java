// Stand-in for the Tencent Bugly upgrade (Tinker hot-fix) SDK, written for this project from its callers.
package com.tencent.bugly.beta;

public class Beta {
    /**
     * Does nothing, where the SDK installs Tinker.
     */
    public static void installTinker() {
    }
}
