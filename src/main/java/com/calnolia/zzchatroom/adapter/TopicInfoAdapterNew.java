/*
 * Binds a list of TopicInfoRequest messages to ListView rows in three layouts (text, image and
 * file), chosen for each row from the message's numeric type. getView inflates a layout and keeps
 * its views in a holder stored as the row tag. On every call it fills that holder from the
 * message: time, sender name, head icon, send or transfer status and the body. Images and file
 * icons load through a configured BitmapUtils and fade in via CustomBitmapLoadCallBack. Taps go to
 * the optional CallBack set with setCallbackFrom, while ImageViewListen's from-icon branches open
 * FriendDetailActivity instead.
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

public class TopicInfoAdapterNew extends BaseAdapter {
	/**
	 * Loaded once in the constructor and started on every row whose status icon spins, so all such
	 * rows share one Animation instance.
	 */
	private Animation animation;
	/**
	 * Set up in the constructor with loading, failure and RGB_565 defaults. It loads message
	 * images and file icons, while head icons go through AppContext.setHeadImage instead.
	 */
	public BitmapUtils bitmapUtils;
	/**
	 * First layer of the fade-in built in fadeInDisplay, shown before the loaded bitmap blends
	 * over it.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);
	/**
	 * May stay null, and every use checks it first, so without setCallbackFrom the status icons,
	 * images, file rows and to-icons ignore taps.
	 */
	public CallBack callback;
	/**
	 * Held by reference from the constructor, not copied; getCount and getView read it directly,
	 * so the caller's changes appear after the next refresh.
	 */
	private List<TopicInfoRequest> list;
	private LayoutInflater mInflater;

	private Context mContext;
	/**
	 * Replaces the default completion display with a 500 ms fade from transparent; onLoading is
	 * empty, so no load progress is drawn.
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			TopicInfoAdapterNew.this.fadeInDisplay(container, bitmap);
		}

		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
		}
	}

	/**
	 * Hooks for the hosting screen; each method is called from a click listener set in getView.
	 */
	public interface CallBack {
		/**
		 * Called for an own image whose fileStatus is 7, and for file rows whose status is not 1,
		 * 2, 5, 6 or 8.
		 */
		void onClick(TopicInfoRequest content);

		/**
		 * Called when the failure icon of an own text message with create date "-100" and timeout
		 * flag 1 is tapped, with the row position at bind time.
		 */
		void sendTimeout(View v, TopicInfoRequest entity, int position);

		/**
		 * Receives the image view's tag at bind time: the thumbnail's server URL or local path if
		 * there is one, else the full image's.
		 */
		void showImage(View v, TopicInfoRequest entity, String src);

		/**
		 * Called when the icon of a row's to layout is tapped.
		 */
		void showUserMenu(View v, TopicInfoRequest content);
	}

	/**
	 * Only the fields bound in getView's file branch are filled; the from fields stay null.
	 */
	public static class FileViewHolder {
		public RelativeLayout file_from;
		public ImageView file_icon;
		public ImageView file_icon_from;
		public TextView file_msg;
		public TextView file_msg_from;
		public TextView file_size;
		public TextView file_size_from;
		public TextView file_text;
		public TextView file_text_from;
		public RelativeLayout file_to;
		public ViewGroup fromContainer;
		public CustomShapeImageView fromIcon;
		public TextView nick_name_from;
		public TextView nick_name_to;
		public ProgressBar progress;
		public ProgressBar progress_from;
		public TextView time;
		public ViewGroup toContainer;
		public CustomShapeImageView toIcon;
	}

	public static class ImageViewHolder {
		public ImageView loadingRight;
		public TextView nick_name_to;
		public TextView progress;
		public TextView time;
		public ViewGroup toContainer;
		public ImageView toContent;
		public CustomShapeImageView toIcon;
	}

	/**
	 * Captures the row position at bind time and looks it up in list only when clicked.
	 */
	class ImageViewListen implements View.OnClickListener {
		private int position;

		public ImageViewListen(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			// Both to-icon ids ask the host for a user menu. Both from-icon ids open
			// FriendDetailActivity with the sender's name and id as extras "friendname" and
			// "friendId".
			switch (v.getId()) {
				case R.id.chat_to_icon:
					if (callback != null) {
						callback.showUserMenu(v, list.get(position));
					}
					return;
				case R.id.chat_to_icon_image:
					if (callback != null) {
						callback.showUserMenu(v, list.get(position));
					}
					return;
				case R.id.chat_from_icon:
					Intent intentFrom = new Intent(mContext, FriendDetailActivity.class);
					intentFrom.putExtra("friendname", list.get(position).getSendername());
					intentFrom.putExtra("friendId", list.get(position).getSenderid());
					mContext.startActivity(intentFrom);
					return;
				case R.id.chat_from_icon_image:
					Intent intentImgFrom = new Intent(mContext, FriendDetailActivity.class);
					intentImgFrom.putExtra("friendname", list.get(position).getSendername());
					intentImgFrom.putExtra("friendId", list.get(position).getSenderid());
					mContext.startActivity(intentImgFrom);
					return;
				default:
					return;
			}
		}
	}

	/**
	 * getView fills only the to fields, time, nick_name and loading_right of this holder, and none
	 * of its String fields.
	 */
	static class TextViewHolder {
		String content;
		String date;
		ViewGroup fromContainer;
		MyTextViewEx fromContent;
		CustomShapeImageView fromIcon;
		ImageView loading_right;
		TextView nick_name;
		TextView nick_name_from;
		String sendId;
		String senderName;
		TextView time;
		ViewGroup toContainer;
		MyTextViewEx toContent;
		CustomShapeImageView toIcon;
	}

	/**
	 * The row count is the current size of list.
	 */
	public int getCount() {
		return this.list.size();
	}

	/**
	 * Position -1 yields null; other positions go straight to list.get and throw when out of
	 * range.
	 */
	public Object getItem(int position) {
		if (position != -1) {
			return this.list.get(position);
		}
		return null;
	}

	/**
	 * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1 for
	 * ListView's view recycler.
	 */
	final int TYPE_FILE = 2;
	final int TYPE_IMAGE = 1;
	final int TYPE_TEXT = 0;
	/**
	 * A null type counts as 1. "1" gives TYPE_TEXT, "2" TYPE_FILE, "7" TYPE_IMAGE, and any other
	 * number also gives TYPE_TEXT. A non-numeric string makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getItemViewType(int position) {
		int msgType = 1;
		String type = this.list.get(position).getMsgType();
		if (type != null) {
			msgType = Integer.parseInt(type);
		}
		if (msgType == 1) {
			return TYPE_TEXT;
		}
		if (msgType == 2) {
			return TYPE_FILE;
		}
		if (msgType == 7) {
			return TYPE_IMAGE;
		}
		return TYPE_TEXT;
	}

	/**
	 * Three layouts, matching TYPE_TEXT, TYPE_IMAGE and TYPE_FILE, so ListView hands back a
	 * recycled convertView only to rows of the type it was built for.
	 */
	public int getViewTypeCount() {
		return 3;
	}

	public long getItemId(int position) {
		return (long) position;
	}

	/**
	 * A new view gets its layout and a holder stored as its tag, and a recycled one gives back its
	 * holder. Every shown field is then set again, because a recycled holder may still show an
	 * earlier message.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);

		TextViewHolder textHolder = null;
		ImageViewHolder imageHolder = null;
		FileViewHolder fileholder = null;
		final TopicInfoRequest entity = this.list.get(position);
		Log.e("TAG", String.valueOf(entity.getSendername()) + "--------" + entity.getReceivername());

		// Inflating with a null parent ignores the layout root's own layout parameters.
		if (convertView == null) {
			switch (type) {
				case TYPE_TEXT:
					convertView = this.mInflater.inflate(R.layout.topic_lv_item, null);
					textHolder = new TextViewHolder();
					textHolder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container);

					textHolder.toContent = (MyTextViewEx) convertView.findViewById(R.id.chat_to_content);

					textHolder.time = (TextView) convertView.findViewById(R.id.chat_time);
					textHolder.loading_right = (ImageView) convertView.findViewById(R.id.loading_right);

					textHolder.nick_name = (TextView) convertView.findViewById(R.id.nick_name);
					textHolder.toIcon= (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon);


					convertView.setTag(textHolder);
					break;
				case TYPE_IMAGE:
					convertView = this.mInflater.inflate(R.layout.topic_lv_image_item, null);
					imageHolder = new ImageViewHolder();
					imageHolder.progress = (TextView) convertView.findViewById(R.id.upload_progress);
					imageHolder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);

					imageHolder.toContent = (ImageView) convertView.findViewById(R.id.chat_to_image);

					imageHolder.time = (TextView) convertView.findViewById(R.id.chat_time_image);
					imageHolder.loadingRight = (ImageView) convertView.findViewById(R.id.loading_right_image);
					imageHolder.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);

					imageHolder.nick_name_to = (TextView) convertView.findViewById(R.id.nick_name_image);
					convertView.setTag(imageHolder);
					break;
				case TYPE_FILE:
					convertView = this.mInflater.inflate(R.layout.every_lv_file_item, null);
					fileholder = new FileViewHolder();

					fileholder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);

					fileholder.time = (TextView) convertView.findViewById(R.id.chat_time_image);

					fileholder.nick_name_to = (TextView) convertView.findViewById(R.id.nick_name_image);

					fileholder.toIcon  = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);

					fileholder.file_to  = (RelativeLayout) convertView.findViewById(R.id.file_to);


					fileholder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
					fileholder.file_text = (TextView) convertView.findViewById(R.id.file_text);
					fileholder.file_size = (TextView) convertView.findViewById(R.id.file_size);

					fileholder.file_msg = (TextView) convertView.findViewById(R.id.file_msg);

					fileholder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

					convertView.setTag(fileholder);
					break;
			}
		}
		// The tag cast holds because a recycled convertView always comes from the same view type.
		switch (type) {
			case TYPE_TEXT:
				textHolder = (TextViewHolder) convertView.getTag();
				break;
			case TYPE_IMAGE:
				imageHolder = (ImageViewHolder) convertView.getTag();
				break;
			case TYPE_FILE:
				fileholder = (FileViewHolder) convertView.getTag();
				break;
		}

		switch (type) {
			case TYPE_TEXT:
				// The body is the mobile content if it is not empty, or else the image file name
				// wrapped for insertGif. For example, img_src "face/smile.gif" gives lastIndexOf 4
				// and "['smile.gif']". With neither value, the body is empty.
				String faceStrTo = "";
				TopicInfoContent msgInfo = entity.getContent_mobile();
				if (msgInfo != null && msgInfo.getContent_mobile() != null && !msgInfo.getContent_mobile().isEmpty()) {
					faceStrTo = msgInfo.getContent_mobile();
				} else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
					int size = msgInfo.getImg_src().lastIndexOf("/");
					faceStrTo = msgInfo.getImg_src().substring(size + 1);
					faceStrTo = "['" + faceStrTo + "']";
				}

				String chatTimeToText;
				// A create date of "-100" shows the current time through friendlyTime instead of a
				// stored date.
				String dateTo = entity.getCreatedate();
				if (!dateTo.equals("-100")) {
					chatTimeToText = MyDateUtil.getDateTimeByStr(dateTo);
				} else if (entity.getIsTimeout() == 1) {
					chatTimeToText = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				} else {
					chatTimeToText = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
				String sendIdTo = entity.getSenderid();
				textHolder.toContainer.setVisibility(View.VISIBLE);
				// The send-status icon is set only for messages sent by the current user. For
				// other senders, loading_right is hidden and its listener cleared.
				if (sendIdTo.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
					// For own messages dated "-100", a timeout flag of 1 shows the failure icon,
					// which reports taps through sendTimeout. Any other flag spins the loading
					// icon with the shared animation.
					if (dateTo.equals("-100")) {
						if (entity.getIsTimeout() == 1) {

							textHolder.loading_right.setBackgroundResource(R.drawable.send_fail);
							textHolder.loading_right.clearAnimation();
							textHolder.loading_right.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (TopicInfoAdapterNew.this.callback != null) {
										TopicInfoAdapterNew.this.callback.sendTimeout(v, entity, position);
									}
								}
							});
						} else {
							textHolder.loading_right.setBackgroundResource(R.drawable.loading1);
							textHolder.loading_right.startAnimation(TopicInfoAdapterNew.this.animation);
							textHolder.loading_right.setOnClickListener(null);
						}
						textHolder.loading_right.setVisibility(View.VISIBLE);
					} else {
						textHolder.loading_right.clearAnimation();
						textHolder.loading_right.setVisibility(View.INVISIBLE);
					}
				} else {
					textHolder.loading_right.clearAnimation();
					textHolder.loading_right.setVisibility(View.INVISIBLE);
					textHolder.loading_right.setOnClickListener(null);
				}
				textHolder.toContent.insertGif(faceStrTo);
				textHolder.time.setText(chatTimeToText);

				textHolder.nick_name.setText(entity.getSendername());
				// A sender id whose first character is an ASCII letter keeps "72", and an empty
				// sender id makes substring throw. Otherwise the headicon is used, with
				// "h_noavatar2.gif" in any letter case mapped to "72".
				String head_icon = "72";
				Pattern p = Pattern.compile("[a-zA-Z]");
				if (p.matcher(entity.getSenderid().substring(0, 1)).matches()) {
					head_icon = "72";
				} else if (entity != null) {
					try {
						String headicon;
						// The current user's own rows fall back to AppContext.own's icon when the
						// message has no headicon. The catch covers a null headicon elsewhere and
						// leaves "72" in place. In the image and file branches a null headicon
						// also gives "72".
						if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getHeadicon() == null) {
							headicon = AppContext.own.getHead_icon() ;
						} else {
							headicon = entity.getHeadicon() ;
						}
						if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
							head_icon = "72";
						} else {
							head_icon = headicon;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The tag holds the icon value last set on this view, so a recycled row showing
				// the same icon skips AppContext.setHeadImage.
				if (!head_icon.equals(textHolder.toIcon.getTag())) {
					AppContext.setHeadImage(textHolder.toIcon, head_icon, mContext);
					textHolder.toIcon.setTag(head_icon);
				}
				// A new listener on each bind, so a click uses this row's position rather than the
				// one the recycled view had.
				textHolder.toIcon.setOnClickListener(new ImageViewListen(position));

				break;
			case TYPE_IMAGE:
				String dateTo1 = entity.getCreatedate();
				String chatTimeToText1;
				if (!dateTo1.equals("-100")) {
					chatTimeToText1 = MyDateUtil.getDateTimeByStr(dateTo1);
				} else if (entity.getIsTimeout() == 1) {
					chatTimeToText1 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				} else {
					chatTimeToText1 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
				String sendIdTo1 = entity.getSenderid();
				TopicInfoContent msgInfo1 = entity.getContent_mobile();
				imageHolder.toContainer.setVisibility(View.VISIBLE);
				// Own images take their status from fileStatus: 5 spins the icon and shows a
				// percent, 6 shows nothing, 7 shows a failure icon that calls onClick, and 8 shows
				// the waiting text. Other senders' rows hide the icon and clear the progress text.
				if (sendIdTo1.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
					int fileStatus = entity.getFileStatus();
					if (fileStatus == 5) {//正在发送
						imageHolder.loadingRight.setVisibility(View.VISIBLE);
						imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
						imageHolder.loadingRight.startAnimation(TopicInfoAdapterNew.this.animation);
						imageHolder.loadingRight.setOnClickListener(null);
						// For example, a progress of 42 is shown as "42%".
						imageHolder.progress.setText(String.valueOf(entity.getProgress()) + "%");
					} else if (fileStatus == 6) {//已发送
						imageHolder.loadingRight.clearAnimation();
						imageHolder.loadingRight.setVisibility(View.GONE);
						imageHolder.progress.setText("");
					} else if (fileStatus == 7) {
						imageHolder.loadingRight.setVisibility(View.VISIBLE);
						imageHolder.loadingRight.setBackgroundResource(R.drawable.send_fail);
						imageHolder.loadingRight.clearAnimation();
						imageHolder.progress.setText("");
						imageHolder.loadingRight.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (TopicInfoAdapterNew.this.callback != null) {
									TopicInfoAdapterNew.this.callback.onClick(entity);
								}
							}
						});
					} else if (fileStatus == 8) {//等待发送
						imageHolder.loadingRight.setVisibility(View.GONE);
						imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
						imageHolder.loadingRight.clearAnimation();
						imageHolder.loadingRight.setOnClickListener(null);
						imageHolder.progress.setText("等待发送");
					} else {//正常状态
						imageHolder.loadingRight.setVisibility(View.GONE);
						imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
						imageHolder.loadingRight.clearAnimation();
						imageHolder.loadingRight.setOnClickListener(null);
						imageHolder.progress.setText("");
					}
				} else {
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText("");
				}

				imageHolder.time.setText(chatTimeToText1);

				imageHolder.nick_name_to.setText(entity.getSendername());
				String to_icon = "72";
				Pattern p1 = Pattern.compile("[a-zA-Z]");
				Matcher m1 = p1.matcher(entity.getSenderid().substring(0, 1));
				if (m1.matches()) {
					to_icon = "72";
				} else {
					String head_icon1;
					if (entity != null) {
						if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getHeadicon() == null) {
							head_icon1 = AppContext.own.getHead_icon();
						} else {
							head_icon1 = entity.getHeadicon() ;
						}
						if (head_icon1 == null || head_icon1.equalsIgnoreCase("h_noavatar2.gif")) {
							to_icon = "72";
						} else {
							to_icon = head_icon1;
						}
					}
					if (entity != null) {
						if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getHeadicon() == null) {
							head_icon1 =  AppContext.own.getHead_icon();
						} else {
							head_icon1 =  entity.getHeadicon();
						}
						if (head_icon1 == null || head_icon1.equalsIgnoreCase("h_noavatar2.gif")) {
							to_icon = "72";
						} else {
							to_icon = head_icon1;
						}
					}
				}


				if (!to_icon.equals(imageHolder.toIcon.getTag())) {
					AppContext.setHeadImage(imageHolder.toIcon, to_icon, mContext);
					imageHolder.toIcon.setTag(to_icon);
				}
				imageHolder.toIcon.setOnClickListener(new ImageViewListen(position));


				//处理图片
				String src = msgInfo1.getImg_src(); //原图地址
				String thumbsrc = msgInfo1.getImg_thumbsrc(); //缩略图地址
				// The thumbnail wins over the full image when both are set; with neither set, no
				// display call is made.
				if (thumbsrc != null && !thumbsrc.isEmpty()) {
					// Thumbnails starting with "file" are server paths, prefixed with
					// UploadFile.GET_URL and with "&amp;" turned back into '&'. Other values are
					// passed to BitmapUtils as they are, as local paths.
					if (thumbsrc.startsWith("file")) {
						String url = UploadFile.GET_URL + thumbsrc;
						// String.replace changes every match, and two passes turn "&amp;amp;" into
						// "&": the first gives "&amp;", the second "&".
						url = url.replace("&amp;", "&").replace("&amp;", "&");

						Log.e("网络缩略图to", "网络缩略图to = " + url);

						// Skips the load when this recycled view already shows the same URL.
						if (!url.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, url, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(url);
						}

					} else {

						Log.e("本地缩略图to", "本地缩略图to = " + src);

						if (!thumbsrc.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, thumbsrc, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(thumbsrc);
						}
					}
				} else if (src != null && !src.isEmpty()) {
					// Same server-or-local rule as for the thumbnail.
					if (src.startsWith("file")) {
						String url = UploadFile.GET_URL + src;
						url = url.replace("&amp;", "&").replace("&amp;", "&");

						Log.e("网络原图to", "网络原图to = " + url);

						if (!url.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, url, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(url);
						}
					} else {
						Log.e("本地原图to", "本地原图to = " + src);

						if (!src.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, src, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(src);
						}
					}

				}

				// Read after the loads above, so the listener gets the thumbnail path when there
				// is one; the value is fixed at bind time.
				final String imgPath = (String) imageHolder.toContent.getTag();

				imageHolder.toContent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (TopicInfoAdapterNew.this.callback != null) {
							TopicInfoAdapterNew.this.callback.showImage(v, entity, imgPath);
						}
					}
				});
				break;
			case TYPE_FILE:
				String dateTo_file = entity.getCreatedate();
				String chatTimeTo_file;
				if (!dateTo_file.equals("-100")) {
					chatTimeTo_file = MyDateUtil.getDateTimeByStr(dateTo_file);
				} else if (entity.getIsTimeout() == 1) {
					chatTimeTo_file = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				} else {
					chatTimeTo_file = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}

				TopicInfoContent msgInfo_file = entity.getContent_mobile();
				// Name and length are shown as stored, without size formatting; a null
				// content_mobile throws here.
				String to_fileNmae = msgInfo_file.getFile();
				String to_fileIcon = msgInfo_file.getFile_ico();
				msgInfo_file.getFile_sid();
				msgInfo_file.getFile_src();
				msgInfo_file.getFile_type();
				String to_fileLength = msgInfo_file.getFile_length();

				fileholder.file_text.setText(to_fileNmae);
				fileholder.file_size.setText(to_fileLength);

				fileholder.toContainer.setVisibility(View.VISIBLE);
				// Final so the click listener below sees the status at bind time; a later status
				// change takes effect only after getView runs again.
				final int fileStatus_t = entity.getFileStatus();

				// Visibility uses raw values 0 (View.VISIBLE) and 4 (View.INVISIBLE). Statuses 5
				// and 2 show live progress; 6 and 3 fill the bar to 100. 7 and 4 reset it to 0
				// with failure text, 8 and 1 show an empty bar with waiting text, and any other
				// value hides it.
				if (fileStatus_t == 5) {
					fileholder.progress.setVisibility(0);
					fileholder.file_msg.setText("");
					fileholder.progress.setProgress(entity.getProgress());
				} else if (fileStatus_t == 6) {
					fileholder.progress.setVisibility(4);
					fileholder.file_msg.setText("已发送");
					fileholder.progress.setProgress(100);
				} else if (fileStatus_t == 7) {
					fileholder.progress.setVisibility(4);
					fileholder.file_msg.setText("发送失败");
					fileholder.progress.setProgress(0);
				} else if (fileStatus_t == 8) {
					fileholder.progress.setVisibility(0);
					fileholder.file_msg.setText("等待发送");
					fileholder.progress.setProgress(0);
				} else if (fileStatus_t == 2) {
					fileholder.progress.setVisibility(0);
					fileholder.file_msg.setText("");
					fileholder.progress.setProgress(entity.getProgress());
				} else if (fileStatus_t == 3) {
					fileholder.progress.setVisibility(4);
					fileholder.file_msg.setText("已下载");
					fileholder.progress.setProgress(100);
				} else if (fileStatus_t == 4) {
					fileholder.progress.setVisibility(4);
					fileholder.file_msg.setText("下载失败");
					fileholder.progress.setProgress(0);
				} else if (fileStatus_t == 1) {
					fileholder.progress.setVisibility(0);
					fileholder.file_msg.setText("等待下载");
					fileholder.progress.setProgress(0);
				} else {
					fileholder.progress.setVisibility(4);
					fileholder.file_msg.setText("");
					fileholder.progress.setProgress(0);
				}
				// The icon path comes from the file icon name, for example file_ico "doc" gives
				// "assets/fileicon/doc.png"; the tag check avoids reloading the same icon.
				String uri = "assets/fileicon/" + to_fileIcon + ".png";
				if (!uri.equals(fileholder.file_icon.getTag())) {
					bitmapUtils.display(fileholder.file_icon, uri, new CustomBitmapLoadCallBack());
					fileholder.file_icon.setTag(uri);
				}

				// Taps reach onClick only for statuses outside 1, 2, 5, 6 and 8, that is 3, 4, 7
				// or any unlisted value.
				fileholder.file_to.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (TopicInfoAdapterNew.this.callback != null && !(fileStatus_t == 1 || fileStatus_t == 2 || fileStatus_t == 5 || fileStatus_t == 6 || fileStatus_t == 8)) {
							TopicInfoAdapterNew.this.callback.onClick(entity);
						}
					}
				});


				fileholder.time.setText(chatTimeTo_file);
				fileholder.nick_name_to.setText(entity.getSendername());
				String to_icon_t = "72";
				Pattern p1_t = Pattern.compile("[a-zA-Z]");
				if (p1_t.matcher(entity.getSenderid().substring(0, 1)).matches()) {
					to_icon_t = "72";
				} else if (entity != null) {
					String head_icon1;
					if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getHeadicon() == null) {
						head_icon1 = AppContext.own
								.getHead_icon();
					} else {
						head_icon1 = entity.getHeadicon() ;
					}
					if (head_icon1 == null || head_icon1.equalsIgnoreCase("h_noavatar2.gif")) {
						to_icon_t = "72";
					} else {
						to_icon_t = head_icon1;
					}
				}
				if (!to_icon_t.equals(fileholder.toIcon.getTag())) {
					AppContext.setHeadImage(fileholder.toIcon, to_icon_t, mContext);
					fileholder.toIcon.setTag(to_icon_t);
				}
				fileholder.toIcon.setOnClickListener(new ImageViewListen(position));

				break;
		}
		return convertView;
	}

	/**
	 * Stores the list and context, then sets bitmapUtils defaults: a loading image while fetching,
	 * an error image on failure, and RGB_565 bitmaps (two bytes per pixel, no alpha), which use
	 * half the memory of ARGB_8888.
	 */
	public TopicInfoAdapterNew(Context context, List<TopicInfoRequest> list) {
		this.list = list;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.bitmapUtils = BitmapHelp.getBitmapUtils(context);
		this.bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		this.bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		this.animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
	}

	/**
	 * Called from CustomBitmapLoadCallBack when a load completes; builds a two-layer
	 * TransitionDrawable and blends from the transparent layer to the bitmap over 500 ms.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap)});
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	/**
	 * Sets or replaces the CallBack; passing null turns the click hooks off, since each use checks
	 * for null.
	 */
	public void setCallbackFrom(CallBack fallback) {
		this.callback = fallback;
	}
}
