/*
 * Selects the direction in which DownloadTaskComparator orders task ids.
 */
package com.selrador.download.common;

public enum TaskOrder {
	ASCENDING_SORT_BY_ID,
	DESCENDING_SORT_BY_ID;
}
