package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.encrypt.DESA;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.ToastUtil;

/**
 * 扫一扫：相机预览，逐帧识别二维码。The app's visiting card QR holds the DESA-encrypted uid
 * (MyActivity); a card read opens that user's detail screen, where the user can be added as a
 * friend. Other QR codes are reported as unknown and scanning goes on.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private boolean handled = false;
	/** The last QR text that was not a card, so its toast is shown once. */
	private String lastUnknown;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mipca_capture);
		findViewById(R.id.tv_capture_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.sv_capture_preview)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on every resume, so scanning works again when the screen comes back into view.
		handled = false;
		try {
			// open throws a RuntimeException when the camera is busy or not permitted; the catch
			// below then closes the screen with a toast.
			camera = Camera.open();
			// Only the on-screen preview is turned 90 degrees for portrait; frames given to
			// onPreviewFrame keep the sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			// Surface and camera can be ready in either order; whichever comes second starts the
			// preview, here or in surfaceCreated.
			if (hasSurface) {
				startPreview();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ToastUtil.showShort("无法打开相机，请检查相机权限");
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause so other apps can use it; onResume opens it again.
		closeCamera();
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** Each preview frame (NV21: its first width*height bytes are the grey levels) is searched for a QR code. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (handled || data == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		// A frame shorter than the grey plane is skipped; at 640x480 it needs at least 307200
		// bytes.
		if (data.length < size.width * size.height) {
			return;
		}
		// The whole frame is scanned, uncropped and not mirrored (last argument false).
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			handleDecode(result.getText());
		} catch (ReaderException e) {
			// No code in this frame; the next one is tried.
		} finally {
			// The reader is reset after every frame, found or not, so no state carries into the
			// next one.
			reader.reset();
		}
	}

	private void handleDecode(String text) {
		String uid;
		try {
			// Any text that fails to decrypt counts as not a visiting card.
			uid = DESA.decrypt(text);
		} catch (Exception e) {
			// The toast shows once per distinct text, though the same code stays in view across
			// many frames.
			if (!text.equals(lastUnknown)) {
				lastUnknown = text;
				ToastUtil.showShort("无法识别的二维码");
			}
			return;
		}
		// Set before starting the detail screen so frames still arriving before finish cannot open
		// a second one.
		handled = true;
		Intent intent = new Intent(this, FriendDetailActivity.class);
		intent.putExtra("friendId", uid);
		// Only the uid is known from the card, so the name is passed empty.
		intent.putExtra("friendname", "");
		startActivity(intent);
		finish();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
	}
}
