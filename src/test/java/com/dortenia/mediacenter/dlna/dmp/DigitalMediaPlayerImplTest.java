package com.dortenia.mediacenter.dlna.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.dlna.dmp.impl.DMPContextWrapper;
import com.dortenia.mediacenter.dlna.dmp.impl.DigitalMediaPlayerImpl;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.dmp.model.RootIdentity;
import com.dortenia.mediacenter.dlna.dms.MediaServer;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The player against Debian's minidlna, started on loopback for this class. */
@RunWith(RobolectricTestRunner.class)
public class DigitalMediaPlayerImplTest {
    /**
     * Written into the config as the friendly name, and used to pick this server from the devices
     * that discovery reports.
     */
    private static final String NAME = "MiniOnLoopback";
    /**
     * Shared by all tests of the class; started once before them and destroyed after them.
     */
    private static Process minidlna;

    private DLNAContext context;
    private DigitalMediaPlayerImpl player;
    private Device server;
    /**
     * JUnit builds a new instance per test, so each test starts with an empty queue; it holds 100
     * devices, and add throws IllegalStateException once it is full.
     */
    private final BlockingQueue<Device> added = new ArrayBlockingQueue<Device>(100);

    @BeforeClass
    public static void startMinidlna() throws Exception {
        // The temporary directory holds the media folder, the database, the logs and the pid file.
        File dir = Files.createTempDirectory("minidlna").toFile();
        File media = new File(dir, "media");
        media.mkdirs();
        try (FileOutputStream wav = new FileOutputStream(new File(media, "tone.wav"))) {
            // The header declares 16000 data bytes, matching the 16000 zero bytes written after
            // it, which is one second of silence at the header's byte rate.
            wav.write(wavHeader(16000));
            wav.write(new byte[16000]);
        }
        int port;
        // Binding port 0 picks a free port, which is released at once so the server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = new File(dir, "minidlna.conf");
        // network_interface=lo keeps the server on loopback, where the player is bound.
        Files.write(conf.toPath(), ("port=" + port + "\nnetwork_interface=lo\nmedia_dir=" + media + "\ndb_dir=" + dir
                + "\nlog_dir=" + dir + "\nfriendly_name=" + NAME + "\ninotify=no\n").getBytes());
        File log = new File(dir, "out.log");
        // Output and errors both go to out.log, which the loop below reads.
        minidlna = new ProcessBuilder("/usr/sbin/minidlnad", "-f", conf.getPath(), "-P", dir + "/minidlna.pid", "-d")
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 100 times 100 ms, about 10 seconds, for "finished" in the log; setup goes on
        // either way, and find fails later if the server never appears.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("finished"); i++) {
            Thread.sleep(100);
        }
    }

    private static byte[] wavHeader(int dataSize) {
        // The standard 44-byte little-endian RIFF WAVE header: format 1 (PCM), one channel, 8000
        // samples per second, 16000 bytes per second, 2-byte frames of 16-bit samples; 36 +
        // dataSize is the file length minus the first 8 bytes.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

    @AfterClass
    public static void stopMinidlna() {
        minidlna.destroy();
    }

    @Before
    public void discover() throws Exception {
        context = new DLNAContext(RuntimeEnvironment.getApplication());
        context.setBindAddress("127.0.0.1");
        player = new DigitalMediaPlayerImpl(context);
        // start must report success before any device work.
        assertTrue(player.start());
        // Starts from an empty device list, so the search in find has to report the server itself.
        player.removeAllDevice();
        player.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device device) {
                added.add(device);
            }

            public void deviceRemoved(Device device) {
            }
        });
        server = find(NAME);
    }

    private Device find(String friendlyName) throws InterruptedException {
        player.search();
        // Takes devices as they are added, waiting up to 10 seconds for each next one and skipping
        // other names; 10 quiet seconds end the loop with an AssertionError.
        for (Device device = added.poll(10, TimeUnit.SECONDS); device != null; device = added.poll(10, TimeUnit.SECONDS)) {
            if (friendlyName.equals(device.getFriendlyName())) {
                return device;
            }
        }
        throw new AssertionError(friendlyName + " not found");
    }

    @After
    public void stopPlayer() {
        // Stops the per-test player, since discover builds a new one for each test.
        player.stop();
    }

    /**
     * Stores the response and status of one callback and opens the latch; await fails the test if
     * no callback arrives within 10 seconds, and the latch makes the fields written before
     * countDown visible after await.
     */
    private static class Answer<T> implements AsyncTaskCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T response;
        int status;

        public void onCompleted(T response, int status) {
            this.response = response;
            this.status = status;
            done.countDown();
        }

        Answer<T> await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Parses the DIDL-Lite result and returns the first node with the given title; the whole
     * result goes into the failure message.
     */
    private ContentNode child(BrowseResponse response, String title) {
        DIDLLite didl = new DIDLLite(response.getResult());
        for (int i = 0; i < didl.getNContentNodes(); i++) {
            if (title.equals(didl.getContentNode(i).getTitle())) {
                return didl.getContentNode(i);
            }
        }
        throw new AssertionError(title + " not in " + response.getResult());
    }

    private BrowseResponse browse(ObjectIdentity id) throws InterruptedException {
        Answer<BrowseResponse> answer = new Answer<BrowseResponse>();
        player.browseDirectChildren(server, id, answer);
        assertEquals(200, answer.await().status);
        // The player hands back the requested ObjectIdentity as the response's user data, as the
        // same object.
        assertSame(id, answer.response.getRequestUserData());
        return answer.response;
    }

    @Test
    public void discoveryFindsTheServer() {
        assertSame(server, player.getDevice(server.getUDN()));
        // Lookup works both by UDN string and by a DeviceItem holding that UDN.
        assertSame(server, player.getDevice(new DeviceItem(server.getUDN())));
        assertNotNull(server.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("Browse"));
        // After removeAllDevice, a lookup of the same UDN gives null.
        player.removeAllDevice();
        assertNull(player.getDevice(server.getUDN()));
    }

    @Test
    public void browseDownToTheItem() throws Exception {
        Answer<BrowseResponse> root = new Answer<BrowseResponse>();
        player.browseRootChildren(new DeviceItem(server.getUDN()), root);
        assertEquals(200, root.await().status);
        // The server's root must list at least three containers, one of them titled Music.
        assertTrue(root.response.getNumberReturned() >= 3);
        // The UpdateID must be all digits.
        assertTrue(root.response.getUpdateID().matches("\\d+"));
        ContentNode music = child(root.response, "Music");
        ContentNode all = child(browse(new ObjectIdentity(music.getID())), "All Music");
        // The item's title is tone, the WAV file's name without its extension.
        ContentNode tone = child(browse(new ObjectIdentity(all.getID())), "tone");
        assertTrue(tone.isItemNode());

        Answer<BrowseResponse> meta = new Answer<BrowseResponse>();
        player.browseMetaData(server, new ObjectIdentity(tone.getID()), meta);
        assertEquals(200, meta.await().status);
        // A metadata browse matches exactly the one object asked for.
        assertEquals(1, meta.response.getTotalMatches());
        assertTrue(meta.response.getResult().contains("audio/x-wav"));

        Answer<BrowseResponse> missing = new Answer<BrowseResponse>();
        player.browseMetaData(server, new ObjectIdentity("no-such-id"), missing);
        // 701 is the ContentDirectory error for an object that does not exist; the status is
        // passed on and the response is left null.
        assertEquals(701, missing.await().status);
        assertNull(missing.response);

        Answer<BrowseResponse> unknown = new Answer<BrowseResponse>();
        player.browseDirectChildren(new DeviceItem("uuid:unknown"), new RootIdentity(), unknown);
        // An unknown UDN is reported through the callback as status -1 with a null response.
        assertEquals(-1, unknown.await().status);
        assertNull(unknown.response);
        // A negative starting index throws at the call instead of being reported through the
        // callback.
        assertThrows(IllegalArgumentException.class,
                () -> player.browseDirectChildren(server, new RootIdentity(), -1, 0, null, null, unknown));
    }

    @Test
    public void searchFindsTheAudioItem() throws Exception {
        Answer<SearchResponse> answer = null;
        // a fresh minidlna database fails its first search with 708, so a second one is asked
        for (int i = 0; i < 2 && (answer == null || answer.status == 708); i++) {
            answer = new Answer<SearchResponse>();
            player.queryMediaContent(server, new RootIdentity(), 0, 0,
                    "upnp:class derivedfrom \"object.item.audioItem\"", null, null, answer);
            answer.await();
        }
        // After at most two tries, the last answer must be 200.
        assertEquals(200, answer.status);
        assertTrue(answer.response.getTotalMatches() >= 1);
        assertEquals("tone", child(answer.response, "tone").getTitle());
    }

    private void awaitSubscribed(Service service, boolean subscribed) throws InterruptedException {
        // Polls isSubscribed up to 100 times at 50 ms, about 5 seconds, until it matches the
        // wanted state.
        for (int i = 0; i < 100 && player.isSubscribed(service) != subscribed; i++) {
            Thread.sleep(50);
        }
        assertEquals(subscribed, player.isSubscribed(service));
    }

    /** minidlna 1.3.0 takes subscriptions but never sends a NOTIFY, so events come from this project's server. */
    @Test
    public void subscriptionDeliversEvents() throws Exception {
        Service directory = server.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
        player.subscribe(directory, 300);
        awaitSubscribed(directory, true);
        player.unsubscribe(directory);
        awaitSubscribed(directory, false);

        MediaServer own = new MediaServer(context);
        own.start();
        try {
            Service ownDirectory = find("Media Center Server").getService(MediaServer.CONTENT_DIRECTORY);
            final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
            // Each event variable is queued as name=value; the loop below skips everything except
            // SystemUpdateID.
            player.addEventListener((sid, seq, name, value) -> events.add(name + "=" + value));
            player.subscribe(ownDirectory, 300);
            awaitSubscribed(ownDirectory, true);
            String event;
            // Waits up to 5 seconds for each event; a null means none came, and the assertion
            // below fails.
            do {
                event = events.poll(5, TimeUnit.SECONDS);
            } while (event != null && !event.startsWith("SystemUpdateID"));
            // A fresh server reports SystemUpdateID 0 in its events after subscription.
            assertEquals("SystemUpdateID=0", event);
            player.unsubscribe(ownDirectory);
            awaitSubscribed(ownDirectory, false);
        } finally {
            // The extra server is stopped even when an assertion above fails.
            own.stop();
        }
    }

    @Test
    public void wrapperForwardsAndServerUnwrapsMultipart() {
        DMPContextWrapper wrapper = new DMPContextWrapper(context);
        wrapper.attchDigitalMediaPlayer(player);
        assertSame(server, wrapper.getDevice(server.getUDN()));
        assertTrue(wrapper.isRunning());
        // A player can be attached once; a second attach throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> wrapper.attchDigitalMediaPlayer(player));

        // The resolver maps a path to a handler or to null; only /upload gets one here, and it
        // echoes the request's Content-Type and body.
        player.setHandlerResolver(path -> "/upload".equals(path) ? request -> {
            HTTPResponse response = new HTTPResponse(200);
            response.setContent(request.getHeaderValue("Content-Type") + ":" + request.getContentString());
            return response;
        } : null);
        HTTPRequest upload = new HTTPRequest();
        upload.setMethod("POST");
        upload.setHeader("Content-Type", "multipart/form-data; boundary=XyZ");
        // A multipart body with one file part whose content spans two lines.
        upload.setContent("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\nworld\r\n--XyZ--\r\n");
        String base = player.getControlpoint().getHTTPURL();
        // The handler sees the part's own Content-Type and content; the boundary lines and the
        // CRLF before the closing boundary are removed, while the inner CRLF stays.
        assertEquals("text/plain:hello\r\nworld", upload.post(base + "/upload").getContentString());
        // A path for which the resolver gives null is answered with 404.
        assertEquals(404, new HTTPRequest().post(base + "/other").getStatusCode());
    }
}
