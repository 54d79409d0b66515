/*
 * Hears a transfer's start, told whether the file exists, each progress update, and its end.
 */
package com.dortenia.mediacenter.dlna.dmt;

import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;

public interface ITransferListener {
	/** @return false to refuse the transfer */
	boolean onStart(TransferItem item, boolean fileExists);

	void onUpdate(TransferItem item);

	void onStop(TransferItem item, boolean successful);
}
