/*
 * A process-wide singleton that holds a copy of one play list and its start index. Each method is
 * synchronized on the instance, so a reader never sees the list of one call paired with the index
 * of another.
 */
package com.dortenia.mediacenter.plugins.renderplay;

import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/** Hands a play list to the next player that starts without one in its intent. */
public class MediaPlayListTempCache {
	private static final MediaPlayListTempCache instance = new MediaPlayListTempCache();

	private final List<MediaItem> playList = new ArrayList<MediaItem>();
	private int playIndex;

	public static MediaPlayListTempCache getInstance() {
		return instance;
	}

	public synchronized void setPlayList(List<MediaItem> playList, int playIndex) {
		this.playList.clear();
		// The entries are copied in, so later changes to the caller's list do not reach the cache.
		this.playList.addAll(playList);
		this.playIndex = playIndex;
	}

	public synchronized boolean hasPlayList() {
		return !playList.isEmpty();
	}

	public synchronized List<MediaItem> getPlayList() {
		// A copy is returned, so callers cannot change the cached list.
		return new ArrayList<MediaItem>(playList);
	}

	public synchronized int getPlayIndex() {
		return playIndex;
	}

	public synchronized void reset() {
		playList.clear();
		playIndex = 0;
	}
}
