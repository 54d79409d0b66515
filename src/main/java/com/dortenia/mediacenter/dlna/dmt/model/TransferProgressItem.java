/*
 * A mutable bean for one byte range of a transfer, tied to its transfer by transferId. Its only
 * logic is the size already written, derived from two positions.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

/** One part of a transfer: the bytes from startPos to endPos, written up to currentPos. */
public class TransferProgressItem {
	private int id;
	private int transferId;
	private long startPos;
	private long currentPos;
	private long endPos;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTransferId() {
		return transferId;
	}

	public void setTransferId(int transferId) {
		this.transferId = transferId;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	public long getCurrentPos() {
		return currentPos;
	}

	public void setCurrentPos(long currentPos) {
		this.currentPos = currentPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public void setEndPos(long endPos) {
		this.endPos = endPos;
	}

	/**
	 * For example, startPos 1000 and currentPos 1500 give 500 bytes written so far.
	 */
	public long getTransferSize() {
		return currentPos - startPos;
	}
}
