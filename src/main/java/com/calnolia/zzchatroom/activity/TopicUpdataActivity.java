/*
 * Lets the user edit an existing chat topic and sends the edited version to the chat server.
 * onCreate reads the topic and its type from the Intent and splits the stored content into ordered
 * parts. It fills the form with text and emoji spans, and starts background downloads of the
 * topic's images into mData while a loading dialog stays up. On publish, sendUpData checks the
 * fields and uploads each photo in mData one after another, collecting the returned ids in sourId.
 * upTopicSendMsg then builds the update XML and queues it on the client output thread. The server
 * reply comes back through EventBus, is matched by signCurrent and is handed to myHandler, which
 * closes the screen on success.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppManager;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.TopicAddActivity.PhotoData;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.NewZZChatMessageBan;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.UpdateTopicInfo;
import com.calnolia.zzchatroom.bean.UploadInfo;
import com.calnolia.zzchatroom.client.Client;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.emoji.EmojiKeyboardFragment;
import com.calnolia.zzchatroom.emoji.Emojicon;
import com.calnolia.zzchatroom.emoji.OnEmojiClickListener;
import com.calnolia.zzchatroom.fragment.ImagePagerFragment;
import com.calnolia.zzchatroom.fragment.PhotoPickActivity;
import com.calnolia.zzchatroom.fragment.ShowGridViewAdapter;
import com.calnolia.zzchatroom.fragment.ShowGridViewAdapter.CallBack;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.DataCleanManager;
import com.calnolia.zzchatroom.util.DialogUtil;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.FileUtil;
import com.calnolia.zzchatroom.util.Global;
import com.calnolia.zzchatroom.util.PhotoOperate;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.util.UploadUtil.UploadListener;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 更新话题的操作界面
 */
public class TopicUpdataActivity extends FragmentActivity {
	private EditText topicContent, topicScore, topicTime;
	private TextView topicName, topicType,topTitle;
	private ImageView popPhoto;
    private CheckBox popEmoji;
    private GridView gv;
	private LinearLayout head_view;
	private Button btn_ok;
	private TextView head_text_count, head_text_num,content;
	private ShowGridViewAdapter adapter;
	/**
	 * Shared loading dialog: onCreate shows one while images download, and sendUpData replaces it
	 * with a new one while publishing. Handler cases 1, 3 and 4 dismiss whichever instance is
	 * current.
	 */
	private Dialog pd;
	//线程池执行任务
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	PhotoOperate photoOperate = new PhotoOperate(this);
	private ArrayList<ImageInfo> mPickData = new ArrayList<>();//储存图片
	/**
	 * The photos shown in the grid and uploaded on publish. The adapter is built on this same
	 * list, so notifyDataSetChanged is enough to show changes. Downloads append to it, and a
	 * photo-picker result replaces its contents.
	 */
	private ArrayList<PhotoData> mData = new ArrayList<TopicAddActivity.PhotoData>();
	/**
	 * Upload ids returned by the server, one per uploaded photo in mData order; cleared at the
	 * start of each publish.
	 */
	private ArrayList<String> sourId = new ArrayList<String>();
	private ArrayList<Img> imgList = new ArrayList<>();
	/**
	 * Link and file parts of the original topic, kept aside by setContent and passed back
	 * unchanged to writeUpdateXml.
	 */
	private ArrayList<NewZZChatMessageBan.Url> urls = new ArrayList<>();
	private ArrayList<NewZZChatMessageBan.File> files = new ArrayList<>();
	//数据解析成功后更新数据
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                pd.dismiss();
                String result=(String)msg.obj;
                // The reply text is JSON with "status" and "data". Success needs status "true" and
                // data "success". The other known data values each show their own toast, and any
                // unknown value shows nothing, although the dialog is already closed.
                JSONObject obj = JSON.parseObject(result);
				String status = obj.getString("status");
				String data = obj.getString("data");
				if(status.equalsIgnoreCase("true")&&data.equalsIgnoreCase("success")){
					//关闭当前界面
					Toast.makeText(TopicUpdataActivity.this, "发布成功！", Toast.LENGTH_LONG).show();
					// The result Intent carries the topic type received in onCreate back to the
					// caller.
					Intent intent = new Intent();
					intent.putExtra("topicType", topic_type);
					TopicUpdataActivity.this.setResult(0, intent);
					TopicUpdataActivity.this.finish();
				}else if(data.equalsIgnoreCase("failure")){
					Toast.makeText(TopicUpdataActivity.this, "发布失败！", Toast.LENGTH_LONG).show();
				}else if(data.equalsIgnoreCase("score_not_enough")){
					Toast.makeText(TopicUpdataActivity.this, "积分不足！", Toast.LENGTH_LONG).show();
				}else if(data.equalsIgnoreCase("delete_score_error")){
					Toast.makeText(TopicUpdataActivity.this, "发布悬赏扣分出错！", Toast.LENGTH_LONG).show();
				}
            	break;
            case 2:

