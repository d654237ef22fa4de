/*
 * A fake file host for download tests: files maps request paths to bytes, and each request is
 * answered from that map on a pooled thread. It honours a single Range header and paces the body
 * by slowness. Tests read back requests and headers to see what a client asked for, including
 * where a resumed download started, and close stops the server at once.
 */
package com.selrador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves files by path on loopback, with Range, at a rate that can be slowed; keeps each request. */
public class FileServer implements AutoCloseable {
    /**
     * Matches only an open range such as bytes=100- or a closed one such as bytes=100-199;
     * anything else is served whole.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "PATH START" of each request, START the range's first byte. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<com.sun.net.httpserver.Headers> headers = new CopyOnWriteArrayList<>();
    /** Milliseconds slept after each 1 KB sent. */
    public volatile int slowness;
    private final HttpServer server;
    private final String address;

    public FileServer() throws IOException {
        this("127.0.0.1");
    }

    /** On another loopback address, so that its links have a host of their own. */
    public FileServer(String address) throws IOException {
        this.address = address;
        // Port 0 gives a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.createContext("/", this::serve);
        // A cached pool runs each exchange on its own thread, so a slowed download does not hold
        // back another request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the same size always yields the same bytes and tests can
        // compare content across runs.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    public String url(String path) {
        return "http://" + address + ":" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file = files.get(path);
        // Headers are kept for every request, unknown paths included; requests below only gets the
        // ones that are served.
        headers.add(exchange.getRequestHeaders());
        if (file == null) {
            byte[] page = "<html>not found</html>".getBytes();
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        int start = 0;
        int end = file.length - 1;
        // String.valueOf turns a missing header into the text null, which fails the pattern
        // instead of throwing.
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Integer.parseInt(range.group(1));
            // An end past the file is clamped to its last byte: bytes=4096-99999 on a 10,000-byte
            // file serves 4096-9999, a length of 5904.
            if (!range.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(range.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        requests.add(path + " " + start);
        // The cookie number counts served requests so far, so the third served request sets
        // session=s3.
        exchange.getResponseHeaders().set("Set-Cookie", "session=s" + requests.size() + "; Path=/");
        exchange.sendResponseHeaders(range.matches() ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = start; at <= end; at += 1024) {
                // The last chunk is shorter: from 4096 to 9999 this writes five 1024-byte chunks
                // and then 784 bytes.
                out.write(file, at, Math.min(1024, end + 1 - at));
                // The pause after every chunk sets the rate; slowness 10 gives about 1 KB per 10
                // ms.
                if (slowness > 0) Thread.sleep(slowness);
            }
        } catch (IOException | InterruptedException e) {
            // the client broke off
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
