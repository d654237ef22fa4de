/*
 * Serves one peer-to-peer share session over NanoHTTPD. serve checks that the path's first segment
 * equals the key, then either streams a local file out or writes an upload to disk. Each transfer
 * gets a ShareFile record with a fresh id, and the TransferListener hears when it starts,
 * progresses and ends. Outgoing progress is handled by TransferResponse, which receives the same
 * task and listener. Ids come from a static counter shared by all server instances and kept above
 * ShareFileTaskManager's index.
 */
package com.sydario;

import android.os.Environment;

import com.sydario.entities.ShareFile;
import com.sydario.listener.TransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * The share server. Each request names the key first: GET /KEY/send?path=FILE lets a peer download
 * a file of this device, POST /KEY/get?name=NAME uploads the body into the yundown folder.
 */
public class HttpServer extends NanoHTTPD {
    /**
     * Shared by all instances and changed only inside the synchronized nextTaskId, so concurrent
     * requests never get the same id.
     */
    private static int taskIndex = 0;
    private final TransferListener listener;
    private final String key;

    public HttpServer(int port, TransferListener listener, String key) {
        super(port);
        this.listener = listener;
        this.key = key;
    }

    /** An id above those the task manager has handed out. */
    private static synchronized int nextTaskId() {
        // If the manager's index is 7 and this counter is 3, the next id is 8. A later call with
        // both at 8 gives 9.
        taskIndex = Math.max(taskIndex, ShareFileTaskManager.getIndex()) + 1;
        return taskIndex;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // "/k/send" splits into {"", "k", "send"}, which is why the length must be 3 and the key
        // sits at index 1. Any other shape is refused.
        String[] parts = session.getUri().split("/");
        if (parts.length != 3 || !parts[1].equals(key)) {
            return Response.newFixedLengthResponse(Status.FORBIDDEN, MIME_PLAINTEXT, "invalid key");
        }
        // The parameter read depends on the action: path for send, name for anything else. An
        // unknown action is then rejected by the check below.
        String argument = parts[2].equals("send") ? session.getParms().get("path") : session.getParms().get("name");
        if (argument == null || !(parts[2].equals("send") || parts[2].equals("get"))) {
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, MIME_PLAINTEXT, "bad request");
        }
        // For an upload only the last name component is kept, so name=../x writes x into the
        // upload folder.
        return parts[2].equals("send") ? send(new File(argument)) : receive(session, new File(argument).getName());
    }

    private Response send(File file) {
        try {
            // A missing or unreadable file makes FileInputStream throw an IOException, which
            // becomes the 404 below.
            InputStream data = new FileInputStream(file);
            // State 1 marks the transfer as running, and the listener hears about it before any
            // byte is sent.
            ShareFile task = new ShareFile(nextTaskId(), file.getName(), file.getPath(), file.length(), "send", System.currentTimeMillis(), 1);
            listener.onNewTask(task);
            return TransferResponse.newFixedLengthResponse(Status.OK, "application/octet-stream", data, file.length(), task, listener);
        } catch (IOException e) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, MIME_PLAINTEXT, "no such file");
        }
    }

    private Response receive(IHTTPSession session, String name) {
        // NanoHTTPD reports header names in lower case, hence this key. A missing length counts as
        // 0, which writes an empty file and reports success at once.
        long size = Long.parseLong(session.getHeaders().getOrDefault("content-length", "0"));
        File folder = new File(Environment.getExternalStorageDirectory(), "yundown");
        // The result is ignored. If the folder cannot be made, opening the file throws and the
        // upload is reported as stopped.
        folder.mkdirs();
        File file = new File(folder, name);
        ShareFile task = new ShareFile(nextTaskId(), name, file.getPath(), size, "get", System.currentTimeMillis(), 1);
        listener.onNewTask(task);
        InputStream in = session.getInputStream();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            long received = 0;
            long begin = System.currentTimeMillis();
            while (received < size) {
                // Never reads past the declared length, and each read takes at most 16 KiB.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, size - received));
                // The stream ending before size bytes have arrived means the peer stopped early.
                if (read < 0) {
                    throw new IOException("upload broken off at " + received + " of " + size);
                }
                out.write(buffer, 0, read);
                received += read;
                // Progress is reported at most about once a second, as a whole percent: 5,000,000
                // of 20,000,000 bytes gives 25.
                if (System.currentTimeMillis() - begin > 1000) {
                    listener.onProcess(task, received * 100 / size);
                    begin = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            // State 2 marks failure. The partial file is not removed here.
            task.setState(2);
            listener.onStop(task);
            return Response.newFixedLengthResponse(Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        // Reached only after try-with-resources has closed the file, so the file is complete when
        // onEnd runs.
        task.setState(3);
        listener.onEnd(task);
        return Response.newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, "ok");
    }
}
