/*
 * Runs the file-share module's loopback HTTP server under Robolectric and talks to it over raw
 * sockets, as a peer would. GET /KEY/send?path= downloads a file, and POST /KEY/get?name= uploads
 * one into yundown. Each test starts the server with key k1 and writes a 6 MiB random file to
 * share. It then follows each transfer through the module's events (onNewTask, onProcess, onEnd,
 * onStop) and the stored list from getTransfedFiles. tearDown stops the server so that the next
 * setUp can start a fresh one.
 */
package com.sydario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selrador.FileServer;
import com.selrador.TestApp;
import com.selrador.TestApp.Answer;
import com.selrador.TestApp.Events;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RNReactNativeFileShareModuleTest {
    /**
     * At 6 MiB, the file is large enough that a transfer is still running while the test inspects
     * it.
     */
    private static final byte[] CONTENT = FileServer.randomBytes(6 * 1024 * 1024);

    private RNReactNativeFileShareModule module;
    private Events events;
    private File shared;
    private int port;

    @Before
    public void setUp() throws Exception {
        events = new Events();
        TestApp.start();
        module = TestApp.module("RNReactNativeFileShare");
        shared = new File(Environment.getExternalStorageDirectory(), "shared.bin");
        Files.write(shared.toPath(), CONTENT);
        Answer started = new Answer();
        module.startServer("http://share.example/s/k1", "k1", started, new Answer());
        Object[] address = (Object[]) started.value();
        assertEquals("k1", address[1]);
        port = Integer.parseInt(((String) address[0]).replace("127.0.0.1:", ""));
    }

    @After
    public void tearDown() {
        module.stopServer();
        events.close();
    }

    /** Sends the request's head and body; the peer's receive buffer is kept small. */
    private Socket request(String head, byte[] body, int bodyLength) throws Exception {
        // The small receive buffer, together with the reader's delays, keeps the server's writes
        // blocked so a download stays in progress. Content-Length always states the full body
        // while only bodyLength bytes are sent, which is how a broken upload is made.
        Socket peer = new Socket();
        peer.setReceiveBufferSize(8192);
        peer.connect(new InetSocketAddress("127.0.0.1", port));
        OutputStream out = peer.getOutputStream();
        out.write((head + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body, 0, bodyLength);
        out.flush();
        return peer;
    }

    private static byte[] readBody(Socket peer, int delayPer64k) throws Exception {
        InputStream in = peer.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) != -1; ) {
            all.write(buffer, 0, read);
            // The sleep follows each read whatever its size, so it slows the peer rather than
            // holding an exact rate.
            if (delayPer64k > 0) Thread.sleep(delayPer64k);
        }
        // ISO-8859-1 maps every byte to one char, so the index of the blank line after the headers
        // is also a byte offset. The body starts four bytes after it.
        String response = all.toString("ISO-8859-1");
        int body = response.indexOf("\r\n\r\n") + 4;
        byte[] bytes = all.toByteArray();
        return java.util.Arrays.copyOfRange(bytes, body, bytes.length);
    }

    private JSONArray transfers() throws Exception {
        Answer list = new Answer();
        module.getTransfedFiles(list);
        return new JSONArray((String) list.value());
    }

    @Test
    public void serverChecksTheKeyAndStops() throws Exception {
        Answer alive = new Answer();
        module.serverIsAlive(alive);
        assertEquals(true, alive.value());
        // A key other than the one the server started with gets an invalid-key body instead of the
        // file.
        try (Socket peer = request("GET /k2/send?path=" + shared.getPath() + " HTTP/1.1", new byte[0], 0)) {
            assertTrue(new String(readBody(peer, 0), StandardCharsets.UTF_8).contains("invalid key"));
        }

        Answer failed = new Answer();
        // The key must match the last part of the URL, so "other" against .../k1 rejects with the
        // invalid-url message.
        module.startServer("http://share.example/s/k1", "other", new Answer(), failed);
        assertEquals("无效的url", failed.value());

        // stopServer must also empty yundown/transferTemp, after which serverIsAlive answers
        // false.
        File temp = new File(Environment.getExternalStorageDirectory(), "yundown/transferTemp/part");
        temp.getParentFile().mkdirs();
        temp.createNewFile();
        module.stopServer();
        module.serverIsAlive(alive);
        assertEquals(false, alive.value());
        assertFalse(temp.exists());
    }

    @Test
    public void peerDownloadsWholeWithProgressAndARepeatIsDropped() throws Exception {
        String head = "GET /k1/send?path=" + shared.getPath() + " HTTP/1.1";
        try (Socket peer = request(head, new byte[0], 0)) {
            JSONObject task = new JSONObject(events.await("onNewTask", 1).getString("file"));
            assertEquals("send", task.getString("mode"));
            // A running task is stored with state 2, and the onEnd check below expects 3 once it
            // finishes.
            assertEquals(2, transfers().getJSONObject(0).getInt("state"));
            // The same request, sent while the first still runs, must not make a second task. The
            // sleep gives the server time to react before the count is taken.
            try (Socket repeat = request(head, new byte[0], 0)) {
                Thread.sleep(300);
                assertEquals(1, events.all("onNewTask").size());
                assertArrayEquals(CONTENT, readBody(peer, 12));
            }
        }
        JSONObject done = new JSONObject(events.await("onEnd", 1).getString("file"));
        assertEquals(3, done.getInt("state"));
        assertFalse(events.all("onProcess").isEmpty());
    }

    @Test
    public void peerThatBreaksOffFailsTheTask() throws Exception {
        try (Socket peer = request("GET /k1/send?path=" + shared.getPath() + " HTTP/1.1", new byte[0], 0)) {
            // Reading a little and closing breaks the download off. The record then keeps state 2
            // and the file's path.
            peer.getInputStream().read(new byte[1024]);
        }
        events.await("onStop", 1);
        JSONObject stored = transfers().getJSONObject(0);
        assertEquals(2, stored.getInt("state"));
        assertEquals(shared.getPath(), stored.getString("path"));
    }

    @Test
    public void uploadIsWrittenWholeAndABrokenOneLeavesNoFile() throws Exception {
        File received = new File(Environment.getExternalStorageDirectory(), "yundown/up.bin");
        try (Socket peer = request("POST /k1/get?name=up.bin HTTP/1.1", CONTENT, CONTENT.length)) {
            readBody(peer, 0);
        }
        events.await("onEnd", 1);
        assertArrayEquals(CONTENT, Files.readAllBytes(received.toPath()));

        File broken = new File(Environment.getExternalStorageDirectory(), "yundown/broken.bin");
        // Only half the declared body is sent. The second onNewTask belongs to this upload, and
        // closing the socket must then leave no partial broken.bin.
        try (Socket peer = request("POST /k1/get?name=broken.bin HTTP/1.1", CONTENT, CONTENT.length / 2)) {
            events.await("onNewTask", 2);
        }
        events.await("onStop", 1);
        assertFalse(broken.exists());
    }

    @Test
    public void storedTransfersAreListedAndDeleted() throws Exception {
        try (Socket peer = request("POST /k1/get?name=kept.bin HTTP/1.1", CONTENT, CONTENT.length)) {
            readBody(peer, 0);
        }
        events.await("onEnd", 1);
        JSONObject upload = transfers().getJSONObject(0);
        assertEquals("get", upload.getString("mode"));
        Answer exists = new Answer();
        module.isExists(upload.getString("path"), exists);
        assertEquals(true, exists.value());

        // delete takes the taskId as a string, removes the received file and drops its record,
        // leaving the list empty.
        module.delete(String.valueOf(upload.getInt("taskId")));
        module.isExists(upload.getString("path"), exists);
        assertEquals(false, exists.value());
        assertEquals(0, transfers().length());
    }
}
