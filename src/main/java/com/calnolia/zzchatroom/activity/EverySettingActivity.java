/*
 * Turns an existing chat message, passed in the intent, into an editable post with a title,
 * content, optional reward score, photos, emoji and attachments, and sends it to the chat server.
 * parXml and buildMsgBean split the message's full content into typed parts. setViewText routes
 * those parts into the text fields, the attachment list and the share list, and dowImg starts
 * background downloads of embedded images into the photo grid. On publish, the photos upload one
 * at a time through UploadUtil, and each success callback fetches thumbnail ids; after the last
 * one, addTopic builds, encrypts and sends the XML request. The server's reply arrives through
 * onEventAsync and getMessage and reaches the main thread through myHandler, matched by the random
 * signature stored in signCurrent.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.TopicAddActivity.PhotoData;
import com.calnolia.zzchatroom.adapter.EveryHeadFileAdapter;
import com.calnolia.zzchatroom.adapter.TopicEveryShareListAdapter;
import com.calnolia.zzchatroom.bean.EverySendSettingInfo;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.OsChatInfo;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Image;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.Text;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean.TypeBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.bean.ZZChatMessageBean;
import com.calnolia.zzchatroom.bean.ZZChatMsgRespon;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.fragment.ShowGridViewAdapter;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.PhotoOperate;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.util.UploadUtil.UploadListener;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Overrides onEventMainThread from BaseActivity, which delivers MessageEvent callbacks;
 * onEventAsync receives the server replies this screen acts on.
 */
public class EverySettingActivity extends BaseActivity {

	private Button add_topic_btn;
	private GridView gv;
	private ListView shareListView;
	private ShowGridViewAdapter adapter;
	private TopicEveryShareListAdapter shareListAdapter;
	private ImageLoader imageLoader;

	/**
	 * Title, content and reward-score inputs. The score field is hidden for tourists and for any
	 * user who is not the sender of the source message.
	 */
	private EditText add_topic_name, add_topic_content, add_topic_seco;
	/**
	 * appendix is made visible only when the source message has file parts, and tapping it opens
	 * the attachment popup.
	 */
	private TextView add_topic_type, head_text_title, head_text_num,
			appendix;
	private TextView head_text_count;

	/**
	 * Validated inputs captured when publish is pressed; read later from an upload callback thread
	 * once every photo has been uploaded.
	 */
	private TopicBean topicBean;

	private ImageView popPhoto;
	private CheckBox popEmoji;

	private CustomDia progressDialog;

	private AppContext appContext;

	/**
	 * Source message from the intent extra "zzchatmsgrespon". init and parXml dereference it, so
	 * the activity needs this extra to start.
	 */
	private ZZChatMsgRespon chatMsg;

	/**
	 * Random signature of the last request sent by addTopic. It is written on a pool thread, and
	 * getMessage forwards only replies whose parent signature equals it.
	 */
	private String signCurrent;

	private LinearLayout head_view;
	private ScrollView scrollView;

	/**
	 * Shared by the image-download runnables and the send runnable in addTopic.
	 */
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool(); // 线程池
	PhotoOperate photoOperate = new PhotoOperate(this);

	private ArrayList<ImageInfo> mPickData = new ArrayList<ImageInfo>();
	/**
	 * Photos shown in the grid; ShowGridViewAdapter holds this same list instance, so
	 * notifyDataSetChanged reflects in-place edits. It is changed on the main thread and read by
	 * upload threads.
	 */
	private ArrayList<PhotoData> mData = new ArrayList<PhotoData>();

	/**
	 * Server source ids of uploaded photos, appended in upload order and passed to writeXml.
	 */
	private ArrayList<String> sourId = new ArrayList<String>();
	/**
	 * Paths of emoji images placed in the content, both from the source message and from the emoji
	 * keyboard; passed to writeXml.
	 */
	private ArrayList<String> emojList;

	public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();

	private UploadFileMsg uploadFileMsgInterface = new UploadFileMsg();

	/**
	 * Parts of the source message whose type is "2" (files); backs the attachment popup and goes
	 * into the request XML.
	 */
	private ArrayList<ZZChatMsgRespon> headFile = new ArrayList<ZZChatMsgRespon>();

	private EveryHeadFileAdapter fileAdapter = null;

	/**
	 * Share-style parts (types "10" to "15") shown in shareListView and sent with the request.
	 */
	private List<ZZChatMsgRespon> listShare = new ArrayList<>();

	/**
	 * Index in mData of the photo being uploaded; reset to 0 in sendData and advanced by each
	 * upload success callback.
	 */
	private int i = 0;
	/**
	 * Count of thumbnail lookups finished in the current upload round; compared with mData.size()
	 * to decide when to send.
	 */
	private int thumbDone = 0;

	/**
	 * Thumbnail ids from the server, one list per thumbnail size, filled under a lock on the
	 * activity.
	 */
	private ArrayList<String> thumbimgList = new ArrayList<>();
	private ArrayList<String> thumbimg200List = new ArrayList<>();

	public static final int RESULT_REQUEST_FOLLOW = 1002;
	/**
	 * Request code for PhotoPickActivity, checked in onActivityResult.
	 */
	public static final int RESULT_REQUEST_PICK_PHOTO = 1003;
	public static final int RESULT_REQUEST_PHOTO = 1005;
	public static final int RESULT_REQUEST_LOCATION = 1006;
	public static final int RESULT_REQUEST_IMAGE = 1007;
	public static final int RESULT_REQUEST_TOPIC = 1008;

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();

				// The reply is JSON with string fields status and msg; the status must be the text
				// "true", in any case, for success.
				String result = (String) (msg.obj);

				JSONObject obj = JSON.parseObject(result);

				String status = obj.getString("status");
				String msgStr = obj.getString("msg");
				obj.getString("data");

				if (status.equalsIgnoreCase("true")) {

					ToastUtil.showShort("挂单添加成功！");

					// Result code 1 with an empty intent tells the caller the post was added, and
					// the screen then closes.
					Intent intent = new Intent();
					setResult(1, intent);
					EverySettingActivity.this.finish();

				} else {

					// Known failure codes in msg get specific toasts; any other code gets the
					// generic failure toast.
					if (msgStr.equalsIgnoreCase("score_not_enough")) {
						ToastUtil.showShort("积分不足！");
					} else if (msgStr.equalsIgnoreCase("delete_score_error")) {
						ToastUtil.showShort("发布悬赏扣分出错！");
					} else {
						ToastUtil.showShort("挂单添加失败！");
					}

				}

