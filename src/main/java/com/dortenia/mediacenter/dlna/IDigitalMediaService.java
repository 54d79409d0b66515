/*
 * Lifecycle of a media service: start, stop, restart and a running check, each returning a
 * boolean.
 */
package com.dortenia.mediacenter.dlna;

public interface IDigitalMediaService {
	boolean isRunning();

	boolean start();

	boolean stop();

	boolean restart();
}
