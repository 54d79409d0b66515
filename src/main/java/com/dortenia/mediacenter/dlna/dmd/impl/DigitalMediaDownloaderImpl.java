/*
 * Downloads a media item's resource into a local directory by building a target file from the
 * item's title and handing the copy to the injected DigitalMediaTransfer. The MediaItem path
 * checks the item and creates the directory if needed. It then appends an extension taken from the
 * MIME type when the title lacks a known one, and refuses any name that resolves outside the
 * directory. The String overload passes a URL and file straight to the transfer.
 * setDigitalMediaTransfer must be called before downloading, because every download that passes
 * validation calls that field.
 */
package com.dortenia.mediacenter.dlna.dmd.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.Assert;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.media.MimeTypeMap;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.MonitorFileUtil;
import com.dortenia.mediacenter.dlna.dmd.DigitalMediaDownloader;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmt.DigitalMediaTransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DigitalMediaDownloaderImpl extends DigitalMediaDownloader {
	
	private Log logger = LogFactory.getLog(getClass());

	private DigitalMediaTransfer transfer;
	
	public void setDigitalMediaTransfer(DigitalMediaTransfer transfer) {
		this.transfer = transfer;
	}
	
	public boolean download(MediaItem mediaItem, String destDirectory) {		
		return download(mediaItem, new File(destDirectory));
	}
	
	public boolean download(MediaItem mediaItem, File destDirectory) {
		if(mediaItem == null || mediaItem.getResourceURL() == null) {
			logger.error("the 'resourceURL' property of mediaItem can not be null. ");
			return false;
		}
		
		// A path that exists but is a regular file skips mkdirs here and is stopped by the
		// assertion below.
		if (!destDirectory.exists() && !destDirectory.mkdirs()) {
			logger.error("Create dir failed. " + destDirectory.getAbsolutePath());
			return false;
		}
		
		Assert.isTrue(destDirectory.isDirectory(), "destDirectory is not Directory");
		
		// The title comes from the item and may contain separators or "..", so the path is checked
		// before use.
		File newFile = new File(destDirectory.getAbsolutePath() + File.separator + getFileName(mediaItem));
		
		// Rejects names such as "../x" in "/data/dl", whose canonical path "/data/x" does not
		// start with "/data/dl/".
		if (!isWithinDirectory(destDirectory, newFile)) {
			logger.error("Invalid file name: " + mediaItem.getTitle());
			return false;
		}
		
		// The transfer gets the item's default MIME type and size along with the URL and target
		// file.
		return transfer.download(mediaItem.getResourceURL(), newFile, mediaItem.getDefaultMimeType(), mediaItem.getSize());
	}
	
	private boolean isWithinDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			// Without the trailing separator, a sibling such as "/data/dlx/a" would pass as inside
			// "/data/dl".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Unlike the MediaItem overloads, this neither creates directories nor checks the target path;
	 * only an empty or null URL is rejected.
	 */
	public boolean download(String fullPath, File file) {
		if(!StringUtils.hasLength(fullPath)) {
			logger.error("the resourceURL can not be null. ");
			return false;
		}
		
		return transfer.download(fullPath, file);
	}
	
	private String getFileName(MediaItem mediaItem) {
		
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		
		String suffix = null;
		
		String title = mediaItem.getTitle();
		
		// The MIME extension is added only when the title's suffix is not a known extension, e.g.
		// "song" becomes "song.mp3" if the map returns "mp3" for the item's type; if no extension
		// is found, the title is used unchanged.
		if (!mimeTypes.hasExtension(MonitorFileUtil.getSuffix(title))) {
			suffix = mimeTypes.getExtensionFromMimeType(mediaItem.getMimeType());
			if (suffix != null)
				title = title + "." + suffix;
		}
		
		return title;
		
	}
	
	/**
	 * Copies one URL to a file with a plain HTTP GET and reports progress through the given
	 * listener.
	 */
	private class DownloadTask implements Runnable {
		String url;
		File file;
		MonitorFileUtil.Listener listener;
		public DownloadTask(String url, File file, MonitorFileUtil.Listener listener) {
			this.file = file;
			this.url = url;
			this.listener = listener;
		}
		public void run() {
			HttpClient client = HttpUtil.getDefaultHttpClient();
			HttpGet get = null;
			
			boolean chunked = false;
			
			
			try {
				get = new HttpGet(url);
				final HttpResponse response = client.execute(get);
				// Only a 200 response is copied; any other status ends the run without writing or
				// notifying the listener.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					final HttpEntity entity = response.getEntity();
					final InputStream in = entity.getContent();
					// The length is negative when the server does not send one, e.g. for chunked
					// responses.
					long totalSize = entity.getContentLength();
					final Header[] headers = response.getHeaders("Transfer-Encoding");
					if (headers != null && headers.length > 0) {
						// Only the first Transfer-Encoding header is checked, and the match
						// ignores case.
						chunked = "Chunked".equalsIgnoreCase(headers[0].getValue());
					}
					
					MonitorFileUtil.copyWithChunk(in, totalSize, file, listener, chunked, false);
				}
			} catch (Exception e) {
				logger.error("Download Error: " + e.getMessage());
				if(listener != null) {
					// Any failure, including a failed connection or copy, reports a stop with 0L
					// and false to the listener, if one was given.
					listener.onStop(0L, false);
				}
			} finally {
				// Runs on success and failure alike, so the request is released and the connection
				// manager is shut down at the end of every run.
				if(get != null)
					get.abort();
				client.getConnectionManager().shutdown();
			}
		}

	}
	
}
