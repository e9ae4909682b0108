/*
 * Maps file extensions to category codes: 0 for video, 1 for audio, 2 for images and 3 for
 * archives. Each constant pairs one code with one extension.
 */
package com.calnolia.zzchatroom.bean;

import com.calnolia.zzchatroom.util.StringUtil;

public enum FileTypeEnum {
	//视频==》0
	MOVIE1(0, "rm"),
	MOVIE2(0, "rmvb"),
	MOVIE3(0, "wmv"),
	MOVIE4(0, "avi"),
	MOVIE5(0, "mp4"),
	MOVIE6(0, "3gp"),
	MOVIE7(0, "mkv"),
	MOVIE8(0, "mov"),
	MOVIE9(0, "flv"),
	//音乐==》1
	MUSIC1(1, "mp3"),
	MUSIC2(1, "aac"),
	MUSIC3(1, "wav"),
	MUSIC4(1, "cda"),
	MUSIC5(1, "flac"),
	MUSIC6(1, "ape"),
	MUSIC7(1, "ogg"),
	MUSIC8(1, "ra"),
	//图片==》2
	IMAGE1(2, "jpg"),
	IMAGE2(2, "jpeg"),
	IMAGE3(2, "png"),
	IMAGE4(2, "bmp"),
	IMAGE5(2, "gif"),
	IMAGE6(2, "tiff"),
	IMAGE7(2, "dxf"),
	IMAGE8(2, "svg"),
	//压缩文件==》3
	COMPRESS1(3, "rar"),
	COMPRESS2(3, "zip"),
	COMPRESS3(3, "7z"),
	COMPRESS4(3, "iso");
	
	private int fileType;
	private String fileTypeStr;
	
	/**
	 * Scans the constants in declaration order and returns the first code whose extension equals
	 * the input exactly. Empty or unknown input gives -1. Matching is case-sensitive and expects
	 * no dot, so mp4 gives 0 but MP4 or .mp4 give -1.
	 */
	public static int getFileTypeByTypeStr(String fileTypeStr) {
		int fileType = -1;
		if (StringUtil.isEmpty(fileTypeStr)) {
			return fileType;
		}
		for (FileTypeEnum data : FileTypeEnum.values()) {
			if (data.getFileTypeStr().equals(fileTypeStr)) {
				fileType = data.getFileType();
				break;
			}
		}
		return fileType;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getFileTypeStr() {
		return fileTypeStr;
	}

	public void setFileTypeStr(String fileTypeStr) {
		this.fileTypeStr = fileTypeStr;
	}

	private FileTypeEnum(int fileType, String fileTypeStr) {
		this.fileType = fileType;
		this.fileTypeStr = fileTypeStr;
	}
	
	
}
