package com.dortenia.mediacenter.dlna.dmt.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.dlna.dmt.AbstractTransferTask;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * POSTs the source, a local file or a URL that it fetches, to the destination URL, and reports
 * progress and the end as DownloadTask does.
 */
public class UploadTask extends AbstractTransferTask {
	private static final Log logger = LogFactory.getLog(UploadTask.class);

	/**
	 * volatile, so a stop() called on another thread is seen by execute and by the wrapped reads.
	 */
	private volatile boolean stopped;

	public UploadTask(TransferDao transferDao, TransferProgressDao progressDao) {
		super(transferDao, progressDao);
	}

	@Override
	public void execute() {
		boolean successful = false;
		HttpClient client = HttpUtil.getDefaultHttpClient();
		HttpGet get = null;
		InputStream source = null;
		try {
			long length;
			String sourceURL = transferItem.getSourceURL();
			if (sourceURL.startsWith("http://")) {
				get = new HttpGet(sourceURL);
				HttpResponse response = client.execute(get);
				if (!HTTPStatus.isSuccessful(response.getStatusLine().getStatusCode())) {
					throw new IOException("source answered " + response.getStatusLine());
				}
				HttpEntity entity = response.getEntity();
				source = entity.getContent();
				// getContentLength is negative when the source sends no length, so length can be
				// -1 here.
				length = entity.getContentLength();
			} else {
				File file = new File(sourceURL);
				source = new FileInputStream(file);
				length = file.length();
			}
			// A listener that returns false aborts through the catch below, so the item ends
			// FAILED.
			if (listener != null && !listener.onStart(transferItem, false)) {
				throw new IOException("refused by the listener");
			}
			transferItem.setFileSize(length);
			// total_size is stored only for a known, non-empty size; -1 or 0 leaves the stored
			// value as it was.
			if (length > 0) {
				getTransferDao().update(transferItem.getId(), Collections.<String, Object>singletonMap("total_size", length));
			}
			transferItem.setTransferStatus(TransferStatus.TRANSFERING);
			getTransferDao().updateStatus(transferItem.getId(), TransferStatus.TRANSFERING);

			HTTPRequest request = new HTTPRequest();
			request.setMethod("POST");
			request.setHeader("Content-Type", transferItem.getMimeType() == null ? "application/octet-stream"
					: transferItem.getMimeType());
			request.setContentLength(length);
			// Each read that returns bytes adds them to transferSize and notifies the listener;
			// once stopped is set, the next read throws instead.
			request.setContentInputStream(new FilterInputStream(source) {
				@Override
				public int read(byte[] buffer, int offset, int count) throws IOException {
					if (stopped) {
						throw new IOException("stopped");
					}
					int read = super.read(buffer, offset, count);
					if (read > 0) {
						transferItem.setTransferSize(transferItem.getTransferSize() + read);
						if (listener != null) {
							listener.onUpdate(transferItem);
						}
					}
					return read;
				}
			});
			// Reset just before posting, so the count covers only the bytes of this attempt.
			transferItem.setTransferSize(0);
			// stopped is read before post is called, so a stop that comes earlier skips the
			// request; success also needs a successful status from the destination.
			successful = !stopped && HTTPStatus.isSuccessful(request.post(transferItem.getDestURL()).getStatusCode());
		} catch (IOException e) {
			logger.error("Upload Error: " + e.getMessage());
		} finally {
			// Aborting releases the source connection even when its body was not read to the end.
			if (get != null) {
				get.abort();
			}
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
			}
			client.getConnectionManager().shutdown();
		}
		// Reached after the finally block on both outcomes, so the DAO gets the final status and
		// the byte count the wrapper reached.
		transferItem.setTransferStatus(successful ? TransferStatus.SUCCESSED : TransferStatus.FAILED);
		getTransferDao().updateStatus(transferItem.getId(), transferItem.getTransferStatus());
		getTransferDao().updateTransferSize(transferItem.getId(), transferItem.getTransferSize());
		callback.onTaskCompleted(successful);
		if (listener != null) {
			listener.onStop(transferItem, successful);
		}
	}

	@Override
	public void stop() {
		stopped = true;
	}
}
