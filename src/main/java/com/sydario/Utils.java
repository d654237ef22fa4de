/*
 * Small helpers for the share feature. They read a share link's key, turn the Wi-Fi int address
 * into text, probe whether a port answers, and delete folder trees.
 */
package com.sydario;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Utils {

    /** The key a share link carries: its last path segment. */
    public static String getKeyWord(String url) {
        String key = Uri.parse(url).getLastPathSegment();
        // A link with no path segments gives an empty key rather than null.
        return key == null ? "" : key;
    }

    /** Wi-Fi's address (an int in network order, low byte first) as dotted text. */
    public static String intoIpAddr(int ip) {
        // Reads the lowest byte first, so 0x0101A8C0 gives 192.168.1.1. Each byte is masked after
        // shifting, which makes the sign bit harmless.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** True when something listens at ip:port. */
    public static boolean isPortUsing(String ip, int port) {
        try (Socket socket = new Socket()) {
            // Waits at most one second for the connection. A refusal and a timeout both count as
            // not in use.
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // first because a folder must be empty before it can be removed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
