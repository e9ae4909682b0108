/*
 * A saved login of four strings, filled by setters. It is Serializable so it can be stored or
 * passed whole.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * The saved login of the login screen.
 */
public class UserBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every field stays null until set; this class checks and encodes nothing and leaves meaning
     * to its callers.
     */
    private String userName;
    private String loginUid;
    private String verifyPass;
    private String userHeadImage;

    public UserBean() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginUid() {
        return loginUid;
    }

    public void setLoginUid(String loginUid) {
        this.loginUid = loginUid;
    }

    public String getVerifyPass() {
        return verifyPass;
    }

    public void setVerifyPass(String verifyPass) {
        this.verifyPass = verifyPass;
    }

    public String getUserHeadImage() {
        return userHeadImage;
    }

    public void setUserHeadImage(String userHeadImage) {
        this.userHeadImage = userHeadImage;
    }
}
