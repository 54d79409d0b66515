/*
 * Downloads one transfer item over HTTP GET into its destination file, resuming from the saved
 * byte count with a Range header where it can. execute sends the request, stores size, MIME type
 * and name in the transfer row, and picks a part count. It then loads or creates per-part progress
 * rows and runs DownloadThread parts; a single part runs inline on the calling thread. Parts
 * report through onUpdate, which adds bytes and saves progress every few calls. They also report
 * through onCompleted, which, once every part has reported, sets the final status, saves progress
 * and calls finishTask. finishTask tells the owning service through its callback and then tells
 * the listener.
 */
package com.dortenia.mediacenter.dlna.dmt.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.CollectionUtils;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.dlna.dmt.AbstractTransferTask;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask extends AbstractTransferTask {

	public static final Log logger = LogFactory.getLog(DownloadTask.class);

	//最小分多段传输的文件大小，1M
	public static final int MIN_MUTIPLE_THREAD_FILESIZE = 1024 * 1024;
	
	//下载线程数
	public static final int THREAD_NUM = 1;
	
	/**
	 * Progress is written to the database once every this many onUpdate calls.
	 */
	public static final int SAVE_POINT_RATE = 30;
	
	/**
	 * The listener is notified once every this many onUpdate calls, counted on the same counter.
	 */
	public static final int UPDATE_RATE = 3;
	
	/**
	 * Full file size: the response's entity length plus the bytes already saved. It stays -1 or 0
	 * when unknown.
	 */
	private long contentLength = 0;

	//下载线程上报的长度，响应未给出长度时使用
	private long reportedLength = 0;
	
	/**
	 * Bytes saved so far across all parts; it starts from the sum of the progress rows.
	 */
	private long transferredBytes = 0;

	private long updateCounter = 0;

	private int threadCount;

	/**
	 * Number of parts that have reported to onCompleted; all parts are done when it equals
	 * threadCount.
	 */
	private int completedCount = 0;

	private DownloadThread[] threads;

	private List<TransferProgressItem> progressItems;

	public DownloadTask(TransferDao transferDao,
			TransferProgressDao progressDao) {
		super(transferDao, progressDao);
	}

	@Override
	public void execute() {
		logger.debug("Download, Source URL: " + transferItem.getSourceURL());
		HttpClient httpClient = HttpUtil.getDefaultHttpClient();
		HttpGet httpGet = null;
		boolean isFileExist = false;
		try {
			completedCount = 0;
			File saveFile;
			InputStream inputStream = null;
			httpGet = new HttpGet(transferItem.getSourceURL());
			// The DLNA transfer-mode header marks this request as a background transfer.
			httpGet.setHeader("transferMode.dlna.org", "Background");
			// RENEW starts again from byte zero, so it asks for the whole file.
			if (transferItem.getTransferStatus() == TransferStatus.RENEW) {
				transferItem.setTransferSize(0);
			}
			// With 1000 bytes saved, the header is bytes=1000-, which asks for the rest of the
			// file.
			if (transferItem.getTransferSize() > 0) {
				httpGet.setHeader("Range",
						"bytes=" + transferItem.getTransferSize() + "-");
			}
			HttpResponse response = httpClient.execute(httpGet);
			logger.debug("Request status: "
					+ response.getStatusLine().getStatusCode());
			boolean isChunked = false;
			if (HTTPStatus.isSuccessful(response.getStatusLine()
					.getStatusCode())) {
				// A server that ignores the Range header sends the whole file, which is saved again
				// from byte zero.
				if (transferItem.getTransferSize() > 0
						&& response.getStatusLine().getStatusCode() != HTTPStatus.PARTIAL_CONTENT) {
					transferItem.setTransferStatus(TransferStatus.RENEW);
					transferItem.setTransferSize(0);
				}
				HttpEntity resEntity = response.getEntity();
				inputStream = resEntity.getContent();
				contentLength = resEntity.getContentLength();
				// On a ranged response the entity length covers only the rest of the file, so the
				// saved bytes are added back to get the full size. An unknown length (-1) stays
				// unknown.
				if (contentLength >= 0) {
					contentLength = contentLength + transferItem.getTransferSize();
				}
				// A chunked response may carry no length; it is still allowed below as a single
				// part.
				Header[] headers = response.getHeaders("Transfer-Encoding");
				if (headers != null && headers.length > 0) {
					isChunked = "Chunked".equalsIgnoreCase(headers[0].getValue());
				}
				saveFile = new File(transferItem.getDestURL());
				Map<String, Object> updateValues = new HashMap<String, Object>();
				// Only a known positive length is stored as total_size.
				if (contentLength > 0) {
					updateValues.put("total_size", contentLength);
				}
				// Without a given MIME type the response's Content-Type is stored, where it has one.
				if (transferItem.getMimeType() == null && resEntity.getContentType() != null) {
					// set mime type
					updateValues.put("mime_type", resEntity.getContentType()
							.getValue());
				}
				updateValues.put("filename", saveFile.getName());
				if (StringUtils.isEmptyObj(transferItem.getTitle())) {
					updateValues.put("title", saveFile.getName());
				}
				// current_size records where this run starts, which is 0 after a RENEW.
				updateValues.put("current_size", transferItem.getTransferSize());
				updateValues.put("last_modified", System.currentTimeMillis());
				getTransferDao().update(transferItem.getId(), updateValues);
				transferItem.setFileSize(contentLength);

				if (!saveFile.getParentFile().exists()) {
					saveFile.getParentFile().mkdirs();
				}

				// isFileExist tells the listener's onStart whether a file was already present.
				if (!saveFile.exists()) {
					saveFile.createNewFile();
				} else {
					isFileExist = true;
				}
				logger.debug("Download init successed. ");

				// CONTINUE keeps saved progress. RENEW clears the saved size and the part rows, so
				// fresh rows are created below.
				if (transferItem.getTransferStatus() == TransferStatus.CONTINUE) {
					logger.debug("Download continue. ");
				} else if (transferItem.getTransferStatus() == TransferStatus.RENEW) {
					getTransferDao().updateTransferSize(transferItem.getId(), 0);
					getProgressDao().delete(transferItem.getId());
					logger.debug("Download again. ");
				} else {
					logger.debug("Download beginning. ");
					// If the listener refuses to start, reason 1009 is stored and the task ends,
					// so the service takes the next item.
					if (listener != null
							&& !listener.onStart(transferItem, isFileExist)) {
						Map<String, Object> errors = new HashMap<String, Object>();
						errors.put("status", TransferStatus.FAILED);
						errors.put("reason", 1009);
						getTransferDao().update(transferItem.getId(), errors);
						finishTask(transferItem, false);
						return;
					}
				}

				// A download from byte zero replaces what an existing file held.
				if (isFileExist && transferItem.getTransferSize() == 0) {
					new FileOutputStream(saveFile).close();
				}
				// The status becomes TRANSFERING both in memory and in the row.
				transferItem.setTransferStatus(TransferStatus.TRANSFERING);
				getTransferDao().updateStatus(transferItem.getId(),
						TransferStatus.TRANSFERING);

				// THREAD_NUM is 1, so threadCount is 1 on both branches. A zero or unknown length
				// without chunked encoding ends the task as FAILED through the catch below.
				if (contentLength > MIN_MUTIPLE_THREAD_FILESIZE && !isChunked) {
					threadCount = THREAD_NUM;
				} else {
					if (contentLength > 0 || isChunked) {
						threadCount = 1;
					} else {
						throw new RuntimeException("invalid content length.");
					}
				}
				// Saved part rows are reused when their count matches. A different count resets
				// the saved size and parts and creates new rows.
				progressItems = getProgressDao().query(transferItem.getId());
				if (CollectionUtils.isEmpty(progressItems)) {
					progressItems = saveInitTransferProgress(threadCount,
							contentLength);
				} else if (progressItems.size() != threadCount) {
					saveFile.createNewFile();
					getTransferDao().updateTransferSize(transferItem.getId(), 0);
					getProgressDao().delete(transferItem.getId());
					progressItems = saveInitTransferProgress(threadCount,
							contentLength);
				}
				// transferredBytes starts from the saved part sizes, so onUpdate keeps counting
				// from the resume point.
				transferredBytes = sumTransferredSize();
				threads = new DownloadThread[threadCount];
				// A single part runs inline on this thread and passes its result straight to
				// onCompleted. With more parts, each runs on its own thread and reports later.
				if (threadCount == 1) {
					TransferProgressItem progressItem = progressItems.get(0);
					DownloadThread downloadThread = new DownloadThread(this,
							transferItem, progressItem);
					threads[0] = downloadThread;
					boolean result = downloadThread.download(progressItem,
							inputStream, saveFile, isChunked);
					onCompleted(result);
				} else {
					for (int i = 0; i < threadCount; i++) {
						TransferProgressItem progressItem = progressItems
								.get(i);
						DownloadThread downloadThread = new DownloadThread(this,
								transferItem, progressItem);
						threads[i] = downloadThread;
						downloadThread.start();

					}
				}
			} else {
				// A non-success HTTP status marks the item FAILED and ends the task.
				transferItem.setTransferStatus(TransferStatus.FAILED);
				getTransferDao().updateStatus(transferItem.getId(),
						TransferStatus.FAILED);
				finishTask(transferItem, false);
			}

		} catch (Exception e) {
			// Any error during setup or during an inline download marks the item FAILED and ends
			// the task, so the service moves on.
			logger.error("Download Error: " + e.getMessage(), e);
			transferItem.setTransferStatus(TransferStatus.FAILED);
			getTransferDao().updateStatus(transferItem.getId(),
					TransferStatus.FAILED);
			finishTask(transferItem, false);
		} finally {
			// Aborting the request and shutting down the client's connection manager releases the
			// connection whether the download succeeded or not.
			if (httpGet != null) {
				httpGet.abort();
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public void stop() {
		// Asks each part to stop; before any part exists it does nothing.
		if (threads != null) {
			for (int i = 0; i < threads.length; i++) {
				threads[i].stopSelf();
			}
		}
	}

	public List<TransferProgressItem> saveInitTransferProgress(int threadCount,
			long fileSize) {
		// Splits the file into equal parts by integer division and gives the remainder to the last
		// part. For example, 10 bytes in 3 parts gives avg 3 and ranges 0-3, 3-6 and 6-10. Each
		// part starts with its current position at its start, and the rows are read back from the
		// DAO.
		long avg = fileSize / threadCount;
		for (int i = 0; i < threadCount; i++) {
			TransferProgressItem transferProgressItem = new TransferProgressItem();
			transferProgressItem.setTransferId(transferItem.getId());
			transferProgressItem.setStartPos(avg * i);
			transferProgressItem.setCurrentPos(avg * i);
			if (i == threadCount - 1) {
				transferProgressItem.setEndPos(fileSize);
			} else {
				transferProgressItem.setEndPos(avg * (i + 1));
			}
			getProgressDao().insert(transferProgressItem);
		}
		return getProgressDao().query(transferItem.getId());
	}

	/**
	 * Synchronized because parts may call it from their own threads.
	 */
	public synchronized void onUpdate(TransferProgressItem progressItem,
			int byteOffset, long contentLength) {
		transferredBytes += byteOffset;
		reportedLength = contentLength;
		updateCounter++;
		// When the counter reaches 30, progress is saved and the counter resets to 0; since 0 is
		// divisible by 3, the listener is also notified. Between saves it is notified at 3, 6, …
		// 27.
		if (updateCounter % SAVE_POINT_RATE == 0) {
			// save progress
			getTransferDao().updateTransferSize(transferItem.getId(),
					transferredBytes);
			getProgressDao().updateCurrentPos(progressItem.getId(),
					progressItem.getCurrentPos());
			updateCounter = 0;
		}
		transferItem.setTransferSize(transferredBytes);
		transferItem.setFileSize(getContentLength());
		if (listener != null && updateCounter % UPDATE_RATE == 0) {
			listener.onUpdate(transferItem);
		}
	}

	/**
	 * When the response gave no positive length, the length last reported by a part is used
	 * instead.
	 */
	public long getContentLength() {
		if (contentLength <= 0) {
			return reportedLength;
		} else {
			return contentLength;
		}
	}
	
	public synchronized void onCompleted(boolean result) {
		// A failed part stops all the others and marks the row FAILED at once.
		if (!result) {
			stop();
			getTransferDao().updateStatus(transferItem.getId(),
					TransferStatus.FAILED);
		}
		completedCount++;
		// Only the last part to report sets the final status, and SUCCESSED requires every part to
		// have succeeded.
		if (isAllPartsDone()) {
			transferItem.setTransferSize(transferredBytes);
			boolean isSuccessful = isAllThreadsSuccessful();
			transferItem
					.setTransferStatus(isSuccessful ? TransferStatus.SUCCESSED
							: TransferStatus.FAILED);
			getTransferDao().updateStatus(transferItem.getId(),
					transferItem.getTransferStatus());
			saveProgress();
			if (listener != null) {
				listener.onUpdate(transferItem);
			}
			finishTask(transferItem, isSuccessful);
			logger.debug("Download completed. result: " + isSuccessful);
		} else {
			logger.debug("Part of the download is complete. ");
		}
	}

	/**
	 * The service callback runs first, so the service clears its state before the listener's
	 * onStop.
	 */
	private void finishTask(TransferItem transferItem, boolean finished) {
		callback.onTaskCompleted(finished);
		if (listener != null) {
			listener.onStop(this.transferItem, finished);
		}
	}

	private boolean isAllPartsDone() {
		return completedCount == threadCount;
	}

	/**
	 * A part slot that was never set counts as a failure.
	 */
	private boolean isAllThreadsSuccessful() {
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == null || !threads[i].isSuccessful()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the final byte total and every part's current position.
	 */
	private void saveProgress() {
		getTransferDao().updateTransferSize(transferItem.getId(),
				transferredBytes);
		for (TransferProgressItem progressItem : progressItems) {
			getProgressDao().updateCurrentPos(progressItem.getId(),
					progressItem.getCurrentPos());
		}
	}

	private long sumTransferredSize() {
		long transferredSize = 0L;
		for (TransferProgressItem progressItem : progressItems) {
			transferredSize += progressItem.getTransferSize();
		}
		return transferredSize;
	}
}
