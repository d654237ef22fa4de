/*
 * Builds file names and paths from a folder and a name, and deletes files, all through
 * java.io.File.
 */
package com.lorlelia.majid.utils.helper;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * "a" and "mp4" give "a.mp4"; an empty extension gives the name alone.
     */
    public static String filenameJoinSuffix(String name, String extension) {
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }

    public static String address(String folder, String fileName) {
        // A null folder gives the file name alone, following java.io.File's two-argument
        // constructor.
        return new File(folder, fileName).getPath();
    }

    public static boolean delete(String folder, String fileName) {
        // False when the file is missing or cannot be removed.
        return new File(folder, fileName).delete();
    }
}
