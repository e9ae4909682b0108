/*
 * Edits an existing chat-room topic. It reads an UpdateTopicInfo from the intent and splits it
 * with UpdateTopicMsg.parXml into message pieces, which fill the name, reward, content,
 * share-list, attachment and picture views. Picture sources that start with "file" are downloaded
 * on a thread pool, scaled and added to mData, and the loading dialog closes once mData reaches
 * the expected count imgSize. On publish, sendUpDate checks the fields, then uploads the pictures
 * one after another through UploadUtil while collecting source and thumbnail ids; upTopicSendMsg
 * then writes the update XML, encrypts it and sends it through AppContext.sClient. Server replies
 * arrive on a background thread in onEventAsync and reach myHandler on the main thread, matched by
 * the signCurrent token.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.TopicEveryShareListAdapter;
import com.calnolia.zzchatroom.adapter.UpdataTopicHeadFileAdapter;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.RecZZChatMsgBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.UpdateTopicInfo;
import com.calnolia.zzchatroom.bean.UpdateTopicMsg;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.fragment.ShowGridViewAdapter;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.DataCleanManager;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.PhotoOperate;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.view.CustomDia;
import com.calnolia.zzchatroom.view.WrapHeightGridView;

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

public class TopicUpdateActivity extends BaseActivity {

	@BindView(R.id.head_text_title)
	TextView topTitle;// 标题
	@BindView(R.id.head_text_count)
	TextView head_text_count;
	@BindView(R.id.head_view)
	LinearLayout head_view;

	@BindView(R.id.rightButton)
	Button btn_ok;
	@BindView(R.id.head_text_num)
	TextView head_text_num;
	@BindView(R.id.add_topic_date)
	EditText topicTime;
	@BindView(R.id.add_topic_seco)
	EditText topicScore;
	/**
	 * Shows the chosen category's child name; on publish this name is looked up in the local
	 * RscrBean table to find topicTypeSid.
	 */
	@BindView(R.id.add_topic_zhuanye)
	TextView topicType;
	@BindView(R.id.add_topin_name)
	EditText topicName;
	@BindView(R.id.add_topin_content)
	EditText topicContent;

	/**
	 * Built in mode 2 over listShare; its delete callback removes entries from listShare, so
	 * deleted shares are not passed to writeUpdateXml.
	 */
	private TopicEveryShareListAdapter shareListAdapter;

	@BindView(R.id.viewshow)
	WrapHeightGridView gv;
	/**
	 * Grid adapter over mData; a click on position mData.size() opens the photo picker instead of
	 * a preview.
	 */
	private ShowGridViewAdapter adapter;
	@BindView(R.id.scroll_view)
    ScrollView scrollView;
	@BindView(R.id.appendix)
	TextView appendix;
	
	@BindView(R.id.lv_share)
	ListView shareListView;
	/**
	 * Pieces of types 10 to 15 from the loaded topic, handed whole to writeUpdateXml when
	 * publishing.
	 */
	private List<UpdateTopicMsg> listShare;	

	private AppContext appContext;
	/**
	 * Face paths from two sources, loaded faces (setContent type 1) and newly picked ones (handler
	 * message 2); both kinds are sent with the update.
	 */
	private ArrayList<String> emojList;// 送出的表情列表
	/**
	 * The topic as received in the "info" extra; it supplies the sid, the reward values and the
	 * fallback category when no new one is chosen.
	 */
	private UpdateTopicInfo upinfo;
	/**
	 * Created in init for loading, then reused with new text while publishing; the handler
	 * dismisses it on each finishing path.
	 */
	private CustomDia progressDialog;
	private ListView everyFileList;// 文件列表的ListView

	/**
	 * Runs the SaveImgRunnable downloads, which may run in parallel.
	 */
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	// 表情选择器布局
	private final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();
	/**
	 * Set only by the publish click; it stays null if that lookup finds nothing, and
	 * upTopicSendMsg then keeps upinfo's type.
	 */
	private String topicTypeSid;

	/**
	 * Request code for PhotoPickActivity; the category picker uses 107.
	 */
	private static final int RESULT_REQUEST_PICK_PHOTO = 1003;

	// 处理附件文件的数据源
	private UpdataTopicHeadFileAdapter fileAdapter = null;
	/**
	 * Pictures currently attached, in upload order. Downloads add to it on the main thread, and a
	 * picker result replaces it entirely.
	 */
	private ArrayList<TopicAddActivity.PhotoData> mData = new ArrayList<>();
	/**
	 * Server source ids of uploaded pictures, added from upload threads and cleared at the start
	 * of every publish.
	 */
	private ArrayList<String> sourId = new ArrayList<>();
	private ArrayList<String> thumbimgList = new ArrayList<>();
	private ArrayList<String> thumbimg200List = new ArrayList<>();
	/**
	 * Links (type 3) and files (type 2) parsed from the topic are sent back with the update; files
	 * can be removed through the attachment popup.
	 */
	private ArrayList<RecZZChatMsgBean.Url> urls = new ArrayList<>();
	private ArrayList<RecZZChatMsgBean.File> files = new ArrayList<>();

	/**
	 * Recreated on each getUpdataMessage call and filled later by handler message 4.
	 */
	private ArrayList<String> updataSidList = null;
	/**
	 * Built by sendUpDate and read by the upload thread once every picture is up.
	 */
	private TopicBean bean;//封装话题的信息
	private boolean isExist;//是否存在
	/**
	 * Number of pictures expected in mData after loading: it starts at the count of picture pieces
	 * and drops for each one that is skipped or fails.
	 */
	private int imgSize = 0;
	// 用于确定每张图片上传完成后所需要上传的下一张是哪张
	private int i = 0;
	/**
	 * Token of the last update request; only replies whose signParent equals it reach handler
	 * message 1.
	 */
	private String signCurrent;

	/**
	 * Passed back to the caller under "topicType" in the result intent.
	 */
	private String topic_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_add);
		ButterKnife.bind(this);
		appContext = (AppContext) getApplicationContext();
		getFragmentManager().beginTransaction()
				.replace(R.id.emoji_keyboard_fragment, keyboardFragment).commit();
		// 获取传输过来的信息并显示在界面上
		upinfo = (UpdateTopicInfo) getIntent().getSerializableExtra("info");
		topic_type = getIntent().getStringExtra("topic_type");
		// 初始化界面
		init();
		// Must follow init, because setContent uses emojList, listShare, shareListAdapter and
		// progressDialog, which init creates.
		setViewText(UpdateTopicMsg.parXml(upinfo));
	}

	/**
	 * Left empty; events are handled on a background thread in onEventAsync instead.
	 */
	@Override
	public void onEventMainThread(MessageEvent msg) {
	}

	private void init() {
		// The dialog stays up until the downloads settle (handler message 3) or setContent finds
		// no pictures.
		progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING)
		.cancelable(true).contentText("加载数据中 ...").show();
		
		// Tablets get six picture columns and other devices get four.
		if (AppContext.mDeviceModel.isTablet()) {
	        gv.setNumColumns(6);
	    } else {
	        gv.setNumColumns(4);
	    }	
				
		adapter = new ShowGridViewAdapter(this, mData);
		gv.setAdapter(adapter);
		gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);		
		
		emojList = new ArrayList<>();
		listShare = new ArrayList<UpdateTopicMsg>();
		shareListAdapter = new TopicEveryShareListAdapter(this, listShare, 2);
		shareListView.setAdapter(shareListAdapter);
		// 显示发表按钮
		btn_ok.setVisibility(View.VISIBLE);
		btn_ok.setText("发布");
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // Other positions open ImagePreviewActivity with the uris of every attached
	            // picture and the clicked index as the starting page.
	            if (position == mData.size()) {
	                startPhotoPickActivity();
	            } else {
	                Intent intent = new Intent(TopicUpdateActivity.this, ImagePreviewActivity.class);
	                ArrayList<String> arrayUri = new ArrayList<String>();
	                for (TopicAddActivity.PhotoData item : mData) {
	                    arrayUri.add(item.uri.toString());
	                }
	                intent.putExtra("mArrayUri", arrayUri);
	                intent.putExtra("mPagerPosition", position);
	                startActivity(intent);
	            }
	        }
	    });
		
		shareListAdapter.setCallbackFrom(new TopicEveryShareListAdapter.EveryShareCallBack() {
			@Override
			public void onDelete(BaseZZChatMsg data) {
				UpdateTopicMsg entity = (UpdateTopicMsg)data;
				if(listShare != null && listShare.contains(entity)){
					listShare.remove(entity);
					shareListAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Removes the picture whose uri matches and then updates the grid visibility.
		adapter.setCallbackFrom(new ShowGridViewAdapter.CallBack() {
	        @Override
	        public void removePick(View v, TopicAddActivity.PhotoData photoData) {
	            for (int i = 0; i < mData.size(); i++) {
	                if (mData.get(i).uri.equals(photoData.uri)) {
	                    mData.remove(photoData);
	                }
	            }
	            adapter.notifyDataSetChanged();
	            gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
	        }
	    });

		// A picked face is turned into a path and posted as message 2, so the image span is built
		// and appended on the handler.
		keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
			@Override
			public void onEmojiClick(Emojicon v) {
				// 显示发送的动画表情
				String facePath = sendFaceMsg(v.getEmojiStr());
				Message.obtain(myHandler, 2, facePath).sendToTarget();
			}

			@Override
			public void onDeleteButtonClick(View v) {
			}
		});

	}

	/**
	 * Dispatches on what: 1 is the update reply, 2 inserts a face, 3 follows download progress, 4
	 * checks the topic list and 5 reports a publish failure. It is created with the activity, so
	 * it runs on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String result1 = (String) msg.obj;
				JSONObject obj = JSON.parseObject(result1);
				String status = obj.getString("status");
				String data = obj.getString("data");
				String reMsg = obj.getString("msg");
				Log.i("status and data", "status=========" + status);
				Log.i("status and data", "data=========" + status);
				// Success needs status "true" together with data "success"; the activity then sets
				// result code 0 with topicType and finishes.
				if (status.equalsIgnoreCase("true")
						&& data.equalsIgnoreCase("success")) {
					ToastUtil.showShort("发布成功！");	
					Intent intent=new Intent();
					intent.putExtra("topicType", topic_type);
			  	    TopicUpdateActivity.this.setResult(0, intent);
					TopicUpdateActivity.this.finish();
				} else if (data.equalsIgnoreCase("failure")) {
					progressDialog.dismiss();
					if (reMsg == null || reMsg.isEmpty()) {
						ToastUtil.showShort("发布失败！");
					} else {
						ToastUtil.showShort(reMsg);
					}
				} else {
					progressDialog.dismiss();
					// Only score_not_enough and delete_score_error get their own toast; any other
					// data value just closes the dialog.
					if (data.equalsIgnoreCase("score_not_enough")) {
						// 积分不足
						ToastUtil.showShort("积分不足！");
					} else if (data.equalsIgnoreCase("delete_score_error")) {
						// 扣除积分出现错误
						ToastUtil.showShort("发布悬赏扣分出错！");
					}
				}
				break;
			case 2:
				String facePath = msg.obj.toString();
				emojList.add(facePath);
				// Takes the file name without folder or extension as the drawable name, e.g.
				// "/ChatRoom/images/baiduface//babycat/c01.gif" gives "c01".
				String str = facePath.substring(
						(facePath.lastIndexOf("/")+1), facePath.lastIndexOf("."));
				ApplicationInfo appInfo = getApplicationInfo();
		         // context.getResources().getIdentifier（）即可获取资源文件id
		         int resID = getResources().getIdentifier(str, "drawable",
		        		 appInfo.packageName);
		         Bitmap bitmap = BitmapFactory.decodeResource(
		        		 TopicUpdateActivity.this.getResources(), resID);
		         // The span bitmap is halved in width and height by small.
		         bitmap = TopicUpdateActivity.small(bitmap);
		         ImageSpan imageSpan = new ImageSpan(
		        		 TopicUpdateActivity.this, bitmap);
		         // A two-character text that the image span covers, so the face appears inline in
		         // topicContent.
		         String faceText = "\u262f\u25a9";
		         SpannableString spannableString = new SpannableString(faceText);
		         spannableString.setSpan(imageSpan, 0, faceText.length(),
		                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		         topicContent.append(spannableString);
				break;
			case 3:
				// A failed download (arg1 1) lowers the expected count instead of adding a photo.
				if (msg.arg1 == 1) {
					imgSize--;
				}
				adapter.notifyDataSetChanged();
				gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
	            // The picture's add was posted to this handler before message 3 was sent, so mData
	            // already includes it here. E.g. with 3 downloads and one failure, imgSize falls
	            // to 2 and the dialog closes when mData holds 2.
	            if(mData.size() == imgSize){
					progressDialog.dismiss();
				}
	            break;
			case 4:
				String obj4 = (String) msg.obj;
				try {
					JSONObject jobj = JSON.parseObject(obj4);
					JSONArray jarr = jobj.getJSONArray("topiclist");
					// An empty topic list leaves isExist unchanged and the screen open.
					if(jarr.size() > 0){
						for(int i = 0;i < jarr.size(); i++){
							JSONObject temp = (JSONObject)jarr.get(i);
							String UpdataSid = temp.getString("sid");
							updataSidList.add(UpdataSid);						
						}
						// The screen closes only when this topic's sid is missing from the list.
						isExist = updataSidList.contains(upinfo.getSid());
						if(!isExist){
							TopicUpdateActivity.this.finish();
						}
					}
					Log.i("isExist", "isExist============" + isExist);
				} catch (Exception e) {
					
				}
				break;
			// An image upload failed or the update could not be written: nothing is sent.
			case 5:
				progressDialog.dismiss();
				ToastUtil.showShort("发布失败！");
				break;
			}
		}

	};

	/**
	 * 将表情转换为表情图片路径
	 */
	private String sendFaceMsg(String v) {
		String facePath;
		String faceSrc = "";
		facePath = "/ChatRoom/images/baiduface/";
		// Brackets are removed, ".gif" is added, and the first letter picks the sub-folder, e.g.
		// "[b05]" gives "/ChatRoom/images/baiduface//bobo/b05.gif". Any other first letter leaves
		// the sub-folder out, giving "/ChatRoom/images/baiduface/x.gif".
		String emojiStr = v.replace("[", "").replace("]", "") + ".gif";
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

	// 模型类
	public static class TopicBean {
		public String sid;
		public String tName;
		public String tType;
		public String tContent;
		public String tTtime;
		public String tScore;

		/**
		 * The parameter order (sid, name, content, time, score, type) differs from the field
		 * order; sendUpDate passes its values in this order.
		 */
		public TopicBean(String sid, String tName, String tContent,
				String tTtime, String tScore, String tType) {
			this.sid = sid;
			this.tName = tName;
			this.tType = tType;
			this.tContent = tContent;
			this.tTtime = tTtime;
			this.tScore = tScore;
		}
	}
	
	/**
	 * Fills the category, name and reward fields from upinfo, then hands the content pieces to
	 * setContent.
	 */
	private void setViewText(ArrayList<UpdateTopicMsg> tempInfo) {
		try {
			// A null or "0" type means no category; otherwise the name comes from RscrBean rows
			// with childCid equal to the type and parentsid "232".
			if(upinfo.getType() != null && !upinfo.getType().equals("0") ){
				RscrBean rser = (RscrBean) AppContext.myDbUtils
				.findFirst(Selector
						.from(RscrBean.class)
						.where("childCid", "=", upinfo.getType() )
						.and("parentsid", "=", "232"));
		if (rser != null) {					
			if(!upinfo.getType().equals("0")){
			topicType.setText(rser.getChildName());
			}
		} 		
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The decoded name has each run of line breaks turned into one space, e.g. "a\n\nb"
		// becomes "a b".
		topicName.setText(StrDecodeAndEncod.decodeTwo(
				upinfo.getTopic_name()).replaceAll("\\n+"," "));
		// isupdatescore "0" locks both reward fields; otherwise they stay editable. Either way
		// they are filled the same way.
		if(upinfo.getIsupdatescore().equalsIgnoreCase("0")){
			// 悬赏分和悬赏时间不可修改
			topicScore.setEnabled(false);
			topicTime.setEnabled(false);
			// A reward of "0.0" is shown as empty, and the time is cut at its last dot, e.g.
			// "24.0" becomes "24".
			topicScore.setText(upinfo.getRewardscore().equals("0.0")?"":
				upinfo.getRewardscore());			
			topicTime.setText(upinfo.getRewardtime().equals("0.0")?"":
				upinfo.getRewardtime().substring(0, upinfo.getRewardtime().lastIndexOf(".")));
		} else {
			// 悬赏分和悬赏时间可以修改
			topicScore.setEnabled(true);
			topicTime.setEnabled(true);
			topicScore.setText(upinfo.getRewardscore().equals("0.0")?"":
				upinfo.getRewardscore());
			topicTime.setText(upinfo.getRewardtime().equals("0.0")?"":
				upinfo.getRewardtime().substring(0, upinfo.getRewardtime().lastIndexOf(".")));
		}
		setContent(tempInfo);
	}
	
	/**
	 * Sorts the pieces by message type. Faces and plain text go into topicContent, files and links
	 * into their lists, pictures into listh for download, and share items into listh1 for the
	 * share list.
	 */
	private void setContent(ArrayList<UpdateTopicMsg> tmpInfo) {
		ArrayList<UpdateTopicMsg> listh = new ArrayList<UpdateTopicMsg>();
		ArrayList<UpdateTopicMsg> listh1 = new ArrayList<UpdateTopicMsg>();
		for (int i = 0; i < tmpInfo.size(); i++) {
			switch (tmpInfo.get(i).getMsgType()) {
			case "1":// 表情
				// The face name is wrapped in brackets so that sendFaceMsg builds the same path it
				// builds for a newly picked face.
				emojList.add(sendFaceMsg("[" + tmpInfo.get(i).getContent_mobile().getContent_mobile() + "]"));
		         ApplicationInfo appInfo = getApplicationInfo();
		         // context.getResources().getIdentifier（）即可获取资源文件id
		         int resID = getResources().getIdentifier(tmpInfo.get(i).getContent_mobile().getContent_mobile(), "drawable",
		        		 appInfo.packageName);
		         Bitmap bitmap = BitmapFactory.decodeResource(
		        		 TopicUpdateActivity.this.getResources(), resID);
		         bitmap = TopicUpdateActivity.small(bitmap);
		         ImageSpan imageSpan = new ImageSpan(
		        		 TopicUpdateActivity.this, bitmap);
		         String temp = "\u262f\u25a9";
		         SpannableString spannableString = new SpannableString(temp);
		         spannableString.setSpan(imageSpan, 0, temp.length(),
		                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		         topicContent.append(spannableString);
				break;
			case "2":// 处理附件
				RecZZChatMsgBean.File file = new RecZZChatMsgBean.File();
				file.file_sid = tmpInfo.get(i).getContent_mobile().getFile_sid();
				file.file_ico = tmpInfo.get(i).getContent_mobile().getFile_ico();
				file.file_src = tmpInfo.get(i).getContent_mobile().getFile_src();
				file.file_type = tmpInfo.get(i).getContent_mobile().getFile_type();
				file.file_name = tmpInfo.get(i).getContent_mobile().getFile();
				file.file_length = tmpInfo.get(i).getContent_mobile().getFile_length();
				// The file source is stored decoded, after being copied in raw form.
				file.file_src = StrDecodeAndEncod.decodeTwo(file.file_src);
				files.add(file);
				break;
			case "3":// 网址
				RecZZChatMsgBean.Url url = new RecZZChatMsgBean.Url();
				url.url_src = tmpInfo.get(i).getContent_mobile().getUrl_src();
				url.url = tmpInfo.get(i).getContent_mobile().getUrl();
				urls.add(url);
				break;
			case "7":// 图片
				listh.add(tmpInfo.get(i));
				break;
			case "10":// 分享列表中显示的消息
			case "11":
			case "12":
			case "13":
			case "14":
			case "15":
				listh1.add(tmpInfo.get(i));
				break;
			default:
				// Any other type is plain text: it is decoded, "null" is removed and "<br>"
				// becomes a line break.
				topicContent.append(StrDecodeAndEncod.decodeTwo(
						tmpInfo.get(i).getContent_mobile().getContent_mobile())
						.replace("null", "").replace("<br>", "\n"));
				break;
			}
		}
		// With no picture pieces nothing will be downloaded, so the loading dialog closes here.
		if (listh.size() == 0) {
			progressDialog.dismiss();
		}
		setHeadFileListView();
		listShare.addAll(listh1);
		
        // The list sits inside a ScrollView, so its height is set to the sum of item heights plus
        // dividers; this only happens when the adapter holds more than one item.
        if (shareListAdapter.getCount() > 1) {
            int totalHeight = 0;
            for (int i = 0, len = shareListAdapter.getCount(); i < len; i++) { 
                View listItem = shareListAdapter.getView(i, null, shareListView);
                // measure(0, 0) passes MeasureSpec.UNSPECIFIED, so each item reports its natural
                // height.
                listItem.measure(0, 0);  
                
                // 子项高度加上ListView的分割线高度
                int list_child_item_height = listItem.getMeasuredHeight() + 
                        shareListView.getDividerHeight();

                totalHeight += list_child_item_height;

            }
            ViewGroup.LayoutParams params = shareListView.getLayoutParams();
            params.height = totalHeight;
            shareListView.setLayoutParams(params);
        }
		// Downloads start only after the text, attachments and share list are in place.
		dowImg(listh);
	}

	private void dowImg(ArrayList<UpdateTopicMsg> listh) {
		// Starts at the number of picture pieces and is lowered for each piece that will not be
		// downloaded.
		imgSize = listh.size();
		for (int i = 0; i < listh.size(); i++) {
			String imgSrc = listh.get(i).getContent_mobile().getImg_src();
			imgSrc = StrDecodeAndEncod.decodeTwo(imgSrc);
			String imgSid;
			if (imgSrc.startsWith("file")) {
				// 取出图片src地址的sid
				int start = imgSrc.indexOf("sid=") + 4;
				int end = imgSrc.indexOf("&mode");
				if (end != -1) {
					imgSid = imgSrc.substring(start, end);
				} else {
					imgSid = imgSrc.substring(start);
				}
			} else {
				// Sources not starting with "file" take img_sid, but they are not downloaded and
				// are left out of imgSize.
				imgSid = listh.get(i).getContent_mobile().getImg_sid();
			}
			if (imgSrc.startsWith("file")) {
				// 创建下载文件名
				String downloadPath = createNewDownloadFile(imgSid);
				// A sid of "-200" gets a download file name but is never downloaded, so it is
				// not counted in imgSize.
				if (!imgSid.equals("-200")) {
					cachedThreadPool.execute(new SaveImgRunnable(downloadPath, imgSid, imgSrc));
				} else {
					imgSize--;
				}
			} else {
				imgSize--;
			}
		}		
		// When nothing is downloaded, one message 3 closes the dialog, since mData.size() and
		// imgSize are both 0.
		if (imgSize <= 0) {
			myHandler.sendEmptyMessage(3);
		}
	}

	private void startPhotoPickActivity() {
	    // Refuses once mData already holds MAXIMG pictures. The picker receives MAXIMG as its
	    // limit and the ImageInfo of every attached picture, including downloaded ones.
	    int maxCount = AppContext.MAXIMG - mData.size();
	    if (maxCount <= 0) {
	        ToastUtil.showShort(String.format("最多能添加%d张图片", AppContext.MAXIMG));
	        return;
	    }
	    Intent intent = new Intent(TopicUpdateActivity.this,PhotoPickActivity.class);
		intent.putExtra("EXTRA_MAX", AppContext.MAXIMG);
		ArrayList<ImageInfo> pickImages = new ArrayList<ImageInfo>();
		for (TopicAddActivity.PhotoData item : mData) {
			pickImages.add(item.mImageinfo);
		}
		intent.putExtra("EXTRA_PICKED", pickImages);
		startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result carrying a "result" extra, such as the category picker's (request 107),
		// updates topicType; "请选择" clears it.
		if (data != null && data.getStringExtra("result") != null) {
			if (data.getStringExtra("result").equals("请选择")) {
				topicType.setText("");
			} else {
				topicType.setText(data.getStringExtra("result"));
			}
		}
		 if (requestCode == RESULT_REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
	            PhotoOperate photoOperate = new PhotoOperate(this);
	            try {
					// mData is cleared first because the picker returns the complete new
					// selection, so the list is rebuilt from it. Each path is scaled by
					// PhotoOperate.scal. If one fails, the pictures added before it are kept.
					mData.clear();
					ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
					for (ImageInfo item : pickPhots) {
						Uri uri = Uri.parse(item.path);
						File outputFile = photoOperate.scal(uri);
						mData.add(new TopicAddActivity.PhotoData(outputFile, item));
					}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            adapter.notifyDataSetChanged();
	            gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
		 }
	}

	/**
	 * The checks run in order, and the first failing one shows a toast and returns before any
	 * upload or dialog.
	 */
	private void sendUpDate() {
		Log.i("TopicUpdate", "OK");
		String name = topicName.getText().toString().trim();
		String content = topicContent.getText().toString().trim();
		String score = topicScore.getText().toString().trim();
		String time = topicTime.getText().toString().trim();
		  name = EmojiFilter.filterEmoji(name);
		  content = EmojiFilter.filterEmoji(content);
		  // Content is encoded before the length check, so the 500 limit applies to the encoded
		  // text.
		  content = StrDecodeAndEncod.encode(content);
		if (name.length() > 500) {
			ToastUtil.showShort("话题名字不能超过500字！");
			return;
		}
		if (content.length() > 500) {
			ToastUtil.showShort("话题内容不能超过500字！");
			return;
		}
		if (name.isEmpty()) {
			ToastUtil.showShort("话题名称不能为空！");
			return;
		}
		if (!score.isEmpty()) {
			try {
				// Normalizes the score through Float, e.g. "5" becomes "5.0". For "1.234" the
				// check below computes 5 - 1 - 1 = 3 decimals and rejects it; "1.25" gives 2 and
				// passes.
				score = Float.parseFloat(score) + "";
			} catch (NumberFormatException e) {
				ToastUtil.showShort("请输入正确的悬赏分！");
				return;
			}
			if (score.length() - 1 - score.indexOf(".") > 2) {
				ToastUtil.showShort("话题悬赏积分小数点后不能超过两位小数！");
				return;
			}
			
			// A reward time is required only when a score is entered.
			if (time.isEmpty()) {
				ToastUtil.showShort("悬赏时间不能为空！");
				return;
			}

			// Time is required when a score is given; a value that is not an integer shows the
			// same message as zero.
			int timeValue;
			try {
				timeValue = Integer.valueOf(time);
			} catch (NumberFormatException e) {
				ToastUtil.showShort("请输入有效的话题悬赏时间！");
				return;
			}
			if (timeValue == 0) {
				ToastUtil.showShort("请输入有效的话题悬赏时间！");
				return;
			}
		}
		bean = new TopicBean(upinfo.getSid(), name, content, time, score,topicTypeSid);

		// Resets the upload cursor and result lists so that a repeated publish starts again from
		// the first picture.
		i = 0;
		sourId.clear();
		thumbimgList.clear();
		thumbimg200List.clear();
		if (mData.size() > 0) {
			uploadImage(mData.get(i).uri.toString());
		} else {
			upTopicSendMsg(bean);
		}
		progressDialog.contentText("发表中……").show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		keyboardFragment.hideEmojiKeyBoard();
		// The shared header is reset on every resume to show the edit title and the back label,
		// and the emoji keyboard is hidden.
		head_view.setVisibility(View.VISIBLE);
		head_text_count.setVisibility(View.GONE);
		head_text_num.setVisibility(View.VISIBLE);
		topTitle.setText("修改话题");
		head_text_num.setText("返回");
		
	}

	@Override
	public void finish() {
		super.finish();
		// Clears the app's internal cache, where getTempFile places the scaled pictures, and sets
		// result code 1 with topicType.
		DataCleanManager.cleanInternalCache(this);		
		Intent intent=new Intent();
		intent.putExtra("topicType", topic_type);
  	    TopicUpdateActivity.this.setResult(1, intent);
	}

	/**
	 * 修改话题
	 */
	private void upTopicSendMsg(TopicBean bean) {
		// Sends only when the client is started and sClient exists; otherwise it returns without
		// sending.
		if (this.appContext.isClientStart() && AppContext.sClient != null) {
			TranObject<String> o = new TranObject<>(3);
			com.calnolia.zzchatroom.bean.PublicBean msg = new PublicBean();
			msg.setType("3");
			msg.setVersion("150508");// 客户端软件版本号
			// n falls between 10000000 and 109999999; its upper-case MD5 is the operation token.
			int n = 10000000 + (int) (Math.random() * 1E08);
			msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));// 当前操作唯一使用令牌
			signCurrent = msg.getSignCurrent();
			msg.setSignParent("");// 上一操作唯一使用令牌
			msg.setMarkCurrent("ZZCHAT0001");
			msg.setPageid(AppContext.pageId);
			msg.setFuid(this.appContext.getLoginUser().getUserEternalId());
			msg.setAct("updatetopic");
			msg.setDevicetype("3");	
			UpdateTopicInfo info=new UpdateTopicInfo();
			info.setSid(bean.sid);
			info.setTopic_name(bean.tName);
			info.setContent_mobile(bean.tContent);
			// A null category keeps the topic's original type; an empty string from the publish
			// click is sent as it is.
			if(bean.tType == null){
				info.setType(upinfo.getType());
			} else {
				info.setType(bean.tType);
			}
			
			info.setRewardscore(bean.tScore);
			info.setRewardtime(bean.tTtime);
			// Every collected list goes into the XML, including the uploaded source and thumbnail
			// ids and the remaining files, links and shares; escaped "&amp;" is turned back into
			// "&".
			String str = info.writeUpdateXml(msg,info, sourId, emojList, 
					mData, files, urls , listShare,thumbimgList,thumbimg200List)
					.replace("&amp;", "&");//把xml中符号还原
			// An empty XML result is treated as a failed publish (message 5).
			if (str.isEmpty()) {
				myHandler.sendEmptyMessage(5);
				return;
			}
			String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
			o.setObject(encryptStr);
			AppContext.sClient.sendMsg(o);
		}
	}

	/**
	 * For type 4 replies, parses the XML and forwards the message text as what 1, but only when
	 * its signParent equals the token of this screen's last request.
	 */
	public void getMessage(TranObject msg) {
		switch (msg.getType()) {
		case 4:
			String str = (String) msg.getObject();
			InputStream inputStream;
			inputStream = new ByteArrayInputStream(str.getBytes());
			ResponMessage message = ResponMessage.parseXml(inputStream);
			String msgStr = message.getMsgStr();
			if (message.getSignParent() != null && signCurrent != null
					&& signCurrent.equals(message.getSignParent())) {
				android.os.Message mes = android.os.Message.obtain();
				mes.what = 1;
				mes.obj = msgStr;
				myHandler.sendMessage(mes);
			}
			break;
		}
	}

	/**
	 * Runs on a background thread; each event is passed to both parsers, which reach the UI only
	 * through myHandler.
	 */
	public void onEventAsync(MessageEvent msg) {// 子线程
		if (msg.getObject() != null) {
			getUpdataMessage(msg.getObject());
			getMessage(msg.getObject());
		}
	}
	/** 解析话题列表，检查当前话题是否仍然存在 */
	public void getUpdataMessage(TranObject msg) {
		// Replaced on every call, before handler message 4 fills it with the sids from this reply.
		updataSidList = new ArrayList<>();
		String str = (String) msg.getObject();
		InputStream inputStream;
		inputStream = new ByteArrayInputStream(str.getBytes());
		ResponMessage message = ResponMessage.parseXml(inputStream);
		String msgStr = message.getMsgStr();
		android.os.Message mes = android.os.Message.obtain();
		mes.what = 4;
		mes.obj = msgStr;
		myHandler.sendMessage(mes);
	}
	private void uploadImage(String filePath) {
		// 生成文件标记后上传
		int random = 10000000 + (int) (Math.random() * 1E08);
		String fileMark = EncryptUtil.get32MD5Str(String.valueOf(random))
				.toUpperCase(Locale.CHINESE);
		String tFileName = FileUtil.getFileName(filePath);
		uploadFile(filePath.substring(7, filePath.length()), fileMark, tFileName);
	}

	private void uploadFile(final String filePath, final String flagStr, String tFileName) {

		// UploadUtil is a shared instance, so any running upload is stopped and the thread waits
		// 1500 ms before configuring and starting this one with an UploadFileMsg listener.
		new Thread() {
			public void run() {
				// The upload name is the file name with spaces removed.
				String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
				// 实例化UploadUtil，调用相关方法
				UploadUtil uploadUtil = UploadUtil.getInstance();
				uploadUtil.stopUpload();
				try {
					Thread.sleep(1500);
					// 实例化UploadInfo，设置其文件路径、文件名、文件标记等信息
					UploadInfo info = new UploadInfo();
					info.setFileMark(flagStr);
					info.setFilePath(filePath);
					info.setFileName(tFileName);
					info.setUploadListener(new UploadFileMsg());
					info.setReceiverId(null);
					info.setReceiverName(null);
					uploadUtil.setUploadInfo(info);
					uploadUtil.startUpload();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Listener for picture uploads: a success continues the upload chain, and a failure reports
	 * message 5.
	 */
	class UploadFileMsg implements UploadUtil.UploadListener {

		@Override
		public void uploadProgress(int progress, String mark) {

		}

		@Override
		public void uploadSuccess(final String successResult, final String mark, final String receiverId,
				final String receiverName) {

			new Thread() {
				public void run() {
					BufferedReader bufferedReader = null;
					// The source id is the text after the last "?", e.g. "...?XYZ" gives "XYZ";
					// with no "?" it is the whole reply.
					int position = successResult.lastIndexOf("?");
					String sourceId = successResult.substring(position + 1);
					if (sourceId != null && !sourceId.isEmpty()) {
						sourId.add(sourceId);
					}
					StringBuilder result = new StringBuilder();
					// Asks the server for the picture's thumbnail ids using its source id.
					String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid=" + sourceId;
					try {
						// 获取图片小图的路径
						bufferedReader = new BufferedReader(
								new InputStreamReader(FileUtil.getImageStream(thumbimgPath)));
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							result.append(line);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (bufferedReader != null) {
								bufferedReader.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Parentheses are removed before parsing, so a reply such as "({...})" reads
					// as plain JSON.
					JSONObject obj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
					// Without the thumbnail reply the image's own id stands for both thumbnails.
					String thumbimg = obj == null ? sourceId : obj.getString("thumbimg");
					String thumbimg200 = obj == null ? sourceId : obj.getString("thumbimg200");
					if (thumbimg != null && !thumbimg.isEmpty()) {
						thumbimgList.add(thumbimg);
					}
					if (thumbimg200 != null && !thumbimg200.isEmpty()) {
						thumbimg200List.add(thumbimg200);
					}
					if (sourceId != null && !sourceId.isEmpty()) {
						i++;
						// Counter i doubles as the upload cursor: each successful upload advances
						// it once its thumbnail is fetched and starts the next picture, so pictures
						// go up one after another in mData order rather than in parallel.
						if (i < mData.size()) {
							uploadImage(mData.get(i).uri.toString());
						} else if (thumbimgList != null && thumbimg200List != null
								&& sourId.size() == mData.size()) {
							// 当话题中所有图片上传结束后然后进行发送话题
							upTopicSendMsg(bean);
						}
					}
				}
			}.start();
		}

		@Override
		public void uploadFail(String failResult, String mark) {
			// Any failed picture upload stops the chain, and no update is sent.
			myHandler.sendEmptyMessage(5);
		}

	}

	private void setHeadFileListView() {
		// The attachment link appears only when the topic has files, and the adapter is created
		// only then.
		if(files != null && files.size() > 0){
			appendix.setVisibility(View.VISIBLE);
			fileAdapter = new UpdataTopicHeadFileAdapter(this, files);
		}
	}

	private void showHeadFilePopWindow() {

		View view = LayoutInflater.from(TopicUpdateActivity.this).inflate(
				R.layout.every_headfile, null);
		everyFileList = (ListView) view.findViewById(R.id.every_file);

		final PopupWindow pop = new PopupWindow(TopicUpdateActivity.this);
		// 设置点击窗口外边窗口消失
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 设置窗口的宽、高
		int w = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.6);
		pop.setWidth(w);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		pop.setOutsideTouchable(true);
		// 定义过渡效果
		pop.setAnimationStyle(R.style.PopupAnimation_headfile);
		// 设置弹出窗口可以点击
		pop.setFocusable(true);
		// Without attachments no adapter is set, so the list shows nothing.
		if (fileAdapter != null) {
			everyFileList.setAdapter(fileAdapter);
		}
		// 设置弹窗内容的布局
		pop.setContentView(view);
		pop.showAtLocation(appendix, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

		// Tapping a file opens a confirmation dialog for removing it.
		everyFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				try {
					RecZZChatMsgBean.File entity = 
								files.get(position);
					removeHeadFile(entity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void removeHeadFile(final RecZZChatMsgBean.File entity){
		// The dialog is shown before its window content is replaced with the custom layout.
		final AlertDialog dlg = new AlertDialog.Builder(TopicUpdateActivity.this).create();
		dlg.show();

		Window window = dlg.getWindow();
		// 设置弹窗动画（在xml文件中定义）
		window.setWindowAnimations(R.style.PopupAnimation);
		// 设置内容
		window.setContentView(R.layout.alertdialog);
		TextView tv_content1 = (TextView) window.findViewById(R.id.tv_content1);
		tv_content1.setText("删除文件");
		tv_content1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 此处是删除附件文件
				if(files.contains(entity)){
					files.remove(entity);
					fileAdapter.notifyDataSetChanged();
				}
				dlg.cancel();
			}
		});	
	}
	
	@OnClick({R.id.head_text_num,R.id.rightButton,R.id.add_topic_zhuanye,
		R.id.popEmoji,R.id.popPhoto,R.id.appendix})
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.head_text_num:
				hideSoftInputView();
				this.finish();
				break;
			case R.id.rightButton:		
			  // Maps the shown category name back to its childCid through RscrBean; if no row
			  // matches, topicTypeSid keeps its earlier value.
			  if(!topicType.getText().equals("")){
					try {
						RscrBean rser = (RscrBean) AppContext.myDbUtils
								.findFirst(Selector
										.from(RscrBean.class).where(
												"childName",
												"=",
												topicType
														.getText()
														.toString()));
						if (rser != null) {
							topicTypeSid = rser.getChildCid();
						} 
					} catch (DbException e) {
						e.printStackTrace();
					}
				} else {
					topicType.setText("");
					topicTypeSid = "";
				}
				Log.i("TopicUpdate","OK1");
				sendUpDate();
				break;
			case R.id.add_topic_zhuanye:
				// Opens the category picker; its choice returns through the "result" extra in
				// onActivityResult.
				Intent i = new Intent(this, MyWheelSelectActivity.class);
				i.putExtra("flag", "topic");
				startActivityForResult(i, 107);// 选择话题类型
				break;
			case R.id.popEmoji:// 添加表情
				// Toggles the emoji keyboard and hides the soft keyboard when opening it.
				if (!keyboardFragment.isShow()) {
					keyboardFragment.showEmojiKeyBoard();
					hideSoftInputView();
				}else{
					keyboardFragment.hideEmojiKeyBoard();
				}

				break;
			case R.id.popPhoto:// 添加图片
				startPhotoPickActivity();
				break;
			case R.id.appendix:// 查看附件
				showHeadFilePopWindow();
				break;
		}
	}

	/**
	 * 创建临时文件
	 * 
	 * @param context
	 * @return
	 */
	private File getTempFile(Context context) {
		File file = null;
		try {
			// Creates a temp .jpg in the cache directory named after the current time; an
			// IOException leaves the result null.
			String fileName = "IMG_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			file = File.createTempFile(fileName, ".jpg", context.getCacheDir());
		} catch (IOException e) {
		}
		return file;
	}

	
	/** 图片小于200K 不压缩 or 大于200K 压缩到200K 左右 **/
	public File scal(Uri fileUri) throws Exception{
		String path = FileUtil.getPath(this, fileUri);
		File outputFile = new File(path);

		// 文件不小于200K时等比例压缩，否则复制原图
		if (path.toLowerCase().endsWith(".gif")){// 判断是否为gif动画图片,是则不处理
			return outputFile;
			
		} else {
			long fileSize = outputFile.length();
			// Files of 200 KB or more are shrunk; smaller ones are copied to a temp file, so
			// callers always get a cache copy of non-GIF pictures.
			if (fileSize >= 1024 * 200) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image size, without loading pixels.
				options.inJustDecodeBounds = true;
				Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);
				int height = options.outHeight;
				int width = options.outWidth;

				// For an 800 KB file, scale = sqrt(800 / 200) = 2 and inSampleSize = (int) 2.5 =
				// 2. Width and height are halved, and the result is saved as JPEG at quality 50.
				double scale = Math.sqrt((float) fileSize
						/ (1024 * 200));

				options.outHeight = (int) (height / scale);
				options.outWidth = (int) (width / scale);
				options.inSampleSize = (int) (scale + 0.5);
				options.inJustDecodeBounds = false;
				tempBitmap = BitmapFactory.decodeFile(path, options);

				// 保存缩小后的图片
				outputFile = getTempFile(this);
				FileOutputStream fos = new FileOutputStream(outputFile);
				tempBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.close();
				if (!tempBitmap.isRecycled()) {
					tempBitmap.recycle();
				}

			} else {
				File tempFile = outputFile;
				outputFile = getTempFile(this);
				TopicUpdateActivity.copyFileUsingFileChannels(tempFile,outputFile);
			}
			return outputFile;
		}
	}

	@SuppressWarnings("resource")
	private static void copyFileUsingFileChannels(File source, File dest) throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			// Copies the whole source in one channel transfer.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			inputChannel.close();
			outputChannel.close();

		}
	}
	
	// 隐藏虚拟软键盘
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(topicContent.getWindowToken(), 0);
		try {
			// Waits 80 ms on the calling thread after asking the keyboard to hide.
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 创建下载文件的存放路径
	 * @return
	 */
	public static String createNewDownloadFile(String sid){
		// 得到SD卡的根目录
		String newFilePath = null;
		// A download folder is used only when external storage is mounted, and it is created if
		// absent; otherwise the text "路径不存在" is returned in place of a path.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			newFilePath = ToolUtils.IMAGE_PATH_SDCARD;
			File savedir = new File(newFilePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}
		String savePath;
		if (newFilePath == null || newFilePath.equals("")) {
			savePath = "路径不存在";
		} else {
            // A time stamp to the second plus the sid, e.g. "calnolia_20240101120000_abc.jpg"; the
            // empty file is created right away.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            String fileName = "calnolia_"+timeStamp+"_"+sid + ".jpg";
			savePath = newFilePath + fileName;
			File out = new File(newFilePath,fileName);
			if (!out.exists()) {
				try {
					out.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return savePath;
	}
	
	private static Bitmap small(Bitmap bitmap) {  
	    Matrix matrix = new Matrix();  
	    // Halves width and height, with filtering.
	    matrix.postScale(0.5f,0.5f); //长和宽放大缩小的比例  
	    Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);  
	    return resizeBmp;  
	}  
	
	/**
	 * 下载话题原图的线程
	 * 
	 */
	class SaveImgRunnable implements Runnable {
		/**
		 * Download target path, picture sid and decoded source URL for one picture.
		 */
		String path;
		String sid;
		String imgSrc;

		public SaveImgRunnable(String path, String sid, String imgSrc) {
			this.path = path;
			this.sid = sid;
			this.imgSrc = imgSrc;
		}

		@Override
		public void run() {
			try {
				// Downloads to the local path, then scales that file through scal, so mData holds
				// the cache copy.
				ToolUtils.downloadImage(imgSrc, path);
				ImageInfo info = new ImageInfo(path);
				Uri uri = Uri.parse(ImageInfo.pathAddPreFix(path));
				File outputFile = scal(uri);
	            // Hands the picture to the main thread for adding to mData; the grid is refreshed
	            // afterwards through message 3.
	            final TopicAddActivity.PhotoData photoData = new TopicAddActivity.PhotoData(outputFile, info);
	            // Posted to the handler before message 3 below, so the picture is in mData when
	            // message 3 is handled.
	            myHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                    mData.add(photoData);
	                }
	            });
			} catch (Exception e) {
				e.printStackTrace();
				// A failure sends message 3 with arg1 1, so imgSize drops and the loading dialog
				// can still close.
				myHandler.obtainMessage(3, 1, 0).sendToTarget();
				return;
			}
			myHandler.sendEmptyMessage(3);
		}
	}
	

	// 图片的sid与本地路径
	public static class Img {
		/**
		 * Pairs a picture's sid with its local path.
		 */
		String sid;
		String path;

		public Img(String sid, String path) {
			this.sid = sid;
			this.path = path;
		}

	}
}
