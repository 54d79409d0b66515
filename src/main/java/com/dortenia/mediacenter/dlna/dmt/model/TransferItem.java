/*
 * A mutable bean for one queued transfer, with no logic of its own. The upload task reads its id,
 * source, destination and MIME type, and writes fileSize, transferSize and transferStatus as the
 * transfer runs.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

/** A download or an upload as the transfer queue keeps it. */
public class TransferItem {
	/**
	 * The upload task uses this id as the key of each transfer DAO update.
	 */
	private int id;
	private String title;
	private String fileName;
	/**
	 * Total length of the content; the upload task stores whatever the source reports, which can
	 * be -1 for an HTTP source that sends no length.
	 */
	private long fileSize;
	/**
	 * Bytes sent so far; the upload task sets it to 0 before posting and adds each read to it.
	 */
	private long transferSize;
	private String sourceURL;
	private String destURL;
	private String sourceName;
	private String destName;
	/**
	 * When this is null, the upload task sends application/octet-stream as the Content-Type.
	 */
	private String mimeType;
	private String orgPn;
	private TransferStatus transferStatus;
	private TransferType transferType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getTransferSize() {
		return transferSize;
	}

	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	public String getDestURL() {
		return destURL;
	}

	public void setDestURL(String destURL) {
		this.destURL = destURL;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getDestName() {
		return destName;
	}

	public void setDestName(String destName) {
		this.destName = destName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getOrgPn() {
		return orgPn;
	}

	public void setOrgPn(String orgPn) {
		this.orgPn = orgPn;
	}

	public TransferStatus getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(TransferStatus transferStatus) {
		this.transferStatus = transferStatus;
	}

	public TransferType getTransferType() {
		return transferType;
	}

	public void setTransferType(TransferType transferType) {
		this.transferType = transferType;
	}
}
