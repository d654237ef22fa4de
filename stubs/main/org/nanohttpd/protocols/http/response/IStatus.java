// Stand-in for NanoHTTPD 3.0, which no registry serves (only 2.x, whose Response can't be
// extended so): a response status.
package org.nanohttpd.protocols.http.response;

public interface IStatus {
    String getDescription();

    int getRequestStatus();
}
