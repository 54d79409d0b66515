/*
 * Serializable description of a resource: its URL, title, mime type and size, with a fallback type
 * for when none was set.
 */
package com.dortenia.mediacenter.dlna.dmp.model;

import java.io.Serializable;

/** A playable or downloadable resource. */
public class MediaItem implements Serializable {
	private String resourceURL;
	private String title;
	private String mimeType;
	/**
	 * Stays -1 until setSize is called, which keeps it apart from a real size of 0.
	 */
	private long size = -1;

	public String getResourceURL() {
		return resourceURL;
	}

	public void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/** The mime type, or application/octet-stream where none is known. */
	public String getDefaultMimeType() {
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
