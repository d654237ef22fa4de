// Stand-in for NanoHTTPD 3.0, which no registry serves: a small HTTP/1.1 server, one thread per
// connection, one request per connection.
package org.nanohttpd.protocols.http;

import android.net.Uri;

import org.nanohttpd.protocols.http.response.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class NanoHTTPD {
    public static final String MIME_PLAINTEXT = "text/plain";

    private final int port;
    private volatile ServerSocket serverSocket;
    private Thread listenThread;

    public NanoHTTPD(int port) {
        this.port = port;
    }

    public abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        final ServerSocket listening = serverSocket;
        listenThread = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    // Unlike NanoHTTPD's five-second default, accepted sockets get no read timeout
                    // here, so a silent client holds its thread.
                    Socket socket = listening.accept();
                    new Thread(() -> handle(socket), "NanoHttpd Request").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "NanoHttpd Main Listener");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /**
     * Unlike NanoHTTPD, whose stop also closes open connections, this closes only the listening
     * socket.
     */
    public void stop() {
        try {
            serverSocket.close();
            listenThread.join();
        } catch (IOException | InterruptedException e) {
            // already stopped
        }
    }

    public boolean isAlive() {
        return serverSocket != null && !serverSocket.isClosed() && listenThread != null && listenThread.isAlive();
    }

    private void handle(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // A request line without a path is served as "/" here, where NanoHTTPD answers 400 Bad
            // Request.
            Uri uri = Uri.parse(request.length > 1 ? request[1] : "/");
            Map<String, String> parms = new HashMap<>();
            for (String name : uri.getQueryParameterNames()) parms.put(name, uri.getQueryParameter(name));
            serve(new IHTTPSession() {
                @Override
                public String getUri() {
                    return uri.getPath();
                }

                @Override
                public Map<String, String> getParms() {
                    return parms;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }

                @Override
                public InputStream getInputStream() {
                    return in;
                }
            }).send(connection.getOutputStream());
        } catch (IOException | RuntimeException e) {
            // the peer broke off
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }
}
