package com.dortenia.mediacenter.dlna.dmt.impl;

import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Writes one part of a download into the file at the part's position. Started as a thread it
 * fetches its own byte range and reports the end to the task.
 */
public class DownloadThread extends Thread {
	private final DownloadTask task;
	private final TransferItem transferItem;
	private final TransferProgressItem progressItem;
	/**
	 * Volatile so that stopSelf from another thread is seen by the copy loop.
	 */
	private volatile boolean stopped;
	private boolean successful;

	public DownloadThread(DownloadTask task, TransferItem transferItem, TransferProgressItem progressItem) {
		this.task = task;
		this.transferItem = transferItem;
		this.progressItem = progressItem;
	}

	/**
	 * Copies the stream from the part's current position up to its end, or to the stream's end
	 * where it is chunked. True when the part is complete.
	 */
	public boolean download(TransferProgressItem part, InputStream in, File file, boolean chunked) {
		byte[] buffer = new byte[HTTP.getChunkSize()];
		// "rw" creates the file where it is missing and never truncates it, so bytes written by
		// other parts stay.
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// Starting at the current position lets a part resume where it stopped.
			out.seek(part.getCurrentPos());
			int read = 0;
			// A part never reads past its end: with end 1000 and current 900, at most 100 bytes
			// are asked for. A chunked stream reads full buffers until -1.
			while (!stopped && (chunked || part.getCurrentPos() < part.getEndPos()) && (read = in.read(buffer, 0,
					(int) (chunked ? buffer.length : Math.min(buffer.length, part.getEndPos() - part.getCurrentPos())))) > 0) {
				out.write(buffer, 0, read);
				part.setCurrentPos(part.getCurrentPos() + read);
				task.onUpdate(part, read, chunked ? part.getCurrentPos() : part.getEndPos());
			}
			// A stopped copy is never successful. A chunked one needs the stream's end (-1);
			// otherwise the part's end must be reached.
			successful = !stopped && (chunked ? read == -1 : part.getCurrentPos() >= part.getEndPos());
		} catch (IOException e) {
			successful = false;
		}
		return successful;
	}

	@Override
	public void run() {
		HttpClient client = HttpUtil.getDefaultHttpClient();
		HttpGet get = new HttpGet(transferItem.getSourceURL());
		boolean result = false;
		try {
			// end_pos is exclusive, hence the -1: current 500 and end 1000 ask for
			// "bytes=500-999".
			get.setHeader("Range", "bytes=" + progressItem.getCurrentPos() + "-" + (progressItem.getEndPos() - 1));
			HttpResponse response = client.execute(get);
			// Only a ranged answer holds this part; a whole file would be written at its position.
			if (response.getStatusLine().getStatusCode() == HTTPStatus.PARTIAL_CONTENT) {
				result = download(progressItem, response.getEntity().getContent(), new File(transferItem.getDestURL()), false);
			}
		} catch (IOException e) {
			result = false;
		} finally {
			// Runs on success and on failure, so the connection and client are always released.
			get.abort();
			client.getConnectionManager().shutdown();
		}
		// Always reported, also after an error or an answer other than 206.
		task.onCompleted(result);
	}

	/**
	 * Only sets the flag; the loop ends after the read in progress returns.
	 */
	public void stopSelf() {
		stopped = true;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
