/*
 * Feeds the picker's photo grid from a MediaStore image cursor, shifted by one so that a camera
 * cell sits at position 0. Every position above 0 maps to cursor row position − 1 for items, ids
 * and binding. Each photo cell carries a GridViewCheckTag with the photo's path and its overlay
 * view. Check state and overlay are read from the activity's isPicked on every bind, so the
 * activity holds the picked set and the adapter only shows it.
 */
package com.calnolia.zzchatroom.fragment;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.PhotoPickActivity;
import com.calnolia.zzchatroom.bean.ImageInfo;

/**
 * All pictures of the device, newest first, with a camera cell in front. Each picture has a check
 * box: picking and unpicking go through PhotoPickActivity.clickPhotoItem, which also enforces the
 * limit; the camera cell calls PhotoPickActivity.camera.
 */
public class AllPhotoAdapter extends GridViewAdapter {

	/**
	 * Receives camera taps and check-box clicks, and answers which paths are picked.
	 */
	private final PhotoPickActivity mActivity;
	private final LayoutInflater mInflater;

	public AllPhotoAdapter(Context context, Cursor c, boolean autoRequery, PhotoPickActivity activity) {
		super(context, c, autoRequery);
		mActivity = activity;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The camera cell comes first.
		return super.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the camera cell and has no cursor row; e.g. position 3 reads row 2.
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// -1 marks the camera cell, apart from the cursor's row ids.
		return position == 0 ? -1 : super.getItemId(position - 1);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep recycled camera cells and photo cells apart, so a photo cell is not
		// handed back as the camera cell or the reverse.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// Set up only on first inflation; a recycled camera cell already has its hidden views
			// and click listener.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_all_photo, parent, false);
				convertView.findViewById(R.id.cb_all_photo).setVisibility(View.GONE);
				convertView.findViewById(R.id.iv_all_photo_fore).setVisibility(View.GONE);
				convertView.findViewById(R.id.tv_all_photo_camera).setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.camera();
					}
				});
			}
			return convertView;
		}
		Cursor cursor = getCursor();
		// Moves the shared cursor to this photo's row before newView and bindView read it.
		cursor.moveToPosition(position - 1);
		if (convertView == null) {
			// newView and bindView use mInflater and mActivity, not the context argument.
			convertView = newView(mActivity, cursor, parent);
		}
		bindView(convertView, mActivity, cursor);
		return convertView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.item_all_photo, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// This prefixed form is the path given to the image loader, to isPicked and to the tag, so
		// all three compare the same string.
		String path = ImageInfo.pathAddPreFix(cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA)));
		ImageView photo = (ImageView) view.findViewById(R.id.iv_all_photo);
		View fore = view.findViewById(R.id.iv_all_photo_fore);
		final CheckBox check = (CheckBox) view.findViewById(R.id.cb_all_photo);

		ImageLoader.getInstance().displayImage(path, photo, PhotoPickActivity.optionsImage);

		// The tag gives clickPhotoItem the photo's path and the overlay to show or hide.
		PhotoPickActivity.GridViewCheckTag tag = new PhotoPickActivity.GridViewCheckTag(fore);
		tag.path = path;
		check.setTag(tag);
		// Reset on every bind, since a recycled cell still shows the previous photo's check state
		// and overlay.
		boolean picked = mActivity.isPicked(path);
		check.setChecked(picked);
		fore.setVisibility(picked ? View.VISIBLE : View.INVISIBLE);
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.clickPhotoItem(v);
			}
		});
		// A tap on the picture toggles its check box.
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check.performClick();
			}
		});
	}
}
