/*
 * Renders a one-to-one chat thread as a ListView from a caller-owned list of P2pRequest entries,
 * using three row layouts: text/emoji, image and file. getItemViewType maps each entry's message
 * type to a layout, and getView inflates or reuses a row with its holder, then fills it. Filling a
 * row means working out the time header, choosing the sent or received half by comparing the
 * sender id with the logged-in user's id, and loading avatars, images and file icons. Each image
 * view's tag remembers the last avatar key or URL it loaded, so a recycled row skips reloading the
 * same picture. Clicks and long presses are passed to the CallBack installed by setCallbackFrom
 * and are dropped while none is set, except that tapping the sent-side avatar opens
 * FriendDetailActivity directly.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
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
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.bean.P2pRequest;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SingleChatMsgAdapterNew extends BaseAdapter {
	/**
	 * The caller's list, held by reference and never copied. getCount, getView and ImageViewListen
	 * all index into it, so the caller must call notifyDataSetChanged after changing it.
	 */
	private ArrayList<P2pRequest> mlist;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * ListView uses these values as indexes into its recycle bins, so they must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	final int TYPE_TEXT = 0;
	final int TYPE_IMAGE = 1;
	final int TYPE_FILE = 2;
	/**
	 * Configured once in the constructor. Every image, thumbnail and file icon in the list is
	 * loaded through it with a CustomBitmapLoadCallBack.
	 */
	public BitmapUtils bitmapUtils;
	/**
	 * One Animation instance, loaded once and started on every spinner view that needs it.
	 */
	private Animation animation;

	public SingleChatMsgAdapterNew(Context context, ArrayList<P2pRequest> list) {
		mlist = list;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		// RGB_565 uses 2 bytes per pixel instead of the 4 that ARGB_8888 uses, which halves bitmap
		// memory but drops transparency.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
	}

	public int getCount() {
		return mlist.size();
	}

	public Object getItem(int index) {
		return mlist.get(index);
	}

	/**
	 * The id is just the position, so it changes whenever entries are inserted before it.
	 */
	public long getItemId(int index) {
		return index;
	}

	// 得到item的类型，是文字还是图片
	@Override
	public int getItemViewType(int position) {
		// A null msgType falls back to 1, which renders as text. A non-numeric string makes
		// Integer.parseInt throw NumberFormatException.
		int type = 1;
		String msgType = mlist.get(position).getMsgType();
		if (msgType != null) {
			type = Integer.parseInt(msgType);
		}
		// Example: "7" gives TYPE_IMAGE and "2" gives TYPE_FILE. Any other number, such as "3",
		// falls through to 0 and renders as a text row.
		if (type == 1) {
			return TYPE_TEXT;
		} else if (type == 7) {
			return TYPE_IMAGE;
		} else if (type == 2) {
			return TYPE_FILE;
		}
		return 0;
	}

	// Item类型的总数
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, which is 0, 1 and
		// 2.
		return 3;
	}

	/**
	 * Binding runs in three stages: pick the layout type, inflate a new row or reuse the holder
	 * stored on convertView, then fill the holder. The filled row shows only the "from" container
	 * for messages sent by the logged-in user and only the "to" container otherwise.
	 */
	public View getView(int index, View convertView, ViewGroup parent) {
		int type = getItemViewType(index);
		TextViewHolder holder = null;
		ImageViewHolder holder1 = null;
		FileViewHolder holder2 = null;
		final P2pRequest entity = mlist.get(index);
		final int position = index;
		// A new row is inflated with a null parent, so the layout root's own layout_* attributes
		// are not applied. Each holder is stored as the row's tag for reuse.
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT:
				convertView = mInflater.inflate(R.layout.chat_lv_item, null);
				holder = new TextViewHolder();
				holder.fromContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_from_container);
				holder.toContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_to_container);
				holder.fromContent = (MyTextViewEx) convertView
						.findViewById(R.id.chat_from_content);
				holder.toContent = (MyTextViewEx) convertView
						.findViewById(R.id.chat_to_content);
				holder.time = (TextView) convertView
						.findViewById(R.id.chat_time);
				holder.loading_right = (ImageView) convertView
						.findViewById(R.id.loading_right);
				holder.loading_left = (ImageView) convertView
						.findViewById(R.id.loading_left);
				holder.nick_name = (TextView) convertView
						.findViewById(R.id.nick_name);
				// Hidden once when the row is inflated. Later bindings never change this view's
				// visibility.
				holder.nick_name.setVisibility(View.GONE);
				holder.nick_name_from = (TextView) convertView
						.findViewById(R.id.nick_name_from);
				holder.fromIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_from_icon);
				holder.toIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_to_icon);
				// The holder goes in the row's tag. The per-child tags set later hold avatar keys
				// and image URLs instead.
				convertView.setTag(holder);
				break;
			case TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.chat_lv_image_item,
						null);
				holder1 = new ImageViewHolder();
				holder1.progress = (TextView) convertView
						.findViewById(R.id.upload_progress);
				holder1.fromContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_from_container_image);
				holder1.toContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_to_container_image);
				holder1.fromContent = (ImageView) convertView
						.findViewById(R.id.chat_from_image);
				holder1.toContent = (ImageView) convertView
						.findViewById(R.id.chat_to_image);
				holder1.time = (TextView) convertView
						.findViewById(R.id.chat_time_image);

				holder1.loadingRight = (ImageView) convertView
						.findViewById(R.id.loading_right_image);
				holder1.loadingLeft = (ImageView) convertView
						.findViewById(R.id.loading_left_image);
				holder1.nick_name_to = (TextView) convertView
						.findViewById(R.id.nick_name_image);
				holder1.nick_name_to.setVisibility(View.GONE);
				holder1.nick_name_from = (TextView) convertView
						.findViewById(R.id.nick_name_from_image);
				holder1.fromIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_from_icon_image);
				holder1.toIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_to_icon_image);
				convertView.setTag(holder1);
				break;
			case TYPE_FILE:
				convertView = mInflater.inflate(R.layout.chat_lv_file_item,
						null);
				holder2 = new FileViewHolder();
				holder2.fromContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_from_container_image);
				holder2.toContainer = (ViewGroup) convertView
						.findViewById(R.id.chart_to_container_image);
				holder2.time = (TextView) convertView
						.findViewById(R.id.chat_time_image);
				holder2.nick_name_to = (TextView) convertView
						.findViewById(R.id.nick_name_image);
				holder2.nick_name_from = (TextView) convertView
						.findViewById(R.id.nick_name_from_image);
				// For file rows the sent-side nickname is the one hidden at inflation, the reverse
				// of the text and image layouts.
				holder2.nick_name_from.setVisibility(View.GONE);
				holder2.fromIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_from_icon_image);
				holder2.toIcon = (CustomShapeImageView) convertView
						.findViewById(R.id.chat_to_icon_image);

				holder2.file_to = (RelativeLayout) convertView
						.findViewById(R.id.file_to);
				holder2.file_icon = (ImageView) convertView
						.findViewById(R.id.file_icon);
				holder2.file_text = (TextView) convertView
						.findViewById(R.id.file_text);
				holder2.file_size = (TextView) convertView
						.findViewById(R.id.file_size);
				holder2.file_msg = (TextView) convertView
						.findViewById(R.id.file_msg);
				holder2.progress = (ProgressBar) convertView
						.findViewById(R.id.progress);

				holder2.file_from = (RelativeLayout) convertView
						.findViewById(R.id.file_from);
				holder2.file_icon_from = (ImageView) convertView
						.findViewById(R.id.file_icon_from);
				holder2.file_text_from = (TextView) convertView
						.findViewById(R.id.file_text_from);
				holder2.file_size_from = (TextView) convertView
						.findViewById(R.id.file_size_from);
				holder2.file_msg_from = (TextView) convertView
						.findViewById(R.id.file_msg_from);
				holder2.progress_from = (ProgressBar) convertView
						.findViewById(R.id.progress_from);

				convertView.setTag(holder2);
				break;
			}

		} else {
			// ListView only hands back a convertView from the same type bin, which is why the tag
			// casts to the holder class matching type.
			switch (type) {
			case TYPE_TEXT:
				holder = (TextViewHolder) convertView.getTag();
				break;
			case TYPE_IMAGE:
				holder1 = (ImageViewHolder) convertView.getTag();
				break;
			case TYPE_FILE:
				holder2 = (FileViewHolder) convertView.getTag();
				break;
			}

		}
		switch (type) {
		case TYPE_TEXT:
			// Message text is preferred. Without text, the last segment of img_src is wrapped as a
			// face token. Example: "face/smile.gif" becomes "['smile.gif']". With no "/",
			// lastIndexOf gives -1 and substring(0) keeps the whole string.
			String faceSrc = "";
			P2pBean msgInfo = entity.getContent_mobile();
			if (msgInfo != null && msgInfo.getContent_mobile() != null
					&& !(msgInfo.getContent_mobile().isEmpty())) {
				faceSrc = msgInfo.getContent_mobile();
			} else if (msgInfo != null && msgInfo.getImg_src() != null
					&& !(msgInfo.getImg_src().isEmpty())) {
				int i = msgInfo.getImg_src().lastIndexOf("/");
				faceSrc = msgInfo.getImg_src().substring(i + 1);
				faceSrc = "['" + faceSrc + "']";
			}
			String date = entity.getCreatedate();
			String time = "";
			// A createdate other than "-100" is parsed and formatted. "-100" with isTimeout 1 is
			// still passed to the parser. "-100" otherwise uses the current time from
			// MyDateUtil.getDateEN().
			if (!date.equals("-100")) {
				time = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(date));
			} else if (entity.getIsTimeout() == 1) {
				time = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(date));
			} else {
				time = StringUtil.friendlyTime(MyDateUtil.getDateEN());
			}

			// Visibility is reset on every bind because a recycled row may carry the previous
			// entry's state.
			if (entity.getIsTimeout() == 1) {
				holder.time.setVisibility(View.GONE);
			} else {
				holder.time.setVisibility(View.VISIBLE);
			}
			// For the first row, index - 1 is -1 and ArrayList.get throws an
			// IndexOutOfBoundsException subtype, so lessEntity stays null and the header is not
			// suppressed.
			P2pRequest lessEntity = null;
			try {
				lessEntity = mlist.get(index - 1);
			} catch (IndexOutOfBoundsException e) {
			}

			// The header is hidden when the previous row formats to the same friendly string.
			// Example: two entries that both format to the same minute leave only the first
			// showing its time. It is also hidden when the previous createdate is "-100" and that
			// entry has not timed out.
			if (lessEntity != null && lessEntity.getCreatedate() != null) {
				String upData = lessEntity.getCreatedate();
				if (!upData.equals("-100")) {
					String upTime = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(upData));
					if (upTime.equals(time)) {
						holder.time.setVisibility(View.GONE);
					}
				} else {
					if(lessEntity.getIsTimeout()!=1){
						holder.time.setVisibility(View.GONE);
					}
				}
			}

			// 判断消息是接收的还是发送的
			String sendId = entity.getSenderid();
			String receiverUids = entity.getReceiverid();
			// Throws NullPointerException if the entry's senderid is null, since equals is called
			// on it.
			if (sendId.equals(AppContext.appContext.getLoginUser()
					.getUserEternalId())) {
				// 发送的消息
				holder.fromContainer.setVisibility(View.VISIBLE);
				holder.toContainer.setVisibility(View.GONE);
				// On the sent side, "-100" shows either the send_fail icon with a retry listener
				// (timed out) or the spinning loading1 icon. Any other date hides the indicator
				// but keeps its space (INVISIBLE).
				if (date.equals("-100")) {
					if (entity.getIsTimeout() == 1) {
						holder.loading_right
								.setBackgroundResource(R.drawable.send_fail);
						holder.loading_right.clearAnimation();
						holder.loading_right.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The retry callback gets the row position captured at bind time
								// along with the entry.
								if (callback != null)
									callback.sendTimeout(v, entity, position);
							}
						});// 设置点击事件
					} else {
						holder.loading_right.setBackgroundResource(R.drawable.loading1);
						holder.loading_right.startAnimation(animation);
						// Clears the retry listener a recycled row may still hold from an earlier
						// timed-out entry.
						holder.loading_right.setOnClickListener(null);
					}
					holder.loading_right.setVisibility(View.VISIBLE);
				} else {
					holder.loading_right.clearAnimation();
					holder.loading_right.setVisibility(View.INVISIBLE);
				}
				holder.fromContent.insertGif(faceSrc);
				holder.time.setText(time);
				// The own avatar is "72" for tourists, when there is no own profile or head icon,
				// or when the icon equals "h_noavatar2.gif" ignoring case. In all other cases it
				// is AppContext.own's head icon.
				String icon="72";
				if(AppContext.isTourist){
					icon="72";
				}else{
				if (AppContext.own != null
						&& AppContext.own.getHead_icon() != null) {
					String headicon = AppContext.own.getHead_icon();
					if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
						icon="72";
					} else {
						icon=headicon;
					}
					} 
				}
				// Comparing with the tag skips reloading when a recycled row already shows the
				// same avatar key.
				if(!icon.equals(holder.fromIcon.getTag())){
					AppContext.setHeadImage(holder.fromIcon, icon, context);
					holder.fromIcon.setTag(icon);
				}
				// A new listener is created on each bind, so the captured position always matches
				// the current entry.
				holder.fromIcon.setOnClickListener(new ImageViewListen(position));
				holder.fromContent.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						// Returning false leaves the long press unconsumed, so Android may still
						// deliver a normal click on release.
						return false;
					}
				});
			} else {
				holder.fromContainer.setVisibility(View.GONE);
				holder.toContainer.setVisibility(View.VISIBLE);
				// The received side only shows the spinner for "-100" and has no failure or retry
				// state.
				if (date.equals("-100")) {
					holder.loading_left.setVisibility(View.VISIBLE);
					holder.loading_left.startAnimation(animation);
				} else {
					holder.loading_left.clearAnimation();
					holder.loading_left.setVisibility(View.INVISIBLE);
				}
				holder.toContent.insertGif(faceSrc);
				holder.time.setText(time);
				if (receiverUids != null && !receiverUids.equals("0")
						&& !receiverUids.isEmpty() && !receiverUids.equals("")
						&& !receiverUids.equals("[]")) {
					holder.nick_name.setText(entity.getSendername());
				} else {
					holder.nick_name.setText(entity.getSendername());
				}
				String icon="72";
				// A sender id starting with an ASCII letter always gets the default "72". Example:
				// "g12" gives "72", while "123" with head icon "a.png" gives "a.png". An empty
				// senderid makes substring(0, 1) throw.
				Pattern p = Pattern.compile("[a-zA-Z]");
				if (p.matcher(entity.getSenderid().substring(0, 1)).matches()) {
					// 是默认头像
					icon="72";
				} else {
					if (entity.getHeadicon() != null
							&& !entity.getHeadicon().equals("")) {
						icon=entity.getHeadicon();
					}
				}
				if(!icon.equals(holder.toIcon.getTag())){
					AppContext.setHeadImage(holder.toIcon, icon, context);
					holder.toIcon.setTag(icon);
				}
				holder.toIcon.setOnClickListener(new ImageViewListen(position));
				holder.toContent.setOnLongClickListener(new OnLongClickListener() {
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
			String date1 = entity.getCreatedate();
			String time1 = "";
			// Same three-way time rule as the text row.
			if (!date1.equals("-100")) {
				time1 = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(date1));
			} else if (entity.getIsTimeout() == 1) {
				time1 = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(date1));
			} else {
				time1 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
			}

			if (entity.getIsTimeout() == 1) {
				holder1.time.setVisibility(View.GONE);
			} else {
				holder1.time.setVisibility(View.VISIBLE);
			}
			// Same previous-row header suppression as the text row, including the first row's null
			// previous entry.
			P2pRequest lessEntity1 = null;
			try {
				lessEntity1 = mlist.get(index - 1);
			} catch (IndexOutOfBoundsException e) {
			}
			if (lessEntity1 != null && lessEntity1.getCreatedate() != null) {
				String upData = lessEntity1.getCreatedate();
				if (!upData.equals("-100")) {
					String upTime = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(upData));
					if (upTime.equals(time1)) {
						holder1.time.setVisibility(View.GONE);
					}
				} else {
					if(lessEntity1.getIsTimeout()!=1){
						holder1.time.setVisibility(View.GONE);
					}
				}
			}

			// 判断消息是接收的还是发送的
			String sendId1 = entity.getSenderid();
			P2pBean msgInfo1 = entity.getContent_mobile();
			if (sendId1.equals(AppContext.appContext.getLoginUser()
					.getUserEternalId())) {
				// 发送方
				holder1.fromContainer.setVisibility(View.VISIBLE);
				holder1.toContainer.setVisibility(View.GONE);
				holder1.time.setText(time1);
				String icon="72";
				if(AppContext.isTourist){
					icon="72";
				}else{
					if (AppContext.own != null
							&& AppContext.own.getHead_icon()!= null) {
						String headicon = AppContext.own.getHead_icon();
						if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
							icon="72";
						} else {
							icon=headicon;
						}
					} 
				}
				if(!icon.equals(holder1.fromIcon.getTag())){
					AppContext.setHeadImage(holder1.fromIcon, icon, context);
					holder1.fromIcon.setTag(icon);
				}
				holder1.fromIcon.setOnClickListener(new ImageViewListen(position));
				// Sent image states: 5 spins and shows entity.getProgress() followed by "%". 6
				// hides the indicator. 7 shows send_fail, and tapping it calls callback.onClick. 8
				// shows the waiting label. Any other value clears everything. Every branch resets
				// the listener or text, so recycled rows carry nothing over.
				int fileStatus = entity.getFileStatus();
				if (fileStatus == 5) {
					holder1.loadingRight.setVisibility(View.VISIBLE);
					holder1.loadingRight.setBackgroundResource(R.drawable.loading1);
					holder1.loadingRight.startAnimation(animation);
					holder1.loadingRight.setOnClickListener(null);
					holder1.progress.setText(entity.getProgress() + "%");
				} else if (fileStatus == 6) {
					holder1.loadingRight.clearAnimation();
					holder1.loadingRight.setVisibility(View.GONE);
					holder1.progress.setText("");
				} else if (fileStatus == 7) {
					holder1.loadingRight.setVisibility(View.VISIBLE);
					holder1.loadingRight.setBackgroundResource(R.drawable.send_fail);
					holder1.loadingRight.clearAnimation();
					holder1.progress.setText("");
					holder1.loadingRight.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (callback != null)
								callback.onClick(entity);
						}
					});// 设置点击事件
				} else if (fileStatus == 8) {
					holder1.loadingRight.setVisibility(View.GONE);
					holder1.loadingRight.setBackgroundResource(R.drawable.loading1);
					holder1.loadingRight.clearAnimation();
					holder1.loadingRight.setOnClickListener(null);
					holder1.progress.setText("等待发送");
				} else {
					holder1.loadingRight.setVisibility(View.GONE);
					holder1.loadingRight.setBackgroundResource(R.drawable.loading1);
					holder1.loadingRight.clearAnimation();
					holder1.loadingRight.setOnClickListener(null);
					holder1.progress.setText("");
				}

				String imgSrc = msgInfo1.getImg_src();
				String imgThumbsrc = msgInfo1.getImg_thumbsrc();
				// The thumbnail is preferred over the full image. A path starting with "file" is
				// relative and gets UploadFile.GET_URL prepended, and any "&amp;" entities are
				// turned back into "&". Paths not starting with "file" are passed to bitmapUtils
				// unchanged. When both paths are null or empty, the view keeps its previous tag
				// and image.
				if (imgThumbsrc != null && !imgThumbsrc.isEmpty()) {
					if (imgThumbsrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL
								+ imgThumbsrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&")
								.replace("&amp;", "&");
						if (!thumbsrcAddress.equals(holder1.fromContent
								.getTag())) {
							bitmapUtils.display(holder1.fromContent,
									thumbsrcAddress,new CustomBitmapLoadCallBack());
							holder1.fromContent.setTag(thumbsrcAddress);
						}
					} else {
						if (!imgThumbsrc.equals(holder1.fromContent.getTag())) {
							bitmapUtils.display(holder1.fromContent, imgThumbsrc,new CustomBitmapLoadCallBack());
							holder1.fromContent.setTag(imgThumbsrc);
						}
					}
				} else if (imgSrc != null && !imgSrc.isEmpty()) {
					if (imgSrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&")
								.replace("&amp;", "&");
						if (!thumbsrcAddress.equals(holder1.fromContent
								.getTag())) {
							bitmapUtils.display(holder1.fromContent,
									thumbsrcAddress,new CustomBitmapLoadCallBack());
							holder1.fromContent.setTag(thumbsrcAddress);
						}
					} else {
						if (!imgSrc.equals(holder1.fromContent.getTag())) {
							bitmapUtils.display(holder1.fromContent, imgSrc,new CustomBitmapLoadCallBack());
							holder1.fromContent.setTag(imgSrc);
						}
					}
				}
				// Read back from the tag so it holds whatever URL the branches above left there.
				// That can be a previous entry's URL when both paths are empty, or null on a fresh
				// row.
				final String imgPath = (String) holder1.fromContent.getTag();
				holder1.fromContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.showImage(v, entity, imgPath);
					}
				});
				holder1.fromContent.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});
			} else {
				// 接收方
				holder1.fromContainer.setVisibility(View.GONE);
				holder1.toContainer.setVisibility(View.VISIBLE);
				holder1.time.setText(time1);
				String icon="72";
				// Same avatar rule as the received text row: a letter-initial sender id always
				// gets "72".
				Pattern p = Pattern.compile("[a-zA-Z]");
				if (p.matcher(entity.getSenderid().substring(0, 1)).matches()) {
					// 是默认头像
					icon="72";
				} else {
					if (entity.getHeadicon() != null
							&& !entity.getHeadicon().equals("")) {
						icon=entity.getHeadicon();
					}
				}
				if(!icon.equals(holder1.toIcon.getTag())){
					AppContext.setHeadImage(holder1.toIcon, icon, context);
					holder1.toIcon.setTag(icon);
				}
				holder1.toIcon.setOnClickListener(new ImageViewListen(position));
				// Same thumbnail-first loading as the sent side, applied to toContent.
				String imgSrc = msgInfo1.getImg_src();
				String imgThumbsrc = msgInfo1.getImg_thumbsrc();
				if (imgThumbsrc != null && !imgThumbsrc.isEmpty()) {
					if (imgThumbsrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL
								+ imgThumbsrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&")
								.replace("&amp;", "&");
						if (!thumbsrcAddress.equals(holder1.toContent.getTag())) {
							bitmapUtils.display(holder1.toContent,
									thumbsrcAddress,new CustomBitmapLoadCallBack());
							holder1.toContent.setTag(thumbsrcAddress);
						}
					} else {
						if (!imgThumbsrc.equals(holder1.toContent.getTag())) {
							bitmapUtils.display(holder1.toContent, imgThumbsrc,new CustomBitmapLoadCallBack());
							holder1.toContent.setTag(imgThumbsrc);
						}
					}
				} else if (imgSrc != null && !imgSrc.isEmpty()) {
					if (imgSrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&")
								.replace("&amp;", "&");
						if (!thumbsrcAddress.equals(holder1.toContent.getTag())) {
							bitmapUtils.display(holder1.toContent,
									thumbsrcAddress,new CustomBitmapLoadCallBack());
							holder1.toContent.setTag(thumbsrcAddress);
						}
					} else {
						if (!imgSrc.equals(holder1.toContent.getTag())) {
							bitmapUtils.display(holder1.toContent, imgSrc,new CustomBitmapLoadCallBack());
							holder1.toContent.setTag(imgSrc);
						}
					}
				}
				// Same tag read-back as the sent side, so the URL passed to showImage is the one
				// toContent last loaded.
				final String imgPath = (String) holder1.toContent.getTag();
				holder1.toContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null)
							callback.showImage(v, entity, imgPath);
					}
				});
				holder1.toContent.setOnLongClickListener(new OnLongClickListener() {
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
			String date2 = entity.getCreatedate();
			String time2 = "";
			// Same three-way time rule as the text and image rows.
			if (!date2.equals("-100")) {
				time2 = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(date2));
			} else if (entity.getIsTimeout() == 1) {
				time2 = StringUtil.friendlyTime(MyDateUtil
						.getDateTimeByStr(date2));
			} else {
				time2 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
			}
			if (entity.getIsTimeout() == 1) {
				holder2.time.setVisibility(View.GONE);
			} else {
				holder2.time.setVisibility(View.VISIBLE);
			}
			// Same previous-row header suppression as the other row types.
			P2pRequest lessEntity2 = null;
			try {
				lessEntity2 = mlist.get(index - 1);
			} catch (IndexOutOfBoundsException e) {
			}
			if (lessEntity2 != null && lessEntity2.getCreatedate() != null) {
				String upData = lessEntity2.getCreatedate();
				if (!upData.equals("-100")) {
					String upTime = StringUtil.friendlyTime(MyDateUtil
							.getDateTimeByStr(upData));
					if (upTime.equals(time2)) {
						holder2.time.setVisibility(View.GONE);
					}
				} else {
					if(lessEntity2.getIsTimeout()!=1){
						holder2.time.setVisibility(View.GONE);
					}
				}
			}
			// 判断消息是接收的还是发送的
			String sendId2 = entity.getSenderid();
			String receiverUids1 = entity.getReceiverid();
			P2pBean msgInfo2 = entity.getContent_mobile();
			// File rows read file name, icon key and length from the same P2pBean and show them as
			// given, without formatting.
			if (sendId2.equals(AppContext.appContext.getLoginUser()
					.getUserEternalId())) {
				// 发送方
				holder2.fromContainer.setVisibility(View.VISIBLE);
				holder2.toContainer.setVisibility(View.GONE);
				holder2.time.setText(time2);
				holder2.nick_name_from.setClickable(true);
				String icon="72";
				if(AppContext.isTourist){
					icon="72";
				}else{
					if (AppContext.own != null
							&& AppContext.own.getHead_icon() != null) {
						String headicon = AppContext.own.getHead_icon();
						if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
							icon="72";
						} else {
							icon=headicon;
						}
					} 
				}
				if(!icon.equals(holder2.fromIcon.getTag())){
					AppContext.setHeadImage(holder2.fromIcon, icon, context);
					holder2.fromIcon.setTag(icon);
				}
				holder2.fromIcon.setOnClickListener(new ImageViewListen(position));
				String from_fileNmae = msgInfo2.getFile();
				String from_fileIcon = msgInfo2.getFile_ico();
				String from_fileLength = msgInfo2.getFile_length();
				holder2.file_text_from.setText(from_fileNmae);
				holder2.file_size_from.setText(from_fileLength);

				// Declared final so the click listener below can capture the status at bind time.
				// Sent file states: 5 shows a live progress bar, 6 a full bar hidden with the sent
				// label, 7 the failure label, 8 an empty visible bar with the waiting label.
				final int fileStatus = entity.getFileStatus();
				if (fileStatus == 5) {
					holder2.progress_from.setVisibility(View.VISIBLE);
					holder2.file_msg_from.setText("");
					holder2.progress_from.setProgress(entity.getProgress());
				} else if (fileStatus == 6) {
					holder2.progress_from.setVisibility(View.INVISIBLE);
					holder2.file_msg_from.setText("已发送");
					holder2.progress_from.setProgress(100);
				} else if (fileStatus == 7) {
					holder2.progress_from.setVisibility(View.INVISIBLE);
					holder2.file_msg_from.setText("发送失败");
					holder2.progress_from.setProgress(0);
				} else if (fileStatus == 8) {
					holder2.progress_from.setVisibility(View.VISIBLE);
					holder2.file_msg_from.setText("等待发送");
					holder2.progress_from.setProgress(0);
				} else {
					holder2.progress_from.setVisibility(View.INVISIBLE);
					holder2.file_msg_from.setText("");
					holder2.progress_from.setProgress(0);
				}

				// Example: a file_ico of "doc" gives "assets/fileicon/doc.png". A null key is
				// concatenated as the text "null".
				String uri = "assets/fileicon/" + from_fileIcon + ".png";
				if (!uri.equals(holder2.file_icon_from.getTag())) {
					bitmapUtils.display(holder2.file_icon_from, uri,
							new CustomBitmapLoadCallBack());
					holder2.file_icon_from.setTag(uri);
				}
				holder2.file_from.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							// Taps are ignored in states 5 and 8. Any other state, including
							// failure, goes to callback.onClick.
							if (fileStatus != 5 && fileStatus != 8)
								callback.onClick(entity);
						}
					}
				});// 设置点击事件
				holder2.file_from.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (callback != null)
							callback.clickLong(v, entity);
						return false;
					}
				});
			} else {
				// 接收方
				holder2.fromContainer.setVisibility(View.GONE);
				holder2.toContainer.setVisibility(View.VISIBLE);
				holder2.time.setText(time2);
				holder2.nick_name_to.setClickable(true);
				String icon="72";
				Pattern p = Pattern.compile("[a-zA-Z]");
				if (p.matcher(entity.getSenderid().substring(0, 1)).matches()) {
					// 是默认头像
					icon="72";
				} else {
					if (entity.getHeadicon() != null
							&& !entity.getHeadicon().equals("")) {
						icon=entity.getHeadicon();
					}
				}
				if(!icon.equals(holder2.toIcon.getTag())){
					AppContext.setHeadImage(holder2.toIcon, icon, context);
					holder2.toIcon.setTag(icon);
				}
				holder2.toIcon.setOnClickListener(new ImageViewListen(position));
				String to_fileNmae = msgInfo2.getFile();
				String to_fileIcon = msgInfo2.getFile_ico();
				String to_fileLength = msgInfo2.getFile_length();
				holder2.file_text.setText(to_fileNmae);
				holder2.file_size.setText(to_fileLength);

				// Received files use a separate range of states: 2 shows download progress, 3
				// downloaded, 4 failed, 1 waiting. Any other value clears the bar and label.
				final int fileStatus = entity.getFileStatus();
				if (fileStatus == 2) {
					holder2.progress.setVisibility(View.VISIBLE);
					holder2.file_msg.setText("");
					holder2.progress.setProgress(entity.getProgress());
				} else if (fileStatus == 3) {
					holder2.progress.setVisibility(View.INVISIBLE);
					holder2.file_msg.setText("已下载");
					holder2.progress.setProgress(100);
				} else if (fileStatus == 4) {
					holder2.progress.setVisibility(View.INVISIBLE);
					holder2.file_msg.setText("下载失败");
					holder2.progress.setProgress(0);
				} else if (fileStatus == 1) {
					holder2.progress.setVisibility(View.VISIBLE);
					holder2.file_msg.setText("等待下载");
					holder2.progress.setProgress(0);
				} else {
					holder2.progress.setVisibility(View.INVISIBLE);
					holder2.file_msg.setText("");
					holder2.progress.setProgress(0);
				}

				String uri = "assets/fileicon/" + to_fileIcon + ".png";
				if (!uri.equals(holder2.file_icon.getTag())) {
					bitmapUtils.display(holder2.file_icon, uri,new CustomBitmapLoadCallBack());
					holder2.file_icon.setTag(uri);
				}
				holder2.file_to.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null)
							if (fileStatus != 2 && fileStatus != 1)
								callback.onClick(entity);
					}
				});// 设置点击事件
				holder2.file_to.setOnLongClickListener(new OnLongClickListener() {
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
	 * Fields for both halves of a text row. Only the view fields are assigned by getView.
	 */
	static class TextViewHolder {
		ViewGroup fromContainer;
		ViewGroup toContainer;
		MyTextViewEx fromContent;
		MyTextViewEx toContent;
		TextView time;
		String date;
		String sendId;
		String senderName;
		String content;
		ImageView loading_right;
		ImageView loading_left;
		TextView nick_name;
		TextView nick_name_from;
		CustomShapeImageView fromIcon;
		CustomShapeImageView toIcon;

	}

	/**
	 * The progress field is the percent label under the sent image, not a ProgressBar.
	 */
	public static class ImageViewHolder {
		public ViewGroup fromContainer;
		public ViewGroup toContainer;
		public ImageView fromContent;
		public ImageView toContent;
		public TextView time;
		public ImageView loadingRight;
		public ImageView loadingLeft;
		public TextView nick_name_to;
		public TextView nick_name_from;
		public CustomShapeImageView fromIcon;
		public CustomShapeImageView toIcon;
		public TextView progress;
	}

	/**
	 * The file_* fields without a suffix belong to the received half, and the *_from fields belong
	 * to the sent half.
	 */
	public static class FileViewHolder {
		public ViewGroup fromContainer;
		public ViewGroup toContainer;
		public TextView time;
		public TextView nick_name_to;
		public TextView nick_name_from;
		public CustomShapeImageView fromIcon;
		public CustomShapeImageView toIcon;

		public RelativeLayout file_to;
		public ImageView file_icon;
		public TextView file_text;
		public TextView file_size;
		public TextView file_msg;
		public ProgressBar progress;

		public RelativeLayout file_from;
		public ImageView file_icon_from;
		public TextView file_text_from;
		public TextView file_size_from;
		public TextView file_msg_from;
		public ProgressBar progress_from;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Branches on the clicked view's id. Either "to" icon asks the callback for a user menu.
	 * Either "from" icon opens FriendDetailActivity with the entry's sender name and id, which on
	 * the sent side is the logged-in user's own id. position is re-read from mlist at click time,
	 * so list changes after binding affect which entry is used.
	 */
	class ImageViewListen implements OnClickListener {
		private int position;

		public ImageViewListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.chat_to_icon_image: {
				if (callback != null)
					callback.showUserMenu(v, mlist.get(position));
			}
				break;
			case R.id.chat_from_icon_image: {
				Intent intentImgFrom = new Intent(context,
						FriendDetailActivity.class);
				intentImgFrom.putExtra("friendname",
						mlist.get(position).getSendername());
				intentImgFrom.putExtra("friendId",
						mlist.get(position).getSenderid());
				context.startActivity(intentImgFrom);
			}
				break;
			case R.id.chat_to_icon: {
				if (callback != null)
					callback.showUserMenu(v, mlist.get(position));
			}
				break;
			case R.id.chat_from_icon: {
				Intent intentFrom = new Intent(context,
						FriendDetailActivity.class);
				intentFrom.putExtra("friendname",
						mlist.get(position).getSendername());
				intentFrom.putExtra("friendId",
						mlist.get(position).getSenderid());
				context.startActivity(intentFrom);
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Null until setCallbackFrom is called, and every use checks for null first.
	 */
	public CallBack callback;

	/**
	 * sendTimeout fires on a timed-out text's fail icon, and onClick on a failed image icon or an
	 * idle file bubble. showUserMenu fires on a received-side avatar, clickLong on any
	 * long-pressed content, and showImage on a tapped image with its loaded URL.
	 */
	public interface CallBack {
		public abstract void sendTimeout(View view, P2pRequest entity,
				int position);

		public abstract void onClick(P2pRequest entity);

		public abstract void showUserMenu(View convertView, P2pRequest entity);

		public abstract void clickLong(View convertView, P2pRequest entity);


		public abstract void showImage(View view, P2pRequest entity, String url);

	}

	public void setCallbackFrom(CallBack resouce) {
		callback = resouce;
	}
	
	/**
	 * One instance shared as the first layer of every fade-in.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

	/**
	 * 渐显图片
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		// Cross-fades from the transparent layer to the loaded bitmap over 500 ms. The drawable is
		// created per call because a TransitionDrawable tracks its own progress.
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	/**
	 * Passed to every bitmapUtils.display call so finished loads go through fadeInDisplay.
	 * onLoading is left empty, so no download progress is shown while loading.
	 */
	public class CustomBitmapLoadCallBack extends
			DefaultBitmapLoadCallBack<ImageView> {
		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			fadeInDisplay(container, bitmap);
		}
		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}
	}
}
