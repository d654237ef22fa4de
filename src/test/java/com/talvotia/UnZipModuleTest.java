/*
 * Checks the ZIP-only UnZipModule on a password-protected archive made in setUp, with "out" under
 * the storage root as the target. The done and failed Answers last for the whole test and are
 * never renewed, so each check reads whatever the call just before it left there. That covers
 * listing, extraction with and without the right password, choosing parts, and folder browsing.
 */
package com.talvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.JavaOnlyArray;
import com.selrador.TestApp;
import com.selrador.TestApp.Answer;
import com.soldeTec.Archives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnZipModuleTest {
    private UnZipModule module;
    private File root;
    private final Answer done = new Answer();
    private final Answer failed = new Answer();

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        module = TestApp.module("UnZipAndroid");
        root = Environment.getExternalStorageDirectory();
        module.setZipFilePath(Archives.zip(new File(root, "a.zip"), Archives.sample("top.txt"), "pw").getPath());
        module.setUnZipDirPath("out");
    }

    @Test
    public void listsTheZip() {
        module.getZipContent(done, failed);
        JSONArray list = JSON.parseArray((String) done.value());
        assertEquals(4, list.size());
        assertTrue(list.toJSONString().contains("\"path\":\"docs/\""));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), list.getJSONObject(0).getString("updateTime"));
    }

    @Test
    public void extractsAllWithThePasswordAndSaysWhere() throws Exception {
        // Without a password nothing resolves, and the reject carries several values, the second
        // being 1.
        module.unZipAllFile(done, failed);
        assertFalse(done.answered());
        assertEquals(1, ((Object[]) failed.value())[1]);

        module.setPassword("wrong");
        module.unZipAllFile(done, failed);
        assertEquals("解压失败，密码错误", failed.value());

        module.setPassword("pw");
        module.unZipAllFile(done, failed);
        File out = new File(root, "out");
        // A resolve means success, and its message ends in the full target path.
        assertEquals("解压成功：" + out.getPath(), done.value());
        assertEquals("top level", new String(Files.readAllBytes(new File(out, "top.txt").toPath())));
    }

    @Test
    public void extractsAChosenFolderAndNeedsAChoice() {
        module.setPassword("pw");
        module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs/")), done, failed);
        assertTrue(new File(root, "out/docs/b.txt").isFile());
        assertFalse(new File(root, "out/top.txt").exists());

        // In this module, an empty selection and an empty archive path each reject with their own
        // message: nothing chosen, and no path given.
        module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray()), done, failed);
        assertEquals("未选择要解压的文件", failed.value());
        module.setZipFilePath("");
        module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("docs/")), done, failed);
        assertEquals("未提供压缩文件路径", failed.value());
    }

    @Test
    public void extractsAFileWithNoExtensionAndOnlyItsFolder() throws Exception {
        // README holds the sample's "top level" text. docsold/x.txt is added to show that "docs"
        // matches only the folder of exactly that name.
        Map<String, String> entries = Archives.sample("README");
        entries.put("docsold/x.txt", "x");
        module.setZipFilePath(Archives.zip(new File(root, "b.zip"), entries, null).getPath());
        module.unZipPartFile(new JavaOnlyArray(new org.json.JSONArray().put("README").put("docs")), done, failed);
        assertEquals("top level", new String(Files.readAllBytes(new File(root, "out/README").toPath())));
        assertTrue(new File(root, "out/docs/a.txt").isFile());
        assertFalse(new File(root, "out/docsold").exists());
    }

    @Test
    public void browsesFolders() {
        new File(root, "music/b").mkdirs();
        new File(root, "music/a").mkdirs();
        // Paths come back relative, as passed ("music/a"), and sorted by name.
        module.getDirs("music", done);
        JSONArray dirs = JSON.parseArray((String) done.value());
        assertEquals("music/a", dirs.getJSONObject(0).getString("path"));
        assertEquals(2, dirs.size());
    }
}
