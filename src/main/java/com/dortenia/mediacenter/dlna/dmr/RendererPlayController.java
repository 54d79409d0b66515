/*
 * Serves the renderer's playback calls on the device itself: mute and volume act on the music
 * stream through AudioManager, and a transform is broadcast as an intent that carries the command
 * name and the item.
 */
package com.dortenia.mediacenter.dlna.dmr;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.plugins.renderplay.MediaRenderPlayerActivity;

/**
 * The renderer's player: music stream volume and mute through AudioManager; transforms go to the
 * render-play activity as its "Transform" command.
 */
public class RendererPlayController implements IPlayController {
	private final Context context;

	public RendererPlayController(Context context) {
		this.context = context;
	}

	private AudioManager getAudioManager() {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean isMute() {
		return getAudioManager().isStreamMute(AudioManager.STREAM_MUSIC);
	}

	public int getVolume() {
		return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The value is an absolute index in the stream's own range, not a percentage, and true is
	 * returned whatever the system did.
	 */
	public boolean adjustVolume(int volume) {
		SysUtils.setVolume(context, AudioManager.STREAM_MUSIC, volume);
		return true;
	}

	public boolean setMute(boolean mute) {
		// ADJUST_MUTE and ADJUST_UNMUTE exist from API level 23, and the flags of 0 show no volume
		// panel.
		getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
				mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
		return true;
	}

	public void execTransform(TransformItem item) {
		Intent intent = new Intent(MediaRenderPlayerActivity.ACTION_COMMAND_CONTROL);
		intent.putExtra("command", "Transform");
		intent.putExtra("transformitem", item);
		// If no receiver is registered for the action, the broadcast is simply not delivered.
		context.sendBroadcast(intent);
	}
}
