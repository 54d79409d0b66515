/*
 * Keeps transfer items in SQLite through AndroidDaoImpl and creates the table when constructed.
 * insert maps item fields to columns and writes the new row id back into the item, and each query
 * reads the columns back into fresh TransferItems. Status and type are stored by enum name and
 * read with valueOf, so renaming a constant makes stored rows fail to load. Updates change only
 * the given columns of one row, found by _id.
 */
package com.dortenia.mediacenter.dlna.dmt.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dmt.model.TransferType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The table transfer: one row a download or upload. Lists come newest first. */
public class TransferDao {
	private static final String TABLE = "transfer";

	private final AndroidDaoImpl dao;

	public TransferDao(AndroidDaoImpl dao) {
		this.dao = dao;
		// IF NOT EXISTS makes repeated construction harmless, but an existing table keeps its old
		// columns; reason is never written or read here.
		dao.execSQL("CREATE TABLE IF NOT EXISTS transfer (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " filename TEXT, total_size INTEGER, current_size INTEGER, source_url TEXT, dest_url TEXT,"
				+ " source_name TEXT, dest_name TEXT, mime_type TEXT, org_pn TEXT, status TEXT, type TEXT,"
				+ " reason INTEGER, last_modified INTEGER)");
	}

	/** Stores the item and gives it its id. */
	public boolean insert(TransferItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("filename", item.getFileName());
		values.put("total_size", item.getFileSize());
		values.put("current_size", item.getTransferSize());
		values.put("source_url", item.getSourceURL());
		values.put("dest_url", item.getDestURL());
		values.put("source_name", item.getSourceName());
		values.put("dest_name", item.getDestName());
		values.put("mime_type", item.getMimeType());
		values.put("org_pn", item.getOrgPn());
		values.put("status", item.getTransferStatus().name());
		values.put("type", item.getTransferType().name());
		// Stamped only on insert; none of the update methods here change it.
		values.put("last_modified", System.currentTimeMillis());
		long id = dao.insert(TABLE, values);
		// The id is stored even when it is -1, the value the return check treats as failure.
		item.setId((int) id);
		return id != -1;
	}

	/** Runs a whole DELETE statement. */
	public void delete(String sql) {
		// Whatever statement the string holds is run as is.
		dao.execSQL(sql);
	}

	public void delete(int id) {
		dao.delete(TABLE, "_id = ?", String.valueOf(id));
	}

	public void delete() {
		// No where clause, so every row goes.
		dao.delete(TABLE, null);
	}

	public void delete(TransferStatus status) {
		// Only this table is touched; the matching transfer_progress rows stay until
		// TransferProgressDao.delete runs for each id.
		dao.delete(TABLE, "status = ?", status.name());
	}

	public List<TransferItem> query() {
		return query("SELECT * FROM transfer ORDER BY _id DESC");
	}

	/** What is still to be done, oldest first. */
	public List<TransferItem> queryUnCompleteItem() {
		// Four statuses count as unfinished; ascending _id returns them in insertion order, so the
		// oldest comes first.
		return query("SELECT * FROM transfer WHERE status IN (?, ?, ?, ?) ORDER BY _id", TransferStatus.WAITING.name(),
				TransferStatus.TRANSFERING.name(), TransferStatus.CONTINUE.name(), TransferStatus.RENEW.name());
	}

	public List<TransferItem> queryListByTransferType(TransferType type) {
		return query("SELECT * FROM transfer WHERE type = ? ORDER BY _id DESC", type.name());
	}

	public List<TransferItem> queryById(int id) {
		// _id is the primary key, so the list has zero or one item.
		return query("SELECT * FROM transfer WHERE _id = ?", String.valueOf(id));
	}

	public void updateStatus(int id, TransferStatus status) {
		ContentValues values = new ContentValues();
		values.put("status", status.name());
		update(id, values);
	}

	public void updateTransferSize(int id, long size) {
		ContentValues values = new ContentValues();
		values.put("current_size", size);
		update(id, values);
	}

	/** Columns and values; a status is stored by its name. */
	public void update(int id, Map<String, Object> columns) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> column : columns.entrySet()) {
			Object value = column.getValue();
			if (value instanceof Number) {
				values.put(column.getKey(), ((Number) value).longValue());
			} else {
				values.put(column.getKey(), value == null ? null : value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
			}
		}
		update(id, values);
	}

	private void update(int id, ContentValues values) {
		// An id with no row changes nothing, and no error is raised here.
		dao.update(TABLE, values, "_id = ?", String.valueOf(id));
	}

	private List<TransferItem> query(String sql, String... args) {
		List<TransferItem> items = new ArrayList<TransferItem>();
		// The args fill the ? placeholders in order.
		Cursor cursor = dao.query(sql, args);
		try {
			while (cursor.moveToNext()) {
				TransferItem item = new TransferItem();
				item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				item.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
				item.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("total_size")));
				item.setTransferSize(cursor.getLong(cursor.getColumnIndexOrThrow("current_size")));
				item.setSourceURL(cursor.getString(cursor.getColumnIndexOrThrow("source_url")));
				item.setDestURL(cursor.getString(cursor.getColumnIndexOrThrow("dest_url")));
				item.setSourceName(cursor.getString(cursor.getColumnIndexOrThrow("source_name")));
				item.setDestName(cursor.getString(cursor.getColumnIndexOrThrow("dest_name")));
				item.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
				item.setOrgPn(cursor.getString(cursor.getColumnIndexOrThrow("org_pn")));
				// A stored name that is null or unknown makes valueOf throw and ends the whole
				// query, but the finally block still closes the cursor.
				item.setTransferStatus(TransferStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))));
				item.setTransferType(TransferType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type"))));
				// reason and last_modified are not read into the item.
				items.add(item);
			}
		} finally {
			cursor.close();
		}
		return items;
	}
}
