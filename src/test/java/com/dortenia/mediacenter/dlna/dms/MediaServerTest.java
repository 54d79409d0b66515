/*
 * Starts a MediaServer on loopback with an uploads folder under the app's files directory and
 * tests its ContentDirectory and MediaReceiverRegistrar services through their Action objects.
 * CreateObject results give importUri addresses, which the tests POST bytes to and read back, with
 * and without Range. Bad metadata is made by string replacement on the ITEM and CONTAINER
 * templates. ExportResource runs in the background and is followed by polling the TransferIDs
 * state variable until it is empty.
 */
package com.dortenia.mediacenter.dlna.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.StateVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    /**
     * Template item. Its id is empty for the server to assign, and its parent
     * DLNA.ORG_AnyContainer lets the server choose. size="5" matches the five bytes "hello" that
     * are uploaded later.
     */
    private static final String ITEM = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"\" parentID=\"DLNA.ORG_AnyContainer\" restricted=\"0\"><dc:title>song</dc:title>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><dc:date>2024-01-02</dc:date>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3\" size=\"5\" duration=\"0:00:03.000\"></res>"
            + "</item></DIDL-Lite>";
    /**
     * Template folder under -99, the container that DLNA.ORG_AnyContainer turns out to be in the
     * item test.
     */
    private static final String CONTAINER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<container id=\"\" parentID=\"-99\" restricted=\"0\"><dc:title>album</dc:title>"
            + "<upnp:class>object.container.storageFolder</upnp:class></container></DIDL-Lite>";

    private MediaServer server;
    private File uploads;

    @Before
    public void startServer() throws Exception {
        DLNAContext context = new DLNAContext(RuntimeEnvironment.getApplication());
        context.setBindAddress("127.0.0.1");
        // Uploads land in this folder, which is set as the upload save path before the server is
        // built. The tests then find files in it by title.
        uploads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "uploads");
        uploads.mkdirs();
        context.getLocalResourceConfiguration().setUploadSavePath(uploads.getPath());
        server = new MediaServer(context);
        assertTrue(server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Arguments come as alternating names and values. The action is returned so its status and
     * output arguments can be read.
     */
    private Action call(String serviceType, String name, String... arguments) {
        Action action = server.getService(serviceType).getAction(name);
        for (int i = 0; i < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        action.post();
        return action;
    }

    private Action create(String containerID, String elements) {
        return call(MediaServer.CONTENT_DIRECTORY, "CreateObject", "ContainerID", containerID, "Elements", elements);
    }

    /**
     * Pulls the first importUri attribute out of the Result DIDL. If there is none, the whole
     * Result becomes the failure message.
     */
    private static String importUri(Action created) {
        Matcher matcher = Pattern.compile("importUri=\"([^\"]+)\"").matcher(created.getArgumentValue("Result"));
        assertTrue(created.getArgumentValue("Result"), matcher.find());
        return matcher.group(1);
    }

    /**
     * Uploads the body with POST and requires HTTP 200.
     */
    private static void post(String url, byte[] body) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("POST");
        request.setContent(body);
        assertEquals(200, request.post(url).getStatusCode());
    }

    @Test
    public void createdItemsTakeUploadsAndContainersMakeFolders() throws Exception {
        Action created = create("DLNA.ORG_AnyContainer", ITEM);
        assertEquals(0, created.getStatusCode());
        // The item is created under -99 with a server-assigned ObjectID.
        String result = created.getArgumentValue("Result");
        assertTrue(result, result.contains("id=\"" + created.getArgumentValue("ObjectID") + "\" parentID=\"-99\""));
        // The title "song" gains ".mp3" from its MP3 type, while a title that already ends in .mp3
        // is left as it is.
        assertTrue(result, result.contains("<dc:title>song.mp3</dc:title>"));
        assertTrue(create("DLNA.ORG_AnyContainer", ITEM.replace(">song<", ">clip.mp3<")).getArgumentValue("Result")
                .contains("<dc:title>clip.mp3</dc:title>"));
        // The server adds DLNA.ORG_OP, CI and FLAGS fields after the profile in protocolInfo.
        assertTrue(result, result.contains("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=017"));
        // POSTing "hello" writes uploads/song.mp3, and the same URI then serves the file. Range
        // bytes=1- gives 206 with "bytes 1-4/5" and "ello", the last index being 5 − 1 = 4.
        // bytes=1-2 includes both ends, so the answer is "el".
        post(importUri(created), "hello".getBytes());
        assertEquals("hello", new String(Files.readAllBytes(new File(uploads, "song.mp3").toPath())));
        assertEquals("hello", new HTTPRequest().post(importUri(created)).getContentString());
        HTTPRequest ranged = new HTTPRequest();
        ranged.setHeader("Range", "bytes=1-");
        HTTPResponse rest = ranged.post(importUri(created));
        assertEquals(206, rest.getStatusCode());
        assertEquals("bytes 1-4/5", rest.getHeaderValue("Content-Range"));
        assertEquals("ello", rest.getContentString());
        ranged.setHeader("Range", "bytes=1-2");
        assertEquals("el", ranged.post(importUri(created)).getContentString());

        // Creating a storageFolder makes a real directory. An item created inside it uploads to
        // album/song.mp3.
        Action folder = create("-99", CONTAINER);
        assertEquals(0, folder.getStatusCode());
        assertTrue(new File(uploads, "album").isDirectory());
        Action inFolder = create(folder.getArgumentValue("ObjectID"), ITEM);
        post(importUri(inFolder), "x".getBytes());
        assertTrue(new File(uploads, "album/song.mp3").isFile());
    }

    @Test
    public void badCreateRequestsAreRefused() {
        // Unknown container 77 gives 710 and container "0" gives 713.
        assertEquals(710, create("77", ITEM).getStatusCode());
        assertEquals(713, create("0", ITEM).getStatusCode());
        // Each pair turns the valid ITEM into bad metadata: a second res, a wrong date or duration
        // format, restricted="1", a non-audio class, an unknown profile, a title with "../", a
        // second item, a dlnaManaged attribute, and malformed XML.
        String[][] bad = {{"</res>", "</res><res size=\"1\"></res>"}, {"2024-01-02", "02/01/2024"},
                {"0:00:03.000", "3 minutes"}, {"restricted=\"0\"", "restricted=\"1\""},
                {"audioItem.musicTrack", "textItem"}, {"DLNA.ORG_PN=MP3", "DLNA.ORG_PN=XYZ"},
                {">song<", ">../song<"}, {"</item>", "</item><item><dc:title>b</dc:title></item>"},
                {"<item", "<item dlna:dlnaManaged=\"00000002\""}, {"<DIDL", "<<DIDL"}};
        for (String[] change : bad) {
            // The replacement text is the assertion message, so a failure names the case that was
            // accepted.
            assertEquals(change[1], 712, create("DLNA.ORG_AnyContainer", ITEM.replace(change[0], change[1])).getStatusCode());
        }
        // A folder title that climbs out of the uploads folder is refused like a bad item.
        assertEquals(712, create("-99", CONTAINER.replace(">album<", ">../../album<")).getStatusCode());
    }

    @Test
    public void destroyObject() {
        String id = create("DLNA.ORG_AnyContainer", ITEM).getArgumentValue("ObjectID");
        // Destroying the same object a second time gives 701, and object "0" gives 711.
        assertEquals(0, call(MediaServer.CONTENT_DIRECTORY, "DestroyObject", "ObjectID", id).getStatusCode());
        assertEquals(701, call(MediaServer.CONTENT_DIRECTORY, "DestroyObject", "ObjectID", id).getStatusCode());
        assertEquals(711, call(MediaServer.CONTENT_DIRECTORY, "DestroyObject", "ObjectID", "0").getStatusCode());
    }

    /**
     * Asserts that the request was accepted, then waits up to 100 × 50 ms = 5 s for TransferIDs to
     * empty, meaning the transfer has ended. The final status comes from GetTransferProgress for
     * the returned TransferID.
     */
    private String export(String source, String destination) throws InterruptedException {
        Action export = call(MediaServer.CONTENT_DIRECTORY, "ExportResource", "SourceURI", source,
                "DestinationURI", destination);
        assertEquals(0, export.getStatusCode());
        StateVariable transfers = server.getService(MediaServer.CONTENT_DIRECTORY).getStateVariable("TransferIDs");
        for (int i = 0; i < 100 && !transfers.getValue().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("", transfers.getValue());
        return call(MediaServer.CONTENT_DIRECTORY, "GetTransferProgress", "TransferID",
                export.getArgumentValue("TransferID")).getArgumentValue("TransferStatus");
    }

    @Test
    public void exportResourceCopiesAnItemToAnImportUri() throws Exception {
        String source = importUri(create("DLNA.ORG_AnyContainer", ITEM));
        // The source holds uploaded bytes, and the destination is the importUri of a second item
        // titled "copy".
        post(source, "exported bytes".getBytes());
        String destination = importUri(create("DLNA.ORG_AnyContainer", ITEM.replace(">song<", ">copy<")));

        assertEquals("COMPLETED", export(source, destination));
        assertArrayEquals("exported bytes".getBytes(), Files.readAllBytes(new File(uploads, "copy.mp3").toPath()));

        // A created item with nothing uploaded cannot be exported, and neither can a destination
        // on port 1. Both are still accepted when the call is made and end as ERROR.
        String empty = importUri(create("DLNA.ORG_AnyContainer", ITEM.replace(">song<", ">empty<")));
        assertEquals("ERROR", export(empty, destination));
        assertEquals("ERROR", export(source, "http://127.0.0.1:1/my copy"));

        // A source with a changed id, or on another port, is refused at once with 714, so the
        // source must be an existing resource of this server. A destination on another host gets
        // 718.
        assertEquals(714, call(MediaServer.CONTENT_DIRECTORY, "ExportResource", "SourceURI",
                source.replace("id=", "id=9"), "DestinationURI", destination).getStatusCode());
        assertEquals(714, call(MediaServer.CONTENT_DIRECTORY, "ExportResource", "SourceURI",
                source.replaceFirst(":\\d+/", ":1/"), "DestinationURI", destination).getStatusCode());
        assertEquals(718, call(MediaServer.CONTENT_DIRECTORY, "ExportResource", "SourceURI", source,
                "DestinationURI", "http://1.1.1.1/content?id=1").getStatusCode());
    }

    @Test
    public void mediaReceiverRegistrarAuthorizes() {
        // Even an empty DeviceID is reported as authorized and validated.
        assertEquals("1", call(MediaServer.MEDIA_RECEIVER_REGISTRAR, "IsAuthorized", "DeviceID", "")
                .getArgumentValue("Result"));
        assertEquals("1", call(MediaServer.MEDIA_RECEIVER_REGISTRAR, "IsValidated", "DeviceID", "")
                .getArgumentValue("Result"));
    }
}
