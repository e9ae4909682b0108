/*
 * Lets the user write a question of text, emoji images and picked photos, then sends it to a chat
 * room over the app's socket client. The send button validates the text, and sendData checks the
 * room's guid against the user's muted and blocked lists in AppContext.os. Photos are uploaded one
 * at a time: each success callback records the returned source id, starts the next upload and
 * looks up that image's thumbnails. When every image is done, or at once if there are none,
 * addTopic builds, encrypts and sends the XML on a pool thread. A reply whose signParent matches
 * signCurrent reaches getMessage through onEventAsync and closes the screen with RESULT_OK via
 * myHandler.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.Spanned;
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
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.QuestionSendInfo;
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

/**
 * 描述：发表提问界面
 */
public class QuestionAddActivity extends BaseActivity {
    private EditText add_topic_name;    // 问答名称
    private EditText add_topic_content; // 内容
    private EditText add_topic_seco;
    private TextView add_topic_type;    // 话题类型
    private LinearLayout head_view;
    private TextView head_text_title;
    private TextView head_text_num;
    private TextView head_text_count;
    /**
     * Random sign made by addTopic for each send; getMessage compares each reply's signParent with
     * it to recognise the answer to this question. It stays null until the first send, so no reply
     * can match before then.
     */
    private String signCurrent;
    private CustomDia progressDialog;

    private ImageView popPhoto;
    private TextView content;

    private CheckBox popEmoji;

    private GridView gv;
    private ShowGridViewAdapter adapter;

    private String receiverid, receiverName;

    /**
     * Runs addTopic's build-and-send work off the main thread.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private Button add_topic_btn;
    private TopicBean topicBean;

    /**
     * Within this class only RESULT_REQUEST_PICK_PHOTO is passed to startActivityForResult and
     * checked in onActivityResult.
     */
    public static final int RESULT_REQUEST_PHOTO = 1005;
    public static final int RESULT_REQUEST_FOLLOW = 1002;
    public static final int RESULT_REQUEST_TOPIC = 1008;
    public static final int RESULT_REQUEST_PICK_PHOTO = 1003; // 相册返回请求
    public static final int RESULT_REQUEST_LOCATION = 1006;
    public static final int RESULT_REQUEST_IMAGE = 1007;

    /**
     * Its scal method turns each picked image URI into a File, which onActivityResult wraps in
     * PhotoData.
     */
    PhotoOperate photoOperate = new PhotoOperate(QuestionAddActivity.this);

    private ArrayList<ImageInfo> mPickData = new ArrayList<ImageInfo>();
    /**
     * Picked photos, and also the list the grid adapter was built on, so any change must be
     * followed by adapter.notifyDataSetChanged. The upload order, the count checks in
     * uploadSuccess and the XML all read this list.
     */
    private ArrayList<TopicAddActivity.PhotoData> mData = new ArrayList<>();
    /**
     * Server source ids of the uploaded images, in upload order; sendData clears it and the two
     * thumbnail lists before each new upload run.
     */
    private ArrayList<String> sourId = new ArrayList<>();
    private ArrayList<String> thumbimgList = new ArrayList<>();
    private ArrayList<String> thumbimg200List = new ArrayList<>();

    /**
     * Path of every emoji inserted into the text, in insertion order; addTopic passes it to
     * writeXml.
     */
    private ArrayList<String> emojList;
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();

    /**
     * One listener shared by every upload, so all results come back to the same uploadSuccess and
     * uploadFail methods.
     */
    private UploadFileMsg uploadFileMsgInterface = new UploadFileMsg();
    /**
     * Index in mData of the image now being uploaded; uploadSuccess advances it and chains the
     * next upload.
     */
    private int uploadIndex = 0;
    /**
     * Count of finished thumbnail lookups; it is changed only inside the block synchronized on the
     * activity, together with the thumbnail lists.
     */
    private int thumbDone = 0;
    private ChatMsgInfo chatroomInfo;
    private AppContext appContext;

