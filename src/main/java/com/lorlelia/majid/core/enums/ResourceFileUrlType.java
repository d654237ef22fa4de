/*
 * Int codes 0 to 3 for a task's urlType; Task defaults to INVALID_RESOURCE_URL, value 3, until a
 * caller sets another code.
 */
package com.lorlelia.majid.core.enums;

public class ResourceFileUrlType {
    //原链
    public static final int STRAIGHT_CHAIN_FILE = 0;
    //云盘链接
    public static final int YF_DISK_FILE = 1;
    public static final int THIRD_PARTY_SDF = 2;
    public static final int INVALID_RESOURCE_URL = 3;
}
