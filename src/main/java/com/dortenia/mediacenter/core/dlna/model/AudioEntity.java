/*
 * Maps one MediaStore audio row into a MediaEntity and describes it for DLNA output. convert
 * copies id, path, MIME type, size, duration, modification date, artist, album and composer from
 * the cursor's current row into this object and returns it. getMediaClass reports the fixed UPnP
 * music-track class, and getAttributeList turns duration and size into string attributes. convert
 * fills the object it is called on, so createEntity hands out a fresh empty instance for each row.
 */
package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

public class AudioEntity extends MediaEntity {
    public static final String MediaClass = "object.item.audioItem.musicTrack";

    public AudioEntity() {

    }

    /**
     * Each column is found with getColumnIndexOrThrow, so a cursor whose projection lacks any of
     * these nine columns fails with IllegalArgumentException; the cursor must already be on a row.
     */
    @Override
    public MediaEntity convert(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        setData(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        // Title is not read from a column; it comes from getFileName and is set right after the
        // path.
        setTitle(getFileName());
        setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
        setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
        setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
        setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)));
        setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
        setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
        setComposer(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER)));
        return this;
    }

    @Override
    public String getMediaClass() {
        return MediaClass;
    }

    @Override
    public AttributeList getAttributeList() {
        AttributeList attributeList = new AttributeList();
        attributeList.add(new Attribute("duration", formatDuration(getDuration())));
        attributeList.add(new Attribute("size", getSize() + ""));
        return attributeList;
    }

    @Override
    public MediaEntity createEntity() {
        return new AudioEntity();
    }
}
