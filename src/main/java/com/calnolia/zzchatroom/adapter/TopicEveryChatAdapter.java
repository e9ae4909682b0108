/*
 * Binds a list of chat messages to list rows, with eight row layouts for text, image, file, share,
 * blog, topic, quote and relayed chat messages. getItemViewType turns each message's numeric type
 * string into one of eight view types. getView inflates or recycles a row of that type through a
 * holder kept in the row's tag, then fills the fields every holder shares (time, nickname, head
 * icon). After that it fills the type-specific fields. User actions are passed to an optional
 * CallBack set through setCallbackFrom, or open dialogs through ChatAdapterUtil. The chattype
 * given at construction only changes which content field a text row reads.
 */
package com.calnolia.zzchatroom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.BaseMsgInfo;
import com.calnolia.zzchatroom.face.FaceConversionUtil;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.ChatAdapterUtil;
import com.calnolia.zzchatroom.util.ChatAdapterUtil.CustomBitmapLoadCallBack;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;

/**
 * The list holds BaseZZChatMsg items, and each row reads its data from the item's BaseMsgInfo
 * returned by getContent_mobile. The view-type constants 0 to 7 must stay consecutive from zero,
 * because getViewTypeCount reports 8 and the list uses them as indexes into its recycle pools.
 */
public class TopicEveryChatAdapter extends BaseAdapter {

	/**
	 * One shared loader for every image row, set up in the constructor with default loading and
	 * error drawables. Rows compare a view's tag with a URL before calling display, so an
	 * unchanged image is not requested again.
	 */
	public BitmapUtils bitmapUtils;
	/**
	 * A single Animation instance is started on every send-status spinner that is pending.
	 * clearAnimation on a view stops it only for that view.
	 */
	private Animation animation;
	private List<BaseZZChatMsg> list;
	private LayoutInflater mInflater;
	private Context mContext;
	
	private static final int TYPE_TEXT       = 0;
    private static final int TYPE_IMAGE      = 1;
    private static final int TYPE_FILE       = 2;
    private static final int TYPE_SHARE      = 3;
    private static final int TYPE_BLOG       = 4;
    private static final int TYPE_TOPIC      = 5;
    private static final int TYPE_QUOTE      = 6;
    private static final int TYPE_ZZMSG      = 7;
    private CallBack callback;
    
    /**
     * Chat modes passed to the constructor. In text rows, CHATTYPE_TOPICINFO reads
     * BaseMsgInfo.getContent_mobile and CHATTYPE_EVERY reads getText. Any other value leaves the
     * text empty, so only an image source can supply content.
     */
    public static final int CHATTYPE_TOPICINFO = 16;
    public static final int CHATTYPE_EVERY = 17;
	private int chattype;
	
	/**
	 * getView calls these hooks. Tapping a head icon calls showUserMenu, and tapping an image
	 * calls showImage with the URL held in the image's tag. A long press on a text, blog, topic,
	 * quote or relayed-message row calls clickLong. A failed text send calls sendTimeout, and
	 * image retries and file taps call onClick. Each call is skipped while no callback is set.
	 */
	public interface CallBack{
		public void showImage(View v, BaseZZChatMsg entity, String imgPath);
		public void showUserMenu(View v,BaseZZChatMsg entity);
		public void touchWebview(View v, MotionEvent event);
		public void onClick(BaseZZChatMsg entity);
		public void clickLong(View v,BaseZZChatMsg entity);
		public void sendTimeout(View v,BaseZZChatMsg entity, int position);
	}
	
	/**
	 * The raw List is stored as it is and used as List<BaseZZChatMsg>, so every element must be a
	 * BaseZZChatMsg or getView fails on a cast.
	 */
	public TopicEveryChatAdapter(Context context, List list, int chattype) {
		this.list = list;
		mContext = context;
		this.chattype = chattype;
		mInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
		// at the cost of transparency.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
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
	
	// maps the message type of the item to one of the view types
	@Override
	public int getItemViewType(int position) {
		// The message type is a numeric string. A null type counts as text, and any number not
		// listed below keeps the initial 0, so type "3" is also drawn as a text row.
		String type = list.get(position).getMsgType();
		int itemType = 0;
		if (type == null) {
			itemType = TYPE_TEXT;
		} else {
			// parseInt throws NumberFormatException on a non-numeric type string, so a type like
			// "abc" fails here and not in getView.
			int t = Integer.parseInt(type);
			switch (t) {
			
			// Type 4 uses the text layout, but getView later checks for "4" again and shows a link
			// through setUrlText instead of plain text.
			case 1:
			case 4:
				itemType = TYPE_TEXT;
				break;

			case 7:
				itemType = TYPE_IMAGE;
				break;

			case 2:
				itemType = TYPE_FILE;
				break;

			case 10:
			case 11:
				itemType = TYPE_SHARE;
				break;

			case 12:
				itemType = TYPE_BLOG;
				break;

			case 15:
				itemType = TYPE_TOPIC;
				break;
				
			case 13:
				itemType = TYPE_QUOTE;
				break;
				
			case 14:
				itemType = TYPE_ZZMSG;
				break;

			}
		}
		return itemType;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants. A smaller value would let getItemViewType
		// return an index outside the recycler's range.
		return 8;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list is replaced or
		// reordered.
		return position;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the holder that matches this row's type is assigned. The others stay null and are
		// never touched in the type switch below.
		TextViewHolder textHolder = null;
		ImageViewHolder imageHolder = null;
		FileViewHolder fileHolder = null;
		ShareViewHolder shareHolder = null;
		BlogHolder blogHolder = null;
		TopicHolder topicHolder = null;
		QuoteHolder quoteHolder = null;
		ZZMSGHolder zzmsgHolder = null;
		int type = getItemViewType(position);
		// A recycled convertView always comes from the pool of the same view type, so its tag can
		// be cast to the holder class of that type.
		if (convertView == null) {

			switch (type) {
			case TYPE_TEXT:
				// Each layout inflated here gets its holder, filled once by findViewById and kept
				// in the tag. Later binds reuse it without looking up the views again.
				convertView = mInflater.inflate(R.layout.every_lv_item, null);
				textHolder = new TextViewHolder();
				textHolder.container = (ViewGroup) convertView.findViewById(R.id.chart_to_container);
				textHolder.toContent = (MyTextViewEx) convertView.findViewById(R.id.content_to);
				textHolder.time = (TextView) convertView.findViewById(R.id.chat_time);
				textHolder.loading_right = (ImageView) convertView.findViewById(R.id.loading_right);
				textHolder.nickname = (TextView) convertView.findViewById(R.id.nickname_to);
				textHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.icon_to);
				textHolder.every_item = (LinearLayout) convertView.findViewById(R.id.every_item);
				textHolder.emoji = (GifImageView)convertView.findViewById(R.id.emoji);
				convertView.setTag(textHolder);
				break;

			case TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.every_lv_image_item, null);
				imageHolder = new ImageViewHolder();
				imageHolder.progress = (TextView) convertView.findViewById(R.id.upload_progress);
				imageHolder.container = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
				imageHolder.toContent = (ImageView) convertView.findViewById(R.id.chat_to_image);
				imageHolder.time = (TextView) convertView.findViewById(R.id.chat_time_image);
				imageHolder.loadingRight = (ImageView) convertView.findViewById(R.id.loading_right_image);
				imageHolder.nickname = (TextView) convertView.findViewById(R.id.nick_name_image);
				imageHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);
				convertView.setTag(imageHolder);
				break;

			case TYPE_FILE:
				convertView = mInflater.inflate(R.layout.every_lv_file_item, null);
				fileHolder = new FileViewHolder();
				fileHolder.container = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
				fileHolder.time = (TextView) convertView.findViewById(R.id.chat_time_image);
				fileHolder.nickname = (TextView) convertView.findViewById(R.id.nick_name_image);
				fileHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);
				fileHolder.file_to = (RelativeLayout)convertView.findViewById(R.id.file_to);
				fileHolder.file_icon = (ImageView)convertView.findViewById(R.id.file_icon);
				fileHolder.file_text = (TextView)convertView.findViewById(R.id.file_text);
				fileHolder.file_size = (TextView)convertView.findViewById(R.id.file_size);
				fileHolder.file_msg = (TextView)convertView.findViewById(R.id.file_msg);
				fileHolder.progress=(ProgressBar)convertView.findViewById(R.id.progress);
				convertView.setTag(fileHolder);
				break;
				
