// Stand-in for NanoHTTPD 3.0: the statuses the app answers with.
package org.nanohttpd.protocols.http.response;

/**
 * Only four of NanoHTTPD's many statuses are defined here.
 */
public enum Status implements IStatus {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return requestStatus + " " + description;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }
}
