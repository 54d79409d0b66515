/*
 * Maps one MediaStore image row into a MediaEntity. convert copies id, path, MIME type, size and
 * modification date from the cursor's current row into this object and returns it. getMediaClass
 * reports the UPnP photo class, getAttributeList exposes only the size, and createEntity hands out
 * a fresh empty instance for the next row.
 */
package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

public class ImageEntity extends MediaEntity {
    public static final String MediaClass = "object.item.imageItem.photo";

    public ImageEntity() {

    }

    /**
     * A missing column makes getColumnIndexOrThrow throw IllegalArgumentException; no duration,
     * artist or album is read, so those are not set here.
     */
    @Override
    public MediaEntity convert(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)));
        setData(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
        setTitle(getFileName());
        setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE)));
        setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE)));
        setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)));
        return this;
    }

    @Override
    public String getMediaClass() {
        return MediaClass;
    }

    /**
     * Only size is added; if building that attribute throws, the exception is dropped and an empty
     * list is returned.
     */
    @Override
    public AttributeList getAttributeList() {
        AttributeList attributeList = new AttributeList();
        try {
            attributeList.add(new Attribute("size", getSize() + ""));
        } catch (Exception e) {
        }
        return attributeList;
    }

    @Override
    public MediaEntity createEntity() {
        return new ImageEntity();
    }
}
