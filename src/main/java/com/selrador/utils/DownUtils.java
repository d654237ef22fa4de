/*
 * Network helpers for the downloader, all built on plain HttpURLConnection. File names come from a
 * URL's last path segment or from a Content-Disposition header. A cloud-disk link yields a userid
 * and fileid that parseMidUrl and buildRequestParam turn into a page request, and getPageContent
 * splits that page's "key:value" answer. The CDN methods ask the main host for other hosts, check
 * or request a cached copy, and time a test download so a caller can pick the fastest host. Every
 * request goes through open, get and query, which encode parameters as UTF-8 and read the whole
 * body.
 */
package com.selrador.utils;

import android.text.TextUtils;

import com.dradenor.rndownloadermp.HttpRequestParams;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links and the cloud service: file names, the page that gives a cloud link's address, and the
 * service's CDN hosts.
 */
public class DownUtils {

    /**
     * Used for both the connect and read timeouts, so a host that stays silent for about ten
     * seconds makes the call fail.
     */
    private static final int TIME_OUT = 10 * 1000;
    /** A cloud-disk link's path: /file/USERID/FILEID. */
    private static final Pattern CLOUD_FILE_PATH = Pattern.compile("/file/([^/]+)/([^/]+)");
    /**
     * Matches both filename="a.mp4" and filename*=UTF-8''a%20b.mp4. Group 1 stops at a quote or
     * semicolon, so from "a.mp4"; size=1 it captures a.mp4. When both forms appear, find returns
     * whichever comes first.
     */
    private static final Pattern CONTENT_DISPOSITION_NAME = Pattern.compile("filename\\*?=\"?(?:UTF-8'')?([^\";]+)");

    public static String getFileNameFromUrl(String url) {
        String path = url.split("[?#]", 2)[0];
        return decode(path.substring(path.lastIndexOf('/') + 1));
    }

