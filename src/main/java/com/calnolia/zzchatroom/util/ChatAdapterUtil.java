/*
 * Turns chat message HTML into forms the app can display and offers small chat-screen helpers.
 * htmlFormatter keeps markup for a web view but strips badge images, flattens styles and makes
 * relative image paths absolute. htmlFilter2TextView reduces the same kind of content to plain
 * text with placeholders. getTagByExtname picks a file icon, and the dialog methods confirm before
 * opening InnerWebviewActivity with a url extra. CustomBitmapLoadCallBack hands each loaded bitmap
 * to fadeInDisplay so it fades in from a transparent layer.
 */
package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.InnerWebviewActivity;
import com.calnolia.zzchatroom.view.CustomDia;

import org.apache.commons.lang.StringEscapeUtils;

public class ChatAdapterUtil {


    /**
     * Shared first layer of every fade built in fadeInDisplay; one instance is reused across all
     * transitions.
     */
    private final static ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

    public static String htmlFormatter(String content) {

        return content.replaceAll("(?i)<img[^<>]*?tag=\"[^\"]*?vip[^\"]*?\"[^<>]*?>", "")
                .replaceAll("(?i)<img[^<>]*?class=\"vipimg\"[^<>]*?>", "")
                .replaceAll("(?i)<img[^<>]*?tag=\"[^\"]*?tip[^\"]*?\"[^<>]*?>", "")
                .replaceAll("(?i)<div.*?>", "<div>")
                .replaceAll("(?i)<span.*?>", "<span>")
                .replaceAll("(?i)<p>", "")
                .replaceAll("(?i)</p>", "")
                .replaceAll("(?i)<font.*?>", "")
                .replaceAll("(?i)</font>", "")
                .replaceAll("(?i)class=\"userinfohead\"", "class=\"userinfohead\" style=\"width: 1em;\"")//限定头像的样式
                .replaceAll("(?i)<table.*?>", "<table style=\"width: 100%;BORDER-COLLAPSE: collapse;\" border=1>")//替换表格的原有样式
                .replaceAll("(?i)src=\"/system/", "src=\"http://" + AppContext.hostUrl + "/system/")
                .replaceAll("(?i)src=\"system/", "src=\"http://" + AppContext.hostUrl + "/system/")
                .replaceAll("(?i)src=\"/filehandle\\.aspx\\?act=", "src=\"" + UploadFile.GET_URL + "filehandle.aspx?act=")
                .replaceAll("(?i)src=\"filehandle\\.aspx\\?act=", "src=\"" + UploadFile.GET_URL + "filehandle.aspx?act=")
                .replaceAll("(?i)src=\"/chatroom/", "src=\"" + UploadFile.GET_URL + "images/")
                .replaceAll("(?i)src=\"chatroom/", "src=\"" + UploadFile.GET_URL + "images/")
                .replaceAll("(?i)src=\"/images/", "src=\"" + UploadFile.GET_URL + "images/")
                .replaceAll("(?i)src=\"images/", "src=\"" + UploadFile.GET_URL + "images/")
                .replaceAll("(?i)src=\"/uploadfile/", "src=\"http://" + AppContext.hostUrl + "/uploadfile/")
                .replaceAll("(?i)src=\"uploadfile/", "src=\"http://" + AppContext.hostUrl + "/uploadfile/");
    }

    /**
     * Entities are unescaped first so that escaped markup becomes real tags the later patterns can
     * match. The specific image removals must run before the catch-all <img.*?> rule, or vip
     * badges, avatars and tip icons would turn into [图片] placeholders. Tables collapse to [表格],
     * closing div and both br forms become line breaks, and the listed inline tags are deleted.
     * Example: <div>Hi<img src="x"></div> becomes Hi[图片] followed by a newline.
     */
    public static String htmlFilter2TextView(String content) {

        return StringEscapeUtils.unescapeHtml(content)
                .replaceAll("(?i)<img[^<>]*?tag=\"vip\"[^<>]*?>", "")
                .replaceAll("(?i)<img[^<>]*?class=\"vipimg\"[^<>]*?>", "")
                .replaceAll("(?i)<img[^<>]*?class=\"userinfohead\"[^<>]*?>", "")//头像一块删除
                .replaceAll("(?i)<img[^<>]*?tag=\"[^\"]*?tip[^\"]*?\"[^<>]*?>", "")
                .replaceAll("(?i)<img.*?>", "[图片]")
                .replaceAll("(?i)<table.*?</table>", "[表格]")
                .replaceAll("(?i)<p.*?>", "")
                .replaceAll("(?i)</p>", "")
                .replaceAll("(?i)<span.*?>", "")
                .replaceAll("(?i)</span>", "")
                .replaceAll("(?i)<a.*?>", "")
                .replaceAll("(?i)</a>", "")
                .replaceAll("(?i)<strong.*?>", "")
                .replaceAll("(?i)</strong>", "")
                .replaceAll("(?i)<div.*?>", "")
                .replaceAll("(?i)</div>", "\n")
                .replaceAll("(?i)<sub.*?>", "")
                .replaceAll("(?i)</sub>", "")
                .replaceAll("(?i)<sup.*?>", "")
                .replaceAll("(?i)</sup>", "")
                .replaceAll("(?i)<font.*?>", "")
                .replaceAll("(?i)</font>", "")
                .replaceAll("(?i)</br>", "\n")
                .replaceAll("(?i)<br>", "\n");


    }

