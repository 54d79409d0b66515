/*
 * Sets one stream's volume index through AudioManager with no flags, so no volume panel or sound
 * goes with the change.
 */
package com.dortenia.mediacenter.dlna.dmr;

import android.content.Context;
import android.media.AudioManager;

public class SysUtils {
	public static void setVolume(Context context, int streamType, int volume) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(streamType, volume, 0);
	}
}
