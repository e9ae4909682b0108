/*
 * Checks a web service for a newer app version and, if one exists, offers to download and install
 * it. checkVersion fetches JSON on a background thread, stores the version, name, URL, update type
 * and notes in fields, and posts a result code to mHandler, which shows a toast or the update
 * dialog. The dialog's confirm button calls download, which saves the APK to external storage
 * behind a progress dialog. It opens the installer only if the file's package name and signature
 * set match the installed app. checkVersion must run first, because the dialog and download read
 * the fields it fills.
 */
package com.calnolia.zzchatroom.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.calnolia.zzchatroom.activity.SettingActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {
    /**
     * Result codes carried in Message.what from the checking thread to mHandler; each one selects
     * a branch in handleMessage.
     */
    protected static final int CODE_UPDATE_DIALOG = 0;
    protected static final int CODE_URL_ERROR = 1;
    protected static final int CODE_NET_ERROR = 2;
    protected static final int CODE_JSON_ERROR = 3;
    protected static final int CODE_MUST_UPDATE = 4;
    protected static final int CODE_NEWEST = 5;
    /**
     * Filled only by a successful parse in checkVersion; until then they are null.
     */
    private String mVersion;
    private String mName;
    private String mUrl;
    private String mContent;
    private String mUpdate_type;
    private Activity mActivity;
    private AlertDialog dialog;
    private TextView tvProgress;
    private ProgressBar pbProgressBar;
    private PackageManager packageManager;
    private HttpUtils utils;
    private HttpHandler<File> httpHandler;
    private AppContext appContext;
    public UpdateCallBack updateCallback;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * UpdateUtil must be created on the UI thread for toasts and dialogs to work.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler () {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CODE_UPDATE_DIALOG:
                    showMustUpdateDialog(false);
                    break;
                case CODE_URL_ERROR:
                    Toast.makeText(mActivity, "url错误", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case CODE_NET_ERROR:
                    Toast.makeText(mActivity, "网络错误", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case CODE_JSON_ERROR:
                    Toast.makeText(mActivity, "数据解析错误", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case CODE_MUST_UPDATE:
                    showMustUpdateDialog(true);
                    break;
                case CODE_NEWEST:
                    Toast.makeText(mActivity, "当前已是最新版", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };

    /**
     * The cast requires the application object to be an AppContext, otherwise it throws
     * ClassCastException.
     */
    public UpdateUtil(Activity activity) {
        this.mActivity = activity;
        appContext = (AppContext) activity.getApplicationContext();
    }

    /**
     * Reads the installed package's versionCode and returns -1 if the package lookup fails.
     */
    public int getVersionCode() {
        int versionCode = -1;
        packageManager = mActivity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(mActivity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same lookup as getVersionCode but for versionName, keeping the initial value when the lookup
     * fails.
     */
    public String getVersionName() {
        String versionName = "";
        packageManager = mActivity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(mActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The callback is invoked from the checking thread's finally block, so it runs off the UI
     * thread.
     */
    public void setCallbackFrom(UpdateCallBack callBack) {
        this.updateCallback = callBack;
    }

    /**
     * Compares dotted version names part by part as integers; missing parts count as 0.
     */
    private static int compareVersions(String a, String b) {
        // Because split takes a regex, the dot is escaped. A part that is not an integer makes
        // parseInt throw NumberFormatException, which reaches the caller.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Example: "1.2" vs "1.10" compares 1=1, then 2<10, giving -1. "1.0" vs "1" pads the
        // shorter to 0 and gives 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public void checkVersion() {
        new Thread() {
            // One Message is obtained per run, and every path below sends it at most once.
            Message msg = Message.obtain();
            private HttpURLConnection conn;

            public void run() {
                boolean hasUpdate = false;
                try {
                    // The host comes from AppContext.hostUrl. Connect and read each time out after
                    // 5000 ms, which surfaces as an IOException.
                    URL url = new URL("http://" + AppContext.hostUrl + "/webservice/zzchatandroid.ashx?act=getupdate");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    int code = conn.getResponseCode();
                    // Only status 200 is parsed. Any other status sends no message and the
                    // callback gets false.
                    if (code == 200) {
                        InputStream inputStream = conn.getInputStream();
                        String result = StreamUtils
                                .readFromStream(inputStream);
                        JSONObject jo = new JSONObject(result);
                        // getString throws JSONException when a key is missing, which leads to the
                        // CODE_JSON_ERROR toast.
                        mVersion = jo.getString("version");
                        mName = jo.getString("name");
                        mUrl = jo.getString("url");
                        mUpdate_type = jo.getString("update_type");
                        mContent = jo.getString("content");

                        try {
                            // No update when the server version is empty or not newer than the
                            // installed versionName. Example: server "1.3.0" vs installed "1.2.9"
                            // gives 1, so an update is offered.
                            if (mVersion == null || mVersion.isEmpty()
                                    || compareVersions(mVersion, getVersionName()) <= 0) {
                                // The "already newest" toast appears only when the activity's
                                // class is exactly SettingActivity. Other screens, and subclasses,
                                // check silently.
                                if (mActivity.getClass() == SettingActivity.class) {
                                    msg.what = CODE_NEWEST;
                                    mHandler.sendMessage(msg);
                                }
                            } else {
                                hasUpdate = true;
                                // An update_type of "2" opens the mandatory variant of the dialog,
                                // and any other value opens the optional one.
                                if (mUpdate_type.equals("2")) {
                                    msg.what = CODE_MUST_UPDATE;
                                    mHandler.sendMessage(msg);
                                } else {
                                    msg.what = CODE_UPDATE_DIALOG;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mActivity.getClass() == SettingActivity.class) {
                                msg.what = CODE_NEWEST;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (MalformedURLException e) {// url格式错误
                    msg.what = CODE_URL_ERROR;
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                } catch (IOException e) {
                    msg.what = CODE_NET_ERROR;
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                } catch (JSONException e) {
                    msg.what = CODE_JSON_ERROR;
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                } finally{
                    if(null != conn){
                        conn.disconnect();
                    }
                    if(updateCallback != null){
                        updateCallback.callBack(hasUpdate);
                    }
                    
                }
            }
        }.start();
    }

    /**
     * show() comes before setContentView on the window, so the custom layout replaces the dialog's
     * default content. The dialog cannot be cancelled, so in mandatory mode the only exit is the
     * download button.
     */
    private void showMustUpdateDialog(boolean isMustUpdata) {
        final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setCancelable(false);
        dlg.show();
        Window window = dlg.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.updata_dialog);
        TextView title = (TextView) window.findViewById(R.id.title);
        TextView message = (TextView) window.findViewById(R.id.message);
        LinearLayout layout_okcancel = (LinearLayout) window
                .findViewById(R.id.layout_okcancel);
        LinearLayout layout_must_ok = (LinearLayout) window
                .findViewById(R.id.layout_must_ok);
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.cancel);
        LinearLayout ok = (LinearLayout) window.findViewById(R.id.ok);
        LinearLayout must_ok = (LinearLayout) window.findViewById(R.id.must_ok);
        title.setText("最新版本：" + mVersion);
        // Html.fromHtml turns the server's HTML notes into text, which the concatenation then
        // flattens to a plain String.
        message.setText("更新内容：" + "\n\n" + Html.fromHtml(mContent));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Neither download button dismisses this dialog; download opens a second, non-cancellable
        // progress dialog on top of it.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        must_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        // Mandatory mode hides the OK/Cancel row and shows the single-button row, so no cancel
        // button is available.
        if (isMustUpdata) {
            layout_must_ok.setVisibility(View.VISIBLE);
            layout_okcancel.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the dialog and its progress views in fields because the download callbacks update and
     * dismiss them later.
     */
    private void downloadDialogConfig() {
        dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        // 设置窗口样式
        window.setWindowAnimations(R.style.PopupAnimation);
        // 设置窗口的内容
        window.setContentView(R.layout.update_layout);

        tvProgress = (TextView) window.findViewById(R.id.tv_progress);
        pbProgressBar = (ProgressBar) window.findViewById(R.id.pb_progressbar);
    }

    // 下载
    private void download() {
        // The progress dialog is shown before the storage check, so the no-sdcard branch must
        // dismiss it.
        downloadDialogConfig();
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            tvProgress.setVisibility(View.VISIBLE);
            // Keeps the leading slash. Example: ".../files/app.apk" gives "/app.apk", which is
            // appended directly to the external storage path.
            String realName = mUrl.substring(mUrl.lastIndexOf("/"),
                    mUrl.length());

            System.out.println(realName);

            String target = Environment.getExternalStorageDirectory()
                    + realName;

            utils = new HttpUtils();
            httpHandler = utils.download(mUrl, target,
                    new RequestCallBack<File>() {

                        @Override
                        public void onLoading(long total, long current,
                                boolean isUploading) {
                            super.onLoading(total, current, isUploading);
                            System.out.println("下载进度：" + current + "/" + total);
                            // Percent is computed in long arithmetic before the cast. Example:
                            // 512000 of 2048000 bytes gives 25.
                            tvProgress.setText("下载进度："
                                    + ((current * 100) / total) + "%");
                            pbProgressBar.setProgress((int) ((current * 100) / total));
                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> info) {
                            System.out.println("下载成功");
                            // A missing file or a failed package/signature match deletes the
                            // download, shows the failure toast and closes the dialog without
                            // installing.
                            if (info.result == null || !matchesInstalledSignature(info.result)) {
                                if (info.result != null) {
                                    info.result.delete();
                                }
                                Toast.makeText(mActivity, "下载失败",
                                        Toast.LENGTH_SHORT).show();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // 默认启动这个activity
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // NEW_TASK is set so the package installer starts in its own task. The
                            // request code 0 is passed to startActivityForResult.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(info.result),
                                    "application/vnd.android.package-archive");
                            mActivity.startActivityForResult(intent, 0);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                            Toast.makeText(mActivity, "下载失败",
                                    Toast.LENGTH_SHORT).show();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

        } else {
            Toast.makeText(mActivity, "没有找到sdcard", Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Returns false when the archive cannot be parsed, declares a different package name, or
     * either side has no signatures.
     */
    private boolean matchesInstalledSignature(File apk) {
        PackageManager pm = mActivity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !mActivity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = installed.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) {
                return false;
            }
            // Set equality ignores order and duplicates, so both sides must carry exactly the same
            // distinct signatures.
            return new HashSet<Signature>(Arrays.asList(a))
                    .equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives true only when the server reported a newer version and the check reached the dialog
     * step.
     */
    public interface UpdateCallBack {
        void callBack(boolean hasUpdate);
    }
}
