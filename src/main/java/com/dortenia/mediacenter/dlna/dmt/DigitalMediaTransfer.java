/*
 * Contract for a transfer service that builds on the start, stop and restart lifecycle. A download
 * takes a source URL and a destination file, and an upload takes either a local file or a named
 * source URL, each sent to a destination URL. Longer overloads add, in order, a mime type, source
 * and destination names, then a file size for downloads or an orgPn for uploads. The queries
 * return stored items, while stop, continue, retry and delete address one item by its id; delete
 * can also clear every item, or every item with one status.
 */
package com.dortenia.mediacenter.dlna.dmt;

import com.dortenia.mediacenter.dlna.IDigitalMediaService;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;

import java.io.File;
import java.util.List;

/**
 * The transfer queue: downloads and uploads, kept in a database, run one at a time.
 */
public interface DigitalMediaTransfer extends IDigitalMediaService {
	boolean download(String sourceUrl, File destFile);

	boolean download(String sourceUrl, File destFile, String mimeType);

	boolean download(String sourceUrl, File destFile, String mimeType, long fileSize);

	boolean download(String sourceUrl, File destFile, String sourceName, String destName, String mimeType, long fileSize);

	boolean upload(File sourceFile, String destUrl);

	boolean upload(File sourceFile, String destUrl, String mimeType);

	boolean upload(File sourceFile, String destUrl, String sourceName, String destName, String mimeType);

	boolean upload(File sourceFile, String destUrl, String sourceName, String destName, String mimeType, String orgPn);

	boolean upload(String name, String sourceUrl, String destUrl);

	boolean upload(String name, String sourceUrl, String destUrl, String mimeType);

	boolean upload(String name, String sourceUrl, String destUrl, String sourceName, String destName, String mimeType);

	boolean upload(String name, String sourceUrl, String destUrl, String sourceName, String destName, String mimeType,
			String orgPn);

	List<TransferItem> queryDownloadList();

	List<TransferItem> queryUploadList();

	List<TransferItem> queryTransferList();

	boolean stopTransfer(int id);

	boolean deleteTransfer(int id);

	boolean deleteAllTransfer();

	boolean deleteAllTransfer(TransferStatus status);

	boolean continueTransfer(int id);

	/** Starts the transfer again from its first byte. */
	boolean retryTransfer(int id);

	/**
	 * One setter, so the interface itself offers no way to add several listeners.
	 */
	void setTransferListener(ITransferListener transferListener);
}
