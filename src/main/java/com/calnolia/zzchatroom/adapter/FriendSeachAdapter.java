/*
 * Shows friend search results as rows of the friend_child_item layout, one per FriendBean. Each
 * row shows the head image, username, last chat message and an offline marker. The network icon
 * and online text are always cleared, so only the offline icon depends on the bean.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.FriendBean;

import java.util.List;

public class FriendSeachAdapter extends BaseAdapter {
    private List<FriendBean> list;
    private LayoutInflater inflater;
    private Context mContext;

    public FriendSeachAdapter(List<FriendBean> list, Context context) {
        this.list = list;
        this.mContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the FriendBean at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Reuse depends only on convertView being non-null, so every reused view must have come
        // from this method with a ViewHolder tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.friend_child_item, null);
            viewHolder.nickName = (TextView) convertView.findViewById(R.id.nickName);
            viewHolder.netType = (ImageView) convertView.findViewById(R.id.iv_network);
            viewHolder.icon_off_online = (ImageView) convertView.findViewById(R.id.icon_off_online);
            viewHolder.head = (CustomShapeImageView) convertView.findViewById(R.id.head);
            viewHolder.sign = (TextView) convertView.findViewById(R.id.qianming);
            viewHolder.tvIsOnline = (TextView) convertView.findViewById(R.id.tv_is_online);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Any exception while loading the head image is only printed, and the rest of the row is
        // still filled in; the recycled view then keeps whatever image it had before.
        try {
            String headicon = list.get(position).getHeadicon();
            AppContext.setHeadImage(viewHolder.head, headicon, mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.nickName.setText(list.get(position).getUsername());
        viewHolder.sign.setText(list.get(position).getLastChatMessage());
        // Online text is blanked and the network icon hidden for every row, unlike the grouped
        // friend list.
        viewHolder.tvIsOnline.setText("");
        viewHolder.netType.setVisibility(View.GONE);
        // Only the exact value "0" shows the offline icon; any other value hides it.
        if (list.get(position).getIsonline().equals("0")) {//离线
            viewHolder.icon_off_online.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon_off_online.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        private TextView nickName;
        private CustomShapeImageView head;
        private TextView sign;
        private ImageView netType, icon_off_online;
        private TextView tvIsOnline;
    }
}