    /**
     * Returns a new bitmap at half the width and height, filtered; a 48x48 face image becomes
     * 24x24.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();

        matrix.postScale(0.5f, 0.5f);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return resizeBmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.topic_add);

        appContext = (AppContext) getApplicationContext();

        // The emoji fragment is placed before init runs, because init registers its click listener
        // on that fragment.
        getFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_fragment, keyboardFragment).commit();

        emojList = new ArrayList<>();

        // findViewById must run first: init uses the adapter and the header views it creates, and
        // setListent attaches listeners to those views.
        findViewById();
        init();
        setListent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes back, for example after the photo picker, the emoji keyboard
        // starts hidden.
        keyboardFragment.hideEmojiKeyBoard();

    }

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        // Runs on the main thread. what 1 closes the screen after a reply, 2 inserts an emoji into
        // the text, and 3 reports a failed send.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    Intent data = new Intent();

                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case 2:
                    String facePath = msg.obj.toString();
                    emojList.add(facePath);


                    // The resource name is the text between the last slash and the last dot, e.g.
                    // ".../baiduface//bobo/b01.gif" gives "b01", which is then looked up as a
                    // drawable.
                    String resName = facePath.substring(facePath.lastIndexOf("/") + 1, facePath.lastIndexOf("."));
                    ApplicationInfo appInfo = getApplicationInfo();
                    int resID = getResources().getIdentifier(resName, "drawable", appInfo.packageName);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);

                    bitmap = small(bitmap);
                    ImageSpan imageSpan = new ImageSpan(QuestionAddActivity.this, bitmap);
                    // The span covers every character of this placeholder text, so the whole
                    // placeholder is drawn as the single emoji image while the text keeps those
                    // characters.
                    String content = "☯▩";
                    SpannableString spannableString = new SpannableString(content);
                    spannableString.setSpan(imageSpan, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    add_topic_content.append(spannableString);
                    break;
                // An image upload failed or the question could not be written: nothing is sent.
                case 3:
                    progressDialog.dismiss();
                    ToastUtil.showShort("添加发问失败！");
                    break;
            }
        }
    };

    /**
     * Sets up the header and reads the intent extras: chatroomInfo, whose guid sendData and
     * addTopic both need, and the receiver id and name under "strUid" and "str".
     */
    private void init() {
        head_view.setVisibility(View.VISIBLE);
        head_text_count.setVisibility(View.GONE);
        head_text_title.setText("添加发问");
        head_text_num.setVisibility(View.VISIBLE);
        head_text_num.setText("返回");

        if (AppContext.isTourist)
            add_topic_seco.setVisibility(View.GONE);

        Intent fromIntent = getIntent();
        chatroomInfo = (ChatMsgInfo) fromIntent.getSerializableExtra("chatroomInfo");
        receiverid = fromIntent.getStringExtra("strUid");
        receiverName = fromIntent.getStringExtra("str");

        // The emoji is turned into a path and posted as message 2, so the span is inserted on the
        // main thread through the handler queue.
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
            public void onDeleteButtonClick(View deleteButton) {

            }
        });

        // Called by the adapter when a photo is removed; it drops the entry with the same URI. The
        // grid is shown only while the adapter reports more than one cell.
        adapter.setCallbackFrom(new ShowGridViewAdapter.CallBack() {
            @Override
            public void removePick(View v, TopicAddActivity.PhotoData position) {
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).uri.equals(position.uri)) {
                        mData.remove(position);
                    }
                }
                adapter.notifyDataSetChanged();
                gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds the face image path from the emoji text: brackets are stripped, ".gif" is added and
     * the first letter picks the folder. For "[b01]" the result is
     * "/ChatRoom/images/baiduface//bobo/b01.gif". A first letter with no match leaves the folder
     * part empty.
     */
    private String sendFaceMsg(Emojicon v) {
        String facePath, faceSrc = "";

        facePath = "/ChatRoom/images/baiduface/";

        String resName = v.getEmojiStr().replace("[", "").replace("]", "") + ".gif";

        if (resName.startsWith("c")) {
            faceSrc = "/babycat/";
        } else if (resName.startsWith("b")) {
            faceSrc = "/bobo/";
        } else if (resName.startsWith("i")) {
            faceSrc = "/face/";
        } else if (resName.startsWith("w")) {
            faceSrc = "/ldw/";
        } else if (resName.startsWith("t")) {
            faceSrc = "/tsj/";
        } else if (resName.startsWith("y")) {
            faceSrc = "/youa/";
        }

        facePath += faceSrc + resName;

        return facePath;
    }

    /**
     * 设置监听
     */
    private void setListent() {
        popPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 启动相册选择界面
                startPhotoPickActivity();
            }
        });

        popEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: opening the emoji keyboard also hides the soft keyboard, so
                // only one of the two is shown.
                if (!keyboardFragment.isShow()) {
                    keyboardFragment.showEmojiKeyBoard();
                    hideSoftInputView();
                } else {
                    keyboardFragment.hideEmojiKeyBoard();
                }
            }
        });

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell at position mData.size(), one past the last photo, opens the picker;
                // any other cell opens a preview of all photo URIs, starting at the tapped one.
                if (position == mData.size()) {
                    startPhotoPickActivity();
                } else {
                    final Intent intent = new Intent(QuestionAddActivity.this, ImagePreviewActivity.class);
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
                String content = add_topic_content.getText().toString().trim();

                // The emptiness and 500 checks run on the filtered and encoded string, so the
                // limit counts encoded characters. Empty text is still accepted when at least one
                // photo is picked.
                content = StrDecodeAndEncod.encode(EmojiFilter.filterEmoji(content));

                if (content.length() <= 0 && mData.size() <= 0) {
                    ToastUtil.showShort("发问内容不能为空");
                } else if (content.length() > 500) {
                    ToastUtil.showShort("发问内容不能超过500字");
                } else {
                    // Kept in a field because, when there are photos, uploadSuccess sends it only
                    // after the last upload finishes.
                    topicBean = new TopicBean(content);
                    sendData();
                }
            }
        });

        head_text_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // 发表话题
    public void sendData() {
        // The dialog is shown before the checks and dismissed again on either block.
        progressDialog = new CustomDia(this, CustomDia.DiaType.LOADING).cancelable(true).contentText("正在添加发问……").show();

        boolean isStop = false;

        //判断是否被禁言
        if (AppContext.os != null && AppContext.os.getDisablesendmsg() != null) {
            for (int i = 0; i < AppContext.os.getDisablesendmsg().length; i++) {
                String guid = AppContext.os.getDisablesendmsg()[i].getGuid();

                // The user is muted for this room if any entry's guid equals the room's guid; the
                // first match ends the search.
                if (chatroomInfo.getGuid().equals(guid)) {
                    isStop = true;
                    break;
                }
            }
        }

        if (isStop) {
            ToastUtil.showShort("禁言状态下不能进行发问");

            if (progressDialog != null)
                progressDialog.dismiss();

        } else {
            isStop = false;

            //禁止进入
            if (AppContext.os != null && AppContext.os.getLimitedaccess() != null) {
                for (int i = 0; i < AppContext.os.getLimitedaccess().length; i++) {
                    String guid = AppContext.os.getLimitedaccess()[i].getGuid();

                    if (chatroomInfo.getGuid().equals(guid)) {
                        isStop = true;
                        break;
                    }
                }
            }

            if (isStop) {
                ToastUtil.showShort("禁入状态下不能进行发问");

                if (progressDialog != null)
                    progressDialog.dismiss();

            } else if (mData.size() > 0) {
                // Clearing the lists and counters makes a repeated send start fresh. Only the
                // first image is uploaded here; uploadSuccess chains the rest.
                sourId.clear();
                thumbimgList.clear();
                thumbimg200List.clear();
                uploadIndex = 0;
                thumbDone = 0;
                uploadImage(mData.get(uploadIndex).uri.toString());

            } else {
                // With no images the question is sent straight away.
                addTopic(topicBean);
            }
        }
    }

    // 上传照片
    private void uploadImage(String filePath) {
        //取32位随机码
        int temp = (int) (Math.random() * 100000000);
        // Math.random() * 100000000 gives 0 to 99,999,999, so temp runs from 10,000,000 to
        // 109,999,999; for 0.5 it is 60,000,000. Its MD5, in upper case, becomes the upload's file
        // mark.
        temp = 10000000 + temp;

        String flagStr = EncryptUtil.get32MD5Str(String.valueOf(temp)).toUpperCase(Locale.CHINESE);
        String tFileName = FileUtil.getFileName(filePath);
        // Drops the "file://" prefix of the URI string to get the local file path.
        uploadFile(filePath.substring(7, filePath.length()), flagStr, tFileName);
    }

    /**
     * Runs on a new thread. It stops whatever the shared UploadUtil instance is doing, waits 1.5
     * seconds, then starts this upload with the shared listener.
     */
    private void uploadFile(final String filePath, final String flagStr, final String tFileName) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String tempPath = FileUtil.getFileName(filePath);

                // Removes spaces from the file name sent with the upload; for "my photo.jpg" the
                // name becomes "myphoto.jpg".
                tempPath = tempPath.replace("\\s", "").replace(" ", "").trim();

                UploadUtil uploadUtil = UploadUtil.getInstance();
                uploadUtil.stopUpload();

                try {
                    Thread.sleep(1500);

                    UploadInfo updateInfo = new UploadInfo();
                    updateInfo.setFileMark(flagStr);
                    updateInfo.setFilePath(filePath);
                    updateInfo.setFileName(tempPath);
                    updateInfo.setUploadListener(uploadFileMsgInterface);
                    updateInfo.setReceiverId(null);
                    updateInfo.setReceiverName(null);

                    uploadUtil.setUploadInfo(updateInfo);
                    uploadUtil.startUpload();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * 启动相册选择页面
     */
    private void startPhotoPickActivity() {
        // left is how many more photos may be added; once mData.size() reaches AppContext.MAXIMG
        // it is 0 or less and only a toast is shown.
        int left = AppContext.MAXIMG - mData.size();

        if (left <= 0) {
            ToastUtil.showShort(String.format("最多能添加%d张图片", AppContext.MAXIMG));
        } else {
            Intent intent = new Intent(this, PhotoPickActivity.class);

            // The picker gets the full maximum and the current selection, because its result
            // replaces the whole of mData.
            intent.putExtra("EXTRA_MAX", AppContext.MAXIMG);

            ArrayList<ImageInfo> pickImages = new ArrayList<ImageInfo>();

            for (TopicAddActivity.PhotoData item : mData) {
                pickImages.add(item.mImageinfo);
            }

            intent.putExtra("EXTRA_PICKED", pickImages);

            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == RESULT_REQUEST_PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The returned list replaces all earlier photos. If scaling throws partway,
                    // the photos added so far stay and the grid is still refreshed.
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

            // 0 is Activity.RESULT_CANCELED: cancelling the picker removes every picked photo.
            if (resultCode == 0) {
                mData.clear();
                adapter.notifyDataSetChanged();
                gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Uses six grid columns on tablets and four otherwise. It binds the adapter to mData and hides
     * the name, type, seco and date fields of the shared layout, so only the content field is left
     * for input.
     */
    private void findViewById() {
        gv = (GridView) findViewById(R.id.viewshow);
        popPhoto = (ImageView) findViewById(R.id.popPhoto);
        content = (TextView) findViewById(R.id.content);
        popEmoji = (CheckBox) findViewById(R.id.popEmoji);

        //针对平板做的判断
        if (AppContext.mDeviceModel.isTablet()) {
            gv.setNumColumns(6);
        } else {
            gv.setNumColumns(4);
        }

        adapter = new ShowGridViewAdapter(this, mData);
        gv.setAdapter(adapter);
        gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        head_view = (LinearLayout) findViewById(R.id.head_view);
        head_text_title = (TextView) findViewById(R.id.head_text_title);
        head_text_num = (TextView) findViewById(R.id.head_text_num);
        head_text_count = (TextView) findViewById(R.id.head_text_count);

        add_topic_btn = (Button) findViewById(R.id.rightButton);
        add_topic_btn.setVisibility(View.VISIBLE);
        add_topic_btn.setText("发问");

        add_topic_name = (EditText) findViewById(R.id.add_topin_name);
        add_topic_name.setVisibility(View.GONE);
        add_topic_content = (EditText) findViewById(R.id.add_topin_content);

        add_topic_type = (TextView) findViewById(R.id.add_topic_zhuanye);
        add_topic_type.setVisibility(View.GONE);

        add_topic_seco = (EditText) findViewById(R.id.add_topic_seco);
        add_topic_seco.setVisibility(View.GONE);

        EditText add_topic_date = (EditText) findViewById(R.id.add_topic_date);
        add_topic_date.setVisibility(View.GONE);
    }

    /**
     * Called on the event bus background thread, so it changes the screen only by posting to
     * myHandler. Type 4 replies are parsed from XML and checked against two signs: this question's
     * signCurrent, and the application-wide sign that carries user state.
     */
    public void getMessage(TranObject Msg) {
        String recvString = (String) Msg.getObject();
        InputStream is = new ByteArrayInputStream(recvString.getBytes());
        ResponMessage msg = null;
        switch (Msg.getType()) {
            case 4:    // 解析返回值
                msg = ResponMessage.parseXml(is);
                // A reply to this question posts message 1, which dismisses the dialog and
                // finishes with RESULT_OK.
                if (msg.getSignParent() != null && signCurrent != null && signCurrent.equals(msg.getSignParent())) {
                    String msgStr = msg.getMsgStr();

                    Message mes = Message.obtain();
                    mes.what = 1;
                    mes.obj = msgStr;
                    myHandler.sendMessage(mes);
                }

                if (appContext.getSignCurrent() != null && appContext.getSignCurrent().equals(msg.getSignParent())) {
                    // Unescapes XML entities. "&amp;" is replaced last so that "&amp;lt;" becomes
                    // "&lt;" and not "<".
                    String msgStr = msg.getMsgStr().replace("&lt;", "<").replace("&quot;", "\"").
                            replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").
                            replace("&amp;", "&");

                    try {
                        ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                        String os = chatParseMsgBean.getOs();
                        String ov = chatParseMsgBean.getOv();

                        // Used only when ov is non-empty. A JSON os string replaces AppContext.os,
                        // the text "null" or an empty string clears it, and "empty" leaves it
                        // unchanged; in each of these cases ov is stored.
                        if (ov != null && !ov.isEmpty()) {
                            if (os != null && !os.isEmpty() && !os.equals("null") && !os.equals("empty")) {
                                AppContext.os = JSON.parseObject(os, OsUserInfo.class);
                            } else if (!os.equals("empty")) {
                                AppContext.os = null;
                            }
                            AppContext.ov = ov;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    // 发话题
    public void addTopic(final TopicBean bean) {
        // Runs on the pool thread and sends only while the client is started and
        // AppContext.sClient is set; otherwise it returns without sending.
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.sClient != null) {
                    TranObject<String> Msg = new TranObject<>(3);
                    QuestionSendInfo msg = new QuestionSendInfo();

                    msg.setType("3");
                    msg.setVersion("150508");

                    //取32位随机码
                    int temp = (int) (Math.random() * 100000000);
                    temp = 10000000 + temp;

                    // Each send gets a new sign made the same way as the upload mark, and it is
                    // stored in signCurrent so getMessage can match the reply.
                    msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(temp)).toUpperCase(Locale.CHINESE));
                    signCurrent = msg.getSignCurrent();
                    msg.setSignParent("");
                    msg.setMarkCurrent("ZZCHAT0001");

                    msg.setPageid(AppContext.pageId);
                    msg.setFuid(appContext.getLoginUser().getUserEternalId());
                    msg.setAct("sendmsg");
                    msg.setDevicetype("3");
                    msg.setUname(appContext.getLoginUser().getUserShowName());
                    msg.setChatroomguid(chatroomInfo.getGuid());
                    // The content was filtered and encoded at the button and is filtered again
                    // here before it goes into the message.
                    msg.setContent(EmojiFilter.filterEmoji(bean.tContent));
                    msg.setMsgType("1");
                    msg.setIsquestion("1");
                    msg.setReceiverid(receiverid);
                    msg.setReceivername(receiverName);

                    // The XML carries the collected source ids, emoji paths, photos and thumbnail
                    // lists. Any "&amp;" it contains is turned back into "&".
                    String xml = msg.writeXml(msg, sourId, emojList, mData, thumbimgList, thumbimg200List).replace("&amp;", "&");
                    // An empty XML string posts message 3, so the dialog is closed with a failure
                    // toast instead of sending nothing.
                    if (xml.isEmpty()) {
                        myHandler.sendEmptyMessage(3);
                        return;
                    }
                    // The XML is encrypted for type 3 with the same mark set on the message, then
                    // wrapped in a type 3 TranObject for the client.
                    String sendMsg = EncryptUtil.getEncryptMsgString(3,
                            "ZZCHAT0001", xml);

                    Msg.setObject(sendMsg);

                    AppContext.sClient.sendMsg(Msg);
                }
            }
        });
    }

    /**
     * Holds the question text as it was filtered and encoded by the send button.
     */
    public static class TopicBean {
        public String tContent;

        public TopicBean(String tContent) {
            this.tContent = tContent;
        }
    }

    /**
     * Does nothing here; replies are handled on the background thread by onEventAsync.
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        // 主线程调用
    }

    /**
     * 后台线程
     */
    public void onEventAsync(MessageEvent event) {
        // 后台线程调用
        if (event.getObject() != null) {
            // Events without an object are ignored; the rest go to getMessage on this same
            // background thread.
            getMessage(event.getObject());
        }
    }

    /**
     * Hides the soft keyboard for the content field, then sleeps 80 ms on the calling thread,
     * which is the main thread when called from the emoji button.
     */
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(add_topic_content.getWindowToken(), 0);

        try {
            final int untilTime = 80;
            Thread.sleep(untilTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片上传回调
     */
    class UploadFileMsg implements UploadUtil.UploadListener {
        /**
         * Progress is ignored; the loading dialog stays until the send ends.
         */
        public void uploadProgress(int progress, String flag) {
        }

        /**
         * Each success starts its own thread. The source id is the text after the last "?" in the
         * result, e.g. "x.aspx?ab12" gives "ab12", and a result with no "?" is used whole. The
         * next upload starts before this image's thumbnail lookup, so lookups can overlap with
         * later uploads.
         */
        public void uploadSuccess(final String successResult, final String flag, final String receiverId, final String receiverName) {

            new Thread() {
                @Override
                public void run() {
                    int pos = successResult.lastIndexOf("?");
                    String sourceId = successResult.substring(pos + 1);

                    if (sourceId != null && !sourceId.isEmpty()) {
                        sourId.add(sourceId);

                        uploadIndex++;
                        if (uploadIndex < mData.size())
                            uploadImage(mData.get(uploadIndex).uri.toString());
                    }

                    StringBuilder builder = new StringBuilder();
                    // Asks the file server for the sizes and thumbnail names of the image with
                    // this source id.
                    String thumbImgPath = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg&sid=" + sourceId;

                    BufferedReader reader = null;

                    try {
                        reader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(thumbImgPath)));
                        String line = "";

                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Removes parentheses so that a reply such as ({"thumbimg":"a"}) parses as the
                    // object {"thumbimg":"a"}.
                    String sTemp = builder.toString().replace("(", "").replace(")", "");
                    JSONObject jsonObj = JSONObject.parseObject(sTemp);

                    // Without the thumbnail reply the image's own id stands for both thumbnails.
                    String thumbimg = jsonObj != null ? jsonObj.getString("thumbimg") : sourceId;
                    String thumbimg200 = jsonObj != null ? jsonObj.getString("thumbimg200") : sourceId;

                    // Lookups finish on separate threads, so the lists and counter are updated
                    // under one lock. Empty thumbnail names are skipped, which means the lists can
                    // be shorter than mData.
                    synchronized (QuestionAddActivity.this) {
                        if (thumbimg != null && !thumbimg.isEmpty())
                            thumbimgList.add(thumbimg);

                        if (thumbimg200 != null && !thumbimg200.isEmpty())
                            thumbimg200List.add(thumbimg200);

                        thumbDone++;

                        // The question is sent only once every picked image has a source id and its
                        // thumbnail lookup has finished, from the callback that finishes last.
                        if (thumbimgList != null && thumbimg200List != null && sourId.size() == mData.size()
                                && thumbDone == mData.size()) {
                            addTopic(topicBean);
                        }
                    }
                }
            }.start();
        }

        /**
         * Logs and posts message 3. No later image is uploaded, because the chain advances only
         * from uploadSuccess.
         */
        public void uploadFail(String failResult, String flag) {
            Log.e("uploadFail-----", "failResult---" + failResult + "*--*mark--" + flag);
            myHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isReturn;

        if (keyCode == KeyEvent.KEYCODE_BACK && keyboardFragment.isShow()) {
            keyboardFragment.hideEmojiKeyBoard();
            isReturn = true;
        } else {
            isReturn = (super.onKeyUp(keyCode, event));
        }

        return isReturn;
    }
}
