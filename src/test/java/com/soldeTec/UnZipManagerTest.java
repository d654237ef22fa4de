/*
 * Drives UnZipManager under Robolectric through the calls the JS bridge makes. An archive path and
 * a target folder are set first. Listing, encryption checks, full or partial extraction, storage
 * browsing and video detection then each report through a pair of Answers: done for a resolve,
 * failed for a reject. Archives are built on the fly as ZIP, RAR and 7z from the same entry map,
 * so most tests loop over the three formats and expect the same results. The Answers are renewed
 * before each checked call, because a call that answers nothing would otherwise leave an earlier
 * value in place.
 */
package com.soldeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.selrador.TestApp;
import com.selrador.TestApp.Answer;

import de.innosystec.unrar.Archive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnZipManagerTest {
    private UnZipManager module;
    private File root;
    /**
     * These are the resolve and reject sides of one bridge call. answers() swaps in fresh ones so
     * that a check never sees an earlier call's value.
     */
    private Answer done;
    private Answer failed;

    @Before
    public void setUp() {
        TestApp.start();
        module = TestApp.module("UnZipAndroid1");
        root = Environment.getExternalStorageDirectory();
        answers();
    }

    private void answers() {
        done = new Answer();
        failed = new Answer();
    }

    /**
     * The builder is chosen by the text after the last dot, so "a.7z" goes to sevenZ. A name that
     * is neither rar nor 7z, even one with no dot (index -1 + 1 = 0 takes the whole name), gets a
     * ZIP with no password.
     */
    private File archive(String name) throws Exception {
        File file = new File(root, name);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext.equals("rar")) return Archives.rar(file, Archives.sample("top.txt"));
        if (ext.equals("7z")) return Archives.sevenZ(file, Archives.sample("top.txt"));
        return Archives.zip(file, Archives.sample("top.txt"), null);
    }

    /**
     * Decodes as UTF-8 so the result can be compared directly with the text written into the
     * archive.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Sets the archive and a new, empty target folder "out-NAME", as the JS side does. */
    private File target(File archive) {
        // Each archive gets its own folder: "a.zip" gives "/out-a-zip" and "a.rar" gives
        // "/out-a-rar". The per-format loops therefore never extract into the same place, and one
        // format's leftovers cannot pass another's checks.
        String dir = "/out-" + archive.getName().replace('.', '-');
        module.setZipFilePath(archive.getPath());
        module.setUnZipDirPath(dir);
        module.createDir(dir, done, failed);
        // createDir has already answered done or failed, and fresh Answers keep that answer out of
        // the test's own asserts.
        answers();
        return new File(root, dir);
    }

    @Test
    public void storageRootFoldersAndTemp() {
        module.getLocalRootStoreDir(done);
        assertEquals(root.getPath(), done.value());

        module.setUnZipDirPath("made");
        module.createDir("/made", done, failed);
        assertTrue(new File(root, "made").isDirectory());
        // A second createDir on an existing folder rejects, with the folder-already-exists
        // message, instead of resolving.
        module.createDir("/made", done, failed);
        assertEquals("文件夹已存在", failed.value());

        // A nested leftover shows that clearTemp removes the whole phonepan/temp/unzip tree. It is
        // given null, since its answer is not checked, and must not throw on that.
        File temp = new File(root, "phonepan/temp/unzip/x");
        temp.mkdirs();
        module.clearTemp(null);
        assertFalse(new File(root, "phonepan/temp/unzip").exists());
    }

    @Test
    public void listsEachFormatAndRejectsOthers() throws Exception {
        for (String name : new String[]{"a.zip", "a.rar", "a.7z"}) {
            module.setZipFilePath(archive(name).getPath());
            answers();
            module.getZipContent(done, failed);
            // Each sample archive lists four entries: docs/, its two text files, and top.txt. The
            // entry "a" is docs/a.txt, with its name split into fileName and extension and its
            // parent folder, ending in a slash, as its path.
            JSONArray list = JSON.parseArray((String) done.value());
            assertEquals(name, 4, list.size());
            JSONObject file = null;
            for (int i = 0; i < list.size(); i++) {
                if ("a".equals(list.getJSONObject(i).getString("fileName"))) file = list.getJSONObject(i);
            }
            assertEquals(name, "txt", file.getString("extension"));
            assertEquals(name, "docs/", file.getString("path"));
            assertEquals(name, 5, file.getLongValue("size"));
            assertFalse(file.getBooleanValue("isDir"));
            // ZIP entries carry the time the archive was just built, so only the day is compared.
            // RAR entries must show one fixed date whatever day the test runs, and 7z dates are
            // not checked.
            if (name.endsWith("zip")) assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), file.getString("updateTime"));
            if (name.endsWith("rar")) assertEquals("2025/03/14", file.getString("updateTime"));
        }
        // notes.txt is never created, and the call still rejects with the plain code "cantunzip".
        module.setZipFilePath(new File(root, "notes.txt").getPath());
        module.getZipContent(done, failed);
        assertEquals("cantunzip", failed.value());

        // A .zip holding plain text rejects with several values, the first being the
        // may-be-damaged message, and it must not also resolve.
        File damaged = new File(root, "damaged.zip");
        Files.write(damaged.toPath(), "not a zip".getBytes());
        module.setZipFilePath(damaged.getPath());
        answers();
        module.getZipContent(done, failed);
        assertEquals("解压失败，文件可能已损坏", ((Object[]) failed.value())[0]);
        assertFalse(done.answered());
    }

    @Test
    public void damagedRarGivesOnlyTheError() throws Exception {
        File damaged = new File(root, "damaged.rar");
        Files.write(damaged.toPath(), "not a rar".getBytes());
        module.setZipFilePath(damaged.getPath());
        module.getZipContent(done, failed);
        assertTrue(failed.answered());
        assertFalse(done.answered());
    }

    @Test
    public void tellsEncryptedArchives() throws Exception {
        for (String name : new String[]{"a.zip", "a.rar", "a.7z"}) {
            answers();
            // isEncrypted is given only a resolve side and answers false for each unprotected
            // format.
            module.isEncrypted(archive(name).getPath(), done);
            assertEquals(name, false, done.value());
        }
        answers();
        module.isEncrypted(Archives.zip(new File(root, "secret.zip"), Archives.sample("top.txt"), "pw").getPath(), done);
        assertEquals(true, done.value());
        answers();
        // For a file that does not exist, the resolve carries several values rather than a bare
        // Boolean, and the first of them is false.
        module.isEncrypted(new File(root, "missing.zip").getPath(), done);
        assertEquals(false, ((Object[]) done.value())[0]);
    }

    @Test
    public void extractsAllOfEachFormat() throws Exception {
        for (String name : new String[]{"a.zip", "a.rar", "a.7z"}) {
            File out = target(archive(name));
            module.unZipAllFile(done, failed);
            assertTrue(name, done.answered());
            assertEquals(name, "bravo", read(new File(out, "docs/b.txt")));
            assertEquals(name, "top level", read(new File(out, "top.txt")));
        }
    }

    @Test
    public void encryptedZipNeedsItsPassword() throws Exception {
        File out = target(Archives.zip(new File(root, "secret.zip"), Archives.sample("top.txt"), "pw"));
        // With no password set, even a partial extraction of an encrypted ZIP rejects and asks for
        // one.
        module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs/")), done, failed);
        assertEquals("压缩文件已加密，请输入密码", failed.value());

        // The password is module state reused by later calls. The check expects the wrong-password
        // message to be the newest value in the same failed Answer.
        module.setPassword("wrong");
        module.unZipAllFile(done, failed);
        assertEquals("解压失败，密码错误", failed.value());

        module.setPassword("pw");
        answers();
        module.unZipAllFile(done, failed);
        assertTrue(done.answered());
        assertEquals("alpha", read(new File(out, "docs/a.txt")));
    }

    @Test
    public void extractsAChosenFileAndFolderOfEachFormat() throws Exception {
        for (String name : new String[]{"a.zip", "a.rar", "a.7z"}) {
            File out = target(archive(name));
            // Choosing "docs/" extracts only that folder and its files. top.txt stays absent until
            // the next call, into the same target, chooses it.
            module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs/")), done, failed);
            assertTrue(name, done.answered());
            assertEquals(name, "alpha", read(new File(out, "docs/a.txt")));
            assertFalse(name, new File(out, "top.txt").exists());

            answers();
            module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("top.txt")), done, failed);
            assertEquals(name, "top level", read(new File(out, "top.txt")));

            answers();
            // An empty selection rejects with the unsupported-format message for every format.
            module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray()), done, failed);
            assertEquals(name, "不支持的解压格式", failed.value());
        }
    }

    @Test
    public void extractsOnlyTheChosenNamesOfEachFormat() throws Exception {
        // Names must match whole path parts. "docs" without a slash takes docs/ and docs/a.txt but
        // not docsold/x.txt, and "README" must not take README.bak. The LinkedHashMap keeps this
        // entry order inside each archive.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("docs/", null);
        entries.put("docs/a.txt", "alpha");
        entries.put("docsold/x.txt", "x");
        entries.put("README", "readme");
        entries.put("README.bak", "old");
        for (String name : new String[]{"c.zip", "c.rar", "c.7z"}) {
            File file = new File(root, name);
            File out = target(name.endsWith("zip") ? Archives.zip(file, entries, null)
                    : name.endsWith("rar") ? Archives.rar(file, entries) : Archives.sevenZ(file, entries));
            module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs").put("README")), done, failed);
            assertTrue(name, done.answered());
            assertEquals(name, "alpha", read(new File(out, "docs/a.txt")));
            assertEquals(name, "readme", read(new File(out, "README")));
            assertFalse(name, new File(out, "docsold").exists());
            assertFalse(name, new File(out, "README.bak").exists());
        }
    }

    @Test
    public void sevenZipWithFoldersAfterTheirFilesAndDotsInFolderNames() throws Exception {
        // The docs/ folder entry comes after the files inside it, and v1.0 puts a dot in a folder
        // name. Full extraction must still create docs/sub for c.txt.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("docs/a.txt", "alpha");
        entries.put("docs/sub/c.txt", "charlie");
        entries.put("v1.0/README", "readme");
        entries.put("docs/", null);
        File out = target(Archives.sevenZ(new File(root, "late.7z"), entries));
        module.unZipAllFile(done, failed);
        assertTrue(done.answered());
        assertEquals("charlie", read(new File(out, "docs/sub/c.txt")));

        // This new target is never made by createDir, so partial extraction must create it. Taking
        // docs/ must bring its subfolder along but not v1.0.
        module.setUnZipDirPath("/late-part");
        answers();
        module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs/")), done, failed);
        assertTrue(done.answered());
        assertEquals("charlie", read(new File(root, "late-part/docs/sub/c.txt")));
        assertFalse(new File(root, "late-part/v1.0").exists());

        answers();
        // The dot in v1.0 must not be read as README's extension: the path is "v1.0/" and the
        // extension is null.
        module.getZipContent(done, failed);
        JSONObject readme = null;
        for (Object item : JSON.parseArray((String) done.value())) {
            if ("README".equals(((JSONObject) item).getString("fileName"))) readme = (JSONObject) item;
        }
        assertEquals("v1.0/", readme.getString("path"));
        assertEquals(null, readme.getString("extension"));
    }

    @Test
    public void rarWithManyEntriesStopsAtAFailedBatch() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        // There are 150 entries, and a folder is created where f120.txt would be written, so
        // writing that entry fails partway through. The whole call must then reject with the
        // wrong-password-or-damaged message and never resolve.
        for (int i = 0; i < 150; i++) entries.put("f" + i + ".txt", "file " + i);
        File out = target(Archives.rar(new File(root, "many.rar"), entries));
        new File(out, "f120.txt").mkdirs();
        module.unZipAllFile(done, failed);
        assertEquals("解压失败，密码错误或压缩文件可能已损坏", failed.value());
        assertFalse(done.answered());
    }

    @Test
    public void unZipThreadExtractsManyEntriesAndThrowsWhatFails() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        for (int i = 0; i < 101; i++) entries.put("d/f" + i + ".txt", "file " + i);
        File rar = Archives.rar(new File(root, "thread.rar"), entries);
        File out = new File(root, "thread-out");
        // run() is called directly on the test thread, so all 101 entries are written by the time
        // it returns; the last one, f100, is checked.
        new UnZipThread(new Archive(rar, null, false), out.getPath()).run();
        assertEquals("file 100", read(new File(out, "d/f100.txt")));

        // An empty file sits where the output folder should be, and run() must throw a
        // RuntimeException rather than fail quietly.
        File blocked = new File(root, "blocked");
        Files.write(blocked.toPath(), new byte[0]);
        assertThrows(RuntimeException.class, () -> new UnZipThread(new Archive(rar, null, false), blocked.getPath()).run());
    }

    @Test
    public void archivesAreClosedAfterUse() throws Exception {
        File rar = archive("h.rar");
        File sevenZ = archive("h.7z");
        for (File file : new File[]{rar, sevenZ}) {
            target(file);
            // Open file descriptors of this process are counted through the Linux /proc/self/fd
            // listing. A rise of four or more after the four calls means archives were left open,
            // so the check needs a system that has /proc.
            int open = new File("/proc/self/fd").list().length;
            module.getZipContent(done, failed);
            module.isEncrypted(file.getPath(), done);
            module.unZipAllFile(done, failed);
            module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs/")), done, failed);
            assertTrue(file.getName(), new File("/proc/self/fd").list().length - open < 4);
        }
        assertFalse(failed.answered());
    }

    @Test
    public void browsesStorageRootsAndFolders() {
        // An empty path lists the storage roots as virtual paths. Exactly one root, "/内部存储", is
        // expected, and paths under it map onto the external storage folder.
        module.getDirs("", done);
        JSONArray roots = JSON.parseArray((String) done.value());
        assertEquals(1, roots.size());
        assertEquals("/内部存储", roots.getJSONObject(0).getString("path"));

        // The folders are made out of order, plus a hidden one, so the listing must drop dot-names
        // and sort by name, putting a before b.
        new File(root, "music/b").mkdirs();
        new File(root, "music/a").mkdirs();
        new File(root, "music/.hidden").mkdirs();
        answers();
        module.getDirs("/内部存储/music", done);
        JSONArray dirs = JSON.parseArray((String) done.value());
        assertEquals(2, dirs.size());
        assertEquals("/内部存储/music/a", dirs.getJSONObject(0).getString("path"));
        assertEquals("b", dirs.getJSONObject(1).getString("fileName"));

        answers();
        // The expected answer is the last folder browsed, with "/手机存储" put in front of its virtual
        // path.
        module.getSelectDirPath(done);
        assertEquals("/手机存储/内部存储/music", done.value());

        new File(root, "howxia/download/films").mkdirs();
        answers();
        // A null path starts at howxia/download under the storage root, where films is the only
        // subfolder made.
        module.getDirs(null, done);
        assertEquals("films", JSON.parseArray((String) done.value()).getJSONObject(0).getString("fileName"));
    }

    @Test
    public void findsVideoInRar() throws Exception {
        // An mp4 must be found both at the top of a RAR and inside a folder, while the text-only
        // sample answers false.
        module.isVideo(Archives.rar(new File(root, "movie.rar"), Archives.sample("movie.mp4")).getPath(), done);
        assertEquals(true, done.value());
        answers();
        module.isVideo(Archives.rar(new File(root, "plain.rar"), Archives.sample("media/a.mp4"), false).getPath(), done);
        assertEquals(true, done.value());
        answers();
        module.isVideo(archive("a.rar").getPath(), done);
        assertEquals(false, done.value());
    }
}
