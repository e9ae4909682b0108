/*
 * Click callback for a question dialog, handed the Dialog that was clicked.
 */
package com.calnolia.zzchatroom.interfaces;

import android.app.Dialog;

/**
 * @Description 提问弹窗回调
 */
public interface IQuestionDialogCallBack {
    void onClick(Dialog dialog);
}
