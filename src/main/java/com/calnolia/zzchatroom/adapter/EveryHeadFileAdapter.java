/*
 * Lists the file attachments of a list of ZZChatMsgRespon entries, one row each with file name,
 * size, a status text, a progress bar and an icon. getView maps the entry's fileStatus and
 * progress onto the row. A caller that updates those fields and calls notifyDataSetChanged
 * therefore sees the new download state. Icons are loaded through a shared BitmapUtils configured
 * with loading and failure placeholders.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.util.BitmapHelp;

import java.util.List;

/**
 * List adapter for the file attachments of a listing (帮报) header: name, size, icon and download
 * state; the counterpart of TopicHeadFileAdapter for ZZChatMsgRespon entries.
 */
public class EveryHeadFileAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ZZChatMsgRespon> list;
	public BitmapUtils bitmapUtils;

	public EveryHeadFileAdapter(Context context, List<ZZChatMsgRespon> list) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ZZChatMsgRespon entity = list.get(position);
		FileViewHolder fileHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.every_head_file_item, null);
			fileHolder = new FileViewHolder();
			fileHolder.file_to = (LinearLayout) convertView.findViewById(R.id.file_to);
			fileHolder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
			fileHolder.file_text = (TextView) convertView.findViewById(R.id.file_text);
			fileHolder.file_size = (TextView) convertView.findViewById(R.id.file_size);
			fileHolder.file_msg = (TextView) convertView.findViewById(R.id.file_msg);
			fileHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(fileHolder);
		} else {
			fileHolder = (FileViewHolder) convertView.getTag();
		}

		// Name and size come straight from content_mobile, with no default for missing values.
		fileHolder.file_text.setText(entity.getContent_mobile().getFile());
		fileHolder.file_size.setText(entity.getContent_mobile().getFile_length());

		// Status 1 waiting, 2 downloading, 3 downloaded, 4 failed; anything else shows nothing.
		int fileStatus = entity.getFileStatus();
		// Every branch sets visibility, message and progress, so a recycled row never keeps a
		// previous file's state. For example, status 2 with progress 40 shows the bar at 40 and no
		// text.
		if (fileStatus == 2) {
			fileHolder.progress.setVisibility(View.VISIBLE);
			fileHolder.file_msg.setText("");
			fileHolder.progress.setProgress(entity.getProgress());
		} else if (fileStatus == 3) {
			// INVISIBLE rather than GONE keeps the bar's space, so the row height does not change
			// when a download finishes.
			fileHolder.progress.setVisibility(View.INVISIBLE);
			fileHolder.file_msg.setText("已下载");
			// Outside status 2, progress is pinned: 100 when done and 0 for failed, waiting or
			// unknown, whatever the entry's progress field holds.
			fileHolder.progress.setProgress(100);
		} else if (fileStatus == 4) {
			fileHolder.progress.setVisibility(View.INVISIBLE);
			fileHolder.file_msg.setText("下载失败");
			fileHolder.progress.setProgress(0);
		} else if (fileStatus == 1) {
			fileHolder.progress.setVisibility(View.VISIBLE);
			fileHolder.file_msg.setText("等待下载");
			fileHolder.progress.setProgress(0);
		} else {
			fileHolder.progress.setVisibility(View.INVISIBLE);
			fileHolder.file_msg.setText("");
			fileHolder.progress.setProgress(0);
		}

		// The icon comes from the bundled assets by name, as in TopicHeadFileAdapter.
		String uri = "assets/fileicon/" + entity.getContent_mobile().getFile_ico() + ".png";
		// The tag holds the icon path last shown, so an unchanged icon is not reloaded when the
		// row is rebound.
		if (!uri.equals(fileHolder.file_icon.getTag())) {
			bitmapUtils.display(fileHolder.file_icon, uri);
			fileHolder.file_icon.setTag(uri);
		}
		return convertView;
	}

	/**
	 * Cached as the row's tag so recycled rows skip the findViewById lookups.
	 */
	public static class FileViewHolder {
		public LinearLayout file_to;
		public ImageView file_icon;
		public TextView file_text;
		public TextView file_size;
		public TextView file_msg;
		public ProgressBar progress;
	}
}
