/*
 * Typed getters and setters over SharedPreferences for login state, the server address, profile
 * fields and sync markers. Each instance keeps one SharedPreferences and one Editor, and every
 * setter puts its value and commits at once, so writes are synchronous on the calling thread. The
 * two static first-use methods use their own preferences file, separate from the instance file.
 * Most getters default to "", the isFirst flags default to true and the private chat max id
 * defaults to "0".
 */
package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;

/**
 * 获取或写入所需要的配置信息
 */
public class SharePreferenceUtil {

    private Editor editor;
    private SharedPreferences sp;

    public SharePreferenceUtil(Context context) {
        // All instance-level keys live in the "CALNOLIA" file unless a different name is passed in.
        sp = context.getSharedPreferences("CALNOLIA", Context.MODE_PRIVATE);
        // Every setter reuses this one Editor; since each setter commits immediately, no change
        // waits for a later call.
        editor = sp.edit();
    }

    /**
     * Gives the same accessors over a file the caller names, so the same keys can be kept apart
     * per file.
     */
    public SharePreferenceUtil(Context context, String sharedPreferenceName) {
        sp = context.getSharedPreferences(sharedPreferenceName,
                Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * 设置一个key 保存标记是否为游客登陆
     * 
     * @param s
     */
    public void setIsVisitor(String s) {
        editor.putString("isVisitor", s);
        editor.commit();
    }

    /**
     * 获取游客登陆标记
     * 
     * @return
     */
    public String getIsVisitor() {
        // The flag is stored as a string and reads as "" if it was never set.
        return sp.getString("isVisitor", "");
    }

    /**
     * 设置一个key 保存标记是否验证通过
     * 
     * @param s
     */
    public void setVerifyPass(String s) {
        editor.putString("verifyPass", s);
        editor.commit();
    }

    /**
     * 获取验证状态
     * 
     * @return
     */
    public String getVerifyPass() {
        return sp.getString("verifyPass", "");
    }

    /************* 判断软件是否第一次使用 *****************/

    public static boolean readIsFirstUse(Context context) {
        // Mode 0 is MODE_PRIVATE; this returns false until writeIsFirstUse has stored true, and
        // nothing here sets it back.
        SharedPreferences settings = context.getSharedPreferences(
                "zzsoftchatroom", 0);
        boolean isUse = settings.getBoolean("isUse", false);
        return isUse;
    }

    /**
     * Marks the app as used; the flag only ever goes from absent to true.
     */
    public static void writeIsFirstUse(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "zzsoftchatroom", 0);
        Editor edit = settings.edit();
        edit.putBoolean("isUse", true);
        edit.commit();
    }

    /** 保存用户名 */
    public void setUsername(String username) {
        editor.putString("username", username);
        editor.commit();
    }

    public String getUsername() {
        return sp.getString("username", "");
    }

    /** 是否第一次登入 */
    public void setIsFirst(boolean b) {
        editor.putBoolean("isFirst", b);
        editor.commit();
    }

    public boolean getisFirst() {
        // Defaults to true, so it reads as a first login until setIsFirst(false) is stored.
        return sp.getBoolean("isFirst", true);
    }

    /** 设置要显示的服务器IP */
    public void setIp(String ip) {
        // The ip and port are stored as plain strings and read as "" when unset.
        editor.putString("ip", ip);
        editor.commit();
    }

    public String getIp() {
        return sp.getString("ip", "");
    }

    /** 设置要显示的服务器端口 */
    public void setPort(String port) {
        editor.putString("port", port);
        editor.commit();
    }

    public String getPort() {
        return sp.getString("port", "");
    }

    /** 保存服务器返回的zid */
    public String getServerZid() {
        return sp.getString("zid", "");
    }

    public void setServerZid(String zid) {
        editor.putString("zid", zid);
        editor.commit();
    }


    /** 保存头像路径 */
    public void setHeadImgUrl(String headImgUrl, String uid) {
        // Both avatar setters also write the shared "uid" key, so whichever ran last decides what
        // getUid returns.
        editor.putString("headImgUrl", headImgUrl);
        editor.putString("uid", uid);
        editor.commit();
    }

    public String getHeadImgUrl() {
        return sp.getString("headImgUrl", "");
    }

    /** 保存头像文件名 */
    public void setHeadImgName(String headImgName, String uid) {
        editor.putString("headImgName", headImgName);
        editor.putString("uid", uid);
        editor.commit();
    }

    public String getheadImgName() {
        return sp.getString("headImgName", "");
    }

    /** 获取Uid */
    public String getUid() {
        return sp.getString("uid", "");
    }

    /** 是否第一次获取area数据 */
    public void setIsFirstGetArea(boolean b) {
        editor.putBoolean("isFirstGetArea", b);
        editor.commit();
    }

    public boolean getisFirstGetArea() {
        // The three isFirstGet flags default to true, so each data set counts as not yet fetched
        // until its setter stores false.
        return sp.getBoolean("isFirstGetArea", true);
    }

    /** 是否第一次获取rscr数据 */
    public void setIsFirstGetRscr(boolean b) {
        editor.putBoolean("isFirstGetRscr", b);
        editor.commit();
    }

    public boolean getisFirstGetRscr() {
        return sp.getBoolean("isFirstGetRscr", true);
    }

    /** 是否第一次获取user数据 */
    public void setIsFirstGetUser(boolean b) {
        editor.putBoolean("isFirstGetUser", b);
        editor.commit();
    }

    public boolean getisFirstGetUser() {
        return sp.getBoolean("isFirstGetUser", true);
    }

    /**
     * 保存专业专业ID
     **/

    public void setCvMajor(String CvMajor) {
        editor.putString("cvMajor", CvMajor);
        editor.commit();
    }

    public String getCvMajor() {
        return sp.getString("cvMajor", "");
    }

    /**保存设计阶段ID**/
    public void setCvDrawing(String CvDrawing) {
        editor.putString("cvDrawing", CvDrawing);
        editor.commit();
    }

    public String getCvDrawing() {
        return sp.getString("cvDrawing", "");
    }

//保存省份和类型
    public void setProvince(String province){
        editor.putString("province",province);
        editor.commit();
    }
    public String getProvince(){
        return sp.getString("province", "");
    }
    public void setType(String type){
        editor.putString("type",type);
        editor.commit();
    }
    public String getType(){
        return sp.getString("type", "");
    }

    /** 保存当前客户端的唯一标识 **/
    public void setLoginUid(String sLoginUid){
        editor.putString("loginUid", sLoginUid);
        editor.commit();
    }

    public String getLoginUid(){
        return sp.getString("loginUid","");
    }

    /** 保存当前服务端最大的SId **/
    public void setSiMaxSid(String sSiMaxSid){
        editor.putString("siMaxSid", sSiMaxSid);
        editor.commit();
    }

    public String getSiMaxSid(){
        return sp.getString("siMaxSid","");
    }

    /** 保存url的json串 **/
    public void addUrl(String key,String value){
        // Stores under a key the caller chooses, in the same file as the fixed keys here, so the
        // names must not clash.
        editor.putString(key, value);
        editor.commit();
    }
    public Map<String,?> getUrls(){
        // Returns every entry in the file, not only those added by addUrl.
        Map<String, ?> map = sp.getAll();
        return map;
    }
    public void clearUrls(){
        // Clears the entire file, including username, ip, uid and every other value this instance
        // keeps.
        editor.clear().commit();
    }

    public void setPrichatmsgMaxid(String maxid){
        editor.putString("prichatmsgmaxid", maxid);
        editor.commit();
    }

    public String getPrichatmsgMaxid() {
        // Returns "0" when no id has been stored.
        return sp.getString("prichatmsgmaxid", "0");
    }
    /** 保存服务器返回的群组版本号 */
    public void setFriendGroupVersion(String gv) {
        editor.putString("gv", gv);
        editor.commit();
    }
    /** 获取服务器返回的群组版本号 */
    public String getFriendGroupVersion() {
        return sp.getString("gv", "");
    }

    /**
     * 记录用户名称
     *
     */
    public void setLoginName(String loginName) {
        editor.putString("loginName", loginName);
        editor.commit();
    }

    public String getLoginName() {
        return sp.getString("loginName", "");
    }
}
