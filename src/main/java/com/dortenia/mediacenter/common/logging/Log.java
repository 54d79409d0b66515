/*
 * Sends debug, warning and error messages to the Android log under the one tag given at
 * construction, optionally with a throwable that is logged along with the error.
 */
package com.dortenia.mediacenter.common.logging;

/**
 * A named logger over android.util.Log.
 */
public class Log {
    private final String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        android.util.Log.d(tag, message);
    }

    public void warn(String message) {
        android.util.Log.w(tag, message);
    }

    public void error(String message) {
        android.util.Log.e(tag, message);
    }

    public void error(String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
