/*
 * Drives the video player activity under Robolectric, feeding it playlists as a "mediaList" extra,
 * through a saved play mode, through the shared temp playlist cache, or as an m3u file. Helpers
 * stand in for the VideoView's prepare and completion callbacks through its shadow and send
 * renderer commands either as broadcasts or through the renderer controller. Every player state
 * broadcast is gathered in order and flattened to "command mediastate CurrentDuration realtime",
 * so the last entry is the newest report. The main looper is idled after each action so the
 * activity's queued work runs before the assertions.
 */
package com.dortenia.mediacenter.plugins.renderplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.Transform;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformValue;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmr.RendererPlayController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With no URLs this yields an empty list, which the first test uses to check that the player
     * finishes at once.
     */
    private static Intent play(boolean renderPlay, String... urls) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (String url : urls) {
            MediaItem item = new MediaItem();
            item.setResourceURL(url);
            items.add(item);
        }
        return new Intent().putExtra("mediaList", items).putExtra("isRenderPlay", renderPlay);
    }

    /**
     * Idling after setup lets the queued start of the first item, and its state broadcast, run
     * before the caller inspects anything.
     */
    private static VideoPlayerActivity start(Intent intent) {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * The other view helpers rely on the VideoView being the first child of the content view.
     */
    private static VideoView view(VideoPlayerActivity activity) {
        return (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ShadowVideoView video(VideoPlayerActivity activity) {
        return shadowOf(view(activity));
    }

    /**
     * The duration is set before onPrepared fires, so the duration the player reports is this
     * value; null is passed as the MediaPlayer.
     */
    private static void prepare(VideoPlayerActivity activity, int duration) {
        video(activity).setDuration(duration);
        video(activity).getOnPreparedListener().onPrepared(null);
    }

    private static void complete(VideoPlayerActivity activity) {
        video(activity).getOnCompletionListener().onCompletion(null);
    }

    /**
     * Missing extras show up as the text "null", and the list spans every broadcast sent so far in
     * the test.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dortenia.mediacenter.player.STATE".equals(intent.getAction())) {
                states.add(intent.getStringExtra("command") + " " + intent.getStringExtra("mediastate") + " "
                        + intent.getStringExtra("CurrentDuration") + " " + intent.getStringExtra("realtime"));
            }
        }
        return states;
    }

    /**
     * Extras must come as key, value pairs; both are sent as strings.
     */
    private void command(String command, String... extras) {
        Intent intent = new Intent(MediaRenderPlayerActivity.ACTION_COMMAND_CONTROL).putExtra("command", command);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The transform carries a single value node and goes through the renderer controller rather
     * than being broadcast directly.
     */
    private void transform(String name, String value) {
        Transform transform = new Transform(name);
        transform.addNode(new TransformValue(value));
        new RendererPlayController(app).execTransform(new TransformItem(transform));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsAListInOrderAndFinishesAfterTheLast() {
        VideoPlayerActivity activity = start(play(true, "http://h/a.mp4", "http://h/b.mp4"));
        assertEquals("http://h/a.mp4", video(activity).getVideoURIString());
        // Before preparation the player reports a transition with realtime 00:00:00.
        assertTrue(states().contains("Seek TRANSITIONING null 00:00:00"));
        prepare(activity, 65000);
        assertTrue(video(activity).getCurrentVideoState() == ShadowVideoView.START);
        // 65000 ms is reported as 0:01:05, with the hour field unpadded.
        assertEquals("Play PLAYING 0:01:05 null", states().get(states().size() - 1));
        complete(activity);
        assertEquals("http://h/b.mp4", video(activity).getVideoURIString());
        assertEquals(1, activity.getMediaPlayIndex());
        // No play mode is saved in this test, so completing the last item finishes the activity.
        complete(activity);
        assertTrue(activity.isFinishing());

        assertTrue(start(play(true)).isFinishing());
    }

    @Test
    public void savedRepeatAllModeWrapsAndM3uListsPlay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("MediaPlayMode", PlayMode.RepeatAll.getId()).commit();
        // The saved RepeatAll mode is read at start, and "mediaSelect" 1 starts on the second
        // item, so its completion wraps to index 0 instead of finishing.
        VideoPlayerActivity activity = start(play(false, "http://h/a.mp4", "http://h/b.mp4").putExtra("mediaSelect", 1));
        assertEquals("http://h/b.mp4", video(activity).getVideoURIString());
        complete(activity);
        assertEquals("http://h/a.mp4", video(activity).getVideoURIString());
        assertFalse(activity.isFinishing());

        MediaItem cached = new MediaItem();
        cached.setResourceURL("http://h/cached.mp4");
        // With no extras the player takes the list from the temp cache at index 1, and the cache
        // is expected to be empty afterwards.
        MediaPlayListTempCache.getInstance().setPlayList(List.of(new MediaItem(), cached), 1);
        assertEquals("http://h/cached.mp4", video(start(new Intent())).getVideoURIString());
        assertFalse(MediaPlayListTempCache.getInstance().hasPlayList());

        File list = new File(app.getFilesDir(), "list.m3u");
        // The list has a byte order mark, a header, an EXTINF line and a blank line, none of which
        // count as entries; relative names resolve against the list's folder, and spaces,
        // brackets, "%" and "#" must stay part of the file name.
        Files.write(list.toPath(), "\uFEFF#EXTM3U\n#EXTINF:1,One\nSong [Live].mp3\n\nhttp://h/two.mp3\n100% pure.mp3\ntrack #1.mp3\n"
                .getBytes(StandardCharsets.UTF_8));
        VideoPlayerActivity m3u = start(new Intent().setData(Uri.fromFile(list)));
        // Index 0 is "Song [Live].mp3", so the next item is the second real entry.
        assertEquals("http://h/two.mp3", m3u.getNextMediaItem().getResourceURL());
        List<String> played = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            played.add(Uri.parse(video(m3u).getVideoURIString()).getPath());
            complete(m3u);
        }
        String folder = app.getFilesDir().getPath();
        // The absolute URL keeps its own host, so only "/two.mp3" is its path.
        assertEquals(List.of(folder + "/Song [Live].mp3", "/two.mp3", folder + "/100% pure.mp3", folder + "/track #1.mp3"),
                played);
    }

    @Test
    public void rendererCommandsActOnThePlayer() {
        VideoPlayerActivity activity = start(play(true, "http://h/a.mp4", "http://h/b.mp4", "http://h/c.mp4"));
        // 60000 ms is reported as 0:01:00 once playback resumes.
        prepare(activity, 60000);
        command("Pause");
        assertFalse(view(activity).isPlaying());
        assertEquals("Pause PAUSED_PLAYBACK null null", states().get(states().size() - 1));
        command("Play");
        assertTrue(view(activity).isPlaying());
        assertEquals("Play PLAYING 0:01:00 null", states().get(states().size() - 1));
        command("Play");
        command("Play");
        int reported = states().size();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of idling must yield exactly three further reports, so repeated Play
        // commands do not multiply the periodic reporting.
        assertEquals(3, states().size() - reported);
        // REL_TIME "0:00:07" becomes a seek to 7000 ms.
        command("Seek", "position", "REL_TIME", "realtime", "0:00:07");
        assertEquals(7000, view(activity).getCurrentPosition());
        assertEquals("Seek null null 0:00:07", states().get(states().size() - 1));
        // TRACK_NR counts from 1, so "3" selects index 2 (c.mp4); Previous then goes to index 1
        // and Next returns to index 2.
        command("Seek", "position", "TRACK_NR", "realtime", "3");
        assertEquals("http://h/c.mp4", video(activity).getVideoURIString());
        command("Previous");
        assertEquals("http://h/b.mp4", video(activity).getVideoURIString());
        command("Next");
        assertEquals(2, activity.getMediaPlayIndex());

        // The volume is sent as an int extra, which the string-only command helper cannot send.
        app.sendBroadcast(new Intent(MediaRenderPlayerActivity.ACTION_COMMAND_CONTROL).putExtra("command", "volumeajust")
                .putExtra("volumevalue", 4));
        shadowOf(getMainLooper()).idle();
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(activity.getVolumeMode()));
        // Zoom is a percentage, so 200 gives a scale of 2.
        transform("Zoom", "200");
        assertEquals(2f, view(activity).getScaleX(), 0f);
        // The volume is a percentage of the music stream's maximum, truncated; with a maximum of
        // 15, 50.5 gives 7.575 and so 7.
        transform("Volume", "50.5");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals((int) (50.5 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        command("Stop");
        assertEquals(ShadowVideoView.STOP, video(activity).getCurrentVideoState());
        assertEquals("Stop STOPPED null null", states().get(states().size() - 1));
        command("Exit");
        assertTrue(activity.isFinishing());
        // Exit reports STOPPED with realtime 0:00:00.
        assertEquals("Exit STOPPED null 0:00:00", states().get(states().size() - 1));
    }
}
