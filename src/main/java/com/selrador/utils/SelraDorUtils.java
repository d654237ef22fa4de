/*
 * Shared helpers for the downloader. They cover free space and storage paths, the length a file's
 * pieces are cut to, hex conversion, and media type checks. They also merge cookies from
 * Set-Cookie headers and find task names not yet stored in the tasks table.
 */
package com.selrador.utils;

import android.os.Environment;

import com.lorlelia.majid.database.TasksDataSource;
import com.selrador.preferences.APPGlobals;
import com.selrador.preferences.ConfigKeys;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelraDorUtils {

    /**
     * 4 MiB, the value used when the downloadPieceLen setting is absent.
     */
    private static final int DEFAULT_PIECE_LEN = 4 * 1024 * 1024;
    private static final List<String> SUPPORTED_MEDIA = Arrays.asList(
            "mp4", "rmvb", "avi", "mkv", "flv", "mpeg", "mpg", "3gp", "mov", "wmv", "ts");

    /** Free bytes on the volume that holds path, or on its nearest existing parent. */
    public static long getAvailableStorageSpace(String path) {
        File file = new File(path).getAbsoluteFile();
        // Walks up the path until it finds something that exists, so a save folder not yet created
        // still reports its volume's space. For /a/b/new with only /a/b present, /a/b is checked.
        // The root always exists, so the loop ends.
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        // Counts the bytes this app may write, and returns 0 when the path names no partition.
        return file.getUsableSpace();
    }

    public static String getInnerSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The piece length of a file: the setting downloadPieceLen (4 MB when unset), and never more
     * than the file, so that a small file is one piece.
     */
    public static long generateFilePieceLen(long size, String extension) {
        long pieceLen = APPGlobals.getIntValue(ConfigKeys.DOWNLOAD_PIECE_LEN, DEFAULT_PIECE_LEN);
        // With a 4 MiB setting, a 1,000,000-byte file gives 1,000,000 and a 10,000,000-byte file
        // gives 4,194,304. A size of 0 or less still gives 1, so a piece length is never zero.
        return Math.max(1, Math.min(size, pieceLen));
    }

    public static byte[] hexToBytes(String hex) {
        // Reads two hex digits per byte: "0aff" gives {0x0a, (byte) 0xff}. A lone trailing digit
        // is ignored, and a non-hex digit throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, so (byte) -1 prints as ff rather
            // than ffffffff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static boolean isSupportedMedia(String extension) {
        // Lowercased with Locale.ROOT so "MP4" matches under any device locale. A null extension
        // counts as not media.
        return extension != null && SUPPORTED_MEDIA.contains(extension.toLowerCase(Locale.ROOT));
    }

    /** The "name=value" part of each cookie the response sets. */
    public static String[] getCookieParams(HttpURLConnection connection) {
        List<String> cookies = new ArrayList<>();
        // Header names are compared ignoring case because the stack may report them in lower case.
        // The status line's null key never matches.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    // Only the part before the first ; is kept, so "sid=1; Path=/; HttpOnly" gives
                    // "sid=1".
                    cookies.add(value.split(";", 2)[0].trim());
                }
            }
        }
        return cookies.toArray(new String[0]);
    }

    /** The Cookie header with the new cookies set over the old ones of the same name. */
    public static String updateCookie(String cookie, String[] newCookies) {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>(Arrays.asList(newCookies));
        if (cookie != null) {
            // The old cookies go first, so a new cookie with the same name overwrites the old
            // value but keeps its position. For example, "a=1; b=2" with {"b=3", "c=4"} gives
            // "a=1; b=3; c=4".
            parts.addAll(0, Arrays.asList(cookie.split(";")));
        }
        for (String part : parts) {
            String[] pair = part.trim().split("=", 2);
            // Blank pieces, such as the one after a trailing ;, are dropped. A piece without =
            // keeps its name with an empty value.
            if (!pair[0].isEmpty()) {
                values.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (result.length() > 0) result.append("; ");
            result.append(value.getKey()).append('=').append(value.getValue());
        }
        return result.toString();
    }

    /** The name, or the name with "(1)", "(2)"... when a stored task has it already. */
    public static String getUniqueNameIgnoreSuffix(String name, TasksDataSource tasksDataSource) {
        String unique = name;
        // Checks the name in any folder and runs one query per attempt. The number is appended to
        // the whole given string, so with "a" and "a(1)" stored, the result is "a(2)".
        for (int i = 1; tasksDataSource.containsTask(unique, null); i++) {
            unique = name + "(" + i + ")";
        }
        return unique;
    }
}
