/*
 * Turns the asynchronous IWriter.browse into a blocking call. browse starts the request with this
 * object as waiter, then waits on sharedLock until onTransactionComplete stores a result for the
 * matching transaction ID, stop is called, or the timeout passes. Any end without a result cancels
 * the browse and throws IWriter.Exception. The class also acts as an ITransactionalItem, but
 * carries no item or record.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.Item;
import com.telvatec.common.Record;
import com.telvatec.common.TxId;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncBrowser implements ITransactor<BrowseResult>, ITransactionalItem<BrowseResult>
{
    private static final Logger LOG = LoggerFactory.getLogger(SyncBrowser.class);

    private IWriter writer;
    /**
     * Guards complete, txId and result; wait releases it so the completion callback and stop can
     * get in while browse is blocked.
     */
    private final Object sharedLock = new Object();
    private boolean complete = false;
    private TxId<Long> txId;
    private BrowseResult result;
    private Date txStartTime;

    public SyncBrowser(final IWriter writer)
    {
        this.writer = writer;
        this.result = null;
        this.txStartTime = null;
    }

    /**
     * The method-level lock lets one browse per instance run at a time; sharedLock is reentrant,
     * so the helpers can lock it again.
     */
    public synchronized BrowseResult browse(final Browse browse, long timeoutMs) throws IWriter.Exception
    {
        synchronized (sharedLock)
        {
            try
            {
                LOG.debug("Initiating browse");
                _initiateBrowse(browse);
                LOG.debug("Entering wait for browse completion. Timeout is {} ms", timeoutMs);
                boolean timedOut = false;
                txStartTime = new Date();

                // complete is tested before the first wait, so a completion that arrives during
                // _initiateBrowse is not missed.
                while (!complete && !timedOut)
                {
                    sharedLock.wait(timeoutMs);
                    // Elapsed time is checked after every wake-up, so spurious or early wake-ups
                    // loop back; for example, with timeoutMs 1000, a wake at 400 ms waits again.
                    timedOut = ((new Date().getTime() - txStartTime.getTime()) > timeoutMs);
                }
                LOG.debug("Exited wait for write completion. Completed flag is {}", complete);

                // stop() completes the wait without a result
                if (complete && result != null)
                {
                    // A stop sets complete but leaves result null, so that case falls through to
                    // the cancel below.
                    return result;
                }
                else
                {
                    LOG.debug("Wait for browse completion was Stopped.");
                }
            }
            catch (InterruptedException e)
            {
                LOG.debug("Wait for browse completion was interrupted.");
            }
            // Reached on timeout, stop or interrupt; the writer is told to cancel txId before the
            // caller gets the exception.
            LOG.debug("Cancelling outstanding browse.");
            _cancelBrowse();
            LOG.debug("Outstanding browse cancelled. Failing call.");
            throw new IWriter.Exception("browse cancelled");
        }
    }

    @Override
    public void onTransactionComplete(final TxId<Long> txId, final BrowseResult result)
    {
        synchronized (sharedLock)
        {
            // Results for any other transaction ID, such as an earlier cancelled browse, are
            // ignored.
            if (this.txId.equals(txId))
            {
                LOG.debug("Completed browse");
                txStartTime = new Date();

                this.result = result;

                complete = true;
                sharedLock.notify();
            }
        }
    }

    /**
     * Wakes a blocked browse without a result, so that browse cancels the request and throws.
     */
    public void stop()
    {
        synchronized (sharedLock) {
            complete = true;
            sharedLock.notify();
        }
    }

    /**
     * Returns null because this object stands for the browse itself, not for one item.
     */
    @Override
    public Item getItem()
    {
        return null;
    }

    @Override
    public Record getRecord()
    {
        return null;
    }

    private void _initiateBrowse(final Browse browse) throws IWriter.Exception
    {
        synchronized (sharedLock)
        {
            // Both fields are reset before the new request is sent, so a value left over from an
            // earlier call cannot end this wait.
            complete = false;
            result = null;
            txId = writer.browse(this, browse);
        }
    }

    private void _cancelBrowse()
    {
        synchronized (sharedLock)
        {
            writer.cancelBrowse(txId);
        }
    }
}