    /** The name the response's Content-Disposition gives, else the link's name. */
    public static String getFileNameFromHttpHeader(HttpURLConnection connection) {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null) {
            Matcher matcher = CONTENT_DISPOSITION_NAME.matcher(disposition);
            if (matcher.find()) {
                // The captured name is URL-decoded, so %20 and + both become spaces.
                return decode(matcher.group(1));
            }
        }
        return getFileNameFromUrl(connection.getURL().toString());
    }

    /** The VIP flag ("isVip": "true") the JS side passes with the page parameters. */
    public static boolean isVip(HttpRequestParams httpRequestParams) {
        Map<String, String> params = httpRequestParams == null ? null
                : httpRequestParams.getParams(HttpRequestParams.Type.PAGE_RESULT_PARAMETERS);
        // A missing params map, or any value other than exactly "true", counts as not VIP.
        return params != null && "true".equals(params.get(ConfigKeys.IS_VIP));
    }

    /** userid and fileid of a cloud-disk link, or null where the link has none. */
    public static String[] getUseridFileid(String url) throws MalformedURLException {
        Matcher matcher = CLOUD_FILE_PATH.matcher(new URL(url).getPath());
        return matcher.find() ? new String[]{matcher.group(1), matcher.group(2)} : null;
    }

    /** The page's address: the link, on the page host when one is given. */
    public static String parseMidUrl(String originalUrl, String pageHostWithNotScheme) throws MalformedURLException {
        if (TextUtils.isEmpty(pageHostWithNotScheme)) {
            return originalUrl;
        }
        URL url = new URL(originalUrl);
        return url.getProtocol() + "://" + pageHostWithNotScheme + url.getFile();
    }

    /** Puts what the page needs from the link into properties: its userid and fileid. */
    public static void buildRequestParam(String pageUrl, Map<String, String> properties) throws MalformedURLException {
        String[] useridFileid = getUseridFileid(pageUrl);
        // A link without the /file/USERID/FILEID path leaves properties unchanged.
        if (useridFileid != null) {
            properties.put("userid", useridFileid[0]);
            properties.put("fileid", useridFileid[1]);
        }
    }

    /** The page's answer "key:value" as {key, value}. */
    public static String[] getPageContent(String pageUrl, Map<String, String> parameters, Map<String, String> headers) throws IOException {
        // The page answer is split at its first colon, so "ok:a:b" gives {"ok", "a:b"}. An empty
        // parameter map still adds the ?.
        String content = get(pageUrl + "?" + query(parameters), headers).trim();
        int colon = content.indexOf(':');
        if (colon < 0) {
            // An answer without a colon is treated as a failure rather than returned.
            throw new IOException("unknown page content: " + content);
        }
        return new String[]{content.substring(0, colon), content.substring(colon + 1)};
    }

    /**
     * Download addresses of the file on CDN hosts from the service's main host, less the hosts
     * already tried (";"-separated "http://host/"); null when there are none.
     */
    public static String[] getNewCdn(String fileName, String triedHosts, String licence) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("file", fileName);
        // A null triedHosts or licence is left out of the request, because query skips null
        // values.
        parameters.put("tried", triedHosts);
        parameters.put("licence", licence);
        try {
            // The answer is split on any whitespace, so hosts separated by spaces or newlines each
            // become one entry. An empty answer gives null, and so does any network error.
            String content = get(APPGlobals.getStringValue(ConfigKeys.MAIN_HOST_WITH_SCHEME) + "/cdn?" + query(parameters), null).trim();
            return content.isEmpty() ? null : content.split("\\s+");
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the CDN host holds the file. */
    public static boolean cacheCheck(String host, String fileName) {
        try {
            // The file name is form-encoded with URLEncoder before it is placed in the path.
            HttpURLConnection connection = open("http://" + host + "/" + encode(fileName), null);
            // HEAD asks only for the status and headers, so the check transfers no file body.
            connection.setRequestMethod("HEAD");
            // Any status other than 200, such as 206 or 404, counts as not cached.
            boolean cached = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return cached;
        } catch (IOException e) {
            return false;
        }
    }

    /** Asks the CDN host to cache the file; true when it agrees. */
    public static boolean cdnCacheFile(String host, String fileName) {
        try {
            HttpURLConnection connection = open("http://" + host + "/cache?file=" + encode(fileName), null);
            // The host's response body is ignored; only a 200 status counts as agreement.
            boolean agreed = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return agreed;
        } catch (IOException e) {
            return false;
        }
    }

    /** Milliseconds a small test download from the host took; the largest float when it failed. */
    public static float speedTest(String host) {
        // nanoTime is monotonic, so changes to the wall clock during the test do not skew the
        // result.
        long start = System.nanoTime();
        try {
            get("http://" + host + "/speedtest", null);
            // The time covers connecting, sending and reading the whole body. Dividing nanoseconds
            // by 1e6 gives milliseconds, so 250,000,000 ns becomes 250.0.
            return (System.nanoTime() - start) / 1e6f;
        } catch (IOException e) {
            // Float.MAX_VALUE puts a failed host last whenever hosts are compared by time.
            return Float.MAX_VALUE;
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIME_OUT);
        connection.setReadTimeout(TIME_OUT);
        // Caching is turned off so every check and test reaches the host instead of a stored
        // reply.
        connection.setUseCaches(false);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static String get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = open(url, headers);
        // getInputStream throws IOException on an error status. The body is read to the end, and
        // the connection is dropped in finally whether or not reading failed.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The whole body is held in memory and decoded as UTF-8, whatever charset the response
            // declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String query(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Entries with null values are skipped, and & goes only between kept entries, so {a=1,
            // b=null, c=2} gives a=1&c=2.
            if (parameter.getValue() == null) continue;
            if (query.length() > 0) query.append('&');
            query.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only converts the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            // URLDecoder throws IllegalArgumentException on a malformed escape, such as a trailing
            // %.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
