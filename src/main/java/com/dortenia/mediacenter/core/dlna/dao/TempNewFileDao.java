/*
 * Records items created for upload in the temp_new_file table, one row per item id, with the file
 * path, expected size and creation time in milliseconds.
 */
package com.dortenia.mediacenter.core.dlna.dao;

import android.content.ContentValues;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;

/** The items created for upload: their ids, files and expected sizes. */
public class TempNewFileDao {
    private final AndroidDaoImpl dao;

    public TempNewFileDao(AndroidDaoImpl dao) {
        this.dao = dao;
        // IF NOT EXISTS lets every instance run this against an existing database.
        dao.execSQL("CREATE TABLE IF NOT EXISTS temp_new_file (id TEXT PRIMARY KEY, path TEXT, size INTEGER, created INTEGER)");
    }

    public boolean insert(FileItemNode itemNode) {
        ContentValues values = new ContentValues();
        values.put("id", itemNode.getID());
        values.put("path", itemNode.getFile().getPath());
        values.put("size", itemNode.getStorageUsed());
        values.put("created", System.currentTimeMillis());
        // Deleting first makes a repeated id replace the old row instead of failing on the primary
        // key.
        dao.delete("temp_new_file", "id = ?", itemNode.getID());
        return dao.insert("temp_new_file", values) != -1;
    }
}
