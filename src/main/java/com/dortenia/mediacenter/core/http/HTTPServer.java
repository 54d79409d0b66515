/*
 * Binds a server socket and starts a daemon accept thread. For each connection, that thread starts
 * another daemon thread, which reads one request, asks the listener for a response and writes it
 * with Connection: close. open must run before getPort returns a port and before run has a socket
 * to use. close stops the accept loop by closing the socket, which makes accept throw.
 */
package com.dortenia.mediacenter.core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on one address and answers one request on each, on a thread of its own.
 */
public class HTTPServer implements Runnable {
    private final HTTPRequestListener listener;
    private ServerSocket serverSocket;

    public HTTPServer(HTTPRequestListener listener) {
        this.listener = listener;
    }

    /** Binds to the address; port 0 takes a free one. */
    public void open(String address, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        // The thread starts after binding, so getPort already reports the bound port for the
        // thread's name.
        Thread thread = new Thread(this, "HTTPServer " + getPort());
        // Daemon threads do not keep the JVM alive on their own.
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
    }

    public void run() {
        // The loop keeps working on the socket that was bound when it started, even if the field
        // is later replaced.
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                if (server.isClosed()) {
                    // accepted while close() ran: the server is no longer there
                    socket.close();
                    return;
                }
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        handle(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // accept throws once close has run, and that ends the loop.
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket connection = socket) {
            // A read that stalls for 30 seconds throws, and the connection is closed without a
            // reply.
            connection.setSoTimeout(30000);
            HTTPRequest request = new HTTPRequest();
            // A request that cannot be parsed is dropped without any response.
            if (!request.readPacket(connection.getInputStream(), false)) {
                return;
            }
            request.setLocal(connection.getLocalAddress().getHostAddress(), connection.getLocalPort());
            HTTPResponse response = listener.httpRequestRecieved(request);
            // A null from the listener becomes a 404 response.
            if (response == null) {
                response = new HTTPResponse(HTTPStatus.NOT_FOUND);
            }
            // An unknown length becomes Content-Length 0, and HTTP.copy then writes no stream
            // bytes.
            if (response.getContentLength() < 0) {
                response.setContentLength(0);
            }
            // Exactly one request is served on each connection, whatever the client asked for.
            response.setHeader("Connection", "close");
            response.write(connection.getOutputStream());
        } catch (IOException e) {
        }
    }
}
