/*
 * Plays the current URI in a VideoView and maps the base activity's command hooks onto it. A URI
 * arrives through onCallHandleURL from the starting intent or a new one, and onHandleURLCompletion
 * loads it. The prepared flag stays false until the view reports preparation, which then starts
 * playback. Play, seek, duration and position all check prepared, so commands that arrive earlier
 * either reload the URI or are ignored. Each command that acts also calls the matching doStart,
 * doPause, doStop or doSeek to report the new state.
 */
package com.dortenia.mediacenter.plugins.renderplay;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.dlna.dmr.SysUtils;

/**
 * The render-play activity over a full-screen VideoView, which plays audio as well as video.
 */
public class VideoPlayerActivity extends MediaRenderPlayerActivity
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private VideoView videoView;
	private boolean prepared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		setContentView(videoView);
		setFullScreen();
		onCallHandleURL(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this intent instead of the one that first started the
		// activity.
		setIntent(intent);
		onCallHandleURL(intent);
	}

	@Override
	protected void onDestroy() {
		videoView.stopPlayback();
		super.onDestroy();
	}

	@Override
	protected void onHandleURLCompletion(Uri uri) {
		play(uri);
	}

	private void play(Uri uri) {
		// Cleared before the new URI is set, so duration and position read 0 until onPrepared
		// runs.
		prepared = false;
		videoView.setVideoURI(uri);
		onCallURLChanged();
	}

	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		videoView.start();
		onCallMediaPrepared();
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		onCallMediaCompletion();
	}

	@Override
	protected boolean hasProgressUpdater() {
		return true;
	}

	@Override
	protected boolean onCommandHandleBefore(String command) {
		return true;
	}

	@Override
	protected void onCommandStop() {
		videoView.stopPlayback();
		prepared = false;
		doStop();
	}

	@Override
	protected void onCommandPlay() {
		if (prepared) {
			videoView.start();
			doStart();
		} else {
			// With nothing prepared, play reloads the current URI, and onPrepared starts it.
			play(getCurrentURI());
		}
	}

	@Override
	protected void onCommandPause() {
		videoView.pause();
		doPause();
	}

	@Override
	protected void onCommandSeek(int msec) {
		// A seek that comes before preparation is dropped.
		if (prepared) {
			videoView.seekTo(msec);
			doSeek();
		}
	}

	@Override
	protected void onCommandNewMedia() {
		play(getCurrentURI());
	}

	/** There is no item before the first: it starts again. */
	@Override
	protected void onCommandPrevious() {
		onCommandSeek(0);
	}

	/** There is no item after the last: it plays on. */
	@Override
	protected void onCommandNext() {
	}

	@Override
	protected void onCommandHandleAfter(String command) {
	}

	@Override
	protected void onCommandTransform(TransformItem item) {
		if ("Zoom".equals(item.getName())) {
			// The value is a percentage: 150 scales the view by 1.5 on both axes.
			videoView.setScaleX(Float.parseFloat(item.getValue()) / 100);
			videoView.setScaleY(Float.parseFloat(item.getValue()) / 100);
		} else if ("Volume".equals(item.getName())) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The percentage becomes a stream volume: 50 with a maximum of 15 gives (int) 7.5,
			// which is 7.
			SysUtils.setVolume(this, AudioManager.STREAM_MUSIC,
					(int) (Double.parseDouble(item.getValue()) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100));
		}
	}

	@Override
	protected boolean isMediaPlaying() {
		return videoView.isPlaying();
	}

	@Override
	protected int getMediaDuration() {
		// Until prepared, duration and position are 0 instead of being asked of the view.
		return prepared ? videoView.getDuration() : 0;
	}

	@Override
	protected int getMediaCurrentPosition() {
		return prepared ? videoView.getCurrentPosition() : 0;
	}
}
