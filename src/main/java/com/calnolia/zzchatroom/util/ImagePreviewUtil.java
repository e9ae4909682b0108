/*
 * Shows a chat image full-screen in a PopupWindow and lets the user save it to the gallery or
 * resend it. showPreview handles a cached source by displaying it straight through BitmapUtils.
 * For a source starting with "file", it instead downloads the original on a pool thread through
 * SaveImgRunnable and buildAttachment. Pool threads never touch views: they post message 0 for
 * failure or 1 for a result to the handler, which closes the dialogs or shows the file and reports
 * it through Callback. Each showPreview call overwrites popupWindow, progressDialog and
 * mPhotoView, which the handler and listeners read later.
 */
package com.calnolia.zzchatroom.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.AttachmentBean;
import com.calnolia.zzchatroom.imagezoom.PhotoView;
import com.calnolia.zzchatroom.interfaces.BaseZZChatMsg;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片预览类
 */
public class ImagePreviewUtil {
    /**
     * When true, the long-press dialog also offers a send row that passes the image back through
     * Callback.reSendPic.
     */
    private boolean isComeFromSendPic;
    private PopupWindow popupWindow;
    private CustomDia progressDialog;
    /**
     * A cached pool gives each download its own thread and reuses idle threads.
     */
    private ExecutorService executorService;
    private Context context;
    private BitmapUtils bitmapUtils;
    private PhotoView mPhotoView;
    private Callback callback;

    /**
     * onSuccess is called from the handler and reSendPic from a click listener, so neither runs on
     * a pool thread.
     */
    public interface Callback {
        void onSuccess(String path, String nodeId);

        void reSendPic(String url, String nodeId);
    }

