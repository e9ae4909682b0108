/*
 * Feeds a RecyclerView with chat messages of nine display kinds in one of four chat modes, each
 * row drawn on the own side or the incoming side. getItemViewType turns each message's numeric
 * msgType string into a view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the time header, then the sender name and avatar, then the content
 * through the per-type fill methods. Own versus incoming is decided by comparing the sender id
 * with the logged-in user's eternal id. Taps and long presses go to the CallBack or open
 * ChatAdapterUtil dialogs, and image views keep their last loaded address as a tag to skip repeat
 * loads.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.FriendDetailActivity;
import com.calnolia.zzchatroom.bean.BaseMsgInfo;
import com.calnolia.zzchatroom.bean.ContentEveryInfo;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.face.FaceConversionUtil;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.ChatAdapterUtil;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;

/**
 * Keeps a reference to the caller's message list and reads it on every bind. Listeners are set
 * again on each bind and capture the bound message, so a recycled holder never keeps the actions
 * of the message it showed before. The only state that outlives one bind is the one-time friend
 * nickname lookup and the address tags stored on image views.
 */
public class ChatMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Chat modes passed to the constructor. They choose how nicknames are built, which content
	 * field the text comes from, and whether the friend nickname lookup runs. CHATTYPE_CHATROOM
	 * also makes the binders cast every message to ZZChatMsgRespon, so messages in that mode must
	 * be of that class.
	 */
	public static final int CHATTYPE_CHATROOM = 0x10;
	public static final int CHATTYPE_SINGLECHAT = 0x11;
	public static final int CHATTYPE_PRIVATECHAT = 0x12;
	public static final int CHATTYPE_QUESTION = 0x13;
	/**
	 * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder. Each id pairs with one holder class and one layout.
	 */
	private static final int TYPE_TEXT = 0;
	private static final int TYPE_SYSTEM = 1;
	private static final int TYPE_IMAGE = 2;
	private static final int TYPE_FILE = 3;
	private static final int TYPE_SHARE = 4;
	private static final int TYPE_BLOG = 5;
	private static final int TYPE_ZZMSG = 6;
	private static final int TYPE_QUOTE = 7;
	private static final int TYPE_TOPIC = 8;
	/**
	 * Receives clicks, long presses and retries from the rows. Every listener checks it for null,
	 * so events are dropped until it is set, either directly or through setCallbackFrom.
	 */
	public CallBack callback;
	/**
	 * Image loader set up in the constructor and shared by every row for image thumbnails, share
	 * thumbnails and file icons.
	 */
	public BitmapUtils bitmapUtils;
	/**
	 * Turned true on the first bind, so the friend nickname database lookup runs at most once for
	 * each adapter. It is turned true even when the lookup throws, so a failed lookup is not tried
	 * again.
	 */
	private boolean hasQueryNickname = false;
	/**
	 * Username of the other party, read from the FriendBean table. Incoming one-to-one rows show
	 * it instead of the sender name. It stays null when no row matches, when the lookup fails, or
	 * in chat room mode.
	 */
	private String friendNickname = null;
	/**
	 * 聊天列表 聊天消息队列，各种信息数据
	 */
	private List<BaseZZChatMsg> list;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * 加载动画
	 */
	private Animation animation;
	/**
	 * 群聊 单聊 私聊
	 */
	private int chattype;

	/**
	 * Number of text holders created so far. It rises only when RecyclerView has no recycled text
	 * holder to reuse, and each new value is printed.
	 */
	int count = 0;

	/**
	 * Maps the message's msgType string onto a view type. A null type counts as 1 and gives
	 * TYPE_TEXT. Codes missing from the switch, such as 5, 6 or 9, also give TYPE_TEXT, because
	 * showType starts at 0. A string that is not a number makes Integer.parseInt throw
	 * NumberFormatException. Examples: "10" and "11" both give TYPE_SHARE, "8" gives TYPE_SYSTEM,
	 * and "14" gives TYPE_ZZMSG.
	 */
	@Override
	public int getItemViewType(int position) {
		String type = list.get(position).getMsgType();
		int realType = type == null ? 1 : Integer.parseInt(type);
		int showType = 0;
		switch (realType) {
		case 1:
		case 4:
			showType = TYPE_TEXT;
			break;
		case 2:
			showType = TYPE_FILE;
			break;
		case 3:
		case 8:
			showType = TYPE_SYSTEM;
			break;
		case 7:
			showType = TYPE_IMAGE;
			break;
		case 10:
		case 11:
			showType = TYPE_SHARE;
			break;
		case 12:
			showType = TYPE_BLOG;
			break;
		case 13:
			showType = TYPE_QUOTE;
			break;
		case 14:
			showType = TYPE_ZZMSG;
			break;
		case 15:
			showType = TYPE_TOPIC;
			break;
		}
		return showType;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up after a
	 * notify call. Sets up the shared BitmapUtils with loading and failure placeholder drawables
	 * and RGB_565 bitmaps, which take two bytes per pixel and have no alpha. Loads the spinner
	 * animation once, and every loading indicator reuses that one instance.
	 */
	public ChatMsgAdapter(Context context, List list, int chattype) {
		super();
		this.list = list;
		this.mContext = context;
		this.chattype = chattype;
		mInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Inflates the layout for the view type with attachToRoot false, because RecyclerView attaches
	 * item views itself. Each holder constructor looks up its own view ids, so every layout must
	 * contain the ids its holder expects. The default branch turns any id outside the nine types
	 * into a text holder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Holder holder = null;
		switch (viewType) {
		case TYPE_TEXT:
			System.out.println("text:" + (++count));
			holder = new TextViewHolder(mInflater.inflate(R.layout.chat_lv_item, parent, false));
			break;
		case TYPE_SYSTEM:
			holder = new SystemViewHolder(mInflater.inflate(R.layout.chat_system_item, parent, false));
			break;
		case TYPE_IMAGE:
			holder = new ImageViewHolder(mInflater.inflate(R.layout.chat_lv_image_item, parent, false));
			break;
		case TYPE_FILE:
			holder = new FileViewHolder(mInflater.inflate(R.layout.chat_lv_file_item, parent, false));
			break;
		case TYPE_SHARE:
			holder = new ShareViewHolder(mInflater.inflate(R.layout.chat_lv_share_item, parent, false));
			break;
		case TYPE_BLOG:
			holder = new BlogHolder(mInflater.inflate(R.layout.chat_lv_blog_item, parent, false));
			break;
		case TYPE_ZZMSG:
			holder = new ZZMSGHolder(mInflater.inflate(R.layout.chat_lv_zzmessage_item, parent, false));
			break;
		case TYPE_QUOTE:
			holder = new QuoteHolder(mInflater.inflate(R.layout.chat_lv_quote_item, parent, false));
			break;
		case TYPE_TOPIC:
			holder = new TopicHolder(mInflater.inflate(R.layout.chat_lv_topic_item, parent, false));
			break;
		default:
			holder = new TextViewHolder(mInflater.inflate(R.layout.chat_lv_item, parent, false));
			break;
		}

		return holder;
	}

	/**
	 * Binds a row in three steps: the shared time header, then for message holders the side,
	 * nickname and avatar, then the content for the view type. Position is the adapter position at
	 * bind time; the text binder captures it for sendTimeout.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// The friend lookup uses whichever message is bound first. The friend is the sender when
		// the user is the receiver, and the receiver otherwise. Example: with self "u1", a message
		// from "u2" to "u1" and a message from "u1" to "u2" both give friend "u2". Chat room mode
		// only sets the flag.
		if (!hasQueryNickname) {
			switch (chattype) {
			case CHATTYPE_PRIVATECHAT:
			case CHATTYPE_QUESTION:
			case CHATTYPE_SINGLECHAT:
				String friendId = null;
				String selfid = AppContext.appContext.getLoginUser().getUserEternalId();
				String senderid = list.get(position).getSenderid();
				String receiverid = list.get(position).getReceiverid();
				if (selfid.equals(receiverid)) {
					friendId = senderid;
				} else {
					friendId = receiverid;
				}
				try {
					// Asks the FriendBean table, through the xUtils DbUtils instance, for the
					// first row whose uid equals the friend id. A null result leaves
					// friendNickname null, and an exception is printed; the flag below is set in
					// both cases.
					FriendBean friendBean = (FriendBean) AppContext.myDbUtils
							.findFirst(Selector.from(FriendBean.class).where("uid", "=", friendId));
					if (friendBean != null) {
						friendNickname = friendBean.getUsername();
					}
					hasQueryNickname = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				hasQueryNickname = true;
				break;
			default:
				hasQueryNickname = true;
				break;
			}

		}

		BaseZZChatMsg entity = list.get(position);
		// A message whose isTimeout is 1 never shows its own time header. fillCommonDataToHolder
		// can hide the header for other messages too, but it never turns it back on.
		boolean showTime = entity.getIsTimeout() == 1 ? false : true;// 控制显示时间大标题

		String date = entity.getCreatedate();
		// Picks the header text. A real createdate is parsed by getDateTimeByStr and formatted by
		// friendlyTime. The value "-100", which the text binder also uses to show a loading
		// indicator, is still parsed when the message is timed out, since the header is hidden
		// then anyway. Otherwise "-100" is replaced by MyDateUtil.getDateEN(), formatted the same
		// way.
		String time = null;
		if (!date.equals("-100")) {
			time = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
		} else if (!showTime) {
			time = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
		} else {
			time = StringUtil.friendlyTime(MyDateUtil.getDateEN());
		}

		// Every holder extends Holder, so each type gets a time header. Only MsgViewHolder
		// subclasses, which are all but the system row, have side containers, nicknames and
		// avatars to fill.
		fillCommonDataToHolder((Holder) holder, showTime, time, position);
		if (holder instanceof MsgViewHolder) {
			fillCommonDataToMsgViewHolder((MsgViewHolder) holder, entity);
		}
		// Recomputes the view type from the same msgType used when the holder was created, so each
		// cast below matches the holder class built for this row.
		switch (getItemViewType(position)) {
		case TYPE_TEXT:
			TextViewHolder textHolder = (TextViewHolder) holder;
			fillData2TextHolder(textHolder, entity, date, position);
			break;

		// Own images show their upload state on loadingRight and in the progress text, and
		// incoming images clear both. On both sides the thumbnail address is chosen the same way
		// and loaded into that side's image view.
		case TYPE_IMAGE:
			final ImageViewHolder imageHolder = (ImageViewHolder) holder;
			String sendId = entity.getSenderid();
			final BaseMsgInfo msgInfo = entity.getContent_mobile();
			if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				// Upload states by fileStatus. 5 spins the loading image and shows the percent, so
				// progress 42 shows "42%". 6 hides the indicator. 7 shows the failure image, and
				// tapping it passes the message to callback.onClick. Any other value hides the
				// indicator, and 8 also shows a waiting label.
				int fileStatus = entity.getFileStatus();
				if (fileStatus == 5) {
					imageHolder.loadingRight.setVisibility(View.VISIBLE);
					imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.startAnimation(animation);
					// Clears a tap listener left from a recycled failed row, so a spinning
					// indicator does nothing when tapped.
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
				} else {
					imageHolder.loadingRight.setVisibility(View.GONE);
					imageHolder.loadingRight.setBackgroundResource(R.drawable.loading1);
					imageHolder.loadingRight.clearAnimation();
					imageHolder.loadingRight.setOnClickListener(null);
					if (fileStatus == 8) {
						imageHolder.progress.setText("等待发送");
					} else {
						imageHolder.progress.setText("");
					}
				}
				// Prefers the thumbnail address and falls back to the full image address. Values
				// starting with "file" get UploadFile.GET_URL prepended; others are used as they
				// are. The tag holds the address last loaded, so a rebind with the same address
				// skips display() and does not load the image twice. When both values are null or
				// empty nothing loads, and the tag keeps the recycled view's old value.
				String imgSrc = msgInfo.getImg_src();
				String imgThumbsrc = msgInfo.getImg_thumbsrc();
				if (imgThumbsrc == null || imgThumbsrc.isEmpty()) {
					if (imgSrc != null && !imgSrc.isEmpty()) {
						if (imgSrc.startsWith("file")) {
							String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
							// Each replace covers every occurrence, so the second pass only
							// matters for doubly escaped text. For example, "a&amp;amp;b" becomes
							// "a&amp;b" after the first pass and "a&b" after the second.
							thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
							if (!thumbsrcAddress.equals(imageHolder.fromContent.getTag())) {
								bitmapUtils.display(imageHolder.fromContent, thumbsrcAddress,
										new ChatAdapterUtil.CustomBitmapLoadCallBack());
								imageHolder.fromContent.setTag(thumbsrcAddress);
							}
						} else {
							if (!imgSrc.equals(imageHolder.fromContent.getTag())) {
								bitmapUtils.display(imageHolder.fromContent, imgSrc, new ChatAdapterUtil.CustomBitmapLoadCallBack());
								imageHolder.fromContent.setTag(imgSrc);
							}
						}
					}
				} else {
					if (imgThumbsrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgThumbsrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
						if (!thumbsrcAddress.equals(imageHolder.fromContent.getTag())) {
							bitmapUtils.display(imageHolder.fromContent, thumbsrcAddress,
									new ChatAdapterUtil.CustomBitmapLoadCallBack());
							imageHolder.fromContent.setTag(thumbsrcAddress);
						}
					} else {
						if (!imgThumbsrc.equals(imageHolder.fromContent.getTag())) {
							bitmapUtils.display(imageHolder.fromContent, imgThumbsrc, new ChatAdapterUtil.CustomBitmapLoadCallBack());
							imageHolder.fromContent.setTag(imgThumbsrc);
						}
					}
				}
				// Read back from the tag after loading, so showImage receives the address that was
				// actually used, with the GET_URL prefix and the unescaped ampersands. It is the
				// old tag when nothing loaded above.
				final String imgPath = (String) imageHolder.fromContent.getTag();
				imageHolder.fromContent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							Log.i("TAG", "发送出的图片=" + entity.getContent_mobile().getImg_md5());
							callback.showImage(v, entity, imgPath);
						}
					}
				});

				// Returning false leaves the long press unconsumed, so Android can still deliver
				// the tap when the finger lifts; clickLong and showImage may both run for one
				// press.
				imageHolder.fromContent.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (callback != null) {
							callback.clickLong(v, entity);
						}
						return false;
					}
				});

			} else {
				// Incoming images never show upload state, so the indicator, its listener and the
				// progress text are reset in case a recycled own-side row set them.
				imageHolder.loadingRight.setVisibility(View.GONE);
				imageHolder.loadingRight.clearAnimation();
				imageHolder.loadingRight.setOnClickListener(null);
				imageHolder.progress.setText("");
				String imgSrc = msgInfo.getImg_src();
				String imgThumbsrc = msgInfo.getImg_thumbsrc();
				if (imgThumbsrc == null || imgThumbsrc.isEmpty()) {
					if (imgSrc != null && !imgSrc.isEmpty()) {
						if (imgSrc.startsWith("file")) {
							String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
							thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
							if (!thumbsrcAddress.equals(imageHolder.toContent.getTag())) {
								bitmapUtils.display(imageHolder.toContent, thumbsrcAddress,
										new ChatAdapterUtil.CustomBitmapLoadCallBack());
								imageHolder.toContent.setTag(thumbsrcAddress);
							}
						} else {
							if (!imgSrc.equals(imageHolder.toContent.getTag())) {
								bitmapUtils.display(imageHolder.toContent, imgSrc, new ChatAdapterUtil.CustomBitmapLoadCallBack());
								imageHolder.toContent.setTag(imgSrc);
							}
						}
					}
				} else {
					if (imgThumbsrc.startsWith("file")) {
						String thumbsrcAddress = UploadFile.GET_URL + imgThumbsrc;
						thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
						if (!thumbsrcAddress.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, thumbsrcAddress, new ChatAdapterUtil.CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(thumbsrcAddress);
						}
					} else {
						if (!imgThumbsrc.equals(imageHolder.toContent.getTag())) {
							bitmapUtils.display(imageHolder.toContent, imgThumbsrc, new ChatAdapterUtil.CustomBitmapLoadCallBack());
							imageHolder.toContent.setTag(imgThumbsrc);
						}
					}
				}
				final String imgPath = (String) imageHolder.toContent.getTag();
				imageHolder.toContent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							Log.i("TAG", "接收图片的Md5=" + entity.getContent_mobile().getImg_md5());
							callback.showImage(v, entity, imgPath);
						}
					}
				});

				imageHolder.toContent.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (callback != null) {
							callback.clickLong(v, entity);
						}
						return false;
					}
				});
			}
			break;

		// System rows show only the content text. A null content or null text gives an empty
		// string, so a recycled row never keeps the previous message's text.
		case TYPE_SYSTEM:
			String use = "";
			BaseMsgInfo ban = entity.getContent_mobile();
			if (ban != null && ban.getText() != null)
				use = ban.getText();
			SystemViewHolder systemViewHolder = (SystemViewHolder) holder;
			systemViewHolder.user.setText(use);
			break;

		case TYPE_FILE:
			// 文件
			FileViewHolder fileViewHolder = (FileViewHolder) holder;
			fillData2FileHolder(fileViewHolder, entity);
			break;

		// Shared resources are drawn by two matching branches: _from fields for own messages and
		// unsuffixed fields for incoming ones. Both chapter text views start hidden here, and only
		// tagstyle 5 with chapter content and tagstyle 8 show them again. A non-null tagstyle
		// chooses one of the tagstyle layouts; a null one chooses the store layout keyed by
		// storeType.
		case TYPE_SHARE:
			ShareViewHolder shareHolder = (ShareViewHolder) holder;
			shareHolder.content_to.setVisibility(View.GONE);
			shareHolder.content_from.setVisibility(View.GONE);
			final BaseMsgInfo msgInfo2 = entity.getContent_mobile();
			if (entity.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				// Clears the tap listener of a recycled row. Only some styles set a new one, so
				// under the other styles a tap does nothing.
				shareHolder.share_from.setOnClickListener(null);
				shareHolder.share_from.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (callback != null) {
							callback.clickLong(v, entity);
						}
						return false;
					}
				});
				String module = msgInfo2.getModule();
				String tagstyle = msgInfo2.getTagstyle();
				String thumburl = msgInfo2.getThumburl();
				String resourcename = msgInfo2.getResourcename();
				String extname = msgInfo2.getExtname();
				String description = msgInfo2.getDescription();
				String size = msgInfo2.getSize();

				String drawingnum = msgInfo2.getDrawingnum();

				// A missing or empty drawing count shows as "0".
				if (drawingnum == null || drawingnum.isEmpty())
					drawingnum = "0";
				String updatetime = msgInfo2.getUpdatetime();
				String serialnumber = msgInfo2.getSerialnumber();
				String unitprice = msgInfo2.getUnitprice();
				String discountprice = msgInfo2.getDiscountprice();
				String classname = msgInfo2.getClassname();
				final String areatype = msgInfo2.getAreatype();
				final String chapterid = msgInfo2.getChapterid();
				String chaptername = msgInfo2.getChaptername() == null ? "" : msgInfo2.getChaptername();
				String chaptercontent = msgInfo2.getChaptercontent();

				final String vtabid = msgInfo2.getVtabid();
				String vtabname = msgInfo2.getVtabname();
				String name = msgInfo2.getName();
				String storeImgurl = msgInfo2.getStoreImgurl();
				String intro = msgInfo2.getIntro();
				String src = msgInfo2.getSrc();
				String storeType = msgInfo2.getStoreType();
				String category = msgInfo2.getCategory();
				String keyword = msgInfo2.getKeyword();
				String shapname = msgInfo2.getShopName();
				String shopURL = msgInfo2.getShopUrl();
				String price = msgInfo2.getPrice();

				String thumbsrcAddress = null;

				if (description == null || description.isEmpty())
					description = "暂无说明";
				// Keeps only the first ten characters of updatetime. A non-null value shorter than
				// ten characters makes substring throw StringIndexOutOfBoundsException.
				if (updatetime != null) {
					updatetime = updatetime.substring(0, 10);
				}

				/** 主营 **/
				if (category != null && category.equals("\"\"")) {
					category = category.replace("\"\"", "无");
				}

				/** 兼营 **/
				if (keyword != null && keyword.equals("\"\"")) {
					keyword = keyword.replace("\"\"", "无");
				}

				/** 简介 **/

				if (intro != null) {
					if (intro.equals("\"\"")) {
						intro = intro.replace("\"\"", "无");
					}
					// Both line-break tag forms become newlines for the TextView. The two forms do
					// not overlap, so the order of the two replacements does not change the
					// result.
					intro = intro.replace("<br>", "\n").replace("<br />", "\n");
				}

				/** 内容 **/
				if (chaptercontent != null) {
					// Chapter content is HTML-decoded by StringUtil.htmlDecode and then run
					// through htmlFormatter. The result is passed to the content dialogs and used
					// for the tagstyle 8 preview, while the tagstyle 5 preview reads the raw
					// chapter content again.
					chaptercontent = ChatAdapterUtil.htmlFormatter(StringUtil.htmlDecode(chaptercontent));
				}

				// The address is built even when thumburl is null, in which case it ends in
				// "null". The thumbnail then gets the no-image drawable and no load runs.
				if (tagstyle != null) {
					thumbsrcAddress = UploadFile.SHARE_THUMB_URL + thumburl;
					thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
					// A tag equal to the address skips both the load and the placeholder. In this
					// branch the tag is written only by the style 3 and 4 blocks, with the
					// address, and by the attachment block, with a drawable id.
					if (!thumbsrcAddress.equals(shareHolder.thumbnail_from.getTag())) {
						if (thumburl == null || thumburl.isEmpty()) {
							shareHolder.thumbnail_from.setImageResource(R.drawable.ic_shareitem_noimage);
						} else {
							bitmapUtils.display(shareHolder.thumbnail_from, thumbsrcAddress,
									new ChatAdapterUtil.CustomBitmapLoadCallBack());
						}
					}
					// Default label for the description row. Style 7 blanks it, and the store
					// branch uses its own label.
					shareHolder.description_from.setText("说明：");
					// Style 1 shows the title with the size in brackets, for example "plan" and
					// "2MB" give "plan(2MB)", plus the source class line. The thumbnail is left as
					// set above.
					if (tagstyle.equals("1")) {
						shareHolder.title_from.setVisibility(View.VISIBLE);
						shareHolder.className_from.setVisibility(View.VISIBLE);

						shareHolder.text_1_title_from.setVisibility(View.GONE);
						shareHolder.text_1_from.setVisibility(View.INVISIBLE);
						shareHolder.text_2_from.setVisibility(View.INVISIBLE);
						shareHolder.text_3_from.setVisibility(View.GONE);
						shareHolder.text_4_from.setVisibility(View.GONE);
						shareHolder.ll_3_from.setVisibility(View.GONE);

						shareHolder.wv_chapter_from.setVisibility(View.GONE);
						shareHolder.title_from.setText(resourcename + "(" + size + ")");
						shareHolder.className_from.setText("来自：" + classname);
					} else if (tagstyle.equals("2") || (tagstyle.equals("5") && chaptercontent == null)) {
						shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
						// In this branch the thumbnail tag holds an Integer drawable id instead of
						// an address string, and only such a tag is applied below. When extname is
						// null, the tag keeps its previous value, so a recycled row may show the
						// previous icon.
						if (extname != null) {
							if (module.equals("1")) {
								shareHolder.thumbnail_from.setTag(R.drawable.share_html);
							} else {
								shareHolder.thumbnail_from.setTag(ChatAdapterUtil.getTagByExtname(extname));
							}
						}
						if (shareHolder.thumbnail_from.getTag() instanceof Integer) {
							shareHolder.thumbnail_from.setImageResource((Integer) shareHolder.thumbnail_from.getTag());
						}
						shareHolder.title_from.setVisibility(View.VISIBLE);
						shareHolder.className_from.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter_from.setVisibility(View.GONE);
						shareHolder.text_2_from.setVisibility(View.GONE);
						shareHolder.text_3_from.setVisibility(View.VISIBLE);
						shareHolder.ll_3_from.setVisibility(View.INVISIBLE);
						shareHolder.title_from.setText(resourcename);
						if (module.equals("1")) {
							shareHolder.text_4_from.setVisibility(View.GONE);
							if (serialnumber != null) {
								shareHolder.text_1_from.setVisibility(View.VISIBLE);
								shareHolder.text_1_title_from.setVisibility(View.VISIBLE);
								shareHolder.text_1_title_from.setText("编号：");
								shareHolder.text_1_from.setText(serialnumber);
								shareHolder.text_3_from.setText("大小：" + size);
							} else {
								shareHolder.text_1_from.setVisibility(View.INVISIBLE);
								shareHolder.text_1_title_from.setVisibility(View.GONE);
								shareHolder.text_3_from.setText("大小：" + size);
							}
							shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
							shareHolder.share_from.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// The dialog URL is built when the tap happens, from the
									// resource id of the captured message info.
									ChatAdapterUtil.showOpenUrlDia(mContext,
											"http://m.specs.example/webarbs/book/" + msgInfo2.getResourceid() + ".shtml",
											"书名:" + resourcename);

								}
							});
						} else {

							shareHolder.text_1_title_from.setVisibility(View.GONE);
							shareHolder.text_1_from.setVisibility(View.INVISIBLE);
							shareHolder.text_4_from.setVisibility(View.VISIBLE);
							shareHolder.text_3_from.setText(size);
							shareHolder.text_4_from.setText(updatetime);
							if (vtabname != null && !vtabname.isEmpty()) {
								shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
							} else {
								shareHolder.className_from.setText("来自：" + classname);
							}
						}
					} else if (tagstyle.equals("3")) {
						// Articles. Module "5" adds a drawing count line. Module "6" labels the
						// date as an update date and "8" as a share date. Any other module leaves
						// text_3 and the class line as the recycled view had them.
						shareHolder.wv_chapter_from.setVisibility(View.GONE);
						// 文章
						shareHolder.text_1_title_from.setVisibility(View.GONE);

						if (module.equals("5")) {
							shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
							shareHolder.title_from.setVisibility(View.VISIBLE);
							shareHolder.className_from.setVisibility(View.VISIBLE);
							shareHolder.text_1_from.setVisibility(View.VISIBLE);
							shareHolder.text_2_from.setVisibility(View.VISIBLE);
							shareHolder.text_3_from.setVisibility(View.VISIBLE);
							shareHolder.text_4_from.setVisibility(View.GONE);
							shareHolder.ll_3_from.setVisibility(View.VISIBLE);
							// Storing the share thumbnail address as the tag lets the next bind
							// with the same address skip the load.
							shareHolder.thumbnail_from.setTag(thumbsrcAddress);
							shareHolder.title_from.setText(resourcename);
							shareHolder.text_1_from.setText("大小：" + size);
							shareHolder.text_2_from.setText("图纸张数：" + drawingnum);
							shareHolder.text_3_from.setText("更新日期：" + updatetime);
							shareHolder.description_text_from.setText(description);
							shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
						} else {
							shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
							shareHolder.title_from.setVisibility(View.VISIBLE);
							shareHolder.className_from.setVisibility(View.VISIBLE);
							shareHolder.text_1_from.setVisibility(View.VISIBLE);
							shareHolder.text_2_from.setVisibility(View.GONE);
							shareHolder.text_3_from.setVisibility(View.VISIBLE);
							shareHolder.text_4_from.setVisibility(View.GONE);
							shareHolder.ll_3_from.setVisibility(View.VISIBLE);
							shareHolder.title_from.setText(resourcename);
							shareHolder.thumbnail_from.setTag(thumbsrcAddress);
							shareHolder.text_1_from.setText("大小：" + size);
							shareHolder.description_text_from.setText(description);
							if (module.equals("6")) {
								shareHolder.text_3_from.setText("更新日期：" + updatetime);
								shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
							} else if (module.equals("8")) {
								shareHolder.text_3_from.setText("分享日期：" + updatetime);
								shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
							}
						}
					} else if (tagstyle.equals("4")) {
						// Products. A null serial number shows a placeholder; the incoming side
						// also uses the placeholder for an empty one. Prices are shown as plain
						// text after their labels.
						shareHolder.wv_chapter_from.setVisibility(View.GONE);
						// 产品
						shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
						shareHolder.title_from.setVisibility(View.VISIBLE);
						shareHolder.className_from.setVisibility(View.VISIBLE);
						shareHolder.text_1_title_from.setVisibility(View.VISIBLE);
						shareHolder.text_1_from.setVisibility(View.VISIBLE);
						shareHolder.text_2_from.setVisibility(View.GONE);
						shareHolder.text_3_from.setVisibility(View.VISIBLE);
						shareHolder.text_4_from.setVisibility(View.VISIBLE);
						shareHolder.ll_3_from.setVisibility(View.VISIBLE);
						shareHolder.thumbnail_from.setTag(thumbsrcAddress);
						shareHolder.title_from.setText(resourcename);
						if (serialnumber == null)
							serialnumber = "暂无编号";
						shareHolder.text_1_title_from.setText("编号：");
						shareHolder.text_1_from.setText(serialnumber);
						shareHolder.text_3_from.setText("定价：" + unitprice);
						shareHolder.text_4_from.setText("售价：" + discountprice);
						shareHolder.description_text_from.setText(description);
						shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
					} else if (tagstyle.equals("5") && chaptercontent != null) {
						// Chapter excerpt. The class line holds the book name and chapter name,
						// and the preview is htmlFilter2TextView applied to the raw chapter
						// content. Tapping opens the formatted HTML in a dialog together with a
						// chapter URL.
						shareHolder.thumbnail_from.setVisibility(View.GONE);
						shareHolder.title_from.setVisibility(View.GONE);
						shareHolder.text_1_title_from.setVisibility(View.GONE);
						shareHolder.text_1_from.setVisibility(View.GONE);
						shareHolder.text_2_from.setVisibility(View.GONE);
						shareHolder.text_3_from.setVisibility(View.GONE);
						shareHolder.text_4_from.setVisibility(View.GONE);
						shareHolder.ll_3_from.setVisibility(View.GONE);
						shareHolder.wv_chapter_from.setVisibility(View.GONE);

						shareHolder.className_from.setVisibility(View.VISIBLE);
						shareHolder.className_from.setText("书名：" + resourcename + "\n章节：" + chaptername);

						shareHolder.content_from.setVisibility(View.VISIBLE);
						shareHolder.content_from.setText(ChatAdapterUtil.htmlFilter2TextView(msgInfo2.getChaptercontent()));
						final String webcontent = chaptercontent;
						shareHolder.share_from.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ChatAdapterUtil.showWebcontentDia(mContext, webcontent,
										"书名:" + resourcename + "\n章节:" + chaptername,
										"http://m.specs.example/webarbs/book/" + msgInfo2.getResourceid() + "/"
												+ chapterid + ".shtml");
							}
						});
					} else if (tagstyle.equals("6")) {

						// Uses a fixed drawable instead of a loaded thumbnail. text_3_from is set
						// to size 14 here and keeps that size when the view is recycled into
						// another style on this side, because no other own-side branch sets its
						// size.
						shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
						shareHolder.thumbnail_from.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.ic_shareitem_gfzj));
						shareHolder.title_from.setVisibility(View.VISIBLE);

						shareHolder.text_1_title_from.setVisibility(View.GONE);
						shareHolder.text_1_from.setVisibility(View.INVISIBLE);
						shareHolder.text_2_from.setVisibility(View.INVISIBLE);
						shareHolder.text_3_from.setVisibility(View.VISIBLE);
						shareHolder.text_4_from.setVisibility(View.GONE);
						shareHolder.ll_3_from.setVisibility(View.GONE);

						shareHolder.className_from.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter_from.setVisibility(View.GONE);
						shareHolder.text_3_from.setTextSize(14);
						shareHolder.title_from.setText("章节:" + chaptername);
						shareHolder.text_3_from.setText("书名:" + resourcename);

						shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);
						shareHolder.share_from.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ChatAdapterUtil.showOpenUrlDia(mContext, "http://m.specs.example/webarbs/book/"
										+ msgInfo2.getResourceid() + "/" + chapterid + ".shtml",
										"章节:" + chaptername + "\n书名:" + resourcename);

							}
						});

					} else if (tagstyle.equals("7")) {

						// Shows only the resource name, in the description text at size 14, and
						// blanks the description label. Tapping opens a notice page dialog built
						// from the resource id.
						shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
						shareHolder.thumbnail_from.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.ic_shareitem_fggg));
						shareHolder.title_from.setVisibility(View.INVISIBLE);
						shareHolder.ll_3_from.setVisibility(View.VISIBLE);
						shareHolder.description_text_from.setVisibility(View.VISIBLE);
						shareHolder.description_text_from.setText(resourcename);
						shareHolder.description_text_from.setTextSize(14);
						shareHolder.description_from.setText("");
						shareHolder.className_from.setVisibility(View.VISIBLE);
						shareHolder.className_from.setText("来自：" + vtabname + " - " + classname);

						shareHolder.text_1_title_from.setVisibility(View.GONE);
						shareHolder.text_1_from.setVisibility(View.GONE);
						shareHolder.text_3_from.setVisibility(View.GONE);
						shareHolder.text_4_from.setVisibility(View.GONE);
						shareHolder.text_2_from.setVisibility(View.GONE);
						shareHolder.wv_chapter_from.setVisibility(View.GONE);

						shareHolder.share_from.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ChatAdapterUtil.showOpenUrlDia(mContext, "http://m.specs.example/webarbs/publicnoticeinfo/"
										+ msgInfo2.getResourceid() + ".shtml", resourcename);

							}
						});

					} else if (tagstyle.equalsIgnoreCase("8")) {
						// 公告
						shareHolder.thumbnail_from.setVisibility(View.GONE);
						shareHolder.title_from.setVisibility(View.GONE);
						shareHolder.text_1_title_from.setVisibility(View.GONE);
						shareHolder.text_1_from.setVisibility(View.GONE);
						shareHolder.text_2_from.setVisibility(View.GONE);
						shareHolder.text_3_from.setVisibility(View.GONE);
						shareHolder.text_4_from.setVisibility(View.GONE);
						shareHolder.ll_3_from.setVisibility(View.GONE);
						shareHolder.wv_chapter_from.setVisibility(View.GONE);

						shareHolder.className_from.setVisibility(View.VISIBLE);
						shareHolder.className_from.setText("来自：" + classname + "-" + resourcename);

						shareHolder.content_from.setVisibility(View.VISIBLE);
						shareHolder.content_from.setText(Html.fromHtml(chaptercontent));

						final String webcontent = chaptercontent;
						shareHolder.share_from.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ChatAdapterUtil.showWebcontentDia(mContext, webcontent, resourcename,
										"http://m.specs.example/webarbs/publicnoticeinfo/" + msgInfo2.getResourceid()
												+ ".shtml");
							}
						});

					}
				} else {
					// Store cards load their image from STORE_THUMB_URL plus storeImgurl; on this
					// side the load runs even when storeImgurl is null, with "null" appended.
					// storeType "1" shows the main and side business lines, and "2" shows a price
					// and the shop name. Any other value leaves the rows as the recycled view had
					// them.
					thumbsrcAddress = UploadFile.STORE_THUMB_URL + storeImgurl;
					thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");

					if (!thumbsrcAddress.equals(shareHolder.thumbnail_from.getTag())) {
						bitmapUtils.display(shareHolder.thumbnail_from, thumbsrcAddress,
								new ChatAdapterUtil.CustomBitmapLoadCallBack());
					}

					if (storeType != null) {
						shareHolder.description_from.setText("简介：");
						if (storeType.equals("1")) {
							shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
							shareHolder.title_from.setVisibility(View.VISIBLE);
							shareHolder.className_from.setVisibility(View.VISIBLE);
							shareHolder.text_1_title_from.setVisibility(View.GONE);
							shareHolder.text_1_from.setVisibility(View.VISIBLE);
							shareHolder.text_2_from.setVisibility(View.GONE);
							shareHolder.text_3_from.setVisibility(View.VISIBLE);
							shareHolder.text_4_from.setVisibility(View.GONE);
							shareHolder.ll_3_from.setVisibility(View.VISIBLE);
							shareHolder.wv_chapter_from.setVisibility(View.GONE);
							shareHolder.thumbnail_from.setTag(thumbsrcAddress);
							shareHolder.title_from.setText(name);
							shareHolder.text_1_from.setText("主营：" + category);
							shareHolder.text_3_from.setText("兼营：" + keyword);
							shareHolder.description_text_from.setText(intro);
							shareHolder.className_from.setText("来自：众星商城");
						}

						// A separate if rather than else-if; storeType cannot equal both values,
						// so at most one of the two blocks runs.
						if (storeType.equals("2")) {
							shareHolder.thumbnail_from.setVisibility(View.VISIBLE);
							shareHolder.title_from.setVisibility(View.VISIBLE);
							shareHolder.className_from.setVisibility(View.VISIBLE);
							shareHolder.text_1_title_from.setVisibility(View.GONE);
							shareHolder.text_1_from.setVisibility(View.GONE);
							shareHolder.text_2_from.setVisibility(View.GONE);
							shareHolder.text_3_from.setVisibility(View.VISIBLE);
							shareHolder.text_4_from.setVisibility(View.GONE);
							shareHolder.ll_3_from.setVisibility(View.VISIBLE);
							shareHolder.wv_chapter_from.setVisibility(View.GONE);
							shareHolder.thumbnail_from.setTag(thumbsrcAddress);
							shareHolder.title_from.setText(name);
							shareHolder.text_3_from.setText("价格：" + price);
							shareHolder.description_text_from.setText(intro);
							shareHolder.className_from.setText("来自：众星商城 - " + shapname);
						}
					}
				}
			} else {
				// Incoming mirror of the own branch above, writing to the unsuffixed fields and
				// the _to labels. The places where it differs are noted where they occur.
				shareHolder.share_to.setOnClickListener(null);
				shareHolder.share_to.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (callback != null) {
							callback.clickLong(v, entity);
						}
						return false;
					}
				});
				String module = msgInfo2.getModule();
				String tagstyle = msgInfo2.getTagstyle();
				String thumburl = msgInfo2.getThumburl();
				String resourcename = msgInfo2.getResourcename();
				String extname = msgInfo2.getExtname();
				String description = msgInfo2.getDescription();
				String size = msgInfo2.getSize();
				String drawingnum;
				// Same default of "0" as the own side. chaptername also falls back to "" for a
				// null value, which gives the same result as the own side.
				if(msgInfo2.getDrawingnum() == null || msgInfo2.getDrawingnum().isEmpty())
					drawingnum = "0";
				else drawingnum = msgInfo2.getDrawingnum();
				String updatetime = msgInfo2.getUpdatetime();
				String serialnumber = msgInfo2.getSerialnumber();
				String unitprice = msgInfo2.getUnitprice();
				String discountprice = msgInfo2.getDiscountprice();
				String classname = msgInfo2.getClassname();
				final String areatype = msgInfo2.getAreatype();
				final String chapterid = msgInfo2.getChapterid();
				String chaptername;
				if(msgInfo2.getChaptername() != null && !msgInfo2.getChaptername().isEmpty())
					chaptername = msgInfo2.getChaptername() ;
				else chaptername = "";
				String chaptercontent = msgInfo2.getChaptercontent();

				final String vtabid = msgInfo2.getVtabid();
				String vtabname = msgInfo2.getVtabname();
				String name = msgInfo2.getName();
				String storeImgurl = msgInfo2.getStoreImgurl();
				String intro = msgInfo2.getIntro();
				String src = msgInfo2.getSrc();
				String storeType = msgInfo2.getStoreType();
				String category = msgInfo2.getCategory();
				String keyword = msgInfo2.getKeyword();
				String shapname = msgInfo2.getShopName();
				String shopURL = msgInfo2.getShopUrl();
				String price = msgInfo2.getPrice();

				String thumbsrcAddress = null;

				if (description == null || description.isEmpty())
					description = "暂无说明";

				if (updatetime != null ) {
					updatetime = updatetime.substring(0, 10);
				}

				/** 主营 **/
				if (category != null && category.equals("\"\"")) {
					category = category.replace("\"\"", "无");
				}

				/** 兼营 **/
				if (keyword != null && keyword.equals("\"\"")) {
					keyword = keyword.replace("\"\"", "无");
				}

				/** 简介 **/

				if (intro != null) {
					if (intro.equals("\"\"")) {
						intro = intro.replace("\"\"", "无");
					}
					intro = intro.replace("<br>", "\n").replace("<br />", "\n");
				}

				/** 内容 **/
				if (chaptercontent != null) {
					chaptercontent = ChatAdapterUtil.htmlFormatter(StringUtil.htmlDecode(chaptercontent));
				}

				if (tagstyle != null) {
					thumbsrcAddress = UploadFile.SHARE_THUMB_URL + thumburl;
					thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");

					// As on the own side, a tag equal to the address skips both the load and the
					// placeholder.
					if (!thumbsrcAddress.equals(shareHolder.thumbnail.getTag())) {
						if (thumburl == null || thumburl.isEmpty()) {
							shareHolder.thumbnail.setImageResource(R.drawable.ic_shareitem_noimage);
						} else {
							bitmapUtils.display(shareHolder.thumbnail, thumbsrcAddress, new ChatAdapterUtil.CustomBitmapLoadCallBack());
						}
					}
					shareHolder.description_to.setText("说明：");
					if (tagstyle.equals("1")) {
						shareHolder.title.setVisibility(View.VISIBLE);
						// Unlike the own side, incoming style 1 hides the thumbnail with
						// INVISIBLE, which keeps its space in the layout.
						shareHolder.thumbnail.setVisibility(View.INVISIBLE);

						shareHolder.text_1.setVisibility(View.INVISIBLE);
						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.GONE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.ll_3_to.setVisibility(View.GONE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.title.setText(resourcename + "(" + size + ")");
						shareHolder.className.setText("来自：" + classname);
					} else if (tagstyle.equals("2") || (tagstyle.equals("5") && chaptercontent == null)) {
						// 附件
						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						if (extname != null) {
							if (module.equals("1")) {
								shareHolder.thumbnail.setTag(R.drawable.share_html);
							} else {
								shareHolder.thumbnail.setTag(ChatAdapterUtil.getTagByExtname(extname));
							}
						}
						if (shareHolder.thumbnail.getTag() instanceof Integer) {
							shareHolder.thumbnail.setImageResource((Integer) shareHolder.thumbnail.getTag());
						}
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.VISIBLE);
						shareHolder.ll_3_to.setVisibility(View.INVISIBLE);
						// Sets text_3 back to size 12, undoing the size 14 that style 6 leaves on
						// a recycled view.
						shareHolder.text_3.setTextSize(12);
						shareHolder.title.setText(resourcename);
						if (module.equals("1")) {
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
							shareHolder.share_to.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									ChatAdapterUtil.showOpenUrlDia(mContext,
											"http://m.specs.example/webarbs/book/" + msgInfo2.getResourceid() + ".shtml",
											"书名:" + resourcename);

								}
							});

						} else {
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.text_1.setVisibility(View.INVISIBLE);
							shareHolder.text_4.setVisibility(View.VISIBLE);
							shareHolder.text_3.setText(size);
							shareHolder.text_4.setText(updatetime);
							if (vtabname != null && !vtabname.isEmpty()) {
								shareHolder.className.setText("来自：" + vtabname + " - " + classname);
							} else {
								shareHolder.className.setText("来自：" + classname);
							}
						}
					} else if (tagstyle.equals("3")) {
						// 文章

						shareHolder.wv_chapter.setVisibility(View.GONE);

						shareHolder.text_1_title.setVisibility(View.GONE);

						if (module.equals("5")) {
							shareHolder.thumbnail.setVisibility(View.VISIBLE);
							shareHolder.title.setVisibility(View.VISIBLE);
							shareHolder.text_1.setVisibility(View.VISIBLE);
							shareHolder.text_2.setVisibility(View.VISIBLE);
							shareHolder.text_3.setVisibility(View.VISIBLE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3_to.setVisibility(View.VISIBLE);
							shareHolder.className.setVisibility(View.VISIBLE);
							// Styles 2, 3 and 4 on this side all set text_3 to size 12, so only
							// style 6 leaves a larger size behind.
							shareHolder.text_3.setTextSize(12);
							shareHolder.thumbnail.setTag(thumbsrcAddress);
							shareHolder.title.setText(resourcename);
							shareHolder.text_1.setText("大小：" + size);
							shareHolder.text_2.setText("图纸张数：" + drawingnum);
							shareHolder.text_3.setText("更新日期：" + updatetime);
							shareHolder.description_text_to.setText(description);
							shareHolder.className.setText("来自：" + vtabname + " - " + classname);
						} else {
							shareHolder.thumbnail.setVisibility(View.VISIBLE);
							shareHolder.thumbnail.setTag(thumbsrcAddress);
							shareHolder.title.setVisibility(View.VISIBLE);
							shareHolder.text_1.setVisibility(View.VISIBLE);
							shareHolder.text_2.setVisibility(View.GONE);
							shareHolder.text_3.setVisibility(View.VISIBLE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3_to.setVisibility(View.VISIBLE);
							shareHolder.className.setVisibility(View.VISIBLE);
							shareHolder.text_3.setTextSize(12);
							shareHolder.title.setText(resourcename);
							shareHolder.text_1.setText("大小：" + size);
							shareHolder.description_text_to.setText(description);
							if (module.equals("6")) {
								shareHolder.text_3.setText("更新日期：" + updatetime);
								shareHolder.className.setText("来自：" + vtabname + " - " + classname);
							} else if (module.equals("8")) {
								shareHolder.text_3.setText("分享日期：" + updatetime);
								shareHolder.className.setText("来自：" + vtabname + " - " + classname);
							}
						}
					} else if (tagstyle.equals("4")) {
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						shareHolder.thumbnail.setTag(thumbsrcAddress);
						shareHolder.title.setVisibility(View.VISIBLE);
						shareHolder.text_1_title.setVisibility(View.VISIBLE);
						shareHolder.text_1.setVisibility(View.VISIBLE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.VISIBLE);
						shareHolder.text_4.setVisibility(View.VISIBLE);
						shareHolder.ll_3_to.setVisibility(View.VISIBLE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.title.setText(resourcename);
						shareHolder.text_3.setTextSize(12);
						// Unlike the own side, an empty serial number also gets the placeholder.
						if (serialnumber == null || serialnumber.isEmpty())
							serialnumber = "暂无编号";
						shareHolder.text_1_title.setText("编号：");
						shareHolder.text_1.setText(serialnumber);
						shareHolder.text_3.setText("定价：" + unitprice);
						shareHolder.text_4.setText("售价：" + discountprice);
						shareHolder.description_text_to.setText(description);
						shareHolder.className.setText("来自：" + vtabname + " - " + classname);
					} else if (tagstyle.equals("5") && chaptercontent != null) {
						shareHolder.thumbnail.setVisibility(View.GONE);
						shareHolder.title.setVisibility(View.GONE);
						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.GONE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.GONE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.ll_3_to.setVisibility(View.GONE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.content_to.setVisibility(View.VISIBLE);
						shareHolder.content_to.setText(ChatAdapterUtil.htmlFilter2TextView(msgInfo2.getChaptercontent()));
						shareHolder.className.setText("书名：" + resourcename + "\n章节：" + chaptername);
						final String webcontent = chaptercontent;
						shareHolder.share_to.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ChatAdapterUtil.showWebcontentDia(mContext, webcontent,
										"书名:" + resourcename + "\n章节:" + chaptername,
										"http://m.specs.example/webarbs/book/" + msgInfo2.getResourceid() + "/"
												+ chapterid + ".shtml");
							}
						});

					} else if (tagstyle.equals("6")) {
						// 规范

						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						shareHolder.thumbnail
								.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shareitem_gfzj));
						shareHolder.title.setVisibility(View.VISIBLE);

						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.INVISIBLE);
						shareHolder.text_2.setVisibility(View.INVISIBLE);
						shareHolder.text_3.setVisibility(View.VISIBLE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.ll_3_to.setVisibility(View.GONE);

						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						// text_3 keeps size 14 on the recycled view until a later bind with style
						// 2, 3 or 4 sets it back to 12.
						shareHolder.text_3.setTextSize(14);
						shareHolder.title.setText("章节:" + chaptername);
						shareHolder.text_3.setText("书名:" + resourcename);

						shareHolder.className.setText("来自：" + vtabname + " - " + classname);
						shareHolder.share_to.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ChatAdapterUtil.showOpenUrlDia(mContext, "http://m.specs.example/webarbs/book/"
										+ msgInfo2.getResourceid() + "/" + chapterid + ".shtml",
										"章节:" + chaptername + "\n书名:" + resourcename);

							}
						});

					} else if (tagstyle.equals("7")) {

						shareHolder.thumbnail.setVisibility(View.VISIBLE);
						shareHolder.thumbnail.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.ic_shareitem_fggg));
						shareHolder.title.setVisibility(View.INVISIBLE);
						shareHolder.ll_3_to.setVisibility(View.VISIBLE);
						shareHolder.description_text_to.setVisibility(View.VISIBLE);
						shareHolder.description_text_to.setText(resourcename);
						shareHolder.description_text_to.setTextSize(14);
						shareHolder.description_to.setText("");
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.className.setText("来自：" + vtabname + " - " + classname);

						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.GONE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.share_to.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ChatAdapterUtil.showOpenUrlDia(mContext, "http://m.specs.example/webarbs/publicnoticeinfo/"
										+ msgInfo2.getResourceid() + ".shtml", resourcename);

							}
						});
					} else if (tagstyle.equalsIgnoreCase("8")) {
						// 公告
						shareHolder.thumbnail.setVisibility(View.GONE);
						shareHolder.title.setVisibility(View.GONE);
						shareHolder.text_1_title.setVisibility(View.GONE);
						shareHolder.text_1.setVisibility(View.GONE);
						shareHolder.text_2.setVisibility(View.GONE);
						shareHolder.text_3.setVisibility(View.GONE);
						shareHolder.text_4.setVisibility(View.GONE);
						shareHolder.ll_3_to.setVisibility(View.GONE);
						shareHolder.wv_chapter.setVisibility(View.GONE);
						shareHolder.className.setVisibility(View.VISIBLE);
						shareHolder.content_to.setVisibility(View.VISIBLE);
						shareHolder.content_to.setText(Html.fromHtml(chaptercontent));
						shareHolder.className.setText("来自：" + classname + " - " + resourcename);

						final String webcontent = chaptercontent;
						shareHolder.share_to.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ChatAdapterUtil.showWebcontentDia(mContext, webcontent, resourcename,
										"http://m.specs.example/webarbs/publicnoticeinfo/" + msgInfo2.getResourceid()
												+ ".shtml");
							}
						});
					}
				} else {
					// Clearing the tag first makes the comparison below always unequal, so the
					// store image loads on every bind whenever storeImgurl is set.
					shareHolder.thumbnail.setTag(null);
					thumbsrcAddress = UploadFile.STORE_THUMB_URL + storeImgurl;
					thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");

					// Unlike the own side, no load runs when storeImgurl is null, and the image
					// view keeps whatever it showed before.
					if (storeImgurl != null && !thumbsrcAddress.equals(shareHolder.thumbnail.getTag())) {
						bitmapUtils.display(shareHolder.thumbnail, thumbsrcAddress, new ChatAdapterUtil.CustomBitmapLoadCallBack());
					}

					if (storeType != null) {
						shareHolder.description_to.setText("简介：");
						if (storeType.equals("1")) {
							shareHolder.thumbnail.setVisibility(View.VISIBLE);
							shareHolder.title.setVisibility(View.VISIBLE);
							shareHolder.className.setVisibility(View.VISIBLE);
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.text_1.setVisibility(View.VISIBLE);
							shareHolder.text_2.setVisibility(View.GONE);
							shareHolder.text_3.setVisibility(View.VISIBLE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3_to.setVisibility(View.VISIBLE);
							shareHolder.wv_chapter.setVisibility(View.GONE);
							shareHolder.thumbnail.setTag(thumbsrcAddress);
							shareHolder.title.setText(name);
							shareHolder.text_1.setText("主营：" + category);
							shareHolder.text_3.setText("兼营：" + keyword);
							shareHolder.description_text_to.setText(intro);
							shareHolder.className.setText("来自：众星商城");
						}

						if (storeType.equals("2")) {
							shareHolder.thumbnail.setVisibility(View.VISIBLE);
							shareHolder.title.setVisibility(View.VISIBLE);
							shareHolder.text_1_title.setVisibility(View.GONE);
							shareHolder.className.setVisibility(View.VISIBLE);
							shareHolder.text_1.setVisibility(View.GONE);
							shareHolder.text_2.setVisibility(View.GONE);
							shareHolder.text_3.setVisibility(View.VISIBLE);
							shareHolder.text_4.setVisibility(View.GONE);
							shareHolder.ll_3_to.setVisibility(View.VISIBLE);
							shareHolder.wv_chapter.setVisibility(View.GONE);
							shareHolder.thumbnail.setTag(thumbsrcAddress);
							shareHolder.title.setText(name);
							shareHolder.text_3.setText("价格：" + price);
							shareHolder.description_text_to.setText(intro);
							shareHolder.className.setText("来自：众星商城 - " + shapname);
						}
					}
				}
			}
			break;

		case TYPE_BLOG:
			BlogHolder blogHolder = (BlogHolder) holder;
			fillData2BlogHodler(blogHolder, entity);
			break;

		case TYPE_ZZMSG:
			ZZMSGHolder zzmsgHolder = (ZZMSGHolder) holder;
			fillData2ZZMSGHolder(zzmsgHolder, entity);
			break;

		case TYPE_QUOTE:
			QuoteHolder quoteHolder = (QuoteHolder) holder;
			fillData2QuoteHolder(quoteHolder, entity);
			break;

		case TYPE_TOPIC:
			TopicHolder topicHolder = (TopicHolder) holder;
			fillData2TopicHolder(topicHolder, entity);

			break;
		}

	}

	/**
	 * Hides the time header when it would repeat the one above. For position 0, list.get(-1)
	 * throws IndexOutOfBoundsException, which is caught, so there is no previous message. If the
	 * previous message has a real date, its friendlyTime string is compared with this row's, so
	 * two rows formatting to the same string leave only the first header. A previous "-100" date
	 * hides this header unless that message is timed out.
	 */
	private void fillCommonDataToHolder(final Holder holder, boolean showTime, String time, final int position) {

		BaseZZChatMsg previewsEntity = null;
		try {
			previewsEntity = list.get(position - 1);
		} catch (IndexOutOfBoundsException e) {

		}
		if (previewsEntity != null && previewsEntity.getCreatedate() != null) {
			// 如果 和上面相应消息比较相同，就不显示了，以消息自带时间判断为准
			String upData = previewsEntity.getCreatedate();

			if (!upData.equals("-100")) {
				String upTime = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(upData));
				if (upTime.equals(time)) {
					showTime = false;
				}
			} else if (previewsEntity.getIsTimeout() == 1) {

			} else {
				showTime = false;
			}
		}

		if (showTime) {
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(time);
		} else {
			holder.time.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the side container, nickname, question marker and avatar. In chat room mode the
	 * nickname becomes styled text listing the receivers, with the topic creator shown in red.
	 * This method can write "" to the message's receiverid, so the entity in the list is changed
	 * by binding.
	 */
	private void fillCommonDataToMsgViewHolder(final MsgViewHolder holder, final BaseZZChatMsg entity) {
		String sendId = entity.getSenderid();
		String receiverUids = entity.getReceiverid();
		String receiverNames = entity.getReceivername();
		ContentEveryInfo every = null;
		SpannableStringBuilder style = new SpannableStringBuilder();
		// The first question model, if there is one, names the topic creator. The cast requires
		// chat room messages to be ZZChatMsgRespon.
		if (chattype == CHATTYPE_CHATROOM) {
			ContentEveryInfo[] everys;
			everys = ((ZZChatMsgRespon) entity).getQuestionmodellist();
			if (everys != null && everys.length > 0) {
				every = everys[0];
			}
		}
		if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			holder.container_from.setVisibility(View.VISIBLE);
			holder.container_to.setVisibility(View.GONE);
			// 头像
			String icon = "72";

			/** 加载昵称 **/
			switch (chattype) {
			case CHATTYPE_CHATROOM:

				// A message counts as addressed to nobody when receiverid is null, "0", empty or
				// "[]". Then only the sender name is shown.
				if (receiverUids == null || receiverUids.equals("0") || receiverUids.isEmpty()
						|| receiverUids.equals("") || receiverUids.equals("[]")) {

					String name = entity.getSendername();
					style.append(name);
					// In this branch the own nickname is made visible only when the sender created
					// the topic; otherwise its visibility stays as the layout or recycled view
					// left it.
					if (every != null) {
						if (every.getCreate_username().equals(name)) {
							style.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 0, style.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							holder.nickname_from.setVisibility(View.VISIBLE);
						}
					}
					holder.nickname_from.setText(style);

				} else {
					// Builds "【你】对" followed by each receiver in brackets, after arraysort moves
					// the sender's own name, if listed, to the front. Example: sender "ann" and
					// receivers "bo,ann" give names ["ann","bo"] and the text "【你】对【ann】【bo】".
					// receiverNames must not be null here, because split is called on it.
					holder.nickname_from.setVisibility(View.VISIBLE);
					String sendname = entity.getSendername();
					String sendnameStr = "【你】";
					style.append(sendnameStr + "对");
					String[] names = receiverNames.split(",");
					names = arraysort(names, sendname);
					if (names != null && names.length > 0) {
						int length = names.length;
						for (int i = 0; i < length; i++) {
							String receivname = names[i];
							String receivnameStr = "【" + receivname + "】";
							style.append(receivnameStr);
						}
						// A single receiver who is both the sender and the topic creator turns the
						// text into the plain sender name.
						if (names.length == 1) {
							if (every != null) {
								if (every.getCreate_username().equals(sendname) && names[0].equals(sendname)) {
									style.clear();
									style.append(sendname);
								}
							}
						}
					}
					// When the creator is a receiver, the bracketed creator name is found with
					// lastIndexOf and drawn red. Example: in "【你】对【ann】【bo】" with creator "bo",
					// the span covers "【bo】" from index 9 to 13. If the creator is also the
					// sender, the text becomes the plain sender name, drawn red, and receiverid is
					// set to "", so later binds of this message take the addressed-to-nobody
					// branch.
					if (every != null) {
						// 话题创建人在接收人之中
						if (Arrays.asList(names).contains(every.getCreate_username())) {
							// 包含了
							int start = style.toString().lastIndexOf("【" + every.getCreate_username() + "】");
							int end = start + ("【" + every.getCreate_username() + "】").length();
							// 创建人就是发送人自己
							if (every.getCreate_username().equals(sendname)) {
								style.clear();
								style.append(sendname);
								entity.setReceiverid("");

								start = style.toString().lastIndexOf(sendname);
								end = start + sendname.length();
							}
							style.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						} else {
							// 发送人是话题创建人
							if (every.getCreate_username().equals(sendname)) {
								style.clear();
								style.append(sendname);
								entity.setReceiverid("");
								int start = style.toString().lastIndexOf(sendname);
								int end = start + sendname.length();
								style.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), start, end,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
					holder.nickname_from.setText(style);
				}
				// setOnClickListener makes the view clickable, so setClickable must come after it
				// for the check below to take effect. The nickname responds to taps only when a
				// topic model exists.
				holder.nickname_from.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.showEveryMenu(v, entity);
						}
					}
				});
				if (every != null) {
					holder.nickname_from.setClickable(true);
				} else {
					holder.nickname_from.setClickable(false);
				}

				/**** 是问题 **/
				if (((ZZChatMsgRespon) entity).getIsQue() != null && ((ZZChatMsgRespon) entity).getIsQue().equals("1")) {
					// 是问题 显示标志
					holder.isque_from.setVisibility(View.VISIBLE);
				} else {
					// 不是问题 不显示标志
					holder.isque_from.setVisibility(View.GONE);
				}
				break;
			// No break here: single chat hides the nickname and then falls into the private and
			// question cases, which set the sender name and hide the question marker.
			case CHATTYPE_SINGLECHAT:
				holder.nickname_from.setVisibility(View.INVISIBLE);
			case CHATTYPE_PRIVATECHAT:
			case CHATTYPE_QUESTION:

				holder.nickname_from.setText(entity.getSendername());
				holder.isque_from.setVisibility(View.INVISIBLE);
				break;
			}

			// Own avatar key: tourists, users without a head icon, and the icon name
			// h_noavatar2.gif all get "72". The tag check skips setHeadImage when the recycled
			// view already shows that key.
			if (AppContext.isTourist) {
				icon = "72";
			} else if (AppContext.own != null && AppContext.own.getHead_icon() != null) {
				String headicon = AppContext.own.getHead_icon();
				if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
					icon = "72";
				} else {
					icon = headicon;
				}
			}
			if (!icon.equals(holder.icon_from.getTag())) {
				AppContext.setHeadImage(holder.icon_from, icon, mContext);
				holder.icon_from.setTag(icon);
			}
			// Tapping the own avatar opens FriendDetailActivity for the sender directly, without
			// going through the callback.
			holder.icon_from.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, FriendDetailActivity.class);
					intent.putExtra("friendname", entity.getSendername());
					intent.putExtra("friendId", entity.getSenderid());
					mContext.startActivity(intent);
				}
			});
		} else {
			holder.container_from.setVisibility(View.GONE);
			holder.container_to.setVisibility(View.VISIBLE);
			// 头像
			String icon = "72";

			switch (chattype) {

			case CHATTYPE_CHATROOM:

				if (receiverUids == null || receiverUids.equals("0") || receiverUids.isEmpty()
						|| receiverUids.equals("") || receiverUids.equals("[]")) {
					String name = entity.getSendername();
					style.append(name);
					if (every != null) {
						if (every.getCreate_username().equals(name)) {
							style.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 0, style.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					holder.nickname_to.setText(style);

				} else {
					// Same scheme as the own side, but the sender appears by bracketed name, as in
					// "【ann】对【bo】". This branch never changes the nickname's visibility.
					String sendname = entity.getSendername();
					String sendnameStr = "【" + sendname + "】";
					style.append(sendnameStr + "对");
					String[] names = receiverNames.split(",");
					names = arraysort(names, sendname);
					if (names != null && names.length > 0) {
						int length = names.length;
						for (int i = 0; i < length; i++) {
							String receivname = names[i];
							String receivnameStr = "【" + receivname + "】";
							style.append(receivnameStr);
						}
						if (names.length == 1) {
							if (every != null) {
								if (every.getCreate_username().equals(sendname) && names[0].equals(sendname)) {
									// 包含创建人自己
									style.clear();
									style.append(sendname);
								}
							}
						}
					}
					if (every != null) {
						// 话题创建人在接收人之中
						if (Arrays.asList(names).contains(every.getCreate_username())) {
							// 包含了
							int start = style.toString().lastIndexOf("【" + every.getCreate_username() + "】");
							int end = start + ("【" + every.getCreate_username() + "】").length();
							// 创建人就是发送人自己
							if (every.getCreate_username().equals(sendname)) {
								style.clear();
								style.append(sendname);
								entity.setReceiverid("");

								start = style.toString().lastIndexOf(sendname);
								end = start + sendname.length();
							}
							style.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						} else {
							// 发送人是话题创建人
							if (every.getCreate_username().equals(sendname)) {
								style.clear();
								style.append(sendname);
								entity.setReceiverid("");
								int start = style.toString().lastIndexOf(sendname);
								int end = start + sendname.length();
								style.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), start, end,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
					holder.nickname_to.setText(style);
				}

				holder.nickname_to.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.showEveryMenu(v, entity);
						}
					}
				});

				if (every != null) {
					holder.nickname_to.setClickable(true);
				} else {
					holder.nickname_to.setClickable(false);
				}

				if (((ZZChatMsgRespon) entity).getIsQue() != null && ((ZZChatMsgRespon) entity).getIsQue().equals("1")) {
					// 是问题 显示标志
					holder.isque_to.setVisibility(View.VISIBLE);
				} else {
					// 不是问题 不显示标志
					holder.isque_to.setVisibility(View.GONE);
				}
				break;
			case CHATTYPE_SINGLECHAT:
				holder.nickname_to.setVisibility(View.INVISIBLE);
			case CHATTYPE_QUESTION:
			case CHATTYPE_PRIVATECHAT:

				// Incoming one-to-one rows prefer the nickname found for the friend and fall back
				// to the message's sender name.
				if (friendNickname != null && !friendNickname.isEmpty()) {
					holder.nickname_to.setText(friendNickname);
				} else {
					holder.nickname_to.setText(entity.getSendername());
				}
				holder.isque_to.setVisibility(View.INVISIBLE);
				break;

			}

			// A sender id whose first character is an ASCII letter gets the key "72". Other ids
			// use the message's head icon when it is non-empty. Example: id "a12" gives "72",
			// while id "123" with head icon "x.png" gives "x.png". An empty sender id makes
			// substring throw.
			Pattern p = Pattern.compile("[a-zA-Z]");
			Matcher m = p.matcher(entity.getSenderid().substring(0, 1));
			if (m.matches()) {
				// 发送人 id 以字母开头时用默认头像
				icon = "72";
			} else {
				if (entity.getHeadicon() != null && !entity.getHeadicon().equals(""))
					icon = entity.getHeadicon();
			}
			if (!icon.equals(holder.icon_to.getTag())) {
				AppContext.setHeadImage(holder.icon_to, icon, mContext);
				holder.icon_to.setTag(icon);
			}
			// Returning false leaves the long press unconsumed, so the tap listener below can
			// still fire when the finger lifts, and both showUserMenu and selectUser may run.
			holder.icon_to.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.showUserMenu(view, entity);
					}
					return false;
				}
			});
			holder.icon_to.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.selectUser(v, entity);
					}
				}
			});
		}
	}

	/**
	 * Chooses the text for the chat mode, asks FaceConversionUtil for an emoji id, and then fills
	 * the side that matches the sender. msgType "4" shows a link through MyTextViewEx.setUrlText,
	 * a non-zero emoji id shows the GIF view, and anything else shows the text. The date argument
	 * is the raw createdate, so "-100" controls the loading indicators here.
	 */
	private void fillData2TextHolder(TextViewHolder holder, final BaseZZChatMsg data, String date, final int position) {
		boolean isEmoji = false;
		String text = "";
		BaseMsgInfo msgInfo = data.getContent_mobile();
		switch (chattype) {
		case CHATTYPE_CHATROOM:
			// Chat room and private chat read the text field. When it is empty, an image source
			// becomes a face token built from its file name, so a source ending "/faces/b.gif"
			// gives "['b.gif']". When both are empty, the first question model's title is used,
			// and text stays "" if there is none.
			if (msgInfo != null && msgInfo.getText() != null && !msgInfo.getText().isEmpty()) {
				text = msgInfo.getText();
			} else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
                int index = msgInfo.getImg_src().lastIndexOf("/");
                // 取表情图片的文件名
                String faceSrc = msgInfo.getImg_src().substring(index + 1);
				text = "['" + faceSrc + "']";
			} else {
                ContentEveryInfo[] everyInfos = ((ZZChatMsgRespon) data).getQuestionmodellist();
                if (everyInfos != null && everyInfos.length > 0) {
                    ContentEveryInfo every = everyInfos[0];
                    if (every != null) {
                        text = every.getTitle();
                    }
                }
            }
			break;
		case CHATTYPE_SINGLECHAT:
		// Single and question chats read the info's content_mobile field instead of the text
		// field, and they have no question-title fallback.
		case CHATTYPE_QUESTION:
			if (msgInfo != null && msgInfo.getContent_mobile() != null
					&& !msgInfo.getContent_mobile().isEmpty()) {
				text = msgInfo.getContent_mobile();
			} else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
                int index = msgInfo.getImg_src().lastIndexOf("/");
                // 取表情图片的文件名
                String faceSrc = msgInfo.getImg_src().substring(index + 1);
                text = "['" + faceSrc + "']";
            }
			break;
		case CHATTYPE_PRIVATECHAT:
			if (msgInfo != null && msgInfo.getText() != null && !msgInfo.getText().isEmpty()) {
				text = msgInfo.getText();
			} else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
                int index = msgInfo.getImg_src().lastIndexOf("/");
                // 取表情图片的文件名
                String faceSrc = msgInfo.getImg_src().substring(index + 1);
                text = "['" + faceSrc + "']";
            } else {
                ContentEveryInfo[] everyInfos = ((ZZChatMsgRespon) data).getQuestionmodellist();
                if (everyInfos != null && everyInfos.length > 0) {
                    ContentEveryInfo every = everyInfos[0];
                    if (every != null) {
                        text = every.getTitle();
                    }
                }
            }
			break;
		}

		// The code treats an id of 0 as no match. The face tokens built above are what it receives
		// for messages that carry an image source.
		int emoji = FaceConversionUtil.getInstace().getEmojiId(mContext, text);
		if (emoji != 0) {
			isEmoji = true;
		}
		// 是自己
		if (data.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			// On the own side the date "-100" shows loading_right. A timed-out message gets the
			// failure image, and tapping it calls sendTimeout with the position; otherwise the
			// shared animation spins and any old tap listener is removed. Any other date hides it
			// with INVISIBLE, which keeps its space.
			if (date.equals("-100")) {
				if (data.getIsTimeout() == 1) {
					holder.loading_right.setBackgroundResource(R.drawable.send_fail);
					holder.loading_right.clearAnimation();
					holder.loading_right.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.sendTimeout(v, data, position);
							}
						}
					});
				} else {
					holder.loading_right.setBackgroundResource(R.drawable.loading1);
					holder.loading_right.startAnimation(animation);
					holder.loading_right.setOnClickListener(null);
				}
				holder.loading_right.setVisibility(View.VISIBLE);
			} else {
				holder.loading_right.clearAnimation();
				holder.loading_right.setVisibility(View.INVISIBLE);
			}
			if ("4".equals(data.getMsgType())) {
				holder.fromContent.setVisibility(View.VISIBLE);
				holder.emoji_from.setVisibility(View.GONE);
				String url = data.getContent_mobile().getUrl();
				String urlSrc = data.getContent_mobile().getUrl_src();
				holder.fromContent.setUrlText(url, urlSrc);
			} else if (isEmoji) {
				holder.fromContent.setVisibility(View.GONE);
				holder.emoji_from.setVisibility(View.VISIBLE);
				holder.emoji_from.setImageResource(emoji);
			} else {
				holder.fromContent.setVisibility(View.VISIBLE);
				holder.emoji_from.setVisibility(View.GONE);
				// Turns <br> into newlines and removes U+FFFC, the object replacement character,
				// before showing the text.
				text = text.replace("<br>", "\n").replace((char) 0xfffc + "", "");
				holder.fromContent.setText(text);
			}

			holder.fromContent.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (callback != null) {
						callback.clickLong(v, data);
					}
					return false;
				}
			});

		} else {
			// Incoming rows spin loading_left for "-100" dates. They always reset loading_right
			// and its listener, which a recycled own-side row may have set.
			if (date.equals("-100")) {
				holder.loading_left.setVisibility(View.VISIBLE);
				holder.loading_left.startAnimation(animation);
			} else {
				holder.loading_left.clearAnimation();
				holder.loading_left.setVisibility(View.INVISIBLE);
			}
			holder.loading_right.clearAnimation();
			holder.loading_right.setVisibility(View.INVISIBLE);
			holder.loading_right.setOnClickListener(null);
			if ("4".equals(data.getMsgType())) {
				holder.toContent.setVisibility(View.VISIBLE);
				holder.emoji_to.setVisibility(View.GONE);
				String url = data.getContent_mobile().getUrl();
				String urlSrc = data.getContent_mobile().getUrl_src();
				holder.toContent.setUrlText(url, urlSrc);
			} else if (isEmoji) {
				holder.toContent.setVisibility(View.GONE);
				holder.emoji_to.setVisibility(View.VISIBLE);
				holder.emoji_to.setImageResource(emoji);
			} else {
				holder.toContent.setVisibility(View.VISIBLE);
				holder.emoji_to.setVisibility(View.GONE);
				text = text.replace("<br>", "\n").replace((char) 0xfffc + "", "");
				holder.toContent.setText(text);
			}

			holder.toContent.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (callback != null) {
						callback.clickLong(v, data);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Shows the file name, size and a transfer state on the side of the sender. Own-side states: 2
	 * and 5 show the bar at getProgress(), 3 and 6 show "已发送" at 100, 7 shows a failure label at
	 * 0, 8 shows a waiting label, and the rest reset. Incoming states: 2 shows progress, 3 a
	 * downloaded label, 4 a failure label, 1 a waiting label.
	 */
	private void fillData2FileHolder(FileViewHolder holder, final BaseZZChatMsg data) {
		String sendId = data.getSenderid();
		final BaseMsgInfo msgInfo = data.getContent_mobile();
		if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) { // 是自己

			String from_fileNmae = msgInfo.getFile();
			String from_fileIcon = msgInfo.getFile_ico();
			String from_fileLength = msgInfo.getFile_length();

			holder.file_text_from.setText(from_fileNmae);
			holder.file_size_from.setText(from_fileLength);
			final int fileStatus = data.getFileStatus();

			switch (fileStatus) {
			case 2:
				holder.progress_from.setVisibility(View.VISIBLE);
				holder.file_msg_from.setText("已发送");
				holder.progress_from.setProgress(data.getProgress());
				break;

			case 6:
				holder.progress_from.setVisibility(View.INVISIBLE);
				holder.file_msg_from.setText("已发送");
				holder.progress_from.setProgress(100);
				break;
			case 3:
				holder.progress_from.setVisibility(View.INVISIBLE);
				holder.file_msg_from.setText("已发送");
				holder.progress_from.setProgress(100);
				break;
			case 5:
				holder.progress_from.setVisibility(View.VISIBLE);
				holder.file_msg_from.setText("");
				holder.progress_from.setProgress(data.getProgress());
				break;

			case 7:
				holder.progress_from.setVisibility(View.INVISIBLE);
				holder.file_msg_from.setText("发送失败");
				holder.progress_from.setProgress(0);
				break;
			case 8:
				holder.progress_from.setVisibility(View.VISIBLE);
				holder.file_msg_from.setText("等待发送");
				holder.progress_from.setProgress(0);
				break;
			default:
				holder.progress_from.setVisibility(View.INVISIBLE);
				holder.file_msg_from.setText("");
				holder.progress_from.setProgress(0);

			}
			// Icon path example: file_ico "pdf" gives "assets/fileicon/pdf.png". The tag check
			// skips loading an icon the recycled view already shows.
			String uri = "assets/fileicon/" + from_fileIcon + ".png";
			if (!uri.equals(holder.file_icon_from.getTag())) {
				bitmapUtils.display(holder.file_icon_from, uri, new ChatAdapterUtil.CustomBitmapLoadCallBack());
				holder.file_icon_from.setTag(uri);
			}

			// Taps pass the message to callback.onClick except in states 5, 8, 2 and 1. fileStatus
			// is captured at bind time, so a later status change only applies after the row is
			// bound again.
			holder.file_from.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						if (fileStatus != 5
								&& fileStatus != 8
								&& fileStatus != 2
								&& fileStatus != 1) {
							callback.onClick(data);
						}
					}
				}
			});

			holder.file_from.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (callback != null) {
						callback.clickLong(v, data);
					}
					return false;
				}
			});

		} else {
			String to_fileNmae = msgInfo.getFile();
			String to_fileIcon = msgInfo.getFile_ico();
			String to_fileLength = msgInfo.getFile_length();
			holder.file_text.setText(to_fileNmae);
			holder.file_size.setText(to_fileLength);
			final int fileStatus = data.getFileStatus();
			if (fileStatus == 2) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.file_msg.setText("");
				holder.progress.setProgress(data.getProgress());
			} else if (fileStatus == 3) {
				holder.progress.setVisibility(View.INVISIBLE);
				holder.file_msg.setText("已下载");
				holder.progress.setProgress(100);
			} else if (fileStatus == 4) {
				holder.progress.setVisibility(View.INVISIBLE);
				holder.file_msg.setText("下载失败");
				holder.progress.setProgress(0);
			} else if (fileStatus == 1) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.file_msg.setText("等待下载");
				holder.progress.setProgress(0);
			} else {
				holder.progress.setVisibility(View.INVISIBLE);
				holder.file_msg.setText("");
				holder.progress.setProgress(0);
			}
			String uri = "assets/fileicon/" + to_fileIcon + ".png";

			if (!uri.equals(holder.fileicon_to.getTag())) {
				bitmapUtils.display(holder.fileicon_to, uri, new ChatAdapterUtil.CustomBitmapLoadCallBack());
				holder.fileicon_to.setTag(uri);
			}

			// Incoming taps are ignored only in states 2 and 1.
			holder.file_to.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						if (fileStatus != 2
								&& fileStatus != 1) {
							callback.onClick(data);
						}
					}
				}
			});

			holder.file_to.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (callback != null) {
						callback.clickLong(v, data);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Fills the same blog fields on either side. content_blog must not be null, because replace is
	 * called on it. Tapping opens the article URL in ChatAdapterUtil's dialog, and a long press
	 * goes to clickLong.
	 */
	private void fillData2BlogHodler(BlogHolder holder, final BaseZZChatMsg data) {
		final BaseMsgInfo msgInfo = data.getContent_mobile();
		if (data.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			holder.title_from.setText("标题：" + msgInfo.getContentname_blog());
			holder.username_from.setText(msgInfo.getUsername());
			holder.category_from.setText(msgInfo.getCategoryname_blog());
			holder.tagname_from.setText(msgInfo.getTagname());
			holder.content_from.setText(msgInfo.getContent_blog().replace("<br />", "\n"));
			holder.classname_from.setText("来自：建筑博客 - " + msgInfo.getBlogname());
			holder.blog_from.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ChatAdapterUtil.showOpenUrlDia(mContext, msgInfo.getArticleurl(), msgInfo.getContentname_blog());
				}
			});

			holder.blog_from.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return false;
				}
			});

		} else {
			holder.title_to.setText("标题：" + msgInfo.getContentname_blog());
			holder.username_to.setText(msgInfo.getUsername());
			holder.category_to.setText(msgInfo.getCategoryname_blog());
			holder.tagname_to.setText(msgInfo.getTagname());
			holder.content_to.setText(msgInfo.getContent_blog().replace("<br />", "\n"));
			holder.classname_to.setText("来自：建筑博客 - " + msgInfo.getBlogname());
			holder.blog_to.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ChatAdapterUtil.showOpenUrlDia(mContext, msgInfo.getArticleurl(), msgInfo.getContentname_blog());
				}
			});

			holder.blog_to.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Formats the message HTML once. The htmlFormatter output goes to the dialog, and
	 * htmlFilter2TextView of it is the preview text. Long presses here return true, so they
	 * consume the event and no tap follows them.
	 */
	private void fillData2ZZMSGHolder(ZZMSGHolder holder, final BaseZZChatMsg data) {
		final BaseMsgInfo msgInfo = data.getContent_mobile();
		final String webcontent = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_zzmessage());
		final String msgstr = ChatAdapterUtil.htmlFilter2TextView(webcontent);
		if (data.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			holder.classname_from.setText("来自：聊天资源 - " + msgInfo.getChatroomname_zzmessage());
			holder.content_from.setText(msgstr);
			holder.zzmsg_from.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatAdapterUtil.showWebcontentDia(mContext, webcontent,
							"聊天资源 - " + msgInfo.getChatroomname_zzmessage());
				}
			});

			holder.zzmsg_from.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return true;
				}
			});

		} else {
			holder.classname_to.setText("来自：聊天资源 - " + msgInfo.getChatroomname_zzmessage());
			holder.content_to.setText(msgstr);
			holder.zzmsg_to.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ChatAdapterUtil.showWebcontentDia(mContext, webcontent,
							"聊天资源 - " + msgInfo.getChatroomname_zzmessage());
				}
			});

			holder.zzmsg_to.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return true;
				}
			});
		}
	}

	/**
	 * Content containing "<div>" is treated as HTML: it is formatted for the dialog and filtered
	 * for the preview. Other content is shown raw, and a tap calls ChatAdapterUtil.go2Topic()
	 * instead of opening a dialog. getChaptercontent_topic must not be null, because contains is
	 * called on it.
	 */
	private void fillData2TopicHolder(TopicHolder holder, final BaseZZChatMsg data) {
		final BaseMsgInfo msgInfo = data.getContent_mobile();
		String webcontent = "";
		boolean isHtmlContent = false;
		if (msgInfo.getChaptercontent_topic().contains("<div>")) {
			isHtmlContent = true;
			webcontent = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_topic());
		}
		final String htmlstr = webcontent;
		final String msgstr = ChatAdapterUtil.htmlFilter2TextView(webcontent);

		if (data.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			holder.title_from.setText(msgInfo.getResourcename_topic());
			holder.score_from.setText(msgInfo.getRewardscore_topic());
			holder.createname_from.setText(msgInfo.getCreatename_topic());
			holder.createdate_from.setText(msgInfo.getCreatedate_topic());
			holder.classname_from.setText("来自话题：" + msgInfo.getResourcename_topic());
			if (isHtmlContent) {
				holder.content_from.setText(msgstr);
				holder.topic_from.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChatAdapterUtil.showWebcontentDia(mContext, htmlstr,
								msgInfo.getResourcename_topic());
					}
				});
			} else {
				holder.content_from.setText(msgInfo.getChaptercontent_topic());
				holder.topic_from.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChatAdapterUtil.go2Topic();
					}
				});
			}

			holder.topic_from.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return false;
				}
			});

		} else {
			holder.title_to.setText(msgInfo.getResourcename_topic());
			holder.score_to.setText(msgInfo.getRewardscore_topic());
			holder.createname_to.setText(msgInfo.getCreatename_topic());
			holder.createdate_to.setText(msgInfo.getCreatedate_topic());
			holder.classname_to.setText("来自话题：" + msgInfo.getResourcename_topic());
			if (isHtmlContent) {
				holder.content_to.setText(msgstr);
				holder.topic_to.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChatAdapterUtil.showWebcontentDia(mContext, htmlstr,
								msgInfo.getResourcename_topic());
					}
				});
			} else {
				holder.content_to.setText(msgInfo.getChaptercontent_topic());
				holder.topic_to.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChatAdapterUtil.go2Topic();
					}
				});
			}

			holder.topic_to.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return false;
				}
			});
		}
	}

	/**
	 * The preview comes from content_quote, while the dialog shows the formatted
	 * chaptercontent_quote, so the two can differ.
	 */
	private void fillData2QuoteHolder(QuoteHolder holder, final BaseZZChatMsg data) {
		final BaseMsgInfo msgInfo = data.getContent_mobile();
		final String webcontent = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_quote());
		final String msgStr = ChatAdapterUtil.htmlFilter2TextView(msgInfo.getContent_quote());

		if (data.getSenderid().equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			holder.title_from.setText(msgInfo.getTitle_quote());
			holder.content_from.setText(msgStr);
			holder.quote_from.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ChatAdapterUtil.showWebcontentDia(mContext, webcontent, msgInfo.getTitle_quote());
				}
			});

			holder.quote_from.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return false;
				}
			});

		} else {
			holder.title_to.setText(msgInfo.getTitle_quote());
			holder.content_to.setText(msgStr);
			holder.quote_to.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatAdapterUtil.showWebcontentDia(mContext, webcontent, msgInfo.getTitle_quote());
				}
			});

			holder.quote_to.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (callback != null) {
						callback.clickLong(view, data);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Moves the first element equal to sendname to index 0 by swapping it with the old first
	 * element. The array is changed in place and returned. Example: ["a","b","s"] with "s" gives
	 * ["s","b","a"], so the order of the other names is not kept. With no match the array is
	 * unchanged.
	 */
	private String[] arraysort(String[] names, String sendname) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(sendname)) {
				String temp = names[0];
				names[0] = names[i];
				names[i] = temp;
				break;
			}
		}
		return names;
	}

	/**
	 * @param list
	 *            the list to set
	 */
	public void setList(List list) {
		this.list = list;
	}

	/**
	 * Same effect as assigning the public callback field.
	 */
	public void setCallbackFrom(CallBack callback) {
		this.callback = callback;
	}

	/**
	 * Returns false for an empty path and otherwise whether the file exists. path must not be
	 * null, because equals is called on it.
	 */
	public boolean checkFileExists(String path) {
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
	 * Base of every row holder. Only the time header is shared, and each subclass constructor
	 * assigns it from its own layout id.
	 */
	@SuppressWarnings("unused")
	static abstract class Holder extends RecyclerView.ViewHolder {
		TextView time;

		Holder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Both sides live in one inflated layout; fillCommonDataToMsgViewHolder shows one container
	 * and hides the other.
	 */
	static class TextViewHolder extends MsgViewHolder {

		MyTextViewEx fromContent;// 你的内容
		MyTextViewEx toContent;// 对方内容
		ImageView loading_right;
		ImageView loading_left;

		GifImageView emoji_to;
		GifImageView emoji_from;

		TextViewHolder(View itemView) {
			super(itemView);
			container_from = (ViewGroup) itemView.findViewById(R.id.container_from);
			container_to = (ViewGroup) itemView.findViewById(R.id.chart_to_container);
			fromContent = (MyTextViewEx) itemView.findViewById(R.id.content_from);
			toContent = (MyTextViewEx) itemView.findViewById(R.id.content_to);
			time = (TextView) itemView.findViewById(R.id.chat_time);
			loading_right = (ImageView) itemView.findViewById(R.id.loading_right);
			loading_left = (ImageView) itemView.findViewById(R.id.loading_left);
			nickname_to = (TextView) itemView.findViewById(R.id.nickname_to);
			nickname_from = (TextView) itemView.findViewById(R.id.nickname_from);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.icon_from);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.icon_to);
			isque_from = (ImageView) itemView.findViewById(R.id.isque_from);
			isque_to = (ImageView) itemView.findViewById(R.id.isque_to);
			emoji_from = (GifImageView) itemView.findViewById(R.id.emoji_from);
			emoji_to = (GifImageView) itemView.findViewById(R.id.emoji_to);
		}
	}

	/**
	 * Holds both image sides and one progress text, which only the own-side upload states change.
	 */
	static class ImageViewHolder extends MsgViewHolder {

		TextView progress;

		ImageView fromContent;// 你的内容
		ImageView toContent;// 对方内容
		ImageView loadingRight;
		ImageView loadingLeft;

		ImageViewHolder(View itemView) {
			super(itemView);
			progress = (TextView) itemView.findViewById(R.id.upload_progress);
			container_from = (ViewGroup) itemView.findViewById(R.id.chart_from_container_image);
			container_to = (ViewGroup) itemView.findViewById(R.id.chart_to_container_image);
			fromContent = (ImageView) itemView.findViewById(R.id.chat_from_image);
			toContent = (ImageView) itemView.findViewById(R.id.chat_to_image);
			time = (TextView) itemView.findViewById(R.id.chat_time_image);
			loadingRight = (ImageView) itemView.findViewById(R.id.loading_right_image);
			loadingLeft = (ImageView) itemView.findViewById(R.id.loading_left_image);
			nickname_to = (TextView) itemView.findViewById(R.id.nick_name_image);
			nickname_from = (TextView) itemView.findViewById(R.id.nick_name_from_image);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.chat_from_icon_image);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.chat_to_icon_image);
			isque_to = (ImageView) itemView.findViewById(R.id.to_is_que_image);
			isque_from = (ImageView) itemView.findViewById(R.id.from_is_que_image);
		}
	}

	/**
	 * Unsuffixed fields belong to the incoming side and _from fields to the own side.
	 */
	static class FileViewHolder extends MsgViewHolder {

		RelativeLayout file_to;
		ImageView fileicon_to;
		TextView file_text, file_size, file_msg;
		ProgressBar progress;

		RelativeLayout file_from;
		ImageView file_icon_from;
		TextView file_text_from, file_size_from, file_msg_from;
		ProgressBar progress_from;

		FileViewHolder(View itemView) {
			super(itemView);
			container_from = (ViewGroup) itemView.findViewById(R.id.chart_from_container_image);
			container_to = (ViewGroup) itemView.findViewById(R.id.chart_to_container_image);
			time = (TextView) itemView.findViewById(R.id.chat_time_image);
			nickname_to = (TextView) itemView.findViewById(R.id.nick_name_image);
			nickname_from = (TextView) itemView.findViewById(R.id.nick_name_from_image);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.chat_from_icon_image);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.chat_to_icon_image);
			file_to = (RelativeLayout) itemView.findViewById(R.id.file_to);
			fileicon_to = (ImageView) itemView.findViewById(R.id.file_icon);
			file_text = (TextView) itemView.findViewById(R.id.file_text);
			file_size = (TextView) itemView.findViewById(R.id.file_size);
			file_msg = (TextView) itemView.findViewById(R.id.file_msg);
			progress = (ProgressBar) itemView.findViewById(R.id.progress);

			file_from = (RelativeLayout) itemView.findViewById(R.id.file_from);
			file_icon_from = (ImageView) itemView.findViewById(R.id.file_icon_from);
			file_text_from = (TextView) itemView.findViewById(R.id.file_text_from);
			file_size_from = (TextView) itemView.findViewById(R.id.file_size_from);
			file_msg_from = (TextView) itemView.findViewById(R.id.file_msg_from);
			progress_from = (ProgressBar) itemView.findViewById(R.id.progress_from);
			isque_to = (ImageView) itemView.findViewById(R.id.to_is_que_file);
			isque_from = (ImageView) itemView.findViewById(R.id.from_is_que_file);
		}
	}

	/**
	 * Unsuffixed fields and the _to labels belong to the incoming side, and _from fields to the
	 * own side. The share binder toggles their visibility for each style.
	 */
	static class ShareViewHolder extends MsgViewHolder {

		RelativeLayout share_from;
		RelativeLayout share_to;
		ProgressBar progress;
		ImageView thumbnail;
		TextView title;
		LinearLayout ll_1_to;
		LinearLayout ll_2_to;
		LinearLayout ll_3_to;
		TextView text_1;
		WebView wv_chapter;
		TextView text_2, text_3, text_4, description_to, description_text_to, className;

		ImageView thumbnail_from;
		TextView title_from;
		LinearLayout ll_1_from;
		LinearLayout ll_2_from;
		LinearLayout ll_3_from;
		TextView text_1_from, text_2_from, text_3_from, text_4_from, description_from, description_text_from,
				className_from;

		WebView wv_chapter_from;
		TextView text_1_title_from;
		TextView text_1_title;
		TextView content_from, content_to;

		ShareViewHolder(View itemView) {
			super(itemView);
			container_from = (ViewGroup) itemView.findViewById(R.id.chart_from_container_image);
			container_to = (ViewGroup) itemView.findViewById(R.id.chart_to_container_image);
			share_from = (RelativeLayout) itemView.findViewById(R.id.share_from);
			share_to = (RelativeLayout) itemView.findViewById(R.id.share_to);
			time = (TextView) itemView.findViewById(R.id.chat_time_image);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.chat_from_icon_image);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.chat_to_icon_image);
			nickname_from = (TextView) itemView.findViewById(R.id.nick_name_from_image);
			nickname_to = (TextView) itemView.findViewById(R.id.nick_name_image);
			progress = (ProgressBar) itemView.findViewById(R.id.progress);
			thumbnail = (ImageView) itemView.findViewById(R.id.share_icon_to);
			title = (TextView) itemView.findViewById(R.id.share_title_to);
			ll_1_to = (LinearLayout) itemView.findViewById(R.id.ll_1_to);
			ll_2_to = (LinearLayout) itemView.findViewById(R.id.ll_2_to);
			ll_3_to = (LinearLayout) itemView.findViewById(R.id.ll_3_to);
			ll_3_to = (LinearLayout) itemView.findViewById(R.id.ll_3_to);
			text_1 = (TextView) itemView.findViewById(R.id.share_text_1_to);
			wv_chapter = (WebView) itemView.findViewById(R.id.wv_chapter);
			text_2 = (TextView) itemView.findViewById(R.id.share_text_2_to);
			text_3 = (TextView) itemView.findViewById(R.id.share_text_3_to);
			text_4 = (TextView) itemView.findViewById(R.id.share_text_4_to);
			description_to = (TextView) itemView.findViewById(R.id.share_description);
			description_text_to = (TextView) itemView.findViewById(R.id.share_description_text);
			className = (TextView) itemView.findViewById(R.id.share_classname);
			isque_to = (ImageView) itemView.findViewById(R.id.to_is_que_share);

			thumbnail_from = (ImageView) itemView.findViewById(R.id.share_icon_from);
			title_from = (TextView) itemView.findViewById(R.id.share_title_from);
			ll_1_from = (LinearLayout) itemView.findViewById(R.id.ll_1_from);
			ll_2_from = (LinearLayout) itemView.findViewById(R.id.ll_2_from);
			ll_3_from = (LinearLayout) itemView.findViewById(R.id.ll_3_from);
			text_1_from = (TextView) itemView.findViewById(R.id.share_text_1_from);
			text_2_from = (TextView) itemView.findViewById(R.id.share_text_2_from);
			text_3_from = (TextView) itemView.findViewById(R.id.share_text_3_from);
			text_4_from = (TextView) itemView.findViewById(R.id.share_text_4_from);
			description_from = (TextView) itemView.findViewById(R.id.share_description_from);
			description_text_from = (TextView) itemView.findViewById(R.id.share_description_text_from);
			className_from = (TextView) itemView.findViewById(R.id.share_classname_from);
			wv_chapter_from = (WebView) itemView.findViewById(R.id.wv_chapter_from);
			isque_from = (ImageView) itemView.findViewById(R.id.from_is_que_share);

			text_1_title_from = (TextView) itemView.findViewById(R.id.share_text_1_title_from);
			text_1_title = (TextView) itemView.findViewById(R.id.share_text_1_title_to);
			content_from = (TextView) itemView.findViewById(R.id.content_share_from);
			content_to = (TextView) itemView.findViewById(R.id.content_share_to);
		}
	}

	/**
	 * Holds the preview text and source line for each side; a long press on either container is
	 * consumed.
	 */
	static class ZZMSGHolder extends MsgViewHolder {

		LinearLayout zzmsg_from;
		TextView classname_from, content_from;

		LinearLayout zzmsg_to;
		TextView classname_to, content_to;

		ZZMSGHolder(View itemView) {
			super(itemView);
			time = (TextView) itemView.findViewById(R.id.chat_time);
			container_from = (ViewGroup) itemView.findViewById(R.id.container_from);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.icon_from);
			zzmsg_from = (LinearLayout) itemView.findViewById(R.id.zzmsg_from);
			classname_from = (TextView) itemView.findViewById(R.id.zzmsg_classname_from);
			nickname_from = (TextView) itemView.findViewById(R.id.nickname_from);
			content_from = (TextView) itemView.findViewById(R.id.zzmsg_content_from);
			isque_from = (ImageView) itemView.findViewById(R.id.isque_from);

			container_to = (ViewGroup) itemView.findViewById(R.id.container_to);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.icon_to);
			zzmsg_to = (LinearLayout) itemView.findViewById(R.id.zzmsg_to);
			classname_to = (TextView) itemView.findViewById(R.id.zzmsg_classname_to);
			nickname_to = (TextView) itemView.findViewById(R.id.nickname_to);
			content_to = (TextView) itemView.findViewById(R.id.zzmsg_content_to);
			isque_to = (ImageView) itemView.findViewById(R.id.isque_to);
		}
	}

	/**
	 * Holds title, author, category, tag, text and source line for each side of a blog card.
	 */
	static class BlogHolder extends MsgViewHolder {

		LinearLayout blog_from;
		TextView title_from, category_from, username_from, tagname_from, content_from,

		classname_from;

		LinearLayout blog_to;
		TextView title_to, category_to, username_to, tagname_to, content_to,

		classname_to;

		BlogHolder(View itemView) {
			super(itemView);
			time = (TextView) itemView.findViewById(R.id.chat_time);
			container_from = (ViewGroup) itemView.findViewById(R.id.container_from);
			blog_from = (LinearLayout) itemView.findViewById(R.id.blog_from);
			title_from = (TextView) itemView.findViewById(R.id.blog_title_from);
			category_from = (TextView) itemView.findViewById(R.id.blog_category_from);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.icon_from);
			nickname_from = (TextView) itemView.findViewById(R.id.nickname_from);
			username_from = (TextView) itemView.findViewById(R.id.blog_username_from);
			tagname_from = (TextView) itemView.findViewById(R.id.blog_tagname_from);
			content_from = (TextView) itemView.findViewById(R.id.blog_content_from);
			classname_from = (TextView) itemView.findViewById(R.id.blog_classname_from);

			container_to = (ViewGroup) itemView.findViewById(R.id.chat_to_container);
			blog_to = (LinearLayout) itemView.findViewById(R.id.blog_to);
			title_to = (TextView) itemView.findViewById(R.id.blog_title_to);
			category_to = (TextView) itemView.findViewById(R.id.blog_category_to);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.icon_to);
			nickname_to = (TextView) itemView.findViewById(R.id.nick_name_to);
			username_to = (TextView) itemView.findViewById(R.id.blog_username_to);
			tagname_to = (TextView) itemView.findViewById(R.id.blog_tagname_to);
			content_to = (TextView) itemView.findViewById(R.id.blog_content_to);

			classname_to = (TextView) itemView.findViewById(R.id.blog_classname_to);

			isque_from = (ImageView) itemView.findViewById(R.id.blog_isque_from);
			isque_to = (ImageView) itemView.findViewById(R.id.blog_isque_to);
		}
	}

	/**
	 * Holds the title, creator, date, score, preview text and source line for each side of a topic
	 * card.
	 */
	static class TopicHolder extends MsgViewHolder {
		LinearLayout topic_from;
		TextView classname_from;

		TextView title_from;
		TextView createname_from;
		TextView createdate_from;
		TextView score_from;

		WebView webcontent_from;
		TextView content_from;

		LinearLayout topic_to;
		TextView classname_to;

		TextView title_to;
		TextView createname_to;
		TextView createdate_to;
		TextView score_to;

		WebView webcontent_to;
		TextView content_to;

		TopicHolder(View itemView) {
			super(itemView);
			time = (TextView) itemView.findViewById(R.id.chat_time);
			container_from = (ViewGroup) itemView.findViewById(R.id.container_from);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.icon_from);
			topic_from = (LinearLayout) itemView.findViewById(R.id.topic_from);
			classname_from = (TextView) itemView.findViewById(R.id.classname_from);
			nickname_from = (TextView) itemView.findViewById(R.id.nickname_from);
			content_from = (TextView) itemView.findViewById(R.id.topic_content_from);
			isque_from = (ImageView) itemView.findViewById(R.id.isque_from);

			title_from = (TextView) itemView.findViewById(R.id.topic_title_from);
			createname_from = (TextView) itemView.findViewById(R.id.topic_createname_from);
			createdate_from = (TextView) itemView.findViewById(R.id.topic_createdate_from);
			score_from = (TextView) itemView.findViewById(R.id.topic_score_from);

			webcontent_from = (WebView) itemView.findViewById(R.id.topic_webcontent_from);

			container_to = (ViewGroup) itemView.findViewById(R.id.container_to);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.icon_to);
			topic_to = (LinearLayout) itemView.findViewById(R.id.topic_to);
			classname_to = (TextView) itemView.findViewById(R.id.classname_to);
			nickname_to = (TextView) itemView.findViewById(R.id.nickname_to);
			content_to = (TextView) itemView.findViewById(R.id.topic_content_to);
			isque_to = (ImageView) itemView.findViewById(R.id.isque_to);

			title_to = (TextView) itemView.findViewById(R.id.topic_title_to);
			createname_to = (TextView) itemView.findViewById(R.id.topic_createname_to);
			createdate_to = (TextView) itemView.findViewById(R.id.topic_createdate_to);
			score_to = (TextView) itemView.findViewById(R.id.topic_score_to);

			webcontent_to = (WebView) itemView.findViewById(R.id.topic_webcontent_to);

		}
	}

	/**
	 * Fields read by fillCommonDataToMsgViewHolder: one container, avatar, nickname and question
	 * marker for each side. Every subclass constructor assigns all of them, since the binder
	 * writes to them without null checks.
	 */
	static abstract class MsgViewHolder extends Holder {

		ViewGroup container_from;
		CustomShapeImageView icon_from;
		TextView nickname_from;

		ViewGroup container_to;
		CustomShapeImageView icon_to;
		TextView nickname_to;
		ImageView isque_from;
		ImageView isque_to;

		MsgViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * System rows have no side views, so the instanceof check in onBindViewHolder skips the sender
	 * step for them.
	 */
	static class SystemViewHolder extends Holder {
		TextView user;

		SystemViewHolder(View itemView) {
			super(itemView);
			time = (TextView) itemView.findViewById(R.id.time);
			user = (TextView) itemView.findViewById(R.id.user);
		}
	}

	/**
	 * Holds the title and preview text for each side of a quote card.
	 */
	static class QuoteHolder extends MsgViewHolder {

		LinearLayout quote_from;
		TextView title_from;
		TextView content_from;

		LinearLayout quote_to;
		TextView title_to;
		TextView content_to;

		QuoteHolder(View itemView) {
			super(itemView);
			time = (TextView) itemView.findViewById(R.id.chat_time);
			container_from = (ViewGroup) itemView.findViewById(R.id.container_from);
			icon_from = (CustomShapeImageView) itemView.findViewById(R.id.icon_from);
			quote_from = (LinearLayout) itemView.findViewById(R.id.quote_from);
			nickname_from = (TextView) itemView.findViewById(R.id.nickname_from);
			content_from = (TextView) itemView.findViewById(R.id.quote_content_from);
			isque_from = (ImageView) itemView.findViewById(R.id.isque_from);
			title_from = (TextView) itemView.findViewById(R.id.quote_title_from);

			container_to = (ViewGroup) itemView.findViewById(R.id.container_to);
			icon_to = (CustomShapeImageView) itemView.findViewById(R.id.icon_to);
			quote_to = (LinearLayout) itemView.findViewById(R.id.quote_to);
			nickname_to = (TextView) itemView.findViewById(R.id.nickname_to);
			content_to = (TextView) itemView.findViewById(R.id.quote_content_to);
			isque_to = (ImageView) itemView.findViewById(R.id.isque_to);
			title_to = (TextView) itemView.findViewById(R.id.quote_title_to);

		}
	}

	/**
	 * Events the adapter forwards to its owner. Each call is made only when the callback is set.
	 */
	public interface CallBack {
		/**
		 * Called for a tap on a failed image indicator or a file card in an allowed state.
		 */
		void onClick(BaseZZChatMsg data);

		/**
		 * Called for long presses on content views; the long press is left unconsumed except on
		 * chat resource cards.
		 */
		void clickLong(View view, BaseZZChatMsg data);

		/**
		 * Called when the failure image of a timed-out own text message is tapped, with the row
		 * position captured at bind time.
		 */
		void sendTimeout(View view, BaseZZChatMsg data, int position);

		/**
		 * Called for a tap on an incoming avatar.
		 */
		void selectUser(View view, BaseZZChatMsg data);

		/**
		 * Called for a long press on an incoming avatar; a tap may follow it.
		 */
		void showUserMenu(View view, BaseZZChatMsg data);

		/**
		 * Called for a tap on a chat room nickname, which responds only when the message has a
		 * topic model.
		 */
		void showEveryMenu(View view, BaseZZChatMsg data);

		/**
		 * Called for a tap on an image, with the address last loaded into that view.
		 */
		void showImage(View view, BaseZZChatMsg data, String imgPath);

		void touchWebview(View view, MotionEvent event);
	}
}
