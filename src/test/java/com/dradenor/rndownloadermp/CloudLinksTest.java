/*
 * Runs RNDownloader under Robolectric against a fake cloud service with two CDN hosts. It checks
 * how cloud links are parsed, when a non-VIP user must wait, and how VIP users move to the other
 * CDN. Each test places the movie on chosen CDNs, logs a user in through page parameters, and adds
 * a link, waiting for its parse event before starting a download. Results are read from module
 * events and from the bytes saved under external storage.
 */
package com.dradenor.rndownloadermp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.facebook.react.bridge.JavaOnlyMap;
import com.selrador.FileServer;
import com.selrador.TestApp;
import com.selrador.TestApp.Answer;
import com.selrador.TestApp.Events;
import com.selrador.preferences.APPGlobals;

import clouddisk.CloudService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CloudLinksTest {
    /**
     * One mebibyte shared by all tests; with the 100 KiB piece length set in setUp, it spans more
     * than ten piece lengths.
     */
    private static final byte[] MOVIE = FileServer.randomBytes(1024 * 1024);

    private CloudService cloud;
    private CloudService.Cdn first;
    private CloudService.Cdn second;
    private Events events;
    private RNDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Member pause and background waiting are off, so a wait shows up as OnWaitTimeCountDown
        // events rather than as a parse error.
        APPGlobals.setValue("isMemberPauseEnable", "false");
        APPGlobals.setValue("waitInBackgroundEnable", "false");
        APPGlobals.setValue("downloadPieceLen", String.valueOf(100 * 1024));
        APPGlobals.setValue("downloadBlockBuffer", String.valueOf(16 * 1024));
        cloud = new CloudService(2);
        first = cloud.cdn(cloud.cdnHosts().get(0));
        second = cloud.cdn(cloud.cdnHosts().get(1));
        events = new Events();
        TestApp.start();
        downloader = TestApp.module("RNDownloader");
        // Points the module at the fake service's main host.
        downloader.initGlobalConfig(new JavaOnlyMap(new JSONObject().put("mainHostWithScheme", cloud.mainHostWithScheme())));
    }

    @After
    public void tearDown() {
        // Tasks are paused before the servers close, so no worker is left downloading from a
        // closed host.
        downloader.pauseAllTasks();
        events.close();
        cloud.close();
    }

    private void login(String user, boolean vip) throws Exception {
        // isVip travels as the string "true" or "false", and an empty DOWNLOAD_PROPERTIES adds no
        // headers.
        JSONObject page = new JSONObject().put("pageHostWithNotScheme", cloud.pageHost()).put("user", user).put("isVip", String.valueOf(vip));
        downloader.userLogin(user, "", new JavaOnlyMap(new JSONObject().put("PAGE_RESULT_PARAMETERS", page).put("DOWNLOAD_PROPERTIES", new JSONObject())));
    }

    private int add(String fileid) throws Exception {
        Answer added = new Answer();
        // Type 1 marks a cloud link, unlike the 0 RNDownloaderTest uses for straight server links;
        // the promise resolves with the task's JSON, from which the id is read.
        downloader.addTask(cloud.link("u1", fileid), 1, "", "", false, added);
        return new JSONObject((String) added.value()).getInt("id");
    }

    private JSONObject parsed(int count) throws Exception {
        JSONObject event = events.await("OnTaskParseCompleted", count);
        // A successful parse nests the task as a JSON string under taskJSON, while a failed one
        // carries errorMsg at the top level, so callers read either from the one object.
        return event.has("taskJSON") ? new JSONObject(event.getString("taskJSON")) : event;
    }

    private static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "yundown/download/" + name);
    }

    @Test
    public void cloudLinkDownloadsWholeFromThePagesAddress() throws Exception {
        cloud.put("f1", "movie.mp4", MOVIE, first.host);
        login("bob", false);
        int taskId = add("f1");
        JSONObject task = parsed(1);
        assertEquals("movie", task.getString("name"));
        assertEquals("mp4", task.getString("extension"));
        // Only the first CDN holds the file, so the parsed url must point there.
        assertEquals("http://" + first.host + "/f1", task.getString("url"));
        downloader.start(taskId, false);
        events.await("OnDownloadCompleted", 1);
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("movie.mp4").toPath()));
    }

    @Test
    public void pageWaitGivesTheWaitEvents() throws Exception {
        cloud.put("f1", "movie.mp4", MOVIE, first.host);
        login("bob", false);
        add("f1");
        parsed(1);
        add("f1");
        // The second add of the same file by a non-VIP user must wait; the seconds must lie above
        // 50 and at most CloudService.WAIT_SECONDS.
        int seconds = events.await("OnWaitTimeCountDown", 1).getInt("waitSeconds");
        assertTrue(String.valueOf(seconds), seconds > 50 && seconds <= CloudService.WAIT_SECONDS);
    }

    @Test
    public void onlyVipTakesANewCdnWhenTheFilesInformationFails() throws Exception {
        cloud.put("f1", "movie.mp4", MOVIE, first.host, second.host);
        // The first CDN no longer knows the file, so only the second can answer for it.
        first.files.remove("f1");
        login("bob", false);
        add("f1");
        // A non-VIP user stops at the error. After the VIP login, the same link resolves to the
        // second CDN, and parsed(2) counts the earlier failed parse as the first.
        assertEquals("can't get the file size", parsed(1).getString("errorMsg"));

        cloud.setVip("vic");
        login("vic", true);
        add("f1");
        assertEquals("http://" + second.host + "/f1", parsed(2).getString("url"));
    }

    @Test
    public void slowVipDownloadSwitchesToAFasterCdnThatHoldsTheFile() throws Exception {
        cloud.put("f1", "movie.mp4", MOVIE, first.host, second.host);
        // With the first CDN throttled, requests reaching the second show that the VIP task moved
        // there.
        first.rate = 3 * 1024;
        cloud.setVip("vic");
        login("vic", true);
        int taskId = add("f1");
        parsed(1);
        downloader.start(taskId, false);
        long end = System.currentTimeMillis() + 60_000;
        // Each pass idles the main looper so posted work runs, and the 60-second deadline bounds
        // the loop; the assertFalse below then reports a timeout as "not completed".
        while (events.all("OnDownloadCompleted").isEmpty() && System.currentTimeMillis() < end) {
            TestApp.idle();
            Thread.sleep(100);
        }
        assertFalse("not completed", events.all("OnDownloadCompleted").isEmpty());
        assertFalse(second.requests.isEmpty());
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("movie.mp4").toPath()));
    }

    @Test
    public void restartParsesTheLinkAgain() throws Exception {
        cloud.put("f1", "movie.mp4", MOVIE, first.host);
        first.rate = 50 * 1024;
        cloud.setVip("vic");
        login("vic", true);
        int taskId = add("f1");
        parsed(1);
        downloader.start(taskId, false);
        // More than one request on the first CDN means the download is under way before the file
        // is moved.
        TestApp.waitFor(() -> first.requests.size() > 1);
        // The file now lives only on the second CDN, so the download can finish only if the
        // restart parses the link again and takes the new address.
        second.place("f1");
        first.evict("f1");
        login("vic", true);
        downloader.restartDownloadingTasks(new JavaOnlyMap(new JSONObject().put("PAGE_RESULT_PARAMETERS",
                new JSONObject().put("pageHostWithNotScheme", cloud.pageHost()).put("user", "vic").put("isVip", "true"))
                .put("DOWNLOAD_PROPERTIES", new JSONObject())));
        TestApp.waitFor(() -> !second.requests.isEmpty());
        events.await("OnDownloadCompleted", 1);
        assertArrayEquals(MOVIE, Files.readAllBytes(saved("movie.mp4").toPath()));
    }
}
