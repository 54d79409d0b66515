/*
 * Keeps the byte-range parts of each transfer in transfer_progress, one row per part, linked to
 * the transfer by transfer_id. Parts are inserted with start, current and end positions, read back
 * in insertion order, advanced one at a time by part id, and removed together by transfer id.
 */
package com.dortenia.mediacenter.dlna.dmt.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;

import java.util.ArrayList;
import java.util.List;

/** The table transfer_progress: the parts of each transfer and how far each got. */
public class TransferProgressDao {
	private static final String TABLE = "transfer_progress";

	private final AndroidDaoImpl dao;

	public TransferProgressDao(AndroidDaoImpl dao) {
		this.dao = dao;
		dao.execSQL("CREATE TABLE IF NOT EXISTS transfer_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " transfer_id INTEGER, start_pos INTEGER, current_pos INTEGER, end_pos INTEGER)");
	}

	public void insert(TransferProgressItem item) {
		ContentValues values = new ContentValues();
		values.put("transfer_id", item.getTransferId());
		values.put("start_pos", item.getStartPos());
		values.put("current_pos", item.getCurrentPos());
		values.put("end_pos", item.getEndPos());
		// The returned row id is stored without a check, so a failed insert leaves the item with
		// id -1.
		item.setId((int) dao.insert(TABLE, values));
	}

	public List<TransferProgressItem> query(int transferId) {
		List<TransferProgressItem> items = new ArrayList<TransferProgressItem>();
		// Ascending _id returns the parts in the order they were created.
		Cursor cursor = dao.query("SELECT * FROM transfer_progress WHERE transfer_id = ? ORDER BY _id",
				String.valueOf(transferId));
		try {
			while (cursor.moveToNext()) {
				TransferProgressItem item = new TransferProgressItem();
				item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				// Taken from the argument; the transfer_id column itself is never read.
				item.setTransferId(transferId);
				item.setStartPos(cursor.getLong(cursor.getColumnIndexOrThrow("start_pos")));
				item.setCurrentPos(cursor.getLong(cursor.getColumnIndexOrThrow("current_pos")));
				item.setEndPos(cursor.getLong(cursor.getColumnIndexOrThrow("end_pos")));
				items.add(item);
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	public void delete(int transferId) {
		// Removes every part of one transfer in a single call.
		dao.delete(TABLE, "transfer_id = ?", String.valueOf(transferId));
	}

	/**
	 * Here id is the part's own _id, not the transfer's; only current_pos changes.
	 */
	public void updateCurrentPos(int id, long currentPos) {
		ContentValues values = new ContentValues();
		values.put("current_pos", currentPos);
		dao.update(TABLE, values, "_id = ?", String.valueOf(id));
	}
}
