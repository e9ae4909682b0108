/*
 * Backs a list of drawing-review rooms: each ChatMsgInfo in the given list becomes one row showing
 * its name, city, count over maximum and an unread badge. Rows are inflated once and their four
 * text views are cached in a ViewHolder kept as the row's tag, so recycled rows only rebind text.
 * Count formatting is shared with ChatMajorAdapter through its package-level countText.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;

import java.util.List;

/**
 * 审图聊天室列表：房间名、所在城市、在线人数
 */
public class ChatDrawAdapter extends BaseAdapter {

	/**
	 * Held by reference, so a caller that changes the list must call notifyDataSetChanged before
	 * getCount and getView reflect it.
	 */
	private List<ChatMsgInfo> list;
	private LayoutInflater mInflater;

	public ChatDrawAdapter(Context context, List<ChatMsgInfo> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_chat_draw, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_room_name);
			holder.city = (TextView) convertView.findViewById(R.id.tv_room_city);
			holder.count = (TextView) convertView.findViewById(R.id.tv_room_count);
			holder.unread = (TextView) convertView.findViewById(R.id.tv_room_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChatMsgInfo info = list.get(position);
		holder.name.setText(info.getName());
		holder.city.setText(info.getCity_name() == null ? "" : info.getCity_name());
		// Missing counts show as 0: count null and maxcount "50" gives "0/50".
		holder.count.setText(ChatMajorAdapter.countText(info.getCount()) + "/"
				+ ChatMajorAdapter.countText(info.getMaxcount()));
		String unread = info.getUnreadmsgcount();
		// The badge shows only for a non-empty value other than "0". For example, "3" shows 3,
		// while null, "" or "0" hide it with GONE so it takes no space. Both branches set
		// visibility because a recycled row may still carry the previous row's state.
		if (unread != null && !unread.isEmpty() && !unread.equals("0")) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(unread);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name, city, count, unread;
	}
}
