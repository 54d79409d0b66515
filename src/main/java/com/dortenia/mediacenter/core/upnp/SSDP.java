package com.dortenia.mediacenter.core.upnp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * SSDP sockets: the standard group, reached only through the interface of the configured address.
 */
public class SSDP {
    public static final String ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;

    public static InetSocketAddress getGroup() {
        return new InetSocketAddress(ADDRESS, PORT);
    }

    /** Receives what is sent to the group on the address's interface. */
    public static MulticastSocket openGroupSocket(String bindAddress) throws IOException {
        // Bound to the group's port 1900, so it receives every message sent to the group.
        MulticastSocket socket = new MulticastSocket(getGroup());
        socket.joinGroup(getGroup(), getInterface(bindAddress));
        return socket;
    }

    /** Bound to the address; sends to the group through its interface and gets unicast answers. */
    public static MulticastSocket openUnicastSocket(String bindAddress) throws IOException {
        // Port 0 lets the system pick a free port; answers to an M-SEARCH sent from this socket
        // come back unicast to it.
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(bindAddress), 0));
        socket.setNetworkInterface(getInterface(bindAddress));
        return socket;
    }

    /**
     * Finds the interface that holds the configured address.
     */
    private static NetworkInterface getInterface(String bindAddress) throws IOException {
        return NetworkInterface.getByInetAddress(InetAddress.getByName(bindAddress));
    }
}
