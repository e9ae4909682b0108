/*
 * Resolves a friend's remark name from the local FriendBean table by uid, returning null for a
 * null or empty uid, no matching row, or a database error.
 */
package com.calnolia.zzchatroom.util;

import android.support.annotation.Nullable;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.FriendBean;

public class DbUtil {
    /**
     * 根据好友id获取备注名
     * @param uid
     * @return
     */
    @Nullable
    public static String getFriendNameBySid(String uid) {
        if (uid != null && !uid.isEmpty()) {
            try {
                // findFirst yields at most one row, so duplicate uids resolve to whichever row the
                // query returns first.
                FriendBean fb=AppContext.myDbUtils.findFirst(Selector.from(FriendBean.class).where("uid", "=", uid));
                if (fb!=null){
                    return fb.getUsername();
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
