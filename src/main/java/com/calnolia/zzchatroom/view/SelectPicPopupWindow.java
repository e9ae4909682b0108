/*
 * Builds a bottom-anchored popup menu of actions on a topic message's sender. It chooses which
 * entries show from the global admin list, the viewer's and sender's ids, and the topic's reward
 * fields. Visibility is set in two passes, and hide calls in the later pass override the earlier
 * one. Every entry's click then goes to the caller's listener. Cancel and a tap above the menu
 * body both dismiss the popup and set the host window's alpha back to 1.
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

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.bean.TopicHead;
import com.calnolia.zzchatroom.bean.TopicInfoContent;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectPicPopupWindow extends PopupWindow {

	private Button btn_cancel;
	private View mMenuView;

	/**
	 * Set when the global chat info holds at least one admin entry; it decides which rule the
	 * reward-payment entry (zhifu) follows.
	 */
	private boolean isFlag = false;

	private TextView addFriend;

	private TextView seeInfo;

	private TextView siChat;

	private TextView quest;


	private TextView zhifu;

	private TextView pay;
	private String state;

	private TopicInfoContent contetn;

	public SelectPicPopupWindow(Activity context,
			View.OnClickListener itemsOnClick,String state,final ResponLogin user,TopicInfoRequest content,TopicHead topicHead,String topic_type_guid) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.state = state;
		mMenuView = inflater.inflate(R.layout.topic_dialog, null);
		addFriend = (TextView) mMenuView.findViewById(R.id.add_frnd);
		seeInfo = (TextView) mMenuView.findViewById(R.id.see_info);
		siChat = (TextView) mMenuView.findViewById(R.id.si_chat);
		quest = (TextView) mMenuView.findViewById(R.id.quest);
		zhifu = (TextView) mMenuView.findViewById(R.id.zhifu);
		pay = (TextView) mMenuView.findViewById(R.id.pay);


		// With no global chat info, isFlag stays false and the non-admin branch below applies.
		if(AppContext.os != null){
		OsChatInfo[] admins = AppContext.os.getAdmin();
		if(admins!=null&&admins.length>0)
		{
			for(int i=0;i<admins.length;i++){
				OsChatInfo admin = admins[i];
				
				//只要有任一管理权限即设置标记
				if(i<1)
				{
					isFlag = true;
					break;
				}
			}
		}
		}
		// One-letter class matched against a single character: m1 tests the viewer's id and m
		// tests the sender's. The branch comments treat a letter-initial id as a visitor. An empty
		// id makes substring throw StringIndexOutOfBoundsException.
		Pattern p= Pattern.compile("[a-zA-Z]");  	
		Matcher m1 = p.matcher(user.getUserEternalId().substring(0, 1));  
		
		Matcher m = p.matcher(content.getSenderid().substring(0, 1));  
		
		if(isFlag){
			// For admins, zhifu shows only when four things hold: the sender is not
			// letter-initial, a non-null reward other than "0.00" is set, the sender is not the
			// topic creator, and the reward recipient name is empty; that name must be non-null
			// here.
			if(!m.matches()&&!(topicHead.getRewardscore()==null)&&!topicHead.getRewardscore().equals("0.00")&&!topicHead.getCreate_uid().equalsIgnoreCase(content.getSenderid())&&topicHead.getRewardforusername().equals("")){
			zhifu.setVisibility(View.VISIBLE);
			}else{
				zhifu.setVisibility(View.GONE);
			}
		}
		else{
			boolean stateUser=user.getUserEternalId().equalsIgnoreCase(topicHead.getCreate_uid());
			// Non-admins keep zhifu as the layout defines it only when state is empty, they
			// created the topic and a non-zero reward exists; otherwise it is hidden.
			if(state.equals("")&&stateUser&&(!(topicHead.getRewardscore()==null)&&!topicHead.getRewardscore().equals("0.00"))){
				
			}else{
				zhifu.setVisibility(View.GONE);
			}
		}
	// These role checks run after the reward pass, so each hide here overrides it. Example: viewer
	// "a1" and sender "b2" leave only siChat; viewer "12" looking at their own "12" leave only
	// seeInfo.
	if (m1.matches() && !user.getUserEternalId().equalsIgnoreCase(content.getSenderid()))// 普通游客对其他人  
	{
		if(m.matches()){//普通游客对游客 只能聊天
			addFriend.setVisibility(View.GONE);
			quest.setVisibility(View.GONE);
			zhifu.setVisibility(View.GONE);
			seeInfo.setVisibility(View.GONE);
			pay.setVisibility(View.GONE);
		}else{
			addFriend.setVisibility(View.GONE);
			quest.setVisibility(View.GONE);
			pay.setVisibility(View.GONE);
			zhifu.setVisibility(View.GONE);
		}
	} 
	else if (!m1.matches() && user.getUserEternalId().equalsIgnoreCase(content.getSenderid()))// 登录用户对自己 
	{
		siChat.setVisibility(View.GONE);
		addFriend.setVisibility(View.GONE);
		quest.setVisibility(View.GONE);
		pay.setVisibility(View.GONE);
		zhifu.setVisibility(View.GONE);
	} 
	else if(m.matches()&&!m1.matches()){//游客对登录用户
		seeInfo.setVisibility(View.GONE);
		addFriend.setVisibility(View.GONE);
		quest.setVisibility(View.GONE);
		zhifu.setVisibility(View.GONE);
		pay.setVisibility(View.GONE);
	}

		btn_cancel = (Button) mMenuView.findViewById(R.id.quxiao);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
				// Restores full opacity of the host activity's window after dismissing.
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();   
				lp.alpha = 1f;   
				context.getWindow().setAttributes(lp);  
			}
		});
		// 设置按钮监听
		addFriend.setOnClickListener(itemsOnClick);
		seeInfo.setOnClickListener(itemsOnClick);
		siChat.setOnClickListener(itemsOnClick);
		quest.setOnClickListener(itemsOnClick);
		pay.setOnClickListener(itemsOnClick);
		zhifu.setOnClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Top edge of the menu body inside the full-width content view; a release above it
				// counts as outside.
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
				// Returns true so the content view consumes every touch that reaches it.
				return true;
			}
		});

	}

}
