/*
 * Runs a MediaRenderer bound to loopback under Robolectric and drives it the way a control point
 * would. SOAP actions go through the device's own Action objects, raw HTTP is used for
 * descriptions and faults, GENA SUBSCRIBE/UNSUBSCRIBE runs against a local callback server, and
 * SSDP datagrams cover search and byebye. Each test gets a fresh renderer from startRenderer,
 * which stopRenderer stops again. The call and rcs helpers fill in an action's arguments and
 * return the action, so a test can read back its status code and output arguments.
 */
package com.dortenia.mediacenter.dlna.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaRendererTest {
    /**
     * The tests read this application's audio service and its recorded broadcasts to see what the
     * SOAP actions changed.
     */
    private Application app;
    private MediaRenderer renderer;

    @Before
    public void startRenderer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DLNAContext context = new DLNAContext(app);
        context.setBindAddress("127.0.0.1");
        renderer = new MediaRenderer(context);
        assertTrue(renderer.start());
    }

    @After
    public void stopRenderer() {
        renderer.stop();
    }

    /**
     * Arguments arrive as alternating names and values, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last name. Only the given arguments are set, which
     * lets a test leave one out, as the GetMute call without InstanceID does.
     */
    private Action call(String serviceType, String name, String... arguments) {
        Action action = renderer.getService(serviceType).getAction(name);
        for (int i = 0; i < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        // Clears the status before posting, so the code read afterwards comes from this call and
        // not from a value left on the action object.
        action.setStatus(0, null);
        action.post();
        return action;
    }

    private Action rcs(String name, String... arguments) {
        return call(MediaRenderer.RENDERING_CONTROL, name, arguments);
    }

    /**
     * Returns only the response body, which the tests search for the description, SCPD or product
     * name they expect.
     */
    private static String get(String url) {
        return new HTTPRequest().post(url).getContentString();
    }

    @Test
    public void volumeMuteAndPresetsOverSoap() {
        // Robolectric's audio service keeps the stream volume and mute state, so the effect of a
        // SOAP call can be read back here.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The SOAP volume is on a 0–100 scale while the music stream is set in its own steps:
        // DesiredVolume 60 leaves the stream at 9, and GetVolume then reports 60 again.
        assertEquals(0, rcs("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "60").getStatusCode());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("60", rcs("GetVolume", "InstanceID", "0", "Channel", "Master").getArgumentValue("CurrentVolume"));
        // DesiredMute "1" mutes the music stream, and GetMute reports it as "1".
        rcs("SetMute", "InstanceID", "0", "Channel", "Master", "DesiredMute", "1");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("1", rcs("GetMute", "InstanceID", "0", "Channel", "Master").getArgumentValue("CurrentMute"));
        // FactoryDefaults is the only preset listed, and selecting it succeeds.
        assertEquals("FactoryDefaults", rcs("ListPresets", "InstanceID", "0").getArgumentValue("CurrentPresetNameList"));
        assertEquals(0, rcs("SelectPreset", "InstanceID", "0", "PresetName", "FactoryDefaults").getStatusCode());

        // An unknown preset gives 701. A channel other than Master, a volume above 100 or a mute
        // value that is not boolean gives 402. InstanceID 1 gives 702, and so does a missing
        // InstanceID.
        assertEquals(701, rcs("SelectPreset", "InstanceID", "0", "PresetName", "Other").getStatusCode());
        assertEquals(402, rcs("GetVolume", "InstanceID", "0", "Channel", "LF").getStatusCode());
        assertEquals(702, rcs("GetVolume", "InstanceID", "1", "Channel", "Master").getStatusCode());
        assertEquals(702, rcs("GetMute", "Channel", "Master").getStatusCode());
        assertEquals(402, rcs("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "101").getStatusCode());
        assertEquals(402, rcs("SetMute", "InstanceID", "0", "Channel", "Master", "DesiredMute", "maybe").getStatusCode());
        // The refused SetVolume 101 left the stream at 9 from the earlier successful call.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void transformsAreSetReadAndSentToThePlayer() {
        // The allowed list is XML with a name attribute per transform. The full string is the
        // assertion message, so a failure shows what was offered. Both getters must return the
        // identical string.
        String allowed = rcs("X_GetAllowedTransforms", "InstanceID", "0").getArgumentValue("CurrentAllowedTransformSettings");
        assertTrue(allowed, allowed.contains("name=\"Zoom\"") && allowed.contains("name=\"Volume\""));
        assertEquals(allowed, rcs("X_GetAllAvailableTransforms", "InstanceID", "0").getArgumentValue("AllAllowedTransformSettings"));

        // After X_SetTransforms, X_GetTransforms returns the XML exactly as set. The last recorded
        // broadcast carries command "Transform" and a serialized TransformItem with the same name
        // and value, which is how the setting reaches the player.
        String zoom = "<TransformSettings><Transform name=\"Zoom\"><Value>200</Value></Transform></TransformSettings>";
        assertEquals(0, rcs("X_SetTransforms", "InstanceID", "0", "DesiredTransformValues", zoom).getStatusCode());
        assertEquals(zoom, rcs("X_GetTransforms", "InstanceID", "0").getArgumentValue("CurrentTransformValues"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Transform", intent.getStringExtra("command"));
        TransformItem item = (TransformItem) intent.getSerializableExtra("transformitem");
        assertEquals("Zoom", item.getName());
        assertEquals("200", item.getValue());

        // A value of 999, a name missing from the allowed list and unparseable XML are each
        // refused with 401. The read-back that follows shows that Zoom is still 200.
        assertEquals(401, rcs("X_SetTransforms", "InstanceID", "0", "DesiredTransformValues",
                zoom.replace("200", "999")).getStatusCode());
        assertEquals(401, rcs("X_SetTransforms", "InstanceID", "0", "DesiredTransformValues",
                zoom.replace("Zoom", "Tilt")).getStatusCode());
        assertEquals(401, rcs("X_SetTransforms", "InstanceID", "0", "DesiredTransformValues", "<broken").getStatusCode());
        assertEquals(zoom, rcs("X_GetTransforms", "InstanceID", "0").getArgumentValue("CurrentTransformValues"));
    }

    @Test
    public void remoteControlAndDescriptions() {
        assertEquals(0, call(MediaRenderer.REMOTE_CONTROL, "Press", "KeyCode", "OK").getStatusCode());
        Service remote = renderer.getService(MediaRenderer.REMOTE_CONTROL);
        // A hand-built SOAP envelope names Release, which the remote-control service answers as an
        // unknown action: HTTP 500 with a fault body holding errorCode 401.
        HTTPRequest unknown = new HTTPRequest();
        unknown.setMethod("POST");
        unknown.setContent("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:Release xmlns:u=\"" + remote.getServiceType() + "\"/></s:Body></s:Envelope>");
        HTTPResponse fault = unknown.post(renderer.getAbsoluteURL(remote.getControlURL()));
        assertEquals(500, fault.getStatusCode());
        assertTrue(fault.getContentString().contains("<errorCode>401</errorCode>"));

        // The device description at the location URL names the renderer, and every service's SCPD
        // URL serves a document with an scpd element. A path the device does not serve gets 404.
        assertTrue(get(renderer.getLocation()).contains("<friendlyName>Media Center Renderer</friendlyName>"));
        for (Service service : renderer.getServiceList()) {
            assertTrue(get(renderer.getAbsoluteURL(service.getSCPDURL())).contains("<scpd"));
        }
        assertEquals(404, new HTTPRequest().post(renderer.getAbsoluteURL("/nothing")).getStatusCode());
    }

    @Test
    public void subscribersHearLastChangeUntilTheyUnsubscribe() throws Exception {
        final BlockingQueue<HTTPRequest> notifications = new LinkedBlockingQueue<HTTPRequest>();
        // The handler reads the body before queuing the request, so the test thread can read it
        // from the queue later.
        HTTPServer callback = new HTTPServer(request -> {
            request.getContent();
            notifications.add(request);
            return new HTTPResponse(200);
        });
        // Port 0 takes a free port, which getPort then supplies for the CALLBACK header.
        callback.open("127.0.0.1", 0);
        try {
            String eventURL = renderer.getAbsoluteURL(renderer.getService(MediaRenderer.RENDERING_CONTROL).getEventSubURL());
            HTTPRequest subscribe = new HTTPRequest();
            subscribe.setMethod("SUBSCRIBE");
            subscribe.setHeader("CALLBACK", "<http://127.0.0.1:" + callback.getPort() + "/cb>");
            subscribe.setHeader("NT", "upnp:event");
            subscribe.setHeader("TIMEOUT", "Second-300");
            HTTPResponse subscribed = subscribe.post(eventURL);
            String sid = subscribed.getHeaderValue("SID");
            assertNotNull(sid);
            // The renderer grants exactly the 300 seconds that were requested.
            assertEquals("Second-300", subscribed.getHeaderValue("TIMEOUT"));

            // The first event comes right after subscribing, with SEQ 0. Its LastChange value is
            // XML escaped inside the event XML, hence the &lt; and &quot; entities, and it carries
            // the current Master volume and mute.
            HTTPRequest initial = notifications.poll(5, TimeUnit.SECONDS);
            assertEquals(sid, initial.getHeaderValue("SID"));
            assertEquals("0", initial.getHeaderValue("SEQ"));
            assertTrue(initial.getContentString().contains("&lt;Volume channel=&quot;Master&quot; val=&quot;"));
            assertTrue(initial.getContentString().contains("&lt;Mute channel=&quot;Master&quot; val=&quot;"));

            // A volume change sends the next event with SEQ 1 and the new value 40.
            rcs("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "40");
            HTTPRequest change = notifications.poll(5, TimeUnit.SECONDS);
            assertEquals("1", change.getHeaderValue("SEQ"));
            assertTrue(change.getContentString().contains("Volume channel=&quot;Master&quot; val=&quot;40&quot;"));

            HTTPRequest unsubscribe = new HTTPRequest();
            unsubscribe.setMethod("UNSUBSCRIBE");
            unsubscribe.setHeader("SID", sid);
            // The first UNSUBSCRIBE removes the SID and the second gets 412. After that, a volume
            // change sends nothing within one second.
            assertEquals(200, unsubscribe.post(eventURL).getStatusCode());
            assertEquals(412, unsubscribe.post(eventURL).getStatusCode());
            rcs("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "80");
            assertNull(notifications.poll(1, TimeUnit.SECONDS));
        } finally {
            callback.close();
        }
    }

    /** One answer to an M-SEARCH sent on loopback, or null. */
    public static String search(String target) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(loopback, 0))) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(loopback));
            socket.setSoTimeout(1500);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\nST: " + target + "\r\n\r\n").getBytes();
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    public void answersSearchesForItsTypes() throws Exception {
        // The reply echoes the ST and builds the USN as UDN, "::" and device type. Its LOCATION
        // serves the description, and a search for the MediaServer type gets no reply at all.
        String answer = search(MediaRenderer.DEVICE_TYPE);
        assertNotNull(answer);
        assertTrue(answer.contains("ST: " + MediaRenderer.DEVICE_TYPE));
        assertTrue(answer.contains("USN: " + renderer.getUDN() + "::" + MediaRenderer.DEVICE_TYPE));
        // Takes the text after "LOCATION: " up to the next CRLF. A reply without that header would
        // throw here.
        String location = answer.split("LOCATION: ")[1].split("\r\n")[0];
        assertTrue(get(location).contains("Media Center Renderer"));
        assertNull(search("urn:schemas-upnp-org:device:MediaServer:1"));
    }

    @Test
    public void byebyeOnStop() throws Exception {
        // The group socket is joined before stop, so the byebye sent while stopping is caught. The
        // first datagram within three seconds must be an ssdp:byebye NOTIFY.
        try (DatagramSocket group = com.dortenia.mediacenter.core.upnp.SSDP.openGroupSocket("127.0.0.1")) {
            group.setSoTimeout(3000);
            renderer.stop();
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            group.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength());
            assertTrue(message.startsWith("NOTIFY * HTTP/1.1") && message.contains("NTS: ssdp:byebye"));
            assertFalse(renderer.isRunning());
        }
    }
}
