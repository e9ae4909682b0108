/*
 * Forces an app update: it asks a web service for the latest build, shows a dialog that cannot be
 * cancelled, downloads the APK to the external storage root and opens the installer. checkVersion
 * does the HTTP GET on a worker thread, fills the m* fields from the JSON reply and posts
 * CODE_MUST_UPDATE or CODE_ERROR to mHandler, which runs showMustUpdateDialog or a toast. That
 * dialog's button calls download, which shows progress and starts the install only if the file
 * passes isSignedLikeThisApp. showDialog is a prompt whose button starts checkVersion.
 */
package com.calnolia.zzchatroom.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateMust {
    private String mVersion;
    private String mName;
    private String mUrl;
    private String mUpdate_type;
    private String mContent;
    private Activity mActivity;
    /**
     * Values of Message.what passed from the checking thread to mHandler.
     */
    protected static final int CODE_MUST_UPDATE = 1;
    protected static final int CODE_ERROR = 0;

    private PackageManager packageManager;
    private AlertDialog dialog;
    private TextView tvProgress;
    private ProgressBar pbProgressBar;
    private HttpUtils utils;
    private HttpHandler<File> httpHandler;

    public UpdateMust(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package.
     */
    public int getVersionCode() {
        int versionCode = -1;
        packageManager = mActivity.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    public String getVersionName() {
        String versionName = "";
        packageManager = mActivity.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public UpdateCallBack updateCallback;

    public void setCallbackFrom(UpdateCallBack callback) {
        this.updateCallback = callback;
    }

    public interface UpdateCallBack {
        void callBack(boolean result);
    }

    public void checkVersion() {
        new Thread() {
            private HttpURLConnection conn;
            // One Message is obtained per check and sent at most once: the success flag stops the
            // finally block from sending it again after CODE_MUST_UPDATE has gone out.
            Message msg = Message.obtain();

            public void run() {
                boolean success = false;
                try {
                    URL url = new URL("http://" + AppContext.hostUrl + "/webservice/zzchatandroid.ashx?act=getupdate");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // A connect or read timeout of five seconds throws, which ends in CODE_ERROR.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    // Any status other than 200 sends nothing here, so finally reports CODE_ERROR.
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        String result = StreamUtils.readFromStream(is);
                        // getString throws if any of the five keys is missing, so a partial reply
                        // also ends in CODE_ERROR.
                        JSONObject jo = new JSONObject(result);
                        // These fields are written on the worker thread and read by
                        // showMustUpdateDialog and download on the handler's thread after the
                        // message is delivered.
                        mVersion = jo.getString("version");// 版本
                        mName = jo.getString("name");
                        mUrl = jo.getString("url");
                        mUpdate_type = jo.getString("update_type");
                        mContent = jo.getString("content");
                        // A reply with an empty url is treated as a failure.
                        if (mUrl != null && !mUrl.isEmpty()) {
                            msg.what = CODE_MUST_UPDATE;
                            mHandler.sendMessage(msg);
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (!success) {
                        msg.what = CODE_ERROR;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Created as an instance field with no Looper argument, so it binds to the Looper of the
     * thread that constructs UpdateMust; that thread must have one, and both the dialog code and
     * the toasts run there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_MUST_UPDATE:
                    // 可强制更新的弹出框
                    showMustUpdateDialog();
                    break;
                case CODE_ERROR:
                    Toast.makeText(mActivity, "请求失败，暂时无法在线更新，建议您到我们的官网下载最新版本更新。", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The dialog is shown before its window content is replaced, since AlertDialog builds its own
     * content when first shown and would cover a view set earlier.
     */
    private void showMustUpdateDialog() {
        AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setCancelable(false);
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.updata_dialog);
        TextView title = (TextView) window.findViewById(R.id.title);
        TextView message = (TextView) window.findViewById(R.id.message);
        LinearLayout layout_okcancel = (LinearLayout) window.findViewById(R.id.layout_okcancel);
        LinearLayout layout_must_ok = (LinearLayout) window.findViewById(R.id.layout_must_ok);
        LinearLayout must_ok = (LinearLayout) window.findViewById(R.id.must_ok);
        title.setText("最新版本：" + mVersion);
        // Paragraph tags become line breaks: "<p>a</p><p>b</p>" yields "a\nb\n" and one more "\n"
        // is appended.
        message.setText("更新内容：\n" + mContent.replace("<p>", "").replace("</p>", "\n") + "\n");
        // Only the single-button row is shown and the dialog cannot be cancelled, so the button is
        // the only way on; tapping it does not dismiss this dialog.
        layout_must_ok.setVisibility(View.VISIBLE);
        layout_okcancel.setVisibility(View.GONE);
        must_ok.setOnClickListener(new ButtonClickListener());
    }

    /**
     * Every tap calls download, which builds a fresh progress dialog and stores it in dialog.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            download();
        }
    }

    /**
     * Must run before the download starts, because the callbacks write to tvProgress and
     * pbProgressBar and dismiss dialog.
     */
    private void downloadDialogConfig() {
        dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.update_layout);
        tvProgress = (TextView) window.findViewById(R.id.tv_progress);
        pbProgressBar = (ProgressBar) window.findViewById(R.id.pb_progressbar);
    }

    private void download() {
        downloadDialogConfig();
        // 获取存储卡的挂载状态
        String state = Environment.getExternalStorageState();
        // 判断sdcard是否存在
        if (state.equals(Environment.MEDIA_MOUNTED)) {// sdcard is exists;
            tvProgress.setVisibility(View.VISIBLE);
            String subUrl = mUrl.substring(mUrl.lastIndexOf("/"), mUrl.length());
            System.out.println(subUrl);
            String path = Environment.getExternalStorageDirectory() + subUrl;// sdcard根目录下的文件路径
            utils = new HttpUtils();
            // 下载方法
            httpHandler = utils.download(mUrl, path, new RequestCallBack<File>() {
                // 下载过程会调用
                public void onLoading(long total, long current,
                                      boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    System.out.println("下载进度：" + current + "/" + total);
                    // Percent is integer long arithmetic: current 512000 of total 2048000 gives
                    // 512000*100/2048000 = 25.
                    tvProgress.setText("下载进度：" + current * 100 / total + "%");
                    pbProgressBar.setProgress((int) (current * 100 / total));
                }

                // 下载成功回调
                @Override
                public void onSuccess(ResponseInfo<File> arg0) {
                    System.out.println("下载成功");
                    // A missing file or one that fails the package and signature check is deleted
                    // and reported as a failed download, so it is never handed to the installer.
                    if (arg0.result == null || !isSignedLikeThisApp(arg0.result)) {
                        if (arg0.result != null) {
                            arg0.result.delete();
                        }
                        Toast.makeText(mActivity, "下载失败", Toast.LENGTH_SHORT).show();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        return;
                    }
                    // 安装应用
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(arg0.result),
                            "application/vnd.android.package-archive");// app情况，文件类型
                    mActivity.startActivityForResult(intent, 0);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                // 下载失败
                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    Toast.makeText(mActivity, "下载失败", Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            // Without mounted external storage no download starts and the progress dialog is
            // closed.
            Toast.makeText(mActivity, "没有找到sdcard", Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Accepts the APK only if it parses, carries at least one signature, has this app's package
     * name and has a signature array equal, element by element and in order, to the installed
     * app's; any exception gives false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !mActivity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a fixed notice in the same non-cancellable layout; its button runs checkVersion, so
     * each tap starts another check thread and, on success, opens the update dialog over this one.
     */
    public void showDialog() {
        AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setCancelable(false);
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.updata_dialog);
        TextView title = (TextView) window.findViewById(R.id.title);
        TextView message = (TextView) window.findViewById(R.id.message);
        LinearLayout layout_okcancel = (LinearLayout) window.findViewById(R.id.layout_okcancel);
        LinearLayout layout_must_ok = (LinearLayout) window.findViewById(R.id.layout_must_ok);
        LinearLayout must_ok = (LinearLayout) window.findViewById(R.id.must_ok);
        title.setText("提示");
        message.setText("已有新版本可以使用，请更新安装后重新登录！");
        layout_must_ok.setVisibility(View.VISIBLE);
        layout_okcancel.setVisibility(View.GONE);
        must_ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersion();
            }
        });
    }
}
