package com.selrador.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorlelia.majid.database.DatabaseHelper;
import com.lorlelia.majid.database.PiecesDataSource;
import com.lorlelia.majid.database.TasksDataSource;
import com.lorlelia.majid.database.elements.Piece;
import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.report.listener.DownloadManagerListenerTask;
import com.dradenor.rndownloadermp.HttpRequestParams;
import com.selrador.preferences.APPGlobals;
import com.selrador.storage.RemoteSelraDorStorage;
import com.selrador.utils.SelraDorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.BitSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void piecesSplitTheEndAndResumeFromTheStore() throws Exception {
        APPGlobals.setValue("isVip", "false");
        APPGlobals.setValue("isMemberPauseEnable", "true");
        APPGlobals.setValue("downloadPieceLen", "3000000");
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        TasksDataSource tasks = new TasksDataSource();
        tasks.openDatabase(helper);
        PiecesDataSource pieces = new PiecesDataSource();
        pieces.openDatabase(helper);
        Task task = new Task();
        task.size = 10_000_000;
        task.id = (int) tasks.insertTask(task);

        SelraDorDownloadTask download = new SelraDorDownloadTask(tasks, pieces, null, new RemoteSelraDorStorage(), task, new HttpRequestParams());
        download.init();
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
        stored.piecesBitSet = SelraDorUtils.bytesToHex(done.toByteArray());
        pieces.insert(new Piece(task.id, 1, 3_000_000, 6_000_000, 1_500_000));
        SelraDorDownloadTask resumed = new SelraDorDownloadTask(tasks, pieces, null, new RemoteSelraDorStorage(), stored, new HttpRequestParams());
        resumed.init();
        assertEquals(4_500_000, stored.downloadLen);
        assertEquals(4_500_000, resumed.select(0, task.size).get(1).requestStartRange());
        assertFalse(resumed.isDownloadFinished());
    }

    @Test
    public void waitTimeIsReadFromTheAnswerAndCountsFromTheLastDownload() {
        assertEquals(45, WaitTime.parseWaitTimeSeconds("waitseconds:45"));
        assertEquals(0, WaitTime.parseWaitTimeSeconds("downUrl:http://x/waitseconds:45"));
        assertEquals(0, WaitTime.parseWaitTimeSeconds(null));

        WaitTime waitTime = new WaitTime(RuntimeEnvironment.getApplication());
        assertEquals(30, waitTime.getSeconds());
        waitTime.updateLastDownloadTime();
        int seconds = waitTime.getSeconds();
        assertEquals(true, seconds > 55 && seconds <= 60);
        assertFalse(waitTime.isOverdue());
    }
}
