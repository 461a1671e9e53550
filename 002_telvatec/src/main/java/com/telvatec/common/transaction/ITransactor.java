package com.telvatec.common.transaction;

import com.telvatec.common.TxId;

/**
 * Entity specifying unique ID and transaction data.
 * <p>Interface provides methods deriving classes must implement.</p>
 *
 * @param <T> transaction-specific data
 */
public interface ITransactor<T>
{
    void onTransactionComplete(final TxId<Long> txId, final T data);
}
