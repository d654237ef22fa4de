/*
 * Defines six distinct int constants, 0 through 5, that serve as sort-order codes for completed
 * tasks; callers compare plain ints rather than an enum type.
 */
package com.lorlelia.majid.core.enums;

public class CompletedTasksSort {
    public static final int EarlierFirst = 0;
    public static final int OldestFirst = 1;
    public static final int TaskIdASC = 2;
    public static final int TaskIdDESC = 3;
    public static final int FileSizeASC = 4;
    public static final int FileSizeDESC = 5;
}
