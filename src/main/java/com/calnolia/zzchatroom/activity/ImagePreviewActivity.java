/*
 * Shows a list of image URIs in a pager of zoomable pages, with an "n/total" title that follows
 * the page shown. onCreate reads the list, the start position and the edit flag from the intent,
 * and the adapter builds one PhotoView per URI on demand. When editing, deleteCurrent removes the
 * current URI from the same list the adapter reads, forces every page to be rebuilt and marks the
 * list as edited. finish then puts that list in the result, and socket frames are ignored.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.imagezoom.PhotoView;
import com.calnolia.zzchatroom.tran.MessageEvent;

import java.util.ArrayList;

/**
 * 图片预览：左右滑动查看 extra "mArrayUri" 中的图片，从 "mPagerPosition" 开始。
 * With "needEdit" the current picture can be deleted; the remaining list goes back as the
 * result (RESULT_OK, extra "mArrayUri") when anything was deleted.
 */
public class ImagePreviewActivity extends BaseActivity {

	/**
	 * The adapter and deleteCurrent share this list, so removing an entry from it is what drops a
	 * page.
	 */
	private ArrayList<String> mArrayUri;
	private ViewPager mPager;
	private TextView mTitle;
	/**
	 * Set by the first deletion and read in finish, so leaving without deleting returns no data.
	 */
	private boolean isEdited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);

		Intent intent = getIntent();
		mArrayUri = intent.getStringArrayListExtra("mArrayUri");
		// A missing extra gives an empty list: the pager shows no page and the title reads "1/0".
		if (mArrayUri == null) {
			mArrayUri = new ArrayList<String>();
		}
		int position = intent.getIntExtra("mPagerPosition", 0);
		boolean needEdit = intent.getBooleanExtra("needEdit", false);

		mTitle = (TextView) findViewById(R.id.tv_image_preview_title);
		findViewById(R.id.tv_image_preview_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView delete = (TextView) findViewById(R.id.tv_image_preview_delete);
		delete.setVisibility(needEdit ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCurrent();
			}
		});

		mPager = (ViewPager) findViewById(R.id.vp_image_preview);
		mPager.setAdapter(new ImagePagerAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
		});
		// This is set after the adapter so the position is checked against the count. updateTitle
		// is also called directly because the listener need not fire for the first page.
		mPager.setCurrentItem(position);
		updateTitle();
	}

	private void updateTitle() {
		// The page index is zero-based, so the third of five pictures reads "3/5".
		mTitle.setText((mPager.getCurrentItem() + 1) + "/" + mArrayUri.size());
	}

	private void deleteCurrent() {
		if (mArrayUri.isEmpty()) {
			return;
		}
		// Removes by index. With five pictures and the third (index 2) shown, the list drops to
		// four and the pager stays at index 2, now on the old fourth picture, titled "3/4".
		mArrayUri.remove(mPager.getCurrentItem());
		isEdited = true;
		// Deleting the only picture closes the screen at once. finish still returns the now empty
		// list, because isEdited is already set.
		if (mArrayUri.isEmpty()) {
			finish();
			return;
		}
		mPager.getAdapter().notifyDataSetChanged();
		updateTitle();
	}

	@Override
	public void finish() {
		// setResult has to run before super.finish, since the result is taken when the activity
		// finishes. The back button, a tap on a picture and the last deletion all come through
		// here.
		if (isEdited) {
			Intent data = new Intent();
			data.putStringArrayListExtra("mArrayUri", mArrayUri);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	/**
	 * This override is empty, so frames from the bus never reach getMessage on this screen.
	 */
	@Override
	public void onEventMainThread(MessageEvent event) {
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mArrayUri.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Rebuild every page after a deletion.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new PhotoView, and a tap on it closes the preview like the back
			// button does.
			PhotoView photoView = new PhotoView(ImagePreviewActivity.this);
			photoView.enable();
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(mArrayUri.get(position), photoView);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added. The page object is the view itself,
			// which is what isViewFromObject compares.
			container.removeView((View) object);
		}
	}
}
