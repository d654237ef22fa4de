/*
 * Runnable that writes every entry of an already opened RAR Archive into extractRealPath, keeping
 * the stored folder layout. It owns the archive: run() always closes it, so the same Archive
 * cannot be reused afterwards. Each entry name is checked with UnRarModel.checkInsideDir against
 * the target root, then becomes either a directory or a file written through its own stream. The
 * first exception stops extraction and is rethrown as a RuntimeException on the running thread.
 */
package com.soldeTec;

import com.soldeTec.unrar.UnRarModel;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;

public class UnZipThread implements Runnable{
    private Archive archive;
    private String extractRealPath;

    public UnZipThread(Archive archive, String extractRealPath) {
        this.archive = archive;
        this.extractRealPath = extractRealPath;
    }

    @Override
    public void run() {
        FileOutputStream os = null;
        try {
            for (FileHeader file : archive.getFileHeaders()) {
                String fileNameString = file.isUnicode() ? file.getFileNameW().trim() : file.getFileNameString().trim();
                // RAR names may use backslashes; for example "a\b.txt" becomes "a/b.txt", so File
                // builds nested folders.
                fileNameString = fileNameString.replaceAll("\\\\", "/");
                File extractFile = new File(extractRealPath+"/"+fileNameString);
                UnRarModel.checkInsideDir(new File(extractRealPath), extractFile);
                if (file.isDirectory()) {
                    extractFile.mkdirs();
                    continue;
                }
                final File parentFile = extractFile.getParentFile();
                if (parentFile != null && !parentFile.exists())
                    parentFile.mkdirs();
                os = new FileOutputStream(extractFile);
                archive.extractFile(file, os);
                os.close();

            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception ep) {
            }
            try {
                archive.close();
            } catch (Exception ep) {
            }
        }
    }
}
