/*
 * Turns an int into its decimal text for building SQL strings.
 */
package com.lorlelia.majid.utils.helper;

/**
 * Values written into SQL text.
 */
public class SqlString {

    public static String Int(int value) {
        return String.valueOf(value);
    }
}
