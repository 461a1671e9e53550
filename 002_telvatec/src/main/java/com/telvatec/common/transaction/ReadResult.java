/*
 * Outcome of one item read, delivered per transaction ID: a success flag, the Result reason and
 * the Record read.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.Record;

public class ReadResult
{
    public final boolean succeeded;
    public final Result reason;
    public final Record record;

    public ReadResult(boolean succeeded, Result reason, Record record)
    {
        this.succeeded = succeeded;
        this.reason = reason;
        this.record = record;
    }
}
