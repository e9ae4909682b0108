/*
 * Shows the device's images in a grid, newest first, and lets the user pick up to a maximum number
 * to return to the caller. A CursorLoader queries MediaStore, and each finished cursor is wrapped
 * in a fresh grid adapter. Checkbox clicks add or remove paths in mPickData, and the title shows
 * the count against the limit. camera() can add one photo taken with the system camera; its target
 * Uri is kept in saved state. The done button, the back view and the back key all end through
 * send(), which returns the list under "data" or cancels if nothing was picked.
 */
package com.calnolia.zzchatroom.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.fragment.AllPhotoAdapter;
import com.calnolia.zzchatroom.fragment.GridViewAdapter;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.CameraPhotoUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 从相册或者相机挑选图片界面
 */
public class PhotoPickActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private GridView gv;
	/**
	 * Columns requested for each image row: id, file path, album name, width and height.
	 */
	private static final String[] STORE_IMAGES = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };

	/**
	 * Thumbnails are cached in memory only and decoded as RGB_565 to use less memory per bitmap.
	 */
	public static DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.image_loading)
			.showImageForEmptyUri(R.drawable.image_error)
			.showImageOnFail(R.drawable.image_error).cacheInMemory(true)
			.cacheOnDisk(false).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY).build();

	/** 选择相册中图片 */
	final int RESULT_PICK = 20;
	/** 拍照 */
	final int RESULT_CAMERA = 21;

	/** 显示所有图片 */
	private final String allPhotos = "所有图片";
	private GridViewAdapter ga;
	private TextView title_tv;
	private TextView title_back;

	public static final String EXTRA_MAX = "EXTRA_MAX";
	public static final String EXTRA_PICKED = "EXTRA_PICKED";
	private ArrayList<ImageInfo> mPickData = new ArrayList<ImageInfo>();
	/**
	 * Replaced in onCreate by the EXTRA_MAX extra, or AppContext.MAXIMG when that extra is absent.
	 */
	private int mMaxPick = 10;// 最大显示
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photo_pick);
		gv = (GridView) this.findViewById(R.id.gridView);
		title_tv = (TextView) this.findViewById(R.id.accomplish);
		title_back = (TextView) this.findViewById(R.id.img_back);

		mMaxPick = getIntent().getIntExtra(EXTRA_MAX, AppContext.MAXIMG);
		Serializable intentData = getIntent().getSerializableExtra(EXTRA_PICKED);
		if (intentData != null) {
			// Selections the caller already made are restored, so the grid shows them as checked
			// and they count toward the limit.
			mPickData = (ArrayList<ImageInfo>) intentData;
		}
		if (savedInstanceState != null) {
			// Restores the camera target after the activity is recreated, so the RESULT_CAMERA
			// branch can still build the ImageInfo.
			fileUri = savedInstanceState.getParcelable("fileUri");
		}

		getLoaderManager().initLoader(0, null, this);

		updatePickCount();

		/** 完成按钮被点击 */
		title_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();

			}
		});

		title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
				finish();
			}
		});

	}

	@Override
	public void onEventMainThread(MessageEvent event) {

	}

	/** 发送数据 */
	private void send() {
		// An empty list returns RESULT_CANCELED with no intent, so callers must not read "data" in
		// that case.
		if (mPickData.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			intent.putExtra("data", mPickData);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	//拍照的数据
	private Uri fileUri;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUri", fileUri);
	}

	/** 拍照 */
	public void camera() {
		// Example: with a maximum of 10 and 10 already picked, a toast is shown and the camera is
		// not started.
		if (mPickData.size() >= mMaxPick) {
			String msg = String.format("最多只能选择%d张", mMaxPick);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else {
			// 调用系统的相机  
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			// 创建一个file，来保存这张图片  
			fileUri = CameraPhotoUtil.getOutputMediaFileUri();
			// The camera writes the photo to fileUri, so the result intent is not needed to find
			// the image.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			
			startActivityForResult(intent, RESULT_CAMERA);
			
		}

	}

	private void updatePickCount() {
		String format = "完成(%d/%d)";
		// Shows the picked count over the maximum, such as 3/10.
		title_tv.setText(String.format(format, mPickData.size(), mMaxPick));
	}

	public int getmMaxPick() {
		return mMaxPick;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// The empty selection applies no filter, and rows are sorted by DATE_ADDED descending,
		// newest first.
		CursorLoader cursorLoader = new CursorLoader(this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, "",
				null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		ga = new AllPhotoAdapter(this, data,
				false, this);
		gv.setAdapter(ga);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		ga.swapCursor(null);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_PICK) {
			if (resultCode == RESULT_OK) {
				// Replaces the whole selection with the list sent back by the other screen, and
				// sends at once when it also sets "send".
				mPickData = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
				ga.notifyDataSetChanged();

				boolean isSend = data.getBooleanExtra("send", false);
				if (isSend) {
					send();
				}
			}
		} else if (requestCode == RESULT_CAMERA) {
			if (resultCode == RESULT_OK) {
				// The new photo is added without a limit check, since camera() already refused to
				// open at the limit, and the result is returned at once.
				ImageInfo itme = new ImageInfo(fileUri.toString());
				mPickData .add(itme);
				send();
			}
		}

		// Runs for every request code and result, so the title stays in step with mPickData.
		updatePickCount();
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Set as the tag on each grid checkbox: path identifies the image, and iconFore is the overlay
	 * shown while it is picked.
	 */
	public static class GridViewCheckTag {
		public String path = "";
		public View iconFore;
		
		public GridViewCheckTag(View iconFore){
			this.iconFore=iconFore;
		}
	}

	/**
	 * Linear scan that compares paths exactly, so the same file under two path strings counts as
	 * two images.
	 */
	public boolean isPicked(String path) {
		for (ImageInfo item : mPickData) {
			if (item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private void addPicked(String path) {
		if (!isPicked(path)) {
			mPickData.add(new ImageInfo(path));
		}
	}

	/**
	 * Removes only the first matching entry; addPicked never adds duplicates, so there is at most
	 * one.
	 */
	private void removePicked(String path) {
		for (int i = 0; i < mPickData.size(); i++) {
			if (mPickData.get(i).path.equals(path)) {
				mPickData.remove(i);
				break;
			}
		}
	}

	/** 选中图片或取消选中图片事件 */
	public void clickPhotoItem(View v) {
		GridViewCheckTag tag = (GridViewCheckTag) v.getTag();
		// The checkbox has already toggled when this runs, so isChecked() is the new state.
		if (((CheckBox) v).isChecked()) {
			// At the limit the toggle is undone and the method returns early, leaving the count
			// label unchanged.
			if (mPickData.size() >= mMaxPick) {
				((CheckBox) v).setChecked(false);

				String msg = String.format("最多只能选择%d张", mMaxPick);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			} else {
				addPicked(tag.path);
				tag.iconFore.setVisibility(View.VISIBLE);
				
			}
		} else {
			removePicked(tag.path);
			tag.iconFore.setVisibility(View.INVISIBLE);
		}

		updatePickCount();
	}

	@Override
	public void onBackPressed() {
		send();
		finish();
	}
	
}