    public ImagePreviewUtil(Context context, boolean isComeFromSendPic, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.isComeFromSendPic = isComeFromSendPic;
        executorService = Executors.newCachedThreadPool();
        // The defaults set below apply to the display calls in showPreview and in the handler.
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
        bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading500);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error500);
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving decoded bitmap
        // memory but dropping the alpha channel.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    /**
     * 显示预览图片的popupwindow
     *
     * @param entity   当前即时通信实体类
     * @param imgCache 图片缓存路径
     */
    public void showPreview(final BaseZZChatMsg entity, String imgCache) {

        // The popup and its listeners are rebuilt on every call, and the long-press listener
        // captures entity so the save and send dialog acts on this message.
        View view = LayoutInflater.from(context).inflate(
                R.layout.activity_preview, null);

        mPhotoView = (PhotoView) view.findViewById(R.id.img);

        mPhotoView.enable();
        // 构建弹出窗口对象
        popupWindow = new PopupWindow(context);

        // 设置PopupWindow不加载背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is full-screen and focusable, so it takes the touch and key input while it is
        // open.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_double_click);
        popupWindow.setFocusable(true);


        // A single tap anywhere on the image closes the preview.
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        // Returning false leaves the long press unconsumed.
        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showSavePictureDialog(entity);
                return false;
            }
        });

        popupWindow.setContentView(view);

        // The popup appears before any image is loaded; the picture arrives later from bitmapUtils
        // or from the handler.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);


        String imgSrc =entity.getContent_mobile().getImg_src();
        String sid;
        // 本地文件地址中的sid位于"sid="与"&mode"之间
        if (imgSrc.startsWith("file")) {
            int start = imgSrc.indexOf("sid=");

            // indexOf points at the 's', so adding 4 skips "sid="; for "...sid=42&mode=7" the
            // substring is "42".
            start+=4;

            int end = imgSrc.indexOf("&mode");
            if (end != -1) {
                sid = imgSrc.substring(start, end);
            } else {
                // With no "&mode" the sid runs to the end of the string.
                sid = imgSrc.substring(start);
            }
        } else {
            sid = entity.getContent_mobile().getImg_sid();
        }
        if (imgSrc.startsWith("file")) {

            // The dialog is kept in a field so the handler can dismiss it when the download ends
            // or fails.
            progressDialog = new CustomDia(context,
                    CustomDia.DiaType.LOADING).contentText("下载图片中")
                    .show();

            // This is the target file for the download; it becomes the path that SaveImgRunnable
            // stores and the handler displays.
            String path = ToolUtils.createNewDownloadFile();
            // A sid of "-200" skips the download and posts the failure message directly.
            if (sid.equals("-200")) {
                handler.sendEmptyMessage(0);
            } else {

                // buildAttachment runs off the main thread, and its result comes back as message
                // 1.
                executorService.execute(new SaveImgRunnable(path, sid, imgSrc));
            }

        } else {
            // A non-file source loads imgCache directly, with no progress dialog and no callback.
            bitmapUtils.display(mPhotoView, imgCache,
                    new ChatAdapterUtil.CustomBitmapLoadCallBack());
        }
    }

    /**
     * Downloads the original image by sid into the file name, reads its size and returns a filled
     * bean for the database; the thumbnail URL requests a 200-wide version. Any failure, such as a
     * failed download or a width of -1, posts message 0 and returns null. Because the same handler
     * queues messages in order, message 0 is handled before SaveImgRunnable's message 1.
     */
    private AttachmentBean buildAttachment(String findid,String name){
        AttachmentBean savebean = null;
        try {
            savebean =  new AttachmentBean();
            savebean.setSid(findid);
            savebean.setSrc("filehandle.aspx?act=getimg&sid=" + findid);
            //获取原图
            if (!ToolUtils
                    .downloadImage(
                            savebean.getSrc(), name)) {
                // The throw exists only to reach the catch below, which is the single failure
                // path.
                throw new RuntimeException();
            }
            savebean.setThumbsrc("filehandle.aspx?act=getsmallimg&sid="
                    + findid + "&mode=7&width=200");
            int[] imgs = ToolUtils.getBitmapWidthHeight(name);
            if (imgs[0] == -1) {
                throw new RuntimeException();
            }
            savebean.setWidth(String.valueOf(imgs[0]));
            savebean.setHeight(String.valueOf(imgs[1]));
            // The md5 and type fields are left empty for these records.
            savebean.setMd5("");
            savebean.setType("");
            savebean.setNativepath(name);
        }catch (Exception ex){
            savebean = null;
            handler.sendEmptyMessage(0);
        }
        return savebean;
    }

    /**
     * Runs on a pool thread: it builds and stores the attachment, then posts message 1 with the
     * local path, the original src and whether the download worked.
     */
    class SaveImgRunnable implements Runnable {
        String path;
        String sid;
        String imgSrc;

        SaveImgRunnable(String path,String sid, String imgSrc){
            this.path = path;
            this.sid = sid;
            this.imgSrc = imgSrc;
        }

        @Override
        public void run() {
            AttachmentBean attachmentBean = buildAttachment(sid,path);
            try {
                // A null bean means message 0 has already been posted; nothing is saved, but
                // message 1 still follows with download set to false.
                if (attachmentBean != null)
                    AppContext.myDbUtils.save(attachmentBean);

                Message message = Message.obtain();
                message.what=1;
                Bundle b = new Bundle();
                b.putString("path",path);
                b.putString("imgSrc",imgSrc);
                b.putBoolean("download",attachmentBean == null ? false : true);
                message.setData(b);


                handler.sendMessage(message);
            }
            catch (DbException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * 弹出提示保存图片的选择对话框
     */
    private void showSavePictureDialog(final BaseZZChatMsg entity) {
        // show() runs first so the dialog window exists before its content is replaced with the
        // custom layout.
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口弹出动画
        window.setWindowAnimations(R.style.PopupAnimation);
        // 设置窗口的内容页面,alertdialog.xml文件中定义view内容
        window.setContentView(R.layout.alertdialog);
        // The first row and tv_content2 are hidden, leaving the save row; tv_content2_3 is shown
        // only for sent pictures.
        TextView tv_paizhao = (TextView) window.findViewById(R.id.tv_content1);
        tv_paizhao.setVisibility(View.GONE);
        LinearLayout ll_content2 = (LinearLayout) window
                .findViewById(R.id.ll_content2);
        ll_content2.setVisibility(View.VISIBLE);
        TextView tv_content2 = (TextView) window
                .findViewById(R.id.tv_content2);
        TextView tv_content2_2 = (TextView) window
                .findViewById(R.id.tv_content2_2);
        TextView tv_content2_3 = (TextView) window
                .findViewById(R.id.tv_content2_3);
        tv_content2.setVisibility(View.GONE);
        tv_content2_2.setVisibility(View.VISIBLE);
        tv_content2_2.setText("保存到本地相册");
        if (isComeFromSendPic) {
            tv_content2_3.setVisibility(View.VISIBLE);
            tv_content2_3.setText("发送");
            tv_content2_3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dlg.cancel();
                    // Sending needs a confirmation; cancelling only closes this dialog.
                    new CustomDia(context, CustomDia.DiaType.NORMAL).cancelable(true).title("提示").contentText("确定要发送吗？")
                            .cancelText("取消").cancelClick(new CustomDia.BtnCallback() {
                        @Override
                        public void onclick(CustomDia customDia) {
                            customDia.dismiss();
                        }
                    }).confirmText("发送").confirmClick(new CustomDia.BtnCallback() {
                        @Override
                        public void onclick(CustomDia customDia) {
                            customDia.dismiss();
                            String pciPath = entity.getContent_mobile().getImg_src();
                            String imgMd5 = entity.getContent_mobile().getImg_md5();

                            Log.i("TAG", "imgMd5=" + imgMd5);

                            // Only a non-empty, non-"file" source is resent, along with its md5;
                            // any other source gets a retry toast.
                            if (pciPath != null && pciPath.length() > 0
                                    && !pciPath.startsWith("file")) {

                                popupWindow.dismiss();
                                callback.reSendPic(pciPath, imgMd5);

                            } else {
                                ToastUtil
                                        .showShort("亲，图片加载失败请重试");
                            }
                        }
                    }).show();
                }
            });
        }

        // 保存到本地相册
        tv_content2_2.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("SdCardPath")
            @Override
            public void onClick(View arg0) {
                // Only non-"file" sources are saved, and the md5 becomes the gallery description
                // so a repeat save can be detected.
                String imgSrc = entity.getContent_mobile().getImg_src();
                Boolean imgFlag = false;
                String imgName = entity.getContent_mobile().getImg_md5();
                if (!imgSrc.startsWith("file")) {
                    Bitmap mBitmap = ImageUtils.getBitmapByPath(imgSrc);
                    // 图片数据库路径
                    String[] proj = {MediaStore.Images.Media.DESCRIPTION,
                            MediaStore.Images.Media.DATA};
                    // 查找相册中是否已有同名图片
                    Cursor cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                            null, null, null);
                    // The loop scans every gallery row. A row counts as a duplicate only when its
                    // DATA path contains "/DCIM/Camera/" and its description equals the md5; then
                    // it shows "already exists" and stops.
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        int descriptionColumn = cursor
                                .getColumnIndexOrThrow(proj[0]);
                        int dataIDColumn = cursor.getColumnIndexOrThrow(proj[1]);
                        String description = cursor.getString(descriptionColumn);
                        String mData = cursor.getString(dataIDColumn);
                        Log.i("TAG", "表中的description关键字=" + description
                                + "\nmData=" + mData);
                        Boolean mFlag = mData.contains("/DCIM/Camera/");

                        if (mFlag && imgName.equals(description)) {
                            ToastUtil.showShort("图片已存在");
                            imgFlag = true;
                            break;
                        }
                        cursor.moveToNext();
                    }
                    if (!imgFlag) {
                        // insertImage stores the md5 as the description, which is the value the
                        // duplicate scan above compares.
                        MediaStore.Images.Media.insertImage(context
                                        .getContentResolver(), mBitmap, null,
                                imgName);
                        context.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .fromFile(new File(
                                        "/DCIM/camera/image*"))));
                        ToastUtil.showLong("保存成功,存储位置:" + imgSrc);
                    }
                    // The dialog and cursor are closed whether the image was found or inserted.
                    dlg.cancel();
                    cursor.close();
                } else {
                    ToastUtil
                            .showShort("亲，图片加载失败请重试");
                }
            }
        });

    }


    /**
     * With no Looper argument, this Handler binds to the thread that constructs this object, which
     * must have a Looper; handleMessage runs there and can touch the popup and views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On failure, both the progress dialog and the popup are closed.
                case 0:
                    ToastUtil.showShort("图片异常");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (popupWindow.isShowing())
                        popupWindow.dismiss();
                    break;
                // The local file is displayed even when the download failed, but onSuccess gets
                // the path and original src only on success.
                case 1:
                    Bundle bundle = msg.getData();
                    String path = bundle.getString("path");
                    String imgSrc = bundle.getString("imgSrc");
                    boolean downloadSuccess = bundle.getBoolean("download");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    bitmapUtils.display(mPhotoView, path,
                            new ChatAdapterUtil.CustomBitmapLoadCallBack());

                    if (downloadSuccess)
                        callback.onSuccess(path, imgSrc);
                    break;
            }
        }
    };
}
