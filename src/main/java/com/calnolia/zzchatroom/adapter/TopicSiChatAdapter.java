/*
 * Binds a list of chat messages to a ListView, drawing each row as a text, image or file bubble on
 * either the logged-in user's side or the other party's side. getItemViewType maps each message's
 * msgType to one of three row layouts. getView inflates or recycles that layout through a matching
 * holder, then fills in the time, avatar, content and send or transfer status. Rows whose sender
 * ID equals the logged-in user's ID use the "from" views, and all other rows use the "to" views.
 * Taps and long presses on bubbles and status icons go to the CallBack set through
 * setCallbackFrom, while avatar taps open FriendDetailActivity through ImageViewListen.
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
import com.calnolia.zzchatroom.bean.ZZChatMessageBan;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.faceview.MyTextViewEx;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.MyDateUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicSiChatAdapter extends BaseAdapter {
    /**
     * Bottom layer of the fade-in TransitionDrawable built in fadeInDisplay. This one static
     * instance is shared by every transition.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
            android.R.color.transparent);
    /**
     * View type codes returned by getItemViewType. They must stay within 0..2, because
     * getViewTypeCount reports 3 and ListView keeps one recycle pool per type value.
     */
    final int TYPE_TEXT = 0;
    final int TYPE_IMAGE = 1;

    final int TYPE_FILE = 2;
    /**
     * Held by reference, so getCount, getItem and getView read the caller's list directly. Edits
     * to that list appear only after the owner calls notifyDataSetChanged.
     */
    private List<ZZChatMsgRespon> list;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Public so callers can reach the same loader this adapter uses for image bubbles and file
     * icons. It is configured once in the constructor.
     */
    public BitmapUtils bitmapUtils;
    /**
     * Loaded once and started on every pending-send spinner, so all spinners share this single
     * Animation instance.
     */
    private Animation animation;

    /**
     * The defaults set here apply to every display call in getView: a loading placeholder while a
     * bitmap is fetched, an error image when a load fails, and RGB_565 decoding, which stores two
     * bytes per pixel and no alpha channel.
     */
    public TopicSiChatAdapter(Context context, List<ZZChatMsgRespon> list) {
        this.list = list;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
        bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Maps the msgType string to a row layout: "1" gives TYPE_TEXT, "2" gives TYPE_FILE, "7" gives
     * TYPE_IMAGE, and any other number falls back to TYPE_TEXT. A null msgType starts as 1, so it
     * also renders as text. A non-numeric string, such as "7 " with a trailing space, makes
     * Integer.parseInt throw NumberFormatException out of this method.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;
        int msgType = 1;
        String type = list.get(position).getMsgType();
        if (type != null) {
            msgType = Integer.parseInt(type);
        }
        if (msgType == 1) {
            result = TYPE_TEXT;
        } else if (msgType == 2) {
            result = TYPE_FILE;
        } else if (msgType == 7) {
            result = TYPE_IMAGE;

        }
        return result;
    }

    /**
     * Must equal the number of distinct values getItemViewType can return: TYPE_TEXT, TYPE_IMAGE
     * and TYPE_FILE.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The position doubles as the item ID, so IDs shift whenever messages are inserted or removed
     * ahead of a row.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Works in three phases: for a new view it inflates the layout and wires a holder, for a
     * recycled view it reads the holder from the tag, and in both cases it then binds the message.
     * The tag casts rely on ListView passing back only views created for the same view type.
     * Because views are reused, branches reset visibility, animations, listeners and text that an
     * earlier message may have set.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Only the holder that matches the view type is assigned. The other two stay null for this
        // call and are never touched by its branch.
        TextViewHolder holder = null;
        ImageViewHolder holder2 = null;
        FileViewHolder holder3 = null;
        final ZZChatMsgRespon entity = list.get(position);

        // New rows are inflated without a parent. Nickname views are hidden once at creation, and
        // nothing else in this adapter makes them visible again.
        if (convertView == null) {
            switch (type) {
                case TYPE_TEXT:
                    convertView = mInflater.inflate(R.layout.chat_lv_item, null);
                    holder = new TextViewHolder();
                    holder.fromContainer = (ViewGroup) convertView.findViewById(R.id.chart_from_container);
                    holder.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container);
                    holder.fromContent = (MyTextViewEx) convertView.findViewById(R.id.chat_from_content);
                    holder.toContent = (MyTextViewEx) convertView.findViewById(R.id.chat_to_content);
                    holder.time = (TextView) convertView.findViewById(R.id.chat_time);
                    holder.loading_right = (ImageView) convertView.findViewById(R.id.loading_right);
                    holder.loading_left = (ImageView) convertView.findViewById(R.id.loading_left);
                    holder.nick_name = (TextView) convertView.findViewById(R.id.nick_name);
                    holder.nick_name.setVisibility(View.GONE);
                    holder.nick_name_from = (TextView) convertView.findViewById(R.id.nick_name_from);
                    holder.nick_name_from.setVisibility(View.GONE);
                    holder.fromIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_from_icon);
                    holder.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon);
                    convertView.setTag(holder);
                    break;
                // Image rows add an upload progress label next to the two image bubbles and their
                // spinners.
                case TYPE_IMAGE:
                    convertView = mInflater.inflate(R.layout.chat_lv_image_item, null);
                    holder2 = new ImageViewHolder();
                    holder2.progress = (TextView) convertView.findViewById(R.id.upload_progress);
                    holder2.fromContainer = (ViewGroup) convertView.findViewById(R.id.chart_from_container_image);
                    holder2.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
                    holder2.fromContent = (ImageView) convertView.findViewById(R.id.chat_from_image);
                    holder2.toContent = (ImageView) convertView.findViewById(R.id.chat_to_image);
                    holder2.time = (TextView) convertView.findViewById(R.id.chat_time_image);
                    holder2.loadingRight = (ImageView) convertView.findViewById(R.id.loading_right_image);
                    holder2.loadingLeft = (ImageView) convertView.findViewById(R.id.loading_left_image);
                    holder2.nick_name_to = (TextView) convertView.findViewById(R.id.nick_name_image);
                    holder2.nick_name_to.setVisibility(View.GONE);
                    holder2.nick_name_from = (TextView) convertView.findViewById(R.id.nick_name_from_image);
                    holder2.nick_name_from.setVisibility(View.GONE);
                    holder2.fromIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_from_icon_image);
                    holder2.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);
                    convertView.setTag(holder2);
                    break;
                // File rows reuse the image layout's IDs for containers, time, nicknames and
                // avatars. As a result, ImageViewListen handles their avatar taps under the
                // image-icon cases.
                case TYPE_FILE:
                    convertView = mInflater.inflate(R.layout.chat_lv_file_item, null);
                    holder3 = new FileViewHolder();
                    holder3.fromContainer = (ViewGroup) convertView.findViewById(R.id.chart_from_container_image);
                    holder3.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container_image);
                    holder3.time = (TextView) convertView.findViewById(R.id.chat_time_image);
                    holder3.nick_name_to = (TextView) convertView.findViewById(R.id.nick_name_image);
                    holder3.nick_name_to.setVisibility(View.GONE);
                    holder3.nick_name_from = (TextView) convertView.findViewById(R.id.nick_name_from_image);
                    holder3.nick_name_from.setVisibility(View.GONE);
                    holder3.fromIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_from_icon_image);
                    holder3.toIcon = (CustomShapeImageView) convertView.findViewById(R.id.chat_to_icon_image);

                    //隐藏FROM 实现TO
                    holder3.file_to = (RelativeLayout) convertView.findViewById(R.id.file_to);
                    holder3.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
                    holder3.file_text = (TextView) convertView.findViewById(R.id.file_text);
                    holder3.file_size = (TextView) convertView.findViewById(R.id.file_size);
                    holder3.file_msg = (TextView) convertView.findViewById(R.id.file_msg);
                    holder3.progress = (ProgressBar) convertView.findViewById(R.id.progress);

                    //隐藏TO 实现FROM
                    holder3.file_from = (RelativeLayout) convertView.findViewById(R.id.file_from);
                    holder3.file_icon_from = (ImageView) convertView.findViewById(R.id.file_icon_from);
                    holder3.file_text_from = (TextView) convertView.findViewById(R.id.file_text_from);
                    holder3.file_size_from = (TextView) convertView.findViewById(R.id.file_size_from);
                    holder3.file_msg_from = (TextView) convertView.findViewById(R.id.file_msg_from);
                    holder3.progress_from = (ProgressBar) convertView.findViewById(R.id.progress_from);
                    convertView.setTag(holder3);
                    break;
            }
        } else {
            // Recycled path: the holder stored with setTag at creation is reused, which skips
            // every findViewById lookup.
            switch (type) {
                case TYPE_TEXT:
                    holder = (TextViewHolder) convertView.getTag();
                    break;
                case TYPE_IMAGE:
                    holder2 = (ImageViewHolder) convertView.getTag();
                    break;
                case TYPE_FILE:
                    holder3 = (FileViewHolder) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case TYPE_TEXT:
                // Content is resolved in this order: non-empty text; otherwise the last path
                // segment of img_src wrapped as ['name']; otherwise an empty string. For example,
                // img_src "face/smile.gif" yields "['smile.gif']", which insertGif then receives
                // like ordinary text.
                String content = "";

                ZZChatMessageBan msgInfo = entity.getContent_mobile();
                if (msgInfo != null && msgInfo.getText() != null && !msgInfo.getText().isEmpty()) {
                    content = msgInfo.getText();
                } else if (msgInfo != null && msgInfo.getImg_src() != null && !msgInfo.getImg_src().isEmpty()) {
                    //gif图片
                    int index = msgInfo.getImg_src().lastIndexOf("/");
                    // lastIndexOf returns -1 when there is no slash, so index + 1 is 0 and the
                    // whole img_src is kept.
                    String faceSrc = msgInfo.getImg_src().substring(index + 1);
                    content = "['" + faceSrc + "']";
                }
                // A createdate of "-100" is treated as a marker. For such a message the shown time
                // comes from getDateEN, unless isTimeout is 1, in which case the marker string
                // itself is passed to getDateTimeByStr.
                String date = entity.getCreatedate();

                String time;
                //接收收发双方时间
                if (!date.equals("-100")) {
                    time = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
                } else {
                    if (entity.getIsTimeout() == 1) {
                        time = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
                    } else {
                        time = StringUtil.friendlyTime(MyDateUtil.getDateEN());
                    }
                }
                // Timed-out messages always start with the time row hidden. Otherwise the row
                // starts visible, and the neighbour check below may still hide it.
                if (entity.getIsTimeout() == 1) {
                    holder.time.setVisibility(View.GONE);
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                }
                //设置是否显示时间
                ZZChatMsgRespon timeCompare = null;
                // At position 0 this asks for index -1. List.get throws IndexOutOfBoundsException
                // for that, the catch swallows it and timeCompare stays null, so the first row
                // keeps its time.
                try {
                    timeCompare = list.get(position - 1);
                } catch (IndexOutOfBoundsException e) {

                }
                // The time row is hidden when the previous message renders the same friendly time
                // string, or when the previous message carries the "-100" marker and is not timed
                // out. For example, if two consecutive rows both produce the same text, only the
                // earlier row shows it.
                if (timeCompare != null && timeCompare.getCreatedate() != null) {
                    String upData = timeCompare.getCreatedate();
                    if (!upData.equals("-100")) {
                        String upTime = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(upData));
                        if (upTime.equals(time)) {
                            holder.time.setVisibility(View.GONE);
                        }
                    } else {
                        if (timeCompare.getIsTimeout() != 1) {
                            holder.time.setVisibility(View.GONE);
                        }
                    }
                }

                // The side is chosen by comparing the sender ID with the logged-in user's
                // permanent ID. The sender ID must be non-null for equals to be called on it.
                String sendId = entity.getSenderId();
                String receId = entity.getReceiverid();
                String sendName = entity.getReceiverName();
                if (sendId.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                    holder.fromContainer.setVisibility(View.VISIBLE);
                    holder.toContainer.setVisibility(View.GONE);
                    // On the own side the "-100" marker drives the status icon. A timed-out
                    // message shows the failure image, and tapping it calls sendTimeout with this
                    // row's position. Otherwise the spinner runs, and the click listener is
                    // cleared so a recycled view cannot fire an earlier row's handler. Any other
                    // date stops the animation and hides the icon while keeping its space.
                    if (date.equals("-100")) {
                        if (entity.getIsTimeout() == 1) {
                            holder.loading_right.setBackgroundResource(R.drawable.send_fail);
                            holder.loading_right.clearAnimation();
                            holder.loading_right.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (callback != null) {
                                        callback.sendTimeout(v, entity, position);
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
                    // insertGif receives the resolved content, including the ['name'] form built
                    // for face images.
                    holder.fromContent.insertGif(content);
                    holder.time.setText(time);
                    // Own avatar: the default "72" is passed to setHeadImage for tourists, when
                    // the own profile or its head icon is missing, and for the name
                    // "h_noavatar2.gif" compared case-insensitively. Any other head icon is used
                    // as given.
                    String icon = "72";
                    /*游客模式头像统一*/
                    if (AppContext.isTourist) {
                        icon = "72";
                    } else {
                        if (AppContext.own != null && AppContext.own.getHead_icon() != null) {
                            String headicon = AppContext.own.getHead_icon();
                            if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
                                icon = "72";
                            } else {
                                icon = headicon;
                            }
                        } else {
                            icon = "72";
                        }
                    }
                    // The icon value is kept in the view tag, so a recycled row calls setHeadImage
                    // only when the value differs from the one it already shows.
                    if (!icon.equals(holder.fromIcon.getTag())) {
                        AppContext.setHeadImage(holder.fromIcon, icon, mContext);
                        holder.fromIcon.setTag(icon);
                    }
                    // A new listener is created on every bind. It captures this row's position and
                    // tests its sender ID at bind time.
                    OnClickListener listen = new ImageViewListen(position);
                    holder.fromIcon.setOnClickListener(listen);
                    // Long presses go to clickLong and return false, so the event is reported as
                    // not consumed.
                    holder.fromContent.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (callback != null) {
                                callback.clickLong(v, entity);
                            }
                            return false;
                        }
                    });
                } else {
                    // Other side: the left spinner runs while the date is the "-100" marker and is
                    // hidden otherwise. Unlike the own side, it has no failure state and no click
                    // handler.
                    holder.fromContainer.setVisibility(View.GONE);
                    holder.toContainer.setVisibility(View.VISIBLE);
                    if (date.equals("-100")) {
                        holder.loading_left.setVisibility(View.VISIBLE);
                        holder.loading_left.startAnimation(animation);
                    } else {
                        holder.loading_left.clearAnimation();
                        holder.loading_left.setVisibility(View.INVISIBLE);
                    }
                    holder.toContent.insertGif(content);
                    holder.time.setText(time);
                    // Sender IDs whose first character is an ASCII letter always get the default
                    // "72" avatar. Other senders use their own head icon when it is non-null and
                    // non-empty. substring(0, 1) requires a non-empty sender ID, or it throws
                    // StringIndexOutOfBoundsException.
                    String icon = "72";
                    Pattern p = Pattern.compile("[a-zA-Z]");
                    Matcher m = p.matcher(entity.getSenderId().substring(0, 1));
                    if (m.matches()) {
                        icon = "72";
                    } else {
                        if (entity.getHeadicon() != null && !entity.getHeadicon().equals("")) {

                            icon = entity.getHeadicon();
                        }
                    }
                    // Same tag check as the own side: setHeadImage runs only when the icon value
                    // differs from the one this recycled view last received.
                    if (!icon.equals(holder.toIcon.getTag())) {
                        AppContext.setHeadImage(holder.toIcon, icon, mContext);
                        holder.toIcon.setTag(icon);
                    }
                    OnClickListener listen = new ImageViewListen(position);
                    holder.toIcon.setOnClickListener(listen);
                    holder.toContent.setOnLongClickListener(new OnLongClickListener() {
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
            case TYPE_IMAGE:
                // Image rows repeat the text rows' time rules: the "-100" marker, the timeout flag
                // and hiding the time when it matches the previous row's.
                date = entity.getCreatedate();

                String time1;
                //接收收发双方时间
                if (!date.equals("-100")) {
                    time1 = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
                } else {
                    if (entity.getIsTimeout() == 1) {
                        time1 = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
                    } else {
                        time1 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
                    }
                }
                if (entity.getIsTimeout() == 1) {
                    holder2.time.setVisibility(View.GONE);
                } else {
                    holder2.time.setVisibility(View.VISIBLE);
                }
                //设置是否显示时间
                ZZChatMsgRespon timeCompare1 = null;
                try {
                    timeCompare1 = list.get(position - 1);
                } catch (IndexOutOfBoundsException e) {

                }
                if (timeCompare1 != null && timeCompare1.getCreatedate() != null) {
                    String upData = timeCompare1.getCreatedate();
                    if (!upData.equals("-100")) {
                        String upTime = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(upData));
                        if (upTime.equals(time1)) {
                            holder2.time.setVisibility(View.GONE);
                        }
                    } else {
                        if (timeCompare1.getIsTimeout() != 1) {
                            holder2.time.setVisibility(View.GONE);
                        }
                    }
                }

                String sendId1 = entity.getSenderId();
                // Reassigned here because its declaration in the text case shares the whole switch
                // block's scope.
                msgInfo = entity.getContent_mobile();
                if (sendId1.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                    holder2.fromContainer.setVisibility(View.VISIBLE);
                    holder2.toContainer.setVisibility(View.GONE);
                    holder2.time.setText(time1);
                    String icon = "72";
                    /**游客模式头像统一**/
                    if (AppContext.isTourist) {
                        icon = "72";
                    } else {
                        /**账户模式设置本人自定义头像**/
                        if (AppContext.own != null && AppContext.own.getHead_icon() != null) {
                            String headicon = AppContext.own.getHead_icon();
                            if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
                                icon = "72";
                            } else {
                                icon = headicon;
                            }
                        } else {
                            icon = "72";
                        }
                    }
                    // Avatar loading uses the same tag check, so scrolling back to a row does not
                    // reload an unchanged icon.
                    if (!icon.equals(holder2.fromIcon.getTag())) {
                        AppContext.setHeadImage(holder2.fromIcon, icon, mContext);
                        holder2.fromIcon.setTag(icon);
                    }
                    OnClickListener listen = new ImageViewListen(position);
                    holder2.fromIcon.setOnClickListener(listen);
                    // Own-side upload status from getFileStatus: 5 runs the spinner and shows the
                    // progress as a percent (getProgress 40 gives "40%"); 6 hides the spinner and
                    // label; 7 shows a tappable failure icon that calls onClick; 8 hides the
                    // spinner and shows the waiting-to-send label; any other value clears
                    // everything.
                    final int fileStatus = entity.getFileStatus();
                    if (fileStatus == 5) {
                        holder2.loadingRight.setVisibility(View.VISIBLE);
                        holder2.loadingRight.setBackgroundResource(R.drawable.loading1);
                        holder2.loadingRight.startAnimation(animation);
                        holder2.loadingRight.setOnClickListener(null);
                        String text = entity.getProgress() + "%";
                        holder2.progress.setText(text);
                    } else if (fileStatus == 6) {
                        holder2.loadingRight.clearAnimation();
                        holder2.loadingRight.setVisibility(View.GONE);
                        holder2.progress.setText("");
                    } else if (fileStatus == 7) {
                        holder2.loadingRight.setVisibility(View.VISIBLE);
                        holder2.loadingRight.setBackgroundResource(R.drawable.send_fail);
                        holder2.loadingRight.clearAnimation();
                        holder2.progress.setText("");
                        holder2.loadingRight.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (callback != null) {
                                    callback.onClick(entity);
                                }
                            }
                        });
                    } else if (fileStatus == 8) {
                        holder2.loadingRight.setVisibility(View.GONE);
                        holder2.loadingRight.setBackgroundResource(R.drawable.loading1);
                        holder2.loadingRight.clearAnimation();
                        holder2.loadingRight.setOnClickListener(null);
                        holder2.progress.setText("等待发送");
                    } else {
                        holder2.loadingRight.setVisibility(View.GONE);
                        holder2.loadingRight.setBackgroundResource(R.drawable.loading1);
                        holder2.loadingRight.clearAnimation();
                        holder2.loadingRight.setOnClickListener(null);
                        holder2.progress.setText("");
                    }
                    String imgSrc = msgInfo.getImg_src();

                    // The thumbnail is used when present, and the full image otherwise. A source
                    // starting with "file" is taken as relative to UploadFile.GET_URL, and "&amp;"
                    // is decoded to "&". Anything else is passed to BitmapUtils unchanged.
                    String imgThumbsrc = msgInfo.getImg_thumbsrc();
                    if (imgThumbsrc != null && !imgThumbsrc.isEmpty()) {
                        if (imgThumbsrc.startsWith("file")) {
                            String thumbsrcAddress = UploadFile.GET_URL + imgThumbsrc;
                            // Each replace call turns every "&amp;" into "&" in one pass. The
                            // second call also decodes "&amp;amp;", which the first call leaves as
                            // "&amp;".
                            thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
                            // Display runs only when the resolved address differs from the view's
                            // tag, so rebinding the same message does not restart the load or its
                            // fade.
                            if (!thumbsrcAddress.equals(holder2.fromContent.getTag())) {
                                bitmapUtils.display(holder2.fromContent, thumbsrcAddress, new CustomBitmapLoadCallBack());
                                holder2.fromContent.setTag(thumbsrcAddress);
                            }
                        } else {
                            if (!imgThumbsrc.equals(holder2.fromContent.getTag())) {
                                bitmapUtils.display(holder2.fromContent, imgThumbsrc, new CustomBitmapLoadCallBack());
                                holder2.fromContent.setTag(imgThumbsrc);
                            }
                        }
                    } else {
                        if (imgSrc != null && !imgSrc.isEmpty()) {
                            if (imgSrc.startsWith("file")) {
                                String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
                                thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
                                if (!thumbsrcAddress.equals(holder2.fromContent.getTag())) {
                                    bitmapUtils.display(holder2.fromContent, thumbsrcAddress, new CustomBitmapLoadCallBack());
                                    holder2.fromContent.setTag(thumbsrcAddress);
                                }
                            } else {
                                if (!imgSrc.equals(holder2.fromContent.getTag())) {
                                    bitmapUtils.display(holder2.fromContent, imgSrc, new CustomBitmapLoadCallBack());
                                    holder2.fromContent.setTag(imgSrc);
                                }
                            }
                        }
                    }

                    // imgPath is read back from the tag after the display step. showImage
                    // therefore receives the address this view was last given, after the prefix
                    // and decoding, rather than the raw img_src.
                    final String imgPath = (String) holder2.fromContent.getTag();
                    holder2.fromContent.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.showImage(v, entity, imgPath);
                            }
                        }
                    });
                    // Long presses on the image go to clickLong and return false, as for text
                    // bubbles.
                    holder2.fromContent.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (callback != null) {
                                callback.clickLong(v, entity);
                            }
                            return false;
                        }
                    });
                } else {
                    // Other-side image rows resolve the thumbnail or full image with the same
                    // rules as the own side but bind into toContent, and they show no upload
                    // status.
                    holder2.fromContainer.setVisibility(View.GONE);
                    holder2.toContainer.setVisibility(View.VISIBLE);
                    holder2.time.setText(time1);

                    String icon = "72";
                    Pattern p = Pattern.compile("[a-zA-Z]");
                    Matcher m = p.matcher(entity.getSenderId().substring(0, 1));
                    if (m.matches()) {
                        icon = "72";
                    } else {
                        if (entity.getHeadicon() != null && !entity.getHeadicon().equals("")) {

                            icon = entity.getHeadicon();
                        }
                    }

                    // Same tag check as the own side: the avatar is reloaded only when the chosen
                    // value changes.
                    if (!icon.equals(holder2.toIcon.getTag())) {
                        AppContext.setHeadImage(holder2.toIcon, icon, mContext);
                        holder2.toIcon.setTag(icon);
                    }
                    OnClickListener listen = new ImageViewListen(position);
                    holder2.toIcon.setOnClickListener(listen);
                    String imgSrc = msgInfo.getImg_src();
                    String imgThumbsrc = msgInfo.getImg_thumbsrc();
                    if (imgThumbsrc != null && !imgThumbsrc.isEmpty()) {
                        if (imgThumbsrc.startsWith("file")) {
                            String thumbsrcAddress = UploadFile.GET_URL + imgThumbsrc;
                            thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
                            if (!thumbsrcAddress.equals(holder2.toContent.getTag())) {
                                bitmapUtils.display(holder2.toContent, thumbsrcAddress, new CustomBitmapLoadCallBack());
                                holder2.toContent.setTag(thumbsrcAddress);
                            }
                        } else {
                            if (!imgThumbsrc.equals(holder2.toContent.getTag())) {
                                bitmapUtils.display(holder2.toContent, imgThumbsrc, new CustomBitmapLoadCallBack());
                                holder2.toContent.setTag(imgThumbsrc);
                            }
                        }
                    } else {
                        if (imgSrc != null && !imgSrc.isEmpty()) {
                            if (imgSrc.startsWith("file")) {
                                String thumbsrcAddress = UploadFile.GET_URL + imgSrc;
                                thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
                                if (!thumbsrcAddress.equals(holder2.toContent.getTag())) {
                                    bitmapUtils.display(holder2.toContent, thumbsrcAddress, new CustomBitmapLoadCallBack());
                                    holder2.toContent.setTag(thumbsrcAddress);
                                }
                            } else {
                                if (!imgSrc.equals(holder2.toContent.getTag())) {
                                    bitmapUtils.display(holder2.toContent, imgSrc, new CustomBitmapLoadCallBack());
                                    holder2.toContent.setTag(imgSrc);
                                }
                            }
                        }
                    }
                    // As on the own side, the address for showImage comes from the tag that the
                    // display step left on toContent.
                    final String imgPath = (String) holder2.toContent.getTag();
                    holder2.toContent.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.showImage(v, entity, imgPath);
                            }
                        }
                    });
                    holder2.toContent.setOnLongClickListener(new OnLongClickListener() {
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
            case TYPE_FILE:
                // File rows reuse the same time and neighbour-hiding rules, here with time2 and
                // timeCompare2.
                date = entity.getCreatedate();

                String time2;
                //接收收发双方时间
                if (!date.equals("-100")) {
                    time2 = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
                } else {
                    if (entity.getIsTimeout() == 1) {
                        time2 = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(date));
                    } else {
                        time2 = StringUtil.friendlyTime(MyDateUtil.getDateEN());
                    }
                }
                if (entity.getIsTimeout() == 1) {
                    holder3.time.setVisibility(View.GONE);
                } else {
                    holder3.time.setVisibility(View.VISIBLE);
                }
                //设置是否显示时间
                ZZChatMsgRespon timeCompare2 = null;
                try {
                    timeCompare2 = list.get(position - 1);
                } catch (IndexOutOfBoundsException e) {

                }
                if (timeCompare2 != null && timeCompare2.getCreatedate() != null) {
                    String upData = timeCompare2.getCreatedate();
                    if (!upData.equals("-100")) {
                        String upTime = StringUtil.friendlyTime(MyDateUtil.getDateTimeByStr(upData));
                        if (upTime.equals(time2)) {
                            holder3.time.setVisibility(View.GONE);
                        }
                    } else {
                        if (timeCompare2.getIsTimeout() != 1) {
                            holder3.time.setVisibility(View.GONE);
                        }
                    }
                }

                String sendId2 = entity.getSenderId();
                String receId2 = entity.getReceiverid();
                msgInfo = entity.getContent_mobile();
                // Own file messages fill the file_from group. Messages from the other party fill
                // the file_to group in the else branch.
                if (sendId2.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
                    holder3.fromContainer.setVisibility(View.VISIBLE);
                    holder3.toContainer.setVisibility(View.GONE);
                    holder3.time.setText(time2);
                    String icon = "72";
                    /**游客模式头像统一**/
                    if (AppContext.isTourist) {
                        icon = "72";
                    } else {
                        /**账户模式设置本人自定义头像**/
                        if (AppContext.own != null && AppContext.own.getHead_icon() != null) {
                            String headicon = AppContext.own.getHead_icon();
                            if (headicon.equalsIgnoreCase("h_noavatar2.gif")) {
                                icon = "72";
                            } else {
                                icon = headicon;
                            }
                        } else {
                            icon = "72";
                        }
                    }
                    if (!icon.equals(holder3.fromIcon.getTag())) {
                        AppContext.setHeadImage(holder3.fromIcon, icon, mContext);
                        holder3.fromIcon.setTag(icon);
                    }
                    OnClickListener listen = new ImageViewListen(position);
                    holder3.fromIcon.setOnClickListener(listen);

                    // The file name and length strings come straight from the message content and
                    // are shown as given; no size formatting happens here.
                    String from_fileNmae = msgInfo.getFile();
                    String from_fileIcon = msgInfo.getFile_ico();
                    String from_fileLength = msgInfo.getFile_length();
                    holder3.file_text_from.setText(from_fileNmae);
                    holder3.file_size_from.setText(from_fileLength);
                    // Own-side upload states: 5 shows the bar at getProgress; 6 hides it at 100
                    // with the sent label; 7 hides it at 0 with the send-failed label; 8 shows an
                    // empty bar with the waiting-to-send label; any other value hides it at 0 with
                    // no label.
                    final int fileStatus = entity.getFileStatus();
                    if (fileStatus == 5) {
                        holder3.progress_from.setVisibility(View.VISIBLE);
                        holder3.file_msg_from.setText("");
                        holder3.progress_from.setProgress(entity.getProgress());
                    } else if (fileStatus == 6) {
                        holder3.progress_from.setVisibility(View.INVISIBLE);
                        holder3.file_msg_from.setText("已发送");
                        holder3.progress_from.setProgress(100);
                    } else if (fileStatus == 7) {
                        holder3.progress_from.setVisibility(View.INVISIBLE);
                        holder3.file_msg_from.setText("发送失败");
                        holder3.progress_from.setProgress(0);

                    } else if (fileStatus == 8) {
                        holder3.progress_from.setVisibility(View.VISIBLE);
                        holder3.file_msg_from.setText("等待发送");
                        holder3.progress_from.setProgress(0);

                    } else {
                        holder3.progress_from.setVisibility(View.INVISIBLE);
                        holder3.file_msg_from.setText("");
                        holder3.progress_from.setProgress(0);
                    }

                    // The icon path is built from file_ico, for example "doc" gives
                    // "assets/fileicon/doc.png". It loads through BitmapUtils with the same tag
                    // check, so an unchanged icon is not fetched again.
                    String uri = "assets/fileicon/" + from_fileIcon + ".png";
                    if (!uri.equals(holder3.file_icon_from.getTag())) {
                        bitmapUtils.display(holder3.file_icon_from, uri, new CustomBitmapLoadCallBack());
                        holder3.file_icon_from.setTag(uri);
                    }

                    // fileStatus is captured at bind time, so a tap sees the status from the most
                    // recent getView call. Taps reach onClick only when that status is neither 5
                    // nor 8, the two states that show the progress bar.
                    holder3.file_from.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null && fileStatus != 5
                                    && fileStatus != 8) {
                                callback.onClick(entity);
                            }
                        }
                    });

                    // Long presses on the file card go to clickLong and return false, as for the
                    // other bubbles.
                    holder3.file_from.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (callback != null) {
                                callback.clickLong(v, entity);
                            }
                            return false;
                        }
                    });
                } else {
                    // Other-party file rows use the same avatar rule as the other bubbles: the
                    // default for letter-first sender IDs, and the head icon otherwise when
                    // present.
                    holder3.fromContainer.setVisibility(View.GONE);
                    holder3.toContainer.setVisibility(View.VISIBLE);
                    holder3.time.setText(time2);

                    String icon = "72";
                    Pattern p = Pattern.compile("[a-zA-Z]");
                    Matcher m = p.matcher(entity.getSenderId().substring(0, 1));
                    if (m.matches()) {
                        icon = "72";
                    } else {
                        if (entity.getHeadicon() != null && !entity.getHeadicon().equals("")) {
                            icon = entity.getHeadicon();
                        }
                    }
                    if (!icon.equals(holder3.toIcon.getTag())) {
                        AppContext.setHeadImage(holder3.toIcon, icon, mContext);
                        holder3.toIcon.setTag(icon);
                    }
                    OnClickListener listen = new ImageViewListen(position);
                    holder3.toIcon.setOnClickListener(listen);

                    String to_fileNmae = msgInfo.getFile();
                    String to_fileIcon = msgInfo.getFile_ico();
                    String to_fileLength = msgInfo.getFile_length();

                    holder3.file_text.setText(to_fileNmae);
                    holder3.file_size.setText(to_fileLength);
                    // Other-side download states: 2 shows the bar at getProgress; 3 hides it at
                    // 100 with the downloaded label; 4 hides it at 0 with the download-failed
                    // label; 1 shows an empty bar with the waiting-to-download label; any other
                    // value hides it at 0 with no label.
                    final int fileStatus = entity.getFileStatus();
                    if (fileStatus == 2) {
                        holder3.progress.setVisibility(View.VISIBLE);
                        holder3.file_msg.setText("");
                        holder3.progress.setProgress(entity.getProgress());
                    } else if (fileStatus == 3) {
                        holder3.progress.setVisibility(View.INVISIBLE);
                        holder3.file_msg.setText("已下载");
                        holder3.progress.setProgress(100);
                    } else if (fileStatus == 4) {
                        holder3.progress.setVisibility(View.INVISIBLE);
                        holder3.file_msg.setText("下载失败");
                        holder3.progress.setProgress(0);

                    } else if (fileStatus == 1) {
                        holder3.progress.setVisibility(View.VISIBLE);
                        holder3.file_msg.setText("等待下载");
                        holder3.progress.setProgress(0);

                    } else {
                        holder3.progress.setVisibility(View.INVISIBLE);
                        holder3.file_msg.setText("");
                        holder3.progress.setProgress(0);
                    }

                    // Built the same way as the own-side icon path, and cached in the file_icon
                    // tag.
                    String uri = "assets/fileicon/" + to_fileIcon + ".png";
                    if (!uri.equals(holder3.file_icon.getTag())) {
                        bitmapUtils.display(holder3.file_icon, uri, new CustomBitmapLoadCallBack());
                        holder3.file_icon.setTag(uri);
                    }
                    // Taps pass to onClick only when the captured status is neither 2 nor 1, the
                    // two states that show the progress bar.
                    holder3.file_to.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null && fileStatus != 2
                                    && fileStatus != 1) {
                                callback.onClick(entity);
                            }
                        }
                    });

                    holder3.file_to.setOnLongClickListener(new OnLongClickListener() {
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
        }

        return convertView;
    }

    /**
     * Replaces the image with a two-layer TransitionDrawable and cross-fades from the shared
     * transparent layer to the loaded bitmap over 500 ms.
     */
    private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                TRANSPARENT_DRAWABLE,
                new BitmapDrawable(imageView.getResources(), bitmap)
        });
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(500);
    }

    /**
     * Views of a text row, looked up once when the row is inflated and kept in the row's tag.
     */
    static class TextViewHolder {
        MyTextViewEx fromContent;
        MyTextViewEx toContent;

        ViewGroup fromContainer;
        ViewGroup toContainer;
        TextView nick_name_from;
        TextView nick_name;
        TextView time;
        CustomShapeImageView fromIcon;
        CustomShapeImageView toIcon;
        ImageView loading_left;
        ImageView loading_right;
        String sendId;
        String date;
        String content;
        String senderName;

    }

    /**
     * Sends each completed BitmapUtils load to fadeInDisplay, so image bubbles and file icons
     * appear with a 500 ms fade.
     */
    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
            fadeInDisplay(container, bitmap);
        }

        /**
         * Progress callbacks have no effect on the view.
         */
        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,
                              long total, long current) {
        }

    }

    /**
     * 图片存储实体
     */
    public static class ImageViewHolder {
        public ImageView fromContent;
        public ImageView toContent;
        public ViewGroup fromContainer;
        public ViewGroup toContainer;
        public TextView nick_name_from;
        public TextView nick_name_to;
        public TextView time;
        public ImageView loadingRight;
        public ImageView loadingLeft;
        public CustomShapeImageView fromIcon;
        public CustomShapeImageView toIcon;
        /**
         * Shows the upload percent or the waiting-to-send label for own-side image rows, and is
         * blanked in the other states.
         */
        public TextView progress;

    }

    /**
     * Holds both halves of a file row: the file_to group binds messages from the other party, and
     * the file_from group binds the user's own messages.
     */
    public static class FileViewHolder {
        public ViewGroup fromContainer;
        public ViewGroup toContainer;
        public TextView nick_name_from;
        public TextView nick_name_to;
        public TextView time;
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

    /**
     * Avatar click handler created on every bind. The matcher is built in the constructor from the
     * sender ID at that moment, while the intent extras are read from the list at tap time, at the
     * same position.
     */
    class ImageViewListen implements OnClickListener {
        Pattern p = Pattern.compile("[a-zA-Z]");
        // 发送者ID以字母开头时不打开好友详情
        final Matcher m;
        private int position;

        public ImageViewListen(int position) {
            this.position = position;
            // Only the first character is tested: "a123" matches, so no detail screen opens, while
            // "123" does not match.
            m = p.matcher(list.get(position).getSenderId().substring(0, 1));
        }

        @Override
        public void onClick(View v) {

            // The view ID selects the case, and all four cases act the same: for a sender ID that
            // does not start with an ASCII letter, they open FriendDetailActivity with the row's
            // sender name and ID. On own-side rows the sender is the logged-in user, so tapping
            // the own avatar passes that user's details. Any other view ID does nothing.
            switch (v.getId()) {
                case R.id.chat_to_icon_image:
                    if (!m.matches()) {
                        Intent intentImgTo = new Intent(mContext, FriendDetailActivity.class);
                        intentImgTo.putExtra("friendname", list.get(position).getSenderName());
                        intentImgTo.putExtra("friendId", list.get(position).getSenderId());
                        mContext.startActivity(intentImgTo);
                    }
                    break;
                case R.id.chat_from_icon_image:
                    if (!m.matches()) {
                        Intent intentImgFrom = new Intent(mContext, FriendDetailActivity.class);
                        intentImgFrom.putExtra("friendname", list.get(position).getSenderName());
                        intentImgFrom.putExtra("friendId", list.get(position).getSenderId());
                        mContext.startActivity(intentImgFrom);
                    }
                    break;
                case R.id.chat_to_icon:
                    if (!m.matches()) {
                        Intent intentTo = new Intent(mContext, FriendDetailActivity.class);
                        intentTo.putExtra("friendname", list.get(position).getSenderName());
                        intentTo.putExtra("friendId", list.get(position).getSenderId());
                        mContext.startActivity(intentTo);
                    }
                    break;
                case R.id.chat_from_icon:
                    if (!m.matches()) {
                        Intent intentFrom = new Intent(mContext, FriendDetailActivity.class);
                        intentFrom.putExtra("friendname", list.get(position).getSenderName());
                        intentFrom.putExtra("friendId", list.get(position).getSenderId());
                        mContext.startActivity(intentFrom);
                    }
                    break;
            }
        }
    }

    /**
     * Together with isEnabled returning false for every position, whole rows cannot be selected or
     * clicked. Interaction happens only through the child listeners set in getView.
     */
    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * 消息列表点击回调接口
     */
    public interface CallBack {
        /**
         * Called for taps on the own-side image failure icon, and for taps on file rows whose
         * transfer is not showing the progress bar.
         */
        public void onClick(ZZChatMsgRespon entity);

        /**
         * Receives the tapped image view, its message and the address last displayed in that view.
         */
        public void showImage(View v, ZZChatMsgRespon entity, String imgPath);

        /**
         * Called from long presses on text, image and file bubbles. The adapter returns false
         * after calling it.
         */
        public void clickLong(View v, ZZChatMsgRespon entity);

        public void showUserMenu(View v, ZZChatMsgRespon entity);

        /**
         * Called from the failure icon of an own timed-out text message with the "-100" date,
         * together with that row's position at bind time.
         */
        public void sendTimeout(View v, ZZChatMsgRespon entity, int position);
    }

    /**
     * Null until setCallbackFrom is called. Every use checks for null, so rows still render
     * without it and simply ignore taps.
     */
    public CallBack callback;

    public void setCallbackFrom(CallBack callback) {
        // Replaces any earlier callback. Rows pick up the new one on their next tap, because the
        // listeners read this field when the tap happens.
        this.callback = callback;
    }
}
