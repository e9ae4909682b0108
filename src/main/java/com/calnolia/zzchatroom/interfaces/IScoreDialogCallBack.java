/*
 * Click callback for a score dialog, handed the Dialog that was clicked.
 */
package com.calnolia.zzchatroom.interfaces;

import android.app.Dialog;

/**
 * @Description 评分弹窗回调
 */
public interface IScoreDialogCallBack {
    void onClick(Dialog dialog);
}
