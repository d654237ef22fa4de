/*
 * Exercises RNDownloader end to end under Robolectric with a local FileServer. It covers link
 * parsing, waits for non-VIP users, whole downloads, pause, resume after the React host is
 * rebuilt, queues, restarts, listings, deletion, cloud-id helpers, socket transfer and reading a
 * file while it downloads. Each test adds tasks, waits for the module's events by name or task id,
 * then compares the saved bytes with the served ones. The disposed flag tells tearDown whether the
 * module may still be called.
 */
package com.dradenor.rndownloadermp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.galsaTec.SocketTest;
import com.facebook.react.bridge.WritableMap;
import com.selrador.FileServer;
import com.selrador.MainActivity;
import com.selrador.TestApp;
import com.selrador.TestApp.Answer;
import com.selrador.TestApp.Events;
import com.selrador.preferences.APPGlobals;
import com.selrador.storage.SelraDorMediaDataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class RNDownloaderTest {
    /**
     * Shared request parameters: the X-Token header is expected on the server's requests, and the
     * page parameters are empty, so the user is not VIP.
     */
    private static final String PARAMS = "{\"DOWNLOAD_PROPERTIES\":{\"X-Token\":\"t1\"},\"PAGE_RESULT_PARAMETERS\":{}}";
    /**
     * The movie is 300 KiB: smaller than the 4 MiB piece length set in setUp and three times the
     * 100 KiB length some tests use instead.
     */
    private static final byte[] MOVIE = FileServer.randomBytes(300 * 1024);

    private FileServer server;
    private Events events;
    private RNDownloader downloader;
    /**
     * Set once the module has been disposed or a pauseAllTasks call hung, so tearDown does not
     * call it again.
     */
    private boolean disposed;

    @Before
    public void setUp() throws Exception {
        for (String key : new String[]{"isMemberPauseEnable", "waitInBackgroundEnable", "downloadPieceLen", "downloadBlockBuffer"}) {
            APPGlobals.setValue(key, "");
        }
        APPGlobals.setValue("isMemberPauseEnable", "false");
        APPGlobals.setValue("waitInBackgroundEnable", "false");
        APPGlobals.setValue("downloadPieceLen", String.valueOf(4 * 1024 * 1024));
        APPGlobals.setValue("downloadBlockBuffer", String.valueOf(16 * 1024));
        server = new FileServer();
        server.files.put("/movie.bin", MOVIE);
        server.files.put("/song.mp3", FileServer.randomBytes(50 * 1024));
        events = new Events();
        TestApp.start();
        downloader = TestApp.module("RNDownloader");
        // Every test starts from PARAMS, so the X-Token header and non-VIP page apply unless a
        // test replaces them.
        downloader.initHttpRequestParams(map(PARAMS));
    }

    @After
    public void tearDown() {
        if (!disposed) downloader.pauseAllTasks();
        events.close();
        server.close();
    }

    private static JavaOnlyMap map(String json) throws Exception {
        return new JavaOnlyMap(new JSONObject(json));
    }

    private static String md5(String text) throws Exception {
        // The %032x format restores the leading zeros BigInteger drops, giving the 32-digit
        // lowercase hex the module's hashes are compared with.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** Adds a straight link and waits for its parse; returns the task id. */
    private int add(String path, boolean isParallel) throws Exception {
        Answer promise = new Answer();
        // Type 0 is a straight server link; in these tests, isParallel true is what brings on the
        // non-VIP wait.
        downloader.addTask(server.url(path), 0, "", "", isParallel, promise);
        return new JSONObject((String) promise.value()).getInt("id");
    }

    private int addParsed(String path) throws Exception {
        int taskId = add(path, false);
        // Matches the parse event by task id rather than by count, so it works however many other
        // tasks have already parsed.
        TestApp.waitFor(() -> events.all("OnTaskParseCompleted").stream().anyMatch(e -> e.optInt("taskId") == taskId));
        return taskId;
    }

    private long count(String event, int taskId) {
        return events.all(event).stream().filter(e -> e.optInt("taskId") == taskId).count();
    }

    private void awaitCompleted(int taskId) {
        TestApp.waitFor(() -> events.all("OnDownloadCompleted").stream().anyMatch(e -> e.optInt("taskId") == taskId));
    }

    private static File saved(String folder, String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), folder), name);
    }

    @Test
    public void addTaskParsesTheFileWithTheLoginLicenceAndHeaders() throws Exception {
        downloader.userLogin("Alice", "", map(PARAMS));
        assertEquals(md5("aliceyundownapp"), APPGlobals.getValue("licence"));

        add("/movie.bin", false);
        JSONObject task = new JSONObject(events.await("OnTaskParseCompleted", 1).getString("taskJSON"));
        assertEquals("movie", task.getString("name"));
        assertEquals("bin", task.getString("extension"));
        assertEquals(MOVIE.length, task.getLong("size"));
        assertEquals("t1", server.headers.get(0).getFirst("X-Token"));

        // an error page's length is not the file's size
        add("/gone.bin", false);
        assertEquals("can't get the file size", events.await("OnTaskParseCompleted", 2).getString("errorMsg"));
    }

    @Test
    public void userWhoIsNotVipWaits() throws Exception {
        add("/movie.bin", true);
        // With no login the user is not VIP, so a parallel add waits 30 seconds, and no parse
        // event comes while it waits.
        assertEquals(30, events.await("OnWaitTimeCountDown", 1).getInt("waitSeconds"));
        assertTrue(events.all("OnTaskParseCompleted").isEmpty());
    }

    @Test
    public void waitInBackgroundCountsDownToItsEnd() throws Exception {
        downloader.initGlobalConfig(map("{\"waitInBackgroundEnable\":\"true\"}"));
        add("/movie.bin", true);
        // With waitInBackgroundEnable, the parse ends at once with the wait as its error text, and
        // the countdown goes on by itself.
        assertEquals("waitseconds:30", events.await("OnTaskParseCompleted", 1).getString("errorMsg"));
        // pausing another task leaves the countdown running
        downloader.pause(addParsed("/song.mp3"));
        // Idling the main looper 33 seconds, three past the 30-second wait, lets every countdown
        // tick run; 29 or more ticks and exactly one OnWaitTimeOver show the countdown reached its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
        assertEquals(1, events.all("OnWaitTimeOver").size());
        assertTrue(events.all("OnWaitTimeCountDown").size() >= 29);
    }

    @Test
    public void startDownloadsWholeIntoTheSaveFolderWithProgress() throws Exception {
        // no download properties: the server's cookies start a map of their own
        downloader.initHttpRequestParams(map("{\"DOWNLOAD_PROPERTIES\":null,\"PAGE_RESULT_PARAMETERS\":{}}"));
        // Downloads now land in mine/ under external storage instead of yundown/download.
        downloader.updateLocalStoreDir("mine/");
        // Slowing the server keeps the download running long enough to pause it 200 ms after it
        // starts.
        server.slowness = 5;
        int taskId = addParsed("/movie.bin");
        downloader.start(taskId, false);
        events.await("OnDownloadStarted", 1);
        Thread.sleep(200);
        // started again at once, while the paused worker still holds its piece
        downloader.pause(taskId);
        downloader.start(taskId, false);
        awaitCompleted(taskId);
        assertFalse(events.all("OnDownloadProcess").isEmpty());
        // Despite the pause and immediate restart, the saved bytes must equal the movie exactly
        // and progress events must have been sent.
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("mine", "movie.bin").toPath()));
    }

    @Test
    public void startIntentThatComesBeforeTheManagerWaitsForIt() throws Exception {
        int taskId = addParsed("/movie.bin");
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, DownloadService.class);
        Intent intent = new Intent().setComponent(name).putExtra("isWaitLimitAvailable", false)
                .putExtra(DownloadService.TASK_COMMAND_TYPE, DownloadService.START_COMMAND).putExtra("taskId", taskId);
        // a service restarted with its intent, before any client has bound
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The start command arrives before any binding; registering the binder afterwards and
        // calling initialize lets the module bind, and the queued task must then complete.
        service.onStartCommand(intent, 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        downloader.initialize();
        awaitCompleted(taskId);
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("yundown/download", "movie.bin").toPath()));
    }

    @Test
    public void resumeAfterTheAppRestartsGoesOnFromTheStoredPiecesOrStartsOver() throws Exception {
        // clip.bin serves the same bytes under its own name, giving the second run a task and a
        // saved file of its own.
        APPGlobals.setValue("downloadPieceLen", String.valueOf(100 * 1024));
        server.files.put("/clip.bin", MOVIE);
        // with member pause the pieces resume; without it the one piece can't, and starts over
        String[][] runs = {{"true", "/movie.bin"}, {"false", "/clip.bin"}};
        for (int run = 1; run <= runs.length; run++) {
            boolean resumable = runs[run - 1][0].equals("true");
            String path = runs[run - 1][1];
            APPGlobals.setValue("isMemberPauseEnable", runs[run - 1][0]);
            server.slowness = 10;
            int taskId = addParsed(path);
            downloader.start(taskId, false);
            events.await("OnDownloadStarted", run);
            // 600 ms at slowness 10 lets part of the file arrive before the pause.
            Thread.sleep(600);
            downloader.pause(taskId);
            events.await("OnDownloadPaused", run);

            // Clearing the React Native host and fetching the module again stands for an app
            // restart; the new module needs its request parameters set again before resuming.
            MainActivity.mainApplication.getReactNativeHost().clear();
            downloader = TestApp.module("RNDownloader");
            TestApp.idle();
            downloader.initHttpRequestParams(map(PARAMS));
            // Requests before this index belong to the first session; entries take the form
            // "<path> <start offset>", as the asserts below read them.
            int before = server.requests.size();
            server.slowness = 0;
            downloader.resume(taskId, false);
            awaitCompleted(taskId);
            assertArrayEquals(path, MOVIE, Files.readAllBytes(saved("yundown/download", path.substring(1)).toPath()));
            List<String> resumed = server.requests.subList(before, server.requests.size());
            if (!resumable) {
                // Without member pause, the first request after the restart starts again at offset
                // 0.
                assertEquals(path + " 0", resumed.get(0));
                continue;
            }
            boolean resumedInsideFirstPiece = false;
            // With member pause, no request starts at 0, and at least one starts strictly inside
            // the first 100 KiB piece (offset below 102400), so the download went on from the
            // stored position, not from a piece boundary.
            for (String request : resumed) {
                int start = Integer.parseInt(request.split(" ")[1]);
                assertTrue(request, start > 0);
                resumedInsideFirstPiece |= start < 100 * 1024;
            }
            assertTrue(server.requests.toString(), resumedInsideFirstPiece);
        }
    }

    @Test
    public void queuePausesStartsAndRestarts() throws Exception {
        APPGlobals.setValue("isMemberPauseEnable", "true");
        APPGlobals.setValue("downloadPieceLen", String.valueOf(100 * 1024));
        // Slowness 20 keeps both tasks unfinished while the queue is started and paused.
        server.slowness = 20;
        int first = addParsed("/movie.bin");
        int second = addParsed("/song.mp3");
        Answer started = new Answer();
        // The promise resolves with the module's fixed success message for starting a group.
        downloader.startQueue(0, 2, started);
        assertEquals("开始下载一组任务成功", started.value());
        events.await("OnDownloadStarted", 1);
        // one download at a time from a host: the second waits
        TestApp.waitFor(() -> count("OnDownloadWait", second) == 2);

        Answer paused = new Answer();
        downloader.pauseQueue(paused);
        assertEquals("暂停一组任务成功", paused.value());
        Answer uncompleted = new Answer();
        downloader.getUncompletedTasks(10, uncompleted);
        JSONArray tasks = new JSONArray((String) uncompleted.value());
        // Both tasks report state 3 after pauseQueue, the paused state; a completed task reports 5
        // in listsStatusAndDelete.
        assertEquals(3, tasks.getJSONObject(0).getInt("state"));
        assertEquals(3, tasks.getJSONObject(1).getInt("state"));

        // Counting requests before start and again after restart shows that each call produced
        // fresh network activity.
        int requests = server.requests.size();
        downloader.start(first, false);
        events.await("OnDownloadStarted", 2);
        TestApp.waitFor(() -> server.requests.size() > requests);
        Thread.sleep(300);
        // Restarting while first is mid-download must issue yet another request and still end with
        // the exact movie bytes.
        downloader.restartDownloadingTasks(map(PARAMS));
        TestApp.waitFor(() -> server.requests.size() > requests + 1);
        server.slowness = 0;
        awaitCompleted(first);
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("yundown/download", "movie.bin").toPath()));

        server.slowness = 20;
        downloader.start(second, false);
        events.await("OnDownloadStarted", 3);
        downloader.pauseAllTasks();
        // Three paused events in all: two from pauseQueue and one for second here, since first had
        // completed.
        assertEquals(3, events.all("OnDownloadPaused").size());
    }

    @Test
    public void restartTakesUpThePiecesItsWorkersHeld() throws Exception {
        APPGlobals.setValue("downloadPieceLen", String.valueOf(100 * 1024));
        server.files.put("/clip.bin", MOVIE);
        // not VIP: one piece for one worker; VIP: five pieces for five workers
        String vip = "{\"DOWNLOAD_PROPERTIES\":{},\"PAGE_RESULT_PARAMETERS\":{\"isVip\":\"true\"}}";
        String[][] runs = {{"/movie.bin", PARAMS}, {"/clip.bin", vip}};
        for (String[] run : runs) {
            downloader.initHttpRequestParams(map(run[1]));
            server.slowness = 10;
            int taskId = addParsed(run[0]);
            // Each run waits for a request after start and another after the restart, so the
            // restart is shown to go on downloading before the bytes are compared.
            int requests = server.requests.size();
            downloader.start(taskId, false);
            TestApp.waitFor(() -> server.requests.size() > requests);
            Thread.sleep(300);
            int before = server.requests.size();
            downloader.restartDownloadingTasks(map(run[1]));
            TestApp.waitFor(() -> server.requests.size() > before);
            server.slowness = 0;
            awaitCompleted(taskId);
            assertArrayEquals(MOVIE, Files.readAllBytes(saved("yundown/download", run[0].substring(1)).toPath()));
        }
    }

    @Test
    public void waitingTasksStartOnceTheTaskBeforeThemCompletesAndEachDownloadsOnce() throws Exception {
        // All three files come from the one server, so second and third wait behind first.
        server.slowness = 5;
        server.files.put("/clip.bin", MOVIE);
        int first = addParsed("/song.mp3");
        int second = addParsed("/movie.bin");
        int third = addParsed("/clip.bin");
        downloader.start(first, false);
        downloader.start(second, false);
        downloader.start(third, false);
        TestApp.waitFor(() -> count("OnDownloadWait", second) == 2 && count("OnDownloadWait", third) == 2);
        awaitCompleted(first);
        // Three starts in all: first, then second and third once first completes.
        events.await("OnDownloadStarted", 3);
        // both now download from one host: starting one again leaves it so, and a completed task stays done
        downloader.start(second, false);
        downloader.start(first, false);
        TestApp.idle();
        // Still 2: starting a task that is already downloading adds no new wait.
        assertEquals(2, count("OnDownloadWait", second));
        awaitCompleted(second);
        awaitCompleted(third);
        // Starting the completed first again neither parses nor downloads it again: one parse
        // event for it and three completions in all.
        assertEquals(1, count("OnTaskParseCompleted", first));
        assertEquals(3, events.all("OnDownloadCompleted").size());
        assertArrayEquals(server.files.get("/song.mp3"), Files.readAllBytes(saved("yundown/download", "song.mp3").toPath()));
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("yundown/download", "clip.bin").toPath()));
    }

    @Test
    public void pauseAllWhileTasksFinishGoesOnAndTheQueueCompletesThem() throws Exception {
        // 30 tasks go round-robin over five servers, six files each; sizes run from 4096 bytes for
        // f0 to 4096 + 29 * 700 = 24396 for f29.
        int count = 30;
        FileServer[] hosts = {server, new FileServer("127.0.0.2"), new FileServer("127.0.0.3"), new FileServer("127.0.0.4"), new FileServer("127.0.0.5")};
        // React Native calls a module's methods on a thread of its own
        ExecutorService moduleThread = Executors.newSingleThreadExecutor();
        try {
            for (int i = 0; i < count; i++) {
                hosts[i % hosts.length].files.put("/f" + i + ".bin", FileServer.randomBytes(4096 + i * 700));
                downloader.addTask(hosts[i % hosts.length].url("/f" + i + ".bin"), 0, "", "", false, new Answer());
            }
            TestApp.waitFor(() -> events.all("OnTaskParseCompleted").size() == count);
            // Twenty rounds of start-then-pause 30 ms apart, so pauseAllTasks keeps landing while
            // tasks are starting or finishing; each round gets 10 s before it counts as a hang.
            for (int round = 0; round < 20; round++) {
                Future<?> call = moduleThread.submit(() -> {
                    downloader.startQueue(0, count, new Answer());
                    Thread.sleep(30);
                    downloader.pauseAllTasks();
                    return null;
                });
                try {
                    call.get(10, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // The module thread may still be stuck inside pauseAllTasks, so disposed stops
                    // tearDown from calling it again.
                    disposed = true;
                    fail("pauseAllTasks hung in round " + round);
                }
            }
            // started at once, while the paused workers still hold their pieces
            downloader.startQueue(0, count, new Answer());
            // Waits for 30 distinct task ids, then requires exactly 30 completion events, so no
            // task completed twice.
            TestApp.waitFor(() -> events.all("OnDownloadCompleted").stream().map(e -> e.optInt("taskId")).distinct().count() == count);
            assertEquals(count, events.all("OnDownloadCompleted").size());
            for (int i = 0; i < count; i++) {
                assertArrayEquals(hosts[i % hosts.length].files.get("/f" + i + ".bin"), Files.readAllBytes(saved("yundown/download", "f" + i + ".bin").toPath()));
            }
        } finally {
            // shutdownNow interrupts a still-running module call; hosts[0] is the shared server,
            // closed in tearDown.
            moduleThread.shutdownNow();
            for (int i = 1; i < hosts.length; i++) hosts[i].close();
        }
    }

    @Test
    public void listsStatusAndDelete() throws Exception {
        Answer none = new Answer();
        downloader.getCompletedTasks(10, none);
        // Empty lists are rejected with the module's -1 messages rather than resolved with an
        // empty array.
        assertEquals("-1 没有已完成的任务", none.rejected);
        downloader.getUncompletedTasks(10, none);
        assertEquals("-1 没有未完成的任务", none.rejected);

        int kept = addParsed("/movie.bin");
        downloader.start(kept, false);
        awaitCompleted(kept);
        int removed = addParsed("/song.mp3");
        downloader.start(removed, false);
        awaitCompleted(removed);

        Answer status = new Answer();
        downloader.singleDownloadStatus(kept, status);
        // 5 is the state reported for a completed download.
        assertEquals(5, new JSONObject((String) status.value()).getInt("state"));
        Answer completed = new Answer();
        downloader.getCompletedTasks(10, completed);
        assertEquals(2, new JSONArray((String) completed.value()).length());

        Answer deleted = new Answer();
        // The boolean decides whether the saved file goes too: false keeps movie.bin, true deletes
        // song.mp3.
        downloader.delete(kept, false, deleted);
        downloader.delete(removed, true, deleted);
        assertTrue(saved("yundown/download", "movie.bin").exists());
        assertFalse(saved("yundown/download", "song.mp3").exists());
        downloader.getCompletedTasks(10, none);
        assertEquals("-1 没有已完成的任务", none.rejected);
        // A deleted task and an id never issued (removed + 100) both get the same -1 rejection.
        for (int missing : new int[]{kept, removed + 100}) {
            downloader.singleDownloadStatus(missing, none);
            assertEquals("-1 任务不存在", none.rejected);
        }
    }

    @Test
    public void completedTaskWhoseFileIsGoneIsDropped() throws Exception {
        int taskId = addParsed("/song.mp3");
        downloader.start(taskId, false);
        awaitCompleted(taskId);
        // Removing the saved file outside the module drops the task from the completed list on the
        // next query.
        assertTrue(saved("yundown/download", "song.mp3").delete());
        Answer completed = new Answer();
        downloader.getCompletedTasks(10, completed);
        assertEquals("-1 没有已完成的任务", completed.rejected);
    }

    @Test
    public void cloudIdsCryptAndDispose() throws Exception {
        Answer ids = new Answer();
        // The ids are the two path segments after /file/: userid first, then fileid.
        downloader.getUseridFileidFromDownurl("http://disk.example/file/u1/f2", ids);
        assertEquals("u1", ((WritableMap) ids.value()).getString("userid"));
        assertEquals("f2", ((WritableMap) ids.value()).getString("fileid"));
        Answer none = new Answer();
        downloader.getUseridFileidFromDownurl(server.url("/movie.bin"), none);
        assertEquals("-1 getUseridFileid is failed", none.rejected);

        Answer added = new Answer();
        // Type 1 on a /file/u3/f4 path is parsed as a cloud link, and its fileid can later be read
        // back from the stored task.
        downloader.addTask(server.url("/file/u3/f4"), 1, "", "", false, added);
        events.await("OnTaskParseCompleted", 1);
        Answer fromTask = new Answer();
        downloader.getUseridFileidFromTask(new JSONObject((String) added.value()).getInt("id"), fromTask);
        assertEquals("f4", ((WritableMap) fromTask.value()).getString("fileid"));

        Answer crypt = new Answer();
        downloader.crypt("t", "salt", "u", "p", crypt);
        Object[] values = (Object[]) crypt.value();
        assertEquals(md5("salt"), values[1]);
        // crypt resolves an array: index 1 is md5(salt), and index 0 is the MD5 of t, that hash, u
        // and p joined, here md5("t" + md5("salt") + "up").
        assertEquals(md5("t" + md5("salt") + "up"), values[0]);

        downloader.dispose();
        disposed = true;
        // After dispose, the module refuses further calls with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> downloader.getCompletedTasks(1, new Answer()));
    }

    @Test
    public void socketReceivesFilesSentFromThisMachine() throws Exception {
        byte[] content = FileServer.randomBytes(20000);
        // The yundown folder is created up front so the received file has somewhere to go.
        new File("/storage/emulated/0/yundown").mkdirs();
        // A one-connection listener on an ephemeral loopback port plays the sending peer.
        try (ServerSocket sender = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread send = new Thread(() -> {
                try (Socket peer = sender.accept(); DataOutputStream out = new DataOutputStream(peer.getOutputStream())) {
                    // Wire format: the byte length as a long, the name as modified UTF-8, then the
                    // raw bytes.
                    out.writeLong(content.length);
                    out.writeUTF("sent.bin");
                    out.write(content);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            send.start();
            // socketHost and socketPort are given as strings; socket() connects to them and stores
            // the file under the name it was sent.
            downloader.initGlobalConfig(map("{\"socketHost\":\"127.0.0.1\",\"socketPort\":\"" + sender.getLocalPort() + "\"}"));
            downloader.socket();
            // join lets the sender finish before the received file is read.
            send.join();
        }
        File received = new File("/storage/emulated/0/yundown/sent.bin");
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        received.delete();
    }

    @Test
    public void socketSendGivesUpWhenThePeerLeaves() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "up.bin");
        Files.write(file.toPath(), FileServer.randomBytes(1000));
        ExecutorService run = Executors.newSingleThreadExecutor();
        try (ServerSocket peer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread leave = new Thread(() -> {
                // The peer reads a UTF string and a long, then closes without taking any file
                // bytes.
                try (Socket sender = peer.accept(); DataInputStream in = new DataInputStream(sender.getInputStream())) {
                    in.readUTF();
                    in.readLong();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            leave.start();
            SocketTest sender = new SocketTest("127.0.0.1", peer.getLocalPort());
            // sendFIle must return -1 once the peer is gone; running it on an executor with a 10 s
            // timeout turns a hang into a failure.
            assertEquals(-1, (int) run.submit(() -> sender.sendFIle(file.getPath())).get(10, TimeUnit.SECONDS));
        } finally {
            run.shutdownNow();
        }
    }

    @Test
    public void readingWhileDownloadingFollowsTheReader() throws Exception {
        server.slowness = 10;
        int taskId = addParsed("/movie.bin");
        downloader.start(taskId, false);
        events.await("OnDownloadStarted", 1);
        // The data source reads the task's file while the download is still writing it.
        SelraDorMediaDataSource source = new SelraDorMediaDataSource(downloader.getFileByTaskId(taskId));
        byte[] read = new byte[1024];
        TestApp.waitFor(() -> {
            try {
                // Polls until readAt returns all 1024 bytes, meaning the start of the file has
                // arrived.
                return source.readAt(0, read, 0, read.length) == read.length;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertArrayEquals(Arrays.copyOf(MOVIE, 1024), read);

        // Offset 250000 lies inside the 307200-byte movie but has not been downloaded yet, so
        // readAt returns 0, and the download must then request from exactly that offset.
        assertEquals(0, source.readAt(250000, read, 0, read.length));
        TestApp.waitFor(() -> server.requests.contains("/movie.bin 250000"));
        // An unknown task id gives no file.
        assertNull(downloader.getFileByTaskId(taskId + 100));
    }
}
