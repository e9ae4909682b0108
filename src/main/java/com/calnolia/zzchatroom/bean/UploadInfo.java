/*
 * Groups the inputs of one upload for UploadUtil: three file strings, the receiver's id and name,
 * and a listener. It stores them without checks and is not Serializable, so it is passed by
 * reference.
 */
package com.calnolia.zzchatroom.bean;

import com.calnolia.zzchatroom.util.UploadUtil;

/**
 * What UploadUtil.setUploadInfo needs for one upload: the file, its receiver and the listener told about progress.
 */
public class UploadInfo {
    private String fileMark;
    private String fileName;
    private String filePath;
    private String receiverId;
    private String receiverName;
    /**
     * Held as a strong reference, so while this object is kept, whatever the listener refers to,
     * such as a screen, is kept too.
     */
    private UploadUtil.UploadListener uploadListener;

    public UploadInfo() {
    }

    public String getFileMark() {
        return fileMark;
    }

    public void setFileMark(String fileMark) {
        this.fileMark = fileMark;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public UploadUtil.UploadListener getUploadListener() {
        return uploadListener;
    }

    public void setUploadListener(UploadUtil.UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }
}
