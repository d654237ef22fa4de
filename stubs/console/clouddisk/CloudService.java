// Stand-in for the cloud-disk service, which can't be had here: one small HTTP service on loopback.
// The main host (127.0.0.1, a free port) answers the page of a cloud link, /file/USERID/FILEID,
// with "downUrl:ADDRESS" on the first CDN the file was placed on, or "waitseconds:N" while a user
// who is not VIP waits between downloads; and /cdn?file=&tried=&licence= with the addresses of the
// file on the CDN hosts it runs, less those tried. Each CDN host, on its own loopback address at
// port 80, serves the files it holds with Range (HEAD: the cache check), /cache?file= copies a file
// from the service's store, /speedtest a small body, each at the host's rate. No user is VIP
// unless a caller's own setVip makes one.
package clouddisk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudService implements AutoCloseable {
    public static final int WAIT_SECONDS = 60;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, List<String>> placed = new ConcurrentHashMap<>();
    private final Map<String, Cdn> cdns = new LinkedHashMap<>();
    private final Set<String> vips = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> lastGranted = new ConcurrentHashMap<>();
    private final HttpServer main;

    /** Starts the main host and cdnCount CDN hosts, 127.0.0.2 upward. */
    public CloudService(int cdnCount) throws IOException {
        main = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        main.createContext("/file/", this::page);
        main.createContext("/cdn", this::cdnList);
        main.setExecutor(Executors.newCachedThreadPool());
        main.start();
        for (int i = 0; i < cdnCount; i++) {
            Cdn cdn = new Cdn("127.0.0." + (2 + i));
            cdns.put(cdn.host, cdn);
        }
    }

    public String mainHostWithScheme() {
        return "http://" + pageHost();
    }

    public String pageHost() {
        return "127.0.0.1:" + main.getAddress().getPort();
    }

    public String link(String userid, String fileid) {
        return mainHostWithScheme() + "/file/" + userid + "/" + fileid;
    }

    public Cdn cdn(String host) {
        return cdns.get(host);
    }

    public List<String> cdnHosts() {
        return new ArrayList<>(cdns.keySet());
    }

    /** Stores the file and places it on the given CDN hosts. */
    public void put(String fileid, String name, byte[] content, String... hosts) {
        store.put(fileid, content);
        names.put(fileid, name);
        for (String host : hosts) cdns.get(host).place(fileid);
    }

    public void setVip(String user) {
        vips.add(user);
    }

    private void page(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String fileid = path[path.length - 1];
        String user = query(exchange).getOrDefault("user", "guest");
        String answer;
        long now = System.currentTimeMillis();
        long waited = (now - lastGranted.getOrDefault(user, 0L)) / 1000;
        List<String> hosts = placed.getOrDefault(fileid, new ArrayList<>());
        if (!store.containsKey(fileid) || hosts.isEmpty()) {
            answer = "error:no such file " + fileid;
        } else if (!vips.contains(user) && waited < WAIT_SECONDS) {
            answer = "waitseconds:" + (WAIT_SECONDS - waited);
        } else {
            lastGranted.put(user, now);
            answer = "downUrl:http://" + hosts.get(0) + "/" + fileid;
        }
        send(exchange, 200, answer);
    }

    private void cdnList(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        StringBuilder list = new StringBuilder();
        if (!query.getOrDefault("licence", "").isEmpty()) {
            for (String host : cdns.keySet()) {
                if (!query.getOrDefault("tried", "").contains("http://" + host + "/")) {
                    list.append("http://").append(host).append('/').append(query.get("file")).append('\n');
                }
            }
        }
        send(exchange, 200, list.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (body.length == 0) exchange.getResponseHeaders().set("Content-Length", "0");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        main.stop(0);
        for (Cdn cdn : cdns.values()) cdn.server.stop(0);
    }

    /** One CDN host: the files it holds, served at its rate. */
    public class Cdn {
        public final String host;
        public final Set<String> files = ConcurrentHashMap.newKeySet();
        /** "PATH START" of each file request. */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        /** Bytes a second, 0 for no limit. */
        public volatile int rate;
        private final HttpServer server;

        Cdn(String host) throws IOException {
            this.host = host;
            server = HttpServer.create(new InetSocketAddress(host, 80), 0);
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        public void place(String fileid) {
            files.add(fileid);
            placed.computeIfAbsent(fileid, id -> new CopyOnWriteArrayList<>()).add(host);
        }

        /** Drops the file; the service no longer sends its users here for it. */
        public void evict(String fileid) {
            files.remove(fileid);
            placed.get(fileid).remove(host);
        }

        private void serve(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/speedtest")) {
                body(exchange, new byte[16 * 1024], 0, 16 * 1024 - 1, 200);
            } else if (path.equals("/cache")) {
                String fileid = query(exchange).get("file");
                boolean stored = fileid != null && store.containsKey(fileid);
                if (stored && !files.contains(fileid)) place(fileid);
                send(exchange, stored ? 200 : 404, "");
            } else {
                String fileid = path.substring(1);
                byte[] content = files.contains(fileid) ? store.get(fileid) : null;
                if (content == null || exchange.getRequestMethod().equals("HEAD")) {
                    send(exchange, content == null ? 404 : 200, "");
                    return;
                }
                int start = 0;
                int end = content.length - 1;
                Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                if (range.matches()) {
                    start = Integer.parseInt(range.group(1));
                    if (!range.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(range.group(2)));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
                }
                requests.add(path + " " + start);
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(names.get(fileid), StandardCharsets.UTF_8));
                body(exchange, content, start, end, range.matches() ? 206 : 200);
            }
        }

        private void body(HttpExchange exchange, byte[] content, int start, int end, int status) throws IOException {
            exchange.sendResponseHeaders(status, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = start; at <= end; at += 1024) {
                    out.write(content, at, Math.min(1024, end + 1 - at));
                    if (rate > 0) Thread.sleep(1024 * 1000L / rate);
                }
            } catch (IOException | InterruptedException e) {
                // the client broke off
            }
        }
    }
}
