/*
 * Binds a list of topic messages to list rows of three kinds: plain or emoji text, images and file
 * attachments. getItemViewType turns each message's numeric type into one of three row types, and
 * getView inflates or reuses the matching layout through a view holder. It then fills in the time
 * label, the avatar and either the own-message side or the other-sender side. The time label is
 * compared with the previous message's time so that repeated times are hidden. Taps and long
 * presses are passed to a CallBack the host sets with setCallbackFrom. Images go through a shared
 * BitmapUtils instance that fades them in when they finish loading.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.FriendDetailActivity;
import com.calnolia.zzchatroom.bean.TopicInfoContent;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 颜表情、图文混排
 */
public class TopicQuestInfoAdapter extends BaseAdapter {

	/**
	 * Used to load avatars through AppContext.setHeadImage and as the starting context for
	 * FriendDetailActivity.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The adapter keeps the caller's list object itself rather than a copy, so getCount, getView
	 * and the click listeners read it live at the moment they run.
	 */
	private List<TopicInfoRequest> list;
	public BitmapUtils bitmapUtils;
	/**
	 * A single animation instance is shared by every loading indicator the adapter starts, in all
	 * rows.
	 */
	private Animation animation;
	/**
	 * The first, empty layer of the fade-in transition in fadeInDisplay.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);

	/**
	 * Row type ids must run from 0 to getViewTypeCount() - 1, because ListView uses them as
	 * indexes into its recycle bins.
	 */
	final int TYPE_TEXT = 0;
	final int TYPE_IMAGE = 1;
	final int TYPE_FILE = 2;

