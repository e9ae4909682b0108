/*
 * Composes and publishes a new topic: a name, content with inline emoji images, an optional reward
 * score and time, a category chosen in another activity, and up to AppContext.MAXIMG picked
 * photos. When publish is pressed the fields are validated; with no photos addTopic runs at once,
 * otherwise the photos are uploaded one after another through the UploadUtil singleton, and each
 * success starts the next upload and a thumbnail lookup. Once every photo's lookup has finished,
 * addTopic serialises everything to XML, encrypts it and sends it over AppContext.sClient. The
 * reply comes back through onEventAsync, is matched by its signParent against signCurrent, and
 * myHandler shows the outcome on the main thread. sourId, both thumbnail lists and thumbDone are
 * shared with the upload threads under the sourId lock, and resetUploads must run whenever the
 * photo list changes.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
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
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.AddTopic;
import com.calnolia.zzchatroom.bean.ImageInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 发布话题
 */
public class TopicAddActivity extends BaseActivity {
    /**
     * myHandler case 2 appends a path here for each emoji chosen from the keyboard, and addTopic
     * hands the list to the XML writer; nothing in this class clears it.
     */
    private ArrayList<String> emojList;// 已插入的表情路径列表
    /**
     * Runs addTopic's network send off the main thread; the same pool serves every publish attempt
     * on this screen.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();// 可缓存线程池
    /**
     * Read from the launching intent, defaulting to 1, and returned in the result intent only
     * after a successful publish.
     */
    private int topicType;// 话题类型
    /**
     * topic gets the category id from the local database on publish. signCurrent is the random
     * signature of the last request sent, and getMessage compares it with a reply's signParent so
     * only the reply to that request is accepted.
     */
    private String topic, signCurrent;// 主题ID
    private List<RscrBean> categoryMsgs = new ArrayList<RscrBean>();

    private static final int DECIMAL_DIGITS = 2;// 浮点型小数点后的有效数字位数，保留2位小数
    private AppContext appContext;
    private CustomDia progressDialog;// 等候提示框
    private LinearLayout head_view;
    private TextView add_topic_date, head_text_num, head_text_count, head_text_title, add_topic_type;
    private GridView gv;
    private EditText add_topic_name, add_topic_content, add_topic_seco;
    private Button add_topic_btn;
    private ShowGridViewAdapter adapter;
    private TopicBean topicBean;

    public static final int RESULT_REQUEST_TOPIC = 1008;
    public static final int RESULT_REQUEST_IMAGE = 1007;
    public static final int RESULT_REQUEST_FOLLOW = 1002;
    public static final int RESULT_REQUEST_LOCATION = 1006;
    public static final int RESULT_REQUEST_PHOTO = 1005;

    private ImageView popPhoto;// 选择照片
    private CheckBox popEmoji;// 表情

    /**
     * Scales each picked image into a new file in onActivityResult; that file's Uri is what gets
     * previewed and uploaded.
     */
    PhotoOperate photoOperate = new PhotoOperate(this);
    public final static int RESULT_REQUEST_PICK_PHOTO = 1003;

    private ArrayList<ImageInfo> mPickData = new ArrayList<ImageInfo>();
    /**
     * The attached photos in upload order. The grid adapter wraps this same list, so each change
     * needs notifyDataSetChanged, and the upload index i and the thumbDone count are measured
     * against its size.
     */
    private ArrayList<PhotoData> mData = new ArrayList<PhotoData>();

