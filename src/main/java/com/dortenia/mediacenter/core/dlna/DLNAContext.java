/*
 * Holds the state shared by the DLNA parts: the Android context, one LocalResourceConfiguration, a
 * cached thread pool for background tasks and an optional bind address. DLNAControlpoint reads the
 * bind address when it starts and when it builds its own URL, and DLNAContextWrapper runs its
 * tasks on the executor.
 */
package com.dortenia.mediacenter.core.dlna;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What every DLNA part shares: the Android context, the settings (the address that sockets bind
 * to and SSDP goes through, the upload folder) and one task executor.
 */
public class DLNAContext {
    private final Context context;
    private final LocalResourceConfiguration localResourceConfiguration = new LocalResourceConfiguration();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "DLNA task");
            // Daemon threads, so pending or idle tasks don't keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    private String bindAddress;

    public DLNAContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public LocalResourceConfiguration getLocalResourceConfiguration() {
        return localResourceConfiguration;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** The configured address; without one, the first non-loopback IPv4 address. */
    public String getBindAddress() {
        // A found address is returned without being stored, so each call made while no address is
        // set scans again and may return a different interface's address. If no address is found,
        // or on SocketException, the result is null.
        if (bindAddress == null) {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
            }
        }
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }
}
