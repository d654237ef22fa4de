/*
 * A checked exception with no fields or message; callers tell the case apart by its type alone.
 */
package com.lorlelia.majid.report.exceptions;

public class QueueDownloadNotStartedException extends Exception {
}
