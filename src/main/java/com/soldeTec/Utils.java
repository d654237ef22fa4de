/*
 * Static helpers for an archive browser that split entry names into a folder path, a base name and
 * an extension, turn epoch seconds into date text, and create or recursively delete local folders.
 * The two set...InfoPath methods fill a FileInfo from a RAR or zip4j header and return the parent
 * path in "a/b/" form. They get the name parts from getFileNameNoEx and getExtensionName and the
 * date from formatTimeToString. RAR names are split on backslashes and zip names on slashes, but
 * both paths come back with slashes. delFolder and delAllFile call each other to empty a tree
 * before removing it.
 */
package com.soldeTec;

import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Utils {


    /**
     * Returns the text after the last dot, or "" when the last path segment has no dot or the dot is
     * the last character. For example, "a.tar.gz" gives "gz", "a." and "v1.0/README" give "".
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > lastSeparator(filename)) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Cuts everything from the last dot onward, so "a.tar.gz" gives "a.tar" and "a." gives "a". A
     * name whose last path segment has no dot comes back unchanged, and null or empty gives "".
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > lastSeparator(filename)) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
            return filename;
        }
        return "";
    }

    /** The place of the last "/" or "\\" (RAR's separator), or -1. */
    private static int lastSeparator(String filename) {
        return Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
    }

    /**
     * Strips the extension from the segment after the last "/", so "dir/a.rar" gives "a". Because
     * split drops trailing empty strings, "dir/" gives "dir".
     */
    public static String getFileName(String dirPath){
        String[] paths = dirPath.split("/");
        return  getFileNameNoEx(paths[paths.length - 1]);
    }

    /**
     * lastModify holds whole seconds as decimal text, and appending "000" turns it into
     * milliseconds, so "1" becomes 1000 ms. The literal text "null" counts as missing, and
     * non-numeric text throws NumberFormatException. An empty timeFormat falls back to the full
     * date-time pattern, and the result uses the default time zone.
     */
    public static String formatTimeToString(String lastModify, String timeFormat){
        if(lastModify == null || lastModify.isEmpty() || lastModify.equals("null"))
            return "";
        else{
            String format = "yyyy-MM-dd HH:mm:ss";
            if(timeFormat != null && !timeFormat.isEmpty())
                format = timeFormat;
            SimpleDateFormat sdf = new SimpleDateFormat (format);
            Date date = new Date(Long.valueOf(lastModify+"000"));
            return sdf.format(date);
        }
    }

    /**
     * Folders are made, parents included, only when nothing exists at the path, and the mkdirs
     * result is not returned.
     */
    public static void createDir(File dirPath){
        if (!dirPath.exists() && !dirPath.isDirectory()) {
            dirPath.mkdirs();
        }
    }


    /**
     * File.delete removes a folder only once it is empty, which is why delAllFile runs first.
     * Exceptions are printed and not passed on.
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath);
            new File(folderPath).delete(); //删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false for a missing path or a plain file. Otherwise files directly inside are
     * deleted, and each subfolder is emptied and removed through delFolder. The result is true
     * only if some subfolder was found, so a folder holding only files also gives false.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
                delFolder(path + "/" + tempList[i]);//再删除空文件夹
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Prefers the Unicode name and falls back to the plain name only when the Unicode one is
     * empty. A folder "a\\b\\c" gives the name "c" and the path "a/b/". For a file the extension
     * is cut first, so "a\\b\\f.txt" gives "f", "txt" and "a/b/". A top-level entry has one
     * segment and returns a null path.
     */
    public static String setRarFileInfoPath(FileInfo fileInfo, FileHeader fileHeader) {
        String fpath = null;
        String[] patharr = null;
        if (fileHeader.isDirectory()) {
            if("".equals(fileHeader.getFileNameW())){
                patharr = fileHeader.getFileNameString().split("\\\\");
            }else {
                patharr = fileHeader.getFileNameW().split("\\\\");
            }
            fileInfo.setFileName(patharr[patharr.length - 1]);
            if (patharr.length >= 1) {
                if(patharr.length - 2 >= 0){
                    fpath = "";
                    for (int i = 0; i <= patharr.length - 2; i++) {
                        fpath += patharr[i] + "/";
                    }
                }
            }
        } else {
            if("".equals(fileHeader.getFileNameW())){
                patharr = Utils.getFileNameNoEx(fileHeader.getFileNameString()).split("\\\\");
                fileInfo.setExtension(Utils.getExtensionName(fileHeader.getFileNameString()));
            }else {
                patharr = Utils.getFileNameNoEx(fileHeader.getFileNameW()).split("\\\\");
                fileInfo.setExtension(Utils.getExtensionName(fileHeader.getFileNameW()));
            }
            fileInfo.setFileName(patharr[patharr.length - 1]);
            // The time is cut to whole seconds because formatTimeToString appends three zeros, and
            // a missing time gives an empty date.
            fileInfo.setUpdateTime(Utils.formatTimeToString(fileHeader.getMTime() == null ? null : String.valueOf(fileHeader.getMTime().getTime() / 1000), "yyyy/MM/dd"));
            fileInfo.setSize(fileHeader.getUnpSize());
            if (patharr.length > 1) {
                if(patharr.length - 2 >= 0){
                    fpath = "";
                    for (int i = 0; i <= patharr.length - 2; i++) {
                        fpath += patharr[i] + "/";
                    }
                }
            }
        }
        return fpath;
    }

    /**
     * Works like the RAR variant but splits on "/". Since split drops the trailing empty string,
     * the folder entry "a/b/" gives the name "b" and the path "a/", while "b/" gives a null path.
     */
    public static String setZipFileInfoPath(FileInfo fileInfo, net.lingala.zip4j.model.FileHeader fileHeader) {
        String fpath = null;
        String[] patharr = null;
        if (fileHeader.isDirectory()) {
            patharr = fileHeader.getFileName().split("/");
            fileInfo.setFileName(patharr[patharr.length - 1]);
            if (patharr.length > 1) {
                fpath = "";
                if(patharr.length - 2 >= 0){
                    for (int i = 0; i <= patharr.length - 2; i++) {
                        fpath += patharr[i] + "/";
                    }
                }
            }
        }else {
            patharr = Utils.getFileNameNoEx(fileHeader.getFileName()).split("/");
            fileInfo.setFileName(patharr[patharr.length - 1]);
            fileInfo.setExtension(Utils.getExtensionName(fileHeader.getFileName()));
            // The DOS time converts to milliseconds, which are cut to seconds for
            // formatTimeToString.
            fileInfo.setUpdateTime(Utils.formatTimeToString(String.valueOf(net.lingala.zip4j.util.Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime()) / 1000), "yyyy/MM/dd"));
            fileInfo.setSize(fileHeader.getUncompressedSize());
            if (patharr.length > 1) {
                fpath = "";
                if(patharr.length - 2 >= 0){
                    for (int i = 0; i <= patharr.length - 2; i++) {
                        fpath += patharr[i] + "/";
                    }
                }
            }
        }
        return fpath;
    }

    // Adds a directory entry for the parent folder of each RAR header
    public static void createUnZipDir(List<FileInfo> fileInfos, List<FileHeader> fileHeaderList){
        // The name is cut twice at its last backslash: first the entry's own name goes, then the
        // rest splits into the parent path and the folder name. "a\\b\\f.txt" gives the path "a"
        // and the folder "b". With fewer than two backslashes both stay null, and the entry is
        // still added. Headers that share a folder add it again.
        for (FileHeader fileHeader : fileHeaderList) {
            String fileName = fileHeader.getFileNameString();
            int index = fileName.lastIndexOf("\\");
            if(index != -1){
                fileName = fileName.substring(0, index);
            }
            String folderName = null;
            String fullpath = null;
            index = fileName.lastIndexOf("\\");
            if(index != -1){
                fullpath = fileName.substring(0, index).replace("\\", "/");
                folderName = fileName.substring(index + 1);
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.setSelected(false);
            fileInfo.setIsDir(true);
            fileInfo.setPath(fullpath);
            fileInfo.setFileName(folderName);
            fileInfos.add(fileInfo);

        }
    }

    /**
     * TreeSet.addAll drops any element the comparator finds equal to one already present, so the
     * first FileInfo with each name stays. The result is sorted by file name.
     */
    private static ArrayList<FileInfo> removeDuplicateFileInfo(List<FileInfo> baseinfos) {
        Set<FileInfo> set = new TreeSet<FileInfo>(new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                return o1.getFileName().compareTo(o2.getFileName());
            }
        });
        set.addAll(baseinfos);
        return new ArrayList<FileInfo>(set);
    }

}
