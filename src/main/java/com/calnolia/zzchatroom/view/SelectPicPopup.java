/*
 * Bottom popup menu for a topic message. It inflates topic_dialog and hides menu items by
 * comparing the current user with the message sender and the topic creator. Clicks on the
 * remaining items go to the caller's listener. The cancel button and any release above the menu
 * panel dismiss it and reset the activity window's alpha to 1.
 */
package com.calnolia.zzchatroom.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.TopicInfoContent;
import com.calnolia.zzchatroom.bean.TopicInfoHead;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 自定义PopupWindow
 * 
 */
public class SelectPicPopup extends PopupWindow {
	private Button btn_cancel;
	private TextView addFriend;
	private TextView zhifu;
	private TextView quest;
	private TextView seeInfo;
	private TextView siChat;
	private View mMenuView;
	private String state;
	private TopicInfoContent contetn;

	@SuppressWarnings("deprecation")
	public SelectPicPopup(final Activity context, View.OnClickListener itemsOnClick, String state, ResponLogin user,
			TopicInfoContent content, TopicInfoHead topicHead) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.state = state;
		mMenuView = inflater.inflate(R.layout.topic_dialog, null);
		addFriend = (TextView) mMenuView.findViewById(R.id.add_frnd);
		seeInfo = (TextView) mMenuView.findViewById(R.id.see_info);
		siChat = (TextView) mMenuView.findViewById(R.id.si_chat);
		quest = (TextView) mMenuView.findViewById(R.id.quest);
		zhifu = (TextView) mMenuView.findViewById(R.id.zhifu);

		// True when the current user created the topic, comparing ids without regard to case.
		boolean stateUser = user.getUserEternalId().equalsIgnoreCase(topicHead.getCreate_uid());

		// zhifu stays only for the topic creator with an empty state and a reward score other than
		// "0.00". The score is compared as text, so "5.00" keeps the item and "0.00" hides it.
		if (state.equals("") && stateUser && !(topicHead.getRewardscore() == null)
				&& !topicHead.getRewardscore().equals("0.00")) {

		} else {
			zhifu.setVisibility(View.GONE);
		}

		// Each id is sorted by whether its first character is an ASCII letter; both ids must be
		// non-empty, or substring throws.
		Pattern p = Pattern.compile("[a-zA-Z]");
		Matcher m1 = p.matcher(user.getUserEternalId().substring(0, 1));
		Matcher m = p.matcher(content.getSenderid().substring(0, 1));
		// User id starting with a letter: on the user's own message nothing more is hidden. A
		// sender whose id starts with a letter leaves only siChat, and any other sender also keeps
		// seeInfo.
		if (m1.matches()) {

			if (!(user.getUserEternalId().equalsIgnoreCase(content.getSenderid()))) {

				if (m.matches()) {
					addFriend.setVisibility(View.GONE);
					quest.setVisibility(View.GONE);
					zhifu.setVisibility(View.GONE);
					seeInfo.setVisibility(View.GONE);
				} else {
					addFriend.setVisibility(View.GONE);
					quest.setVisibility(View.GONE);
					zhifu.setVisibility(View.GONE);
				}
			}
		} else {
			// User id not starting with a letter: the user's own message leaves only seeInfo. A
			// sender whose id starts with a letter leaves only siChat, and any other sender hides
			// nothing here.
			if (user.getUserEternalId().equalsIgnoreCase(content.getSenderid())) {
				siChat.setVisibility(View.GONE);
				addFriend.setVisibility(View.GONE);
				quest.setVisibility(View.GONE);
				zhifu.setVisibility(View.GONE);
			} else {
				if (m.matches()) {
					seeInfo.setVisibility(View.GONE);
					addFriend.setVisibility(View.GONE);
					quest.setVisibility(View.GONE);
					zhifu.setVisibility(View.GONE);
				}
			}
		} 
		btn_cancel = (Button) mMenuView.findViewById(R.id.quxiao);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();
				lp.alpha = 1f;
				context.getWindow().setAttributes(lp);
			}
		});
		addFriend.setOnClickListener(itemsOnClick);
		seeInfo.setOnClickListener(itemsOnClick);
		siChat.setOnClickListener(itemsOnClick);
		quest.setOnClickListener(itemsOnClick);
		zhifu.setOnClickListener(itemsOnClick);

		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// This is the panel's top edge inside the root view. A release above it, such as
				// y=400 with a top of 600, counts as a tap outside the menu and dismisses it;
				// every touch is consumed.
				int height = mMenuView.findViewById(R.id.layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
						WindowManager.LayoutParams lp = context.getWindow().getAttributes();
						lp.alpha = 1f;
						context.getWindow().setAttributes(lp);
					}
				}
				return true;
			}
		});
	}
}
