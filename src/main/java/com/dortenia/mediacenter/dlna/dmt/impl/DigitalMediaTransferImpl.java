/*
 * Runs a persistent queue of DLNA download and upload jobs on a single background worker thread.
 * Each public call records a job as a row through TransferDao and appends it to an in-memory
 * queue. When started, the worker reloads unfinished rows from the database. It then waits on the
 * queue monitor, takes the head item and runs a DownloadTask or UploadTask for it. Each task
 * reports back through onTaskCompleted, which clears the current item and wakes the worker for the
 * next one. The queue object is the lock and wait/notify monitor for currentItem, currentTask and
 * ready, while start, stop and the worker's lifetime check share the instance lock.
 */
package com.dortenia.mediacenter.dlna.dmt.impl;

import android.os.Process;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.CollectionUtils;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.util.LocalStorageProvider;
import com.dortenia.mediacenter.dlna.dmt.AbstractTransferTask;
import com.dortenia.mediacenter.dlna.dmt.DigitalMediaTransfer;
import com.dortenia.mediacenter.dlna.dmt.ITransferListener;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dmt.model.TransferType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serves both as the public transfer API and as the callback of each task it runs, so every task
 * reports its end straight back to this object; only one task runs at a time.
 */
public class DigitalMediaTransferImpl implements AbstractTransferTask.TaskCallback, DigitalMediaTransfer {
	public static final Log logger = LogFactory
			.getLog(DigitalMediaTransferImpl.class);
	public static final String DATABASE_NAME = "Transfers.db";

	/**
	 * When the worker starts it deletes rows last modified more than this many days ago; 2 days is
	 * 172,800,000 ms.
	 */
	public static final int MAX_ALIVE_DAY = 2;
	/**
	 * After the age trim, at most this many rows are kept.
	 */
	public static final int MAX_TRANSFERS = 100;

	/**
	 * Set by start and cleared by stop; the worker's inner loop runs only while it is true.
	 */
	private boolean running = false;

	/**
	 * Raised by each start call and consumed by the worker. If it is still false when the worker's
	 * inner loop ends, the worker exits and closes the database, so a start that comes during a
	 * stop makes the worker reload the queue instead of exiting.
	 */
	private boolean initPending;
	/**
	 * False while a task runs; true once the task ends or when no task was found. The worker takes
	 * a new item only while it is true, and it is written from both the worker and the task
	 * callbacks.
	 */
	private volatile boolean ready;
	private TransferThread transferThread;

	// 缓存传输队列
	private List<TransferItem> queue = Collections
			.synchronizedList(new ArrayList<TransferItem>());

	/**
	 * The item whose task is running, or null; callers read and clear it under the queue lock.
	 */
	private TransferItem currentItem;

	private AbstractTransferTask currentTask;

	private ITransferListener transferListener;

	private TransferDao transferDao;

	private TransferProgressDao transferProgressDao;

	private AndroidDaoImpl dao;

	private DLNAContext context;

	public DigitalMediaTransferImpl(DLNAContext context) {
		this.context = context;
	}

	/**
	 * Creates the database and both DAOs only while dao is null; the worker closes and nulls dao
	 * when it exits, so the next start builds them again.
	 */
	private void initDao() {
		if (dao == null) {
			dao = new AndroidDaoImpl(context.getContext(), DATABASE_NAME, false);
			transferDao = new TransferDao(dao);
			transferProgressDao = new TransferProgressDao(dao);
		}
	}

	/**
	 * Check if the Service is running.
	 * 
	 */
	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Start the Service.
	 * 
	 */
	@Override
	public synchronized boolean start() {
		// The DAOs must exist before the worker starts, because the worker's first steps trim and
		// reload rows.
		initDao();
		startThread();
		running = true;
		return false;
	}

	/**
	 * Stop the Service.
	 * 
	 */
	@Override
	public synchronized boolean stop() {
		// Clearing running before waking the worker makes its wait loop exit and its inner loop
		// break, so it takes no further item.
		running = false;
		if (currentTask != null) {
			currentTask.stop();
		}
		// notifyAll needs the queue monitor held, or it throws IllegalMonitorStateException.
		synchronized (queue) {
			queue.notifyAll();
		}
		return false;
	}

