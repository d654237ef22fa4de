// Stand-in for NanoHTTPD 3.0: a response of known length, its body sent by sendBody.
package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Response {
    private final IStatus status;
    private final String mimeType;
    protected InputStream data;
    protected long contentLength;

    protected Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.contentLength = totalBytes;
    }

    public static Response newFixedLengthResponse(IStatus status, String mimeType, String text) {
        // A null text throws here, where NanoHTTPD sends an empty body.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new Response(status, mimeType + "; charset=UTF-8", new ByteArrayInputStream(bytes), bytes.length);
    }

    public void send(OutputStream outputStream) throws IOException {
        // Always Connection: close and no Date header, unlike NanoHTTPD, which keeps connections
        // alive by default.
        String head = "HTTP/1.1 " + status.getDescription() + "\r\n"
                + "Content-Type: " + mimeType + "\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                + "Connection: close\r\n\r\n";
        outputStream.write(head.getBytes(StandardCharsets.UTF_8));
        sendBody(outputStream, contentLength);
        outputStream.flush();
        data.close();
    }

    protected void sendBody(OutputStream outputStream, long pending) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        for (int read; pending > 0 && (read = data.read(buffer, 0, (int) Math.min(buffer.length, pending))) > 0; pending -= read) {
            outputStream.write(buffer, 0, read);
        }
    }
}