    /**
     * 根据文件扩展名获取文件类型图标
     *
     * @param extname
     * @return
     */
    public static int getTagByExtname(String extname) {

        int tag;

        // Matching is exact and case-sensitive, so PDF or an unlisted extension gets share_unknow;
        // xls and xlsx share one icon, and a null extname throws NullPointerException from the
        // string switch.
        switch (extname) {

            case "rar":
                tag = R.drawable.share_rar;
                break;
            case "zip":
                tag = R.drawable.share_zip;
                break;
            case "pdf":
                tag = R.drawable.share_pdf;
                break;
            case "doc":
                tag = R.drawable.share_doc;
                break;
            case "docx":
                tag = R.drawable.share_docx;
                break;
            case "dwg":
                tag = R.drawable.share_dwg;
                break;
            case "txt":
                tag = R.drawable.share_txt;
                break;
            case "xls":
            case "xlsx":
                tag = R.drawable.share_excle;
                break;
            case "png":
                tag = R.drawable.share_png;
                break;
            case "jpg":
                tag = R.drawable.share_jpg;
                break;
            case "bmp":
                tag = R.drawable.share_bmp;
                break;
            case "htm":
                tag = R.drawable.share_ie;
                break;
            case "exe":
                tag = R.drawable.share_exe;
                break;
            case "pps":
                tag = R.drawable.share_pps;
                break;
            case "gif":
                tag = R.drawable.share_gif;
                break;
            default:
                tag = R.drawable.share_unknow;
                break;
        }

        return tag;
    }

    public static void go2Topic() {

    }

    /**
     * context and url are final because the confirm callback captures them; cancel only dismisses,
     * while confirm dismisses and then starts InnerWebviewActivity with url under the extra key
     * url.
     */
    public static void showOpenUrlDia(final Context context, final String url, String msg) {

        new CustomDia(context, CustomDia.DiaType.NORMAL)
                .cancelable(true)
                .title("提示")
                .contentText(msg)
                .cancelText("取消")
                .cancelClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        dialog.dismiss();
                    }
                })
                .confirmText("打开")
                .confirmClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, InnerWebviewActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);

                    }
                }).show();


    }

    /**
     * Shows content as HTML with a single close button and no follow-up action.
     */
    public static void showWebcontentDia(Context context, String content, String title) {

        new CustomDia(context, CustomDia.DiaType.HTML)
                .cancelable(true)
                .title(title)
                .webContent(content)
                .confirmText("关闭")
                .confirmClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        dialog.dismiss();
                    }
                }).show();

    }

    public static void showWebcontentDia(final Context context, String contentString, String title, final String url) {

        // Spans carrying type="highlight" lose all their attributes, so highlighting is not
        // rendered in the dialog; this match is case-sensitive, unlike the helpers above.
        String s = contentString.replaceAll("<span[^<>]*?type=\"highlight\"*?[^<>]*?>", "<span>");
        new CustomDia(context, CustomDia.DiaType.HTML)
                .cancelable(true)
                .title(title)
                .webContent(s)
                .cancelText("取消")
                .cancelClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        dialog.dismiss();
                    }
                })
                .confirmText("打开")
                .confirmClick(new CustomDia.BtnCallback() {
                    @Override
                    public void onclick(CustomDia dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, InnerWebviewActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                }).show();
    }


    /**
     * 图片加载完成后以淡入效果显示
     */
    public static class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

        /**
         * Replaces the default immediate display; uri, config and the load source are ignored, so
         * cached and freshly downloaded images fade in alike.
         */
        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
            fadeInDisplay(container, bitmap);
        }
    }

    private static void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
        // Layer 0 is the transparent drawable and layer 1 the loaded bitmap, so the transition
        // runs from empty to image.
        final TransitionDrawable transitionDrawable = new TransitionDrawable(
                new Drawable[]{
                        TRANSPARENT_DRAWABLE,
                        new BitmapDrawable(imageView.getResources(), bitmap)
                });
        imageView.setImageDrawable(transitionDrawable);
        // The crossfade to the bitmap lasts 500 milliseconds and is started only after the
        // drawable is set on the view.
        transitionDrawable.startTransition(500);
    }

}
