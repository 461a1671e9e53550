package com.telvatec.common.transaction;

import com.telvatec.common.Item;
import com.telvatec.common.TxId;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SyncWriter class uses a writer interface to initiate asynchronous writes and provides a
 * synchronous interface for callers.
 *
 */
public class SyncWriter implements ITransactor<WriteResult>
{
    private static final Logger LOG = LoggerFactory.getLogger(SyncWriter.class);

    private IWriter writer;
    private final Object sharedLock = new Object();
    private boolean complete = false;

    private Map<TxId<Long>, ITransactionalItem<WriteResult>> txIds;
    private Map<TxId<Long>, WriteResult> results;
    private Date txStartTime;

    private boolean isStarted = false;

    /**
     * Constructs a synchronous writer that adapts internal asynchronous writes to look synchronous
     * to callers.
     *
     * @param writer
     *            The IWriter implementation to use as the asynchornous agent for writes.
     */
    public SyncWriter(IWriter writer)
    {
        this.writer = writer;
        results = new HashMap<TxId<Long>, WriteResult>();

        txStartTime = null;
        isStarted = false;
    }

    /**
     * User facing function that converts a set of write transactions into a synchronous call and blocks the callers
     * thread until complete.
     *
     * @param tx
     *            The write transaction.
     * @param timeoutMs
     *            The timeout, in milliseconds, to wait for the write(s) to complete.
     * @return A map correlating the items to the result of their write request.
     * @throws IWriter.Exception
     *            If the writes were cancelled, e.g. on timeout, stop or interruption.
     */
    public synchronized Map<Item, WriteResult> write(Write tx, long timeoutMs) throws IWriter.Exception
    {
        Map<Item, WriteResult> localizedResults = new HashMap<Item, WriteResult>();

        if (tx.getItems() == null || tx.getItems().size() == 0)
        {
            LOG.debug("Caller provided null or empty item set");
            return localizedResults;
        }

        synchronized (sharedLock)
        {
            // ensure we aren't shutting down
            if (!_started())
            {
                // return empty results
                return new HashMap<>();
            }

            boolean timedOut = false;
            try
            {
                LOG.debug("Initiating writes for {} items", tx.getItems().size());
                _initiateWrite(tx);
                LOG.debug("Entering wait for write completion. Timeout is {} ms", timeoutMs);

                txStartTime = new Date();
                timedOut = false;

                while (!complete && !timedOut)
                {
                    sharedLock.wait(timeoutMs);
                    timedOut = (new Date().getTime() - txStartTime.getTime()) > timeoutMs;
                }

                LOG.debug("Exited wait for write completion. TxId size is {}, result size is {}.", txIds.size(), results.size());

                if (txIds.size() == results.size())
                {
                    _getLocalizedResults(localizedResults);
                    return localizedResults;
                }

                LOG.debug("Wait for write completion was Stopped.");
            }
            catch (InterruptedException ex)
            {
                LOG.debug("Wait for write completion was interrupted.");
            }

            // An error occurred, like a timeout or synchronous agent stopped during the call.
            LOG.debug("Cancelling outstanding writes.");
            _cancelWrite();
            LOG.debug("Outstanding writes cancelled. Failing call.");

            throw new IWriter.Exception("write cancelled");
        }
    }

    @Override
    public void onTransactionComplete(TxId<Long> txId, WriteResult result)
    {
        synchronized (sharedLock)
        {
            if (txIds.containsKey(txId))
            {
                txStartTime = new Date();
                results.put(txId, result);

                LOG.debug("Completed {} of {} writes", results.size(), txIds.size());

                if (txIds.size() == results.size())
                {
                    complete = true;
                    sharedLock.notify();
                }
            }
        }
    }

    /**
     * Call to start accepting requests.
     */
    public void start()
    {
        synchronized (sharedLock)
        {
            isStarted = true;
        }
    }

    /**
     * Stops the instance from accepting requests.
     */
    public void stop()
    {
        synchronized (sharedLock)
        {
            isStarted = false;
            complete = true;
            sharedLock.notify();
        }
    }

    /**
     * Determines if the instance is started.
     *
     * @return true if started.
     */
    private boolean _started()
    {
        synchronized (sharedLock)
        {
            return isStarted;
        }
    }

    /**
     * Called to initiate transactions.
     *
     * @param tx
     *            The write transaction.
     * @throws IWriter.Exception
     *            If the writer fails to initiate the writes.
     */
    private void _initiateWrite(Write tx) throws IWriter.Exception
    {
        synchronized (sharedLock)
        {
            complete = false;
            results.clear();
            txIds = writer.writeItem(tx);

            assert (txIds.size() == tx.getItems().size());
        }
    }

    /**
     * Called to build the result map once all items are complete.
     *
     * @param localizedResults
     *            The output result map.
     */
    private void _getLocalizedResults(Map<Item, WriteResult> localizedResults)
    {
        synchronized (sharedLock)
        {
            for (Map.Entry<TxId<Long>, ITransactionalItem<WriteResult>> entry : txIds.entrySet())
            {
                localizedResults.put(entry.getValue().getItem(), results.get(entry.getKey()));
            }
        }
    }

    /**
     * Called to cancel any outstanding write requests, e.g., on timeout or stop requests.
     */
    private void _cancelWrite()
    {
        synchronized (sharedLock)
        {
            writer.cancelWrite(txIds);
        }
    }
}
