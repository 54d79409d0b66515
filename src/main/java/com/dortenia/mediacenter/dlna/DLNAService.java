package com.dortenia.mediacenter.dlna;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.dlna.dmd.impl.DigitalMediaDownloaderImpl;
import com.dortenia.mediacenter.dlna.dmp.impl.DigitalMediaPlayerImpl;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;
import com.dortenia.mediacenter.dlna.dms.MediaServer;
import com.dortenia.mediacenter.dlna.dmt.impl.DigitalMediaTransferImpl;

import java.io.File;

/**
 * The media center: one DLNA context from the settings, the media server, the renderer, the
 * player, the transfer queue and the downloader over both, started with the service and stopped
 * with it.
 */
public class DLNAService extends Service {
	/** The address that every socket binds to; without it, the first non-loopback IPv4 address. */
	public static final String KEY_BIND_ADDRESS = "dlna_bind_address";
	/** The folder that uploads to the media server are saved in. */
	public static final String KEY_UPLOAD_PATH = "dlna_upload_path";

	private MediaServer mediaServer;
	private MediaRenderer mediaRenderer;
	private DigitalMediaPlayerImpl player;
	private DigitalMediaTransferImpl transfer;
	private DigitalMediaDownloaderImpl downloader;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		DLNAContext context = new DLNAContext(this);
		// Null where the setting is missing.
		context.setBindAddress(settings.getString(KEY_BIND_ADDRESS, null));
		// The default folder is "Upload" under the app's files directory.
		String uploadPath = settings.getString(KEY_UPLOAD_PATH, new File(getFilesDir(), "Upload").getPath());
		// The folder is made before the path is handed on. The result of mkdirs is not checked, so
		// a folder that cannot be made only shows up on the first save.
		new File(uploadPath).mkdirs();
		context.getLocalResourceConfiguration().setUploadSavePath(uploadPath);
		// A bad device description fails the whole service creation with IllegalStateException.
		try {
			mediaServer = new MediaServer(context);
			mediaRenderer = new MediaRenderer(context);
		} catch (InvalidDescriptionException e) {
			throw new IllegalStateException(e);
		}
		player = new DigitalMediaPlayerImpl(context);
		transfer = new DigitalMediaTransferImpl(context);
		downloader = new DigitalMediaDownloaderImpl();
		// The downloader gets its context, player and transfer queue before anything starts, and
		// it is not started or stopped here itself.
		downloader.attchContext(context);
		downloader.attchDigitalMediaPlayer(player);
		downloader.setDigitalMediaTransfer(transfer);
		// Started in the order server, renderer, player, transfer; onDestroy stops them in the
		// reverse order.
		mediaServer.start();
		mediaRenderer.start();
		player.start();
		transfer.start();
	}

	@Override
	public void onDestroy() {
		// Reverse of the start order in onCreate.
		transfer.stop();
		player.stop();
		mediaRenderer.stop();
		mediaServer.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind; the service is only started.
		return null;
	}

	public MediaServer getMediaServer() {
		return mediaServer;
	}

	public MediaRenderer getMediaRenderer() {
		return mediaRenderer;
	}

	public DigitalMediaPlayerImpl getDigitalMediaPlayer() {
		return player;
	}

	public DigitalMediaTransferImpl getDigitalMediaTransfer() {
		return transfer;
	}

	public DigitalMediaDownloaderImpl getDigitalMediaDownloader() {
		return downloader;
	}
}
