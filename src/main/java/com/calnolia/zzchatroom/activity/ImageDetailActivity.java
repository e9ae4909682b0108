/*
 * Shows one chat image full screen, animating a SmoothImageView out of the thumbnail bounds passed
 * as intent extras. A path not starting with "file" is decoded at once. Otherwise a loading dialog
 * appears and a background thread downloads the image to download_path. It either builds and saves
 * an AttachmentBean from img_sid or, without img_sid, looks up the message's attachment URL.
 * Workers report back through MyHandler on the main thread: code 0 stores the local path on the
 * matching P2pBean and shows the image, code 1 just shows it, and code 2 shows an error toast and
 * closes. showImage downsamples large files to the screen size before display.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.bean.P2pBean;
import com.calnolia.zzchatroom.util.DialogUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.widget.SmoothImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片预览页
 */
@SuppressWarnings("unused")
public class ImageDetailActivity extends Activity {
	/**
	 * Screen size in pixels, refreshed on each showImage call and used to choose the sample size.
	 */
	private int width, height;
	/**
	 * On-screen position and size of the thumbnail the image animates from; each is 0 when its
	 * extra is missing.
	 */
	private int mLocationX, mLocationY, mWidth, mHeight;
	private SmoothImageView imageView;
	private ExecutorService executorService;
	/**
	 * img_sid picks the download route in onCreate. downloadPath is the local file that both
	 * routes write and showImage then reads.
	 */
	private String sid, downloadPath ,img_sid;
	private AppContext appContext;
	private static final String TAG = ImageDetailActivity.class.getSimpleName();
	private Dialog dialog;

