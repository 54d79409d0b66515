package com.dortenia.mediacenter.core.util;

/** A worker thread: a subclass overrides run() and calls start(). */
public class ThreadCore extends Thread {
}
