package com.telvatec.common.transaction;

import com.telvatec.common.IItem;
import com.telvatec.common.Item;
import com.telvatec.common.Record;
import com.telvatec.common.TxId;

/**
 * Implements the ITransactionalItem interface by holding the item along with
 * reference to the original transactor instance for callbacks.
 *
 * @param <T>
 *            The transaction result type.
 */
public class TransactionalItem<T> implements ITransactionalItem<T>
{
    private ITransactor<T> transactor;
    private IItem item;

    /**
     * Constructs the instance with the transactor and item.
     *
     * @param transactor
     *            The transactor to notify on completion.
     * @param item
     *            The item of the transaction.
     */
    public TransactionalItem(ITransactor<T> transactor, IItem item)
    {
        this.transactor = transactor;
        this.item = item;
    }

    @Override
    public void onTransactionComplete(TxId<Long> txId, T result)
    {
        transactor.onTransactionComplete(txId, result);
    }

    @Override
    public Item getItem()
    {
        return item.getItem();
    }

    @Override
    public Record getRecord() {
         return item.getRecord();
    }
}
