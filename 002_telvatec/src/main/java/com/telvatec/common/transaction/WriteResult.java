package com.telvatec.common.transaction;

/**
 * Encapsulates the success status and error, if applicable, for a single write transaction.
 */
public class WriteResult
{
    /** True if the write was successful. */
    public final boolean succeeded;

    /** Reason for the status. */
    public final Result reason;

    public WriteResult(boolean succeeded, Result reason)
    {
        this.succeeded = succeeded;
        this.reason = reason;
    }
}
