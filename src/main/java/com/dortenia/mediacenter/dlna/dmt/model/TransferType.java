/*
 * The two directions a transfer item can take.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

public enum TransferType {
	DOWNLOAD, UPLOAD
}
