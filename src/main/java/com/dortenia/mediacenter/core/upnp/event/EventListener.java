package com.dortenia.mediacenter.core.upnp.event;

/**
 * A NOTIFY with several variables makes one call for each.
 */
public interface EventListener {
    /** One evented variable of a NOTIFY for the subscription sid. */
    void eventNotifyReceived(String sid, long seq, String name, String value);
}
