/*
 * Feeds a list view with shared chat messages, giving each row one of six layouts based on the
 * message's numeric type string. getItemViewType turns that string into a view type. On first use
 * for each view type, getView inflates the layout and stores a matching holder in the view's tag;
 * reused rows read the holder back from the tag. getView then fills the row from the message's
 * BaseMsgInfo. Share rows branch again, on tagstyle for resource shares or on store type for store
 * shares, and set the visibility of every shared widget because a reused row keeps its previous
 * state. In edit mode, each row's delete button passes that row's message to the callback set
 * through setCallbackFrom.
 */
package com.calnolia.zzchatroom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.BaseMsgInfo;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.ChatAdapterUtil;
import com.calnolia.zzchatroom.util.StringUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.List;

public class TopicEveryShareListAdapter extends BaseAdapter {
	
	/**
	 * Comes from BitmapHelp and is configured once in the constructor. Share rows use it to load
	 * thumbnails asynchronously, with the loading and failure placeholders set there.
	 */
	private BitmapUtils bitmapUtils;
	
	/**
	 * View type ids must stay within 0 to getViewTypeCount() - 1 (here 0 to 5), because the list
	 * view uses them as indexes into its pools of reusable views.
	 */
	private static final int TYPE_TEXT = 0;
    private static final int TYPE_SHARE = 1;
    private static final int TYPE_BLOG = 2;
    private static final int TYPE_ZZMSG = 3;
    private static final int TYPE_QUOTE = 4;
    private static final int TYPE_TOPIC = 5;
	
	/**
	 * Only LISTTYPE_EDIT changes what getView does: it shows and wires the delete button. With any
	 * other value the delete button's visibility is left as the layout or an earlier bind set it.
	 */
	public static final int LISTTYPE_NORMAL = 1, LISTTYPE_EDIT = 2;
  
    private Context mContext;
  
    /**
     * Holds the caller's list object itself, so changes the caller makes to it are seen by later
     * getCount and getView calls.
     */
    private List<BaseZZChatMsg> list;
  
    private LayoutInflater mInflater;
  
    /**
     * May stay null. The delete click checks it at click time, so a callback set after the rows
     * are bound still receives deletes.
     */
    public EveryShareCallBack callback;
    
    private int listtype;
  
    /**
     * The list is untyped, but each entry is read as a BaseZZChatMsg in getItemViewType and
     * getView, so entries of any other type fail at that point.
     */
    public TopicEveryShareListAdapter(Context context, List list, int listtype) {
        mContext = context;
        this.list = list;
        this.listtype = listtype;
        mInflater = LayoutInflater.from(context);
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		// RGB_565 stores two bytes per pixel instead of four and has no alpha channel, which
		// halves thumbnail memory at the cost of transparency.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }
  
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
	public int getItemViewType(int position) {
    	// A null type counts as 1, which falls to TYPE_TEXT. A non-numeric string makes parseInt
    	// throw NumberFormatException. Example: "12" parses to 12 and maps to TYPE_BLOG (2); both
    	// "10" and "11" map to TYPE_SHARE (1).
    	String type = list.get(position).getMsgType();
    	int msgtype = 1;
    	if (type != null)
    		msgtype = Integer.parseInt(type);
    	
    	int returntype = TYPE_TEXT;
    	
    	// Only 10 to 15 select a special layout; every other number, including the null default of
    	// 1, gives TYPE_TEXT.
    	switch(msgtype){
    	case 10:
    		returntype = TYPE_SHARE;
    		break;
    	case 11:
    		returntype = TYPE_SHARE;
    		break;
    	case 12:
    		returntype = TYPE_BLOG;
    		break;
    	case 13:
    		returntype = TYPE_QUOTE;
    		break;
    	case 14:
    		returntype = TYPE_ZZMSG;
    		break;
    	case 15:
    		returntype = TYPE_TOPIC;
    		break;
    	default:
    		returntype = TYPE_TEXT;
    		break;
    	}
    	
    	return returntype;
	}

    @Override
	public int getViewTypeCount() {
    	// Must equal the number of distinct TYPE_ constants (six) so that every value
    	// getItemViewType returns is a valid view type.
    	return 6;
	}
    
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
  
    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an item's id changes when items before it are added or
        // removed.
        return position;
    }
  