	/**
	 * Create a thread to execute the service, but it is allowed to run only one
	 * thread
	 * 
	 */
	private void startThread() {
		// Under the instance lock, a second start while the worker is alive only raises
		// initPending, so at most one worker thread exists.
		synchronized (this) {
			initPending = true;
			if (transferThread == null) {
				transferThread = new TransferThread();
				transferThread.start();
			}
		}
	}

	/**
	 * Delete old data, unused data will be removed from the database.
	 * 
	 */
	private void trimOldTransfers() {
		long timeNow = System.currentTimeMillis();
		// The long suffix keeps the product in milliseconds from overflowing int.
		long expireTime = timeNow - MAX_ALIVE_DAY * 24 * 60 * 60 * 1000L;
		// Rows whose last_modified is older than now minus the age limit are removed first.
		String where = "DELETE FROM transfer WHERE last_modified < " + expireTime;
		transferDao.delete(where);
		// Of the rows that remain, those past the first MAX_TRANSFERS in query order are deleted.
		// With 105 rows discardNum is 5, and the loop removes indices 100, 101, 102, 103 and 104
		// in turn, since size minus discardNum rises as discardNum falls.
		List<TransferItem> transferItems = transferDao.query();
		int discardNum = transferItems.size() - MAX_TRANSFERS;
		while (discardNum > 0) {
			TransferItem deleteItem = transferItems.get(transferItems.size()
					- discardNum);
			transferDao.delete(deleteItem.getId());
			discardNum--;
		}
	}

	/**
	 * Take the next item from the queue and execute its transfer task.
	 * 
	 */
	private void processNextTransfer() {
		logger.debug("Be ready to get a new transfer task. ");
		synchronized (queue) {
			// The queue head is taken only when no item is active, so items run one at a time in
			// FIFO order.
			if (currentItem == null && !queue.isEmpty()) {
				logger.debug("Fetch a new transfer task. ");
				currentItem = queue.remove(0);
				TransferStatus status = currentItem.getTransferStatus();
				// Only these statuses get a task. Any other item, for example one that
				// stopTransfer marked FAILED while it was queued, leaves the queue here without
				// running.
				if (status == TransferStatus.WAITING
						|| status == TransferStatus.TRANSFERING
						|| status == TransferStatus.CONTINUE
						|| status == TransferStatus.RENEW) {
					if (currentItem.getTransferType() == TransferType.DOWNLOAD) {
						currentTask = new DownloadTask(transferDao,
								transferProgressDao);
						currentTask.setTransferItem(currentItem);
					} else if (currentItem.getTransferType() == TransferType.UPLOAD) {
						currentTask = new UploadTask(transferDao,
								transferProgressDao);
						currentTask.setTransferItem(currentItem);
					}
				}
			} else {
				logger.debug("Transfer queue is null or "
						+ "currentItem is not null. Queue is empty? "
						+ queue.isEmpty());
			}
		}

		// The task runs outside the queue lock, so API calls such as stopTransfer can lock the
		// queue and stop it while it works.
		if (currentTask != null) {
			logger.debug("Execute the new transfer task. ");
			currentTask.setTaskCallback(this);
			currentTask.setTransferListener(transferListener);
			currentTask.execute();
		} else {
			logger.debug("No new transfer task, finished. ");
			// With no task, the taken item (if any) is released and ready is set, so the worker's
			// wait loop can move on to the next queued item.
			currentItem = null;
			ready = true;
		}
	}

	@Override
	public void onTaskCompleted(boolean success) {

		// A successful download's saved path goes to the media scanner before the state is
		// cleared.
		if (success && currentItem != null
				&& currentItem.getTransferType() == TransferType.DOWNLOAD) {
			LocalStorageProvider.scanMediaFile(context.getContext(),
					currentItem.getDestURL());
		}
		synchronized (queue) {

			logger.debug("TransferService, CurrentTask " + currentItem.getId()
					+ " completed. ");
			// Clearing the item and task, setting ready and notifying lets the waiting worker take
			// the next item.
			currentItem = null;
			currentTask = null;
			ready = true;
			queue.notifyAll();
		}
	}

