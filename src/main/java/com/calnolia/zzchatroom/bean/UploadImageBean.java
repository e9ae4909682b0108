/*
 * Holds the state of one image upload: whether it is in progress, how many attempts failed, its
 * message id, its path, its position in the send list and its progress.
 */
package com.calnolia.zzchatroom.bean;

/**
 * 上传图片的进度信息
 */
public class UploadImageBean {
    // 是否上传中
    private boolean isUploading;

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    // 上传失败次数
    private int failCount;

    /**
     * The count starts at 0 and changes only through the setter, which does no range check.
     */
    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    // 消息标示号
    private String imageSid;

    public String getImageSid() {
        return imageSid;
    }

    public void setImageSid(String imageSid) {
        this.imageSid = imageSid;
    }

    // 上传图片的地址
    private String imagePath;
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    // 上传图片在SendAdapter List中的位置
    private int imagePosition;

    public int getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
    }

    // 上传图片的进度条
    private int imageProgress;

    /**
     * The progress value is a plain int with no bounds check. It stays 0 until set.
     */
    public int getImageProgress() {
        return imageProgress;
    }

    public void setImageProgress(int imageProgress) {
        this.imageProgress = imageProgress;
    }
}
