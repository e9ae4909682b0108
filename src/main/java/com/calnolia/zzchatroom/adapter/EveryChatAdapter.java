/*
 * Renders a list of chat messages in a ListView, each row using one of three layouts: plain or
 * emoticon text, picture, or file transfer. getItemViewType maps a message's msgType to a layout.
 * getView inflates a row once, keeps its child views in a holder stored as the row's tag, and then
 * rebinds the time, sender name, avatar and send or download state on every call. Clicks and
 * long-presses go to an EveryCallBack registered through setCallbackFrom, and every call site
 * checks it for null first. Pictures and file icons load through a BitmapUtils whose completion
 * callback fades them in, and each image view's tag remembers the source last requested, so a
 * recycled row showing the same source is not loaded again.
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
import android.widget.LinearLayout;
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
import com.calnolia.zzchatroom.bean.ZZChatMessageBan;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads its rows straight from the list passed to the constructor, so a caller that changes that
 * list must call notifyDataSetChanged for the ListView to pick up the change.
 */
public class EveryChatAdapter extends BaseAdapter {

	private List<ZZChatMsgRespon> list;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * One animation instance, loaded in the constructor, started on every pending-send spinner in
	 * the list.
	 */
	private Animation animation;
	public BitmapUtils bitmapUtils;
	/**
	 * Stays null until setCallbackFrom is called; every listener checks it, so until then taps and
	 * long-presses forward nothing.
	 */
	public EveryCallBack callback;

	/**
	 * These ids must stay in the range 0 to getViewTypeCount() minus one, since ListView files
	 * recycled views under them.
	 */
	final int TYPE_TEXT = 0;
	final int TYPE_IMAGE = 1;
	final int TYPE_FILE = 2;


	/**
	 * Configures the BitmapUtils obtained from BitmapHelp with loading and error placeholders and
	 * RGB_565 decoding, which uses two bytes per pixel and has no alpha channel.
	 */
	public EveryChatAdapter(Context context, List<ZZChatMsgRespon> list) {
		this.list = list;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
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
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int result = TYPE_TEXT;
		String type = list.get(position).getMsgType();
		int myType = 1;
		if (type != null) {
			myType = Integer.parseInt(type);
		}
		if (myType == 1) {
			result = TYPE_TEXT;
		} else if (myType == 2) {
			result = TYPE_FILE;
		} else if (myType == 7) {
			result = TYPE_IMAGE;
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		int type = getItemViewType(position);
		
		TextViewHolder textHolder = null;
		ImageViewHolder imageHolder = null;
		FileViewHolder fileHolder = null;
		final ZZChatMsgRespon entity = list.get(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT:
				convertView = mInflater.inflate(R.layout.every_lv_item, null);
				textHolder = new TextViewHolder();
				
				textHolder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container);
				textHolder.toContent = (MyTextViewEx) convertView.findViewById(R.id.chat_to_content);
				textHolder.time = (TextView) convertView.findViewById(R.id.chat_time);
				textHolder.loading_right = (ImageView) convertView.findViewById(R.id.loading_right);
				textHolder.nick_name = (TextView) convertView.findViewById(R.id.nick_name);
				textHolder.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon);				
				textHolder.every_item = (LinearLayout) convertView.findViewById(R.id.every_item);

				// The holder rides on the view as its tag, so later calls that receive this
				// recycled view skip findViewById.
				convertView.setTag(textHolder);
				break;
			case TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.every_lv_image_item, null);
				imageHolder = new ImageViewHolder();
				
