/*
 * Backs a list of professional chat rooms: each ChatMsgInfo becomes a row with its name, count
 * over maximum, an unread badge and two buttons carrying question counts. Taps on those buttons
 * are forwarded, with the row's ChatMsgInfo, to the ChatCallBack set through setCallbackFrom;
 * without one the taps do nothing. Its countText also formats counts for ChatDrawAdapter.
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
 * 专业聊天室列表：房间名、在线人数，以及"近期挂单"/"我的挂单"两个按钮
 */
public class ChatMajorAdapter extends BaseAdapter {

	private List<ChatMsgInfo> list;
	private LayoutInflater mInflater;

	public ChatMajorAdapter(Context context, List<ChatMsgInfo> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_chat_major, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_room_name);
			holder.count = (TextView) convertView.findViewById(R.id.tv_room_count);
			holder.unread = (TextView) convertView.findViewById(R.id.tv_room_unread);
			holder.everything = (TextView) convertView.findViewById(R.id.tv_everything_without);
			holder.everythingMy = (TextView) convertView.findViewById(R.id.tv_everything_without_my);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listeners below capture this row's item. Listeners are set anew on
		// every bind, so a recycled row reports its current item, not the one it was first built
		// for.
		final ChatMsgInfo info = list.get(position);
		holder.name.setText(info.getName());
		holder.count.setText(countText(info.getCount()) + "/" + countText(info.getMaxcount()));
		String unread = info.getUnreadmsgcount();
		if (unread != null && !unread.isEmpty() && !unread.equals("0")) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(unread);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		// For example, chatquestioncount "4" gives 近期挂单(4), and null or empty gives 近期挂单(0).
		holder.everything.setText("近期挂单(" + countText(info.getChatquestioncount()) + ")");
		holder.everythingMy.setText("我的挂单(" + countText(info.getOwnchatquestioncount()) + ")");
		holder.everything.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback is read when the tap happens, so one set after the rows are built
				// still receives it.
				if (callback != null) {
					callback.clickEverythingWithout(v, info);
				}
			}
		});
		holder.everythingMy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.clickEverythingWithoutMy(v, info);
				}
			}
		});
		return convertView;
	}

	/**
	 * Maps null or empty to "0" and returns any other text unchanged, without checking that it is
	 * numeric. It is package-private so ChatDrawAdapter can use it.
	 */
	static String countText(String count) {
		return count == null || count.isEmpty() ? "0" : count;
	}

	static class ViewHolder {
		TextView name, count, unread, everything, everythingMy;
	}

	public interface ChatCallBack {
		/** 点击"近期挂单" */
		void clickEverythingWithout(View view, ChatMsgInfo info);

		/** 点击"我的挂单" */
		void clickEverythingWithoutMy(View view, ChatMsgInfo info);
	}

	/**
	 * Null until setCallbackFrom is called; a later call replaces the previous listener.
	 */
	private ChatCallBack callback;

	public void setCallbackFrom(ChatCallBack callback) {
		this.callback = callback;
	}
}