			case TYPE_SHARE:
				convertView = mInflater.inflate(R.layout.every_lv_share_item, null);
				shareHolder = new ShareViewHolder();
				shareHolder.container = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
				shareHolder.time = (TextView) convertView.findViewById(R.id.chat_time_image);
				shareHolder.nickname = (TextView) convertView.findViewById(R.id.nick_name_image);
				shareHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);
				shareHolder.share = (RelativeLayout)convertView.findViewById(R.id.share);
				shareHolder.thumbnail = (ImageView)convertView.findViewById(R.id.share_icon);
				shareHolder.title = (TextView)convertView.findViewById(R.id.share_title);
				shareHolder.ll_3 = (LinearLayout)convertView.findViewById(R.id.ll_3);
				shareHolder.text_1_title = (TextView)convertView.findViewById(R.id.share_text_1_title);
				shareHolder.text_1 = (TextView)convertView.findViewById(R.id.share_text_1);
				shareHolder.text_2 = (TextView)convertView.findViewById(R.id.share_text_2);
				shareHolder.text_3 = (TextView)convertView.findViewById(R.id.share_text_3);
				shareHolder.text_4 = (TextView)convertView.findViewById(R.id.share_text_4);
				shareHolder.description = (TextView)convertView.findViewById(R.id.share_description);
				shareHolder.description_text = (TextView)convertView.findViewById(R.id.share_description_text);
				shareHolder.progress = (ProgressBar)convertView.findViewById(R.id.progress);
				shareHolder.className = (TextView)convertView.findViewById(R.id.share_classname);
				shareHolder.wv_chapter = (WebView)convertView.findViewById(R.id.wv_chapter);
				shareHolder.content = (TextView)convertView.findViewById(R.id.content_share);
				convertView.setTag(shareHolder);
				break;
				
			case TYPE_BLOG:
				convertView = mInflater.inflate(R.layout.every_lv_blog_item, null);
				blogHolder = new BlogHolder();
				blogHolder.time = (TextView)convertView.findViewById(R.id.time);
				blogHolder.container = (ViewGroup) convertView.findViewById(R.id.chat_container);
				blogHolder.blog = (LinearLayout)convertView.findViewById(R.id.blog);
				blogHolder.title = (TextView)convertView.findViewById(R.id.blog_title);
				blogHolder.category = (TextView)convertView.findViewById(R.id.blog_category);
				blogHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.icon);
				blogHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				blogHolder.username = (TextView)convertView.findViewById(R.id.blog_username);
				blogHolder.tagname = (TextView)convertView.findViewById(R.id.blog_tagname);
				blogHolder.content = (TextView)convertView.findViewById(R.id.blog_content);
				blogHolder.classname = (TextView)convertView.findViewById(R.id.blog_classname);
				convertView.setTag(blogHolder);
				break;
				
			case TYPE_TOPIC:
				convertView = mInflater.inflate(R.layout.every_lv_topic_item, null);
				topicHolder = new TopicHolder();
				topicHolder.time = (TextView)convertView.findViewById(R.id.time);
				topicHolder.container = (ViewGroup) convertView.findViewById(R.id.chat_container);
				topicHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.icon);
				topicHolder.topic = (LinearLayout)convertView.findViewById(R.id.topic);
				topicHolder.classname = (TextView)convertView.findViewById(R.id.classname);
				topicHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				topicHolder.content = (TextView)convertView.findViewById(R.id.topic_content);
				topicHolder.title = (TextView)convertView.findViewById(R.id.topic_title);
				topicHolder.createname = (TextView)convertView.findViewById(R.id.topic_createname);
				topicHolder.createdate = (TextView)convertView.findViewById(R.id.topic_createdate);
				topicHolder.score = (TextView)convertView.findViewById(R.id.topic_score);
				convertView.setTag(topicHolder);
				break;
				
			case TYPE_QUOTE:
				convertView = mInflater.inflate(R.layout.every_lv_quote_item, null);
				quoteHolder = new QuoteHolder();
				quoteHolder.time = (TextView)convertView.findViewById(R.id.time);
				quoteHolder.container = (ViewGroup) convertView.findViewById(R.id.chat_container);
				quoteHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.icon);
				quoteHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				quoteHolder.content = (TextView)convertView.findViewById(R.id.quote_content);
				quoteHolder.title = (TextView)convertView.findViewById(R.id.quote_title);
				quoteHolder.quote = (LinearLayout)convertView.findViewById(R.id.quote);
				convertView.setTag(quoteHolder);
				break;
				
			case TYPE_ZZMSG:
				convertView = mInflater.inflate(R.layout.every_lv_zzmessage_item, null);
				zzmsgHolder = new ZZMSGHolder();
				zzmsgHolder.headicon = (CustomShapeImageView) convertView.findViewById(R.id.icon);
				zzmsgHolder.container = (ViewGroup) convertView.findViewById(R.id.chat_container);
				zzmsgHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				zzmsgHolder.time = (TextView)convertView.findViewById(R.id.time);
				zzmsgHolder.content = (TextView)convertView.findViewById(R.id.zzmsg_content);
				zzmsgHolder.zzmsg = (LinearLayout)convertView.findViewById(R.id.zzmsg);
				zzmsgHolder.classname = (TextView)convertView.findViewById(R.id.zzmsg_classname);
				convertView.setTag(zzmsgHolder);
				break;
			}

		} else {
			// The switch lists every TYPE_ constant, so a recycled row always gets its typed
			// holder back before binding.
			switch (type) {
			case TYPE_TEXT:
				textHolder = (TextViewHolder) convertView.getTag();
				break;

			case TYPE_IMAGE:
				imageHolder = (ImageViewHolder) convertView.getTag();
				break;

			case TYPE_FILE:
				fileHolder = (FileViewHolder)convertView.getTag();
				break;
				
			case TYPE_BLOG:
				blogHolder = (BlogHolder)convertView.getTag();
				break;
				
			case TYPE_SHARE:
				shareHolder = (ShareViewHolder)convertView.getTag();
				break;
				
			case TYPE_TOPIC:
				topicHolder = (TopicHolder)convertView.getTag();
				break;
			case TYPE_QUOTE:
				quoteHolder = (QuoteHolder)convertView.getTag();
				break;
				
			case TYPE_ZZMSG:
				zzmsgHolder = (ZZMSGHolder)convertView.getTag();
				break;
			}
		}
	
		final BaseZZChatMsg entity = list.get(position);
		final BaseMsgInfo msgInfo = entity.getContent_mobile();
		// Every holder extends MsgViewHolder, so one cast reaches the time, nickname and head-icon
		// views whatever the row type.
		final MsgViewHolder msgViewHolder = (MsgViewHolder) convertView.getTag();
		
		// A createdate of "-100" marks a message that has no server time yet. In that case the
		// current time, as returned by getDateEN and shortened by friendlyTime, is shown. Any
		// other value is formatted by getDateTimeByStr, and a null createdate throws at the equals
		// call.
		String timestr = "";
		String date = entity.getCreatedate();
		if(!date.equals("-100")){
			timestr = MyDateUtil.getDateTimeByStr(date);
		}else{
			if(entity.getIsTimeout() == 1){
				timestr = StringUtil.friendlyTime(MyDateUtil.getDateEN());
			}else{
				timestr = StringUtil.friendlyTime(MyDateUtil.getDateEN());
			}
		}
		msgViewHolder.time.setText(timestr);
		msgViewHolder.nickname.setText(entity.getSendername());
		
		// The head icon key starts as "72", and that value is used whenever no usable avatar is
		// found.
		String headicon = "72";
		// Only the first character of the sender id is tested. For example, "a1024" matches and
		// keeps "72", while "1024" goes on to the avatar lookup. An empty sender id throws
		// StringIndexOutOfBoundsException in substring.
		Pattern p = Pattern.compile("[a-zA-Z]");
		Matcher m = p.matcher(entity.getSenderid().substring(0, 1));
		if(m.matches()){
			headicon = "72";
		}else if(entity != null){
			// When the current user's own message carries no head icon, the user's head icon from
			// AppContext.own is used. Other senders use the icon carried on the message.
			if(entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId()) && entity.getHeadicon() == null){
				headicon = AppContext.own.getHead_icon();
			}else{
				headicon = entity.getHeadicon();
			}
			// A null key or "h_noavatar2.gif" (in any case) falls back to "72".
			if(headicon == null || headicon.equalsIgnoreCase("h_noavatar2.gif")){
				headicon = "72";
			}
		}
		// The tag records the last key loaded into this icon view. A recycled row showing the same
		// sender skips setHeadImage, and a different sender forces a reload.
		if(!headicon.equals(msgViewHolder.headicon.getTag())){
			AppContext.setHeadImage(msgViewHolder.headicon, headicon, mContext);
			msgViewHolder.headicon.setTag(headicon);
		}
		
		// The listener is set again on every bind so that it captures this row's entity, not the
		// entity of the row the view was recycled from.
		msgViewHolder.headicon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callback != null){
					callback.showUserMenu(v, entity);
				}
			}
		});
		
		switch (type) {

		case TYPE_TEXT:
			String text = "";
            boolean isEmoji = false;
            String tempText = "";
			// tempText starts as "", and the switch may leave it null when msgInfo is null. The
			// check below treats both as empty.
			switch (chattype) {

			case CHATTYPE_TOPICINFO:
				tempText = msgInfo != null ? msgInfo.getContent_mobile() : null;
				break;
			case CHATTYPE_EVERY:
				tempText = msgInfo != null ? msgInfo.getText() : null;
				break;

			}
			if (msgInfo != null && tempText != null && !tempText.isEmpty()) {
				text = tempText;
			} else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
				int index = msgInfo.getImg_src().lastIndexOf("/");
				String faceSrc = msgInfo.getImg_src().substring(index + 1);
				text = "['" + faceSrc + "']";
			}
			// getEmojiId returns 0 when the text is not a known face token. Any other value is a
			// drawable id shown in the GIF view. The lookup runs on the text before decodeTwo.
			int emojiId = FaceConversionUtil.getInstace().getEmojiId(mContext, text);
			if(emojiId != 0){
				isEmoji = true;
			}
			// A message counts as the user's own when its sender id equals the logged-in user's
			// eternal id.
			String sendId = entity.getSenderid();
			// Send-status icons are only shown for the current user's own messages.
			if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				// An own message still marked "-100" is unsent. isTimeout 1 shows the failure
				// icon, which calls sendTimeout with this position when tapped. Any other value
				// shows the spinning loading icon with no click action. A dated message hides the
				// icon.
				if(date.equals("-100")){
					if(entity.getIsTimeout() == 1){
						textHolder.loading_right.setBackgroundResource(R.drawable.send_fail);
						textHolder.loading_right.clearAnimation();
						textHolder.loading_right.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(callback != null){
									callback.sendTimeout(v, entity, position);
								}
							}
						});
					}else{
						textHolder.loading_right.setBackgroundResource(R.drawable.loading1);
						textHolder.loading_right.startAnimation(animation);
						textHolder.loading_right.setOnClickListener(null);
					}
					textHolder.loading_right.setVisibility(View.VISIBLE);
				}else{
					textHolder.loading_right.clearAnimation();
					textHolder.loading_right.setVisibility(View.INVISIBLE);
				}
			} else {
				// The listener is cleared on other users' messages because a recycled view may
				// still carry a retry listener from an own failed message.
				textHolder.loading_right.clearAnimation();
				textHolder.loading_right.setVisibility(View.INVISIBLE);
				textHolder.loading_right.setOnClickListener(null);
			}
			// Decoding happens after the emoji check, so what is shown here may differ from the
			// string that getEmojiId tested.
			text = StrDecodeAndEncod.decodeTwo(text);
			// Type "4" reads url and url_src straight from content_mobile and ignores both text
			// and emoji. Otherwise an emoji id swaps the text view for the GIF view. Each branch
			// sets both visibilities because a recycled row may have either one hidden.
			if("4".equals(entity.getMsgType())){
				textHolder.toContent.setVisibility(View.VISIBLE);
				textHolder.emoji.setVisibility(View.GONE);
				String url = entity.getContent_mobile().getUrl();
				String urlSrc = entity.getContent_mobile().getUrl_src();
				textHolder.toContent.setUrlText(url, urlSrc);
			}else if(isEmoji){
				textHolder.toContent.setVisibility(View.GONE);
				textHolder.emoji.setVisibility(View.VISIBLE);
				textHolder.emoji.setImageResource(emojiId);
			}else{
				textHolder.toContent.setVisibility(View.VISIBLE);
				textHolder.emoji.setVisibility(View.GONE);
				textHolder.toContent.setText(text);
			}
			
			// The long-press handler returns true so that the event is consumed and no normal
			// click follows it.
			textHolder.every_item.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(callback != null){
						callback.clickLong(v, entity);
					}
					return true;
				}
			});
			break;
			

		case TYPE_IMAGE:
				sendId = entity.getSenderid();
				if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
					int fileStatus = entity.getFileStatus();
					// Image upload states as used here: 5 shows the spinner and the percent, so
					// progress 40 gives "40%". 6 hides the indicator. 7 shows the failure icon,
					// which passes the entity to callback.onClick when tapped. 8 shows a waiting
					// label. Any other value, and every image from other users, hides the
					// indicator and clears the label.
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
						imageHolder.loadingRight.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(callback != null){
									callback.onClick(entity);
								}
							}
						});
					}else if (fileStatus == 8) {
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
				} else {
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setOnClickListener(null);
					imageHolder.progress.setText("");
				}
				// Both sources are read from msgInfo without a null check, so an image message
				// must carry a BaseMsgInfo.
				String imgSrc = msgInfo.getImg_src();
				String imgThumbsrc = msgInfo.getImg_thumbsrc();
				String url = "";
				// The thumbnail is preferred over the full image. Paths starting with "file" are
				// relative and get the upload base URL prepended, and "&amp;" entities are turned
				// back into "&".
				if ((imgThumbsrc != null && !imgThumbsrc.isEmpty())) {
					// A source starting with "file" is joined to UploadFile.GET_URL, and each
					// "&amp;" becomes "&". Any other source is used unchanged. The tag stores the
					// final string, so the same address is not loaded twice into this view.
					if (imgThumbsrc.startsWith("file")) {
						url = UploadFile.GET_URL + imgThumbsrc;
						url = url.replace("&amp;", "&").replace("&amp;", "&");
						if (!url.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, url,
									new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(url);
						}
					} else {
						if (!imgThumbsrc.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent,
									imgThumbsrc, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(imgThumbsrc);
						}
					}
				} else if ((imgSrc != null && !imgSrc.isEmpty())) {
					if (imgSrc.startsWith("file")) {
						url = UploadFile.GET_URL + imgSrc;
						url = url.replace("&amp;", "&").replace("&amp;", "&");
						if (!url.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, url, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(url);
						}
					} else {
						if (!imgSrc.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, imgSrc, new CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(imgSrc);
						}
					}
				}
				
				// The URL is read back from the tag after the update above, so a tap hands
				// showImage the address that was last loaded into this view.
				final String imgPath = (String) imageHolder.toContent.getTag();
				imageHolder.toContent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(callback != null){
							callback.showImage(v, entity, imgPath);
						}
					}
				});
				break;

			case TYPE_FILE:
				// fileStatus is final because the click listener below captures it. Download
				// states 1 to 4 and upload states 5 to 8 each set the bar visibility, the progress
				// and a status label. States 2 and 5 show the entity's live progress, and states 3
				// and 6 fill the bar to 100.
				final int fileStatus = entity.getFileStatus();
				String to_fileNmae = msgInfo.getFile();
				String to_fileIcon = msgInfo.getFile_ico();
				String to_fileLength = msgInfo.getFile_length();
		        fileHolder.file_text.setText(to_fileNmae);
				fileHolder.file_size.setText(to_fileLength);
				fileHolder.container.setVisibility(View.VISIBLE);
				
				if (fileStatus == 5) {
					//上传
					fileHolder.progress.setVisibility(View.VISIBLE);
					fileHolder.file_msg.setText("");
					fileHolder.progress.setProgress(entity.getProgress());
				} else if (fileStatus == 6) {
					//已发送
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("已发送");
					fileHolder.progress.setProgress(100);
				} else if (fileStatus == 7) {
					//发送失败
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("发送失败");
					fileHolder.progress.setProgress(0);
				}else if (fileStatus == 8) {
					//等待发送
					fileHolder.progress.setVisibility(View.VISIBLE);
					fileHolder.file_msg.setText("等待发送");
					fileHolder.progress.setProgress(0);
				}else if (fileStatus == 2) {
					//下载
					fileHolder.progress.setVisibility(View.VISIBLE);
					fileHolder.file_msg.setText("");
					fileHolder.progress.setProgress(entity.getProgress());
				}else if (fileStatus == 3) {
					//已下载
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("已下载");
					fileHolder.progress.setProgress(100);
				}else if (fileStatus == 4) {
					//下载失败
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("下载失败");
					fileHolder.progress.setProgress(0);
				}else if (fileStatus == 1) {
					//等待下载
					fileHolder.progress.setVisibility(View.VISIBLE);
					fileHolder.file_msg.setText("等待下载");
					fileHolder.progress.setProgress(0);
				}else {
					fileHolder.progress.setVisibility(View.INVISIBLE);
					fileHolder.file_msg.setText("");
					fileHolder.progress.setProgress(0);
				}
				// The icon is loaded from the app's assets by name. For example, file_ico "doc"
				// gives "assets/fileicon/doc.png", and the tag skips reloading the same icon.
				String uri = "assets/fileicon/" + to_fileIcon + ".png";
				if(!uri.equals(fileHolder.file_icon.getTag())){
					bitmapUtils.display(fileHolder.file_icon, uri,new CustomBitmapLoadCallBack());
					fileHolder.file_icon.setTag(uri);
				}
				fileHolder.file_to.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps pass to the callback only when no transfer is running or waiting
						// (states 5, 8, 2 and 1 are excluded). For example, state 3 or 7 calls
						// onClick, while state 2 does nothing.
						if(callback !=null && fileStatus!=5 && 
								fileStatus != 8 && fileStatus!=2 && fileStatus != 1){
							callback.onClick(entity);
						}
					}
				});
				break;
				
			case TYPE_SHARE:
				// The chapter text view starts hidden, and only tagstyle 5 with chapter content
				// and tagstyle 8 show it again.
				shareHolder.content.setVisibility(View.GONE);
				String module = msgInfo.getModule();
				String tagstyle = msgInfo.getTagstyle();
				String thumburl = msgInfo.getThumburl();
				final String resourceName = msgInfo.getResourcename();
				String extname = msgInfo.getExtname();
				String description = msgInfo.getDescription();
				String size = msgInfo.getSize();
				String drawingnum = msgInfo.getDrawingnum();
				String updatetime = msgInfo.getUpdatetime();
				String serialnumber = msgInfo.getSerialnumber();
				String unitprice = msgInfo.getUnitprice();
				String discountprice = msgInfo.getDiscountprice();
				String classname = msgInfo.getClassname();
				// These getter calls discard their results and have no effect on the row.
				msgInfo.getAreatype();
				final String chapterid = msgInfo.getChapterid();
				String chaptername = "";
				if(msgInfo.getChaptername() != null && !msgInfo.getChaptername().isEmpty()){
					chaptername = msgInfo.getChaptername();
				}
				String chaptercontent = msgInfo.getChaptercontent();
				msgInfo.getVtabid();
				String vtabname = msgInfo.getVtabname();
				
				String name = msgInfo.getName();
				msgInfo.getStoreImgurl();
				String intro = msgInfo.getIntro();
				msgInfo.getSrc();
				String Storetype = msgInfo.getStoreType();
				String category = msgInfo.getCategory();
				String keyword = msgInfo.getKeyword();
				String shapname = msgInfo.getShopName();
				msgInfo.getShopUrl();
				String price = msgInfo.getPrice();
				String storeImgurl1 = msgInfo.getStoreImgurl();

				// Fallbacks are applied before any branch reads the values. A missing drawing
				// count shows as "0", and a missing description gets a placeholder text.
				if (drawingnum == null || drawingnum.isEmpty()) {
					drawingnum = "0";
				}
				if (description == null || description.isEmpty()) {
					description = "暂无说明";
				}
				// Only the first 10 characters of updatetime are kept. A "yyyy-MM-dd HH:mm" value
				// keeps its date part, and a value shorter than 10 characters throws
				// StringIndexOutOfBoundsException.
				if (updatetime != null) {
					updatetime = updatetime.substring(0, 10);
				}
				// Only a value that is exactly two double-quote characters is replaced with a
				// placeholder. A value such as "\"\"x" is left alone.
				if (category != null && category.equals("\"\"")) {
					category =category.replace("\"\"", "无");
				}
				if (keyword != null && keyword.equals("\"\"")) {
					keyword = keyword.replace("\"\"", "无");
				}
				// Both "<br>" and "<br />" become line breaks, so the intro reads as plain
				// multi-line text in a TextView.
				if (intro != null) {
					if (intro.equals("\"\"")) {
						intro = intro.replace("\"\"", "无");
					}
					intro = intro.replace("<br>", "\n").replace("<br />", "\n");
				}

				// The chapter HTML is entity-decoded and then formatted. The result feeds the web
				// dialogs, while the TextView in tagstyle 5 uses the raw getChaptercontent.
				if (chaptercontent!=null) {
					chaptercontent = ChatAdapterUtil.htmlFormatter(StringUtil.htmlDecode(chaptercontent));
				}
				// The listener is cleared before branching because only tagstyles 5, 6, 7 and 8
				// set a new one. Without this, a recycled row could open the previous row's share.
				shareHolder.share.setOnClickListener(null);
				// A non-null tagstyle marks a shared resource, and a null tagstyle marks a store
				// item handled in the last else branch.
				if (tagstyle != null) {//资源
					// The tag is cleared so that any tag read in this branch was set during this
					// bind. Tagstyle 2 casts the tag to Integer, so a URL string left from a
					// recycled row would throw a ClassCastException.
					shareHolder.thumbnail.setTag(null);
					// The thumbnail URL is built from SHARE_THUMB_URL even when thumburl is null.
					// In that case nothing is loaded, and the no-image drawable is shown.
					url = UploadFile.SHARE_THUMB_URL + thumburl;
					url = url.replace("&amp;", "&").replace("&amp;", "&");
					if (!url.equals(shareHolder.thumbnail.getTag())) {
						if(thumburl != null && !thumburl.isEmpty()){
							bitmapUtils.display(shareHolder.thumbnail, url, new CustomBitmapLoadCallBack());
						}else{
							shareHolder.thumbnail.setImageResource(R.drawable.ic_shareitem_noimage);
						}
					}
					shareHolder.description.setText("说明：");
					if (tagstyle.equals("1")) {//只显示标题、来自
						shareHolder.thumbnail.setVisibility(View.INVISIBLE);
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.INVISIBLE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.GONE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.ll_3.setVisibility(View.GONE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.title.setText(resourceName + "(" + size + ")");
						shareHolder.className.setText("来自：" + classname);
					} else if (tagstyle.equals("2") || (tagstyle.equals("5") && chaptercontent == null)) {

						// The thumbnail tag carries a drawable id here: share_html for module "1",
						// otherwise an id from the file extension. Because the tag was cleared
						// above, a null extname leaves the previous image in place.
						if (extname != null) {
							// module is compared with equals and no null check, so tagstyles 2 and
							// 3 require a module value.
							if(module.equals("1")){
								shareHolder.thumbnail.setTag(R.drawable.share_html);
							}else{
								shareHolder.thumbnail.setTag(ChatAdapterUtil.getTagByExtname(extname));
							}
						}
						if (shareHolder.thumbnail.getTag() != null) {
							shareHolder.thumbnail.setImageResource((Integer)shareHolder.thumbnail.getTag());
						}
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.VISIBLE);
						shareHolder.ll_3.setVisibility(View.INVISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.title.setText(resourceName);
						// Module "1" shows an optional serial number and the size, with a
						// "vtabname - classname" source line. Other modules show size and update
						// date, and drop the vtabname part when it is null or empty.
						if(module.equals("1")){
							shareHolder.text_4.setVisibility(View.GONE);
							if (serialnumber != null) {
								shareHolder.text_1_title.setVisibility(View.VISIBLE);
								shareHolder.text_1.setVisibility(View.VISIBLE);
								shareHolder.text_1_title.setText("编号：");
								shareHolder.text_1.setText(serialnumber);
								shareHolder.text_3.setText("大小：" + size);
							} else {
								shareHolder.text_1_title.setVisibility(View.GONE);
								shareHolder.text_1.setVisibility(View.INVISIBLE);
								shareHolder.text_3.setText("大小：" + size);
							}
							shareHolder.className.setText("来自：" + vtabname + " - " + classname);
						}else{//其它资源
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.text_1.setVisibility(View.INVISIBLE);
							shareHolder.text_4.setVisibility(View.VISIBLE);
							shareHolder.text_3.setText(size);
							shareHolder.text_4.setText(updatetime);
							if(vtabname == null || vtabname.isEmpty()){
								shareHolder.className.setText("来自：" + classname);
							}else{
								shareHolder.className.setText("来自：" + vtabname + " - " + classname);
							}
						}
					} else if (tagstyle.equals("3")) {
						// Module "5" uses the drawing layout with size, drawing count, update date
						// and description. Every other module uses the same field layout as
						// tagstyle 2 but keeps whatever thumbnail was loaded above.
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						if(module.equals("5")){
							shareHolder.thumbnail.setVisibility(View.VISIBLE);
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.text_1.setVisibility(View.VISIBLE);
							shareHolder.text_2.setVisibility(View.VISIBLE);
							shareHolder.text_3.setVisibility(View.VISIBLE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3.setVisibility(View.VISIBLE);
							shareHolder.thumbnail.setTag(url);
							shareHolder.title.setText(resourceName);
							shareHolder.text_1.setText("大小：" + size);
							shareHolder.text_2.setText("图纸张数：" + drawingnum);
							shareHolder.text_3.setText("更新日期：" + updatetime);
							shareHolder.description_text.setText(description);
							shareHolder.className.setText("来自：" + vtabname + " - " + classname);
						}else{
							shareHolder.className.setVisibility(View.VISIBLE);
							shareHolder.text_2.setVisibility(View.GONE);
							shareHolder.text_3.setVisibility(View.VISIBLE);
							shareHolder.ll_3.setVisibility(View.INVISIBLE);
							shareHolder.title.setText(resourceName);
							if(module.equals("1")){
								shareHolder.text_4.setVisibility(View.GONE);
								if (serialnumber != null) {
									shareHolder.text_1_title.setVisibility(View.VISIBLE);
									shareHolder.text_1.setVisibility(View.VISIBLE);
									shareHolder.text_1_title.setText("编号：");
									shareHolder.text_1.setText(serialnumber);
									shareHolder.text_3.setText("大小：" + size);
								} else {
									shareHolder.text_1_title.setVisibility(View.GONE);
									shareHolder.text_1.setVisibility(View.INVISIBLE);
									shareHolder.text_3.setText("大小：" + size);
								}
								shareHolder.className.setText("来自：" + vtabname + " - " + classname);
							}else{
								shareHolder.text_1_title.setVisibility(View.GONE);
								shareHolder.text_1.setVisibility(View.INVISIBLE);
								shareHolder.text_4.setVisibility(View.VISIBLE);
								shareHolder.text_3.setText(size);
								shareHolder.text_4.setText(updatetime);
								if(vtabname == null || vtabname.isEmpty()){
									shareHolder.className.setText("来自：" + classname);
								}else{
									shareHolder.className.setText("来自：" + vtabname + " - " + classname);
								}
							}
						}
					} else if (tagstyle.equals("4")) {
						// The layout shows a serial number, with a placeholder when none is given,
						// plus list price, sale price and description.
						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						shareHolder.thumbnail.setTag(url);
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.text_1_title.setVisibility(View.VISIBLE);
						shareHolder.text_1.setVisibility(View.VISIBLE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.VISIBLE);
						shareHolder.text_4.setVisibility(View.VISIBLE);
						shareHolder.ll_3.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.title.setText(resourceName);
						if (serialnumber != null) {
							shareHolder.text_1_title.setText("编号：");
							shareHolder.text_1.setText(serialnumber);
						} else {
							shareHolder.text_1_title.setText("编号：");
							shareHolder.text_1.setText("暂无编号");
						}
						shareHolder.text_3.setText("定价："+unitprice);
						shareHolder.text_4.setText("售价："+discountprice);
						shareHolder.description_text.setText(description);
						shareHolder.className.setText("来自：" + vtabname + " - " + classname);
					} else if (tagstyle.equals("5")) {
						
						// Only chapter content reaches this branch, because tagstyle 5 with null
						// chaptercontent was handled together with tagstyle 2. The row shows the
						// filtered chapter text, and a tap opens the formatted HTML with the book
						// and chapter captions.
						if (chaptercontent != null) {
							shareHolder.thumbnail.setVisibility(View.GONE);
							shareHolder.title.setVisibility(View.GONE);
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.text_1.setVisibility(View.GONE);
							shareHolder.text_2.setVisibility(View.GONE);
							shareHolder.text_3.setVisibility(View.GONE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3.setVisibility(View.GONE);
							shareHolder.className.setVisibility(View.VISIBLE);
							shareHolder.className.setText("书名：" + resourceName + "\n章节：" + chaptername);

							shareHolder.content.setVisibility(View.VISIBLE);
							shareHolder.content.setText(ChatAdapterUtil.htmlFilter2TextView(msgInfo.getChaptercontent()));
							final String webcontent = chaptercontent;
							final String s = chaptername;
							shareHolder.share.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ChatAdapterUtil.showWebcontentDia(mContext, webcontent, "书名:" + resourceName + "\n章节:" + s, "http://m.specbook.example/webarbs/book/" + msgInfo.getResourceid() + "/" + chapterid + ".shtml");
								}
							});
						}
					}else if (tagstyle.equals("6")) {
						// A default drawable is used only when thumburl is null. An empty thumburl
						// keeps the no-image drawable set above.
						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						if(thumburl==null){
							shareHolder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shareitem_gfzj));
						}
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.INVISIBLE);
						shareHolder.text_2.setVisibility(View.INVISIBLE);
						shareHolder.text_3.setVisibility(View.VISIBLE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.ll_3.setVisibility(View.GONE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						// The size 14 set here remains on text_3 when the view is recycled,
						// because no other branch sets it back.
						shareHolder.text_3.setTextSize(14);
						shareHolder.title.setText("章节:" + chaptername);
						shareHolder.text_3.setText("书名:" + resourceName);
						shareHolder.className.setText("来自："+vtabname+" - "+classname);
						final String s = chaptername;
						shareHolder.share.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ChatAdapterUtil.showOpenUrlDia(mContext, "http://m.specbook.example/webarbs/book/" + msgInfo.getResourceid() + "/" + chapterid + ".shtml", "章节:" + s + "\n书名:" + resourceName);
							}
						});	
					} else if (tagstyle.equals("7")) {//公告
						// The resource name is shown in the description area in place of the
						// title, with an empty caption. A tap opens the notice page through
						// showOpenUrlDia.
						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						if(thumburl==null){
							shareHolder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shareitem_fggg));
						}
						shareHolder.title.setVisibility(View.INVISIBLE);
						shareHolder.ll_3.setVisibility(View.VISIBLE);
						shareHolder.description_text.setVisibility(View.VISIBLE);
						shareHolder.description_text.setText(resourceName);
						shareHolder.description_text.setTextSize(14);
						shareHolder.description.setText("");
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.className.setText("来自："+vtabname+" - "+classname);
						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.GONE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.share.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ChatAdapterUtil.showOpenUrlDia(mContext, "http://m.specbook.example/webarbs/publicnoticeinfo/" + msgInfo.getResourceid() + ".shtml", resourceName);
							}
						});	
					}else if(tagstyle.equalsIgnoreCase("8")){
							// Html.fromHtml receives the raw chapter content, while the tap dialog
							// gets the decoded and formatted version.
							shareHolder.thumbnail.setVisibility(View.GONE);
							shareHolder.title.setVisibility(View.GONE);
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.text_1.setVisibility(View.GONE);
							shareHolder.text_2.setVisibility(View.GONE);
							shareHolder.text_3.setVisibility(View.GONE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3.setVisibility(View.GONE);
							shareHolder.className.setVisibility(View.VISIBLE);
							shareHolder.className.setText("书名：" + classname+"-"+resourceName );
							
							shareHolder.content.setVisibility(View.VISIBLE);
							shareHolder.content.setText(Html.fromHtml(msgInfo.getChaptercontent()));
							final String webcontent = chaptercontent;
							shareHolder.share.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ChatAdapterUtil.showWebcontentDia(mContext, webcontent, resourceName, "http://m.specbook.example/webarbs/publicnoticeinfo/" + msgInfo.getResourceid() + ".shtml");
								}
							});
					}
				}  else {//商城
							// Store thumbnails are built from STORE_THUMB_URL, and the image is
							// requested only when storeImgurl is set. Storetype "1" describes a
							// shop (main and side business plus intro). Storetype "2" describes a
							// product (price plus intro). Any other value, or a null value, leaves
							// the fields as the recycled view had them.
							shareHolder.thumbnail.setTag(null);
							url = UploadFile.STORE_THUMB_URL + storeImgurl1;
							url = url.replace("&amp;", "&").replace("&amp;", "&");
							if (storeImgurl1 != null) {
								if (!url.equals(shareHolder.thumbnail.getTag())) {
									bitmapUtils.display(shareHolder.thumbnail, url, new CustomBitmapLoadCallBack());
								}
							}
							if (Storetype != null) {
								shareHolder.description.setText("简介：");
								if (Storetype.equals("1")) {
									shareHolder.title.setVisibility(View.VISIBLE);
									shareHolder.className.setVisibility(View.VISIBLE);
									shareHolder.thumbnail.setVisibility(View.VISIBLE);
									shareHolder.thumbnail.setTag(url);
									shareHolder.text_1_title.setVisibility(View.GONE);
									shareHolder.text_1.setVisibility(View.VISIBLE);
									shareHolder.text_2.setVisibility(View.GONE);
									shareHolder.text_3.setVisibility(View.VISIBLE);
									shareHolder.text_4.setVisibility(View.GONE);
									shareHolder.ll_3.setVisibility(View.VISIBLE);
									shareHolder.wv_chapter.setVisibility(View.GONE);
									shareHolder.title.setText(name);
									shareHolder.text_1.setText("主营：" + category);
									shareHolder.text_3.setText("兼营：" + keyword);
									shareHolder.description_text.setText(intro);
									shareHolder.className.setText("来自：优选商城");
								} else if (Storetype.equals("2")) {//商品
									shareHolder.thumbnail.setVisibility(View.VISIBLE);
									shareHolder.title.setVisibility(View.VISIBLE);
									shareHolder.className.setVisibility(View.VISIBLE);
									shareHolder.text_1_title.setVisibility(View.GONE);
									shareHolder.text_1.setVisibility(View.GONE);
									shareHolder.text_2.setVisibility(View.GONE);
									shareHolder.text_3.setVisibility(View.VISIBLE);
									shareHolder.text_4.setVisibility(View.GONE);
									shareHolder.ll_3.setVisibility(View.VISIBLE);
									shareHolder.wv_chapter.setVisibility(View.GONE);
									shareHolder.title.setText(name);
									shareHolder.thumbnail.setTag(url);
									shareHolder.text_3.setText("价格："+ price);
									shareHolder.description_text.setText(intro);
									shareHolder.className.setText("来自：优选商城 - "+shapname);
								}
							}
			}
				
			break;
			
			case TYPE_BLOG:
				// Blog rows read msgInfo without a null check. A null getContent_blog throws at
				// replace.
				blogHolder.title.setText("标题：" + msgInfo.getContentname_blog());
				blogHolder.username.setText(msgInfo.getUsername());
				blogHolder.category.setText(msgInfo.getCategoryname_blog());
				blogHolder.tagname.setText(msgInfo.getTagname());
				blogHolder.content.setText(msgInfo.getContent_blog().replace("<br />", "\n"));
				blogHolder.classname.setText("来自：建筑博客 - " + msgInfo.getBlogname());
				// The tap opens the article URL through showOpenUrlDia, and a long press goes to
				// clickLong like the other row types.
				blogHolder.blog.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatAdapterUtil.showOpenUrlDia(mContext,msgInfo.getArticleurl(), msgInfo.getContentname_blog());	
					}
				});
				blogHolder.blog.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(callback != null){
							callback.clickLong(v, entity);
						}
						return true;
					}
				});
				break;
			case TYPE_TOPIC: {
				String webcontent = "";
				String msgstr = "";
				boolean isHtmlContent = false;
				// Content containing "<div>" is treated as HTML: it is formatted for the web
				// dialog and filtered to plain text for the row. Otherwise the raw content is
				// shown, webcontent stays "", and a tap calls go2Topic instead of opening a
				// dialog.
				if(msgInfo.getChaptercontent_topic().contains("<div>")){
					isHtmlContent = true;
					webcontent = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_topic());
				}
				msgstr = ChatAdapterUtil.htmlFilter2TextView(webcontent);
				topicHolder.title.setText(msgInfo.getResourcename_topic());
				topicHolder.score.setText(msgInfo.getRewardscore_topic());
				topicHolder.createname.setText(msgInfo.getCreatename_topic());
				topicHolder.createdate.setText(msgInfo.getCreatedate_topic());
				topicHolder.classname.setText("来自话题：" + msgInfo.getResourcename_topic());
				final String htmlstr = webcontent;
				if(isHtmlContent){
					topicHolder.content.setText(msgstr);
					topicHolder.topic.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatAdapterUtil.showWebcontentDia(mContext,htmlstr, msgInfo.getResourcename_topic());
						}
					});
				}else{
					topicHolder.content.setText(msgInfo.getChaptercontent_topic());
					topicHolder.topic.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatAdapterUtil.go2Topic();
						}
					});
				}
				topicHolder.topic.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(callback != null){
							callback.clickLong(v, entity);
						}
						return true;
					}
				});
				break;
			}
			case TYPE_QUOTE: {
				// The dialog gets the formatted chapter HTML, while the row shows filtered text
				// taken from a separate field, getContent_quote.
				final String webcontent = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_quote());
				String msgstr = ChatAdapterUtil.htmlFilter2TextView(msgInfo.getContent_quote());
				quoteHolder.title.setText(msgInfo.getTitle_quote());
				quoteHolder.content.setText(msgstr);
				quoteHolder.quote.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatAdapterUtil.showWebcontentDia(mContext,webcontent, msgInfo.getTitle_quote());
					}
				});
				quoteHolder.quote.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(callback != null){
							callback.clickLong(v, entity);
						}
						return true;
					}
				});
				break;
			}
			case TYPE_ZZMSG: {
				// The same formatted HTML feeds both the filtered row text and the dialog, and the
				// dialog title is the chat-room name.
				final String webcontent = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_zzmessage());
				String msgstr = ChatAdapterUtil.htmlFilter2TextView(webcontent);
				zzmsgHolder.classname.setText("来自：聊天资源 - "+msgInfo.getChatroomname_zzmessage());
				zzmsgHolder.content.setText(msgstr);
				zzmsgHolder.zzmsg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatAdapterUtil.showWebcontentDia(mContext,webcontent, "聊天资源 - "+msgInfo.getChatroomname_zzmessage());	
					}
				});
				zzmsgHolder.zzmsg.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(callback != null){
							callback.clickLong(v, entity);
						}
						return true;
					}
				});
				break;
			}
			}
		// convertView now carries its holder in the tag, which getView relies on the next time
		// this view is recycled.
		return convertView;
	}
	
	/**
	 * Only the reference is replaced. Rows change after notifyDataSetChanged, which this method
	 * does not call.
	 */
	public void setList(List list){
		this.list = list;
	}
	
	/**
	 * Passing null is allowed, because every listener checks callback before calling it and the
	 * tap is then ignored.
	 */
	public void setCallbackFrom(CallBack call){
		this.callback = call;
	}
	
	/**
	 * An empty path returns false without touching the file system, and a null path throws
	 * NullPointerException at equals.
	 */
	public boolean checkFileExists(String path){
		boolean status;
		if (!path.equals("")) {
			File newPath = new File(path);
			status = newPath.exists();
		} else {
			status = false;
		}
		return status;
	}
	
	/**
	 * These are the fields every row layout provides. getView fills them through this base type
	 * before switching on the row type.
	 */
	static abstract class MsgViewHolder {
		ViewGroup container;
		TextView time;
		TextView nickname;
		CustomShapeImageView headicon;
	}
	
	
	/**
	 * toContent shows text or links, and emoji shows a face GIF. Exactly one of the two is visible
	 * after each bind. loading_right is the send-status icon.
	 */
	static class TextViewHolder extends MsgViewHolder {
		MyTextViewEx toContent;
		ImageView loading_right;
		LinearLayout every_item;
		GifImageView emoji;
	}

	/**
	 * progress is a text label ("N%" or a waiting text), not a bar. The toContent tag holds the
	 * URL that was last loaded.
	 */
	static class ImageViewHolder extends MsgViewHolder {
		ImageView toContent;
		TextView progress;
		ImageView loadingRight;
	}

	/**
	 * file_to is the tap target, and file_icon's tag caches the asset path that was last loaded.
	 */
	static class FileViewHolder extends MsgViewHolder {
		ProgressBar progress;
		RelativeLayout file_to;
		ImageView file_icon;
		TextView file_msg;
		TextView file_text;
		TextView file_size;
	}
	
	static class BlogHolder extends MsgViewHolder {
		LinearLayout blog;
		TextView title;
		TextView category;
		TextView username;
		TextView tagname;
		TextView classname;
		TextView content;
	}
	
	static class TopicHolder extends MsgViewHolder {
		LinearLayout topic;
		TextView classname;
		TextView content;
		TextView title;
		TextView createname;
		TextView createdate;
		TextView score;
	}
	
	static class QuoteHolder extends MsgViewHolder {
		LinearLayout quote;
		TextView title;
		TextView content;
	}
	

	/**
	 * thumbnail's tag holds either a URL string or an Integer drawable id, depending on the share
	 * branch. The progress and wv_chapter views are looked up, but no branch loads content into
	 * them.
	 */
	static class ShareViewHolder extends MsgViewHolder {
		RelativeLayout share;
		ImageView thumbnail;
		TextView title;
		TextView text_1_title;
		TextView text_1;
		TextView text_2;
		TextView text_3;
		TextView text_4;
		LinearLayout ll_3;
		TextView description;
		TextView description_text;
		ProgressBar progress;
		TextView className;
		WebView wv_chapter;
		TextView content;
	}
	
	/**
	 * The container and nickname from the base holder are bound like on other rows, and the row
	 * itself shows the source room in classname and the filtered text in content.
	 */
	static class ZZMSGHolder extends MsgViewHolder {
		LinearLayout zzmsg;
		TextView content;
		TextView classname;
	}
}
