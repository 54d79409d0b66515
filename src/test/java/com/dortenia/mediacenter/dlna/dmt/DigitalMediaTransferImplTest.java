/*
 * Tests DigitalMediaTransferImpl against a local HTTP server that serves a fixed random file at
 * /file and honours or ignores Range. A listener records every start, progress update and stop.
 * The stop events, queued as "title:successful", are how the tests wait for each transfer to end.
 * The listener can also refuse a named transfer at start or stop one at its first progress update,
 * which sets up the resume and retry cases. One test uploads to a MediaServer importUri, and
 * another checks how DigitalMediaDownloaderImpl names files.
 */
package com.dortenia.mediacenter.dlna.dmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.dlna.dmd.impl.DigitalMediaDownloaderImpl;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmt.impl.DigitalMediaTransferImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dms.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DigitalMediaTransferImplTest {
    /**
     * 300 × 1024 = 307200 bytes, so a transfer stopped at its first progress update is still
     * partial, as the resume tests assert.
     */
    private static final byte[] DATA = new byte[300 * 1024];

    /**
     * The HTTP server and transfer threads write to these while the test thread reads, hence the
     * concurrent lists, the queue and the volatile flags. ranges records each Range header, with
     * "null" when there was none.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    private final List<TransferStatus> updates = new CopyOnWriteArrayList<TransferStatus>();
    private final BlockingQueue<String> stops = new LinkedBlockingQueue<String>();
    private volatile String refuse = "";
    private volatile boolean stopOnUpdate;
    private volatile boolean ignoreRange;
    private DLNAContext context;
    private DigitalMediaTransferImpl transfer;
    private HTTPServer server;
    private File folder;

    @Before
    public void start() throws Exception {
        // The fixed seed refills DATA with the same bytes before every test.
        new Random(7).nextBytes(DATA);
        server = new HTTPServer(request -> {
            if (!request.getPath().equals("/file")) {
                return new HTTPResponse(404);
            }
            String range = request.getHeaderValue("Range");
            ranges.add(String.valueOf(range));
            // Takes the start offset from "bytes=N-…" and ignores any end. For example,
            // "bytes=1024-" serves the remaining 307200 − 1024 = 306176 bytes with 206. With no
            // Range, or when ignoreRange is set, the whole file is served with 200.
            int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            HTTPResponse response = new HTTPResponse(from == 0 ? 200 : 206);
            response.setHeader("Content-Type", "audio/mpeg");
            response.setContentLength(DATA.length - from);
            response.setContentInputStream(new ByteArrayInputStream(DATA, from, DATA.length - from));
            return response;
        });
        server.open("127.0.0.1", 0);
        context = new DLNAContext(RuntimeEnvironment.getApplication());
        context.setBindAddress("127.0.0.1");
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        transfer = new DigitalMediaTransferImpl(context);
        transfer.setTransferListener(new ITransferListener() {
            // Returning false refuses the transfer whose title matches refuse. That transfer then
            // ends unsuccessfully.
            public boolean onStart(TransferItem item, boolean fileExists) {
                return !refuse.equals(item.getTitle());
            }

            public void onUpdate(TransferItem item) {
                updates.add(item.getTransferStatus());
                // Stops the transfer at its first TRANSFERING update and clears the flag, so the
                // continued or retried transfer runs to the end.
                if (stopOnUpdate && item.getTransferStatus() == TransferStatus.TRANSFERING) {
                    stopOnUpdate = false;
                    transfer.stopTransfer(item.getId());
                }
            }

            public void onStop(TransferItem item, boolean successful) {
                stops.add(item.getTitle() + ":" + successful);
            }
        });
        transfer.start();
    }

    @After
    public void stop() {
        transfer.stop();
        server.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * Returns the first row with the title, or null. After the failed upload there are two a.mp3
     * rows, and the first one is returned.
     */
    private TransferItem row(String title) {
        for (TransferItem item : transfer.queryTransferList()) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Takes the next stop event within ten seconds, so the tests expect transfers to stop in the
     * order they assert.
     */
    private void assertStop(String expected) throws InterruptedException {
        assertEquals(expected, stops.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsWholeAndRecordsItsStatus() throws Exception {
        assertTrue(transfer.download(url("/file"), new File(folder, "a.mp3")));
        assertStop("a.mp3:true");
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "a.mp3").toPath()));
        assertTrue(updates.contains(TransferStatus.TRANSFERING));
        TransferItem row = row("a.mp3");
        assertEquals(TransferStatus.SUCCESSED, row.getTransferStatus());
        assertEquals(DATA.length, row.getFileSize());
        assertEquals("audio/mpeg", row.getMimeType());

        // A 404 ends as FAILED.
        transfer.download(url("/missing"), new File(folder, "b.mp3"));
        assertStop("b.mp3:false");
        assertEquals(TransferStatus.FAILED, row("b.mp3").getTransferStatus());

        // Refusing c at start fails only c. The d queued after it still completes.
        refuse = "c.mp3";
        transfer.download(url("/file"), new File(folder, "c.mp3"));
        transfer.download(url("/file"), new File(folder, "d.mp3"));
        assertStop("c.mp3:false");
        assertStop("d.mp3:true");
        assertEquals(TransferStatus.FAILED, row("c.mp3").getTransferStatus());

        // An existing larger file is replaced, not resumed or appended to: it ends up exactly
        // DATA.
        Files.write(new File(folder, "e.mp3").toPath(), new byte[DATA.length + 1000]);
        transfer.download(url("/file"), new File(folder, "e.mp3"));
        assertStop("e.mp3:true");
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "e.mp3").toPath()));
    }

    @Test
    public void stoppedDownloadsContinueOrStartAgain() throws Exception {
        stopOnUpdate = true;
        transfer.download(url("/file"), new File(folder, "a.mp3"));
        assertStop("a.mp3:false");
        TransferItem stopped = row("a.mp3");
        assertEquals(TransferStatus.FAILED, stopped.getTransferStatus());
        // The stopped row keeps its partial byte count. continueTransfer then asks for
        // "bytes=<that count>-" and completes the file.
        assertTrue(stopped.getTransferSize() > 0 && stopped.getTransferSize() < DATA.length);
        transfer.continueTransfer(stopped.getId());
        assertStop("a.mp3:true");
        assertEquals("bytes=" + stopped.getTransferSize() + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "a.mp3").toPath()));

        stopOnUpdate = true;
        transfer.download(url("/file"), new File(folder, "b.mp3"));
        assertStop("b.mp3:false");
        // retryTransfer sends no Range and starts again from zero.
        transfer.retryTransfer(row("b.mp3").getId());
        assertStop("b.mp3:true");
        assertEquals("null", ranges.get(ranges.size() - 1));
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "b.mp3").toPath()));

        stopOnUpdate = true;
        transfer.download(url("/file"), new File(folder, "c.mp3"));
        assertStop("c.mp3:false");
        // When the server ignores the Range and sends the whole file with 200, continuing still
        // yields exactly DATA and a file size of 307200.
        ignoreRange = true;
        transfer.continueTransfer(row("c.mp3").getId());
        assertStop("c.mp3:true");
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "c.mp3").toPath()));
        assertEquals(DATA.length, row("c.mp3").getFileSize());

        transfer.upload(new File(folder, "a.mp3"), url("/missing"));
        assertStop("a.mp3:false");
        // Three downloads (a, b, c) and one upload are listed. deleteTransfer removes one row, and
        // deleteAllTransfer clears the list.
        assertEquals(3, transfer.queryDownloadList().size());
        assertEquals(1, transfer.queryUploadList().size());
        transfer.deleteTransfer(row("b.mp3").getId());
        assertNull(row("b.mp3"));
        transfer.deleteAllTransfer();
        assertTrue(transfer.queryTransferList().isEmpty());
    }

    @Test
    public void uploadsToAMediaServerImportUri() throws Exception {
        File uploads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "uploads");
        uploads.mkdirs();
        // The MediaServer shares the test's context, so its uploads go to this folder.
        context.getLocalResourceConfiguration().setUploadSavePath(uploads.getPath());
        MediaServer mediaServer = new MediaServer(context);
        mediaServer.start();
        try {
            Action create = mediaServer.getService(MediaServer.CONTENT_DIRECTORY).getAction("CreateObject");
            create.setArgumentValue("ContainerID", "DLNA.ORG_AnyContainer");
            // The importUri from this CreateObject is reused below as the upload target, the
            // download source and the target of the remote-to-remote upload.
            create.setArgumentValue("Elements", "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"\" parentID=\"\" restricted=\"0\">"
                    + "<dc:title>up</dc:title><upnp:class>object.item.audioItem</upnp:class><res/></item></DIDL-Lite>");
            assertTrue(create.post());
            Matcher importUri = Pattern.compile("importUri=\"([^\"]+)\"").matcher(create.getArgumentValue("Result"));
            assertTrue(importUri.find());
            File source = new File(folder.getParentFile(), "source.mp3");
            Files.write(source.toPath(), DATA);
            // Uploading a local file with a MIME type fills uploads/up.mp3, and the row is titled
            // after the source file.
            assertTrue(transfer.upload(source, importUri.group(1), "audio/mpeg"));
            assertStop("source.mp3:true");
            assertArrayEquals(DATA, Files.readAllBytes(new File(uploads, "up.mp3").toPath()));
            assertEquals(TransferStatus.SUCCESSED, row("source.mp3").getTransferStatus());

            stopOnUpdate = true;
            // Downloading from the importUri and then continuing it exercises resume against the
            // MediaServer's Range support.
            transfer.download(importUri.group(1), new File(folder, "resumed.mp3"));
            assertStop("resumed.mp3:false");
            transfer.continueTransfer(row("resumed.mp3").getId());
            assertStop("resumed.mp3:true");
            assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "resumed.mp3").toPath()));
            assertEquals(DATA.length, row("resumed.mp3").getFileSize());

            // This upload fetches from the test server's /file and sends it to the importUri under
            // the given title, recording the full size.
            transfer.upload("Remote Track", url("/file"), importUri.group(1));
            assertStop("Remote Track:true");
            assertEquals(DATA.length, row("Remote Track").getFileSize());
        } finally {
            mediaServer.stop();
        }
    }

    @Test
    public void downloaderNamesTheFileFromTitleAndType() throws Exception {
        // The downloader hands its work to the running transfer instance and names the file from
        // the title plus an extension for the MIME type.
        DigitalMediaDownloaderImpl downloader = new DigitalMediaDownloaderImpl();
        downloader.setDigitalMediaTransfer(transfer);
        MediaItem song = new MediaItem();
        song.setTitle("song");
        song.setMimeType("audio/mpeg");
        song.setResourceURL(url("/file"));
        assertTrue(downloader.download(song, folder.getPath()));
        assertStop("song.mp3:true");
        assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "song.mp3").toPath()));

        // A title with "../" and a missing resource URL are both refused without starting a
        // transfer.
        song.setTitle("../outside");
        assertFalse(downloader.download(song, folder));
        song.setResourceURL(null);
        assertFalse(downloader.download(song, folder));
    }
}