                // facePath comes from sendFaceMsg, e.g.
                // "/ChatRoom/images/baiduface//bobo/b01.gif". The text between the last slash and
                // the last dot, "b01", is looked up as a drawable name, and the path is recorded
                // in emojList for writeUpdateXml.
                String facePath = msg.obj.toString();
                emojList.add(facePath);
                String str = facePath.substring(facePath.lastIndexOf("/") + 1,
                        facePath.lastIndexOf("."));
                ApplicationInfo appInfo = getApplicationInfo();
                int resID = TopicUpdataActivity.this.getResources().getIdentifier(str, "drawable", appInfo.packageName);//获得资源id
                Log.e("TAG-factpath", str + "------" + resID);
                Bitmap bitmap = BitmapFactory.decodeResource(TopicUpdataActivity.this.getResources(), resID);
                bitmap = small(bitmap);
                ImageSpan imageSpan = new ImageSpan(TopicUpdataActivity.this, bitmap);
                //负责显示的占位符
                SpannableString spannableString = new SpannableString("☯▩");
                spannableString.setSpan(imageSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                topicContent.append(spannableString);
                break;
            case 3:
                // A failed download (arg1 1) lowers the expected count instead of adding a photo.
                if (msg.arg1 == 1) {
                    imgSize--;
                }
                adapter.notifyDataSetChanged();
                // The click handler treats position mData.size() as the add-photo cell, so a count
                // above one means at least one photo is in the grid.
                gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                Log.e("imgSize", mData.size() + "-------" + imgSize);
                if (mData.size() == imgSize) {
                    pd.dismiss();
                }
                break;
            // An image upload failed: the topic is not sent.
            case 4:
                pd.dismiss();
                Toast.makeText(TopicUpdataActivity.this, "发布失败！", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
            }
        }
	};
	/**
	 * Halves width and height with filtering, e.g. a 48x48 drawable becomes 24x24 before it goes
	 * into the ImageSpan.
	 */
	private static Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(0.5f, 0.5f); // 长和宽放大缩小的比例

		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return resizeBmp;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_add);
		EventBus.getDefault().register(this);
        pd = DialogUtil.createLoadingDialog(TopicUpdataActivity.this, "加载数据中 ...");
        pd.setCancelable(false);
        pd.show();
        appContext = (AppContext) getApplicationContext();
		AppManager.getAppManager().addActivity(this);
		// Puts the emoji keyboard into its container; popEmoji and onResume show or hide it later.
		getSupportFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_fragment, keyboardFragment).commit();
        upinfo = (UpdateTopicInfo) getIntent().getSerializableExtra("info");//获取传递过来的话题详情内容
        topic_type = getIntent().getStringExtra("topic_type");//获取传递过来的话题类型
        // Splits the stored topic into its ordered content parts (text, emoji, image, file, link)
        // that setContent walks.
        tmpInfo = UpdateTopicInfo.parXml(upinfo);
		emojList = new ArrayList<String>();//表情
      //实例化数据

		initData();
		findViewId();
		//设置控件显示数据
		setViewText();
		setListen();

        // Removes the photo whose uri matches the deleted one from mData and refreshes the grid.
        adapter.setCallbackFrom(new CallBack() {//删除选中图片监听器
            @Override
            public void removePick(View view, PhotoData photoData) {
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).uri.equals(photoData.uri))
                        mData.remove(photoData);
                }
                adapter.notifyDataSetChanged();
                gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            }
        });

        // Emoji clicks are posted as handler message 2 so the span is built by the same code path
        // as other emoji inserts.
        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon emojicon) {
                String facePath = sendFaceMsg(emojicon.getEmojiStr());
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = facePath;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onDeleteButtonClick(View view) {

            }
        });
	}
    /**
     * Turns an emoji code into its image path. Example: "[b01]" loses its brackets, becomes
     * "b01.gif", and its first letter b picks "/bobo/", giving
     * "/ChatRoom/images/baiduface//bobo/b01.gif". A first letter not listed leaves the folder part
     * empty.
     */
    private String sendFaceMsg(String v) {
        String faceSrc = "";
        String facePath = "/ChatRoom/images/baiduface/";
        String str = v;
        str = str.replace("[", "");
        str = str.replace("]", "");
        str += ".gif";
        if (str.startsWith("c")) {// babycat
            faceSrc = "/babycat/";
        } else if (str.startsWith("b")) {
            faceSrc = "/bobo/";
        } else if (str.startsWith("i")) {
            faceSrc = "/face/";
        } else if (str.startsWith("w")) {
            faceSrc = "/ldw/";
        } else if (str.startsWith("t")) {
            faceSrc = "/tsj/";
        } else if (str.startsWith("y")) {
            faceSrc = "/youa/";
        }
        String str2 = facePath + faceSrc + str;
        return str2;

    }
	/**
	 * Loads the child topic categories stored under cid 232 into data, behind a prompt entry at
	 * index 0. A database error is only logged.
	 */
	private void initData() {
		try {
			List<RscrBean> list = appContext.myDbUtils.findAll(Selector.from(RscrBean.class).where("cid", "=", "232"));
			data.add(0, "请选择话题类型");
			for (RscrBean rscrBean : list) {
				data.add(rscrBean.getChildName());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A null or "0" type shows the prompt. Otherwise the label comes from the category whose
	 * childCid is the type and whose parent is 232. topicTypeSid stays null here, so unless the
	 * user picks a type the original one is sent.
	 */
	private void setViewText() {
		try {
            if (upinfo.getType() != null) {
                if (upinfo.getType().equals("0")) {
                    topicType.setText("请选择");
                } else {
                    RscrBean rser = appContext.myDbUtils
                            .findFirst(Selector.from(RscrBean.class).where("childCid", "=", upinfo.getType()).and("parentsid", "=", "232"));
                    if (rser != null) {
                        topicType.setText(rser.getChildName());
                    }
                }
            } else {
                topicType.setText("请选择");
            }
		} catch (DbException e) {
			e.printStackTrace();
		}
		topicName.setText(StrDecodeAndEncod.decodeTwo(upinfo.getTopic_name()).replaceAll("\\n+", " "));//发布话题名称
		// An isupdatescore of "0" locks both reward fields, but they are filled the same way.
		// "0.0" shows as empty, and the reward time is cut at its last dot, so "24.0" shows as
		// "24".
		if (upinfo.getIsupdatescore().equalsIgnoreCase("0")) {//0:不可以修改话题悬赏
			topicScore.setEnabled(false);
			topicTime.setEnabled(false);
            topicScore.setText(upinfo.getRewardscore().equals("0.0") ? "" : upinfo.getRewardscore());
			topicTime.setText(upinfo.getRewardtime().equals("0.0") ? "" : upinfo.getRewardtime().substring(0, upinfo.getRewardtime().lastIndexOf(".")));
		} else {
			topicScore.setEnabled(true);
			topicTime.setEnabled(true);
            topicScore.setText(upinfo.getRewardscore().equals("0.0") ? "" : upinfo.getRewardscore());
			topicTime.setText(upinfo.getRewardtime().equals("0.0") ? "" : upinfo.getRewardtime().substring(0, upinfo.getRewardtime().lastIndexOf(".")));
		}
		setContent();

	}
	/**
	 * Walks the parts in their stored order. Text and emoji are appended to topicContent in that
	 * order, image parts are collected for download, and file and link parts are kept for
	 * writeUpdateXml. Text parts have "null" removed and "<br>" turned into line breaks.
	 */
	private void setContent() {
		ArrayList<UpdateTopicInfo> listh = new ArrayList<UpdateTopicInfo>();
		for (int i = 0; i < tmpInfo.size(); i++) {
            if (tmpInfo.get(i).getMsgType().equals("7")) {//图片消息
				listh.add(tmpInfo.get(i));
            } else if (tmpInfo.get(i).getMsgType().equals("1")) {//表情消息
                // The bare emoji code is wrapped in brackets so sendFaceMsg can strip them and
                // build the same path as a newly clicked emoji.
                emojList.add(sendFaceMsg("[" + tmpInfo.get(i).getContent_mobile() + "]"));
                ApplicationInfo appInfo = getApplicationInfo();
                int resID = TopicUpdataActivity.this.getResources().getIdentifier(tmpInfo.get(i).getContent_mobile(), "drawable", appInfo.packageName);//获得资源id
                Bitmap bitmap = BitmapFactory.decodeResource(TopicUpdataActivity.this.getResources(), resID);
                bitmap = small(bitmap);
                ImageSpan imageSpan = new ImageSpan(TopicUpdataActivity.this, bitmap);
                //负责显示的占位符
                SpannableString spannableString = new SpannableString("☯▩");
                spannableString.setSpan(imageSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                topicContent.append(spannableString);

            } else if (tmpInfo.get(i).getMsgType().equals("2")) {//文件消息，
                NewZZChatMessageBan.File file = new NewZZChatMessageBan.File();
                file.file_sid = tmpInfo.get(i).getFile_sid();
                file.file_src = tmpInfo.get(i).getFile_src();
                file.file_type = tmpInfo.get(i).getFile_type();
                file.file_name = tmpInfo.get(i).getFile_name();
                file.file_length = tmpInfo.get(i).getFile_length();
                file.file_src = StrDecodeAndEncod.decodeTwo(file.file_src);
                files.add(file);
            } else if (tmpInfo.get(i).getMsgType().equals("3")) {//URL消息，
                NewZZChatMessageBan.Url url = new NewZZChatMessageBan.Url();
                url.url_src = tmpInfo.get(i).getUrl_src();
                url.url = tmpInfo.get(i).getUrl();
                urls.add(url);
            } else {//文字消息
				topicContent.append(StrDecodeAndEncod.decodeTwo(tmpInfo.get(i).getContent_mobile()).replace("null", "").replace("<br>", "\n"));
			}
		}
        // With images present, the dialog stays until handler case 3 sees every expected image.
        if (listh.size() == 0) {//当话题内容中没有图片链接时，取消由于下载大图所加载的数据对话框
			pd.dismiss();
		}
		dowImg(listh);//调用下载图片线程
	}
	int imgSize = 0;
	///下载原图，并且放入多图显示控件中
	void dowImg(ArrayList<UpdateTopicInfo> listh) {

		// This counts every image part; the ones whose source does not start with "file" or whose
		// sid is "-200" are never downloaded and are taken off again below.
		imgSize = listh.size();
		for (int i = 0; i < listh.size(); i++) {
            //获取话题详情里图片原图地址
			String imgSrc = listh.get(i).getImg_src();
			imgSrc = StrDecodeAndEncod.decodeTwo(imgSrc);
			String imgSid = "";
			//本地图片地址从sid参数中取出imgSid
			if (imgSrc.startsWith("file")) {
				int start = imgSrc.indexOf("sid=") + 4;
				int end = imgSrc.indexOf("&mode");
				if (end != -1) {
					imgSid = imgSrc.substring(start, end);
				} else {
					imgSid = imgSrc.substring(start);
				}
			} else {
				imgSid = listh.get(i).getImg_sid();
			}
            if (imgSrc.startsWith("file")) {
                Log.e("要下载的图片原图地址", imgSrc);
                // The empty target file is created before the download starts; a sid of "-200" is
                // not downloaded and is taken off the count.
                String downloadPath = createNewDownloadFile(imgSid);
				if (!imgSid.equals("-200"))
					cachedThreadPool.execute(new SaveImgRunnable(downloadPath,imgSid,imgSrc));
				else
					imgSize--;
			} else {
				imgSize--;
			}

		}
		// When no download was started, no runnable will post message 3, so it is sent here to let
		// the handler close the dialog.
		if (imgSize <= 0) {
			myHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Downloads one image to its target file, makes a scaled cache copy with scal, and adds it to
	 * mData. Any exception posts message 3 with arg1 1 so the handler lowers the expected count
	 * instead of waiting for it.
	 */
	class SaveImgRunnable implements Runnable{

		String path;
		String sid;
		String imgSrc;

		public SaveImgRunnable(String path, String sid, String imgSrc){
			this.path = path;
			this.sid = sid;
			this.imgSrc = imgSrc;
		}
		@Override
		public void run() {
			try {
				ToolUtils.downloadImage(imgSrc, path);
				ImageInfo info = new ImageInfo(path);
				Uri uri = Uri.parse(ImageInfo.pathAddPreFix(path));
				File outputFile = scal(uri);
				mData.add(new PhotoData(outputFile, info));
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.obtainMessage(3, 1, 0).sendToTarget();
				return;
			}
			myHandler.sendEmptyMessage(3);
		}
	}
	public static class Img{
		String path;
		String sid;

		public Img(String sid,String path){
			this.sid = sid;
			this.path = path;
		}
	}

	private void setListen() {
		//返回当前界面
		head_text_num.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 发布话题

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendUpData();
				//通知服务器修改话题
			}
		});
		
		// Opens the type chooser; its "result" extra is read in onActivityResult, which does not
		// check the request code for it.
		topicType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicUpdataActivity.this, MyWheelSelectActivity.class);
				intent.putExtra("flag", "topic");
				startActivityForResult(intent, 107);
				
			}
		});

        //添加话题图片
        popPhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                startPhotoPickActivity();

            }
        });
        popEmoji.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keyboardFragment.isShow()) {
                    keyboardFragment.showEmojiKeyBoard();
                    // 隐藏输入法
                    hideSoftInputView();
                } else {
                    keyboardFragment.hideEmojiKeyBoard();
                }
            }
        });
        // Positions before mData.size() open the image pager with every photo uri and the tapped
        // index; the cell at mData.size() opens the picker.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != mData.size()) {
                    Intent intent = new Intent(TopicUpdataActivity.this, ImagePagerFragment.class);
                    ArrayList<String> arrayUri = new ArrayList<>();
                    for (PhotoData item : mData) {
                        arrayUri.add(item.uri.toString());
                        Log.e("TAG", "---" + item.uri.toString());
                    }
                    intent.putExtra("mArrayUri", arrayUri);
                    intent.putExtra("mPagerPosition", position);
                    intent.putExtra("needEdit", true);//，是否有编辑功能
                    startActivityForResult(intent, RESULT_REQUEST_IMAGE);
                } else {

                    startPhotoPickActivity();
                }
            }
        });
	}

    /**
     * Opens the picker only while fewer than MAXIMG photos are held. The current photos are passed
     * as already picked, because a returned selection replaces mData completely.
     */
    private void startPhotoPickActivity() {

        int count = AppContext.MAXIMG - mData.size();
        if (count > 0) {
            Intent intent = new Intent(TopicUpdataActivity.this, PhotoPickActivity.class);
            intent.putExtra("EXTRA_MAX", AppContext.MAXIMG);
            ArrayList<ImageInfo> pickImages = new ArrayList<>();
            for (PhotoData item : mData) {
                pickImages.add(item.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", pickImages);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
        } else {
            Toast.makeText(TopicUpdataActivity.this, String.format("最多能添加%d张图片", AppContext.MAXIMG), Toast.LENGTH_LONG).show();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (data.getStringExtra("result") != null) {
                topicType.setText(data.getStringExtra("result"));
                try {
                    RscrBean rser = appContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where("childName", "=", topicType.getText().toString()));
                    if (rser != null) {
                        topicTypeSid = rser.getChildCid();
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
			}
        }

        switch (requestCode) {
            case RESULT_REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        // mData is rebuilt from the picker's full selection, each photo copied or
                        // shrunk by photoOperate.scal. An exception stops the loop, keeping the
                        // photos added before it.
                        mData.clear();
                        ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
                        for (ImageInfo item : pickPhots) {
                            Uri uri = Uri.parse(item.path);
                            Log.e("TAG", "----" + uri.toString());
                            File outputFile = photoOperate.scal(uri);
                            mData.add(new PhotoData(outputFile, item));
                        }
                    } catch (Exception e) {
                        Global.errorLog(e);
                    }
                    adapter.notifyDataSetChanged();

                    gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                }
                break;
		}
        
	}

    /**
     * Set on every send and compared with the reply's SignParent, so only the reply to the latest
     * request is acted on.
     */
    private String signCurrent;

    /**
     * Checks run in order: name and content length up to 500, non-empty name, then reward rules.
     * An empty score or "0" skips the reward checks. A decimal score must match reg, have at most
     * two digits after the dot, and come with a positive integer time. Any other non-empty score
     * also needs a positive time.
     */
    private void sendUpData() {
		final String name = topicName.getText().toString().trim();
		final String content = topicContent.getText().toString().trim();
		final String score = topicScore.getText().toString().trim();//话题悬赏积分
		final String time = topicTime.getText().toString().trim();
        if (name.length() > 500) {
            Toast.makeText(TopicUpdataActivity.this, "话题名字不能超过500字！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.length() > 500) {
            Toast.makeText(TopicUpdataActivity.this, "话题内容不能超过500字！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts integers or decimals with an optional minus and no leading zeros, e.g. "12",
        // "12.5", "0.75", "-3"; "012" does not match.
        String reg = "^(-?[1-9])\\d*\\.\\d+$|^-?0\\.\\d+$|^(-?[1-9])\\d*$|^-?0$";
        Pattern pt = Pattern.compile(reg);
        Matcher m = pt.matcher(score);
        // Emoji characters are stripped from name and content, and only the content is then
        // encoded. topicTypeSid is null unless a new type was picked.
        String s1 = EmojiFilter.filterEmoji(name);
        String s2 = EmojiFilter.filterEmoji(content);
        s2 = StrDecodeAndEncod.encode(s2);//对内容进行编码
        bean = new TopicBean(upinfo.getSid(), s1, s2, time, score, topicTypeSid);
        if (!s1.isEmpty()) {
            if (score.equals("0.00") || score.equals("0.0")) {
                Toast.makeText(TopicUpdataActivity.this, "您输入的金额不能小于等于0！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!score.isEmpty() && score.indexOf(".") != -1) {
                boolean isscore = m.matches();
                if (!isscore) {
                    Toast.makeText(TopicUpdataActivity.this, "请输入正确的悬赏分", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    String netStr = score.substring(score.indexOf(".") + 1, score.length());
                    if (netStr.length() > 2) {
                        Toast.makeText(TopicUpdataActivity.this, "话题悬赏积分小数点后保留两位小数", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (time.isEmpty()) {
                        Toast.makeText(appContext, "悬赏时间不能为空！", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (Integer.valueOf(time) <= 0) {
                            Toast.makeText(TopicUpdataActivity.this, "请输入正确的悬赏时间!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            } else if (!score.isEmpty() && !score.equals("0")) {
                if (time.isEmpty()) {
                    Toast.makeText(TopicUpdataActivity.this, "悬赏时间不能为空!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (Integer.valueOf(time) <= 0) {
                        Toast.makeText(TopicUpdataActivity.this, "请输入正确的悬赏时间!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // Photos are uploaded one at a time starting from index 0. The field i and sourId are
            // shared with UploadFileMsg, which starts each next upload and sends the topic once
            // sourId has one id per photo.
            if (mData.size() > 0) {
                //先逐张上传图片，再上传话题
                i = 0;
                sourId.clear();
                uploadImage(mData.get(i).uri.toString());
            } else {
                upTopicSendMsg(bean);
            }
            pd = DialogUtil.createLoadingDialog(TopicUpdataActivity.this, "发表中。。。");
            pd.show();

        } else {
            Toast.makeText(appContext, "话题名称不能为空！", Toast.LENGTH_LONG).show();
            return;
        }

	}

    //发布话题修改，通知服务器
    private void upTopicSendMsg(TopicBean bean) {
        if (appContext.isClientStart()) {

            Client client = appContext.getClient();
            ClientOutputThread clientOutputThread = client.getClientOutputThread();
            TranObject<String> mmm = new TranObject<String>(3);//创建多线程间数据传递对象
            PublicBean msg = new PublicBean();
            msg.setType("3");
            msg.setVersion("150508");// 协议版本
            int noncestr = 10000000 + (int) (Math.random() * 100000000);
            msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(noncestr)).toUpperCase(Locale.CHINESE));
            signCurrent = msg.getSignCurrent();//注意每一次传递消息体都要生成SignCurrent
            msg.setSignParent("");// 对于客户端发送请求SignParent为空
            msg.setMarkCurrent("ZZCHAT0001");
            msg.setPageid(appContext.pageId);
            msg.setFuid(appContext.getLoginUser().getUserEternalId());
            msg.setAct("updatetopic");
            msg.setDevicetype("3");
            //设置内容标记
            UpdateTopicInfo info = new UpdateTopicInfo();
            info.setSid(bean.sid);
            info.setTopic_name(bean.tName);
            info.setContent_mobile(bean.tContent);
            // A null tType means no new type was picked, so the topic keeps its original type.
            if (bean.tType == null) {//当用户没有修改话题类型时
                info.setType(upinfo.getType());
            } else {//当用户修改话题类型时
                info.setType(bean.tType);
            }
            info.setRewardscore(bean.tScore);
            info.setRewardtime(bean.tTtime);
            // Combines the edited fields with the uploaded ids, emoji paths, photos, files and
            // links. An empty result is reported as a failed publish through message 4.
            String str = info.writeUpdateXml(msg, info, sourId, emojList, mData, files, urls);
            str = str.replace("&amp;", "&");
            if (str.isEmpty()) {
                myHandler.sendEmptyMessage(4);
                return;
            }
            // The XML is encrypted with message type 3 and the same mark as the header, then
            // queued for the output thread to send.
            String secoStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
            mmm.setObject(secoStr);
            //放入客户端发送队列
            clientOutputThread.setMsg(mmm);
        }
    }

	private void findViewId() {
		gv = (GridView) findViewById(R.id.viewshow);
		popPhoto = (ImageView) findViewById(R.id.popPhoto);
        content = (TextView) findViewById(R.id.content);
        popEmoji = (CheckBox) findViewById(R.id.popEmoji);
		// Tablets show six photos per row, other devices four.
		if (AppContext.isTablet(this)) {
			gv.setNumColumns(6);
		} else {
			gv.setNumColumns(4);

        }
		// The adapter shares mData rather than a copy, so list changes elsewhere only need
		// notifyDataSetChanged.
		adapter = new ShowGridViewAdapter(this, mData);
		gv.setAdapter(adapter);
		gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
		head_view = (LinearLayout) findViewById(R.id.head_view);
		head_text_count = (TextView) findViewById(R.id.head_text_count);
		// 返回
		head_text_num = (TextView) findViewById(R.id.head_text_num);
		//确认发布按钮
		btn_ok = (Button) findViewById(R.id.rightButton);
		btn_ok.setVisibility(View.VISIBLE);
		btn_ok.setText("发布");
		topTitle = (TextView) findViewById(R.id.head_text_title);
		topicName = (TextView) findViewById(R.id.add_topin_name);//话题名称
		topicContent = (EditText) findViewById(R.id.add_topin_content);//话题内容
		topicType = (TextView) findViewById(R.id.add_topic_zhuanye);//话题类型
		topicScore = (EditText) findViewById(R.id.add_topic_seco);//话题积分
		topicTime = (EditText) findViewById(R.id.add_topic_time);//话题时间
		

	}

	@Override
	protected void onResume() {
		super.onResume();
        keyboardFragment.hideEmojiKeyBoard();
		head_view.setVisibility(View.VISIBLE);
		head_text_count.setVisibility(View.GONE);
		head_text_num.setVisibility(View.VISIBLE);
		
		topTitle.setText("修改话题");
		head_text_num.setText("返回");
		
	}
	private String topic_type;
	private String topicTypeSid;
	private ArrayList<String> emojList;

    @Override
	public void finish() {
		super.finish();
		// 删除缓存图片
		DataCleanManager.cleanInternalCache(this);
		Intent intent = new Intent();
		intent.putExtra("topicType", topic_type);
		TopicUpdataActivity.this.setResult(1, intent);
	}

	private UploadFileMsg uploadFileMsgInterface = new UploadFileMsg();
	private UpdateTopicInfo upinfo;
	private ArrayList<UpdateTopicInfo> tmpInfo;
	private TopicBean bean;
	private List<RscrBean> list = new ArrayList<RscrBean>();
	private List<String> data = new ArrayList<String>();
	private int i = 0;
	/**
	 * Receives UploadUtil callbacks for each photo upload started by uploadFile.
	 */
	class UploadFileMsg implements UploadListener {

		@Override
		public void uploadProgress(int curLoadSize, String fileMark) {
			Log.e("uploadProgress-----", curLoadSize + "---" + "****" + "--" + fileMark);
		}

		// 上传成功后继续上传下一张，全部完成后发送话题
		@Override
		public void uploadSuccess(String successResult, String markStr, String receiverId, String receiverName) {
			// The upload id is the text after the last "?" of the result, e.g. "...?abc" gives
			// "abc". With an empty id nothing is added and no next upload starts.
			int lastLX = successResult.lastIndexOf("?");
			String subStr = successResult.substring(lastLX + 1);
			if (subStr != null && !subStr.isEmpty()) {
                sourId.add(subStr);
                i++;
                if (i < mData.size()) {
                    uploadImage(mData.get(i).uri.toString());
                }


            }
            // Once every photo in mData has an id, the topic update is sent.
            if (sourId.size() == mData.size()) {
                upTopicSendMsg(bean);
            }

        }




        @Override
		public void uploadFail(String failResult, String markStr) {
			Log.e("uploadFail-----", "failResult" + "---" + failResult + "*" + "--" + "*" + "mark" + "--" + markStr);
			// One failed upload ends the publish with message 4; remaining photos are not
			// uploaded.
			myHandler.sendEmptyMessage(4);
		}

	}

	/**
	 * A random MD5 mark names this upload. The first eight characters of the uri text are dropped
	 * to form the file path passed to the uploader.
	 */
	private void uploadImage(String uri) {

		int noncestr = 10000000 + (int) (Math.random() * 100000000);
		String flagStr = EncryptUtil.get32MD5Str(String.valueOf(noncestr)).toUpperCase(Locale.CHINESE);
		String tFileName = FileUtil.getFileName(uri);
		String s = uri.substring(8, uri.length());
		Log.e("TAG----", s);
		uploadFile(s, flagStr, tFileName);

	}

	/**
	 * Runs on a new thread because it sleeps. It stops any upload running on the shared UploadUtil
	 * instance, waits 1.5 s, then starts this one with spaces removed from the file name. Results
	 * come back through uploadFileMsgInterface.
	 */
	private void uploadFile(final String filePath, final String flagStr, final String tFileName) {
		new Thread() {
			public void run() {

				final String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
				UploadUtil upUtil = UploadUtil.getInstance();
				upUtil.stopUpload();
				try {
					Thread.sleep(1500);
					UploadInfo uploadInfo = new UploadInfo();
					uploadInfo.setFileMark(flagStr);
					uploadInfo.setFilePath(filePath);
					uploadInfo.setFileName(tFileName);
					uploadInfo.setUploadListener(uploadFileMsgInterface);
					uploadInfo.setReceiverId(null);
					uploadInfo.setReceiverName(null);
					upUtil.setUploadInfo(uploadInfo);
					upUtil.startUpload();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Makes a uniquely named .jpg in the app cache directory with a timestamp prefix; returns null
	 * if creation fails.
	 */
	private File getTempFile(Context context) {
		File file = null;
		try {
			String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			file = File.createTempFile(fileName, ".jpg", context.getCacheDir());
			Log.e("Fiel", file.toString());
		} catch (IOException e) {
		}
		return file;
	}

	/**
	 * GIFs are returned as they are. Other images under 200 KB are copied to a cache file. Larger
	 * ones are decoded with inSampleSize of roughly sqrt(size / 200 KB), rounded, and saved as
	 * JPEG at quality 50. Example: 800 KB gives sqrt(4) = 2 and inSampleSize (int)2.5 = 2. A 450
	 * KB file gives about 1.48 and inSampleSize 1, so only recompression shrinks it.
	 */
	public File scal(Uri fileUri) throws Exception {
		String path = Global.getPath(this, fileUri);
		File outputFile = new File(path);
		if (Global.isGif(path)) {
			return outputFile;
		} else {
			long fileSize = outputFile.length();
			// 200KB
			final long fileMaxSize = 200 * 1024;
			if (fileSize >= fileMaxSize) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				// 获取文件高度和宽度
				int height = options.outHeight;
				int width = options.outWidth;
				double scale = Math.sqrt((float) fileSize / fileMaxSize);

				options.outHeight = (int) (height / scale);
				options.outWidth = (int) (width / scale);
				options.inSampleSize = (int) (scale + 0.5);
				options.inJustDecodeBounds = false;

				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				outputFile = getTempFile(this);
				FileOutputStream fos = new FileOutputStream(outputFile);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.close();

				Log.e("", "sss ok " + outputFile.length());
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} else {
				File tempFile = outputFile;
				outputFile = getTempFile(this);
				this.copyFileUsingFileChannels(tempFile, outputFile);

			}
			return outputFile;

		}
	}

	/**
	 * Copies the whole source in one channel transfer; both channels are closed in finally.
	 */
	private static void copyFileUsingFileChannels(File source, File dest) throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally {
			inputChannel.close();
			outputChannel.close();
		}

	}

	/**
	 * 隐藏输入法
	 */
	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(topicContent.getWindowToken(), 0);
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds "calnolia_<yyyyMMddHHmmss>_<id>.jpg" in the image folder and creates an empty file
	 * there. If external storage is not mounted, it returns the placeholder text "路径不存在" instead
	 * of a path.
	 */
	public static String createNewDownloadFile(String id) {
		String path = null;
		// 是否有可用内存卡
		boolean isAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isAvailable) {
			path = ToolUtils.IMAGE_PATH_SDCARD;
			File savedir = new File(path);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}

		String savePath;
		if (path == null || path.equals("")) {
			savePath = "路径不存在";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
			String date = formatter.format(new Date());
			String fileName = "calnolia_" + date + "_" + id + ".jpg";
			savePath = path + fileName;
			File out = new File(path, fileName);
			// A file with the same name, meaning the same second and id, is reused rather than
			// recreated.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private AppContext appContext;
	public static final int RESULT_REQUEST_PHOTO = 1005;
	public static final int RESULT_REQUEST_LOCATION = 1006;

	public static final int RESULT_REQUEST_IMAGE = 1007;//显示图片--重新编辑
	public static final int RESULT_REQUEST_TOPIC = 1008;
	public static final int RESULT_REQUEST_FOLLOW = 1002;
	/**
	 * The only request code checked in onActivityResult; the type chooser uses the literal 107.
	 */
	public static final int RESULT_REQUEST_PICK_PHOTO = 1003;

	/**
	 * Holds the checked form values for one publish. The constructor takes content, time and score
	 * before type, an order that differs from the field list. A null tType means keep the original
	 * type.
	 */
	public static class TopicBean {
		public String sid;
		public String tName;
		public String tType;
		public String tContent;
		public String tTtime;
		public String tScore;

		public TopicBean(String sid, String tName, String tContent, String tTtime, String tScore, String tType) {
			this.sid = sid;
			this.tName = tName;
			this.tType = tType;
			this.tContent = tContent;
			this.tTtime = tTtime;
			this.tScore = tScore;
		}
	}
    /**
     * Created with the activity and added to its container in onCreate.
     */
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on a background thread for every posted TranObject<String>, not only
	 * replies to this screen.
	 */
	public void onEventAsync(TranObject<String> msg) {
        Log.i("TAG", "TopicUpdataActivity" + "------");
		getMessage(msg);

	}

	/**
	 * Only type 4 messages are handled. The reply is parsed as XML and dropped unless its
	 * SignParent equals the signCurrent of the latest send. A match is passed to myHandler as
	 * message 1 so the UI work runs on the main thread.
	 */
	public void getMessage(TranObject m) {
		String str = (String) m.getObject();
		InputStream is = new ByteArrayInputStream(str.getBytes());
		switch (m.getType()) {
		case 4:

			final ResponMessage rm2 = ResponMessage.parseXml(is);
            if (rm2.getSignParent() == null || signCurrent == null) {
                return;
            }
            if (signCurrent.equals(rm2.getSignParent())) {
                String info = rm2.getMsgStr();
                Log.e("TAG", info);
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = info;
                myHandler.sendMessage(msg);
            }

            break;
        }
    }

}
