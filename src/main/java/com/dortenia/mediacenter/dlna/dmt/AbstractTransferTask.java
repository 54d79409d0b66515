/*
 * Base for one queued transfer. It keeps the two DAOs given at construction, and through setters
 * the item, listener and callback, which subclasses read as protected fields. Subclasses supply
 * execute to run the transfer and stop to end it.
 */
package com.dortenia.mediacenter.dlna.dmt;

import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;

/** One transfer of the queue; it tells the callback when it ends. */
public abstract class AbstractTransferTask {
	/**
	 * The single method takes whether the transfer succeeded.
	 */
	public interface TaskCallback {
		void onTaskCompleted(boolean success);
	}

	private final TransferDao transferDao;
	private final TransferProgressDao progressDao;
	/**
	 * Each of the three setters only stores its argument, with no null check, so a field stays
	 * null until its setter is called.
	 */
	protected TransferItem transferItem;
	protected ITransferListener listener;
	protected TaskCallback callback;

	public AbstractTransferTask(TransferDao transferDao, TransferProgressDao progressDao) {
		this.transferDao = transferDao;
		this.progressDao = progressDao;
	}

	public TransferDao getTransferDao() {
		return transferDao;
	}

	public TransferProgressDao getProgressDao() {
		return progressDao;
	}

	public void setTransferItem(TransferItem transferItem) {
		this.transferItem = transferItem;
	}

	public void setTransferListener(ITransferListener listener) {
		this.listener = listener;
	}

	public void setTaskCallback(TaskCallback callback) {
		this.callback = callback;
	}

	public abstract void execute();

	public abstract void stop();
}
