package com.dortenia.mediacenter.core.dlna;

/**
 * scheduleActionRequest calls this on a DLNA executor thread, not on the caller's thread.
 */
public interface AsyncTaskCallback<T> {
    /**
     * @param status 200, the UPnP error code, or -1 where the device is unknown
     */
    void onCompleted(T response, int status);
}
