/*
 * Lists history messages as rows showing each receiver's name and head icon, inflating a row once
 * and reusing it through a ViewHolder kept in the view's tag. For each row it looks up the
 * matching friend record in the shared database and prefers that record's icon. When the friend's
 * icon differs from the one stored on the message, it writes the new icon back to the message so
 * later reads already carry it.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.HistoryMessage;

import java.util.List;

public class MsgSearchAdapter extends BaseAdapter {
	private Context mContext;
	private AppContext  appContext;
	private List<HistoryMessage> historyMessages;
	private LayoutInflater inflater;
	public MsgSearchAdapter(List<HistoryMessage> historyMessages, Context context) {
		this.historyMessages = historyMessages;
		this.mContext=context;
		inflater = LayoutInflater.from(context);
		appContext=(AppContext)context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return historyMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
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
			convertView = inflater.inflate(R.layout.msg_search_item, null);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.msg_nickName);
			viewHolder.head = (CustomShapeImageView) convertView.findViewById(R.id.head);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			String iconName = "72";
			String historyMsgIcon=historyMessages.get(position).getHeadIconName();
			// The lookup key is the message's receiver id. A missing friend yields null, and the
			// row then falls back to the message's own icon, or to "72" if that is empty.
			FriendBean model = AppContext.myDbUtils.findFirst(Selector.from(FriendBean.class).where("uid", "=", historyMessages.get(position).getReceiverId()));
			if (model != null&&model.getHeadicon()!=null&&!model.getHeadicon().equals("")) {
				iconName = model.getHeadicon();
				// The compare ignores case. With message icon "a.png", a friend icon of "A.png"
				// causes no write, while "b.png" updates only the headIconName column of that
				// message.
				if(!iconName.equalsIgnoreCase(historyMsgIcon)){
					historyMessages.get(position).setHeadIconName(iconName);
					AppContext.myDbUtils.update(historyMessages.get(position), "headIconName");
				}
			} else {
				if(historyMsgIcon!=null&&!historyMsgIcon.equals(""))
					iconName=historyMsgIcon;
			}
			AppContext.setHeadImage(viewHolder.head,iconName,mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewHolder.tv.setText(historyMessages.get(position).getReceiverName());
		return convertView;
	}

	static class ViewHolder {
		TextView tv;
		CustomShapeImageView head;
	}
}
