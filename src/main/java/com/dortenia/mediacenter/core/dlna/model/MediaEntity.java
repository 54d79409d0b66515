/*
 * Holds the fields shared by media-store entries (path, title, mime type, size, duration, date and
 * tags), while subclasses implement conversion from a cursor, their media class and their
 * attribute list. getFileName and formatDuration derive display values from these fields.
 */
package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;

import com.dortenia.mediacenter.core.util.TimeUtils;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;

/**
 * One media file as the media store describes it; the subclasses read their own cursor columns.
 */
public abstract class MediaEntity {
    private String id;
    private String data;
    private String title;
    private String mimeType;
    private long size;
    private int duration;
    private long dateModified;
    private String artist;
    private String album;
    private String composer;

    public abstract MediaEntity convert(Cursor cursor);

    public abstract String getMediaClass();

    public abstract AttributeList getAttributeList();

    public abstract MediaEntity createEntity();

    public String getFileName() {
        // "/sdcard/Music/a.mp3" gives "a.mp3", and a null path gives null.
        return data == null ? null : new File(data).getName();
    }

    /**
     * @return the duration as H:MM:SS.mmm
     */
    public static String formatDuration(long millis) {
        // The milliseconds part is the remainder padded to three digits, so 3723045 ends in
        // ".045"; the whole value is cast to int for the rest.
        return TimeUtils.convertToRealTime((int) millis) + String.format(".%03d", millis % 1000);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }
}
