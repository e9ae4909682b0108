/*
 * Shows the numbered avatar drawables in a grid. A tap sends the chosen number to the server over
 * the socket and shows a loading dialog that cannot be cancelled. The request is tagged with a
 * random mark kept in sendSign, and onEventMainThread takes only the type-4 reply whose parent
 * mark matches. On that reply it dismisses the dialog; on success it updates the logged-in user's
 * head icon and finishes with the result. Any other answer shows a failure toast and leaves the
 * grid open for another try.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.UpDateHeadImage;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.SingleChatHelper;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置头像：从内置头像（drawable avatar_N）中选一个。The choice is sent to the server
 * (act "modifyheadimg", imgindex N); once it answers "1" the screen closes with result code 0
 * and extra "name" = N, the head icon code MyActivity / EditMyDataActivity show.
 */
public class SetMyHeadPhotosActivity extends BaseActivity {

	/** Highest avatar number looked for among the drawables. */
	private static final int MAX_AVATAR = 120;

	/**
	 * Runs parallel to images: index i holds the number and the drawable id of the same avatar,
	 * and the grid position indexes both lists.
	 */
	private final List<String> codes = new ArrayList<String>();
	private final List<Integer> images = new ArrayList<Integer>();
	/**
	 * The mark of the request that is waiting for its reply, or null when none is waiting.
	 */
	private String sendSign;
	/**
	 * Kept from the tap until the reply, so the success path knows which number was sent. A later
	 * tap replaces it.
	 */
	private String chosenCode;
	private CustomDia progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_my_head_photos);

		findViewById(R.id.tv_head_photos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The built-in avatars are the drawables avatar_1 .. avatar_MAX_AVATAR that exist.
		for (int i = 1; i <= MAX_AVATAR; i++) {
			// getIdentifier returns 0 when no drawable has that name, so gaps are skipped. With
			// avatar_1 to avatar_3 and avatar_5 present, codes are "1", "2", "3" and "5", and grid
			// position 3 sends "5".
			int resId = getResources().getIdentifier("avatar_" + i, "drawable", getPackageName());
			if (resId != 0) {
				codes.add(String.valueOf(i));
				images.add(resId);
			}
		}

		GridView grid = (GridView) findViewById(R.id.gv_head_photos);
		grid.setAdapter(new AvatarAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sendHeadImage(codes.get(position));
			}
		});
		// Created once and reused for every request. It cannot be cancelled, so it stays up until
		// a matching reply dismisses it.
		progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING).cancelable(false);
	}

	private void sendHeadImage(String code) {
		// Nothing is sent and no dialog is shown unless the device reports a network and the
		// socket client has started.
		if (!AppContext.mDeviceModel.isNetworkConnected() || !appContextStarted()) {
			ToastUtil.showShort("请检查网络是否正常连接");
			return;
		}
		chosenCode = code;
		// Each tap gets a new mark, so only the newest request's reply is accepted.
		sendSign = SingleChatHelper.getRandomMark();
		UpDateHeadImage msg = new UpDateHeadImage();
		msg.setType("3");
		msg.setVersion("150508");
		msg.setSignCurrent(sendSign);
		msg.setSignParent("");
		msg.setMarkCurrent("ZZCHAT0001");
		msg.setPageid(AppContext.pageId);
		msg.setFuid(AppContext.appContext.getLoginUser().getUserEternalId());
		msg.setDevicetype("3");
		msg.setAct("modifyheadimg");
		msg.setImgindex(code);
		// If getContent returns null, the dialog keeps its default text.
		if (progressDialog.getContent() != null) {
			progressDialog.getContent().setText("正在设置头像...");
		}
		progressDialog.show();
		// Turns the request into XML and hands it to the socket.
		SingleChatHelper.getData(UpDateHeadImage.writeXmlUpdateSystemHeadImage(msg));
	}

	private boolean appContextStarted() {
		return AppContext.appContext.isClientStart() && AppContext.sClient != null;
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		TranObject<String> msg = event.getObject();
		if (msg == null || msg.getType() != 4 || sendSign == null) {
			return;
		}
		ResponMessage message = ResponMessage.parseXml(new ByteArrayInputStream(msg.getObject().getBytes()));
		// Replies to other requests, including one for an earlier tap, are skipped.
		if (message == null || !sendSign.equals(message.getSignParent())) {
			return;
		}
		// Cleared at once, so a repeated reply with the same mark is ignored.
		sendSign = null;
		progressDialog.dismiss();
		if ("1".equals(message.getMsgStr())) {
			// Updates the in-memory own profile, when one is loaded, so code that reads it sees
			// the new icon code.
			if (AppContext.own != null) {
				AppContext.own.setHead_icon(chosenCode);
			}
			ToastUtil.showShort("头像设置成功");
			Intent data = new Intent();
			data.putExtra("name", chosenCode);
			// Both callers read the choice under result code 0.
			setResult(0, data);
			finish();
		} else {
			// The dialog is already dismissed and sendSign cleared, so another avatar can be
			// chosen.
			ToastUtil.showShort("头像设置失败，请稍后重试");
		}
	}

	private class AvatarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return codes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled view when the grid offers one. A new cell is 72 dp square, which
			// is 144 px at density 2.0.
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				int size = (int) (72 * getResources().getDisplayMetrics().density);
				iv = new ImageView(SetMyHeadPhotosActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			iv.setImageResource(images.get(position));
			return iv;
		}
	}
}
