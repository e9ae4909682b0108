/*
 * Holds a single InputStream, set and read through one getter and setter pair.
 */
package com.calnolia.zzchatroom.bean;

import java.io.InputStream;

public class ImageBean {
	private InputStream assetFile;

	public InputStream getAssetFile() {
		return assetFile;
	}

	public void setAssetFile(InputStream assetFile) {
		this.assetFile = assetFile;
	}
}
