/*
 * Builds the server device and answers HTTP on the ContentDirectory content path itself, passing
 * every other path to the base Device. There the id query parameter selects a node from the
 * ContentDirectory made in the constructor, and only file items are served. A POST overwrites the
 * item's file with the request body; any other method streams the file, either whole with 200 or
 * one byte range with 206 and a Content-Range header.
 */
package com.dortenia.mediacenter.dlna.dms;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.dlna.service.mediareceiver.MediaReceiverRegistrar;
import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media server device: ContentDirectory and MediaReceiverRegistrar, and one URL per item
 * whose POST stores the item's file and whose GET streams it.
 */
public class MediaServer extends Device {
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String MEDIA_RECEIVER_REGISTRAR = "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1";

	/**
	 * Only a single range with an explicit start matches; a suffix such as bytes=-500 or a comma
	 * list fails and the whole file is sent.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final ContentDirectory contentDirectory;

	public MediaServer(DLNAContext context) throws InvalidDescriptionException {
		setInterfaceAddress(context.getBindAddress());
		loadDescription(DEVICE_TYPE, "Media Center Server", "DMS-1.50", CONTENT_DIRECTORY, "ContentDirectory",
				MEDIA_RECEIVER_REGISTRAR, "MediaReceiverRegistrar");
		contentDirectory = new ContentDirectory(context);
		getService(CONTENT_DIRECTORY).setServiceControl(contentDirectory);
		getService(MEDIA_RECEIVER_REGISTRAR).setServiceControl(new MediaReceiverRegistrar());
	}

	@Override
	public HTTPResponse httpRequestRecieved(HTTPRequest request) {
		// Description and control requests go to Device.
		if (!ContentDirectory.CONTENT_PATH.equals(request.getPath())) {
			return super.httpRequestRecieved(request);
		}
		ContentNode node = contentDirectory.findContentNodeByID(
				HttpUtil.getParameterList(request.getURI()).getValue("id"));
		// An unknown or missing id, or a container, gets 404.
		if (!(node instanceof FileItemNode)) {
			return new HTTPResponse(HTTPStatus.NOT_FOUND);
		}
		FileItemNode itemNode = (FileItemNode) node;
		File file = itemNode.getFile();
		try {
			if ("POST".equals(request.getMethod())) {
				// POST neither checks isFile nor reads a Range, so the file is created or
				// truncated; try-with-resources closes it even when the copy throws.
				try (OutputStream out = new FileOutputStream(file)) {
					HTTP.copy(request.getContentInputStream(), out, request.getContentLength());
				}
				return new HTTPResponse(HTTPStatus.OK);
			}
			if (!file.isFile()) {
				return new HTTPResponse(HTTPStatus.NOT_FOUND);
			}
			HTTPResponse response = new HTTPResponse(HTTPStatus.OK);
			String protocolInfo = itemNode.getProtocolInfo();
			// The type is the content-format part of the item's protocolInfo, or
			// application/octet-stream when there is none.
			response.setHeader("Content-Type", protocolInfo == null ? "application/octet-stream"
					: new ProtocolInfo(protocolInfo).getContentFormat());
			// DLNA.ORG_OP=01 offers byte ranges: "bytes=first-" or "bytes=first-last"
			long first = 0;
			// For an empty file last is -1, so no range matches and the length works out to 0.
			long last = file.length() - 1;
			// A missing header, null or empty, fails the match and the whole file is sent.
			Matcher range = RANGE.matcher(String.valueOf(request.getHeaderValue("Range")));
			// A start past the end is ignored rather than refused. For a 1000-byte file, last is
			// 999: bytes=1000- sends all with 200; bytes=200- sends 200-999; bytes=200-5000 clamps
			// to 999.
			if (range.matches() && Long.parseLong(range.group(1)) <= last) {
				first = Long.parseLong(range.group(1));
				last = range.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(range.group(2)));
				response.setStatusCode(HTTPStatus.PARTIAL_CONTENT);
				response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + file.length());
			}
			FileInputStream in = new FileInputStream(file);
			// Positioning the channel makes the stream begin at first; the stream is handed over
			// and not closed here.
			in.getChannel().position(first);
			// For bytes=200-999 this is 800.
			response.setContentLength(last - first + 1);
			response.setContentInputStream(in);
			return response;
		} catch (IOException e) {
			// Failed POST writes and failed opens both become 500.
			return new HTTPResponse(HTTPStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
