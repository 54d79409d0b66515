/*
 * Checks that the media entity classes turn one media store cursor row into a DLNA entity. The id
 * becomes a string, the title comes from the file name at the end of _data, and the media class
 * depends on the kind of media. The attributes hold the formatted duration and the size. Each test
 * builds a single-row MatrixCursor positioned on that row.
 */
package com.dortenia.mediacenter.core.dlna.model;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.dortenia.mediacenter.core.xml.AttributeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaEntityTest {
    /**
     * A new MatrixCursor stands before its first row, so without moveToFirst no row would be
     * current.
     */
    private static MatrixCursor cursor(String[] columns, Object[] row) {
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void audioRowBecomesMusicTrack() {
        MatrixCursor cursor = cursor(new String[]{"_id", "_data", "mime_type", "_size", "duration", "date_modified",
                "artist", "album", "composer"}, new Object[]{7, "/music/a/song.mp3", "audio/mpeg", 4096L, 3723004,
                1700000000L, "Artist", "Album", "Composer"});
        MediaEntity entity = new AudioEntity().createEntity().convert(cursor);
        assertEquals("7", entity.getId());
        assertEquals("song.mp3", entity.getTitle());
        assertEquals("audio/mpeg", entity.getMimeType());
        assertEquals(1700000000L, entity.getDateModified());
        assertEquals("Artist", entity.getArtist());
        assertEquals("Album", entity.getAlbum());
        assertEquals("Composer", entity.getComposer());
        assertEquals("object.item.audioItem.musicTrack", entity.getMediaClass());
        AttributeList attributes = entity.getAttributeList();
        assertEquals("duration", attributes.get(0).getName());
        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms, written as H:MM:SS.mmm.
        assertEquals("1:02:03.004", attributes.get(0).getValue());
        assertEquals("4096", attributes.get(1).getValue());
    }

    @Test
    public void videoAndImageRows() {
        MediaEntity video = new VideoEntity().convert(cursor(new String[]{"_id", "_data", "mime_type", "_size",
                "duration", "date_modified", "artist", "album"}, new Object[]{1, "/v/clip.mp4", "video/mp4", 10L,
                59999, 5L, "A", "B"}));
        assertEquals("clip.mp4", video.getTitle());
        assertEquals("object.item.videoItem.movie", video.getMediaClass());
        // 59999 ms gives 0:00:59.999, so hours get no leading zero while minutes and seconds get
        // two digits.
        assertEquals("0:00:59.999", video.getAttributeList().get(0).getValue());

        MediaEntity image = new ImageEntity().convert(cursor(new String[]{"_id", "_data", "mime_type", "_size",
                "date_modified"}, new Object[]{2, "/p/pic.jpg", "image/jpeg", 33L, 6L}));
        assertEquals("pic.jpg", image.getTitle());
        assertEquals("object.item.imageItem.photo", image.getMediaClass());
        // The image row has no duration column, so the size is the only attribute.
        assertEquals(1, image.getAttributeList().size());
        assertEquals("33", image.getAttributeList().get(0).getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingColumnThrows() {
        // A cursor missing the other columns must throw IllegalArgumentException rather than
        // produce a partial entity.
        new AudioEntity().convert(cursor(new String[]{"_id", "_data"}, new Object[]{1, "/a.mp3"}));
    }
}