    /**
     * Server ids of uploaded photos in upload order. Upload callbacks run on their own threads, so
     * this list is also the lock for itself, both thumbnail lists and thumbDone.
     */
    private ArrayList<String> sourId = new ArrayList<String>();
    /**
     * Thumbnail names from the lookup after each upload, appended in the order the lookups
     * complete.
     */
    private ArrayList<String> thumbimgList = new ArrayList<String>();
    private ArrayList<String> thumbimg200List = new ArrayList<String>();
    /**
     * Placed into R.id.emoji_keyboard_fragment in onCreate; init attaches its click listener, and
     * onResume hides it.
     */
    public final EmojiKeyboardFragment keyboardFragment = new EmojiKeyboardFragment();// 表情键盘容器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init needs the adapter that findViewById creates, so findViewById, init and setListenter
        // must keep this order.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_add);
        topicType = getIntent().getIntExtra("topicType", 1);
        appContext = (AppContext) getApplicationContext();
        getFragmentManager().beginTransaction().replace(R.id.emoji_keyboard_fragment, keyboardFragment).commit();
        emojList = new ArrayList<>();
        findViewById();
        init();
        setListenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is collapsed whenever the screen comes back, for example from the photo
        // picker, the preview or the category picker.
        keyboardFragment.hideEmojiKeyBoard();// 收起表情键盘
    }

    /**
     * Sets up the shared header as a back button with the new-topic title. It also wires emoji
     * clicks, which go through myHandler message 2 so the text edit happens on the main thread,
     * and photo removal from the grid.
     */
    private void init() {
        head_view.setVisibility(View.VISIBLE);
        head_text_count.setVisibility(View.GONE);
        head_text_title.setText("新建话题");
        head_text_num.setVisibility(View.VISIBLE);
        head_text_num.setText("返回");
        keyboardFragment.setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon v) {
                String facePath = sendFaceMsg(v);
                Message.obtain(myHandler, 2, facePath).sendToTarget();
            }

            @Override
            public void onDeleteButtonClick(View arg0) {

            }
        });
        adapter.setCallbackFrom(new ShowGridViewAdapter.CallBack() {

            @Override
            public void removePick(View v, PhotoData data) {
                // Drops the photo whose Uri matches. The upload state is then reset because photo
                // indices have shifted, so ids from an earlier attempt are discarded and the next
                // publish uploads every photo again.
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).uri.equals(data.uri)) {
                        mData.remove(data);
                    }
                }
                resetUploads();
                adapter.notifyDataSetChanged();
                // The grid is shown only when the adapter has more than one item; onItemClick
                // treats position mData.size() as the cell after the last photo.
                gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Looks up every view and builds the grid adapter over mData, with 6 columns on tablets and 4
     * on phones. init uses the adapter, so this must run first.
     */
    private void findViewById() {
        gv = (GridView) findViewById(R.id.viewshow);
        popPhoto = (ImageView) findViewById(R.id.popPhoto);
        popEmoji = (CheckBox) findViewById(R.id.popEmoji);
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
        add_topic_btn.setText("发布");
        add_topic_name = (EditText) findViewById(R.id.add_topin_name);
        add_topic_content = (EditText) findViewById(R.id.add_topin_content);
        // 专业
        add_topic_type = (TextView) findViewById(R.id.add_topic_zhuanye);
        add_topic_seco = (EditText) findViewById(R.id.add_topic_seco);
        add_topic_date = (EditText) findViewById(R.id.add_topic_date);
    }

    private void setListenter() {
        /********************************************************************************************/
        // 选择照片
        popPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startPhotoPickActivity();
            }
        });
        /********************************************************************************************/
        // 选择表情
        popEmoji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the emoji keyboard; when it opens, the soft keyboard is hidden so the
                // two don't overlap.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position mData.size() is the cell after the last photo and opens the picker. Any
                // other position opens a full-screen preview of all attached photos, passed as Uri
                // strings, starting at the tapped one.
                if (position == mData.size()) {
                    startPhotoPickActivity();
                } else {
                    Intent intent = new Intent(TopicAddActivity.this, ImagePreviewActivity.class);
                    ArrayList<String> arrayUri = new ArrayList<String>();
                    for (PhotoData photoData : mData) {
                        arrayUri.add(photoData.uri.toString());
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
                String name = null, content = null, score = null, time = null;
                try {
                    // The category id is found by matching the visible category text against
                    // RscrBean.childName in the local database. With no match, topic keeps its
                    // previous value (null on first use), and a database error is only logged.
                    RscrBean rser = AppContext.myDbUtils.findFirst(Selector.from(RscrBean.class).where(
                            "childName", "=", add_topic_type.getText().toString()));
                    if (rser != null) {
                        topic = rser.getChildCid();
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

                name = add_topic_name.getText().toString().trim();
                content = add_topic_content.getText().toString().trim();
                score = add_topic_seco.getText().toString().trim();
                time = add_topic_date.getText().toString().trim();

                // Emojis from the system keyboard are stripped from both fields. The content is
                // then encoded, so the 500-character limit below applies to the encoded length,
                // not to what the user typed.
                name = EmojiFilter.filterEmoji(name);
                content = EmojiFilter.filterEmoji(content);
                content = StrDecodeAndEncod.encode(content);

                // Both length limits are checked before the empty-name check.
                if (name.length() > 500) {
                    ToastUtil.showShort("话题名字不能超过500字！");
                } else if (content.length() > 500) {
                    ToastUtil.showShort("话题内容不能超过500字！");
                } else if (name.isEmpty()) {
                    ToastUtil.showShort("话题名称不能为空！");
                } else {
                    // Reward fields are checked only when a score is given; without one, the time
                    // field is not checked and is sent as typed.
                    if (!score.isEmpty()) {
                        try {
                            // Parsing and printing again normalises the score: "5" becomes "5.0"
                            // and "3.14" stays "3.14", so the digit count below is taken from
                            // Float's own text.
                            score = "" + Float.parseFloat(score);
                        } catch (NumberFormatException e) {
                            ToastUtil.showShort("请输入正确的悬赏分！");
                            return;
                        }
                        // Digits after the point are length - 1 - indexOf("."). "12.5" gives 4-1-2
                        // = 1 and passes, "12.345" gives 6-1-2 = 3 and is rejected, and scientific
                        // output such as "1.0E10" gives 6-1-1 = 4 and is rejected too.
                        if (score.length() - 1 - score.indexOf(".") > DECIMAL_DIGITS) {
                            ToastUtil.showShort("话题悬赏积分小数点后不能超过两位小数！");
                            return;
                        }
                        if (time.isEmpty()) {
                            ToastUtil.showShort("悬赏时间不能为空！");
                            return;
                        }
                        int rewardTime;
                        try {
                            rewardTime = Integer.valueOf(time);
                        } catch (NumberFormatException e) {
                            // A time that isn't an integer becomes 0, so it shares the message for
                            // an explicit 0; any other integer is accepted.
                            rewardTime = 0;
                        }
                        if (rewardTime == 0) {
                            ToastUtil.showShort("请输入有效的话题悬赏时间！");
                            return;
                        }
                    }
                    if (!AppContext.mDeviceModel.isNetworkConnected()) {
                        ToastUtil.showShort("请检查当前网络连接");
                    } else {
                        topicBean = new TopicBean(name, content, time, score, topic);
                        // With photos attached, sendOK true means a reply to an earlier send has
                        // already come back, so the stored ids are reused and only addTopic runs,
                        // with the flag cleared first. Otherwise uploading starts or resumes at
                        // photo i, and the last thumbnail lookup later calls addTopic.
                        if (mData.size() > 0) {
                            if (sendOK) {
                                sendOK = false;
                                addTopic(topicBean);
                            } else {
                                uploadImage(mData.get(i).uri.toString());
                            }
                        } else {
                            addTopic(topicBean);
                        }
                        // This click handler runs on the main thread, and myHandler dismisses the
                        // dialog in cases 1 and 3, which are posted there, so the dialog exists
                        // before any dismiss runs.
                        progressDialog = new CustomDia(TopicAddActivity.this, CustomDia.DiaType.LOADING).contentText(
                                "发表中……").show();
                    }
                }
            }
        });
        head_text_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /********************************************************************************************/
        // 专业
        add_topic_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopicAddActivity.this, MyWheelSelectActivity.class);
                // The choice comes back through onActivityResult as a "result" string extra;
                // request code 108 is not checked there.
                intent.putExtra("flag", "topic");
                startActivityForResult(intent, 108);
            }
        });
    }
    /********************************************************************************************/

    /**
     * 从相册中选取图片
     */
    private void startPhotoPickActivity() {
        // cmax is the number of free slots; when MAXIMG photos are already attached only a toast
        // appears. The picker gets the full maximum and the current picks rather than cmax, and
        // its result replaces mData entirely.
        int cmax = AppContext.MAXIMG - mData.size();
        if (cmax <= 0)
            ToastUtil.showShort(String.format("最多能添加%d张图片", AppContext.MAXIMG));
        else {
            Intent intent = new Intent(this, PhotoPickActivity.class);
            intent.putExtra("EXTRA_MAX", AppContext.MAXIMG);
            ArrayList<ImageInfo> maa = new ArrayList<>();
            for (PhotoData temp : mData) {
                maa.add(temp.mImageinfo);
            }
            intent.putExtra("EXTRA_PICKED", maa);
            startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any returned intent with a "result" extra updates the category text, whatever the
        // request code; the "please choose" placeholder clears the field.
        if (data != null && data.getStringExtra("result") != null) {
            if (data.getStringExtra("result").equals("请选择")) {
                add_topic_type.setText("");
            }else{
                add_topic_type.setText(data.getStringExtra("result"));
            }
        }
        // 图片返回
        if (requestCode == RESULT_REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            // The pick result replaces the whole photo list: mData and all upload state are
            // cleared, then photoOperate scales each picked path into a new file. An exception
            // stops the loop and keeps the photos added so far, and the grid is refreshed either
            // way.
            try {
                mData.clear();
                resetUploads();
                ArrayList<ImageInfo> pickphotos = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
                for (ImageInfo temp : pickphotos) {
                    Uri uri = Uri.parse(temp.path);
                    File outputFile = photoOperate.scal(uri);
                    mData.add(new PhotoData(outputFile, temp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            gv.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * 根据表情生成表情图片路径
     *
     * @return
     */
    private String sendFaceMsg(Emojicon v) {
        String faceSrc = "";
        String facePath = "/ChatRoom/images/baiduface/";
        String emojiStr = v.getEmojiStr();
        emojiStr = emojiStr.replace("[", "");
        emojiStr = emojiStr.replace("]", "");

        emojiStr += ".gif";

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
     * Index into mData of the photo now being uploaded. It rises only when an upload returns a
     * non-empty sid, and resetUploads sets it back to 0 when the photos change.
     */
    private int i = 0;

    /**
     * Number of photos whose thumbnail lookup has finished in the current upload round.
     */
    private int thumbDone = 0;

    /**
     * Takes the upload pipeline back to its start: no stored ids or thumbnails, index and counter
     * at 0, and sendOK false, so the next publish uploads every photo again. The lists and counter
     * are cleared under the sourId lock the upload threads use.
     */
    private void resetUploads() {
        sendOK = false;
        i = 0;
        synchronized (sourId) {
            thumbDone = 0;
            sourId.clear();
            thumbimgList.clear();
            thumbimg200List.clear();
        }
    }

    private void uploadImage(final String filePath) {
        // 生成一个随机数用于标识上传信息, 使用md5加密
        int m = 10000000 + (int) (Math.random() * 100000000);
        final String fileMark = EncryptUtil.get32MD5Str(String.valueOf(m)).toUpperCase(Locale.CHINESE);
        // 获取文件名
        String tFileName = FileUtil.getFileName(filePath);
        // 开始上传数据
        uploadFile(filePath.substring(7, filePath.length()), fileMark, tFileName);
    }

    /**
     * Runs on a new thread because it sleeps. Any upload still running in the shared UploadUtil is
     * stopped, and after 1.5 s the new UploadInfo, carrying the listener that drives the next
     * step, is started. Spaces are removed from the file name, and an interrupt during the wait
     * drops this upload.
     */
    private void uploadFile(final String filePath, final String flagStr, final String tFileName) {
        new Thread() {
            @Override
            public void run() {
                String tFileName = FileUtil.getFileName(filePath).replace("\\s", "").replace(" ", "").trim();
                // 采用单例上传
                UploadUtil uploadUtil = UploadUtil.getInstance();
                uploadUtil.stopUpload();
                try {
                    sleep(1500);
                    UploadInfo info = new UploadInfo();
                    info.setFileMark(flagStr);
                    info.setFilePath(filePath);
                    info.setFileName(tFileName);
                    // 设置监听器
                    info.setUploadListener(uploadFileMsgInterface);
                    // 没有接收者id和name，设置为null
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
     * 发送文件信息监听
     */
    class UploadFileMsg implements UploadUtil.UploadListener {

        @Override
        public void uploadProgress(int progress, String mark) {

        }

        @Override
        public void uploadSuccess(final String successResult, final String mark, final String receiverId,
                final String receiverName) {
            new Thread() {
                @Override
                public void run() {
                    // The id follows the last '?': for "...?ab12", sid is "ab12". With no '?',
                    // lastIndexOf returns -1 and the whole result is used.
                    int pos = successResult.lastIndexOf("?");
                    String sid = successResult.substring(pos + 1);
                    // Only a non-empty id counts. It is stored, i moves on, and the next photo's
                    // upload starts before this thread does its own thumbnail lookup, so uploads
                    // and lookups overlap.
                    if (!"".equals(sid)) {
                        synchronized (sourId) {
                            sourId.add(sid);
                        }
                        i++;
                        if (i < mData.size()) {
                            uploadImage(mData.get(i).uri.toString());
                        }
                    }
                    // 获取thumbimg和thumbimg200
                    String getThumbimgUrl = UploadFile.GET_URL + "filehandle.aspx?act=getimgsizeandthumbimg" + "&sid="
                            + sid;
                    StringBuilder result = new StringBuilder();
                    BufferedReader reader = null;
                    try {
                        // Reads the whole reply into one string; a network error is only logged
                        // and leaves the string empty.
                        reader = new BufferedReader(new InputStreamReader(FileUtil.getImageStream(getThumbimgUrl)));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != reader) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 解析json，只取thumbimg和thumbimg200
                    JSONObject jsonObj = JSONObject.parseObject(result.toString().replace("(", "").replace(")", ""));
                    // Without the thumbnail reply the image's own id stands for both thumbnails.
                    String thumbimg = jsonObj == null ? sid : jsonObj.getString("thumbimg");
                    String thumbimg200 = jsonObj == null ? sid : jsonObj.getString("thumbimg200");

                    synchronized (sourId) {
                        // Empty or missing thumbnail names are skipped, so these lists can end up
                        // shorter than sourId.
                        if (null != thumbimg && !("").equals(thumbimg)) {
                            thumbimgList.add(thumbimg);
                        }
                        if (null != thumbimg200 && !("").equals(thumbimg200)) {
                            thumbimg200List.add(thumbimg200);
                        }
                        // The two list checks always pass because both lists are created with the
                        // activity. The real trigger is every photo's thumbnail lookup having
                        // finished; only then is the topic sent.
                        if (null != thumbimgList && null != thumbimg200List && !"".equals(sid)
                                && ++thumbDone == mData.size()) {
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

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                progressDialog.dismiss();
                // Any reply sets sendOK, so a later publish with the same photos skips uploading
                // and sends the stored ids again.
                sendOK = true;
                String result = (String) msg.obj;
                // The reply is JSON with status, data and msg; case is ignored when comparing.
                // Success needs status "true" and data "success", and then topicType goes back to
                // the caller with result code 0 and the screen closes. Other data values map to
                // their own toasts, and an unknown value only dismisses the dialog.
                JSONObject obj = JSON.parseObject(result);
                String status = obj.getString("status");
                String data = obj.getString("data");
                String reMsg = obj.getString("msg");

                if (status.equalsIgnoreCase("true") && data.equalsIgnoreCase("success")) {
                    ToastUtil.showShort("发布成功！");
                    Intent intent = new Intent();
                    intent.putExtra("topicType", topicType);
                    TopicAddActivity.this.setResult(0, intent);
                    finish();
                } else if (data.equalsIgnoreCase("failure")) {
                    if (reMsg != null && !reMsg.isEmpty()) {
                        ToastUtil.showShort(reMsg);
                    } else {
                        ToastUtil.showShort("发布失败！");
                    }
                } else if (data.equalsIgnoreCase("score_not_enough")) {
                    ToastUtil.showShort("积分不足！");
                } else if (data.equalsIgnoreCase("delete_score_error")) {
                    ToastUtil.showShort("发布悬赏扣分出错！");
                }
                break;
            case 2:
                String facePath = msg.obj.toString();
                emojList.add(facePath);
                // The file name without its extension, "c12" from ".../c12.gif", is looked up as a
                // drawable of this app. It is decoded and halved by small, then set as an image
                // span over a two-character placeholder appended to the content, so those
                // characters are what the field actually holds.
                String str = facePath.substring(facePath.lastIndexOf("/") + 1, facePath.lastIndexOf("."));
                ApplicationInfo appInfo = getApplicationInfo();
                int resID = getResources().getIdentifier(str, "drawable", appInfo.packageName);

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
                bitmap = small(bitmap);
                ImageSpan imageSpan = new ImageSpan(TopicAddActivity.this, bitmap);
                String emjStr = "☯▩";
                SpannableString spannableString = new SpannableString(emjStr);
                spannableString.setSpan(imageSpan, 0, emjStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                add_topic_content.append(spannableString);
                break;
            // An image upload failed or the topic could not be written: nothing is sent.
            case 3:
                progressDialog.dismiss();
                ToastUtil.showShort("发布失败！");
                break;
            default:
                break;
            }
        };
    };

    /**
     * True once a reply to addTopic has arrived, until resetUploads or the next publish clears it;
     * the publish button uses it to choose between sending the stored ids again and uploading.
     */
    private boolean sendOK = false;

    /**
     * One listener instance, attached to every UploadInfo that uploadFile creates.
     */
    private UploadFileMsg uploadFileMsgInterface = new UploadFileMsg();

    /**
     * 话题对象
     */
    public static class TopicBean {
        public String tName;
        public String tType;
        public String tContent;
        public String tTtime;
        public String tScore;

        public TopicBean(String tName, String tContent, String tTtime, String tScore, String tType) {
            this.tName = tName;
            this.tType = tType;
            this.tContent = tContent;
            this.tTtime = tTtime;
            this.tScore = tScore;
        }
    }

    /**
     * 添加话题
     */
    public void addTopic(final TopicBean bean) {
        cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                if (appContext.isClientStart() && AppContext.sClient != null) {
                    TranObject<String> tranObj = new TranObject<String>(3);
                    AddTopic msg = new AddTopic();

                    msg.setType("3");
                    msg.setVersion("150508");
                    int m = 10000000 + (int) (Math.random() * 100000000);
                    msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(m)).toUpperCase(Locale.CHINESE));
                    signCurrent = msg.getSignCurrent();
                    msg.setSignParent("");
                    msg.setMarkCurrent("ZZCHAT0001");
                    msg.setPageid(AppContext.pageId);
                    msg.setFuid(appContext.getLoginUser().getUserEternalId());
                    msg.setAct("addtopic");
                    msg.setDevicetype("3");
                    msg.setUid(appContext.getLoginUser().getUserEternalId());

                    msg.setTopicname(bean.tName);
                    msg.setTtype(bean.tType);
                    msg.setContent(bean.tContent);
                    msg.setRewardscore(bean.tScore);
                    msg.setRewardtime(bean.tTtime);
                    String xml = msg.writeXml(msg, sourId, emojList, mData, thumbimgList, thumbimg200List);
                    xml = xml.replace("&amp;", "&");
                    if (xml.isEmpty()) {
                        myHandler.sendEmptyMessage(3);
                        return;
                    }
                    String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", xml);
                    tranObj.setObject(encryptStr);
                    AppContext.sClient.sendMsg(tranObj);
                }
            }
        });
    }

    @Override
    public void onEventMainThread(MessageEvent msg) {
    }

    /**
     * Receives bus events on a background thread and passes any carried object to getMessage;
     * events without one are ignored.
     */
    public void onEventAsync(MessageEvent msg) {
        if (msg.getObject() != null) {
            getMessage(msg.getObject());
        }
    }

    /**
     * 处理发布话题的回执，回执内容为json格式
     */
    public void getMessage(TranObject msg) {
        // Only type 4 messages are parsed. A reply is accepted only when its signParent equals the
        // signCurrent of this screen's last request, so other replies, and all replies before any
        // send, are dropped. The accepted body goes to myHandler as message 1.
        String xmlStr = (String) msg.getObject();
        InputStream input = new ByteArrayInputStream(xmlStr.getBytes());

        if (msg.getType() == 4) {
            ResponMessage message = ResponMessage.parseXml(input);
            if (message.getSignParent() != null && signCurrent != null && signCurrent.equals(message.getSignParent())) {
                String msgStr = message.getMsgStr();
                Message.obtain(myHandler, 1, msgStr).sendToTarget();
            }
        }
    }

    /**
     * android.net.Uri is Parcelable, not Serializable, so the Uri is held here as its string, and
     * PhotoData's first constructor parses it back.
     */
    public static class PhotoDataSerializable implements Serializable {
        String uriString = "";
        String serviceUri = "";
        ImageInfo mImageInfo;

        public PhotoDataSerializable(PhotoData photoData) {
            this.uriString = photoData.uri.toString();
            this.serviceUri = photoData.serviceUri;
            this.mImageInfo = photoData.mImageinfo;

        }
    }

    /**
     * One attached photo. uri points at the scaled copy that is previewed and uploaded, and
     * mImageinfo keeps the picker's record so the picker can reopen with the same selection.
     * serviceUri stays empty when the photo is built from a file.
     */
    public static class PhotoData {
        public Uri uri = Uri.parse("");
        public String serviceUri = "";
        public ImageInfo mImageinfo;

        public PhotoData(PhotoDataSerializable photoData) {
            this.uri = Uri.parse(photoData.uriString);
            this.serviceUri = photoData.serviceUri;
            this.mImageinfo = photoData.mImageInfo;

        }

        public PhotoData(File outputFile, ImageInfo temp) {
            this.uri = Uri.fromFile(outputFile);
            this.mImageinfo = temp;
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInputView() {
        // Hides the soft keyboard for the content field's window, then blocks the calling thread
        // for 80 ms.
        InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(add_topic_content.getWindowToken(), 0);

        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private String isTrueTime(String txt) {
        // Removes the part of txt that matches a number and turns runs of newlines into spaces.
        // "12" or "1.5" gives "", "abc" comes back unchanged, and "x1.5" gives "x" because the
        // first alternative has no start anchor.
        String reg = "(-?[1-9])\\d*\\.\\d+$|^-?0\\.\\d+$|^(-?[1-9])\\d*$|^-?0$";
        Pattern p = Pattern.compile(reg);
        String result = p.matcher(txt).replaceAll("").replaceAll("\\n+", " ").trim();
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private static Bitmap small(Bitmap bitmap) {
        // Returns a new bitmap at half the width and height, so a 64×64 drawable becomes 32×32;
        // the passed bitmap is not recycled.
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f); // 长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

}
