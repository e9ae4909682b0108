/*
 * Shows the friend-management dialogs for deleting, renaming, and moving or adding a friend to a
 * group. None of them changes data directly: after checking the network, each posts an event
 * object on the default EventBus, where subscribers do the work. Each then calls the caller's
 * LoadingCallback so it can show progress. If the network is down, a toast is shown and the dialog
 * stays open so the user can retry.
 */
package com.calnolia.zzchatroom.util;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;
import com.calnolia.zzchatroom.view.CustomDia;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendControlUtil {


    /**
     * Rename request; name is the trimmed, emoji-filtered remark, or an empty string when the
     * input was blank.
     */
    public static class RENAMEEVENT{

        public String name;
        public FriendBean friendBean;

        public RENAMEEVENT(String name, FriendBean friendBean) {
            this.name = name;
            this.friendBean = friendBean;
        }
    }
    /**
     * Delete request naming the friend and the group sid passed into showDeleteFriendDia.
     */
    public static class DELETEFRIENDEVENT{

        public String groupSid;
        public FriendBean friendBean;

        public DELETEFRIENDEVENT(String groupSid, FriendBean friendBean) {
            this.groupSid = groupSid;
            this.friendBean = friendBean;
        }
    }

    /**
     * moveFriend is true for a move and false for an add; groupSid is the chosen group's sid.
     */
    public static class MOVEGROUPEVENT{
        public boolean moveFriend;
        public String groupSid;
        public FriendBean friendBean;

        public MOVEGROUPEVENT(boolean moveFriend, String groupSid, FriendBean friendBean) {
            this.moveFriend = moveFriend;
            this.groupSid = groupSid;
            this.friendBean = friendBean;
        }
    }

    /**
     * Result notice with a success flag and a message text.
     */
    public static class ActionDoneEvent{
        public boolean isSuccess;
        public String msg;

        public ActionDoneEvent(boolean  isSuccess, String msg) {
            this.isSuccess = isSuccess;
            this.msg = msg;
        }
    }


    /**
     * Called right after each event is posted.
     */
    public  interface  LoadingCallback{
        void onLoading();
    }

    /**
     * 删除好友的对话框
     *
     * @param context
     * @param friend
     */
    public static void showDeleteFriendDia(final Context context, final String groupSid, final FriendBean friend, final LoadingCallback loadingCallback) {
        new CustomDia(context, CustomDia.DiaType.NORMAL)
                .cancelable(true)
                .title("提示")
                .contentText("你确定删除[" + friend.getUsername() + "]吗？")
                .cancelText("取消")
                .cancelClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        dialog.dismiss();
                    }
                })
                .confirmText("删除")
                .confirmClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {

                        // Checked before dismiss, so a failed attempt leaves the dialog showing.
                        if (!AppContext.mDeviceModel.isNetworkConnected()){
                            ToastUtil.showShort("操作失败，请检查当前网络连接");
                            return;
                        }
                        dialog.dismiss();

                        EventBus.getDefault().post(new DELETEFRIENDEVENT(groupSid,friend));
                        loadingCallback.onLoading();

                    }
                }).show();


    }

    /**
     * 修改好友备注的对话框
     *
     * @param friend
     */
    public static void showRenameDia(final Context context,final  FriendBean friend, final LoadingCallback loadingCallback) {
        View view = LayoutInflater.from(context).inflate(R.layout.accept_question, null, true);

        final Dialog dialog = new Dialog(context, R.style.loading_dialog);
        // Not cancelable, so only the OK and cancel buttons close this dialog.
        dialog.setCancelable(false);
        dialog.setContentView(view, new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        dialog.show();
        final TextView tvGroupName = (TextView) view.findViewById(R.id.quesName);
        final TextView dialogTitle = (TextView) view.findViewById(R.id.agreed_questAndrEX);
        final TextView btOK = (TextView) view.findViewById(R.id.btnAgreed);//确定按钮
        btOK.setText("确定");
        view.findViewById(R.id.qname).setVisibility(View.VISIBLE);
        final EditText inputEdit = (EditText) view.findViewById(R.id.agreed_quesContent);//输入框
        // Also caps the prefilled name: setText passes through the filter, so a longer current
        // name is cut to 16 characters.
        inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});//限定输入框16字
        inputEdit.setText(friend.getUsername());
        // The caret goes to the end of the prefilled name so typing appends.
        inputEdit.setSelection(inputEdit.getText().length());
        inputEdit.setVisibility(View.VISIBLE);
        inputEdit.setEnabled(true);
        inputEdit.setHint("");

        tvGroupName.setText("备注：");
        dialogTitle.setText("请输入新的好友备注");
        dialogTitle.setGravity(Gravity.CENTER);//让修改好友备注title居中显示
        TextView btnCanle = (TextView) view.findViewById(R.id.btncancle);//取消按钮
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppContext.mDeviceModel.isNetworkConnected()){
                    ToastUtil.showShort("操作失败，请检查当前网络连接");
                    return;
                }
                // Emoji are removed before trimming; a blank result is posted as an empty name
                // rather than ignored.
                String msg = EmojiFilter.filterEmoji(inputEdit.getText().toString());
                if (!msg.trim().equals("")) {
                    EventBus.getDefault().post(new  RENAMEEVENT(msg.trim(),friend));

                } else {
                    EventBus.getDefault().post(new  RENAMEEVENT("",friend));

                }
                loadingCallback.onLoading();
                dialog.dismiss();

            }
        });

        btnCanle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the button's window token before closing, since
                // the edit box may still hold focus.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dialog.dismiss();

            }
        });
    }


    /**
     * 显示用于选择分组的dialog(移动分组/添加分组)
     *
     * @param context
     * @param isMoveFriend
     * @param friend
     */
    public static void showSelectMoveGroupDialog(final Context context, final boolean isMoveFriend, final FriendBean friend, final LoadingCallback loadingCallback) {

        // A uid whose first character is an ASCII letter marks a guest, who cannot be grouped;
        // uids starting with a digit pass. The uid must be non-empty for substring(0, 1).
        Pattern p = Pattern.compile("[a-zA-Z]");
        Matcher matcher = p.matcher(friend.getUid().substring(0, 1));
        if (matcher.matches()) {
            Toast.makeText(context, "游客不能移动分组", Toast.LENGTH_SHORT).show();
            return;
        }
        final List<String> groupNamelist = new ArrayList<>();
        try {
            // Only groups with type "0" are listed. Names are added in the same order as
            // groupList, so a clicked position maps straight back to its group's sid.
            final List<FriendGroupBean> groupList = AppContext.myDbUtils.findAll(Selector.from(FriendGroupBean.class)
                    .where("type", "=", "0"));
            for (FriendGroupBean bean : groupList) {
                // Names are HTML-decoded for display only; the sid from groupList is what gets
                // posted.
                groupNamelist.add(StringUtil.htmlDecode(bean.getName()));
            }
            String content;
            if (isMoveFriend) {
                content = "请选择好友移动的分组";
            } else {
                content = "请选择要添加到的分组";
            }
            new CustomDia(context, CustomDia.DiaType.LIST)
                    .cancelable(true)
                    .title(content)
                    .listData(groupNamelist)
                    .listItemClick(new CustomDia.ItemCallback() {
                        @Override
                        public void onclick(CustomDia dialog, View v, int position) {
                            // As in the other dialogs, the network check comes before dismiss, so
                            // the list stays open.
                            if (!AppContext.mDeviceModel.isNetworkConnected()){
                                ToastUtil.showShort("操作失败，请检查当前网络连接");
                                return;
                            }
                            dialog.dismiss();
                            EventBus.getDefault().post(new MOVEGROUPEVENT(isMoveFriend,groupList.get(position).getSid(),friend));
                            loadingCallback.onLoading();

                        }
                    }).show();
        } catch (DbException e) {
            // On a database error no dialog appears; only the stack trace is printed.
            e.printStackTrace();
        }

    }
}
