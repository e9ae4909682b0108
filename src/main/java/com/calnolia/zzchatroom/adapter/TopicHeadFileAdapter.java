/*
 * Lists the file attachments of a topic's messages, one row per TopicInfoHead, with the file name,
 * size, a download state line and a type icon. getView inflates or reuses a row and its
 * FileViewHolder, then reads the file fields from the message's mobile content. It maps the
 * message's file status to the progress bar and message text, and loads the icon from the app's
 * assets through a shared BitmapUtils. checkFileExists is a standalone helper that does not touch
 * the list.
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
import com.calnolia.zzchatroom.bean.TopicInfoHead;
import com.calnolia.zzchatroom.util.BitmapHelp;

import java.io.File;
import java.util.List;

public class TopicHeadFileAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<TopicInfoHead> list;
	public BitmapUtils bitmapUtils;

	public TopicHeadFileAdapter(Context context, List<TopicInfoHead> list) {
		super();
		this.list = list;
		mContext = context;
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
		final TopicInfoHead entity = list.get(position);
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

		String to_fileNmae = entity.getContent_mobile().getFile();
		String to_fileIcon = entity.getContent_mobile().getFile_ico();
		final String to_fileSid = entity.getContent_mobile().getFile_sid();
		final String to_fileSrc = entity.getContent_mobile().getFile_src();
		final String to_fileType = entity.getContent_mobile().getFile_type();
		String to_fileLength = entity.getContent_mobile().getFile_length();

		fileHolder.file_text.setText(to_fileNmae);
		fileHolder.file_size.setText(to_fileLength);
		
		// Status 2 shows the bar at the entity's progress with no text, and 3 hides it at 100 with
		// a downloaded label. Status 4 hides it at 0 with a failure label, 1 shows it at 0 with a
		// waiting label, and any other value hides it at 0 with no text. Each branch sets
		// visibility, text and progress, so a recycled row carries nothing over.
		int fileStatus = entity.getFileStatus();
		if (fileStatus == 2) {
			fileHolder.progress.setVisibility(View.VISIBLE);
			fileHolder.file_msg.setText("");
			fileHolder.progress.setProgress(entity.getProgress());
		} else if (fileStatus == 3) {
			fileHolder.progress.setVisibility(View.INVISIBLE);
			fileHolder.file_msg.setText("已下载");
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
		
		// The icon name becomes an asset path, for example "doc" gives "assets/fileicon/doc.png".
		// The path is kept as the view tag so an unchanged icon is not loaded again.
		String uri = "assets/fileicon/" + to_fileIcon + ".png";
		if (!uri.equals(fileHolder.file_icon.getTag())) {
			bitmapUtils.display(fileHolder.file_icon, uri);
			fileHolder.file_icon.setTag(uri);
		}

		return convertView;
	}

	public static class FileViewHolder {
		public LinearLayout file_to;
		public ImageView file_icon;
		public TextView file_text;
		public TextView file_size;
		public TextView file_msg;
		public ProgressBar progress;
	}

	/**
	 * Returns false for an empty path and otherwise whether the file exists on disk. The path must
	 * not be null, because equals is called on it.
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
}
