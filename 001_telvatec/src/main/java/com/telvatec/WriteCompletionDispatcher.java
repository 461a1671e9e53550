/*
 * Tracks write requests that are waiting for a reply and routes each reply to the item that asked
 * for it. add gives every item a transaction id and records it in pendingWrites, and returns the
 * same pairs for the caller to send. dispatch looks up each id from an incoming frame in that map,
 * hands over the result and drops the entry. remove drops ids whose replies will not be handled.
 * add, remove and dispatch all synchronize on the instance, since they share pendingWrites.
 */
package com.telvatec;

import com.telvatec.common.TxId;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.WriteResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteCompletionDispatcher extends BaseCompletionDispatcher {

    private final static Logger LOG = LoggerFactory.getLogger(WriteCompletionDispatcher.class);

    /**
     * Keyed by transaction id. An entry lives from add until its reply arrives in dispatch or the
     * caller removes it.
     */
    private HashMap<TxId<Long>, ITransactionalItem<WriteResult>> pendingWrites = new HashMap<>();

    public synchronized Map<TxId<Long>, ITransactionalItem<WriteResult>> add(List<ITransactionalItem<WriteResult>> items) {
        // A LinkedHashMap keeps the ids in the order of items, so a request frame built from the
        // returned map lists the writes in the caller's order.
        Map<TxId<Long>, ITransactionalItem<WriteResult>> txIds = new LinkedHashMap<>();
        for (ITransactionalItem<WriteResult> item : items) {
            TxId<Long> id = getUniqueId();
            txIds.put(id, item);
            pendingWrites.put(id, item);
        }
        return txIds;
    }

    /**
     * Only the keys of ids are used. HashMap.remove ignores ids that are no longer pending, such
     * as ones dispatch has already completed.
     */
    public synchronized void remove(Map<TxId<Long>, ITransactionalItem<WriteResult>> ids) {
        for (Map.Entry<TxId<Long>, ITransactionalItem<WriteResult>> entry : ids.entrySet()) {
            pendingWrites.remove(entry.getKey());
        }
    }

    @Override
    protected boolean isUniqueId(TxId<Long> id) {
        // An id counts as free when no pending write is stored under it, so completed or removed
        // ids become free again.
        return pendingWrites.get(id) == null;
    }

    @Override
    public synchronized void dispatch(IotApiFrame frame) {
        for (Map tx : frame.msg.data) {
            Object rawTxId = tx.get("id");
            TxId<Long> txId = null;
            // The id is accepted as either a Long or a Double; a Double such as 42.0 is truncated
            // by the cast to 42L. Any other type, including a missing id (null), is logged and
            // that entry is skipped while the rest of the frame is still processed.
            if (rawTxId instanceof Long) {
                txId = new TxId<>((Long) rawTxId);
            } else if (rawTxId instanceof Double) {
                double dblVal = (Double) rawTxId;
                txId = new TxId<>((long) dblVal);
            } else {
                LOG.error("Failed to parse TxID {}", rawTxId);
                continue;
            }

            ITransactionalItem<WriteResult> item = pendingWrites.get(txId);
            if (item != null) {
                // The item is notified before its entry is removed. A reply for an unknown or
                // already completed id only produces a debug log.
                WriteResult result = (WriteResult) tx.get("res");
                item.onTransactionComplete(txId, result);
                pendingWrites.remove(txId);
            } else {
                LOG.debug("Received write complete notification for invalid transaction ID");
                // protocol error
            }
        }
    }
}
