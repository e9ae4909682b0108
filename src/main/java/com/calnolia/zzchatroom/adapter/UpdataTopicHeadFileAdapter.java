/*
 * Lists file attachments given as RecZZChatMsgBean.File objects, one row each, using the
 * every_head_file_item layout and a FileViewHolder. getView inflates or reuses a row, writes the
 * file name and length from the bean's public fields, and loads a type icon from the app's assets
 * through a shared BitmapUtils. It sets neither the progress bar nor the message text, so those
 * keep whatever the inflated layout or an earlier binding gave them.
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
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.util.BitmapHelp;

import java.io.File;
import java.util.ArrayList;

public class UpdataTopicHeadFileAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<RecZZChatMsgBean.File> list;
	public BitmapUtils bitmapUtils;

	public UpdataTopicHeadFileAdapter(Context context, ArrayList<RecZZChatMsgBean.File> list) {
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
		final RecZZChatMsgBean.File entity = list.get(position);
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
			// Recycled rows are cast back to the FileViewHolder that was stored as the tag when
			// they were inflated.
			fileHolder = (FileViewHolder) convertView.getTag();
		}
		
		String to_fileNmae = entity.file_name;
		String to_fileIcon = entity.file_ico;
		final String to_fileSid = entity.file_sid;
		final String to_fileSrc = entity.file_src;
		final String to_fileType = entity.file_type;
		String to_fileLength = entity.file_length;
		
		fileHolder.file_text.setText(to_fileNmae);
		fileHolder.file_size.setText(to_fileLength);
		
		// For example, a file_ico of "xls" yields "assets/fileicon/xls.png", and a null file_ico
		// yields "assets/fileicon/null.png". The tag check skips reloading when the row already
		// shows this path.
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
	 * An empty path gives false, and otherwise File.exists decides. A null path is not accepted,
	 * because equals is called on it.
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
