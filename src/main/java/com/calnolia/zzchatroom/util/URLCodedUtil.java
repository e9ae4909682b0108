/*
 * Wraps URLEncoder and URLDecoder with the UTF-8 charset and returns an empty string instead of
 * failing, logging the input under the method's name as tag.
 */
package com.calnolia.zzchatroom.util;

import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLCodedUtil {

    public static String toURLEncoded(String paramString) {
        // Null and empty input log an error and return "", the same result a conversion failure
        // gives.
        if (paramString == null || paramString.equals("")) {
            Log.e("toURLEncoded", "toURLEncoded error:" + paramString);
            return "";
        }

        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception localException) {
            Log.e("toURLEncoded", "toURLEncoded error:" + paramString,
                    localException);
        }

        return "";
    }

    public static String toURLDecoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            Log.e("toURLDecoded", "toURLDecoded error:" + paramString);
            return "";
        }

        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            // Decoding turns '+' into a space and %XX escapes into UTF-8 text; a malformed escape
            // throws and ends in "".
            str = URLDecoder.decode(str, "UTF-8");
            return str;
        } catch (Exception localException) {
            Log.e("toURLDecoded", "toURLDecoded error:" + paramString,
                    localException);
        }

        return "";
    }

}
