package com.soldeTec;

import com.soldeTec.unrar.UnRarModel;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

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
            int headCount = archive.getFileHeaders().size();
            List<FileHeader> fileHeaders = archive.getFileHeaders();
            Iterator localIterator = fileHeaders.iterator();
            if(fileHeaders.size() >= 100){
                for(int i = 0; i < fileHeaders.size();){
                    List<FileHeader> sublist = fileHeaders.subList(i, Math.min(i + 100, fileHeaders.size()));
                    i = i + 100;
                }
            }
            while (localIterator.hasNext()) {
                FileHeader file = (FileHeader) localIterator.next();
                File extractFile;
                String fileNameString = file.isUnicode() ? file.getFileNameW().trim() : file.getFileNameString().trim();
                fileNameString = fileNameString.replaceAll("\\\\", "/");
                UnRarModel.checkInsideDir(new File(extractRealPath), new File(extractRealPath+"/"+fileNameString));
                if (file.isDirectory()) {
                    extractFile = new File(extractRealPath+"/"+fileNameString);
                    extractFile.mkdirs();
                    continue;
                }
                extractFile = new File(extractRealPath+"/"+fileNameString);
                final File parentFile = extractFile.getParentFile();
                if (parentFile != null && !parentFile.exists())
                    parentFile.mkdirs();
                extractFile.canWrite();
                os = new FileOutputStream(extractFile);

                archive.getRof();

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
