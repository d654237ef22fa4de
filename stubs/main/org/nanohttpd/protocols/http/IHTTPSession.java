// Stand-in for NanoHTTPD 3.0: one request as the server reads it.
package org.nanohttpd.protocols.http;

import java.io.InputStream;
import java.util.Map;

public interface IHTTPSession {
    /** The path, without the query. */
    String getUri();

    /** The query's parameters, decoded. */
    Map<String, String> getParms();

    /** The headers, their names in lower case. */
    Map<String, String> getHeaders();

    /** The body, after the headers. */
    InputStream getInputStream();
}