	public TopicQuestInfoAdapter(Context context, List<TopicInfoRequest> msgs) {
		list = msgs;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		// 加载图片Sd卡工具
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// These defaults apply to every display call made through bitmapUtils, including avatars
		// and file icons shown by this adapter.
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		// RGB_565 stores 2 bytes per pixel and no alpha channel, half the memory of ARGB_8888 for
		// each decoded thumbnail.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		// 等待动画
		animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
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
	public int getItemViewType(int position) {
		// Unknown codes fall back to TYPE_TEXT.
		int result = TYPE_TEXT;
		String type = list.get(position).getMsgType();
		// A null msgType counts as code 1. Otherwise it must be a decimal string, or parseInt
		// throws. Examples: "1" gives TYPE_TEXT, "2" gives TYPE_FILE, "7" gives TYPE_IMAGE, and
		// "3" stays TYPE_TEXT.
		int msgType = type != null ? Integer.parseInt(type) : 1;
		if (msgType == 1) {
			result = TYPE_TEXT;
		} else if (msgType == 2) {
			result = TYPE_FILE;
		} else if (msgType == 7) {
			result = TYPE_IMAGE;
		}

		return result;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return (0, 1 and 2), or a
		// recycled view of another type could be handed back.
		return 3;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Together with isEnabled this makes every row non-selectable as a whole. Taps are handled
		// only by listeners on the avatar, content and file views inside the row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it does not stay with a message if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getView runs in three phases: get a holder (new or recycled), compute the time label,
		// then fill in the sender-dependent views. Only the holder that matches the type is
		// non-null, and each case below uses only that holder.
		int type = getItemViewType(position);
		TextViewHolder textHolder = null;
		ImageViewHolder imageHolder = null;
		FileViewHolder fileHolder = null;
		final TopicInfoRequest entity = list.get(position);

		// With no recycled view, the layout for this type is inflated and its child views are
		// looked up once and stored in a holder kept as the row's tag.
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT:
				// With a null root the layout is inflated without a parent, and the ListView later
				// supplies the row's layout params.
				convertView = mInflater.inflate(R.layout.chat_lv_item, null);
				textHolder = new TextViewHolder();
				textHolder.fromContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_from_container);
				textHolder.toContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_to_container);
				textHolder.fromContent = (MyTextViewEx) convertView
						.findViewById(R.id.chat_from_content);
				textHolder.toContent = (MyTextViewEx) convertView
						.findViewById(R.id.chat_to_content);
				textHolder.time = (TextView) convertView
						.findViewById(R.id.chat_time);
				// 发送失败
				textHolder.loading_right = (ImageView) convertView
						.findViewById(R.id.loading_right);
				textHolder.loading_left = (ImageView) convertView
						.findViewById(R.id.loading_left);
				// 名称
				textHolder.nick_name = (TextView) convertView
						.findViewById(R.id.nick_name);
				textHolder.nick_name_from = (TextView) convertView
						.findViewById(R.id.nick_name_from);
				// 头像
				textHolder.fromIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_from_icon);
				textHolder.toIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_to_icon);
				// Storing the holder as the row tag lets the reuse branch below skip every
				// findViewById call.
				convertView.setTag(textHolder);
				break;
			case TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.chat_lv_image_item,
						null);
				imageHolder = new ImageViewHolder();
				// 进度
				imageHolder.progress = (TextView) convertView
						.findViewById(R.id.upload_progress);
				imageHolder.fromContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_from_container_image);
				imageHolder.toContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_to_container_image);
				imageHolder.fromContent = (ImageView) convertView
						.findViewById(R.id.chat_from_image);
				imageHolder.toContent = (ImageView) convertView
						.findViewById(R.id.chat_to_image);
				imageHolder.time = (TextView) convertView
						.findViewById(R.id.chat_time_image);
				// 发送失败
				imageHolder.loadingRight = (ImageView) convertView
						.findViewById(R.id.loading_right_image);
				imageHolder.loadingLeft = (ImageView) convertView
						.findViewById(R.id.loading_left_image);
				// 名称
				imageHolder.nick_name_to = (TextView) convertView
						.findViewById(R.id.nick_name_image);
				imageHolder.nick_name_from = (TextView) convertView
						.findViewById(R.id.nick_name_from_image);
				// 头像
				imageHolder.fromIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_from_icon_image);
				imageHolder.toIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_to_icon_image);
				convertView.setTag(imageHolder);
				break;

			case TYPE_FILE:
				convertView = mInflater.inflate(R.layout.chat_lv_file_item,
						null);
				fileHolder = new FileViewHolder();
				fileHolder.fromContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_from_container_image);
				fileHolder.toContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_to_container_image);
				fileHolder.time = (TextView) convertView
						.findViewById(R.id.chat_time_image);
				fileHolder.nick_name_to = (TextView) convertView
						.findViewById(R.id.nick_name_image);
				fileHolder.nick_name_from = (TextView) convertView
						.findViewById(R.id.nick_name_from_image);
				fileHolder.fromIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_from_icon_image);
				fileHolder.toIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_to_icon_image);
				// 文件to
				fileHolder.file_to = (RelativeLayout) convertView
						.findViewById(R.id.file_to);
				fileHolder.file_icon = (ImageView) convertView
						.findViewById(R.id.file_icon);
				fileHolder.file_text = (TextView) convertView
						.findViewById(R.id.file_text);
				fileHolder.file_size = (TextView) convertView
						.findViewById(R.id.file_size);
				fileHolder.file_msg = (TextView) convertView
						.findViewById(R.id.file_msg);
				fileHolder.progress = (ProgressBar) convertView
						.findViewById(R.id.progress);
				// 文件from
				fileHolder.file_from = (RelativeLayout) convertView
						.findViewById(R.id.file_from);
				fileHolder.file_icon_from = (ImageView) convertView
						.findViewById(R.id.file_icon_from);
				fileHolder.file_text_from = (TextView) convertView
						.findViewById(R.id.file_text_from);
				fileHolder.file_size_from = (TextView) convertView
						.findViewById(R.id.file_size_from);
				fileHolder.file_msg_from = (TextView) convertView
						.findViewById(R.id.file_msg_from);
				fileHolder.progress_from = (ProgressBar) convertView
						.findViewById(R.id.progress_from);

				convertView.setTag(fileHolder);
				break;
			}

		} else {
			// ListView recycles rows only within the same view type, so the tag can be cast to the
			// holder class that matches type.
			switch (type) {
			case TYPE_TEXT:
				textHolder = (TextViewHolder) convertView.getTag();
				break;
			case TYPE_IMAGE:
				imageHolder = (ImageViewHolder) convertView.getTag();
				break;

			case TYPE_FILE:
				fileHolder = (FileViewHolder) convertView.getTag();
				break;
			}
		}

		Log.e("TAG", "headIcon---" + entity.getHeadicon());

		switch (type) {
		case TYPE_TEXT:
			// Text is the mobile content when present. Otherwise an emoji image path is turned
			// into a face token, and with neither the row shows an empty string.
			String text = "";
			TopicInfoContent msgInfo = entity.getContent_mobile();
			if (msgInfo != null
					&& msgInfo.getContent_mobile() != null
					&& !msgInfo.getContent_mobile().isEmpty()) {
				text = msgInfo.getContent_mobile();
			} else if (msgInfo != null && msgInfo.getImg_src() != null
					&& !msgInfo.getImg_src().isEmpty()) {
				// Only the file name after the last slash is kept, e.g. "a/b/smile.gif" gives
				// "['smile.gif']". With no slash, lastIndexOf returns -1 and the whole string is
				// used.
				int index = msgInfo.getImg_src().lastIndexOf("/");
				String faceSrc = msgInfo.getImg_src().substring(index + 1);
				text = "['" + faceSrc + "']";
			}
			// The created date must be non-null, since equals is called on it. The value "-100"
			// marks a message still being sent.
			String date = entity.getCreatedate();
			String time;
			// A real date is formatted from the stored string. A pending message that has not
			// timed out shows the current time from getDateEN instead.
			if (!date.equals("-100")) {
				time = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
			} else {
				if (entity.getIsTimeout() == 1) {
					time = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(date));
				} else {
					time = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
			}
			// 发送不成功不显示时间
			if (entity.getIsTimeout() == 1) {
				textHolder.time.setVisibility(View.GONE);
			} else {
				textHolder.time.setVisibility(View.VISIBLE);
			}
			// 与上一条时间相同则不显示时间
			TopicInfoRequest entity1 = null;
			// For position 0 the list lookup at -1 throws IndexOutOfBoundsException, which is
			// caught so the first row has no previous message.
			try {
				entity1 = list.get(position - 1);
			} catch (IndexOutOfBoundsException e) {
				entity1 = null;
			}
			// The time is hidden when the previous row shows the same friendly time. For example,
			// if both format to "10:05", only the earlier row keeps its label.
			if (entity1 != null && entity1.getCreatedate() != null) {
				String upData = entity1.getCreatedate();
				if (!upData.equals("-100")) {
					String upTime = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(upData));
					if (upTime.equals(time)) {
						textHolder.time.setVisibility(View.GONE);
					}
				} else {
					// If the previous message is still pending and has not timed out, this row's
					// time is hidden as well. A timed-out previous message leaves the visibility
					// set above unchanged.
					if (entity1.getIsTimeout() == 1) {
						//发送超时
					}else{
						//隐藏时间
						textHolder.time.setVisibility(View.GONE);
					}
					
				}

			}

			String sendId = entity.getSenderid();
			// The row is drawn on the "from" side when the sender equals the current user's
			// eternal id. This needs a non-null sender id and a non-null user from getLoginUser.
			if (sendId.equals(AppContext.appContext.getLoginUser()
					.getUserEternalId())) {
				textHolder.fromContainer.setVisibility(View.VISIBLE);
				textHolder.toContainer.setVisibility(View.GONE);
				// For the user's own pending message, the right-hand indicator shows either a
				// spinning loader or, after a timeout, a fail icon that can be tapped to retry.
				if (date.equals("-100")) {
					if (entity.getIsTimeout() == 1) {
						// 发送失败
						textHolder.loading_right
								.setBackgroundResource(R.drawable.send_fail);
						textHolder.loading_right.clearAnimation();
						// The retry goes to the host with the entity and its row position, so the
						// host can update or resend that exact row.
						textHolder.loading_right
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (callback != null)
											callback.sendTimeout(v, entity,
													position);
									}
								});
					} else {
						textHolder.loading_right
								.setBackgroundResource(R.drawable.loading1);
						textHolder.loading_right.startAnimation(animation);
						// Recycled rows can still carry an older retry listener, so it is cleared
						// explicitly while the message is still loading.
						textHolder.loading_right.setOnClickListener(null);
					}

					textHolder.loading_right.setVisibility(View.VISIBLE);
				} else {
					textHolder.loading_right.clearAnimation();
					textHolder.loading_right.setVisibility(View.INVISIBLE);
				}
				textHolder.fromContent.insertGif(text);
				textHolder.time.setText(time);
				textHolder.nick_name_from.setVisibility(View.GONE);
				// Own avatar: "72" for tourists, when no own profile or head icon is loaded, or
				// when the head icon is "h_noavatar2.gif". In all other cases the user's head icon
				// is used.
				String icon = "72";
				if (AppContext.isTourist) {
					icon = "72";
				} else if (AppContext.own != null
						&& AppContext.own.getHead_icon() != null) {
					String headicon = AppContext.own.getHead_icon();
					if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
						icon = "72";
					} else {
						icon = headicon;
					}
				}
				// The avatar view's own tag records the icon last loaded into it, so a recycled
				// row showing the same icon does not reload it.
				if (!icon.equals(textHolder.fromIcon.getTag())) {
					AppContext.setHeadImage(textHolder.fromIcon, icon, mContext);
					textHolder.fromIcon.setTag(icon);
				}
				// The listener keeps the row position and picks its action from the id of the view
				// that was tapped.
				textHolder.fromIcon.setOnClickListener(new ImageViewListen(
						position));

				// Returning false leaves the long press unconsumed, so a click listener on the
				// same view can still fire afterwards.
				textHolder.fromContent.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});

			} else {
				textHolder.fromContainer.setVisibility(View.GONE);
				textHolder.toContainer.setVisibility(View.VISIBLE);
				// For another sender, the left-hand indicator only spins while the date is "-100"
				// and has no fail state or retry action.
				if (date.equals("-100")) {
					textHolder.loading_left.setVisibility(View.VISIBLE);
					textHolder.loading_left.startAnimation(animation);
				} else {
					textHolder.loading_left.clearAnimation();
					textHolder.loading_left.setVisibility(View.INVISIBLE);
				}
				textHolder.toContent.insertGif(text);
				textHolder.time.setText(time);
				textHolder.nick_name.setVisibility(View.GONE);
				String icon = "72";
				// A sender id whose first character is an ASCII letter always gets the default
				// avatar "72". Any other id uses the message's head icon when it is non-empty.
				// substring(0, 1) needs a non-empty sender id.
				Pattern p = Pattern.compile("[a-zA-Z]");
				boolean match = p.matcher(entity.getSenderid().substring(0, 1))
						.matches();
				if (match) {
					icon = "72";
				} else {
					if (entity.getHeadicon() != null
							&& !entity.getHeadicon().equals("")) {
						icon = entity.getHeadicon();
					}
				}
				if (!icon.equals(textHolder.toIcon.getTag())) {
					AppContext.setHeadImage(textHolder.toIcon, icon, mContext);
					textHolder.toIcon.setTag(icon);
				}
				textHolder.toIcon.setOnClickListener(new ImageViewListen(
						position));

				textHolder.toContent.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});
			}
			break;

		case TYPE_IMAGE:
			// Image rows use the same rules as text rows for the time label: how it is computed,
			// hidden after a timeout, and hidden when it repeats the previous row's time.
			String date1 = entity.getCreatedate();
			String time1;
			if (!date1.equals("-100")) {
				time1 = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(
						date1));
			} else {
				if (entity.getIsTimeout() == 1) {
					time1 = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(date1));
				} else {
					time1 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
			}
			TopicInfoContent msgInfo1 = entity.getContent_mobile();
			// 发送不成功不显示时间
			if (entity.getIsTimeout() == 1) {
				imageHolder.time.setVisibility(View.GONE);
			} else {
				imageHolder.time.setVisibility(View.VISIBLE);
			}
			TopicInfoRequest entity2 = null;
			try {
				entity2 = list.get(position - 1);
			} catch (IndexOutOfBoundsException e) {
				entity2 = null;
			}
			if (entity2 != null && entity2.getCreatedate() != null) {
				String upData = entity2.getCreatedate();
				if (!upData.equals("-100")) {
					String upTime = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(upData));
					if (upTime.equals(time1)) {
						imageHolder.time.setVisibility(View.GONE);
					}
				} else {
					if (entity2.getIsTimeout() == 1) {
						// 发送超时
					} else {
						imageHolder.time.setVisibility(View.GONE);
					}
				}
			}

			String sendId1 = entity.getSenderid();
			// The user's own image shows an upload state on the right-hand indicator and in the
			// progress text.
			if (sendId1.equals(AppContext.appContext.getLoginUser()
					.getUserEternalId())) {
				imageHolder.fromContainer.setVisibility(View.VISIBLE);
				imageHolder.toContainer.setVisibility(View.GONE);
				imageHolder.time.setText(time1);
				String icon = "72";
				if (AppContext.isTourist) {
					icon = "72";
				} else if (AppContext.own != null
						&& AppContext.own.getHead_icon() != null) {
					String headicon = AppContext.own.getHead_icon();
					if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
						icon = "72";
					} else {
						icon = headicon;
					}
				}
				if (!icon.equals(imageHolder.fromIcon.getTag())) {
					AppContext.setHeadImage(imageHolder.fromIcon, icon,
							mContext);
					imageHolder.fromIcon.setTag(icon);
				}
				imageHolder.fromIcon.setOnClickListener(new ImageViewListen(
						position));

				// Upload codes used here: 5 uploading, 6 uploaded, 7 failed, 8 waiting. Any other
				// value clears the indicator and the progress text.
				final int fileStatus = entity.getFileStatus();

				if (fileStatus == 5) {
					// 上传中
					imageHolder.loadingRight.setVisibility(View.VISIBLE);
					imageHolder.loadingRight
							.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.startAnimation(animation);
					imageHolder.loadingRight.setOnClickListener(null);
					// Shows the upload percentage as text, e.g. progress 40 gives "40%".
					imageHolder.progress
							.setText(entity.getProgress() + "%");
				} else if (fileStatus == 6) {
					// 已经上传
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.progress.setText("");

				} else if (fileStatus == 7) {
					// 上传失败
					imageHolder.loadingRight.setVisibility(View.VISIBLE);
					imageHolder.loadingRight
							.setBackgroundResource(R.drawable.send_fail);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.progress.setText("");
					// Tapping the fail icon hands the entity to callback.onClick, the same entry
					// point the file rows use.
					imageHolder.loadingRight
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (callback != null)
										callback.onClick(entity);
								}
							});

				} else if (fileStatus == 8) {
					// 等待上传
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight
							.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText("等待发送");

				} else {
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight
							.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText("");
				}

				// The thumbnail path is preferred, and the full image path is used only when the
				// thumbnail path is null or empty.
				String imgSrc = msgInfo1.getImg_src();
				String imgThumbsrc = msgInfo1.getImg_thumbsrc();

				if(imgThumbsrc != null && !imgThumbsrc.isEmpty()){
					// 以file开头为网络图片，否则为本地图片
					if (imgThumbsrc.startsWith("file")) {
						// Paths starting with "file" are served paths and get the GET_URL prefix.
						// Any other path is passed to BitmapUtils as it is. "&amp;" is decoded to
						// "&" so the URL matches the real query string.
						String thumbsrcAddress = UploadFile.GET_URL + imgThumbsrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						// A second pass also decodes a value that was escaped twice, e.g.
						// "&amp;amp;" becomes "&amp;" and then "&".
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						Log.e("网络缩略图from", "网络缩略图from = " + thumbsrcAddress);
						// The content view's tag holds the address last displayed, so the same
						// address is not loaded again when the row is rebound.
						if(!thumbsrcAddress.equals(imageHolder.fromContent.getTag())){
							bitmapUtils.display(imageHolder.fromContent,
									thumbsrcAddress,
									new CustomBitmapLoadCallBack());
							imageHolder.fromContent.setTag(thumbsrcAddress);
						}
					} else {
						Log.e("本地缩略图from", "本地缩略图from = " + imgThumbsrc);
						//判断相同路径则不重复加载
						if(!imgThumbsrc.equals(imageHolder.fromContent.getTag())){
							bitmapUtils.display(imageHolder.fromContent,
									imgThumbsrc, new CustomBitmapLoadCallBack());
							imageHolder.fromContent.setTag(imgThumbsrc);
						}
					}
					
				}else if(imgSrc != null && !imgSrc.isEmpty()){
					// 为真，网络，假，本地
					if (imgSrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						Log.e("网络原图from", "网络原图from = " + thumbsrcAddress);
						if(!thumbsrcAddress.equals(imageHolder.fromContent.getTag())){
							bitmapUtils.display(imageHolder.fromContent,
									thumbsrcAddress,
									new CustomBitmapLoadCallBack());
							imageHolder.fromContent.setTag(thumbsrcAddress);
						}
					} else {
						Log.e("本地原图from", "本地原图from = " + imgSrc);
						//判断相同路径则不重复加载
						if(!imgSrc.equals(imageHolder.fromContent.getTag())){
							bitmapUtils.display(imageHolder.fromContent,
									imgSrc, new CustomBitmapLoadCallBack());
							imageHolder.fromContent.setTag(imgSrc);
						}
					}
				}

				// The path is read back from the tag just set, so the tap handler gets the full
				// address that was displayed, prefix included.
				final String imgPath = (String) imageHolder.fromContent
						.getTag();
				imageHolder.fromContent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.showImage(v, entity, imgPath);
					}
				});

				imageHolder.fromContent.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});

			} else {

				// Another sender's image uses the same thumbnail-first loading on the left-hand
				// view. It has no upload status handling.
				imageHolder.fromContainer.setVisibility(View.GONE);
				imageHolder.toContainer.setVisibility(View.VISIBLE);
				imageHolder.time.setText(time1);
				String icon = "72";
				Pattern p = Pattern.compile("[a-zA-Z]");
				Matcher m = p
						.matcher(entity.getSenderid().substring(0, 1));
				boolean match = m.matches();
				if (match) {
					icon = "72";
				} else {
					if (entity.getHeadicon() != null
							&& !entity.getHeadicon().equals("")) {
						icon = entity.getHeadicon();
					}
				}
				if (!icon.equals(imageHolder.toIcon.getTag())) {
					AppContext
							.setHeadImage(imageHolder.toIcon, icon, mContext);
					imageHolder.toIcon.setTag(icon);
				}
				imageHolder.toIcon
						.setOnClickListener(new ImageViewListen(position));

				// Same selection as the own-image branch: thumbnail first, and "file"-prefixed
				// paths get the GET_URL prefix and the "&amp;" decoding.
				String imgSrc = msgInfo1.getImg_src();
				String imgThumbsrc = msgInfo1.getImg_thumbsrc();

				if(imgThumbsrc != null && !imgThumbsrc.isEmpty()){
					// 以file开头为网络图片，否则为本地图片
					if (imgThumbsrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgThumbsrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						Log.e("网络缩略图to", "网络缩略图to = " + thumbsrcAddress);
						//判断相同路径则不重复加载
						if(!thumbsrcAddress.equals(imageHolder.toContent.getTag())){
							bitmapUtils.display(imageHolder.toContent,
									thumbsrcAddress,
									new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(thumbsrcAddress);
						}
					} else {
						Log.e("本地缩略图to", "本地缩略图to = " + imgSrc);
						//判断相同路径则不重复加载
						if(!imgThumbsrc.equals(imageHolder.toContent.getTag())){
							bitmapUtils.display(imageHolder.toContent,
									imgThumbsrc, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(imgThumbsrc);
						}
					}
				}else if(imgSrc != null && !imgSrc.isEmpty()){
					// 为真，网络，假，本地
					if (imgSrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&");
						Log.e("网络原图to", "网络原图to = " + thumbsrcAddress);
						//判断相同路径则不重复加载
						if(!thumbsrcAddress.equals(imageHolder.toContent.getTag())){
							bitmapUtils.display(imageHolder.toContent,
									thumbsrcAddress,
									new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(thumbsrcAddress);
						}
					} else {
						Log.e("本地原图to", "本地原图to = " + imgSrc);
						//判断相同路径则不重复加载
						if(!imgSrc.equals(imageHolder.toContent.getTag())){
							bitmapUtils.display(imageHolder.toContent,
									imgSrc, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(imgSrc);
						}
					}
				}

				// As on the own side, the tap handler gets the address stored in the tag after
				// loading.
				final String imgPath = (String) imageHolder.toContent.getTag();
				imageHolder.toContent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.showImage(v, entity, imgPath);
					}
				});
				
				imageHolder.toContent.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});

			}

			break;

		case TYPE_FILE:
			// File rows use the same time-label rules as text and image rows.
			String date2 = entity.getCreatedate();
			String time2;
			if (!date2.equals("-100")) {
				time2 = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(
						date2));
			} else {
				if (entity.getIsTimeout() == 1) {
					time2 = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(date2));
				} else {
					time2 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
			}
			// 发送不成功不显示时间
			if (entity.getIsTimeout() == 1) {
				fileHolder.time.setVisibility(View.GONE);
			} else {
				fileHolder.time.setVisibility(View.VISIBLE);
			}
			TopicInfoRequest entity3 = null;
			try {
				entity3 = list.get(position - 1);
			} catch (IndexOutOfBoundsException e) {
				entity3 = null;
			}
			if (entity3 != null && entity3.getCreatedate() != null) {
				String upData = entity3.getCreatedate();
				if (!upData.equals("-100")) {
					String upTime = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(upData));
					if (upTime.equals(time2)) {
						fileHolder.time.setVisibility(View.GONE);
					}
				} else {
					if (entity3.getIsTimeout() == 1) {
						// 发送超时
					} else {
						fileHolder.time.setVisibility(View.GONE);
					}
				}
			}

			String sendId2 = entity.getSenderid();
			// The content object must be non-null in both branches, since the file name, icon name
			// and length are read from it directly.
			final TopicInfoContent msgInfo2 = entity.getContent_mobile();
			if (sendId2.equals(AppContext.appContext.getLoginUser()
					.getUserEternalId())) {
				fileHolder.fromContainer.setVisibility(View.VISIBLE);
				fileHolder.toContainer.setVisibility(View.GONE);
				fileHolder.time.setText(time2);
				fileHolder.nick_name_from.setVisibility(View.GONE);
				fileHolder.nick_name_from.setClickable(true);
				String icon = "72";
				if (AppContext.isTourist) {
					icon = "72";
				} else if (AppContext.own != null
						&& AppContext.own.getHead_icon() != null) {
					String headicon = AppContext.own.getHead_icon();
					if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
						icon = "72";
					} else {
						icon = headicon;
					}
				}
				if (!icon.equals(fileHolder.fromIcon.getTag())) {
					AppContext.setHeadImage(fileHolder.fromIcon, icon, mContext);
					fileHolder.fromIcon.setTag(icon);
				}

				fileHolder.fromIcon
						.setOnClickListener(new ImageViewListen(position));
				// The file name and the length string are shown exactly as stored. The icon name
				// is only used to build an asset path below.
				String from_fileNmae = msgInfo2.getFile();
				String from_fileIcon = msgInfo2.getFile_ico();
				String from_fileLength = msgInfo2.getFile_length();

				fileHolder.file_text_from.setText(from_fileNmae);
				fileHolder.file_size_from.setText(from_fileLength);

				// Own-file upload codes: 5 shows the progress bar at the current percent, 6 shows
				// "已发送" at 100, 7 shows "发送失败", 8 shows a visible bar at 0 with "等待发送", and other
				// codes clear the text.
				final int fileStatus = entity.getFileStatus();

				if (fileStatus == 5) {
					// 上传中
					fileHolder.progress_from.setVisibility(View.VISIBLE);
					fileHolder.file_msg_from.setText("");
					fileHolder.progress_from.setProgress(entity.getProgress());
				} else if (fileStatus == 6) {
					// 已经上传
					fileHolder.progress_from.setVisibility(View.INVISIBLE);
					fileHolder.file_msg_from.setText("已发送");
					fileHolder.progress_from.setProgress(100);

				} else if (fileStatus == 7) {
					// 上传失败
					fileHolder.progress_from.setVisibility(View.INVISIBLE);
					fileHolder.file_msg_from.setText("发送失败");
					fileHolder.progress_from.setProgress(0);

				} else if (fileStatus == 8) {
					// 等待上传
					fileHolder.progress_from.setVisibility(View.VISIBLE);
					fileHolder.file_msg_from.setText("等待发送");
					fileHolder.progress_from.setProgress(0);

				} else {
					fileHolder.progress_from.setVisibility(View.INVISIBLE);
					fileHolder.file_msg_from.setText("");
					fileHolder.progress_from.setProgress(0);

				}

				// Builds an asset path from the icon name, e.g. icon "doc" gives
				// "assets/fileicon/doc.png".
				String uri = "assets/fileicon/" + from_fileIcon + ".png";
				Log.e("uri", uri);
				// As with avatars, the icon view's own tag prevents reloading the same icon into a
				// recycled row.
				if (!uri.equals(fileHolder.file_icon_from.getTag())) {
					bitmapUtils.display(fileHolder.file_icon_from, uri,
							new CustomBitmapLoadCallBack());
					fileHolder.file_icon_from.setTag(uri);
				}

				// fileStatus is captured when the row is bound, so a tap is judged by the status
				// at bind time. Codes 5 and 8 ignore taps, and all other codes forward the entity.
				fileHolder.file_from.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							// 上传中和等待上传时不响应
							if (fileStatus != 5
									&& fileStatus != 8) {
								callback.onClick(entity);
							}
						}
					}
				});

				fileHolder.file_from.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});

			} else {
				// Another sender's file shows download state on the left-hand file view.
				fileHolder.fromContainer.setVisibility(View.GONE);
				fileHolder.toContainer.setVisibility(View.VISIBLE);
				fileHolder.nick_name_to.setVisibility(View.GONE);
				fileHolder.time.setText(time2);
				fileHolder.nick_name_to.setClickable(true);

				String icon = "72";
				Pattern p = Pattern.compile("[a-zA-Z]");
				boolean match = p.matcher(entity.getSenderid().substring(0, 1))
						.matches();
				if (match) {
					icon = "72";
				} else {
					if (entity.getHeadicon() != null
							&& !entity.getHeadicon().equals("")) {
						icon = entity.getHeadicon();
					}
				}
				if (!icon.equals(fileHolder.toIcon.getTag())) {
					AppContext.setHeadImage(fileHolder.toIcon, icon, mContext);
					fileHolder.toIcon.setTag(icon);
				}
				fileHolder.toIcon
						.setOnClickListener(new ImageViewListen(position));
				// 添加文件信息
				String to_fileNmae = msgInfo2.getFile();
				String to_fileIcon = msgInfo2.getFile_ico();
				String to_fileLength = msgInfo2.getFile_length();

				fileHolder.file_text.setText(to_fileNmae);
				fileHolder.file_size.setText(to_fileLength);
				// Download codes: 1 waiting with a visible bar at 0, 2 downloading at the current
				// progress, 3 done at 100 with "已下载", 4 failed with "下载失败". Other codes hide the
				// bar and clear the text.
				final int fileStatus = entity.getFileStatus();
				// 下载进度
				if (fileStatus == 2) {
					// 正在下载
					fileHolder.progress.setVisibility(View.VISIBLE);
					fileHolder.file_msg.setText("");
					fileHolder.progress.setProgress(entity.getProgress());

				} else if (fileStatus == 3) {
					// 下载完成
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("已下载");
					fileHolder.progress.setProgress(100);

				} else if (fileStatus == 4) {
					// 下载失败
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("下载失败");
					fileHolder.progress.setProgress(0);

				} else if (fileStatus == 1) {
					// 等待下载
					fileHolder.progress.setVisibility(View.VISIBLE);
					fileHolder.file_msg.setText("等待下载");
					fileHolder.progress.setProgress(0);

				} else {
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("");
					fileHolder.progress.setProgress(0);
				}
				// 添加图标

				String uri = "assets/fileicon/" + to_fileIcon + ".png";
				if (!uri.equals(fileHolder.file_icon.getTag())) {
					bitmapUtils.display(fileHolder.file_icon, uri,
							new CustomBitmapLoadCallBack());
					fileHolder.file_icon.setTag(uri);
				}

				// Taps are ignored while a download is waiting (1) or running (2). Any other
				// status forwards the entity, for example to open or retry the file.
				fileHolder.file_to.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							// 正在下载和等待下载时不响应
							if (fileStatus != 2
									&& fileStatus != 1) {
								callback.onClick(entity);
							}

						}
					}
				});

				fileHolder.file_to.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});

			}

			break;
		}

		return convertView;
	}

	/**
	 * Handles avatar taps. The row position is fixed when the row is bound and looked up in the
	 * live list when tapped.
	 */
	class ImageViewListen implements OnClickListener {
		private int position;

		public ImageViewListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The text and image layouts give their avatars different ids, so each layout has its
			// own pair of cases. The file layout reuses the image layout's ids.
			switch (v.getId()) {
			case R.id.chat_to_icon_image:
				if (callback != null)
					callback.showUserMenu(v, list.get(position));
				break;
			case R.id.chat_from_icon_image:
				// An own-side avatar opens FriendDetailActivity with the row's sender name and
				// sender id as extras.
				Intent intentImgFrom = new Intent(mContext,
						FriendDetailActivity.class);
				intentImgFrom.putExtra("friendname", list.get(position)
						.getSendername());
				intentImgFrom
						.putExtra("friendId", list.get(position).getSenderid());
				mContext.startActivity(intentImgFrom);
				break;
			case R.id.chat_to_icon:
				if (callback != null)
					callback.showUserMenu(v, list.get(position));
				break;
			case R.id.chat_from_icon:
				Intent intentFrom = new Intent(mContext,
						FriendDetailActivity.class);
				intentFrom.putExtra("friendname", list.get(position)
						.getSendername());
				intentFrom.putExtra("friendId", list.get(position)
						.getSenderid());
				mContext.startActivity(intentFrom);
				break;
			}
		}
	}

	/**
	 * Holds the text-row views looked up once per inflated layout. The fields content, date,
	 * sendId and senderName are not read or written by this adapter.
	 */
	static class TextViewHolder {
		String content;
		String date;
		String sendId;
		ViewGroup fromContainer;
		ViewGroup toContainer;
		MyTextViewEx fromContent;
		MyTextViewEx toContent;
		TextView time;
		// 添加的属性
		ImageView loading_right;
		ImageView loading_left;
		TextView nick_name;
		TextView nick_name_from;
		// 头像
		CustomShapeImageView fromIcon;
		CustomShapeImageView toIcon;
		String senderName;

	}

	/**
	 * Holds the file-row views. The "to" fields show another sender's file and its download state,
	 * and the "from" fields show the user's own file and its upload state.
	 */
	public static class FileViewHolder {
		public ViewGroup fromContainer; // from
		public ViewGroup toContainer; // to

		public TextView time; // 时间
		public TextView nick_name_to; // 昵称to
		public TextView nick_name_from; // 昵称from
		public CustomShapeImageView fromIcon; // from头像
		public CustomShapeImageView toIcon; // to头像
		public RelativeLayout file_to; // file的to
		public ImageView file_icon; // 文件图标
		public TextView file_text; // 文件名
		public TextView file_size; // 文件大小
		public TextView file_msg; // 已下载 未下载 等待下载
		public ProgressBar progress; // 进度条
		public RelativeLayout file_from; // file的from
		public ImageView file_icon_from; // 文件图标
		public TextView file_text_from; // 文件名
		public TextView file_size_from; // 文件大小
		public TextView file_msg_from; // 已发送 发送失败 等待发送
		public ProgressBar progress_from; // 进度条

	}

	/**
	 * Holds the image-row views. loadingRight and progress show the upload state of the user's own
	 * image.
	 */
	public static class ImageViewHolder {
		public ViewGroup fromContainer; // from
		public ViewGroup toContainer; // to
		public ImageView fromContent; // 图片
		public ImageView toContent;// 图片
		public TextView time; // 时间
		public ImageView loadingRight; // 加载图片
		public ImageView loadingLeft; // 加载图片
		public TextView nick_name_to; // 昵称to
		public TextView nick_name_from; // 昵称from
		public CustomShapeImageView fromIcon; // from头像
		public CustomShapeImageView toIcon; // to头像
		public TextView progress; // 进度

	}
	
	/**
	 * Stays null until setCallbackFrom is called, and every handler checks it, so taps do nothing
	 * without a host callback.
	 */
	public CallBack callback;
	public void setCallbackFrom(CallBack callback) {
		this.callback = callback;
	}

	/**
	 * Actions the host receives: onClick for a file tap or an image retry, sendTimeout for a text
	 * retry, showImage with the displayed address, clickLong for long presses on content, and
	 * showUserMenu for another sender's avatar.
	 */
	public interface CallBack {
		public void onClick(TopicInfoRequest entity);
		public void sendTimeout(View v,TopicInfoRequest entity, int position);
		public void showImage(View v, TopicInfoRequest entity, String imgPath);
		public void clickLong(View v, TopicInfoRequest entity);
		public void showUserMenu(View v, TopicInfoRequest entity);
	}

	/**
	 * Replaces the default display step of BitmapUtils with a fade-in.
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		/**
		 * Left empty, so no progress is reported while a bitmap loads.
		 */
		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// The loaded bitmap is shown through fadeInDisplay instead of being set on the view
			// directly.
			fadeInDisplay(container, bitmap);
		}
	}

	/**
	 * Fades from the transparent layer to the loaded bitmap over 500 ms. The BitmapDrawable takes
	 * the view's resources so the bitmap is scaled for its screen density.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] { TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}
}