	private Handler mHandler = new MyHandler();
	/**
	 * Created with the activity, so it runs on the main thread, where the dialog and the image
	 * view may be touched. Codes 0 and 1 carry the local file path in the bundle under "path".
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage( msg);
			switch (msg.what) {
				case 0:
					String path = msg.getData().getString("path");
					try {
						// Only the content_mobile column of the message row with this sid is
						// rewritten, so it points at the downloaded file. If no row matches, this
						// is skipped and the image is still shown.
						P2pBean p2PMessageBean = appContext.myDbUtils.findFirst(Selector.from(P2pBean.class).where("sid", "=", sid));
						if(p2PMessageBean != null){
							p2PMessageBean.setContent_mobile(path);
							appContext.myDbUtils.update(p2PMessageBean, "content_mobile");
						}
						if(dialog.isShowing()){
							dialog.dismiss();
						}
						showImage(path);
					} catch (DbException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					String path2 = msg.getData().getString("path");
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					showImage(path2);
					break;
				case 2:
					ToolUtils.showToast(ImageDetailActivity.this,"异常");
					finish();
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		executorService =Executors.newCachedThreadPool();
		final String imagePath = getIntent().getStringExtra("image_path");
		// 发送信息的唯一标示
		sid = getIntent().getStringExtra("sid");
		img_sid = getIntent().getStringExtra("img_sid");
		// 记录下载路径
		downloadPath = getIntent().getStringExtra("download_path");
		mLocationX = getIntent().getIntExtra("locationX", 0);
		mLocationY = getIntent().getIntExtra("locationY", 0);
		mWidth = getIntent().getIntExtra("width", 0);
		mHeight = getIntent().getIntExtra("height", 0);
		imageView = new SmoothImageView(this);

		imageView.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY);
		imageView.transformIn();
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);
		// Only paths beginning with "file" take the download route; any other value is decoded
		// straight away as a local file.
		if (imagePath.startsWith("file")) {
			 dialog = DialogUtil.createLoadingDialog(this, "正在下载图片，请稍后...");
			dialog.setCancelable(true);
			dialog.show();
			Log.d(TAG, "走下载路线");
			if (img_sid != null && !img_sid.isEmpty()){
				// An img_sid of -200 is treated as an error: a toast is shown and the activity
				// closes without downloading.
				if(img_sid.equals("-200")){
					Toast.makeText(ImageDetailActivity.this, "图片异常", Toast.LENGTH_SHORT).show();
					finish();
				}else {
					executorService.execute(new SaveImgRunnable(downloadPath, img_sid));
				}
			}else {
				// 没有图片sid时，按消息sid查找附件地址下载
				new Thread() {
					@Override
					public void run() {
						try {
							AttachmentBean attachmentBean = appContext.myDbUtils.findFirst(
									Selector.from(AttachmentBean.class).where("messagesid", "=", sid));
							// Without an attachment row, the image_path extra itself is used as
							// the download URL.
							String url = imagePath;
							if (attachmentBean != null) {
								url = attachmentBean.getSrc();
							}
							ToolUtils.downloadImage(url, downloadPath);
							// Code 0 is posted once downloadImage returns. A DbException from the
							// lookup ends the thread with nothing posted, so the dialog stays
							// open.
							Message msg = Message.obtain();
							msg.what = 0;
							Bundle bundle = new Bundle();
							bundle.putString("path", downloadPath);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} else {
			Log.d(TAG, "走直接现实路线");
			showImage(imagePath);
		}
	}

	/**
	 * Reads only the bounds first, then decodes the pixels. For a 4000x3000 file on a 1080x1920
	 * screen, widthRatio is ceil(3.70)=4 and heightRatio is ceil(1.56)=2, so inSampleSize becomes
	 * 4. Files that fit the screen are decoded with default sampling. A file that cannot be
	 * decoded reports -1 bounds, takes that branch, decodes to null and closes the screen with a
	 * toast.
	 */
	private void showImage(String imagePath) {
		DisplayMetrics metrics = new DisplayMetrics();
		ImageDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		if (options.outWidth > width || options.outHeight > height) {
			int widthRatio = (int) Math.ceil(options.outWidth / (float) width);
			int heightRatio = (int) Math.ceil(options.outHeight / (float) height);
			int ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
			options.inJustDecodeBounds = false;
			options.inSampleSize = ratio;

			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
			if (bitmap == null) {
				Toast.makeText(ImageDetailActivity.this, "图片异常", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
			if (bitmap == null) {
				Toast.makeText(ImageDetailActivity.this, "图片异常", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	class SaveImgRunnable implements Runnable{
		String path ;
		String sid;
		public SaveImgRunnable(String path , String sid){
			this.path = path;
			this.sid = sid;
		}
		@Override
		public void run() {
			// buildAttachmentBean performs the download. The row is then saved, and code 1 carries
			// path to the handler.
			AttachmentBean attachmentBean = buildAttachmentBean(sid,path);
			try {
				AppContext.appContext.myDbUtils.save(attachmentBean);
				
				Message msg = Message.obtain();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Fills an AttachmentBean for sid with server-relative URLs for the full image and a 200-wide
	 * thumbnail. It downloads the full image to filepath and reads its pixel size from the file.
	 * Width, height, md5, type and nativepath are set only when the size can be read. A width of
	 * -1 or any exception posts code 2, which shows an error toast and closes the screen.
	 */
	public AttachmentBean buildAttachmentBean(String sid,String filepath){
		AttachmentBean attachmentBean = null; 
		try {
			attachmentBean = new AttachmentBean();
			attachmentBean.setSid(sid);
			attachmentBean.setSrc("filehandle.aspx?act=getimg&sid="+sid);
			ToolUtils.downloadImage(attachmentBean.getSrc(), filepath);
			attachmentBean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid="+sid+"&mode=7&width=200");
			int[] widthHeight = ToolUtils.getBitmapWidthHeight(filepath);
			if(widthHeight[0] != -1){
				attachmentBean.setWidth(String.valueOf(widthHeight[0]));
				attachmentBean.setHeight(String.valueOf(widthHeight[1]));
				attachmentBean.setMd5("");
				attachmentBean.setType("");
				attachmentBean.setNativepath(filepath);
			}else{
				Message msg = Message.obtain();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.what = 2;
			mHandler.sendMessage(msg);
		}
		
		return attachmentBean;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Passing 0 for both animations closes the screen with no transition. Other keys
			// return false, so they are left unconsumed.
			overridePendingTransition(0, 0);
			return true;
		}
		return false;
	}
}
