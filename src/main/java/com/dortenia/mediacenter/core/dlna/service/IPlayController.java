package com.dortenia.mediacenter.core.dlna.service;

import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;

/**
 * The player behind a renderer; volume on the player's 0..15 scale.
 */
public interface IPlayController {
    /**
     * Whether the player is currently muted.
     */
    boolean isMute();

    int getVolume();

    /**
     * Volume is on the player's 0..15 scale, not the renderer's.
     */
    boolean adjustVolume(int volume);

    boolean setMute(boolean mute);

    void execTransform(TransformItem item);
}
