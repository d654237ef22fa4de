/*
 * A checked exception with no fields; only its type carries meaning.
 */
package com.lorlelia.majid.report.exceptions;

public class QueueDownloadInProgressException extends Exception {
}