				imageHolder.progress = (TextView) convertView.findViewById(R.id.upload_progress);
				imageHolder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
				imageHolder.toContent = (ImageView) convertView.findViewById(R.id.chat_to_image);
				imageHolder.time = (TextView) convertView.findViewById(R.id.chat_time_image);
				imageHolder.loadingRight = (ImageView) convertView.findViewById(R.id.loading_right_image);
				imageHolder.nick_name_to = (TextView) convertView.findViewById(R.id.nick_name_image);
				imageHolder.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);
			
				convertView.setTag(imageHolder);
				break;
			case TYPE_FILE:
				convertView = mInflater.inflate(R.layout.every_lv_file_item, null);
				fileHolder = new FileViewHolder();
				
				//file to
				fileHolder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
				fileHolder.time = (TextView) convertView.findViewById(R.id.chat_time_image);
				fileHolder.nick_name_to = (TextView) convertView.findViewById(R.id.nick_name_image);
				fileHolder.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);
				fileHolder.file_to = (RelativeLayout) convertView.findViewById(R.id.file_to);
				fileHolder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
				fileHolder.file_text = (TextView) convertView.findViewById(R.id.file_text);
				fileHolder.file_size = (TextView) convertView.findViewById(R.id.file_size);
				fileHolder.file_msg = (TextView) convertView.findViewById(R.id.file_msg);
				fileHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

				convertView.setTag(fileHolder);
				break;
			}
		} else {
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
		
		switch (type) {
		case TYPE_TEXT:
			String sendId = "";

			// Message text takes priority over an emoticon image; if both are empty or the content
			// is null, the bubble shows an empty string.
			ZZChatMessageBan msgInfo = entity.getContent_mobile();
			String to_message = "";
			if (msgInfo != null && msgInfo.getText() != null && !msgInfo.getText().isEmpty()) {
				to_message = msgInfo.getText();
			} else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
				int index = msgInfo.getImg_src().lastIndexOf("/");
				String faceSrc = msgInfo.getImg_src().substring(index + 1);
				to_message = "['" + faceSrc + "']";
			}
			// 创建时间为 "-100" 表示消息尚未发送完成
			String to_date = entity.getCreatedate();
			// A sent message shows its formatted creation date; a pending one shows friendlyTime
			// of the current time, whether or not it has timed out.
			String time = "";
			if (!to_date.equals("-100")) {
				 time = MyDateUtil.getDateTimeByStr(to_date);
			} else {
				if (entity.getIsTimeout() == 1) {// 超时了
					time = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				} else {// 没有超时
					time = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
			}

			sendId = entity.getSenderId();
			textHolder.toContainer.setVisibility(View.VISIBLE);
			// The send-state indicator is only shown for the current user's own messages. For
			// other senders, loading_right is hidden and its click listener cleared.
			if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				// For the user's own unsent message, a timeout shows the send_fail icon, and
				// tapping it passes the entity and its row position to sendTimeout; otherwise the
				// shared spinner animation runs and the tap listener is removed.
				if (to_date.equals("-100")) {
					if (entity.getIsTimeout() == 1) {
						textHolder.loading_right.setBackgroundResource(R.drawable.send_fail);
						textHolder.loading_right.clearAnimation();
						textHolder.loading_right.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (callback != null) {
									callback.sendTimeout(v, entity, position);
								}
							}
						});
					} else {
						textHolder.loading_right.setBackgroundResource(R.drawable.loading1);
						textHolder.loading_right.startAnimation(animation);
						textHolder.loading_right.setOnClickListener(null);
					}
					textHolder.loading_right.setVisibility(View.VISIBLE);
				} else {
					// Once the message has a real date, the indicator is hidden and its animation
					// stopped, because a recycled row may still carry a spinner from an earlier
					// pending message.
					textHolder.loading_right.clearAnimation();
					textHolder.loading_right.setVisibility(View.INVISIBLE);
				}
			} else {
				textHolder.loading_right.clearAnimation();
				textHolder.loading_right.setVisibility(View.INVISIBLE);
				textHolder.loading_right.setOnClickListener(null);
			}
			// Line breaks are converted and the literal text "null" is stripped before the
			// entities are decoded. "&lt;" and "&gt;" become real angle brackets only after the
			// "<br>" pass. The trailing "<br>" pass also catches any "<br>" produced by that
			// decoding.
			to_message = to_message.replace("<br>", "\n");
			to_message = to_message.replace("null", "");
			to_message = to_message.replace("&lt;", "<");
			to_message = to_message.replace("&quot;", "\"");
			to_message = to_message.replace("&#39;", "'");
			to_message = to_message.replace("&gt;", ">");
			to_message = to_message.replace("<br>", "\n");

			// insertGif receives the cleaned text, including any ['name'] emoticon marker built
			// above.
			textHolder.toContent.insertGif(to_message);

			textHolder.time.setText(time);
			textHolder.nick_name.setText(entity.getSenderName());
			// Avatar key: a sender id that starts with an ASCII letter always gets "72". Otherwise
			// the message's head icon is used, falling back to the logged-in user's own head icon
			// when the message is the user's and carries none, and "h_noavatar2.gif" in any letter
			// case is also replaced by "72".
			String im_head = "72";
			Pattern pToRealIcon = Pattern.compile("[a-zA-Z]");
			if (pToRealIcon.matcher(entity.getSenderId().substring(0, 1)).matches()) {
				im_head = "72";
			} else {
				if (entity != null) {
					String imToHead2 = "";
					if (entity.getSenderId().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getHeadicon() == null) {
						imToHead2 = AppContext.own.getHead_icon();
					} else {
						imToHead2 = entity.getHeadicon();
					}
					if (imToHead2.equalsIgnoreCase("h_noavatar2.gif")) {
						im_head = "72";
					} else {
						im_head = imToHead2;
					}
				}
			}
			
			// The icon's tag holds the last avatar key applied, so a recycled row whose sender has
			// the same key keeps its image instead of loading it again.
			if (!im_head.equals(textHolder.toIcon.getTag())) {
				AppContext.setHeadImage(textHolder.toIcon, im_head, mContext);
				textHolder.toIcon.setTag(im_head);
			}
			
			// A new listener is attached on each bind so that it carries this row's current
			// position.
			textHolder.toIcon.setOnClickListener(new ImageViewListen(position));
			// Returning false leaves the long-press unconsumed, so the view's normal handling
			// still runs after clickLong.
			textHolder.every_item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (callback != null) {
						callback.clickLong(v, entity);
					}
					return false;
				}
			});
			break;
		case TYPE_IMAGE:
			
			// Same date rule as the text row: "-100" marks a pending message and shows
			// friendlyTime of now.
			String to_date_image = entity.getCreatedate();
			String time_image = "";
			if (!to_date_image.equals("-100")) {
				 time_image = MyDateUtil.getDateTimeByStr(to_date_image);
			} else {
				if (entity.getIsTimeout() == 1) {// 超时了
					time_image = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				} else {// 没有超时
					time_image = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
			}
			String sendId_image = entity.getSenderId();			
			ZZChatMessageBan msgInfoImage = entity.getContent_mobile();
			// Every indicator is reset to hidden, stopped and unclickable, with empty progress
			// text, before the status is applied, because a recycled row may carry state from
			// another message. Rows from other senders keep this reset state.
			imageHolder.toContainer.setVisibility(View.VISIBLE);
			imageHolder.loadingRight.setVisibility(View.GONE);
			imageHolder.loadingRight.clearAnimation();
			imageHolder.loadingRight.setOnClickListener(null);
			imageHolder.progress.setText("");
			if (sendId_image.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				// The status codes are the ones listed in the file branch. Code 5, sending, shows
				// the spinner and the percentage, so progress 42 becomes "42%". Code 6, sent,
				// hides everything. Code 7, failed, shows send_fail and forwards a tap to
				// callback.onClick. Code 8 shows the waiting text, and any other value hides the
				// indicator.
				int fileStatus = entity.getFileStatus();
				if (fileStatus == 5) {
					imageHolder.loadingRight.setVisibility(View.VISIBLE);
					imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.startAnimation(animation);
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText(entity.getProgress() + "%");
				} else if (fileStatus == 6) {
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.progress.setText("");
				} else if (fileStatus == 7) {
					imageHolder.loadingRight.setVisibility(View.VISIBLE);
					imageHolder.loadingRight.setBackgroundResource(R.drawable.send_fail);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.progress.setText("");
					imageHolder.loadingRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.onClick(entity);
							}
						}
					});
				} else if (fileStatus == 8) {
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText("等待发送");
				} else {
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText("");
				}
			}			
			imageHolder.time.setText(time_image);
			
		
			imageHolder.nick_name_to.setText(entity.getSenderName());
			// Same avatar key rule as the text row.
			String im_head_image = "72";
			Pattern pToRealIcon_image = Pattern.compile("[a-zA-Z]");
			Matcher mToRealIcon_image = pToRealIcon_image.matcher(entity.getSenderId().substring(0, 1));
			if (mToRealIcon_image.matches()) {
				im_head_image = "72";
			} else if (!mToRealIcon_image.matches()) {
				if (entity != null) {
					String imToHeadTrueIcon_image = "";

					if (entity.getSenderId().equals(AppContext.appContext.getLoginUser().getUserEternalId())
							&& entity.getHeadicon() == null) {
						imToHeadTrueIcon_image = AppContext.own.getHead_icon();
					} else {
						imToHeadTrueIcon_image = entity.getHeadicon();
					}
					if (imToHeadTrueIcon_image.equalsIgnoreCase("h_noavatar2.gif")) {
						im_head_image = "72";
					} else {
						im_head_image = imToHeadTrueIcon_image;
					}
				}
			}
			if(!im_head_image.equals(imageHolder.toIcon.getTag())){
				AppContext.setHeadImage(imageHolder.toIcon, im_head_image, mContext);
				imageHolder.toIcon.setTag(im_head_image);
			}
			
			imageHolder.toIcon.setOnClickListener(new ImageViewListen(position));

			// The thumbnail is preferred; the full image is used only when no thumbnail is set,
			// and if neither is set nothing is loaded.
			final String thumbsrc = msgInfoImage.getImg_thumbsrc();//图片缩略图路径
			String imgSrc = msgInfoImage.getImg_src();
			if(thumbsrc != null && !thumbsrc.isEmpty()){
				//优先加载缩略图，以 file 开头的是网络地址
				if(thumbsrc.startsWith("file")){
					// Paths starting with "file" are prefixed with GET_URL and loaded over the
					// network; any other path is handed to BitmapUtils unchanged as a local path.
					String netImage = UploadFile.GET_URL + thumbsrc;
					// Two replace passes undo a double escape: "&amp;amp;" becomes "&amp;" after
					// the first pass and "&" after the second.
					netImage = netImage.replace("&amp;", "&").replace("&amp;", "&");
					
					Log.e("网络缩略图to", "网络缩略图to = " + netImage);
					
					// The same tag-as-cache rule as the avatars applies here. The key compared is
					// the final URL, after the prefix is added and "&amp;" is unescaped.
					if(!netImage.equals(imageHolder.toContent.getTag())){
						bitmapUtils.display(imageHolder.toContent, netImage, new CustomBitmapLoadCallBack());							        
						imageHolder.toContent.setTag(netImage);
					}
				}else{
					Log.e("本地缩略图to", "本地缩略图to = " + imgSrc);
					if (!thumbsrc.equals(imageHolder.toContent.getTag())) {
						bitmapUtils.display(imageHolder.toContent, thumbsrc, new CustomBitmapLoadCallBack());
						imageHolder.toContent.setTag(thumbsrc);
					}
				}						
			}else if(imgSrc != null && !imgSrc.isEmpty()){
				//没有缩略图时加载原图
				if(imgSrc.startsWith("file")){
					// Builds the URL the same way as for the thumbnail.
					String netImage = UploadFile.GET_URL + imgSrc;
					netImage = netImage.replace("&amp;", "&").replace("&amp;", "&");
					
					Log.e("网络原图to", "网络原图to = " + netImage);
					
					if(!netImage.equals(imageHolder.toContent.getTag())){
						bitmapUtils.display(imageHolder.toContent, netImage, new CustomBitmapLoadCallBack());							        
						imageHolder.toContent.setTag(netImage);
					}
				}else{
					Log.e("本地原图to", "本地原图to = " + imgSrc);
					if (!imgSrc.equals(imageHolder.toContent.getTag())) {
						bitmapUtils.display(imageHolder.toContent, imgSrc, new CustomBitmapLoadCallBack());
						imageHolder.toContent.setTag(imgSrc);
					}
				}						
			}
			// Read after the loads above, so the tap hands showImage the same URL or path that was
			// requested for this view.
			final String imgPath = (String) imageHolder.toContent.getTag();								
			imageHolder.toContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.showImage(v, entity,imgPath);
					}
				}
			});
			
			break;
		case TYPE_FILE:
			// Same date rule as the text and image rows.
			String to_date_file = entity.getCreatedate();
			String time_file = "";
			if (!to_date_file.equals("-100")) {
				 time_file = MyDateUtil.getDateTimeByStr(to_date_file);
			} else {
				if (entity.getIsTimeout() == 1) {// 超时了
					time_file = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				} else {// 没有超时
					time_file = StringUtil.friendlyTime(MyDateUtil.getDateEN());
				}
			}
			// The file row's content must be non-null; the file name and length strings are shown
			// exactly as they arrive.
			ZZChatMessageBan msgInfo_file = entity.getContent_mobile();
			String to_fileNmae = msgInfo_file.getFile();
			String to_fileIcon = msgInfo_file.getFile_ico();
			String to_fileSid = msgInfo_file.getFile_sid();
			String to_fileSrc = msgInfo_file.getFile_src();
			String to_fileType = msgInfo_file.getFile_type();
			String to_fileLength = msgInfo_file.getFile_length();

			fileHolder.file_text.setText(to_fileNmae);
			fileHolder.file_size.setText(to_fileLength);
			fileHolder.toContainer.setVisibility(View.VISIBLE);
			
			//1等待下载，2正在下载，3已下载，4下载失败
			//5正在发送，6已发送，7发送失败，8等待发送
			final int fileStatus = entity.getFileStatus();
			if(fileStatus == 5){
				fileHolder.progress.setVisibility(View.VISIBLE);
				fileHolder.file_msg.setText("");
				fileHolder.progress.setProgress(entity.getProgress());		
			}else if(fileStatus == 6){
				fileHolder.progress.setVisibility(View.INVISIBLE);
				fileHolder.file_msg.setText("已发送");
				fileHolder.progress.setProgress(100);				
			}else if(fileStatus == 7){
				fileHolder.progress.setVisibility(View.INVISIBLE);
				fileHolder.file_msg.setText("发送失败");
				fileHolder.progress.setProgress(0);				
			}else if(fileStatus == 8){
				fileHolder.progress.setVisibility(View.VISIBLE);
				fileHolder.file_msg.setText("等待发送");
				fileHolder.progress.setProgress(0);				
			}else if(fileStatus == 2){
				fileHolder.progress.setVisibility(View.VISIBLE);
				fileHolder.file_msg.setText("");
				fileHolder.progress.setProgress(entity.getProgress());				
			}else if(fileStatus == 3){
				fileHolder.progress.setVisibility(View.INVISIBLE);
				fileHolder.file_msg.setText("已下载");
				fileHolder.progress.setProgress(100);				
			}else if(fileStatus == 4){
				fileHolder.progress.setVisibility(View.INVISIBLE);
				fileHolder.file_msg.setText("下载失败");
				fileHolder.progress.setProgress(0);				
			}else if(fileStatus == 1){
				fileHolder.progress.setVisibility(View.VISIBLE);
				fileHolder.file_msg.setText("等待下载");
				fileHolder.progress.setProgress(0);				
			}else{
				fileHolder.progress.setVisibility(View.INVISIBLE);
				fileHolder.file_msg.setText("");
				fileHolder.progress.setProgress(0);
			}
			// The file-type icon comes from the app's assets; for example, an icon name "pdf"
			// gives "assets/fileicon/pdf.png". The tag check avoids reloading it when the row is
			// rebound.
			String uri = "assets/fileicon/" + to_fileIcon + ".png";			
			if(!uri.equals(fileHolder.file_icon.getTag())){
				bitmapUtils.display(fileHolder.file_icon, uri, new CustomBitmapLoadCallBack());
				fileHolder.file_icon.setTag(uri);
			}
			
			// A tap reaches callback.onClick only for statuses outside 1, 2, 5, 6 and 8:
			// downloaded (3), download failed (4), send failed (7) or an unknown value. While a
			// file is waiting, transferring or already sent, the tap does nothing.
			fileHolder.file_to.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						if(fileStatus == 1 || fileStatus == 2 || fileStatus == 5 
							|| fileStatus == 6 || fileStatus == 8){									
						}else{
							callback.onClick(entity);
						}
					}
				}
			});
			
			fileHolder.time.setText(time_file);
			fileHolder.nick_name_to.setText(entity.getSenderName());
			String im_head_file = "72";
			Pattern pToRealIcon_file = Pattern.compile("[a-zA-Z]");
			if (pToRealIcon_file.matcher(entity.getSenderId().substring(0, 1)).matches()) {
				im_head_file = "72";
			} else {
				if (entity != null) {
					String imToHead2_file = "";
					if (entity.getSenderId().equals(AppContext.appContext.getLoginUser().getUserEternalId())
							&& entity.getHeadicon() == null) {
						imToHead2_file = AppContext.own.getHead_icon();
					} else {
						imToHead2_file = entity.getHeadicon();
					}
					if (imToHead2_file.equalsIgnoreCase("h_noavatar2.gif")) {
						im_head_file = "72";
					} else {
						im_head_file = imToHead2_file;
					}
				}
			}
			// Same tag check as the other avatars.
			if(!im_head_file.equals(fileHolder.toIcon.getTag())){
				AppContext.setHeadImage(fileHolder.toIcon, im_head_file, mContext);
				fileHolder.toIcon.setTag(im_head_file);
			}
			// All three layouts route avatar taps through ImageViewListen.
			fileHolder.toIcon.setOnClickListener(new ImageViewListen(position));
			break;
		}
		return convertView;
	}
	
	/**
	 * Shared first layer of every fade-in TransitionDrawable.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);
	/**
	 * Replaces the image with a two-layer TransitionDrawable and crossfades from the shared first
	 * layer to the loaded bitmap over 500 ms.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] { TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}
	
	/**
	 * 图片加载回调，加载完成后淡入显示
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		/**
		 * Load progress is ignored; image rows show upload progress from the message instead.
		 */
		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {

		}

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			// Every completed load, wherever it came from, is shown through fadeInDisplay rather
			// than set directly.
			fadeInDisplay(container, bitmap);
		}
	}

	/**
	 * Views looked up once per inflated text row and reused on every rebind.
	 */
	static class TextViewHolder {
		String content;
		String senderName;
		String date;
		String sendId;

		ViewGroup fromContainer;
		ViewGroup toContainer;
		MyTextViewEx fromContent;
		MyTextViewEx toContent;
		TextView time;
		TextView nick_name;
		TextView nick_name_from;
		ImageView loading_right;
		CustomShapeImageView fromIcon;
		CustomShapeImageView toIcon;
		public LinearLayout every_item;
	}
	
	/**
	 * Views looked up once per inflated image row.
	 */
	public static class ImageViewHolder {
		public TextView progress;
		public ViewGroup toContainer;
		public CustomShapeImageView toIcon;
		public ImageView toContent;
		public TextView time;
		public TextView nick_name_to;
		public ImageView loadingRight;
	}
	/**
	 * Views for a file row; only the to-side fields are looked up by getView.
	 */
	public static class FileViewHolder{
		public ViewGroup fromContainer;
		public ViewGroup toContainer;
		public CustomShapeImageView fromIcon;
		public CustomShapeImageView toIcon;
		public TextView nick_name_from;
		public TextView nick_name_to;
		public TextView time;
		
		public RelativeLayout file_from;
		public RelativeLayout file_to;
		public ImageView file_icon;
		public ImageView file_icon_from;
		public TextView file_text;
		public TextView file_text_from;
		public TextView file_size;
		public TextView file_size_from;
		public TextView file_msg;
		public TextView file_msg_from;
		public ProgressBar progress_from;
		public ProgressBar progress;
	}

	/**
	 * Captures the row position at bind time and looks the message up in the list only when
	 * tapped. It dispatches on the tapped view's id: the to-side icon ids ask the callback for a
	 * user menu, the from-side ids open FriendDetailActivity with the sender's name and id as
	 * extras, and any other id does nothing.
	 */
	class ImageViewListen implements View.OnClickListener {
		private int position;
		public ImageViewListen(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
			
			case R.id.chat_to_icon_image:
				if (callback != null) {
					callback.showUserMenu(v, list.get(position));
				}
				break;
			case R.id.chat_from_icon_image:
				intent = new Intent(mContext, FriendDetailActivity.class);
				intent.putExtra("friendname", list.get(position).getSenderName());
				intent.putExtra("friendId", list.get(position).getSenderId());
				mContext.startActivity(intent);
				break;
			case R.id.chat_to_icon:
				if (callback != null) {
					callback.showUserMenu(v, list.get(position));
				}
				break;
			case R.id.chat_from_icon:
				intent = new Intent(mContext, FriendDetailActivity.class);
				intent.putExtra("friendname", list.get(position).getSenderName());
				intent.putExtra("friendId", list.get(position).getSenderId());
				mContext.startActivity(intent);
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Replaces any earlier callback; passing null switches the forwarded events off again.
	 */
	public void setCallbackFrom(EveryCallBack callback) {
		this.callback = callback;
	}

	/**
	 * Receives the user actions this adapter does not handle itself. These are a long-press on a
	 * text bubble, avatar taps, image taps with the image source, a tap on a timed-out text, and
	 * taps on a failed picture or on a finished or failed file.
	 */
	public interface EveryCallBack {
		void clickLong(View v, ZZChatMsgRespon entity);

		void showUserMenu(View v, ZZChatMsgRespon entity);

		void showImage(View view, ZZChatMsgRespon entity,String fileName);

		void sendTimeout(View v, ZZChatMsgRespon entity, int ref);
		
		void onClick(ZZChatMsgRespon entity);
		
	}

	/**
	 * Returns false for an empty name and otherwise whether the path exists on disk; a null name
	 * throws NullPointerException, because equals is called on it.
	 */
	public boolean checkFileExists(String fileName) {
		boolean status;
		if (!fileName.equals("")) {
			File newPath = new File(fileName);
			status = newPath.exists();
		} else {
			status = false;
		}
		return status;
	}
}
