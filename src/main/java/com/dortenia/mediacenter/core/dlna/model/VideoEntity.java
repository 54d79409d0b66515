/*
 * Maps one MediaStore video row into a MediaEntity and describes it for DLNA output. convert
 * copies id, path, MIME type, size, duration, modification date, artist and album from the
 * cursor's current row into this object and returns it; unlike the audio mapping, it reads no
 * composer. getMediaClass reports the UPnP movie class, getAttributeList exposes formatted
 * duration and size, and createEntity returns a fresh empty instance for the next row.
 */
package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

public class VideoEntity extends MediaEntity {
    public static final String MediaClass = "object.item.videoItem.movie";

    public VideoEntity() {

    }

    /**
     * If any of these eight columns is missing from the cursor's projection, getColumnIndexOrThrow
     * throws IllegalArgumentException. The title comes from getFileName, not from a column.
     */
    @Override
    public MediaEntity convert(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
        setData(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
        setTitle(getFileName());
        setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
        setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
        setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
        setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)));
        setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)));
        setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)));
        return this;
    }

    @Override
    public String getMediaClass() {
        return MediaClass;
    }

    /**
     * Duration is passed through formatDuration before being added, and size is written as its
     * plain decimal string.
     */
    @Override
    public AttributeList getAttributeList() {
        AttributeList attributeList = new AttributeList();
        attributeList.add(new Attribute("duration", formatDuration(getDuration())));
        attributeList.add(new Attribute("size", getSize() + ""));
        return attributeList;
    }

    @Override
    public MediaEntity createEntity() {
        return new VideoEntity();
    }
}
