/*
 * Shows a download web page in a WebView and, once it loads, calls the page's getAppUrl("zy")
 * script. Any https link ending in .apk is caught, saved to the reader APK path on the SD card
 * with xUtils HttpUtils behind a progress dialog, and then handed to the package installer. If
 * checkApk judges the file already present, a dialog offers to install it or download it again.
 * onCreate reads a stored length into apktotal, which checkApk later consults, and onResume
 * rebuilds the page on every return to the screen.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.util.PreferencesUtils;
import com.calnolia.zzchatroom.util.ToolUtils;
import com.calnolia.zzchatroom.view.CustomDia;

import java.io.File;
import java.io.IOException;

/**
 * 安装界面
 */
public class JumpActivity extends BaseActivity {
    private LinearLayout progressbar,error;
    private WebView webview;
    private static final String url = "https://book.download.example/dl/d.aspx?type=android&soft=zzreader";// 下载页URL
    private static final String ReaderPath = ToolUtils.FILE_PATH_SDCARD + "/ZzReader.apk";// 阅读端地址
    private static final String ChatPath = ToolUtils.FILE_PATH_SDCARD + "/ZzConsult.apk";// 会话端地址
    /**
     * Public and static, holding the last intercepted APK link so it outlives this activity
     * instance.
     */
    public static String APK_URL = "";// APK下载地址
    /**
     * Length read from preferences in onCreate; checkApk compares it with -1.
     */
    private Long apktotal;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump);
        apktotal = PreferencesUtils.getLong(this, "apkTotalLength");
        progressbar = (LinearLayout) findViewById(R.id.progressbar);
        error = (LinearLayout) findViewById(R.id.error);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true); // 支持js
        webview.clearCache(true);//清除缓存
    }
    @Override
    protected void onResume() {
        super.onResume();
        initWebView();
    }
    /**
     * Called from every onResume, so returning to the screen hides a shown error view and reloads
     * the page from scratch.
     */
    private void initWebView() {
        error.setVisibility(View.GONE);
        webview.setVisibility(View.VISIBLE);
        webview.loadUrl(url); // 加载zy下载地址
        webview.setWebViewClient(new WebViewClient() { //判断加载网页时各种情况
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressbar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressbar.setVisibility(View.GONE);
                // Runs the page's own getAppUrl function with "zy" through a javascript: URL.
                final String callUrl = "javascript:getAppUrl(\"zy\")";
                webview.loadUrl(callUrl);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressbar.setVisibility(View.GONE);
                // Loading blank data replaces the WebView's built-in error page before the view is
                // hidden behind the custom error layout.
                webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webview.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /** 判断是否为APK下载，下载后安装 */
                /** 只下载经 https 传送的 APK，明文链接不下载 */
                if (url.startsWith("https://") && url.endsWith(".apk")) {
                    APK_URL = url;
                    // Every intercepted APK goes to the reader path, whatever the link points at.
                    String path = ReaderPath;
                    if (checkApk(path))
                        showDownloadDia(url, path);
                    else
                        startDownload(url, path);
                    // Returning true stops the WebView from navigating to the APK itself; any
                    // other URL returns false and loads normally.
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Offers two buttons on a cancelable dialog: install the file already on disk, or download it
     * again over the same path.
     */
    private void showDownloadDia(final String url, final String path) {
        new CustomDia(JumpActivity.this, CustomDia.DiaType.MULTIBTNORINPUT)
                .cancelable(true)
                .addBtn("安装", new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        openPackage(path);
                        dialog.dismiss();
                    }
                }).addBtn("重新下载", new CustomDia.BtnCallback() {
            @Override
            public void onclick(CustomDia dialog) {
                startDownload(url, path);
                dialog.dismiss();
            }
        }).show();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The home-screen intent fires only on the back key's down event, so one press launches it
        // once, not twice.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            // 返回手机桌面
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mHomeIntent);
        }
        // Every back event, down or up, is reported as handled, so the activity is never finished
        // by back; other keys go to the default dispatch.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }
    @Override
    public void onEventMainThread(MessageEvent msg) {
    }
    /**
     * The dialog cannot be cancelled, so it stays up until onSuccess or onFailure dismisses it.
     */
    private void startDownload(final String url, final String path) {
        final Dialog dialog = new Dialog(JumpActivity.this);
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setContentView(R.layout.main_download_view);
        final ProgressBar pbar = (ProgressBar) window.findViewById(R.id.progressbar);
        TextView title = (TextView) window.findViewById(R.id.title);
        // Only the reader path gets this title; any other path keeps the layout's default text.
        if (path.equalsIgnoreCase(ReaderPath)) {
            title.setText("正在下载 [众星规范标准]，请稍等...");
        }
        HttpUtils http = new HttpUtils();
        http.download(url, path, new RequestCallBack<File>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // For example, current 512 of total 2048 gives 0.25, shown as 25.
                float x = (float) current / total;// 获取进度
                int result = (int) (x * 100);// 转换成整数百分百表示
                pbar.setProgress(result);// 显示下载进度
            }
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // Stores the downloaded file's byte length in preferences.
                PreferencesUtils.putLong(JumpActivity.this, "", responseInfo.result.length());

                pbar.setProgress(100);
                // Any exception from launching the installer is caught here, so the dialog is
                // still dismissed below.
                try {
                    openPackage(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(HttpException error, String msgStr) {
                Log.e("文件下载进度", "文件下载失败");
                Toast.makeText(JumpActivity.this, "文件下载失败！" + msgStr,
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }
    /**
     * Returns false only when the file does not exist, apktotal equals -1 and the length is at
     * most 1. In that case an empty placeholder file is created first. Any other combination
     * counts as present and leads to the install-or-redownload dialog.
     */
    public boolean checkApk(String path) {
        boolean flag = true;
        File apkFile = new File(path);
        if (!apkFile.exists() && apktotal == -1 && apkFile.length() <= 1) {
            try {
                apkFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            flag = false;
        }
        return flag;
    }
    /**
     * 打开文件
     *
     * @param path
     *            the path to file
     */
    private boolean openPackage(String path) {
        boolean isopen = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        // The file must exist, be a regular file and hold at least one byte; otherwise nothing is
        // started and false is returned.
        if (file.length() > 0 && file.exists() && file.isFile()) {
            intent.setDataAndType(Uri.parse("file://" + path),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            isopen = true;
        }
        return isopen;
    }
    /**
     * An empty name returns false without touching the disk.
     */
    public boolean checkFileExists(String fileName){
        boolean status;

        if(!fileName.equals("")){

            // The name is appended straight to the SD card base with no separator added, so
            // callers must include any leading slash themselves.
            File path = new File(ToolUtils.FILE_PATH_SDCARD
                    + fileName);
                    status = path.exists();
        }else{
            status = false;
        }

        return status;
    }
}
