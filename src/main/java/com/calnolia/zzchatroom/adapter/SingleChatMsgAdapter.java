/*
 * Binds a one-to-one chat history to a ListView, choosing per message between a text row layout
 * and an image/file row layout, and between the local user's side and the friend's side by
 * comparing the sender id with the logged-in user's id. getItemViewType decides both which layout
 * getView inflates and which holder it reads back from the recycled view's tag. The send state
 * from getIsouttime picks a spinner, a failure icon or nothing, and tapping a failure icon posts a
 * resend Message to the handler given to the constructor. Images load through xUtils BitmapUtils
 * with a callback that fades them in, and tapping an image delegates to the CallBack set through
 * setCallbackFrom.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.FriendDetailActivity;
import com.calnolia.zzchatroom.activity.SingleChatRoomActivity;
import com.calnolia.zzchatroom.bean.P2PMessageBean;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.List;

public class SingleChatMsgAdapter extends BaseAdapter {
	/**
	 * Held by reference rather than copied; setList swaps it and refreshes the view.
	 */
	private List<P2PMessageBean> list;
	private Context mContext;
	private BitmapUtils bitmapUtils;
	/**
	 * Fallback for friendIconPath when the constructor receives an empty icon name.
	 */
	private String defaultIconPath;
	/**
	 * One Animation instance is shared by every spinner started in getView.
	 */
	private Animation mAnimation;
	/**
	 * Stays null until setCallbackFrom is called, and the image click listeners call it without a
	 * check, so it must be set before any image row can be tapped.
	 */
	public CallBack callback;
	private Handler mHandler;
	/**
	 * Avatar value used for every incoming row, since a single-chat adapter has only one other
	 * participant.
	 */
	private String friendIconPath;
	/**
	 * Handler what-code for resending a failed text message; that Message carries only the bean.
	 */
	private int RESEND_FAIL_MESSAGE = 1;
	/**
	 * Handler what-code for resending a failed image or file message; that Message also carries
	 * the row position in arg1.
	 */
	private int RESEND_FAIL_MESSAGE_IMAGE = 5;// 消息重发
	/**
	 * Bottom layer of the fade-in transition built in fadeInDisplay.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);
	/**
	 * The two view types must stay within 0 to getViewTypeCount() - 1, as ListView requires.
	 */
	private int TEXT_TYPE_MESSAGE=0;
	private int IMAGE_TYPE_MESSAGE=1;
	/**
	 * fromIconName must not be null: a null value passes the empty check and then fails on
	 * equalsIgnoreCase.
	 */
	public SingleChatMsgAdapter(Context context, List<P2PMessageBean> list,Handler handler,String fromIconName) {
		this.list = list;
		this.mContext = context;
		defaultIconPath="72";
		mAnimation = AnimationUtils.loadAnimation(mContext,R.anim.loading_animation);
		this.mHandler = handler;
		bitmapUtils=BitmapHelp.getBitmapUtils(mContext);
		// RGB_565 stores two bytes per pixel and no alpha, halving the memory of ARGB_8888
		// bitmaps.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);//图片加载显示默认图标
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);//图片加载错误显示图标
		// For example, "" gives defaultIconPath, "72" in any letter case gives "72", and any other
		// name is used unchanged.
		if(!"".equals(fromIconName)){
			if(fromIconName.equalsIgnoreCase("72")){
				friendIconPath="72";//默认头像
			}else{
				friendIconPath=fromIconName;
			}
		}else{
			friendIconPath=defaultIconPath;
		}
	}
	
	public void setList(List<P2PMessageBean> list) {
		this.list = list;
		notifyDataSetChanged();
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
	/**
	 * Maps the message type string to a view type: null or "0" gives the text type, "1" or "2"
	 * gives the image type, any other number falls back to 0 (text), and a non-numeric string
	 * throws NumberFormatException.
	 */
	@Override
	public int getItemViewType(int position) {
		int result=0;
		String type=list.get(position).getMessage_type();
		if(type!=null){
			int msgType=Integer.parseInt(type);
			if(msgType==0){
				result=TEXT_TYPE_MESSAGE;
			}else if(msgType==1||msgType==2){
				result=IMAGE_TYPE_MESSAGE;
			}
		}else{
			result=TEXT_TYPE_MESSAGE;
		}
		return result;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	/**
	 * ListView only hands back a convertView inflated for the same view type, so the holder looked
	 * up under that type's layout key is the one stored when it was inflated.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextViewHolder textHolder=null;
		ImageViewHolder imageHolder=null;
		final int type=getItemViewType(position);
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			if(type==TEXT_TYPE_MESSAGE){
				convertView = mInflater.inflate(R.layout.chat_lv_item, null);
				textHolder=new TextViewHolder(convertView);
				// The layout id doubles as the tag key, so text and image holders never collide on
				// one view.
				convertView.setTag(R.layout.chat_lv_item, textHolder);
			}else if(type==IMAGE_TYPE_MESSAGE){
				convertView = mInflater.inflate(R.layout.chat_lv_image_item, null);
				imageHolder=new ImageViewHolder(convertView);
				convertView.setTag(R.layout.chat_lv_image_item, imageHolder);
			}
		}else{
			if(type==TEXT_TYPE_MESSAGE){
				textHolder=(TextViewHolder)convertView.getTag(R.layout.chat_lv_item);
			}else if(type==IMAGE_TYPE_MESSAGE){
				imageHolder=(ImageViewHolder)convertView.getTag(R.layout.chat_lv_image_item);
			}
		}
		if(type==TEXT_TYPE_MESSAGE){
			final P2PMessageBean entity = list.get(position);
			// Reset every bind, because a recycled row may still have the time hidden from its
			// earlier position.
			textHolder.time.setVisibility(View.VISIBLE);
			// Rows 0 and 1 always show their time; from row 2 on, the time is hidden when the
			// first 17 characters of this and the previous row's createdate match, so a run of
			// messages sharing that prefix shows one time label.
			if (position > 1) {
				try {
					P2PMessageBean foreEntiry = list.get(position - 1);
					if (foreEntiry.getCreatedate().substring(0, 17).equals(entity.getCreatedate().substring(0, 17))) {
						textHolder.time.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				textHolder.fromContainer.setVisibility(View.VISIBLE);
				textHolder.toContainer.setVisibility(View.GONE);
				// With no sid, state 0 starts the spinner and state 2 shows the clickable failure
				// icon; any other state leaves the indicator as the recycled row had it. A
				// non-null sid hides it.
				if (entity.getSid() == null) {
					if (entity.getIsouttime() == 0) {
						textHolder.loading_right.setBackgroundResource(R.drawable.loading1);
						textHolder.loading_right.setVisibility(View.VISIBLE);
						textHolder.loading_right.startAnimation(mAnimation);
					} else if (entity.getIsouttime()==2) {
						textHolder.loading_right.setVisibility(View.VISIBLE);
						textHolder.loading_right.setBackgroundResource(R.drawable.send_fail);
						textHolder.loading_right.clearAnimation();
						textHolder.loading_right.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The message is re-stamped with the current date before the
								// handler receives it for resending.
								entity.setCreatedate(MyDateUtil.getDateEN());
								sendResendHandlerMessage(entity);
							}
						});
					}
					
				} else {
					textHolder.loading_right.clearAnimation();
					textHolder.loading_right.setVisibility(View.GONE);
				}
				if (entity.getContent_mobile().startsWith("http")
						&& entity.getContent_mobile().endsWith("gif")) {
					int index = entity.getContent_mobile().lastIndexOf("/") + 1;
					String gifName = entity.getContent_mobile().substring(index);
					textHolder.fromContent.insertGif("['" + gifName + "']");

				} else {
					textHolder.fromContent.insertGif(entity.getContent_mobile());

				}
				textHolder.time.setText(entity.getCreatedate());

				// The own avatar is "72" for a tourist, when AppContext.own or its head icon is
				// missing, or when the head icon is "h_noavatar2.gif" in any case; otherwise it is
				// the head icon itself.
				String icon = "72";
				if (AppContext.isTourist) {
					icon = "72";
				} else if (AppContext.own != null && AppContext.own.getHead_icon() != null) {
					String headicon =AppContext.own.getHead_icon();
					if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
						icon = "72";
					} else {
						icon = headicon;
					}
				}
				// The tag records which avatar was last loaded into this recycled view, so
				// rebinding the same value skips reloading it.
				if (!icon.equals(textHolder.fromIcon.getTag())) {
					AppContext.setHeadImage(textHolder.fromIcon, icon, mContext);
					textHolder.fromIcon.setTag(icon);
				}
				textHolder.fromIcon.setOnClickListener(getHeadIconOnClick(entity.getSenderid()));
			} else {
				textHolder.fromContainer.setVisibility(View.GONE);
				textHolder.toContainer.setVisibility(View.VISIBLE);
				if (entity.getContent_mobile().startsWith("http")
						&& entity.getContent_mobile().endsWith("gif")) {
					int index =entity.getContent_mobile().lastIndexOf("/") + 1;
					String gifName = entity.getContent_mobile().substring(index);
					textHolder.toContent.insertGif("['" + gifName + "']");
				} else {
					textHolder.toContent.insertGif(entity.getContent_mobile());
				}
				textHolder.time.setText(entity.getCreatedate());
				
				if (!friendIconPath.equals(textHolder.toIcon.getTag())) {
					AppContext.setHeadImage(textHolder.toIcon, friendIconPath, mContext);
					textHolder.toIcon.setTag(friendIconPath);
				}
				// Text rows never show the sender's nickname; image rows set it instead.
				textHolder.nick_name.setVisibility(View.GONE);
				textHolder.toIcon.setOnClickListener(getHeadIconOnClick(entity.getSenderid()));
			}
		}else if(type==IMAGE_TYPE_MESSAGE){
			final P2PMessageBean entity = list.get(position);
			imageHolder.time.setVisibility(View.VISIBLE);
			if (position > 1){
				P2PMessageBean foreEntiry = list.get(position - 1);
				if (foreEntiry.getCreatedate().substring(0, 17).equals(entity.getCreatedate().substring(0, 17))) {
					imageHolder.time.setVisibility(View.GONE);
				}
			}
			if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				imageHolder.fromContainer.setVisibility(View.VISIBLE);
				imageHolder.toContainer.setVisibility(View.GONE);
				if (entity.getSid() == null) {
					// Image send states: 1 hides the indicator and clears the progress text, 3
					// spins with a waiting label, 0 spins, and 2 shows the clickable failure icon.
					if (entity.getIsouttime() == 1) {
						imageHolder.loadingRight.setVisibility(View.GONE);
						imageHolder.progress.setText("");
					} else if (entity.getIsouttime() == 3) {
						imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
						imageHolder.loadingRight.setVisibility(View.VISIBLE);
						imageHolder.loadingRight.startAnimation(mAnimation);
						imageHolder.progress.setText("等待中...");
					} else if (entity.getIsouttime() == 0) {
						imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
						imageHolder.loadingRight.setVisibility(View.VISIBLE);
						imageHolder.loadingRight.startAnimation(mAnimation);
					} else if (entity.getIsouttime() == 2) {
						imageHolder.loadingRight.setVisibility(View.VISIBLE);
						imageHolder.loadingRight.setBackgroundResource(R.drawable.send_fail);
						imageHolder.loadingRight.clearAnimation();
						imageHolder.progress.setText("");
						imageHolder.loadingRight.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								entity.setCreatedate(MyDateUtil.getDateEN());
								Message message=Message.obtain();
								message.what = RESEND_FAIL_MESSAGE_IMAGE;
								Bundle bundle = new Bundle();
								bundle.putSerializable("message_bean", entity);
								message.setData(bundle);
								// The row position lets the handler find which list entry to
								// update once the resend finishes.
								message.arg1=position;
								mHandler.sendMessage(message);
							}
						});
					} 
				} else {
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.progress.setText("");
				}
				// Type "1" loads the picture: content starting with "file" is a server-relative
				// path and gets UploadFile.GET_URL prefixed, anything else is used as a full URI.
				// Type "2" shows a fixed file image.
				if (entity.getMessage_type().equals("1")) {//发送的图片格式的消息
					if(entity.getContent_mobile().startsWith("file")){
						bitmapUtils.display(imageHolder.fromContent, UploadFile.GET_URL+ entity.getContent_mobile(),new CustomBitmapLoadCallBack());
					}else{
						bitmapUtils.display(imageHolder.fromContent, entity.getContent_mobile(),new CustomBitmapLoadCallBack());
					}
				} else if (entity.getMessage_type().equals("2")) {//发送的文件格式的消息
					imageHolder.fromContent.setImageResource(R.drawable.file_upload_image);
				}
				final ImageView fromContent=imageHolder.fromContent;
				imageHolder.fromContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The static flag is set before the callback so SingleChatRoomActivity can
						// tell that the image viewer is being opened.
						SingleChatRoomActivity.isShowImageActivity = true;
						callback.showImage(entity);
					}
				});

				imageHolder.time.setText(entity.getCreatedate());
				// Same avatar rules as the text row except that tourist mode is not checked here.
				String icon = "72";
				if (AppContext.own != null && AppContext.own.getHead_icon() != null) {
					String headicon = AppContext.own.getHead_icon();
					if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
						icon = "72";
					} else {
						icon = headicon;
					}
				}
				if (!icon.equals(imageHolder.fromIcon.getTag())) {
					AppContext.setHeadImage(imageHolder.fromIcon, icon, mContext);
					imageHolder.fromIcon.setTag(icon);
				}
				imageHolder.fromIcon.setOnClickListener(getHeadIconOnClick(entity.getSenderid()));
			} else {
				imageHolder.fromContainer.setVisibility(View.GONE);
				imageHolder.toContainer.setVisibility(View.VISIBLE);
				
				// Logged for every incoming image-layout row, including file messages where the
				// address is not loaded.
				Log.e("thumbsrcAddress-----", UploadFile.GET_URL+ entity.getContent_mobile());
				if (entity.getMessage_type().equals("1")) {//接收到的图片格式的消息
					if(entity.getContent_mobile().startsWith("file")){
						String thumbsrcAddress = UploadFile.GET_URL + entity.getContent_mobile();
						bitmapUtils.display(imageHolder.toContent, thumbsrcAddress,new CustomBitmapLoadCallBack());
					}else{
						bitmapUtils.display(imageHolder.toContent, entity.getContent_mobile(),new CustomBitmapLoadCallBack());
					}
				} else if (entity.getMessage_type().equals("2")) {//接收到的文件格式的消息
					imageHolder.toContent.setImageResource(R.drawable.file_upload_image);
				}
				final ImageView toContent=imageHolder.toContent;
				imageHolder.toContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SingleChatRoomActivity.isShowImageActivity = true;
						callback.showImage(entity);
					}
				});
				imageHolder.time.setText(entity.getCreatedate());
				if (!friendIconPath.equals(imageHolder.toIcon.getTag())) {
					AppContext.setHeadImage(imageHolder.toIcon,friendIconPath, mContext);
					imageHolder.toIcon.setTag(friendIconPath);
				}
				// Unlike text rows, incoming image rows show the sender's name.
				imageHolder.nick_name.setText(entity.getSendername());
				imageHolder.toIcon.setOnClickListener(getHeadIconOnClick(entity.getSenderid()));
			}
		}
		return convertView;
	}
	@Override
	public boolean areAllItemsEnabled() {
		// With every row disabled, ListView item clicks and the selector never fire; taps reach
		// only the listeners set on the avatars, images and failure icons.
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	/**
	 * A fresh listener is built on each bind, capturing the sender id to pass as the "friendId"
	 * extra.
	 */
	private OnClickListener getHeadIconOnClick(final String id) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentTo = new Intent(mContext, FriendDetailActivity.class);
				intentTo.putExtra("friendId", id);
				mContext.startActivity(intentTo);
			}
		};
	}
	/**
	 * Unlike the image resend, this Message carries no position, only the serialized bean under
	 * "message_bean".
	 */
	private void sendResendHandlerMessage(P2PMessageBean entity){
		Message message=Message.obtain();
		message.what = RESEND_FAIL_MESSAGE;
		Bundle bundle = new Bundle();
		bundle.putSerializable("message_bean", entity);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}
	/**
	 * Caches the views of chat_lv_item so getView avoids repeated findViewById on recycled rows.
	 */
	public static class TextViewHolder{
		public   TextView time;
		public   MyTextViewEx fromContent;
		public   MyTextViewEx toContent;
		public   ImageView loading_left;
		public   ImageView loading_right;
		public   TextView nick_name;
		public   CustomShapeImageView fromIcon;
		public   CustomShapeImageView toIcon;
		public   ViewGroup fromContainer;
		public   ViewGroup toContainer;
		public TextViewHolder(View root) {
			fromContainer = (ViewGroup) root.findViewById(R.id.chart_from_container);
			toContainer= (ViewGroup) root.findViewById(R.id.chart_to_container);
			fromContent = (MyTextViewEx) root.findViewById(R.id.chat_from_content);
			toContent = (MyTextViewEx) root.findViewById(R.id.chat_to_content);
			time = (TextView) root.findViewById(R.id.chat_time);
			loading_right= (ImageView) root.findViewById(R.id.loading_right);
			loading_left= (ImageView) root.findViewById(R.id.loading_left);
			nick_name= (TextView) root.findViewById(R.id.nick_name);
			fromIcon = (CustomShapeImageView) root.findViewById(R.id.chat_from_icon);
			toIcon = (CustomShapeImageView) root.findViewById(R.id.chat_to_icon);
		}
	}

	/**
	 * Caches the views of chat_lv_image_item; progress holds the waiting label for queued uploads.
	 */
	public static class ImageViewHolder{
		public   TextView time;
		public   ImageView fromContent;
		public   ImageView toContent;
		public   ImageView loadingLeft;
		public   ImageView loadingRight;
		public   TextView nick_name;
		public   CustomShapeImageView fromIcon;
		public   CustomShapeImageView toIcon;
		public   ViewGroup fromContainer;
		public   ViewGroup toContainer;
		public   TextView progress;
		public ImageViewHolder(View root) {
			progress = (TextView) root.findViewById(R.id.upload_progress);
			fromContainer = (ViewGroup) root.findViewById(R.id.chart_from_container_image);
			toContainer= (ViewGroup) root.findViewById(R.id.chart_to_container_image);
			fromContent = (ImageView) root.findViewById(R.id.chat_from_image);
			toContent = (ImageView) root.findViewById(R.id.chat_to_image);
			time = (TextView) root.findViewById(R.id.chat_time_image);
			loadingRight= (ImageView) root.findViewById(R.id.loading_right_image);
			loadingLeft= (ImageView) root.findViewById(R.id.loading_left_image);
			nick_name= (TextView) root.findViewById(R.id.nick_name_image);
			fromIcon = (CustomShapeImageView) root.findViewById(R.id.chat_from_icon_image);
			toIcon = (CustomShapeImageView) root.findViewById(R.id.chat_to_icon_image);
		}
	}
	
	/**
	 * Must be called before the list is shown if images can be tapped, since the click handlers
	 * call callback directly.
	 */
	public void setCallbackFrom(CallBack callback) {
		this.callback = callback;
	}
	
	public interface CallBack {
		public void showImage(P2PMessageBean entity);// 点击图片
	}
	
	/**
	 * Replaces the default display so loaded bitmaps fade in; the empty onLoading drops progress
	 * updates.
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}
		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			SingleChatMsgAdapter.this.fadeInDisplay(container, bitmap);
		}
	}
	
	/**
	 * Cross-fades from a transparent layer to the bitmap over 500 ms instead of swapping the image
	 * in at once.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] { TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}
}