				break;

			case 2:

				// facePath comes from sendFaceMsg, for example
				// "/ChatRoom/images/baiduface//bobo/b01.gif"; the text between the last "/" and
				// the last "." ("b01") is used as a drawable resource name.
				String facePath = msg.obj.toString();

				emojList.add(facePath);

				String str = facePath.substring(
						facePath.lastIndexOf("/") + 1,
						facePath.lastIndexOf("."));

				ApplicationInfo appInfo = getApplicationInfo();
				int resID = getResources().getIdentifier(str, "drawable",
						appInfo.packageName);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						resID);
				// Halves the bitmap in both dimensions before showing it inline.
				bitmap = small(bitmap);
				ImageSpan imageSpan = new ImageSpan(
						EverySettingActivity.this, bitmap);

				// A two-character placeholder whose whole range, 0 to 2, carries the ImageSpan, so
				// the emoji shows as one picture in the EditText.
				String iconText = "☯▩";
				SpannableString spannableString = new SpannableString(iconText);
				spannableString.setSpan(imageSpan, 0, 2,
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

				add_topic_content.append(spannableString);

				break;

			case 3:
				// A non-null obj is a finished download. A null obj with arg1 1 is a failed
				// download. A null obj with arg1 0 is the post dowImg makes when no download is
				// expected.
				if (msg.obj != null) {
					mData.add((PhotoData) msg.obj);
				} else if (msg.arg1 == 1) {
					imgSize--;
				}
				adapter.notifyDataSetChanged();
				// The grid is shown only when the adapter reports more than one cell.
				gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE
						: View.GONE);

				// Example: three image parts with one failed download give imgSize 2, so the
				// dialog closes after the second photo is added.
				if (mData.size() == imgSize) {
					progressDialog.dismiss();
				}
				break;

			// An image upload failed or the post could not be written: nothing is sent.
			case 4:
				progressDialog.dismiss();
				ToastUtil.showShort("挂单添加失败！");
				break;

			default:

				break;

			}
		}

	};

	int imgSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.topic_add);

		// This loading dialog stays up until case 3 finds every expected photo in mData.
		progressDialog = new CustomDia(EverySettingActivity.this,
				CustomDia.DiaType.LOADING).cancelable(true).contentText("加载数据中...")
				.show();

		appContext = (AppContext) getApplicationContext();
		// Places the emoji keyboard fragment into its container; onResume keeps it hidden when the
		// screen returns to the front.
		getFragmentManager().beginTransaction()
				.replace(R.id.emoji_keyboard_fragment, keyboardFragment)
				.commit();

		imageLoader = ImageLoader.getInstance();

		chatMsg = (ZZChatMsgRespon) getIntent().getSerializableExtra(
				"zzchatmsgrespon");

		emojList = new ArrayList<>();

		// Views and adapters must exist before init and setViewText use them, so this call comes
		// first.
		findViewById();

		init();

		// Parses the source message and fills the fields, lists and photo downloads from it.
		setViewText(parXml(chatMsg));

		setListent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		keyboardFragment.hideEmojiKeyBoard();
	}

	private void init() {

		head_view.setVisibility(View.VISIBLE);
		head_text_count.setVisibility(View.GONE);
		head_text_title.setText("设置挂单");
		head_text_num.setVisibility(View.VISIBLE);
		head_text_num.setText("返回");

		// A tourist cannot set a reward score.
		if (AppContext.isTourist) {
			add_topic_seco.setVisibility(View.GONE);
		}

		String speakId = AppContext.appContext.getLoginUser().getUserEternalId();

		// Only the sender of the source message may set a reward score.
		if (!chatMsg.getSenderid().equals(speakId)) {
			add_topic_seco.setVisibility(View.GONE);
		}

		// Emoji taps are routed through myHandler case 2, which adds the path to emojList and
		// appends the image span to the content.
		keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {

			@Override
			public void onEmojiClick(Emojicon v) {

				String facePath = sendFaceMsg(v);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = facePath;
				myHandler.sendMessage(msg);

			}

			@Override
			public void onDeleteButtonClick(View v) {
				// 退格按钮触发
			}
		});

		// Removes every photo whose uri equals the removed one, then refreshes the grid.
		adapter.setCallbackFrom(new ShowGridViewAdapter.CallBack() {

			@Override
			public void removePick(View v, PhotoData data) {
				for (int i = 0; i < mData.size(); i++) {
					if (mData.get(i).uri.equals(data.uri)) {
						mData.remove(data);
					}
				}
				adapter.notifyDataSetChanged();
				gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE
						: View.GONE);
			}
		});

	}

	// 初始化条目显示
	private void setViewText(List<ZZChatMsgRespon> tmpInfo) {

		// listh collects image parts (type "7") for download; list1 collects share parts.
		ArrayList<ZZChatMsgRespon> listh = new ArrayList<>();

		ArrayList<ZZChatMsgRespon> list1 = new ArrayList<>();

		for (int i = 0; i < tmpInfo.size(); i++) {

			listShare.clear();

			switch (tmpInfo.get(i).getMsgType()) {

			// Text ("0"), url ("3") and any other unlisted type land here. The text is appended to
			// both title and content, with every literal "null" substring removed.
			default:

				add_topic_content.append(tmpInfo.get(i).getContent_mobile()
						.getText().replace("null", ""));

				add_topic_name.append(tmpInfo.get(i).getContent_mobile()
						.getText().replace("null", ""));

				break;

			// Emoji parts carry text like "['b01.gif']". Removing the quotes and ".gif" gives
			// "[b01]"; sendFaceMsgStr turns that into the image path, and dropping the brackets
			// gives the drawable name "b01".
			case "1":

				String str = tmpInfo.get(i).getContent_mobile().getText()
						.replace("'", "").replace(".gif", "");

				emojList.add(sendFaceMsgStr(str));
				ApplicationInfo appInfo = getApplicationInfo();

				str = str.replace("[", "");
				str = str.replace("]", "");

				int resID = getResources().getIdentifier(str, "drawable",
						appInfo.packageName);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						resID);
				bitmap = small(bitmap);
				ImageSpan imageSpan = new ImageSpan(EverySettingActivity.this,
						bitmap);

				String iconText = "☯▩";
				SpannableString spannableString = new SpannableString(iconText);
				spannableString.setSpan(imageSpan, 0, 2,
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

				add_topic_content.append(spannableString);

				break;

			// A file part adds its file name to the title, is kept in headFile, and rebuilds the
			// attachment adapter.
			case "2":

				add_topic_name.append(tmpInfo.get(i).getContent_mobile()
						.getFile().replace("null", ""));

				headFile.add(tmpInfo.get(i));

				setHeadFileListView();

				break;

			case "7":

				listh.add(tmpInfo.get(i));

				break;

			case "10":
			case "11":
			case "12":
			case "13":
			case "14":
			case "15":

				list1.add(tmpInfo.get(i));

				break;
			}
		}

		// listShare is filled only after the loop, so it ends holding exactly the share parts.
		listShare.addAll(list1);
		shareListAdapter.notifyDataSetChanged();

		// The list sits inside a ScrollView, so each row is measured unbounded and the list is
		// given the summed height; for example, three 120px rows with a 2px divider give 366px.
		if (shareListAdapter.getCount() > 1) {
			int totalHeight = 0;

			for (int i = 0, len = shareListAdapter.getCount(); i < len; i++) {

				View listItem = shareListAdapter.getView(i, null, shareListView);
				listItem.measure(0, 0);

				int list_child_item_height = listItem.getMeasuredHeight()
						+ shareListView.getDividerHeight();
				totalHeight += list_child_item_height;
			}

			ViewGroup.LayoutParams params = shareListView.getLayoutParams();
			params.height = totalHeight;
			shareListView.setLayoutParams(params);
		}

		// Starts background downloads of the image parts; the loading dialog waits for them.
		dowImg(listh);
	}

	private void setHeadFileListView() {
		if (headFile != null && headFile.size() > 0) {
			appendix.setVisibility(View.VISIBLE);
			// A new adapter over headFile is built on each call, so the popup uses the one built
			// last.
			fileAdapter = new EveryHeadFileAdapter(this, headFile);
		}
	}

	void dowImg(ArrayList<ZZChatMsgRespon> listh) {

		// The loading dialog closes in case 3 once mData has as many photos as there are image
		// parts to download. When none is expected, case 3 is posted so the dialog still closes.
		imgSize = listh.size();

		for (int i = 0; i < listh.size(); i++) {

			// Example: for a source "file...?sid=AB12&mode=1", start is just after "sid=" and end
			// is at "&mode", giving "AB12"; without "&mode" the id runs to the end of the string.
			String imgSrc = listh.get(i).getContent_mobile().getImg_src();

			String imgSid;

			if (imgSrc.startsWith("file")) {
				int start = imgSrc.indexOf("sid=") + 4;
				int end = imgSrc.indexOf("&mode");

				if (end != -1) {
					imgSid = imgSrc.substring(start, end);
				} else {
					imgSid = imgSrc.substring(start);
				}
			} else {
				// Sources not starting with "file" take the part's own sid, but they are not
				// downloaded and lower imgSize instead.
				imgSid = listh.get(i).getContent_mobile().getImg_sid();
			}

			if (imgSrc.startsWith("file")) {

				// The XML escape "&amp;" is turned back into "&" before the URL is used for
				// download.
				imgSrc = imgSrc.replace("&amp;", "&");
				// Reserves a new local file named after the id for the download to write into.
				String downloadPath = createNewDownloadFile(imgSid);

				// No download is started for the id "-200", and it is not counted in imgSize.
				if (!imgSid.equals("-200"))
					cachedThreadPool.execute(new SaveImgRunnable(downloadPath,
							imgSid, imgSrc));
				else
					imgSize--;
			} else {
				imgSize--;
			}

		}

		// For example, with no image parts or only skipped ones, imgSize is 0 and case 3 closes
		// the dialog at once.
		if (imgSize <= 0) {
			myHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Maps an emoji code to its image path. The first letter picks the subfolder, and any other
	 * letter leaves it empty. Example: "[c12]" gives
	 * "/ChatRoom/images/baiduface//babycat/c12.gif".
	 */
	private String sendFaceMsgStr(String v) {
		String faceSrc = "";
		String facePath = "/ChatRoom/images/baiduface/";
		String emojiStr = v;

		emojiStr = emojiStr.replace("[", "");
		emojiStr = emojiStr.replace("]", "");

		emojiStr = emojiStr + ".gif";
		if (emojiStr.startsWith("c")) {
			faceSrc = "/babycat/";
		} else if (emojiStr.startsWith("b")) {
			faceSrc = "/bobo/";
		} else if (emojiStr.startsWith("i")) {
			faceSrc = "/face/";
		} else if (emojiStr.startsWith("w")) {
			faceSrc = "/ldw/";
		} else if (emojiStr.startsWith("t")) {
			faceSrc = "/tsj/";
		} else if (emojiStr.startsWith("y")) {
			faceSrc = "/youa/";
		}

		facePath = facePath + faceSrc + emojiStr;
		return facePath;
	}

	/**
	 * The same mapping as sendFaceMsgStr, taking the code from the tapped Emojicon.
	 */
	private String sendFaceMsg(Emojicon v) {
		String faceSrc = "";
		String facePath = "/ChatRoom/images/baiduface/";
		String emojiStr = v.getEmojiStr();

		emojiStr = emojiStr.replace("[", "");
		emojiStr = emojiStr.replace("]", "");

		emojiStr = emojiStr + ".gif";
		if (emojiStr.startsWith("c")) {
			faceSrc = "/babycat/";
		} else if (emojiStr.startsWith("b")) {
			faceSrc = "/bobo/";
		} else if (emojiStr.startsWith("i")) {
			faceSrc = "/face/";
		} else if (emojiStr.startsWith("w")) {
			faceSrc = "/ldw/";
		} else if (emojiStr.startsWith("t")) {
			faceSrc = "/tsj/";
		} else if (emojiStr.startsWith("y")) {
			faceSrc = "/youa/";
		}

		facePath = facePath + faceSrc + emojiStr;
		return facePath;
	}

	private void setListent() {

		popPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPhotoPickActivity();
			}
		});

		popEmoji.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the emoji keyboard also hides the soft keyboard so the two do not
				// overlap.
				if (!keyboardFragment.isShow()) {
					keyboardFragment.showEmojiKeyBoard();
					hideSoftInputView();
				} else {
					keyboardFragment.hideEmojiKeyBoard();
				}

			}
		});

		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cell just after the last photo opens the picker; any photo cell opens the
				// preview at that position with every photo uri.
				if (position == mData.size()) {
					startPhotoPickActivity();

				} else {
					Intent intent = new Intent(EverySettingActivity.this,
							ImagePreviewActivity.class);

					ArrayList<String> arrayUri = new ArrayList<String>();
					for (PhotoData item : mData) {
						arrayUri.add(item.uri.toString());
					}

					intent.putExtra("mArrayUri", arrayUri);
					intent.putExtra("mPagerPosition", position);
					startActivity(intent);

				}

			}
		});

		add_topic_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String name = add_topic_name.getText().toString().trim();
				String content = add_topic_content.getText().toString().trim();
				String score = add_topic_seco.getText().toString().trim();

				// The title is emoji-filtered. The content is filtered and then encoded, so the
				// 500 limit applies to the encoded length.
				name = EmojiFilter.filterEmoji(name);
				content = StrDecodeAndEncod.encode(EmojiFilter
						.filterEmoji(content));

				// The length limits are checked before the empty-title check.
				if (name.length() > 200) {
					ToastUtil.showShort("挂单标题不能超过200字！");
				} else if (content.length() > 500) {
					ToastUtil.showShort("挂单内容不能超过500字！");
				} else {

					if (name.isEmpty()) {
						ToastUtil.showShort("话题名称不能为空！");
						return;
					} else {

						// The score is optional. When given, it must parse as a float and, once
						// printed back as a float, have at most two digits after the point. For
						// example, "5" becomes "5.0" and passes, while "1.234" has three digits
						// and is rejected.
						if (!score.isEmpty()) {
							try {
								float scoreFloat = Float.parseFloat(score);
								score = "" + scoreFloat;

								int len = score.length() - 1
										- score.indexOf(".");

								if (len > 2) {
									ToastUtil.showShort("话题悬赏积分小数点后不能超过两位小数！");
									return;
								}

							} catch (NumberFormatException e) {
								ToastUtil.showShort("请输入正确的悬赏分！");
								return;
							}
						}

					}

					// Stored in a field because, when photos exist, it is sent later from the
					// upload callback rather than from here.
					topicBean = new TopicBean(name, content, score);

					sendData();

				}
			}
		});

		head_text_num.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		appendix.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHeadFilePopWindow();
			}
		});

	}

	public void sendData() {

		// Reuses the loading dialog with new text; it is closed by handler case 1 or case 4.
		progressDialog.contentText("正在添加挂单……").show();

		// Every press uploads the picked photos again, so ids of photos removed since an earlier
		// round are not sent. Uploads start at index 0, and the success callback uploads the rest
		// in order. With no photos the topic is sent at once.
		if (mData.size() > 0) {
			sourId.clear();
			thumbimgList.clear();
			thumbimg200List.clear();
			i = 0;
			thumbDone = 0;
			uploadImage(mData.get(i).uri.toString());

		} else {

			addTopic(topicBean);

		}
	}

	private void showHeadFilePopWindow() {
		// 一个自定义的布局，作为显示的内容
		View view = LayoutInflater.from(this).inflate(
				R.layout.every_headfile, null);
		ListView everyFileList = (ListView) view.findViewById(R.id.every_file);

		// 创建一个PopuWidow对象
		final PopupWindow pop = new PopupWindow(this);
		// 修改背景颜色和背景
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 设置宽度和高度
		int w = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.6);
		pop.setWidth(w);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置外部可以触摸
		pop.setOutsideTouchable(true);
		// 手动添加动画效果
		pop.setAnimationStyle(R.style.PopupAnimation_headfile);
		pop.setFocusable(true);

		// The adapter exists only when the message had at least one file part.
		if (fileAdapter != null) {
			everyFileList.setAdapter(fileAdapter);
		}

		// 设置显示的内容
		pop.setContentView(view);
		// 显示的位置
		pop.showAtLocation(appendix, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		everyFileList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				ZZChatMsgRespon entity = null;
				try {
					// A position outside headFile leaves entity null instead of throwing.
					entity = headFile.get(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (entity != null) {
					entity.getFileStatus();
				}
			}
		});
	}

	// 上传图片
	private void uploadImage(String filePath) {

		// The random value lies between 10,000,000 and 109,999,999; its uppercase MD5 hex serves
		// as the upload's mark.
		int random = 10000000 + (int) ((Math.random()) * 100000000);
		String flagStr = String.valueOf(random);
		String fileMark = EncryptUtil.get32MD5Str(flagStr).toUpperCase(Locale.CHINESE);

		String tFileName = FileUtil.getFileName(filePath);

		uploadFile(filePath.substring(7, filePath.length()), fileMark,
				tFileName);
	}

	// 实际进行上传处理
	private void uploadFile(final String filePath, final String flagStr,
			final String tFileName) {

		Thread uploadThread = new Thread() {
			@Override
			public void run() {

				// The file name is recomputed here from the path, with spaces removed, and
				// replaces the parameter of the same name.
				String tFileName = FileUtil.getFileName(filePath).replace("\\s",
						"");
				tFileName = tFileName.replace(" ", "");
				tFileName = tFileName.trim();

				UploadUtil uploadUtil = UploadUtil.getInstance();

				// UploadUtil is a shared instance, so any upload in progress is stopped first; the
				// thread then waits 1.5 seconds before starting the new one.
				uploadUtil.stopUpload();

				try {

					Thread.sleep(1500);

					UploadInfo info = new UploadInfo();
					info.setFileMark(flagStr);
					info.setFilePath(filePath);
					info.setFileName(tFileName);
					// Results come back to uploadFileMsgInterface, which drives the next upload
					// and the final send.
					info.setUploadListener(uploadFileMsgInterface);

					info.setReceiverId(null);
					info.setReceiverName(null);

					uploadUtil.setUploadInfo(info);
					uploadUtil.startUpload();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		uploadThread.start();
	}

	private void startPhotoPickActivity() {

		// The remaining free slots; with none left, the picker is not opened.
		int count = AppContext.MAXIMG - mData.size();
		if (count <= 0) {
			ToastUtil.showShort(String.format("最多能添加%d张图片", AppContext.MAXIMG));
			return;
		}

		Intent intent = new Intent(EverySettingActivity.this,
				PhotoPickActivity.class);
		intent.putExtra("EXTRA_MAX", AppContext.MAXIMG);

		ArrayList<ImageInfo> pickImages = new ArrayList<ImageInfo>();
		for (PhotoData item : mData) {
			pickImages.add(item.mImageinfo);
		}

		// Passes the current picks to the picker along with the maximum count.
		intent.putExtra("EXTRA_PICKED", pickImages);

		startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RESULT_REQUEST_PICK_PHOTO
				&& resultCode == Activity.RESULT_OK) {

			try {

				// The picker's result replaces the whole selection, including any photos
				// downloaded from the source message.
				mData.clear();
				ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data
						.getSerializableExtra("data");

				for (ImageInfo item : pickPhots) {
					Uri uri = Uri.parse(item.path);

					// Each picked image is scaled or copied to a separate file before being added;
					// an exception stops the loop and keeps the photos added so far.
					File outputFile = photoOperate.scal(uri);
					mData.add(new PhotoData(outputFile, item));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();

			gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

		}

	}

	private void findViewById() {
		gv = (GridView) findViewById(R.id.viewshow);

		popPhoto = (ImageView) findViewById(R.id.popPhoto);
		popEmoji = (CheckBox) findViewById(R.id.popEmoji);

		// Tablets show six photos per row, other devices four.
		if (AppContext.mDeviceModel.isTablet()) {
			gv.setNumColumns(6);
		} else {
			gv.setNumColumns(4);
		}
		adapter = new ShowGridViewAdapter(this, mData);
		gv.setAdapter(adapter);
		gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

		shareListView = (ListView) findViewById(R.id.lv_share);

		shareListAdapter = new TopicEveryShareListAdapter(this, listShare, 2);
		shareListView.setAdapter(shareListAdapter);

		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		head_view = (LinearLayout) findViewById(R.id.head_view);
		head_text_title = (TextView) findViewById(R.id.head_text_title);

		head_text_num = (TextView) findViewById(R.id.head_text_num);

		head_text_count = (TextView) findViewById(R.id.head_text_count);

		// The header's right button serves as the publish button.
		add_topic_btn = (Button) findViewById(R.id.rightButton);
		add_topic_btn.setVisibility(View.VISIBLE);
		add_topic_btn.setText("发布");

		add_topic_name = (EditText) findViewById(R.id.add_topin_name);
		add_topic_name.setHint("请输入挂单标题");

		add_topic_content = (EditText) findViewById(R.id.add_topin_content);
		add_topic_type = (TextView) findViewById(R.id.add_topic_zhuanye);

		add_topic_type.setVisibility(View.GONE);

		add_topic_seco = (EditText) findViewById(R.id.add_topic_seco);

		// 隐藏时间选择功能
		EditText add_topic_date = (EditText) findViewById(R.id.add_topic_date);
		// The date field from the shared layout is hidden here.
		add_topic_date.setVisibility(View.GONE);

		appendix = (TextView) findViewById(R.id.appendix);

	}

	public void getMessage(TranObject msg) {
		// The event object is an XML string, turned into bytes with the platform default charset
		// for parsing.
		String str = (String) msg.getObject();

		InputStream inputStream = new ByteArrayInputStream(str.getBytes());

		switch (msg.getType()) {

		case 4:

			ResponMessage message = ResponMessage.parseXml(inputStream);

			// Only a reply whose parent signature equals the signature of this screen's last
			// request is handed to myHandler; every other reply is ignored.
			if (message.getSignParent() != null && signCurrent != null) {
				if (signCurrent.equals(message.getSignParent())) {
					String msgStr = message.getMsgStr();

					Message mes = Message.obtain();
					mes.what = 1;
					mes.obj = msgStr;
					myHandler.sendMessage(mes);
				}
			}

			break;

		default:
			break;
		}
	}

	public void addTopic(final TopicBean bean) {

		cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {

				// The request is built and sent only while the socket client is running; otherwise
				// the runnable returns without sending.
				if (appContext.isClientStart() && AppContext.sClient != null) {

					TranObject<String> o = new TranObject<String>(3);
					EverySendSettingInfo msg = new EverySendSettingInfo();

					msg.setType("3");
					msg.setVersion("150508");

					// A fresh signature per send, stored in signCurrent so getMessage can match
					// the reply.
					int n = 10000000 + (int) ((Math.random()) * 100000000);
					String str = String.valueOf(n);

					msg.setSignCurrent(EncryptUtil.get32MD5Str(str).toUpperCase(Locale.CHINESE));

					signCurrent = msg.getSignCurrent();

					msg.setSignParent("");
					msg.setMarkCurrent("ZZCHAT0001");
					msg.setPageid(AppContext.pageId);
					msg.setFuid(appContext.getLoginUser().getUserEternalId());
					msg.setAct("setquestion");
					msg.setDevicetype("3");

					msg.setMsg_guid(chatMsg.getGuid());
					msg.setChatroomguid(chatMsg.getChatroomgUid());
					msg.setCur_uid(chatMsg.getSenderid());

					// If the admin list is non-empty, the user's uid is set as admin uid.
					// Otherwise, if the pro list is non-empty, it is set only when a pro entry's
					// guid equals this room's guid; failing that, the superpro list is checked the
					// same way.
					if (AppContext.os != null) {

						OsChatInfo[] admins = AppContext.os.getAdmin();
						OsChatInfo[] pros = AppContext.os.getPro();
						OsChatInfo[] superpros = AppContext.os
								.getSuperpro();

						if (admins != null && admins.length > 0) {
							msg.setCur_admin_uid(AppContext.own.getUid());
						} else if (pros != null && pros.length > 0) {

							for (OsChatInfo keeper : pros) {
								if (keeper.getGuid().equals(
										chatMsg.getChatroomgUid())) {
									msg.setCur_admin_uid(AppContext.own
											.getUid());
								}
							}

						} else if (superpros != null && superpros.length > 0) {
							for (OsChatInfo superkeeper : superpros) {
								if (superkeeper.getGuid().equals(
										chatMsg.getChatroomgUid())) {
									msg.setCur_admin_uid(AppContext.own
											.getUid());
								}
							}
						}
					}

					// Title, content and score are emoji-filtered once more before going into the
					// XML.
					msg.setTitle(EmojiFilter.filterEmoji(bean.tName));
					msg.setContent(EmojiFilter.filterEmoji(bean.tContent));
					msg.setRewardscore(EmojiFilter.filterEmoji(bean.tScore));

					// Combines the form fields with the uploaded ids, emoji paths, photos, files,
					// shares and thumbnail ids into one XML body.
					String mobileXml = msg.writeXml(msg, sourId, emojList, mData,
							headFile, listShare, thumbimgList, thumbimg200List);

					mobileXml = mobileXml.replace("&amp;", "&");
					// An empty body posts case 4, which closes the dialog and shows the failure
					// toast.
					if (mobileXml.isEmpty()) {
						myHandler.sendEmptyMessage(4);
						return;
					}

					// The XML is wrapped with message type 3 and the same mark as setMarkCurrent
					// before sending.
					String signMsg = EncryptUtil.getEncryptMsgString(
							3, "ZZCHAT0001", mobileXml);

					o.setObject(signMsg);

					AppContext.sClient.sendMsg(o);
				}

			}
		});

	}

	@Override
	public void onEventMainThread(MessageEvent msg) {

	}

	/**
	 * Runs off the main thread; getMessage forwards matched replies to myHandler.
	 */
	public void onEventAsync(MessageEvent msg) {
		if (msg.getObject() != null) {
			getMessage(msg.getObject());
		}
	}

	/**
	 * Hides the soft keyboard for the content field, then sleeps 80 ms on the calling thread,
	 * which is the main thread when called from the emoji toggle.
	 */
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));

		manager.hideSoftInputFromWindow(
				add_topic_content.getWindowToken(), 0);
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	// 如果详情界面显示了表情就隐藏表情
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Back first closes the emoji keyboard if it is open; only otherwise does the default key
		// handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyboardFragment.isShow()) {
			keyboardFragment.hideEmojiKeyBoard();
			processed = true;
		} else {
			processed = super.onKeyUp(keyCode, event);
		}
		return processed;
	}

	// 定义条目的数据里
	public static class TopicBean {

		String tName;
		String tContent;
		String tScore;

		public TopicBean(String tName, String tContent, String tScore) {

			this.tName = tName;
			this.tContent = tContent;
			this.tScore = tScore;
		}

	}

	/**
	 * Called by UploadUtil for each photo; a success starts the next upload and a failure aborts
	 * the round.
	 */
	class UploadFileMsg implements UploadListener {

		@Override
		public void uploadSuccess(final String successResult,
				final String mark, final String receiverId,
				final String receiverName) {
			new Thread() {
				public void run() {

					// The source id is the text after the last "?" in the result; with no "?" the
					// whole result is used.
					int position = successResult.lastIndexOf("?");
					String sourceId = successResult.substring(position + 1);

					BufferedReader bufferedReader = null;
					StringBuilder result = new StringBuilder();
					String thumbimgPath = null;

					thumbimgPath = UploadFile.GET_URL
							+ "filehandle.aspx?act=getimgsizeandthumbimg"
							+ "&sid=" + sourceId;

					new FileUtil();

					if (sourceId != null && !sourceId.isEmpty()) {

						// The next upload starts before this photo's thumbnail lookup, so later
						// uploads overlap earlier lookups.
						sourId.add(sourceId);
						// 递归调用
						i++;
						if (i < mData.size()) {
							uploadImage(mData.get(i).uri.toString());
						}

					}
					try {
						InputStream in = FileUtil.getImageStream(thumbimgPath);
						bufferedReader = new BufferedReader(
								new InputStreamReader(in));
						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							result.append(line);
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (bufferedReader != null) {
							try {
								bufferedReader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The reply comes wrapped in parentheses, which are removed before JSON
					// parsing; for example, ({"thumbimg":"a"}) becomes {"thumbimg":"a"}.
					JSONObject obj = JSONObject.parseObject(result.toString()
							.replace("(", "").replace(")", ""));

					// Without the thumbnail reply the image's own id stands for both thumbnails.
					String thumbimg = obj != null ? obj.getString("thumbimg") : sourceId;
					String thumbimg200 = obj != null ? obj.getString("thumbimg200") : sourceId;

					// Callbacks run on separate threads, so the list appends and the counter are
					// serialized on the activity object.
					synchronized (EverySettingActivity.this) {
						if (thumbimg != null && !thumbimg.isEmpty()) {
							thumbimgList.add(thumbimg);
						}

						if (thumbimg200 != null && !thumbimg200.isEmpty()) {
							thumbimg200List.add(thumbimg200);
						}

						thumbDone++;

						// The topic is sent only once the count of returned ids equals the count of
						// photos. It is sent by the callback whose thumbnail fetch finishes last.
						if (thumbimgList != null && thumbimg200List != null
								&& sourId.size() == mData.size()
								&& thumbDone == mData.size()) {
							addTopic(topicBean);

						}
					}

				};
			}.start();
		}

		@Override
		public void uploadProgress(int length, String mark) {

		}

		@Override
		public void uploadFail(String failResult, String mark) {
			// A failed upload posts case 4; later photos in the round are not uploaded.
			myHandler.sendEmptyMessage(4);
		}

	}

	// 聊天内容解析

	public ArrayList<ZZChatMsgRespon> parXml(ZZChatMsgRespon head) {

		// Returns an empty list when the message has no full content.
		ArrayList<ZZChatMsgRespon> listHead = new ArrayList<ZZChatMsgRespon>();

		String mobleStr = head.getFullContent();

		if (mobleStr != null && !mobleStr.isEmpty()) {

			RecZZChatMsgBean ban = RecZZChatMsgBean.parseXmlStrPull(mobleStr);
			List<TypeBean> list = ban.getContentList();
			int size = list.size();

			String textString = "";
			for (int k = 0; k < size; k++) {
				TypeBean mtype = list.get(k);

				switch (mtype.getType()) {

				case 0:

					Text text = (Text) mtype;

					// Consecutive text pieces are merged into one part. For example, text "a",
					// text "b", image, text "c" yields "ab", the image, and then "c".
					if ((k + 1) < size && list.get(k + 1).getType() != 0) {
						textString = (textString == null ? "" : textString) + text.text;
						ZZChatMsgRespon respon = buildMsgBean(textString, 0);
						listHead.add(respon);
						textString = null;
					} else {
						if (textString == null) {
							textString = text.text;
						} else {
							textString += text.text;
						}
						// A text run that ends the content is emitted here.
						if (k == (size - 1)) {
							ZZChatMsgRespon respon = buildMsgBean(textString, 0);
							listHead.add(respon);
						}
					}

					break;
				case 1:

					// Types 1 to 9 each become one part through buildMsgBean.
					ZZChatMsgRespon respon = buildMsgBean(mtype, 1);

					listHead.add(respon);

					break;
				case 2:

					ZZChatMsgRespon respon1 = buildMsgBean(mtype, 2);

					listHead.add(respon1);

					break;
				case 3:

					ZZChatMsgRespon url = buildMsgBean(mtype, 3);
					listHead.add(url);

					break;
				case 4:

					ZZChatMsgRespon share = buildMsgBean(mtype, 4);
					listHead.add(share);

					break;
				case 5:

					ZZChatMsgRespon store = buildMsgBean(mtype, 5);
					listHead.add(store);

					break;
				case 6:

					ZZChatMsgRespon blog = buildMsgBean(mtype, 6);
					listHead.add(blog);

					break;
				case 7:

					ZZChatMsgRespon quote = buildMsgBean(mtype, 7);
					listHead.add(quote);

					break;
				case 8:

					ZZChatMsgRespon zzmessage = buildMsgBean(mtype, 8);
					listHead.add(zzmessage);

					break;
				case 9:

					ZZChatMsgRespon topic = buildMsgBean(mtype, 9);
					listHead.add(topic);

					break;
				}

			}
		}

		return listHead;
	}

	private ZZChatMsgRespon buildMsgBean(Object object, int type) {

		ZZChatMsgRespon respon = new ZZChatMsgRespon();

		ZZChatMessageBean ban = new ZZChatMessageBean();

		// Types map to message codes: 0 to "0", 2 to "2", 3 to "3", and 4 through 9 to "10"
		// through "15". Type 1 becomes "1" for emoji, "7" for an image with a source, or stays "0"
		// otherwise.
		String mgsType = "0";
		switch (type) {
		case 0:
			String text = (String) object;

			ban.setText(text);
			break;
		case 1:

			Image image = (Image) object;
			String imgSrc = image.img_src;

			if (image.img_type.equals("1")) { // 百度表情
				mgsType = "1";

				// For example, a source ending "/b01.gif" gives the text "['b01.gif']".
				int index = imgSrc.lastIndexOf("/");
				String faceSrc = imgSrc.substring(index + 1);

				faceSrc = "['" + faceSrc + "']";

				ban.setText(faceSrc);

			} else {

				if (imgSrc != null && !imgSrc.isEmpty()) {

					mgsType = "7";

					ban.setImg_src(image.img_src);
					ban.setImg_thumbsrc(image.img_thumbsrc);
					ban.setImg_sid(image.img_sid);
					ban.setImg_width(image.img_width);
					ban.setImg_height(image.img_height);
					ban.setImg_md5(image.img_md5);
					ban.setImg_type(image.img_type);

				}
			}

			break;
		case 2: // 文件类型

			mgsType = "2";

			RecZZChatMsgBean.File file = (RecZZChatMsgBean.File) object;

			ban.setFile(file.file_name);
			ban.setFile_ico(FileUtil.getFileIco(file.file_type));
			ban.setFile_length(file.file_length);
			ban.setFile_sid(file.file_sid);
			ban.setFile_src(file.file_src);
			ban.setFile_type(file.file_type);

			break;
		case 3:

			mgsType = "3";
			RecZZChatMsgBean.Url url = (RecZZChatMsgBean.Url) object;

			ban.setText(url.url);

			break;
		case 4:

			mgsType = "10";
			RecZZChatMsgBean.Share share = (RecZZChatMsgBean.Share) object;

			ban.setModule(share.module);
			ban.setResourceid(share.resourceid);
			ban.setSize(share.size);
			ban.setBooknumber(share.booknumber);
			ban.setUpdatetime(share.updatetime);
			ban.setResourcename(share.resourcename);
			ban.setClassid(share.classid);
			ban.setClassname(share.classname);
			ban.setCategoryid(share.categoryid);
			ban.setCategoryname(share.categoryname);
			ban.setExtname(share.extname);
			ban.setTagstyle(share.tagstyle);
			ban.setDowntype(share.downtype);
			ban.setThumburl(share.thumburl);
			ban.setImgurl(share.imgurl);
			ban.setAreatype(share.areatype);

			ban.setProvinceid(share.provinceid);
			ban.setCityid(share.cityid);
			ban.setSerialnumber(share.serialnumber);
			ban.setAuthor(share.author);
			ban.setPress(share.press);
			ban.setUnitprice(share.unitprice);
			ban.setDiscountprice(share.discountprice);
			ban.setDescription(share.description);
			ban.setCategoryid2(share.categoryid2);
			ban.setDrawingnum(share.drawingnum);

			ban.setChapterid(share.chapterid);
			ban.setChaptername(share.chaptername);
			ban.setChaptercontent(share.chaptercontent);
			ban.setVtabname(share.vtabname);
			ban.setVtabid(share.vtabid);

			break;
		case 5:
			mgsType = "11";
			RecZZChatMsgBean.Store store = (RecZZChatMsgBean.Store) object;
			ban.setName(store.name);
			ban.setIntro(store.intro);
			ban.setSrc(store.src);
			ban.setStoreType(store.type);
			ban.setCategory(store.category);
			ban.setKeyword(store.keyword);

			ban.setShopName(store.shopName);
			ban.setShopUrl(store.shopUrl);
			ban.setPrice(store.price);
			ban.setStoreImgurl(store.imgurl);

			break;
		case 6:
			mgsType = "12";
			RecZZChatMsgBean.Blog blog = (RecZZChatMsgBean.Blog) object;

			ban.setContent_blog(blog.content);
			ban.setBlogname(blog.blogname);
			ban.setUsername(blog.username);
			ban.setArticleurl(blog.articleurl);
			ban.setBlogurl(blog.blogurl);
			ban.setTagname(blog.tagname);
			ban.setCategoryname_blog(blog.categoryname);
			ban.setContentname_blog(blog.contentname);

			break;
		case 7:
			mgsType = "13";
			RecZZChatMsgBean.Quote quote = (RecZZChatMsgBean.Quote) object;

			ban.setChatroomguid_quote(quote.chatroomguid);
			ban.setMsgguid(quote.msgguid);
			ban.setContent_quote(quote.content);
			ban.setChaptercontent_quote(quote.chaptercontent);
			ban.setTitle_quote(quote.title);

			break;
		case 8:
			mgsType = "14";
			RecZZChatMsgBean.ZZMessage zzMessage = (RecZZChatMsgBean.ZZMessage) object;

			ban.setType_zzmessage(zzMessage.type);
			ban.setChaptercontent_zzmessage(zzMessage.chaptercontent);
			ban.setLastmsgguid_zzmessage(zzMessage.lastmsgguid);
			ban.setUsername_zzmessage(zzMessage.username);
			ban.setChatroomguid_zzmessage(zzMessage.chatroomguid);
			ban.setChatroomname_zzmessage(zzMessage.chatroomname);

			break;
		case 9:
			mgsType = "15";
			RecZZChatMsgBean.Topic topic = (RecZZChatMsgBean.Topic) object;

			ban.setCreatedate_topic(topic.create_date);
			ban.setCreatename_topic(topic.create_name);
			ban.setGuid_topic(topic.guid);
			ban.setResourcename_topic(topic.resourcename);
			ban.setRewardscore_topic(topic.rewardscore);
			ban.setChaptercontent_topic(topic.chaptercontent);

			break;

		}

		respon.setMsgType(mgsType);
		respon.setContent_mobile(ban);
		return respon;
	}

	/**
	 * Downloads one image part to a local file, scales it, and reports the result to myHandler
	 * case 3.
	 */
	class SaveImgRunnable implements Runnable {

		String path;
		String sid;
		String imgSrc;

		SaveImgRunnable(String path, String sid, String imgSrc) {
			this.path = path;
			this.sid = sid;
			this.imgSrc = imgSrc;
		}

		@Override
		public void run() {

			PhotoData photo = null;
			try {
				ToolUtils.downloadImage(imgSrc, path);
				ImageInfo info = new ImageInfo(path);
				Uri uri = Uri.parse(ImageInfo.pathAddPreFix(path));

				// Uses the activity's scal, so large images are shrunk to a temporary JPEG and
				// small ones are copied.
				File outputFile = scal(uri);

				// Runs on a pool thread. The photo is added to the list the grid adapter shows
				// on the main thread, in case 3.
				photo = new PhotoData(outputFile, info);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Posted even when the download fails, so the grid refreshes. A failed image never
			// adds to mData and lowers the expected count instead.
			myHandler.obtainMessage(3, photo == null ? 1 : 0, 0, photo).sendToTarget();

		}

	}

	public static String createNewDownloadFile(String sid) {

		String newFilePath = null;

		// The download directory is used only when external storage is mounted, and it is created
		// if absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			newFilePath = ToolUtils.IMAGE_PATH_SDCARD;

			File savedir = new File(newFilePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}
		if (newFilePath == null || newFilePath.equals("")) {
			// Without mounted storage, a fixed message string is returned in place of a path.
			return "路径不存在";
		}

		// 用当前时间给取得的图片命名
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		String timeStamp = sdf.format(new Date());
		// The name joins a prefix, a timestamp to the second, the last path segment of the id and
		// ".jpg", and an empty file is created under that name.
		String fileName = "acme_" + timeStamp + "_" + new File(sid).getName()
				+ ".jpg";

		String savePath = newFilePath + fileName;

		File out = new File(newFilePath, fileName);
		if (!out.exists()) {
			try {
				out.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return savePath;
	}

	private File getTempFile(Context context) {
		File file = null;
		try {
			// Creates a uniquely named JPEG in the app cache directory; returns null if creation
			// fails.
			String fileName = "IMG_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			file = File.createTempFile(fileName, ".jpg",
					context.getCacheDir());
		} catch (IOException e) {
		}
		return file;
	}

	public File scal(Uri fileUri) throws Exception {

		// 0x32000 is 204,800 bytes.
		final int UPLOAD_SIZE_LIMIT = 0x32000;// 200K

		String path = FileUtil.getPath(this, fileUri);
		File outputFile = new File(path);

		// GIF files are returned as the original file, unscaled.
		if (path.toLowerCase().endsWith(".gif")) {
			return outputFile;
		}

		long fileSize = outputFile.length();

		if (fileSize >= UPLOAD_SIZE_LIMIT) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			int height = options.outHeight;
			int width = options.outWidth;

			// Example: a 1,843,200-byte file is nine times the limit, so the scale is 3 and
			// inSampleSize is 3, which the decoder may lower to a power of two.
			double scale = Math.sqrt((float) fileSize / UPLOAD_SIZE_LIMIT);

			options.outHeight = (int) (height / scale);

			options.outWidth = (int) (width / scale);

			options.inSampleSize = (int) (scale + 0.5);

			options.inJustDecodeBounds = false;

			Bitmap bitmap1 = BitmapFactory.decodeFile(path, options);

			outputFile = getTempFile(this);

			FileOutputStream fos = new FileOutputStream(outputFile);

			// Re-encoded at JPEG quality 50 into a new temporary file.
			bitmap1.compress(Bitmap.CompressFormat.JPEG, 50, fos);

			fos.close();

			if (!bitmap1.isRecycled()) {

				bitmap1.recycle();

			}

		} else {
			// Files under the limit are copied unchanged, so the result is always a separate file.
			File tempFile = outputFile;
			outputFile = getTempFile(this);
			copyFileUsingFileChannels(tempFile, outputFile);
		}

		return outputFile;

	}

	private static void copyFileUsingFileChannels(File source, File dest)
			throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			// Copies the full source length into the destination in one transfer.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally {
			inputChannel.close();
			outputChannel.close();
		}

	}

	/**
	 * 缩小图片
	 */
	private static Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// A filtered half-scale in both axes; for example, a 64x64 bitmap becomes 32x32.
		matrix.postScale(0.5f, 0.5f);
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}

}
