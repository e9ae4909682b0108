/*
 * Joins the hyphen-separated groups of a random UUID into one 32-character hex string and logs it.
 */
package com.calnolia.zzchatroom.util;

import android.util.Log;

import java.util.UUID;

/**
 * 产生一个32位的伪随机字符串（去掉连字符的UUID）
 */
public class RandomOnlyStr {

    public static String getRandomOnlyStr() {
        String R36 = "";
        // A UUID's text is 8-4-4-4-12 hex digits, so dropping the hyphens leaves 32.
        String[] UUIDStr = UUID.randomUUID().toString().split("-");
        for (String str : UUIDStr) {
            R36 += str;
        }
        Log.i("随机36位pageid", R36);
        return R36;
    }

}
