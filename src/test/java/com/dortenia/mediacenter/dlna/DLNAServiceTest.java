/*
 * Runs the whole DLNA service under Robolectric on a chosen bind address and checks that all its
 * parts start and stop together. After create, the media server and renderer must answer SSDP
 * searches with their own locations and serve descriptions that name their device types. The
 * player must discover both devices by UDN and return the same Device objects as the downloader,
 * and the transfer part must be running. On destroy, byebye messages for exactly the two device
 * UDNs must arrive, and both description URLs must then answer 500.
 */
package com.dortenia.mediacenter.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.SSDP;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;
import com.dortenia.mediacenter.dlna.dmr.MediaRendererTest;
import com.dortenia.mediacenter.dlna.dms.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also the start command: -Ddlna.address, -Ddlna.upload and -Ddlna.seconds (how long the devices
 * stay up, 0 by default) set its run.
 */
@RunWith(RobolectricTestRunner.class)
public class DLNAServiceTest {
    private static String location(String searchTarget) throws Exception {
        // Takes the LOCATION header value from the search answer, up to the CRLF that ends its
        // line.
        return MediaRendererTest.search(searchTarget).split("LOCATION: ")[1].split("\r\n")[0];
    }

    @Test
    public void startsAndJoinsEveryPart() throws Exception {
        // By default the upload directory is up under the app's files directory; the service must
        // create it, as the assertion below checks.
        File upload = new File(System.getProperty("dlna.upload", RuntimeEnvironment.getApplication().getFilesDir() + "/up"));
        // commit writes synchronously, so both preferences are stored before the service is
        // created below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DLNAService.KEY_BIND_ADDRESS, System.getProperty("dlna.address", "127.0.0.1"))
                .putString(DLNAService.KEY_UPLOAD_PATH, upload.getPath()).commit();
        ServiceController<DLNAService> controller = Robolectric.buildService(DLNAService.class).create();
        DLNAService service = controller.get();
        assertEquals("com.dortenia.mediacenter", service.getPackageName());
        MediaServer server = service.getMediaServer();
        MediaRenderer renderer = service.getMediaRenderer();
        System.out.println("MediaServer:   " + server.getLocation() + "\nMediaRenderer: " + renderer.getLocation());

        assertTrue(upload.isDirectory());
        assertEquals(server.getLocation(), location(MediaServer.DEVICE_TYPE));
        assertEquals(renderer.getLocation(), location(MediaRenderer.DEVICE_TYPE));
        assertTrue(new HTTPRequest().post(server.getLocation()).getContentString().contains(MediaServer.DEVICE_TYPE));
        assertTrue(new HTTPRequest().post(renderer.getLocation()).getContentString().contains(MediaRenderer.DEVICE_TYPE));
        // A concurrent set, so the listener's additions and the polling loop's reads can happen on
        // different threads.
        final Set<String> found = ConcurrentHashMap.newKeySet();
        service.getDigitalMediaPlayer().addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device device) {
                found.add(device.getUDN());
            }

            public void deviceRemoved(Device device) {
                found.remove(device.getUDN());
            }
        });
        // Clearing first means both UDNs must be found by this search, not carried over from
        // earlier discovery.
        service.getDigitalMediaPlayer().removeAllDevice();
        service.getDigitalMediaPlayer().search();
        // Polls up to 100 times at 50 ms, about 5 seconds, until both devices are found.
        for (int i = 0; i < 100 && !found.containsAll(Set.of(server.getUDN(), renderer.getUDN())); i++) {
            Thread.sleep(50);
        }
        assertTrue(found.containsAll(Set.of(server.getUDN(), renderer.getUDN())));
        // The very same Device object must come back from the player and the downloader, not two
        // copies.
        assertSame(service.getDigitalMediaPlayer().getDevice(server.getUDN()),
                service.getDigitalMediaDownloader().getDevice(server.getUDN()));
        assertTrue(service.getDigitalMediaTransfer().isRunning());

        // The default of 0 goes straight on; a larger value keeps the devices up for that many
        // seconds.
        Thread.sleep(1000L * Integer.getInteger("dlna.seconds", 0));
        // The group socket is opened before destroy so no byebye sent during shutdown is missed;
        // each receive waits at most 3 seconds, and a timeout throws and fails the test.
        try (DatagramSocket group = SSDP.openGroupSocket("127.0.0.1")) {
            group.setSoTimeout(3000);
            controller.destroy();
            Set<String> byebye = new HashSet<String>();
            while (byebye.size() < 2) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                group.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength());
                if (message.contains("NTS: ssdp:byebye")) {
                    // The UDN is the USN value before its first ::, so the several byebyes of one
                    // device collapse into one set entry.
                    byebye.add(message.split("USN: ")[1].split("::")[0].trim());
                }
            }
            assertEquals(Set.of(server.getUDN(), renderer.getUDN()), byebye);
        }
        assertEquals(500, new HTTPRequest().post(server.getLocation()).getStatusCode());
        assertEquals(500, new HTTPRequest().post(renderer.getLocation()).getStatusCode());
    }
}
