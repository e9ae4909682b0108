/*
 * Shows a topic's messages as a three-column grid in which only image messages get visible
 * content. getItemViewType maps each message's msgType string to a row type, and getView inflates
 * either an image cell or a bare empty View to match. Image cells are sized square from the grid's
 * width and loaded through a shared xUtils BitmapUtils configured in the constructor. Tapping an
 * image passes the message and its loaded address to the CallBack registered with setCallbackFrom.
 */
package com.calnolia.zzchatroom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.BitmapUtils;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.TopicInfoHead;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.ChatAdapterUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.ArrayList;

public class TopicGridViewAdapter extends BaseAdapter {
	
	public static class ImageViewHolder {
		public ImageView iv;
	}

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<TopicInfoHead> list;
	private Animation animation;
	/**
	 * Images use type 2, so getViewTypeCount must return at least 3, because Android requires
	 * every type to lie between 0 and count minus one.
	 */
	final int TYPE_TEXT = 0, TYPE_IMAGE = 2;
	public BitmapUtils bitmapUtils;

	public TopicGridViewAdapter(Context context, ArrayList<TopicInfoHead> list) {
		super();
		mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		// Loader defaults are a placeholder while loading, an error image on failure, and RGB_565
		// bitmaps, which take two bytes per pixel instead of four.
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null msgType counts as 1 (text), 7 gives an image cell, and every other value falls
		// back to text. A non-numeric msgType makes Integer.parseInt throw NumberFormatException.
		int result = TYPE_TEXT;
		String type = list.get(position).getMsgType();
		int msgType = 1;
		if (type != null) {
			msgType = Integer.parseInt(type);
		}

		if (msgType == 1) {
			result = TYPE_TEXT;
		} else if (msgType == 7) {
			result = TYPE_IMAGE;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so messages cannot be fetched through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ImageViewHolder imageHolder = null;
		final TopicInfoHead entity = list.get(position);

		// Only image rows get a holder. For text rows, imageHolder stays null and an empty view
		// is returned.
		if (convertView == null) {
			switch (type) {
			case TYPE_IMAGE:
				convertView = mInflater.inflate(R.layout.img_item, null);
				imageHolder = new ImageViewHolder();
				imageHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(imageHolder);
				break;
				default:
					convertView = new View(mContext);
					break;
			}
		} else {
			switch (type) {
			
			case TYPE_IMAGE:
				imageHolder = (ImageViewHolder) convertView.getTag();
				break;
				default:
					break;
			}
		}

		// The parent is cast to GridView, so this adapter only works inside one. For example, a
		// width of 728 with padding 10 on each side gives (728 - 8 - 20) / 3 = 233 pixels per
		// square cell.
		GridView gv = (GridView)parent;
		int numColumns = 3;
		int itemWidth = (gv.getWidth()-8-gv.getPaddingLeft()-gv.getPaddingRight())/numColumns;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,itemWidth);
		if (imageHolder != null) {
			imageHolder.iv.setLayoutParams(params);
		}
		switch (type) {

		case TYPE_IMAGE:
			String imgSrc = entity.getContent_mobile().getImg_src();
			final String imgThumbsrc = entity.getContent_mobile().getImg_thumbsrc();
			// The thumbnail address is tried first, and the full image source is used only when
			// the thumbnail is null or empty. Nothing is loaded when both are.
			if(imgThumbsrc != null && !imgThumbsrc.isEmpty()){
				if (imgThumbsrc.startsWith("file")) {
					// Sources starting with "file" are relative and get UploadFile.GET_URL
					// prepended, with "&amp;" turned back into "&".
					String thumbsrcAddress = ((UploadFile.GET_URL + imgThumbsrc).replace("&amp;", "&")).replace("&amp;", "&");
					// The view tag holds the address last requested, so a recycled cell already
					// showing this image is not loaded again.
					if(!thumbsrcAddress.equals(imageHolder.iv.getTag())){
						bitmapUtils.display(imageHolder.iv, thumbsrcAddress, new ChatAdapterUtil.CustomBitmapLoadCallBack());
						imageHolder.iv.setTag(thumbsrcAddress);
					}
				} else {
					if(!imgThumbsrc.equals(imageHolder.iv.getTag())){
						bitmapUtils.display(imageHolder.iv, imgThumbsrc, new ChatAdapterUtil.CustomBitmapLoadCallBack());
						imageHolder.iv.setTag(imgThumbsrc);
					}
				}
			}else if(imgSrc != null && !imgSrc.isEmpty()){
				if (imgSrc.startsWith("file")) {
					String thumbsrcAddress = ((UploadFile.GET_URL + imgSrc).replace("&amp;", "&")).replace("&amp;", "&");
					if(!thumbsrcAddress.equals(imageHolder.iv.getTag())){
						bitmapUtils.display(imageHolder.iv, thumbsrcAddress,new ChatAdapterUtil.CustomBitmapLoadCallBack());
						imageHolder.iv.setTag(thumbsrcAddress);
					}
				} else {
					if(!imgSrc.equals(imageHolder.iv.getTag())){
						bitmapUtils.display(imageHolder.iv, imgSrc, new ChatAdapterUtil.CustomBitmapLoadCallBack());
						imageHolder.iv.setTag(imgSrc);
					}
				}
			}

			// The tag read here is the address just displayed, or the earlier one if neither
			// source was set, and it is what the click callback receives.
			final String imgPath = (String) imageHolder.iv.getTag();
			
			imageHolder.iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(callback != null){
						callback.showImage(v, entity, imgPath);
					}
				}
			});
			break;
		}

		return convertView;

	}

	public interface CallBack {
		/**
		 * 点击图片时的回调
		 * 
		 * @param view
		 *            被点击的view
		 * @param entity
		 *            消息对象
		 * @param path
		 *            图片地址
		 */
		void showImage(View view, TopicInfoHead entity, String path);

	}
	/**
	 * Click receiver; while it is null, taps on images do nothing.
	 */
	public CallBack callback;

	public void setCallbackFrom(CallBack callback) {
		this.callback = callback;
	}

}
