package com.telvatec.common.transaction;

import com.telvatec.common.IItem;
import com.telvatec.common.TxId;

/**
 * Transactional entity. Derived classes must be able to allow the client API to provide
 * per-item data associated with a particular successfully enqueued transaction.
 * <p>Interface provides methods deriving classes must implement.</p>
 *
 * @param <T> transaction-specific data
 * @see com.telvatec.common.Record
 * @see IItem
 */
public interface ITransactionalItem<T> extends IItem
{
    /**
     * Hook allowing derived classes to respond in a context specific way to the completion of the operation.
     * This hook is typically implemented to interact directly with data in the <code>Record</code> object.
     *
     * @param txId unique ID of the transaction
     * @param record data record for this item/transaction
     */
    void onTransactionComplete(TxId<Long> txId, T record);
}