	/**
	 * The single worker thread trims old rows, then reloads unfinished rows into the queue and
	 * runs queued items until stop. It repeats this cycle for as long as start keeps raising
	 * initPending.
	 */
	private class TransferThread extends Thread {
		public TransferThread() {
			super("Transfer Service");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			trimOldTransfers();
			while (true) {
				List<TransferItem> list;
				synchronized (DigitalMediaTransferImpl.this) {
					// Enforces the single-worker rule that startThread keeps.
					if (transferThread != this) {
						throw new IllegalStateException(
								"multiple TransferThreads in TransferService");
					}
					// On exit, transferThread is cleared under the same lock that startThread
					// checks, so a later start creates a fresh worker.
					if (!initPending) {
						transferThread = null;
						dao.close();
						dao = null;
						logger.debug("Transfer service finished. ");
						return;
					}
					initPending = false;
				}

				synchronized (queue) {
					// The reload replaces the queue contents instead of appending, so items
					// already held in memory are not doubled.
					list = transferDao.queryUnCompleteItem();
					queue.clear();
					queue.addAll(list);
				}
				ready = true;
				logger.debug("Init service completed. ");

				while (running) {
					synchronized (queue) {
						// The loop waits while a task is still active or nothing is queued. stop()
						// wakes it with running cleared, and it then runs no task.
						while (running && (!ready || queue.isEmpty())) {
							try {
								queue.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					if (!running) {
						break;
					}
					// ready is cleared before the next item is taken, so the wait loop blocks
					// again until that task completes.
					ready = false;
					processNextTransfer();
				}
			}
		}
	}

	/**
	 * Add an item to the transfer queue and wake up the transfer thread.
	 * 
	 * @param transferItem
	 *            item to transfer
	 */
	private void enqueue(TransferItem transferItem) {
		// notifyAll wakes the worker if it is waiting on an empty queue; callers that already hold
		// the queue lock simply re-enter it.
		synchronized (queue) {
			queue.add(transferItem);
			queue.notifyAll();
		}
	}

	/**
	 * The worker reloads the queue from the database under the queue lock, so the row and its
	 * queue entry come in together; else a reload between them queues the item twice.
	 */
	private boolean insertAndEnqueue(TransferItem transferItem, boolean evenIfNotSaved) {
		synchronized (queue) {
			boolean result = transferDao.insert(transferItem);
			// Downloads and URL-based uploads pass true, so they are queued even when the row
			// insert fails; file uploads pass false. The insert result is returned in either case.
			if (result || evenIfNotSaved) {
				enqueue(transferItem);
			}
			return result;
		}
	}

	/**
	 * Linear search of the in-memory queue for the first item with this id, returning null if
	 * there is none; callers hold the queue lock.
	 */
	private TransferItem findQueuedItem(int id) {
		TransferItem result = null;
		for (int i = 0; i < queue.size(); i++) {
			TransferItem transferItem = queue.get(i);
			if (transferItem.getId() == id) {
				result = transferItem;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean download(String sourceUrl, File destFile) {
		return download(sourceUrl, destFile, null);
	}

	@Override
	public boolean download(String sourceUrl, File destFile, String mimeType) {
		// -1 marks an unknown size, which the full overload leaves unset.
		return download(sourceUrl, destFile, mimeType, -1);
	}

	@Override
	public boolean download(String sourceUrl, File destFile, String mimeType,
			long fileSize) {
		return download(sourceUrl, destFile, null, null, mimeType, fileSize);
	}

	@Override
	public boolean download(String sourceUrl, File destFile, String sourceName,
			String destName, String mimeType, long fileSize) {
		// Title and file name both come from the destination file's name, and only a positive
		// fileSize is stored. Status WAITING makes processNextTransfer accept the item.
		TransferItem transferItem = new TransferItem();
		transferItem.setTitle(destFile.getName());
		if (fileSize > 0) {
			transferItem.setFileSize(fileSize);
		}
		transferItem.setFileName(destFile.getName());
		transferItem.setSourceURL(sourceUrl);
		transferItem.setDestURL(destFile.getPath());
		transferItem.setSourceName(sourceName);
		transferItem.setDestName(destName);
		transferItem.setMimeType(mimeType);
		transferItem.setTransferStatus(TransferStatus.WAITING);
		transferItem.setTransferType(TransferType.DOWNLOAD);
		return insertAndEnqueue(transferItem, true);
	}

	@Override
	public boolean upload(File sourceFile, String destUrl) {
		return upload(sourceFile, destUrl, null);
	}

	@Override
	public boolean upload(File sourceFile, String destUrl, String mimeType) {
		return upload(sourceFile, destUrl, null, null, mimeType);
	}

	@Override
	public boolean upload(File sourceFile, String destUrl, String sourceName,
			String destName, String mimeType) {
		return upload(sourceFile, destUrl, sourceName, destName, mimeType, null);
	}

	@Override
	public boolean upload(File sourceFile, String destUrl, String sourceName,
			String destName, String mimeType, String orgPn) {
		TransferItem transferItem = new TransferItem();
		transferItem.setTitle(sourceFile.getName());
		transferItem.setFileName(sourceFile.getName());
		// A local upload takes its size from the file itself.
		transferItem.setFileSize(sourceFile.length());
		transferItem.setSourceURL(sourceFile.getPath());
		transferItem.setDestURL(destUrl);
		transferItem.setSourceName(sourceName);
		transferItem.setDestName(destName);
		transferItem.setMimeType(mimeType);
		transferItem.setOrgPn(orgPn);
		transferItem.setTransferStatus(TransferStatus.WAITING);
		transferItem.setTransferType(TransferType.UPLOAD);
		return insertAndEnqueue(transferItem, false);
	}

	@Override
	public boolean upload(String name, String sourceUrl, String destUrl) {
		return upload(name, sourceUrl, destUrl, null);
	}

	@Override
	public boolean upload(String name, String sourceUrl, String destUrl,
			String mimeType) {
		return upload(name, sourceUrl, destUrl, null, null, mimeType);
	}

	@Override
	public boolean upload(String name, String sourceUrl, String destUrl,
			String sourceName, String destName, String mimeType) {
		return upload(name, sourceUrl, destUrl, sourceName, destName, mimeType,
				null);
	}

	@Override
	public boolean upload(String name, String sourceUrl, String destUrl,
			String sourceName, String destName, String mimeType, String orgPn) {
		// This URL-based upload sets no file name or size.
		TransferItem transferItem = new TransferItem();
		transferItem.setTitle(name);
		transferItem.setSourceURL(sourceUrl);
		transferItem.setDestURL(destUrl);
		transferItem.setSourceName(sourceName);
		transferItem.setDestName(destName);
		transferItem.setMimeType(mimeType);
		transferItem.setOrgPn(orgPn);
		transferItem.setTransferStatus(TransferStatus.WAITING);
		transferItem.setTransferType(TransferType.UPLOAD);
		return insertAndEnqueue(transferItem, true);
	}

	@Override
	public List<TransferItem> queryDownloadList() {
		// Reads straight from the database, so the result includes finished and failed rows as
		// well as queued ones.
		return transferDao.queryListByTransferType(TransferType.DOWNLOAD);
	}

	@Override
	public List<TransferItem> queryUploadList() {
		return transferDao.queryListByTransferType(TransferType.UPLOAD);
	}

	@Override
	public List<TransferItem> queryTransferList() {
		return transferDao.query();
	}

	@Override
	public boolean stopTransfer(int id) {
		// For the running item, the task is stopped and the item is marked FAILED in memory.
		// Otherwise, a queued or stored item that is not SUCCESSED is marked FAILED in memory and
		// in its row, and the listener is told. A queued item stays in the queue, but
		// processNextTransfer will drop it. Unknown ids change nothing, and the result is true in
		// every case.
		synchronized (queue) {
			if (currentItem != null && currentItem.getId() == id
					&& currentTask != null) {
				currentTask.stop();
				currentItem.setTransferStatus(TransferStatus.FAILED);
			} else {
				TransferItem transferItem = findQueuedItem(id);
				if (transferItem == null) {
					List<TransferItem> transferItems = transferDao
							.queryById(id);
					if (!CollectionUtils.isEmpty(transferItems)) {
						transferItem = transferItems.get(0);
					}
				}
				if (transferItem != null
						&& transferItem.getTransferStatus() != TransferStatus.SUCCESSED) {
					transferItem.setTransferStatus(TransferStatus.FAILED);
					transferDao.updateStatus(id, TransferStatus.FAILED);
					notifyListener(transferItem);
				}
			}
		}
		return true;
	}

	@Override
	public boolean deleteTransfer(int id) {
		// Stops the task if this id is running, deletes the row, and removes the first queued item
		// with this id.
		synchronized (queue) {
			if (currentItem != null && currentItem.getId() == id
					&& currentTask != null) {
				currentTask.stop();
			}
			transferDao.delete(id);
			Iterator<TransferItem> iterator = queue.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getId() == id) {
					iterator.remove();
					break;
				}
			}
		}
		return true;

	}

	@Override
	public boolean deleteAllTransfer() {
		synchronized (queue) {
			// Stops any running task whatever its id, then empties both the table and the queue.
			if (currentTask != null) {
				currentTask.stop();
			}
			transferDao.delete();
			queue.clear();
		}
		return true;
	}

	@Override
	public boolean deleteAllTransfer(TransferStatus status) {
		synchronized (queue) {
			// A running item is stopped only if it has the given status; every queued item with
			// that status is removed.
			if (currentItem != null
					&& currentItem.getTransferStatus() == status
					&& currentTask != null) {
				currentTask.stop();
			}
			transferDao.delete(status);
			Iterator<TransferItem> iterator = queue.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getTransferStatus() == status) {
					iterator.remove();
				}
			}
		}
		return true;
	}

	@Override
	public boolean continueTransfer(int id) {
		synchronized (queue) {
			// The running item is re-queued only if it is FAILED or PAUSED. It is then set to
			// CONTINUE, which DownloadTask treats as a resume from the saved size.
			if (currentItem != null && currentItem.getId() == id) {
				if (currentItem.getTransferStatus() == TransferStatus.FAILED
						|| currentItem.getTransferStatus() == TransferStatus.PAUSED) {
					enqueue(currentItem);
					currentItem.setTransferStatus(TransferStatus.CONTINUE);
					transferDao.updateStatus(id, TransferStatus.CONTINUE);
					logger.debug("Continue to transfer current item, id: " + id);
				}
			} else {
				TransferItem transferItem = findQueuedItem(id);
				boolean isEnqueue = false;
				// An item already in the queue is updated in place. One found only in the database
				// is loaded and queued, so no item is queued twice.
				if (transferItem == null) {
					List<TransferItem> transferItems = transferDao
							.queryById(id);
					if (!CollectionUtils.isEmpty(transferItems)) {
						transferItem = transferItems.get(0);
						isEnqueue = true;
					}
				}
				if (transferItem != null
						&& transferItem.getTransferStatus() != TransferStatus.SUCCESSED) {
					transferItem.setTransferStatus(TransferStatus.CONTINUE);
					transferDao.updateStatus(id, TransferStatus.CONTINUE);
					if (isEnqueue) {
						enqueue(transferItem);
					}
					notifyListener(transferItem);
					logger.debug("Continue to transfer item, id: " + id);
				}

			}
		}
		return true;
	}

	@Override
	public boolean retryTransfer(int id) {
		synchronized (queue) {
			// Same flow as continueTransfer but with RENEW, which makes DownloadTask drop saved
			// progress and start again from byte zero.
			if (currentItem != null && currentItem.getId() == id) {
				if (currentItem.getTransferStatus() == TransferStatus.FAILED
						|| currentItem.getTransferStatus() == TransferStatus.PAUSED) {
					enqueue(currentItem);
					currentItem.setTransferStatus(TransferStatus.RENEW);
					transferDao.updateStatus(id, TransferStatus.RENEW);
				}
			} else {
				TransferItem transferItem = findQueuedItem(id);
				boolean isEnqueue = false;
				if (transferItem == null) {
					List<TransferItem> transferItems = transferDao
							.queryById(id);
					if (!CollectionUtils.isEmpty(transferItems)) {
						transferItem = transferItems.get(0);
						isEnqueue = true;
					}
				}
				if (transferItem != null
						&& transferItem.getTransferStatus() != TransferStatus.SUCCESSED) {
					transferItem.setTransferStatus(TransferStatus.RENEW);
					transferDao.updateStatus(id, TransferStatus.RENEW);
					if (isEnqueue) {
						enqueue(transferItem);
					}
					notifyListener(transferItem);
				}

			}
		}
		return true;
	}

	private void notifyListener(TransferItem transferItem) {
		// With no listener set, updates are dropped.
		if (transferListener != null) {
			transferListener.onUpdate(transferItem);
		}
	}

	/**
	 * Set transfer listener
	 */
	@Override
	public void setTransferListener(ITransferListener transferListener) {
		this.transferListener = transferListener;
		// Also forwarded to the running task, so a listener set mid-transfer receives that task's
		// updates.
		if (currentTask != null) {
			currentTask.setTransferListener(transferListener);
		}
	}

	@Override
	public boolean restart() {
		throw new UnsupportedOperationException(
				"it does't support restart. ");
	}

}
