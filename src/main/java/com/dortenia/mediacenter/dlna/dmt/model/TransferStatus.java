/*
 * States a transfer can be in; the upload task moves TRANSFERING to SUCCESSED or FAILED.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

public enum TransferStatus {
	WAITING, TRANSFERING, CONTINUE, RENEW, PAUSED, FAILED, SUCCESSED
}
