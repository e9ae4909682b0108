/*
 * Screen for composing and publishing a post to the chat room passed in the intent: a title, text
 * with inline faces, an optional reward score and up to AppContext.MAXIMG picked photos. On
 * publish the input is checked, the room's guid is tested against the user's mute and block lists,
 * and the photos are uploaded one after another through UploadUtil, each followed by a thumbnail
 * lookup. Once the last lookup finishes, addTopic builds an XML message, encrypts it and sends it
 * on a pool thread. The server's reply comes back through onEventAsync and getMessage, which match
 * it to signCurrent and pass it to myHandler. myHandler then closes the dialog, shows the outcome
 * and finishes with result 1. mData, sourId, the thumbnail lists, i, thumbDone, topicBean and
 * signCurrent are written from background threads as well as the main thread.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.EverySendAddInfo;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.UploadInfo;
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
import com.calnolia.zzchatroom.util.UploadFile;
import com.calnolia.zzchatroom.util.UploadUtil;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EveryAddActivity extends BaseActivity {

    private TextView add_topic_type; // 专业
    private EditText add_topic_name;
    private Button add_topic_btn;
    private EditText add_topic_content;
    private EditText add_topic_seco;
    /** 当前签名 */
    private String signCurrent;
    /**
     * Runs the send work of addTopic off the main thread, creating threads as needed.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Read from the "chatroomInfo" intent extra in init; its guid is compared against the mute and
     * block lists and sent as chatroomguid, so sendData and addTopic expect it to be present.
     */
    private ChatMsgInfo chatroomInfo;
    private AppContext appContext;

    /*----------标题栏内容： ----------*/
    private LinearLayout head_view;
    private TextView head_text_title;
    private TextView head_text_num;
    private TextView head_text_count;

    /*----------自由发帖图片加载设置：---------- */
    private GridView gv;

    /**
     * Request code for PhotoPickActivity, matched again in onActivityResult.
     */
    public static final int RESULT_REQUEST_PICK_PHOTO =1003;

    /**
     * Backs the photo grid over mData; the grid is only visible when getCount() is above 1.
     */
    private ShowGridViewAdapter adapter;

    private ImageView popPhoto;
    private CheckBox popEmoji;
    PhotoOperate photoOperate = new PhotoOperate(this);// 圖片處理的方法類
    /**
     * Picked photos in display and upload order, each pairing a scaled file uri with the ImageInfo
     * the picker returned; a pick result replaces the whole list.
     */
    private ArrayList<TopicAddActivity.PhotoData> mData = new ArrayList<TopicAddActivity.PhotoData>();
    /**
     * Server ids of uploaded images in upload order; cleared at the start of every send and handed
     * to writeXml.
     */
    private ArrayList<String> sourId=new ArrayList<String>();
    /**
     * Thumbnail ids from the per-image lookups, appended as each lookup thread finishes, so the
     * order follows completion rather than position in mData.
     */
    private ArrayList<String> thumbimgList=new ArrayList<String>();
    private ArrayList<String> thumbimg200List=new ArrayList<String>();
    /**
     * Path of each face inserted into the content, in insertion order; filled by handler case 2
     * and passed to writeXml with the post.
     */
    private ArrayList<String> emojList;//发送的图片集合
    /*----------自由发帖图片加载设置end---------- */
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();

    /**
     * Created by sendData; handler cases 1 and 3 dismiss it, so those messages rely on sendData
     * having run first.
     */
    private CustomDia progressDialog;
    /**
     * One listener instance receives the callbacks for every image upload.
     */
    private UploadFileMsg uploadFileMsgInterface = new UploadFileMsg();
    /**
     * Set just before sendData, then read by addTopic, either right away or from the upload
     * callback that finishes last.
     */
    private TopicBean topicBean;
    /**
     * Index in mData of the image being uploaded; uploadSuccess advances it to chain the next
     * upload.
     */
    private int i = 0;
    /**
     * Number of thumbnail lookups finished in the current send; the post goes out when it equals
     * mData.size().
     */
    private int thumbDone = 0;


    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    // The reply text is JSON with status, msg and data fields; success is a status
                    // equal to "true", ignoring case.
                    String result = (String) msg.obj;
                    com.alibaba.fastjson.JSONObject obj = JSON.parseObject(result);
                    String status =obj.getString("status");
                    String msgStr=obj.getString("msg");
                    String data=obj.getString("data");
                    if (status.equalsIgnoreCase("true")) {
                        ToastUtil.showShort("挂单添加成功！");
                        Intent intent=new Intent();
                        // Result code 1 tells the calling screen that a post was added before this
                        // one closes.
                        setResult(1,intent);
                        finish();
                    } else {
                        // The two known failure codes get their own toasts; any other msg falls
                        // back to the generic failure text.
                        if(msgStr.equalsIgnoreCase("score_not_enough")){
                            ToastUtil.showShort("积分不足！");
                        }else if(msgStr.equalsIgnoreCase("delete_score_error")){
                            ToastUtil.showShort("发布悬赏扣分出错！");
                        }else
                            ToastUtil.showShort("挂单添加失败！");
                    }

                    break;

                case 2:
                    // obj is the path from sendFaceMsg; for
                    // "/ChatRoom/images/baiduface//babycat/c12.gif" the text between the last "/"
                    // and the last "." is "c12", which is then looked up as a drawable of the same
                    // name in this package.
                    String facePath = msg.obj.toString();
                    emojList.add(facePath);
                    String str = facePath.substring(facePath.lastIndexOf("/")+1, facePath.lastIndexOf("."));
                    ApplicationInfo appInfo = EveryAddActivity.this.getApplicationInfo();
                    int resID = getResources().getIdentifier(str, "drawable",
                            appInfo.packageName);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
                    // The decoded drawable is halved in both sides before it goes into the text.
                    bitmap = small(bitmap);
                    ImageSpan imageSpan = new ImageSpan(EveryAddActivity.this,
                            bitmap);
                    // Two placeholder characters; the span covers positions 0 to 2, so the face
                    // image stands in for both of them.
                    String content = "☯▩";
                    SpannableString spannableString = new SpannableString(content);
                    spannableString.setSpan(imageSpan, 0, 2,
                            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The face is always appended at the end of the content, whatever the cursor
                    // position.
                    add_topic_content.append(spannableString);
                    break;
                // An image upload failed or the post could not be written: nothing is sent.
                case 3:
                    progressDialog.dismiss();
                    ToastUtil.showShort("挂单添加失败！");
                    break;
                default:
                    break;

            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_add);
        appContext = (AppContext) getApplicationContext();
        // Puts the emoji keyboard into its container before the views are bound.
        getFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard_fragment, keyboardFragment)
                .commit();
        // Created before init registers the emoji listener that adds to it.
        emojList = new ArrayList<String>();
        // Order matters: findViewById builds the adapter that init gives a callback to, and
        // setListent needs the bound views.
        findViewById();
        init();
        setListent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The emoji keyboard starts hidden each time the screen comes back, for example after the
        // picker or the preview closes.
        keyboardFragment.hideEmojiKeyBoard();

    }

    private void init() {
        head_view.setVisibility(View.VISIBLE);
        head_text_count.setVisibility(View.GONE);
        head_text_title.setText("添加挂单");
        head_text_num.setVisibility(View.VISIBLE);
        head_text_num.setText("返回");

        // Tourists get no reward field, so their score stays empty and its checks are skipped.
        if(AppContext.isTourist){
            add_topic_seco.setVisibility(View.GONE);

        }
        //---要获取聊天室的ID：
        chatroomInfo = (ChatMsgInfo) getIntent().getSerializableExtra("chatroomInfo");
        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {

            @Override
            public void onEmojiClick(Emojicon v) {
                // The path is built on the calling thread; the text change is left to handler case
                // 2.
                String facePath = sendFaceMsg(v);
                Message.obtain(myHandler, 2, facePath)
                        .sendToTarget();
            }

            @Override
            public void onDeleteButtonClick(View v) {

            }
        });
        adapter
                .setCallbackFrom(new ShowGridViewAdapter.CallBack() {
                    @Override
                    public void removePick(View v, TopicAddActivity.PhotoData data) {
                        for (int i = 0; i < mData.size(); i++) {
                            if (mData.get(i).uri.equals(data.uri)) {
                                mData.remove(data);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                    }
                });

    }

    /**
     * 获取表情数据
     *
     * @param v
     * @return
     */
    private String sendFaceMsg(Emojicon v) {
        // Builds a face's image path: the brackets are stripped, ".gif" is added and a subfolder
        // is chosen from the first letter (c, b, i, w, t or y). For "[b3]" this gives
        // "/ChatRoom/images/baiduface//bobo/b3.gif"; any other first letter leaves the subfolder
        // empty.
        String faceSrc="";
        String facePath="/ChatRoom/images/baiduface/";
        String emojiStr = v.getEmojiStr().replace("[", "").replace("]", "");
        emojiStr=emojiStr+".gif";
        if(emojiStr.startsWith("c")){
            faceSrc="/babycat/";
        }
        else if(emojiStr.startsWith("b")){
            faceSrc="/bobo/";
        }
        else if(emojiStr.startsWith("i")){
            faceSrc="/face/";
        }
        else if(emojiStr.startsWith("w")) {
            faceSrc = "/ldw/";
        }
        else if(emojiStr.startsWith("t")){
            faceSrc="/tsj/";
        }
        else if(emojiStr.startsWith("y")){
            faceSrc="/youa/";
        }

        return facePath+faceSrc+emojiStr;
    }

    private void setListent() {

        // 発送貼圖事件监听
        popPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPhotoPickActivity();
            }
        });
        popEmoji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the emoji keyboard; showing it also hides the soft keyboard so only one
                // is open.
                if (!keyboardFragment.isShow()) {
                    keyboardFragment.showEmojiKeyBoard();
                    hideSoftInputView();
                } else {
                    keyboardFragment.hideEmojiKeyBoard();
                }
            }

        });

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Position mData.size() is the cell after the last photo and opens the picker; any
                // other cell opens a preview of all photo uris, starting at the tapped one.
                if (position == mData.size()) {
                    startPhotoPickActivity();
                } else {
                    Intent intent = new Intent(EveryAddActivity.this,
                            ImagePreviewActivity.class);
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

        add_topic_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = add_topic_name.getText().toString().trim();
                String content = add_topic_content.getText().toString().trim();
                String score = add_topic_seco.getText().toString().trim(); // 悬赏积分

                // The title is only emoji-filtered, while the content is filtered and then
                // encoded, so the 500 limit applies to the encoded length.
                name= EmojiFilter.filterEmoji(name);
                content= StrDecodeAndEncod.encode(EmojiFilter.filterEmoji(content));
                if(name.length()>200){
                    ToastUtil.showShort("挂单标题不能超过200字！");
                    return;
                }
                if(content.length()>500){
                    ToastUtil.showShort("挂单内容不能超过500字！");
                    return;
                }
                // Emptiness is checked after the length limits and after filtering, so a title
                // made only of emoji counts as empty.
                if(name.isEmpty()){
                    ToastUtil.showShort("挂单标题不能为空！");
                    return;
                }

                if(!score.isEmpty()){

                    try {
                        // The score is rendered back through Float, so "5" becomes "5.0" and
                        // "3.14159" stays "3.14159".
                        score=""+Float.parseFloat(score);
                    }
                    catch (NumberFormatException e){
                        ToastUtil.showShort("请输入正确的悬赏分！");
                        return;
                    }
                    // Digits after the point are length - 1 - indexOf("."): "3.14159" gives 7 - 1
                    // - 1 = 5 and is rejected, while "5.0" gives 3 - 1 - 1 = 1 and passes.
                    if((score.length()-1-score.indexOf("."))>2){
                        ToastUtil.showShort("悬赏积分小数点后不能超过两位小数！");
                        return;
                    }
                }

                if (AppContext.mDeviceModel.isNetworkConnected() == false) {
                    ToastUtil.showShort("请检查当前网络连接");
                } else {
                    // Kept in a field because, when photos are attached, the last upload callback
                    // sends it rather than this listener.
                    topicBean = new TopicBean(name,content,score);
                    sendData();
                }
            }
        });

        // The "返回" text in the title bar acts as the back button.
        head_text_num.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Shows the loading dialog, then refuses the send if the room's guid is on the mute list or
     * the block list. Otherwise it sends at once when no photos are picked, or starts the upload
     * chain that ends in addTopic.
     */
    public void sendData() {
        progressDialog = new CustomDia(EveryAddActivity.this, CustomDia.DiaType.LOADING)
                .cancelable(true)
                .contentText("正在添加挂单……")
                .show();

        boolean isStop=false;
        /**遍历禁言所有guid*/
        if(AppContext.os!=null&&AppContext.os.getDisablesendmsg()!=null){
            for(int i=0;i<AppContext.os.getDisablesendmsg().length;i++){
                String guid=AppContext.os.getDisablesendmsg()[i].getGuid();
                if(chatroomInfo.getGuid().equals(guid)){
                    isStop=true;
                    break;
                }
            }
        }

        /**禁言状态下并不能发帖*/
        if(isStop) {
            ToastUtil.showShort("禁言状态下不能发布挂单！");
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
        } else {

            /**遍历禁入所有guid*/
            boolean isStopIn=false;
            if(AppContext.os!=null&&AppContext.os.getLimitedaccess()!=null){
                for(int i=0;i<AppContext.os.getLimitedaccess().length;i++){
                    String guid=AppContext.os.getLimitedaccess()[i].getGuid();
                    if(chatroomInfo.getGuid().equals(guid)){
                        isStopIn=true;
                        break;
                    }
                }
            }

            /**禁入状态下并不能发帖*/
            if (isStopIn) {
                ToastUtil.showShort("禁入状态下不能发布挂单！");
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }

            } else {
                // Images are uploaded one at a time before the post is sent; sourId collects the
                // server ids and must end up the same size as mData. Each round starts again at
                // the first image, so ids of pictures removed since an earlier round are not sent.
                if (mData.size() > 0) {
                    sourId.clear();
                    thumbimgList.clear();
                    thumbimg200List.clear();
                    i = 0;
                    thumbDone = 0;
                    // Only the first upload starts here; each later one is started from
                    // uploadSuccess.
                    uploadImage(mData.get(i).uri.toString());
                } else {
                    addTopic(topicBean);
                }
            }
        }
    }

    /**
     * 上传图片--发帖列表
     *
     * @param filePath
     */
    private void uploadImage(String filePath) {
        // Random number from 10000000 to 109999999, hashed with MD5 and upper-cased to make the
        // upload's unique file mark.
        int random = 10000000 + (int) (Math.random() * 100000000);
        String fileMark = EncryptUtil.get32MD5Str(String.valueOf(random)).toUpperCase(Locale.CHINESE);
        String tFileName = FileUtil.getFileName(filePath);
        uploadFile(filePath.substring(7,filePath.length()), fileMark, tFileName);
    }

    /**
     * 真正上传文件的方法
     *
     * @param filePath
     */
    private void uploadFile(final String filePath, final String flagStr, final String tFileName) {
        // On a new thread: the file name is recomputed with spaces removed, any upload the shared
        // UploadUtil has running is stopped, and after a 1.5 second wait the new UploadInfo is set
        // and started.
        new Thread() {

            @Override
            public void run() {
                String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
                UploadUtil uploadUtil = UploadUtil.getInstance();
                uploadUtil.stopUpload();// 停止上传

                try {
                    Thread.sleep(1500);
                    UploadInfo info = new UploadInfo();
                    info.setFileMark(flagStr); // 唯一标识
                    info.setFilePath(filePath);
                    info.setFileName(tFileName);
                    // Success and failure come back to the one UploadFileMsg listener.
                    info.setUploadListener(uploadFileMsgInterface);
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
     * 发帖添加图片
     */
    private void startPhotoPickActivity() {
        // Remaining slots out of AppContext.MAXIMG; at zero or fewer, the picker is not opened.
        int maxPick = AppContext.MAXIMG - mData.size();
        if (maxPick <= 0) {
            ToastUtil.showShort(String.format("最多能添加%d张图片", AppContext.MAXIMG));
            return;
        }
        Intent intent = new Intent(EveryAddActivity.this, PhotoPickActivity.class);
        // The picker gets the overall maximum, not the remaining count, along with the current
        // selection as EXTRA_PICKED.
        intent.putExtra("EXTRA_MAX", AppContext.MAXIMG);

        ArrayList<ImageInfo> currentPick = new ArrayList<ImageInfo>();
        for (TopicAddActivity.PhotoData item : mData) {
            currentPick.add(item.mImageinfo);
        }

        intent.putExtra("EXTRA_PICKED", currentPick);
        startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 发帖添加图片
        if (requestCode == RESULT_REQUEST_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                try {
                    mData.clear();// 清空之前的数据，始终保存新数据
                    ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data
                            .getSerializableExtra("data");
                    for (ImageInfo item : pickPhots) {
                        Uri uri = Uri.parse(item.path);
                        File outputFile = photoOperate.scal(uri);
                        mData.add(new TopicAddActivity.PhotoData(outputFile,item));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE
                        : View.GONE);

            }
            if (resultCode == RESULT_CANCELED) //点击了取消时，将所对应的所有图片清空
            {
                mData.clear();
                adapter.notifyDataSetChanged();
                gv.setVisibility(adapter.getCount() <= 1 ? View.GONE : View.VISIBLE);
            }

        }
    }

    /**
     * Binds the views and sets up the grid with 6 columns on tablets and 4 otherwise; the adapter
     * wraps mData itself, so later list changes appear after notifyDataSetChanged. The type and
     * date fields are hidden.
     */
    private void findViewById() {
        gv = (GridView) this.findViewById(R.id.viewshow);
        popPhoto = (ImageView) findViewById(R.id.popPhoto);
        popEmoji = (CheckBox) findViewById(R.id.popEmoji);
        if (AppContext.mDeviceModel.isTablet()) {
            gv.setNumColumns(6);
        } else {
            gv.setNumColumns(4);
        }
        adapter = new ShowGridViewAdapter(EveryAddActivity.this,
                mData);
        gv.setAdapter(adapter);
        gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        /*----------标题栏内容： ----------*/
        head_view = (LinearLayout) this.findViewById(R.id.head_view);
        head_text_title = (TextView) this.findViewById(R.id.head_text_title);
        head_text_num = (TextView) this.findViewById(R.id.head_text_num);
        head_text_count = (TextView) this.findViewById(R.id.head_text_count);
        /*----------标题栏内容end---------- */

        add_topic_btn = (Button) findViewById(R.id.rightButton);
        add_topic_btn.setVisibility(View.VISIBLE);
        add_topic_btn.setText("发布");
        add_topic_name = (EditText) findViewById(R.id.add_topin_name);
        add_topic_name.setHint("请输入挂单标题");
        add_topic_content = (EditText) findViewById(R.id.add_topin_content);//挂单内容
        add_topic_type = (TextView) findViewById(R.id.add_topic_zhuanye);
        add_topic_type.setVisibility(View.GONE);




        add_topic_seco = (EditText) findViewById(R.id.add_topic_seco);

        EditText add_topic_date=(EditText)findViewById(R.id.add_topic_date);
        add_topic_date.setVisibility(View.GONE);

    }

    /**
     * 接收消息方法
     */
    public void getMessage(TranObject msg) {
        String str = (String) msg.getObject();
        InputStream inputStream = new ByteArrayInputStream(str.getBytes());

        switch (msg.getType()) {
            case 4:
                // 属于子线程中的方法
                ResponMessage message = ResponMessage.parseXml(inputStream);

                // 当前子母签名存在，并且此时两个签名一致的时候才执行
                if (message.getSignParent() != null && signCurrent != null
                        && signCurrent.equals(message.getSignParent())) {
                    String msgStr = message.getMsgStr();
                    Message.obtain(myHandler, 1, msgStr).sendToTarget();
                }

                // os返回相关信息
                if (appContext.getSignCurrent() != null
                        && appContext.getSignCurrent().equals(
                        message.getSignParent())) {
                    // 反转义
                    String msgStr = message.getMsgStr().replace("&lt;", "<")
                            .replace("&quot;", "\"").replace("&gt;", ">")
                            .replace("&#39;", "'").replace("&apos;", "'")
                            .replace("&amp;", "&");

                    try {
                        ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr,ChatParseMsgInfo.class);

                        String os = chatParseMsgBean.getOs();
                        String ov = chatParseMsgBean.getOv();
                        // Only replies with a non-empty ov update anything; os text "empty" keeps
                        // the current AppContext.os, while "" or "null" clears it.
                        if (ov != null && !ov.isEmpty()) {
                            if (os != null && !os.isEmpty() && !os.equals("null") && !os.equals("empty")) {
                                AppContext.os = JSON.parseObject(os,
                                        OsUserInfo.class);
                            }
                            else if(!os.equals("empty")){
                                AppContext.os=null;
                            }
                            AppContext.ov = ov;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }



                }
                break;
        }
    }



    /**
     * 添加挂单
     */
    public void addTopic(final TopicBean bean) {

        cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                if (appContext.isClientStart() == true && AppContext.sClient != null) {

                    TranObject<String> o = new TranObject<String>(3);
                    EverySendAddInfo msg = new EverySendAddInfo();
                    msg.setType("3");
                    msg.setVersion("150508");
                    int n = 10000000 + (int) (Math.random() * 100000000);
                    msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));

                    // Stored before sending so getMessage can match the reply that answers this
                    // request.
                    signCurrent = msg.getSignCurrent();
                    msg.setSignParent("");
                    msg.setMarkCurrent("ZZCHAT0001");
                    msg.setPageid(AppContext.pageId);
                    msg.setFuid(appContext.getLoginUser().getUserEternalId());
                    msg.setAct("addquestion");
                    msg.setDevicetype("3");
                    msg.setUid(appContext.getLoginUser().getUserEternalId());
                    msg.setUsername(appContext.getLoginUser().getUserShowName());
                    msg.setChatroomguid(chatroomInfo.getGuid());
                    msg.setTitle(EmojiFilter.filterEmoji(bean.tName));
                    msg.setContent(EmojiFilter.filterEmoji(bean.tContent));
                    msg.setRewardscore(EmojiFilter.filterEmoji(bean.tScore));

                    // An empty XML string means the post could not be written; handler case 3 then
                    // reports the failure and nothing is sent.
                    String str = msg.writeXml(msg, sourId, emojList,
                            mData, thumbimgList, thumbimg200List);
                    if (str.isEmpty()) {
                        myHandler.sendEmptyMessage(3);
                        return;
                    }

                    str=str.replace("&amp;","&");


                    // Encrypted with type 3 and the same mark as markCurrent.
                    String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                    o.setObject(encryptStr);
                    AppContext.sClient.sendMsg(o);
                }
            }
        });
    }

    /**
     * 上传回调，成功后在独立线程中继续上传并获取缩略图
     */
    class UploadFileMsg implements UploadUtil.UploadListener {

        @Override
        public void uploadProgress(int progress, String mark) {

        }

        /**
         * On a new thread: the image id is the text after the last "?" in the result, so "...?abc"
         * gives "abc". A non-empty id is recorded and the next image upload started; then the
         * thumbnail info is fetched for that id.
         */
        @Override
        public void uploadSuccess(final String successResult, final String mark, final String receiverId, final String receiverName) {
            new Thread() {

                @Override
                public void run() {
                    BufferedReader reader = null;
                    int position = successResult.lastIndexOf("?");
                    String sourceId = successResult.substring(position + 1);
                    if (sourceId.isEmpty() == false) {
                        sourId.add(sourceId);
                        i++;
                        if (i < mData.size()) {
                            uploadImage(mData.get(i).uri.toString());
                        }
                    }
                    StringBuilder result = new StringBuilder();
                    String thumbimgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid="
                            + sourceId;

                    try {
                        reader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(thumbimgPath)));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The thumbnail reply comes wrapped in parentheses, and those are stripped
                    // before parsing as JSON. If the request failed and result is empty,
                    // parseObject gives null, and the image's own id stands for both thumbnails.
                    com.alibaba.fastjson.JSONObject obj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
                    String thumbimg=obj != null ? obj.getString("thumbimg") : sourceId;
                    String thumbimg200=obj != null ? obj.getString("thumbimg200") : sourceId;

                    // Locks on the activity so concurrent lookup threads update the lists and
                    // thumbDone one at a time and only one of them sends the post. With three
                    // images, the call that brings thumbDone to 3 while sourId also holds 3 ids
                    // calls addTopic.
                    synchronized (EveryAddActivity.this) {
                        // Only non-empty thumbnail ids are kept, so the thumbnail lists can end up
                        // shorter than mData.
                        if(thumbimg!=null&&!thumbimg.isEmpty()){
                            thumbimgList.add(thumbimg);
                        }
                        if(thumbimg200!=null&&!thumbimg200.isEmpty()){
                            thumbimg200List.add(thumbimg200);
                        }
                        thumbDone++;

                        // The post goes out only once every picked image has an id and its
                        // thumbnail lookup has finished, from the callback that finishes last.
                        if (thumbimgList != null && thumbimg200List != null && sourId.size() == mData.size()
                                && thumbDone == mData.size()) {
                            addTopic(topicBean);
                        }
                    }
                }
            }.start();
        }

        @Override
        public void uploadFail(String failResult, String mark) {
            Log.e("uploadFail-----", "failResult---" + failResult + "*--*mark--" + mark);
            myHandler.sendEmptyMessage(3);
        }

    }

    /**
     * 发帖实体
     */
    public static class TopicBean{
        public String tName;
        public String tContent;
        public String tScore;

        public TopicBean(String tName,String tContent,String tScore){
            this.tName=tName;
            this.tContent=tContent;
            this.tScore=tScore;
        }



    }

    /**
     * Hides the soft keyboard for the content field, then sleeps 80 ms on the calling thread,
     * which is the main thread when called from the emoji button.
     */
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(add_topic_content.getWindowToken(), 0);
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onEventMainThread(MessageEvent msg) {
    }

    /**
     * Forwards a non-null payload to getMessage on the thread that delivered the event.
     */
    public void onEventAsync(MessageEvent msg) {
        if (msg.getObject() != null) {
            getMessage(msg.getObject());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyboardFragment.isShow()) {
            keyboardFragment.hideEmojiKeyBoard();

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Scales width and height by 0.5 with filtering, so a 48 by 48 bitmap becomes 24 by 24.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f,0.5f); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return resizeBmp;
    }



}
