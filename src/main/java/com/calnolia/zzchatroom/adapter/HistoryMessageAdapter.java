/*
 * Lists recent conversations from HistoryMessage records, one message_list_item row each, showing
 * contact name, shortened last chat date, last content and an unread badge. For the head image it
 * looks up the contact's FriendBean in the shared database by receiver id and prefers that icon.
 * When the stored message holds a different icon name, it writes the friend's icon back into the
 * message record. The message list is held by reference and can be replaced with setList.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;

import java.io.InputStream;
import java.util.List;

public class HistoryMessageAdapter extends BaseAdapter {
    private static final String TAG = "HistoryMessageAdapter";
    private Context context;
    private List<HistoryMessage> mHisotryMessageList;
    private AppContext appContext;
    private InputStream inputStream;
    private BitmapUtils bitmapUtils;

    public HistoryMessageAdapter(Context context, List<HistoryMessage> listItems, BitmapUtils bu) {
        this.context = context;
        this.mHisotryMessageList = listItems;
        // Requires the application object to be an AppContext; any other application class makes
        // this cast throw.
        appContext = (AppContext) context.getApplicationContext();
        this.bitmapUtils = bu;
        // Loading and failure both show the default 72 avatar, in the RGB_565 format with no alpha
        // channel.
        this.bitmapUtils.configDefaultLoadingImage(R.drawable.avatar_72);
        this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_72);
        this.bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    public void setList(List<HistoryMessage> listItem) {
        this.mHisotryMessageList = listItem;
    }

    @Override
    public int getCount() {
        return mHisotryMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mHisotryMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.message_list_item, parent, false);
            viewHolder.linkMan = (TextView) convertView
                    .findViewById(R.id.tv_linkName);
            viewHolder.context = (TextView) convertView
                    .findViewById(R.id.tv_linkMsg);
            viewHolder.date = (TextView) convertView
                    .findViewById(R.id.tv_linkTime);
            viewHolder.icon = (CustomShapeImageView) convertView
                    .findViewById(R.id.iv_icon);
            viewHolder.unreadMessage = (TextView) convertView
                    .findViewById(R.id.tv_unread_message);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HistoryMessage message = mHisotryMessageList.get(position);
        viewHolder.linkMan.setText(message.getReceiverName());
        // Drops the first five characters of the date; a date of five characters or fewer is not
        // set, so the recycled row keeps its previous date text.
        if (message.getLastChatDate().length() > 5) {
            viewHolder.date.setText(message.getLastChatDate().substring(5));
        }
        viewHolder.context.setText(message.getLastChatContent());
        // The badge appears only when the count parses as an integer above zero; a non-numeric
        // count throws NumberFormatException here, outside the try block below.
        if (message.getUnReadCount() != null && Integer.valueOf(message.getUnReadCount()).intValue() > 0) {
            viewHolder.unreadMessage.setVisibility(View.VISIBLE);
            viewHolder.unreadMessage.setText(message.getUnReadCount());
        } else {
            viewHolder.unreadMessage.setVisibility(View.INVISIBLE);
        }
        try {
            String msgIconName = message.getHeadIconName();

            // The friend record is found by matching its uid to the message's receiver id;
            // findFirst returns null when there is none.
            FriendBean friendBean = AppContext.myDbUtils.findFirst(Selector.from(FriendBean.class).where("uid", "=", message.getReceiverId()));
            String iconUrl = "72";
            // A non-empty database icon wins; if it differs from the message's stored name,
            // ignoring case, the message is updated in memory and in the database.
            if (friendBean != null && friendBean.getHeadicon() != null && !friendBean.getHeadicon().equals("")) {
                iconUrl = friendBean.getHeadicon();
                // 存在数据库,但是值头像与xml的值不同,那么就更新最近聊天数据库的数据
                if (!iconUrl.equalsIgnoreCase(msgIconName)) {
                    // 更新数据库
                    message.setHeadIconName(iconUrl);
                    // Only the headIconName column of the message row is written.
                    AppContext.myDbUtils.update(message, "headIconName");
                }
            } else if (msgIconName == null || msgIconName.equals("")) {
                // 对于不存在于数据库,并且xml里也没有头像信息的显示默认头像
                iconUrl = "72";
            } else {
                // 对于不存在于数据库,并且xml里存在头像信息的显示xml头像
                iconUrl = msgIconName;
            }

            // 避免加载重复的图片
            if (!(iconUrl.equals(viewHolder.icon.getTag()))) {
                AppContext.setHeadImage(viewHolder.icon, iconUrl, context);
                viewHolder.icon.setTag(iconUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView linkMan;
        public CustomShapeImageView icon;
        public TextView context;
        public TextView date;
        public TextView unreadMessage;
    }
}
