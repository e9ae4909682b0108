/*
 * Builds a bottom-anchored popup for a topic that shows its decoded name and offers view, edit and
 * delete entries. The constructor first checks the global admin list against the topic's category
 * guid. It then sets edit and delete visibility by topic type, creator match and the delete flag.
 * Finally it routes the three entries to the caller's listener. Cancel and a tap above the menu
 * body dismiss the popup and set the host window's alpha back to 1.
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
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

public class UpdateTopicPopupWindow extends PopupWindow {
	private Button btn_cancel;
	private View mMenuView;
	private TextView upTopic;
	/**
	 * True when the viewer administers this topic's category; it only affects type 1 topics.
	 */
	private boolean isFlag = false;
	private TextView upEdit;
	private TextView upDelte;
	private TextView upSee;

	public UpdateTopicPopupWindow(Activity context,
			View.OnClickListener itemsOnClick, String topicName,String uid,String isDelete,String loginUid,int topicType,String topic_type_guid) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.updatetopic, null);
		upTopic = (TextView) mMenuView.findViewById(R.id.up_topicName);
		
		upEdit = (TextView) mMenuView.findViewById(R.id.up_edit);
		upDelte = (TextView) mMenuView.findViewById(R.id.up_del);
		upSee = (TextView) mMenuView.findViewById(R.id.up_see);
		btn_cancel = (Button) mMenuView.findViewById(R.id.up_cacle);
		if(AppContext.os != null){
		OsChatInfo[] admins = AppContext.os.getAdmin();
		if(admins!=null&&admins.length>0)
		{
			for(OsChatInfo admin : admins)
			{
				//判断该主题所属范畴是否在拥有权限的范畴列表中，如果不在，则没有删除权限
				if(topic_type_guid.equalsIgnoreCase(admin.getGuid())||topic_type_guid.equals(""))
				{
					isFlag = true;
					break;
				}
			}
		}
		}
		
		// Type 3 always shows delete; edit shows only when the creator id equals the login id,
		// ignoring case.
		if(topicType==3){
			if(uid.equalsIgnoreCase(loginUid))
			{//只能编辑自己创建的
				upEdit.setVisibility(View.VISIBLE);
			}else{
				upEdit.setVisibility(View.GONE);
			}
					
				upDelte.setVisibility(View.VISIBLE);
		}else{
		if(isFlag&&topicType==1){//管理员
			upEdit.setVisibility(View.VISIBLE);
			upDelte.setVisibility(View.VISIBLE);
		}
		else if(topicType==1&&uid.equalsIgnoreCase(loginUid)){//创建者
			upEdit.setVisibility(View.VISIBLE);	
		if(isDelete.equalsIgnoreCase("0")){//隐藏删除按钮
			upDelte.setVisibility(View.GONE);
		}		
		}
		else if(topicType==2&&uid.equalsIgnoreCase(loginUid)){//创建者显示编辑删除按钮
			upEdit.setVisibility(View.VISIBLE);
			upDelte.setVisibility(View.VISIBLE);
		}
		else{
			upEdit.setVisibility(View.GONE);	
			upDelte.setVisibility(View.GONE);
		}
		}
		
		
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();   
				lp.alpha = 1f;   
				context.getWindow().setAttributes(lp);  
			}
		});
		// 设置按钮监听
		upEdit.setOnClickListener(itemsOnClick);
		upSee.setOnClickListener(itemsOnClick);
		upDelte.setOnClickListener(itemsOnClick);
		// The stored topic name goes through StrDecodeAndEncod.decode before display.
		upTopic.setText(StrDecodeAndEncod.decode(topicName));
		// 设置UpdateTopicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置UpdateTopicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置UpdateTopicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置UpdateTopicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置UpdateTopicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Releases above the menu body's top edge count as outside and dismiss the popup.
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
