/*
 * Turns the asynchronous IWriter.readItem into a blocking read of several items. read sends the
 * request, keeps the map from transaction ID to item, and waits on sharedLock while
 * onTransactionComplete collects results by transaction ID. When every ID has a result, the
 * results are re-keyed by each item's getItem; otherwise the outstanding reads are cancelled and
 * IWriter.Exception is thrown.
 */
package com.telvatec.common.transaction;

import com.telvatec.common.Item;
import com.telvatec.common.TxId;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncReader implements ITransactor<ReadResult>
{
    private static final Logger LOG = LoggerFactory.getLogger(SyncReader.class);

    private IWriter writer;
    private final Object sharedLock = new Object();
    private boolean complete = false;
    /**
     * Set by each readItem call; its size is how many results must arrive before the read is
     * complete.
     */
    private Map<TxId<Long>, ITransactionalItem<ReadResult>> txIds;
    /**
     * Cleared at the start of each read, so only results for the current request are counted.
     */
    private Map<TxId<Long>, ReadResult> results;
    private Date txStartTime;

    public SyncReader(final IWriter writer)
    {
        this.writer = writer;
        this.results = new HashMap<>();
        this.txStartTime = null;
    }

    /**
     * The method-level lock lets one read per instance run at a time, so txIds and results belong
     * to a single request.
     */
    public synchronized Map<Item, ReadResult> read(final Read rx, long timeoutMs) throws IWriter.Exception
    {
        final Map<Item, ReadResult> localizedResults = new HashMap<>();
        // Returns an empty map without contacting the writer, so an empty request can never time
        // out or throw.
        if (rx.getItems() == null || rx.getItems().size() == 0)
        {
            LOG.debug("Caller provided null or empty item set");
            return localizedResults;
        }

        synchronized (sharedLock)
        {
            try
            {
                LOG.debug("Initiating reads for {} item(s)", rx.getItems().size());
                _initiateRead(rx);
                boolean timedOut = false;
                txStartTime = new Date();

                // Each completion resets txStartTime, so the timeout counts from the latest
                // result: with 3 items and timeoutMs 500, results at 300, 700 and 1100 ms all get
                // in and the read succeeds.
                while (!complete && !timedOut)
                {
                    sharedLock.wait(timeoutMs);
                    timedOut = ((new Date().getTime() - txStartTime.getTime()) > timeoutMs);
                }

                LOG.debug("Exited wait for read completion. TxId size is {}, result size is {}.", txIds.size(), results.size());
                // Sizes match only when every transaction has reported; a timeout or interrupt
                // with any result missing fails the whole read.
                if (txIds.size() == results.size())
                {
                    _getLocalizedResults(localizedResults);
                    return localizedResults;
                }
                else
                {
                    LOG.debug("Wait for write completion was Stopped.");
                }
            }
            catch (InterruptedException e)
            {
                LOG.debug("Wait for write completion was interrupted.");
            }
            LOG.debug("Cancelling outstanding reads.");
            // Cancels the whole map, including reads that already finished.
            _cancelRead();
        }

        throw new IWriter.Exception("Read cancelled");
    }

    @Override
    public void onTransactionComplete(final TxId<Long> txId, final ReadResult result)
    {
        synchronized (sharedLock)
        {
            // Ignores IDs outside the current request, such as late results from a cancelled read.
            if (txIds.containsKey(txId))
            {
                this.txStartTime = new Date();
                this.results.put(txId, result);
                LOG.debug("Completed {} of {} writes", results.size(), txIds.size());

                // Only the final result notifies, so the waiting read wakes once all items have
                // reported, not after each one.
                if (txIds.size() == results.size())
                {
                    complete = true;
                    sharedLock.notify();
                }
            }
        }
    }

    private void _initiateRead(final Read rx) throws IWriter.Exception
    {
        synchronized (sharedLock)
        {
            complete = false;
            results.clear();
            txIds = writer.readItem(rx);
            // The later result check relies on one transaction ID per requested item.
            assert (txIds.size() == rx.getItems().size());
        }
    }

    private void _getLocalizedResults(final Map<Item, ReadResult> results)
    {
        synchronized (sharedLock)
        {
            for (Map.Entry<TxId<Long>, ITransactionalItem<ReadResult>> entry : txIds.entrySet())
            {
                // Keys are what getItem returns, so if two entries return equal items, only one
                // result is kept.
                results.put(entry.getValue().getItem(), this.results.get(entry.getKey()));
            }
        }
    }

    private void _cancelRead()
    {
        synchronized (sharedLock)
        {
            writer.cancelRead(txIds);
        }
    }
}