    /**
     * 
     * 功能：每个分享信息小窗体<br>
     * 
     */
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled", "DefaultLocale" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Computed once so that the layout inflated, the holder class created and the cast used
    	// when binding all agree for this row.
    	int type = getItemViewType(position);
        ViewHodler holder = null;
        // Inflation and findViewById run only when the list view offers no reusable view. A reused
        // view always comes from the same view type, so its tag already holds the matching holder
        // class.
        if (convertView == null) {
        	switch(type){
    		case TYPE_TEXT:
    			break;
    		case TYPE_SHARE:
    			convertView = mInflater.inflate(R.layout.share_item, null);
    			holder = new ShareViewHolder(convertView);
    			break;
    		case TYPE_BLOG:
    			convertView = mInflater.inflate(R.layout.every_share_blog_item, null);
    			holder = new BlogHolder(convertView);
    			break;
    		case TYPE_QUOTE:
    			convertView = mInflater.inflate(R.layout.every_share_quote_item, null);
    			holder = new QuoteHolder(convertView);
    			break;
    		case TYPE_ZZMSG:
    			convertView = mInflater.inflate(R.layout.every_share_zzmessage_item, null);
    			holder = new ZZMSGHolder(convertView);
    			break;
    		case TYPE_TOPIC:
    			convertView = mInflater.inflate(R.layout.every_share_topic_item, null);
    			holder = new TopicHolder(convertView);
    			break;
    		 }
            // The holder is stored on the view so that binding a reused row skips the findViewById
            // lookups.
            convertView.setTag(holder);
          } else {
            holder = (ViewHodler) convertView.getTag();
         }
        	
        
        // Declared final so the click listeners created below can capture this row's message and
        // its content.
        final BaseZZChatMsg entity = list.get(position);
        final BaseMsgInfo msgInfo = entity.getContent_mobile();
        
        
        // A new listener is set on every bind, capturing the current entity, so a reused row
        // reports its current message rather than the one it showed before.
        switch (listtype) {
        case LISTTYPE_EDIT:
        	holder.delete.setVisibility(View.VISIBLE);
        	holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(callback != null){
						callback.onDelete(entity);
					}
				}
			});
        	break;
        }
        
        switch (type) {
		case TYPE_TEXT:
			break;
		case TYPE_SHARE:
			final ShareViewHolder shareholder = (ShareViewHolder)holder;
			// Resets the content text and the share click listener first. Only the tagstyle 5
			// (with chapter content) and tagstyle 8 branches turn them back on, so other variants
			// never keep them from an earlier bind.
			shareholder.content.setVisibility(View.GONE);
			shareholder.share.setOnClickListener(null);
			String module = msgInfo.getModule();
			/**替换分享资源缩略图**/
			String tagstyle = msgInfo.getTagstyle();
			String thumburl = msgInfo.getThumburl();
			String resourceTitle = msgInfo.getResourcename();
			String resourceExtname = msgInfo.getExtname();
			String resourceDescription = msgInfo.getDescription();
			String resourceSize = msgInfo.getSize();
			String resourceDrawingnum = msgInfo.getDrawingnum();
			String resourceUpdatetime = msgInfo.getUpdatetime();

			String textCode = msgInfo.getSerialnumber();
			String textRetailPrice = msgInfo.getUnitprice();
			String textSalePrice = msgInfo.getDiscountprice();

			String className = msgInfo.getClassname();
			String areatype = msgInfo.getAreatype();
			String chapterId = msgInfo.getChapterid();
			String chapterName = msgInfo.getChaptername();
			// Forces null to an empty string so the chapter label text below shows no "null".
			if(chapterName == null || chapterName.isEmpty()){
				chapterName = "";
			}
			String chapterContent = msgInfo.getChaptercontent();
			String vtabid = msgInfo.getVtabid();
			String vtabname = msgInfo.getVtabname();

			String storeName = msgInfo.getName();
			String storeImgurl = msgInfo.getStoreImgurl();
			String storeIntro = msgInfo.getIntro();
			String storeSrc = msgInfo.getSrc();
			String Storetype = msgInfo.getStoreType();
			String category = msgInfo.getCategory();
			String keyword = msgInfo.getKeyword();
			String shopName = msgInfo.getShopName();
			String shopUrl = msgInfo.getShopUrl();
			String productPrice = msgInfo.getPrice();
			String productImgurl = msgInfo.getStoreImgurl();

			// Supplies defaults for the drawing count and the description when they are missing or
			// empty, before they are placed in the row's text views.
			if(resourceDrawingnum == null || resourceDrawingnum.isEmpty()){
				resourceDrawingnum = "0";
			}
			if(resourceDescription == null || resourceDescription.isEmpty()){
				resourceDescription = "暂无说明";
			}
			// Keeps only the first 10 characters, for example the date part of "YYYY-MM-DD
			// hh:mm:ss". A value shorter than 10 characters makes substring throw
			// StringIndexOutOfBoundsException.
			if(resourceUpdatetime != null){
				resourceUpdatetime = resourceUpdatetime.substring(0, 10);
			}
			// Only a value that is exactly two quote characters is replaced, so the whole field
			// becomes the placeholder. Any other value, including an empty string, is kept as it
			// is.
			if(category != null){
				if(category.equals("\"\"")){
					category = category.replace("\"\"", "无");
				}
			}
			if(keyword != null){
				if(keyword.equals("\"\"")){
					keyword = keyword.replace("\"\"", "无");
				}
			}
			if(storeIntro != null){
				if(storeIntro.equals("\"\"")){
					storeIntro = storeIntro.replace("\"\"", "无");
				}
				// Turns both line-break tag spellings into newlines, because a TextView shows the
				// text literally.
				storeIntro = storeIntro.replace("<br>", "\n").replace("<br />", "\n");
			}
			if(chapterContent != null){
				// The text is decoded with StringUtil.htmlDecode and then formatted. Whether it is
				// non-null decides between the tagstyle 5 chapter-body branch and the document
				// branch.
				chapterContent = ChatAdapterUtil.htmlFormatter(StringUtil.htmlDecode(chapterContent));
			}
			// A non-null tagstyle marks a resource share. A null tagstyle sends the row to the
			// store share branch.
			if (tagstyle != null) {
				String thumbsrcAddress = UploadFile.SHARE_THUMB_URL + thumburl;
				// The address is the share thumb base plus thumburl, with "&amp;" entities turned
				// back into "&". When thumburl is null the concatenation yields the text "null",
				// but the empty check below keeps that address from being loaded.
				thumbsrcAddress = thumbsrcAddress.replace("&amp;", "&").replace("&amp;", "&");
				// The thumbnail's tag remembers the last address loaded into it. When it equals
				// the new address, the load is skipped. For example, a tag of "X" and an address
				// of "X" make no display call, while a tag holding a drawable id never equals a
				// string, so a load or placeholder follows.
				if(!thumbsrcAddress.equals(shareholder.thumbnail.getTag())){
					if(thumburl != null && !thumburl.isEmpty()){
						bitmapUtils.display(shareholder.thumbnail, thumbsrcAddress, new ChatAdapterUtil.CustomBitmapLoadCallBack());
					}
					else{
						shareholder.thumbnail.setImageResource(R.drawable.ic_shareitem_noimage);
					}
				}
				// Default label for the description. The tagstyle 7 branch clears it.
				shareholder.description.setText("说明：");
				// Tagstyle 1 shows only the title with the size in parentheses and the source
				// class. The thumbnail is INVISIBLE rather than GONE, so it still takes up its
				// space.
				if (tagstyle.equals("1")) {
					shareholder.title.setVisibility(View.VISIBLE);
					shareholder.thumbnail.setVisibility(View.INVISIBLE);
					shareholder.text_1_title.setVisibility(View.GONE);
					shareholder.text_1.setVisibility(View.INVISIBLE);
					shareholder.text_2.setVisibility(View.GONE);
					shareholder.text_3.setVisibility(View.GONE);
					shareholder.text_4.setVisibility(View.GONE);
					shareholder.ll_3.setVisibility(View.GONE);
					shareholder.wv_chapter.setVisibility(View.GONE);
					
					shareholder.title.setText(resourceTitle + "(" + resourceSize + ")");
					shareholder.className.setText("来自：" + className);
					
				} else if (tagstyle.equals("2") || (tagstyle.equals("5") && chapterContent==null)) {
					if (resourceExtname != null) {
						if (module.equals("1")) {//插件
							shareholder.thumbnail.setTag(R.drawable.share_html);
						} else {//各种文档等
							shareholder.thumbnail.setTag(ChatAdapterUtil.getTagByExtname(resourceExtname));
						}
					}
					// Relies on the tag set just above holding a drawable resource id. If
					// resourceExtname was null, the tag may still hold an address string from a
					// recycled row, and that tag is then not applied.
					if (shareholder.thumbnail.getTag() instanceof Integer) {
						shareholder.thumbnail.setImageResource((int) shareholder.thumbnail.getTag());
					}
					shareholder.title.setVisibility(View.VISIBLE);
					shareholder.className.setVisibility(View.VISIBLE);
					shareholder.text_2.setVisibility(View.GONE);
					shareholder.text_3.setVisibility(View.VISIBLE);
					shareholder.ll_3.setVisibility(View.INVISIBLE);
					shareholder.wv_chapter.setVisibility(View.GONE);
					
					shareholder.title.setText(resourceTitle);
					// For module "1" the code line appears only when a serial number exists; the
					// size is shown either way.
					if (module.equals("1")) {//插件
						shareholder.text_4.setVisibility(View.GONE);
						if (textCode != null) {
							shareholder.text_1_title.setVisibility(View.VISIBLE);
							shareholder.text_1.setVisibility(View.VISIBLE);
							shareholder.text_1_title.setText("编号：");
							shareholder.text_1.setText(textCode);
							shareholder.text_3.setText("大小：" + resourceSize);
						} else {
							shareholder.text_1_title.setVisibility(View.GONE);
							shareholder.text_1.setVisibility(View.INVISIBLE);
							shareholder.text_3.setText("大小：" + resourceSize);
						}
						shareholder.className.setText("来自：" + vtabname + " - " + className);
					} else {
						shareholder.text_1_title.setVisibility(View.GONE);
						shareholder.text_1.setVisibility(View.INVISIBLE);
						shareholder.text_4.setVisibility(View.VISIBLE);
						shareholder.text_3.setText(resourceSize);
						shareholder.text_4.setText(resourceUpdatetime);
						// The tab name is added only when it is present. For example, tab "A" with
						// class "B" gives a source of A - B, and an empty tab gives only B.
						if(vtabname == null || vtabname.isEmpty()){
							shareholder.className.setText("来自：" + className);
						}
						else{
							shareholder.className.setText("来自：" + vtabname + " - " + className);
						}
					}
				} else if (tagstyle.equals("3")) {
					shareholder.text_1_title.setVisibility(View.GONE);
					shareholder.wv_chapter.setVisibility(View.GONE);
					shareholder.title.setVisibility(View.VISIBLE);
					// Tagstyle 3 with module "5" shows size, drawing count and update date. Other
					// modules hide the drawing count, and only modules "6" and "8" set a dated
					// line.
					if (module.equals("5")) {//项目
						shareholder.thumbnail.setVisibility(View.VISIBLE);
						shareholder.text_1.setVisibility(View.VISIBLE);
						shareholder.text_2.setVisibility(View.VISIBLE);
						shareholder.text_3.setVisibility(View.VISIBLE);
						shareholder.text_4.setVisibility(View.GONE);
						shareholder.ll_3.setVisibility(View.VISIBLE);
						shareholder.title.setText(resourceTitle);
						// Storing the address in the tag lets the next bind of this view with the
						// same address skip reloading the thumbnail.
						shareholder.thumbnail.setTag(thumbsrcAddress);
						shareholder.text_1.setText("大小：" + resourceSize);
						shareholder.text_2.setText("图纸张数：" + resourceDrawingnum);
						shareholder.text_3.setText("更新日期：" + resourceUpdatetime);
						shareholder.description_text.setText(resourceDescription);
						shareholder.className.setText("来自：" + vtabname + " - " + className);
					} else {//图纸
						shareholder.thumbnail.setVisibility(View.VISIBLE);
						shareholder.title.setVisibility(View.VISIBLE);
						shareholder.text_1.setVisibility(View.VISIBLE);
						shareholder.text_2.setVisibility(View.GONE);
						shareholder.text_3.setVisibility(View.VISIBLE);
						shareholder.text_4.setVisibility(View.GONE);
						shareholder.ll_3.setVisibility(View.VISIBLE);
						shareholder.className.setVisibility(View.VISIBLE);
						shareholder.thumbnail.setTag(thumbsrcAddress);
						shareholder.title.setText(resourceTitle);
						shareholder.text_1.setText("大小：" + resourceSize);
						shareholder.description_text.setText(resourceDescription);
						if (module.equals("6")){
							shareholder.text_3.setText("更新日期：" + resourceUpdatetime);
							shareholder.className.setText("来自：" + vtabname + " - " + className);
						}
						else if (module.equals("8")){
							shareholder.thumbnail.setVisibility(View.VISIBLE);
							shareholder.thumbnail.setTag(thumbsrcAddress);
							shareholder.text_3.setText("分享日期：" + resourceUpdatetime);
							shareholder.className.setText("来自：" + vtabname + " - " + className);
						}
					}
				} else if (tagstyle.equals("4")) {
					shareholder.thumbnail.setVisibility(View.VISIBLE);
					shareholder.title.setVisibility(View.VISIBLE);
					shareholder.text_1_title.setVisibility(View.VISIBLE);
					shareholder.text_1.setVisibility(View.VISIBLE);
					shareholder.text_2.setVisibility(View.GONE);
					shareholder.text_3.setVisibility(View.VISIBLE);
					shareholder.text_4.setVisibility(View.VISIBLE);
					shareholder.ll_3.setVisibility(View.VISIBLE);
					shareholder.wv_chapter.setVisibility(View.GONE);
					shareholder.thumbnail.setTag(thumbsrcAddress);

					shareholder.title.setText(resourceTitle);
					textCode = textCode == null ? "暂无编号" : textCode;
					shareholder.text_1_title.setText("编号：");
					shareholder.text_1.setText(textCode);
					shareholder.text_3.setText("定价：" + textRetailPrice);
					shareholder.text_4.setText("售价：" + textSalePrice);
					shareholder.description_text.setText(resourceDescription);
					shareholder.className.setText("来自：" + vtabname + " - " + className);
				} else if (tagstyle.equals("5") &&  chapterContent!=null) {//不同模块的正文类型
					shareholder.thumbnail.setVisibility(View.GONE);
					shareholder.title.setVisibility(View.GONE);
					shareholder.text_1_title.setVisibility(View.GONE);
					shareholder.text_1.setVisibility(View.GONE);
					shareholder.text_2.setVisibility(View.GONE);
					shareholder.text_3.setVisibility(View.GONE);
					shareholder.text_4.setVisibility(View.GONE);
					shareholder.ll_3.setVisibility(View.GONE);
					shareholder.className.setVisibility(View.VISIBLE);
					shareholder.className.setText("书名：" + resourceTitle
							+ "\n章节：" + chapterName);
					
					shareholder.content.setVisibility(View.VISIBLE);
					shareholder.content.setText(ChatAdapterUtil.htmlFilter2TextView(msgInfo.getChaptercontent()));

					// Copied into final locals because the anonymous listener can capture only
					// effectively final variables, and chapterName is reassigned above.
					final String webcontent = chapterContent;
					final String s = chapterName;
					shareholder.share.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatAdapterUtil.showWebcontentDia(mContext, webcontent, "书名:" + resourceTitle + "\n章节:" + s, "http://m.sample-library.example/webarbs/book/"+msgInfo.getResourceid()+"/"+chapterId+".shtml");
						}
					});
				}//正文类型结束
				else if (tagstyle.equals("6")) {
					shareholder.thumbnail.setVisibility(View.VISIBLE);
					shareholder.thumbnail.setTag(R.drawable.share_html);
					if (thumburl == null) {
						shareholder.thumbnail
								.setImageDrawable(mContext.getResources().getDrawable(
										R.drawable.ic_shareitem_gfzj));
					}
					shareholder.title.setVisibility(View.VISIBLE);
					shareholder.text_1_title.setVisibility(View.GONE);
					shareholder.text_1.setVisibility(View.INVISIBLE);
					shareholder.text_2.setVisibility(View.INVISIBLE);
					shareholder.text_3.setVisibility(View.VISIBLE);
					shareholder.text_4.setVisibility(View.GONE);
					shareholder.ll_3.setVisibility(View.GONE);
					shareholder.className.setVisibility(View.VISIBLE);
					shareholder.wv_chapter.setVisibility(View.GONE);
					shareholder.text_3.setTextSize(14);
					shareholder.title.setText("章节:" + chapterName);
					shareholder.text_3.setText("书名:" + resourceTitle);
					shareholder.className.setText("来自：" + vtabname + " - " + className);
					
				} else if (tagstyle.equals("7")) {//临时自定义标签类型
					shareholder.thumbnail.setVisibility(View.VISIBLE);
					shareholder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shareitem_fggg));
					shareholder.title.setVisibility(View.INVISIBLE);
					shareholder.ll_3.setVisibility(View.VISIBLE);
					shareholder.description_text.setVisibility(View.VISIBLE);
					shareholder.description_text.setText(resourceTitle);
					shareholder.description_text.setTextSize(14);
					shareholder.description.setText("");
					shareholder.className.setVisibility(View.VISIBLE);
					shareholder.className.setText("来自：" + vtabname + " - " + className);
					shareholder.text_1_title.setVisibility(View.GONE);
					shareholder.text_1.setVisibility(View.GONE);
					shareholder.text_3.setVisibility(View.GONE);
					shareholder.text_4.setVisibility(View.GONE);
					shareholder.text_2.setVisibility(View.GONE);
					shareholder.wv_chapter.setVisibility(View.GONE);
				}//临时自定义标签类型结束
				else if(tagstyle.equalsIgnoreCase("8")){
					shareholder.thumbnail.setVisibility(View.GONE);
					shareholder.title.setVisibility(View.GONE);
					shareholder.text_1_title.setVisibility(View.GONE);
					shareholder.text_1.setVisibility(View.GONE);
					shareholder.text_2.setVisibility(View.GONE);
					shareholder.text_3.setVisibility(View.GONE);
					shareholder.text_4.setVisibility(View.GONE);
					shareholder.ll_3.setVisibility(View.GONE);
					shareholder.className.setVisibility(View.VISIBLE);
					
					shareholder.className.setText("来自：" + className + "-" + resourceTitle);
					
					shareholder.content.setVisibility(View.VISIBLE);
					shareholder.content.setText(Html.fromHtml(msgInfo.getChaptercontent()));
					
					final String webcontent = chapterContent;
					shareholder.share.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ChatAdapterUtil.showWebcontentDia(mContext, webcontent, resourceTitle, "http://m.sample-library.example/webarbs/publicnoticeinfo/"+msgInfo.getResourceid()+".shtml");
						}
					});
				}
			}
			else {//商城模块分享
				// The tag is cleared before the comparison below, so whenever productImgurl is
				// non-null the store image is loaded on every bind.
				shareholder.thumbnail.setTag(null);
				String storeimgurl = UploadFile.STORE_THUMB_URL + productImgurl;
				// Both replace calls turn every "&amp;" into "&"; the second finds nothing left to
				// change.
				storeimgurl = storeimgurl.replace("&amp;", "&").replace("&amp;", "&");
				if(productImgurl != null){
					if(!storeimgurl.equals(shareholder.thumbnail.getTag())){
						bitmapUtils.display(shareholder.thumbnail, storeimgurl, new ChatAdapterUtil.CustomBitmapLoadCallBack());
					}
				}
				shareholder.description.setText("简介：");
				// Store type "1" is a shop, showing its main and secondary categories. Type "2" is
				// a product, showing its price and shop name. A null or other value changes no
				// widgets.
				if(Storetype != null){
					if(Storetype.equals("1")){
						shareholder.thumbnail.setVisibility(View.VISIBLE);
						shareholder.title.setVisibility(View.VISIBLE);
						shareholder.text_1_title.setVisibility(View.GONE);
						shareholder.text_1.setVisibility(View.VISIBLE);
						shareholder.text_2.setVisibility(View.GONE);
						shareholder.text_3.setVisibility(View.VISIBLE);
						shareholder.text_4.setVisibility(View.GONE);
						shareholder.ll_3.setVisibility(View.VISIBLE);
						shareholder.wv_chapter.setVisibility(View.GONE);

						shareholder.title.setText(storeName);
						shareholder.thumbnail.setTag(storeimgurl);
						shareholder.text_1.setText("主营：" + category);
						shareholder.text_3.setText("兼营：" + keyword);
						shareholder.description_text.setText(storeIntro);
						shareholder.className.setText("来自：" + "众星商城");
					}
					else if(Storetype.equals("2")){
						shareholder.thumbnail.setVisibility(View.VISIBLE);
						shareholder.title.setVisibility(View.VISIBLE);
						shareholder.text_1_title.setVisibility(View.GONE);
						shareholder.text_1.setVisibility(View.GONE);
						shareholder.text_2.setVisibility(View.GONE);
						shareholder.text_3.setVisibility(View.VISIBLE);
						shareholder.text_4.setVisibility(View.GONE);
						shareholder.ll_3.setVisibility(View.VISIBLE);
						shareholder.wv_chapter.setVisibility(View.GONE);

						shareholder.title.setText(storeName);
						shareholder.thumbnail.setTag(storeimgurl);
						shareholder.text_3.setText("价格：" + productPrice);
						shareholder.description_text.setText(storeIntro);
						shareholder.className.setText("来自：" + "众星商城" + " - " + shopName);
					}
				}//end if(Storetype != null)
			}
			break;
		// The blog content has its line-break tags turned into newlines before it is shown. The
		// other fields are set as they arrive.
		case TYPE_BLOG:
        	BlogHolder blogholder = (BlogHolder)holder;
        	blogholder.title.setText("标题：" + msgInfo.getContentname_blog());
			blogholder.username.setText(msgInfo.getUsername());
			blogholder.category.setText(msgInfo.getCategoryname_blog());
			blogholder.tagname.setText(msgInfo.getTagname());
			blogholder.content.setText(msgInfo.getContent_blog().replace("<br />", "\n"));
			blogholder.classname.setText("来自：" + "建筑博客" + " - " + msgInfo.getBlogname());
			break;
		// Keeps the formatted HTML for the dialog and shows a filtered plain-text version in the
		// row.
		case TYPE_ZZMSG:
			ZZMSGHolder zzmsgholder = (ZZMSGHolder)holder;
			final String webcontent_zzmsg = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_zzmessage());
			String msgstr_zzmsg = ChatAdapterUtil.htmlFilter2TextView(webcontent_zzmsg);
			zzmsgholder.classname.setText("来自：" + "聊天资源" + " - " + msgInfo.getChatroomname_zzmessage());
			zzmsgholder.content.setText(msgstr_zzmsg);
			zzmsgholder.zzmsg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatAdapterUtil.showWebcontentDia(mContext, webcontent_zzmsg, "聊天资源" + " - " + msgInfo.getChatroomname_zzmessage());
				}
			});
			break;
		// The row text comes from the quote content field, while the dialog shows the separate
		// quote chapter content after formatting.
		case TYPE_QUOTE:
			QuoteHolder quoteholder = (QuoteHolder)holder;
			final String webcontent_quote = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_quote());
			String msgstr_quote = ChatAdapterUtil.htmlFilter2TextView(msgInfo.getContent_quote());
			quoteholder.title.setText(msgInfo.getTitle_quote());
			quoteholder.content.setText(msgstr_quote);
			quoteholder.quote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatAdapterUtil.showWebcontentDia(mContext, webcontent_quote, msgInfo.getTitle_quote());
				}
			});
			break;
		// Content containing "<div>" counts as HTML: it is formatted for the dialog and filtered
		// for the row, and a tap opens the dialog. Any other content is shown as it is and the
		// click listener is removed. For example, "<div>hi</div>" takes the HTML path and "hi"
		// does not.
		case TYPE_TOPIC:
			TopicHolder topicholder = (TopicHolder)holder;
			boolean isHtmlContent = false;
			final String webcontent_topic;
			if(msgInfo.getChaptercontent_topic().contains("<div>")){
				isHtmlContent = true;
				webcontent_topic = ChatAdapterUtil.htmlFormatter(msgInfo.getChaptercontent_topic());
			}
			else{
				webcontent_topic = "";
			}
			String msgstr_topic = ChatAdapterUtil.htmlFilter2TextView(webcontent_topic);
			topicholder.title.setText(msgInfo.getResourcename_topic());
			topicholder.score.setText(msgInfo.getRewardscore_topic());
			topicholder.createname.setText(msgInfo.getCreatename_topic());
			topicholder.createdate.setText(msgInfo.getCreatedate_topic());
			topicholder.classname.setText("来自话题：" + msgInfo.getResourcename_topic());
			if(isHtmlContent){
				topicholder.content.setText(msgstr_topic);
				topicholder.topic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatAdapterUtil.showWebcontentDia(mContext, webcontent_topic, msgInfo.getResourcename_topic());
					}
				});
			}
			else{
				topicholder.content.setText(msgInfo.getChaptercontent_topic());
				topicholder.topic.setOnClickListener(null);
			}
			break;
		}
        return convertView;
    }
  
    /**
     * Base of every holder. It looks up the delete button with the same id in each layout, and
     * every subclass calls this constructor, so the edit-mode code can use holder.delete for any
     * view type.
     */
    static class ViewHodler {
    	Button delete;
    	ViewHodler(View convertView) {
    		delete = (Button) convertView.findViewById(R.id.delete_share);
    	}
    }
  
    /**
     * Called from a row's delete button in edit mode with that row's message. The adapter itself
     * leaves the list unchanged.
     */
    public interface EveryShareCallBack {
    	public void onDelete(BaseZZChatMsg entity);
    }
  
    /**
     * Can be called at any time after construction, because the delete listener reads the field
     * when it is clicked.
     */
    public void setCallbackFrom(EveryShareCallBack callback) {
    	this.callback = callback;
    }
    
    
    /**
     * Holds the widgets shared by every resource and store share variant. Because the same holder
     * serves different variants, each branch sets the visibility of the widgets it relies on.
     */
    static class ShareViewHolder extends ViewHodler {
    	RelativeLayout share;
    	ImageView thumbnail;
        TextView title;
        LinearLayout ll_3;
        TextView text_1_title;
        TextView text_1;
        TextView text_2;
        TextView text_3;
        TextView text_4;
        TextView description;
        TextView description_text;
        ProgressBar progress;
        TextView className;
        WebView wv_chapter;
        TextView content;
      	ShareViewHolder(View convertView){
    		super(convertView);
    		share = (RelativeLayout)convertView.findViewById(R.id.share);
    		thumbnail = (ImageView)convertView.findViewById(R.id.share_icon);
    		title = (TextView)convertView.findViewById(R.id.share_title);
    		ll_3 = (LinearLayout)convertView.findViewById(R.id.ll_3);
    		text_1_title = (TextView)convertView.findViewById(R.id.share_text_1_title);
    		text_1 = (TextView)convertView.findViewById(R.id.share_text_1);
    		text_2 = (TextView)convertView.findViewById(R.id.share_text_2);
    		text_3 = (TextView)convertView.findViewById(R.id.share_text_3);
    		text_4 = (TextView)convertView.findViewById(R.id.share_text_4);
    		description = (TextView)convertView.findViewById(R.id.share_description);
    		description_text = (TextView)convertView.findViewById(R.id.share_description_text);
    		progress = (ProgressBar)convertView.findViewById(R.id.progress);
    		className = (TextView)convertView.findViewById(R.id.share_classname);
    		wv_chapter = (WebView)convertView.findViewById(R.id.wv_chapter);
    		content = (TextView)convertView.findViewById(R.id.content_share);
    	}
    }
    
    /**
     * Widgets of the blog layout, filled field by field in the TYPE_BLOG branch.
     */
    static class BlogHolder extends ViewHodler{
    	LinearLayout blog;
    	TextView title;
    	TextView category;
    	TextView username;
    	TextView tagname;
    	TextView content;
    	TextView classname;
      	BlogHolder(View convertView){
    		super(convertView);
    		blog = (LinearLayout)convertView.findViewById(R.id.blog);
    		title = (TextView)convertView.findViewById(R.id.blog_title);
    		category = (TextView)convertView.findViewById(R.id.blog_category);
    		username = (TextView)convertView.findViewById(R.id.blog_username);
    		tagname = (TextView)convertView.findViewById(R.id.blog_tagname);
    		content = (TextView)convertView.findViewById(R.id.blog_content);
    		classname = (TextView)convertView.findViewById(R.id.blog_classname);
    	}
    }
    
    /**
     * The zzmsg container carries the click that opens the chat-resource dialog.
     */
    static class ZZMSGHolder extends ViewHodler{
    	LinearLayout zzmsg;
    	TextView classname;
    	TextView content;
      	ZZMSGHolder(View convertView){
    		super(convertView);
    		zzmsg = (LinearLayout)convertView.findViewById(R.id.zzmsg);
    		classname = (TextView)convertView.findViewById(R.id.zzmsg_classname);
    		content = (TextView)convertView.findViewById(R.id.zzmsg_content);

    	}
    }
    
    /**
     * The quote container carries the click that opens the quote dialog.
     */
    static class QuoteHolder extends ViewHodler{
    	LinearLayout quote;
    	TextView content;
    	TextView title;
      	QuoteHolder(View convertView){
    		super(convertView);
    		quote = (LinearLayout)convertView.findViewById(R.id.quote);
    		content = (TextView)convertView.findViewById(R.id.quote_content);
    		title = (TextView)convertView.findViewById(R.id.quote_title);
    	}
    }
    
    /**
     * The topic container's click is set only for HTML content and cleared otherwise.
     */
    static class TopicHolder extends ViewHodler{
    	LinearLayout topic;
    	TextView classname;
    	TextView content;
    	TextView title;
    	TextView createname;
    	TextView createdate;
    	TextView score;
      	TopicHolder(View convertView){
    		super(convertView);
    		topic = (LinearLayout)convertView.findViewById(R.id.topic);
    		classname = (TextView)convertView.findViewById(R.id.classname);
    		content = (TextView)convertView.findViewById(R.id.topic_content);
    		title = (TextView)convertView.findViewById(R.id.topic_title);
    		createname = (TextView)convertView.findViewById(R.id.topic_createname);
    		createdate = (TextView)convertView.findViewById(R.id.topic_createdate);
    		score = (TextView)convertView.findViewById(R.id.topic_score);
    	}
    }
}
