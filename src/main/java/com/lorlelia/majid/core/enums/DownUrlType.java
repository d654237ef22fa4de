/*
 * Holds the map keys that the Task constructor uses to look up its original and final URLs.
 */
package com.lorlelia.majid.core.enums;

public class DownUrlType {
    //原始链接
    public static String ORIGINAL_DOWN_URL = "originalDownurl";
    //最终的可用于下载的链接
    public static String FINAL_DOWN_URL = "finalDownurl";
}
