/*
 * Shows the images of a list of ZZChatMsgRespon entries as square grid cells, loading each through
 * a shared xUtils BitmapUtils with loading and failure placeholders. getView sizes the cell from
 * the parent GridView and picks the thumbnail or the full image source. It starts a load only when
 * that source differs from the one stored in the ImageView's tag. A tap passes the entry and that
 * tagged path to the CallBack set by setCallbackFrom.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.BitmapUtils;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.util.BitmapHelp;
import com.calnolia.zzchatroom.util.ChatAdapterUtil;
import com.calnolia.zzchatroom.util.UploadFile;

import java.util.List;

/**
 * Grid adapter for the image parts of a listing (帮报) header, shown in three columns; the
 * counterpart of TopicGridViewAdapter for ZZChatMsgRespon entries.
 */
public class EveryGridViewAdapter extends BaseAdapter {

	public static class ImageViewHolder {
		public ImageView iv;
	}

	private LayoutInflater mInflater;
	private List<ZZChatMsgRespon> list;
	/**
	 * Obtained from BitmapHelp and configured in the constructor. RGB_565 uses two bytes per
	 * pixel, half of ARGB_8888, and has no alpha channel.
	 */
	public BitmapUtils bitmapUtils;

	public EveryGridViewAdapter(Context context, List<ZZChatMsgRespon> list) {
		super();
		this.list = list;
		mInflater = LayoutInflater.from(context);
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
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageViewHolder imageHolder;
		final ZZChatMsgRespon entity = list.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.img_item, null);
			imageHolder = new ImageViewHolder();
			imageHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(imageHolder);
		} else {
			imageHolder = (ImageViewHolder) convertView.getTag();
		}

		// Each cell is a square, one third of the grid's inner width less 8 px.
		GridView gv = (GridView) parent;
		// For example, a 728 px wide grid with 10 px padding on each side gives (728-8-10-10)/3 =
		// 233 px per side. The width is read on every bind, so cells follow the grid's current
		// size, and the parent must be a GridView for the cast above.
		int itemWidth = (gv.getWidth() - 8 - gv.getPaddingLeft() - gv.getPaddingRight()) / 3;
		imageHolder.iv.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));

		// The thumbnail is preferred; relative "file..." sources get UploadFile.GET_URL in front.
		String src = entity.getContent_mobile().getImg_thumbsrc();
		// An empty or missing thumbnail falls back to the full image source.
		if (src == null || src.isEmpty()) {
			src = entity.getContent_mobile().getImg_src();
		}
		if (src != null && !src.isEmpty()) {
			if (src.startsWith("file")) {
				// For example, "file/a.jpg?x=1&amp;y=2" becomes GET_URL followed by
				// "file/a.jpg?x=1&y=2", undoing HTML-escaped ampersands.
				src = (UploadFile.GET_URL + src).replace("&amp;", "&");
			}
			// The tag remembers the source last requested for this view, so rebinding the same row
			// does not restart the load or flash the placeholder.
			if (!src.equals(imageHolder.iv.getTag())) {
				bitmapUtils.display(imageHolder.iv, src, new ChatAdapterUtil.CustomBitmapLoadCallBack());
				imageHolder.iv.setTag(src);
			}
		}

		// Read from the tag after any update, so the callback gets the resolved URL rather than
		// the raw source.
		final String imgPath = (String) imageHolder.iv.getTag();
		imageHolder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked at tap time; with no callback set, the tap is ignored.
				if (callback != null) {
					callback.showImage(v, entity, imgPath);
				}
			}
		});
		return convertView;
	}

	public interface CallBack {
		/**
		 * 点击图片时的回调
		 *
		 * @param view   被点击的view
		 * @param entity 消息对象
		 * @param path   图片地址
		 */
		void showImage(View view, ZZChatMsgRespon entity, String path);
	}

	public CallBack callback;

	public void setCallbackFrom(CallBack callback) {
		this.callback = callback;
	}
}
