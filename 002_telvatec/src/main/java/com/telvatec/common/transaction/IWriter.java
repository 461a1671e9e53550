/*
 * Defines the request side of transactions: write, read and browse calls return transaction IDs
 * whose results come back later through item or waiter callbacks, and the cancel calls withdraw
 * outstanding requests.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.TxId;

import java.util.List;
import java.util.Map;

public interface IWriter
{
    /**
     * Inside this interface the name Exception resolves to this nested type, so every throws
     * clause below declares IWriter.Exception, not java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception
    {
        public Exception(final String message)
        {
            super(message);
        }

        public Exception(final String message, final Throwable cause)
        {
            super(message, cause);
        }
    }


    Map<TxId<Long>, ITransactionalItem<WriteResult>> writeItem(Write tx) throws Exception;

    Map<TxId<Long>, ITransactionalItem<ReadResult>> readItem(Read tx) throws Exception;

    TxId<Long> browse(ITransactor<BrowseResult> waiter, Browse browse) throws Exception;

    void status(List<StatusFieldCollection> fields) throws Exception;

    /**
     * Takes the same map that writeItem returned, just as SyncReader passes readItem's map back to
     * cancelRead.
     */
    void cancelWrite(Map<TxId<Long>, ITransactionalItem<WriteResult>> tx);

    void cancelRead(Map<TxId<Long>, ITransactionalItem<ReadResult>> tx);

    void cancelBrowse(TxId<Long> txId);
}
