/*
 * Tests the download engine on its own, using the task and piece tables of a real DatabaseHelper
 * and a listener that drops every report. It checks how a task is cut into pieces and resumed from
 * stored progress, how retryCdn moves a slow download to another CDN of a CloudService fake, and
 * how the wait between downloads is read and counted. It also covers two small cases of Rate and
 * LocalSelraDorStorage. Settings are put into APPGlobals before each download is built.
 */
package com.selrador.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dradenor.rndownloadermp.HttpRequestParams;
import com.lorlelia.majid.database.DatabaseHelper;
import com.lorlelia.majid.database.PiecesDataSource;
import com.lorlelia.majid.database.TasksDataSource;
import com.lorlelia.majid.database.elements.Piece;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.report.listener.DownloadManagerListener;
import com.lorlelia.majid.report.listener.DownloadManagerListenerTask;
import com.selrador.FileServer;
import com.selrador.preferences.APPGlobals;
import com.selrador.storage.LocalSelraDorStorage;
import com.selrador.storage.RemoteSelraDorStorage;
import com.selrador.utils.SelraDorUtils;

import clouddisk.CloudService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private TasksDataSource tasks;
    private PiecesDataSource pieces;

    @Before
    public void openStore() {
        // Both data sources are opened on one helper.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        tasks = new TasksDataSource();
        tasks.openDatabase(helper);
        pieces = new PiecesDataSource();
        pieces.openDatabase(helper);
    }

    /** A download of the stored task that reports to nobody. */
    private SelraDorDownloadTask download(Task task) {
        // A dynamic proxy answers every listener call with null, so reports go nowhere.
        DownloadManagerListener quiet = (DownloadManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DownloadManagerListener.class}, (proxy, method, args) -> null);
        HttpRequestParams params = new HttpRequestParams();
        params.addParams(HttpRequestParams.Type.DOWNLOAD_PROPERTIES, new HashMap<>());
        return new SelraDorDownloadTask(tasks, pieces, new DownloadManagerListenerTask(quiet), new RemoteSelraDorStorage(), task, params);
    }

    @Test
    public void piecesSplitTheEndAndResumeFromTheStore() throws Exception {
        APPGlobals.setValue("isVip", "false");
        APPGlobals.setValue("isMemberPauseEnable", "true");
        // With 3,000,000-byte pieces, the 10,000,000-byte task gives three full pieces and leaves
        // a 4,000,000-byte tail.
        APPGlobals.setValue("downloadPieceLen", "3000000");
        Task task = new Task();
        task.size = 10_000_000;
        // The insert returns the row id, which becomes the task id that pieces are stored under.
        task.id = (int) tasks.insertTask(task);

        SelraDorDownloadTask download = download(task);
        download.init();
        // The tail is split unevenly: 6,000,000 to 9,918,080 is 3,918,080 bytes, and the last two
        // pieces are 40,960 bytes each.
        long[][] bounds = {{0, 3_000_000}, {3_000_000, 6_000_000}, {6_000_000, 9_918_080}, {9_918_080, 9_959_040}, {9_959_040, 10_000_000}};
        List<SelraDorPiece> all = download.select(0, task.size);
        assertEquals(bounds.length, all.size());
        for (int i = 0; i < bounds.length; i++) {
            assertEquals(bounds[i][0], all.get(i).getPieceInfo().begin);
            assertEquals(bounds[i][1], all.get(i).getPieceInfo().end);
        }

        // piece 0 done, piece 1 half stored: a new start over the store resumes from there
        BitSet done = new BitSet();
        done.set(0);
        Task stored = tasks.getTaskInfo(task.id);
        // Finished pieces are stored as hex of the BitSet's bytes, with bit 0 set for piece 0.
        stored.piecesBitSet = SelraDorUtils.bytesToHex(done.toByteArray());
        // The stored piece 1 carries 1,500,000 as its progress over the span from 3,000,000 to
        // 6,000,000.
        pieces.insert(new Piece(task.id, 1, 3_000_000, 6_000_000, 1_500_000));
        SelraDorDownloadTask resumed = download(stored);
        resumed.init();
        // The downloaded length is rebuilt from the store: 3,000,000 for piece 0 plus 1,500,000
        // for piece 1.
        assertEquals(4_500_000, stored.downloadLen);
        // So piece 1 requests its bytes from 3,000,000 + 1,500,000 = 4,500,000 onward.
        assertEquals(4_500_000, resumed.select(0, task.size).get(1).requestStartRange());
        assertFalse(resumed.isDownloadFinished());
    }

    /** retryCdn on a slow CDN: a faster one that lacks the file is asked to cache it, and the next check switches. */
    @Test
    public void retryAsksAFasterCdnToCacheAndSwitchesOnTheNextCheck() throws Exception {
        byte[] movie = FileServer.randomBytes(1024 * 1024);
        try (CloudService cloud = new CloudService(2)) {
            CloudService.Cdn first = cloud.cdn(cloud.cdnHosts().get(0));
            CloudService.Cdn second = cloud.cdn(cloud.cdnHosts().get(1));
            cloud.put("f1", "movie.mp4", movie, first.host);
            // Only the first CDN holds the file, and lowering its rate to 6 * 1024 = 6,144 makes
            // it the slow one.
            first.rate = 6 * 1024;
            APPGlobals.setValue("isVip", "false");
            APPGlobals.setValue("isMemberPauseEnable", "false");
            APPGlobals.setValue("licence", "l1");
            // APPGlobals point the download at the fake service's main host.
            APPGlobals.setValue("mainHostWithScheme", cloud.mainHostWithScheme());
            Task task = new Task();
            task.name = "movie";
            task.extension = "mp4";
            task.size = movie.length;
            task.originalUrl = cloud.link("u1", "f1");
            task.url = "http://" + first.host + "/f1";
            task.saveAddress = Environment.getExternalStorageDirectory().getPath();
            task.id = (int) tasks.insertTask(task);
            SelraDorDownloadTask download = download(task);
            download.init();
            // retryCdn is called with the task already in the downloading state.
            download.setCurrentState(DownloadTask.State.DOWNLOADING);

            download.retryCdn();
            // The first retry keeps the URL on the first CDN but has the second CDN cache f1.
            assertEquals("http://" + first.host + "/f1", task.url);
            assertTrue(second.files.contains("f1"));
            download.retryCdn();
            // The second retry finds f1 on the faster CDN and switches the URL to it.
            assertEquals("http://" + second.host + "/f1", task.url);
            // Paused before the try block closes the service.
            download.pause();
        }
    }

    @Test
    public void waitTimeIsReadFromTheAnswerAndCountsFromTheLastDownload() {
        assertEquals(45, WaitTime.parseWaitTimeSeconds("waitseconds:45"));
        // The marker counts only at the start of the answer; inside a URL, or with null, the
        // result is 0.
        assertEquals(0, WaitTime.parseWaitTimeSeconds("downUrl:http://x/waitseconds:45"));
        assertEquals(0, WaitTime.parseWaitTimeSeconds(null));

        WaitTime waitTime = new WaitTime(RuntimeEnvironment.getApplication());
        // With no recorded download the wait is 30 seconds.
        assertEquals(30, waitTime.getSeconds());
        waitTime.updateLastDownloadTime();
        int seconds = waitTime.getSeconds();
        // Right after a download is recorded the wait is at most 60 seconds, and the lower bound
        // of 55 allows for time passed since the update.
        assertEquals(true, seconds > 55 && seconds <= 60);
        assertFalse(waitTime.isOverdue());
    }

    @Test
    public void equalRatesCompareEqualAndLocalStorageClosesBothSides() throws Exception {
        Rate rate = new Rate();
        assertEquals(0, rate.compareTo(rate));
        LocalSelraDorStorage storage = new LocalSelraDorStorage(java.io.File.createTempFile("local", ".bin"));
        // Closing with 1 and then with 0 is expected to complete without throwing.
        storage.close(1);
        storage.close(0);
    }
}
