/*
 * Turns a list of MessageBean into chat rows, placing each message in one of two containers
 * depending on whether its receiver name equals the logged-in user's eternal id. getView formats
 * the message time with friendlyTime, hides the time label when the previous message formats to
 * the same text, and spins a loading image for messages whose time is "-100". A single Animation
 * loaded in the constructor is shared by all rows, and every row reports itself as disabled.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.MessageBean;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StringUtil;

import java.util.List;

public class MsgChatAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private Animation animation;
	/**
	 * Kept as passed in, so getCount and getView read the caller's list directly.
	 */
	private List<MessageBean> massagaList;

	public MsgChatAdapter(Context context, List<MessageBean> list) {
		massagaList = list;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// One Animation instance serves every row's loading image, both left and right.
		animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
	}

	@Override
	public int getCount() {
		return massagaList.size();
	}

	@Override
	public Object getItem(int position) {
		return massagaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it moves when items are inserted before it.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returning false for every position keeps the ListView from treating rows as clickable or
	 * selectable; the icons take their own listeners instead.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String sinTime, sinTime_new;
		String content;
		String uid;
		MessageBean entity = massagaList.get(position);
		content = entity.getLastContactContent();
		uid = entity.getReceiverName();
		sinTime_new = entity.getLastContactTime();
		// "-100" marks a message that is still being sent
		if (!sinTime_new.equals("-100"))
			sinTime = StringUtil.friendlyTime(MyDateUtil
					.getDateTimeByStr(sinTime_new));
		else
			sinTime = StringUtil.friendlyTime(MyDateUtil.getDateEN());
		ViewHolder viewHolder;
		// Only null is checked here, so any convertView passed in is expected to carry a
		// ViewHolder tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_lv_item, null);
			viewHolder.fromContainer = (ViewGroup) convertView
					.findViewById(R.id.chart_from_container);
			viewHolder.toContainer = (ViewGroup) convertView
					.findViewById(R.id.chart_to_container);
			viewHolder.fromContent = (MyTextViewEx) convertView
					.findViewById(R.id.chat_from_content);
			viewHolder.toContent = (MyTextViewEx) convertView
					.findViewById(R.id.chat_to_content);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.chat_time);
			viewHolder.loading_right = (ImageView) convertView
					.findViewById(R.id.loading_right);
			viewHolder.loading_left = (ImageView) convertView
					.findViewById(R.id.loading_left);
			viewHolder.nick_name = (TextView) convertView
					.findViewById(R.id.nick_name);
			viewHolder.fromIcon = (CustomShapeImageView) convertView
					.findViewById(R.id.chat_from_icon);
			viewHolder.toIcon = (CustomShapeImageView) convertView
					.findViewById(R.id.chat_to_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The label is made visible again before the comparison because a recycled row may have
		// hidden it.
		viewHolder.time.setVisibility(View.VISIBLE);
		MessageBean entity_up = null;
		// At position 0, get(-1) throws IndexOutOfBoundsException, which is swallowed; entity_up
		// stays null, so the first row always shows its time.
		try {
			entity_up = massagaList.get(position - 1);
		} catch (IndexOutOfBoundsException e) {
		}
		if (entity_up != null) {
			String sinaTime_uptime = entity_up.getLastContactTime();
			// For example, two messages whose times give the same friendlyTime text show only one
			// label; a pending previous message also hides this row's label.
			if (!sinaTime_uptime.equals("-100")) {
				sinaTime_uptime = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(sinaTime_uptime));
				if (sinaTime_uptime.equals(sinTime))
					viewHolder.time.setVisibility(View.GONE);
			} else
				viewHolder.time.setVisibility(View.GONE);
		}

		// getLoginUser() must return a user here; the match picks the from container and hides the
		// to container.
		if (uid.equals(AppContext.appContext.getLoginUser().getUserEternalId())) { // 右边

			viewHolder.fromContainer.setVisibility(View.VISIBLE);
			viewHolder.toContainer.setVisibility(View.GONE);
			// clearAnimation must come before hiding, or a recycled row would keep spinning;
			// INVISIBLE keeps the image's space in the layout.
			if (sinTime_new.equals("-100")) {
				viewHolder.loading_right.setVisibility(View.VISIBLE);
				viewHolder.loading_right.startAnimation(animation);
			} else {
				viewHolder.loading_right.clearAnimation();
				viewHolder.loading_right.setVisibility(View.INVISIBLE);
			}
			// The content is passed to insertGif rather than setText.
			viewHolder.fromContent.insertGif(content);
			viewHolder.time.setText(sinTime);
			// Each bind attaches a new listener carrying this position, replacing the one left on
			// a recycled icon.
			viewHolder.fromIcon.setOnClickListener(new ImageViewListen(position));
		} else { // 左边
			viewHolder.fromContainer.setVisibility(View.GONE);
			viewHolder.toContainer.setVisibility(View.VISIBLE);
			if (sinTime_new.equals("-100")) {
				viewHolder.loading_left.setVisibility(View.VISIBLE);
				viewHolder.loading_left.startAnimation(animation);
			} else {
				viewHolder.loading_left.clearAnimation();
				viewHolder.loading_left.setVisibility(View.INVISIBLE);
			}
			viewHolder.toContent.insertGif(content);
			viewHolder.time.setText(sinTime);
			// The other side always shows the fixed sample_1 drawable, and the receiver name is
			// set as the nickname only on this side.
			viewHolder.toIcon.setImageResource(R.drawable.sample_1);
			viewHolder.nick_name.setText(entity.getReceiverName());
			viewHolder.toIcon.setOnClickListener(new ImageViewListen(position));
		}
		return convertView;
	}

	/**
	 * Holds the views of both containers, because every row inflates both and only toggles which
	 * one is shown.
	 */
	static class ViewHolder {
		ViewGroup fromContainer, toContainer;
		MyTextViewEx fromContent, toContent;
		CustomShapeImageView fromIcon, toIcon;
		TextView time, nick_name;
		ImageView loading_right, loading_left;
	}

	/**
	 * Remembers the row position captured at bind time for the icon it is attached to.
	 */
	class ImageViewListen implements android.view.View.OnClickListener {

		private int position;

		public ImageViewListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			}
		}
	}
}
