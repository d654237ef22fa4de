/*
 * Orders Integer task ids ascending or, for DESCENDING_SORT_BY_ID, descending, by subtracting one
 * id from the other.
 */
package com.selrador.download.common;

import java.util.Comparator;

/**
 * 按任务id排序
 *
 */
public class DownloadTaskComparator implements Comparator<Integer> {
	private final TaskOrder mTaskOrder;

	public DownloadTaskComparator(TaskOrder taskOrder) {
		mTaskOrder = taskOrder;
	}

	@Override
	public int compare(Integer lhs, Integer rhs) {
		// Any order other than DESCENDING_SORT_BY_ID falls through to ascending.
		switch (mTaskOrder) {
		case DESCENDING_SORT_BY_ID:
			return rhs - lhs;
		default:
			return lhs - rhs;
		}
	}
}
