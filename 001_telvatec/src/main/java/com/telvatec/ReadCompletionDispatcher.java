/*
 * Tracks reads awaiting completion: add gives each requested item its own random TxId and records
 * it as pending, dispatch resolves completion entries from an incoming frame by id and hands each
 * ReadResult to its item, and remove drops ids the caller no longer awaits. add, remove and
 * dispatch are synchronized on the dispatcher.
 */
package com.telvatec;

import com.telvatec.common.TxId;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.ReadResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadCompletionDispatcher extends BaseCompletionDispatcher {
	private static final Logger LOG = LoggerFactory.getLogger(ReadCompletionDispatcher.class);

	private HashMap<TxId<Long>, ITransactionalItem<ReadResult>> pendingReads = new HashMap<TxId<Long>, ITransactionalItem<ReadResult>>();

	public synchronized Map<TxId<Long>, ITransactionalItem<ReadResult>> add(List<ITransactionalItem<ReadResult>> items) {
		// LinkedHashMap keeps the returned ids in the same order as the input items; since
		// getUniqueId checks pendingReads and each id is stored before the next is drawn, ids
		// within one call never collide.
		Map<TxId<Long>, ITransactionalItem<ReadResult>> txIds = new LinkedHashMap<TxId<Long>, ITransactionalItem<ReadResult>>();

		//Register the read
		for (ITransactionalItem<ReadResult> item : items) {
			TxId<Long> id = getUniqueId();
			txIds.put(id, item);
			pendingReads.put(id, item);
		}

		return txIds;
	}

	public synchronized void remove(Map<TxId<Long>, ITransactionalItem<ReadResult>> ids) {
		//Unregister the reads
		for (Map.Entry<TxId<Long>, ITransactionalItem<ReadResult>> entry : ids.entrySet()) {
			pendingReads.remove(entry.getKey());
		}
	}

	@Override
	protected boolean isUniqueId(TxId<Long> id) {
		return pendingReads.get(id) == null;
	}

	@SuppressWarnings("unchecked")
	public synchronized void dispatch(IotApiFrame frame) {
		for(Map tx :  frame.msg.data ){
			Object rawTxId = tx.get("id");
			TxId<Long> txId = null;
			if(rawTxId instanceof Long){
				txId = new TxId<Long>((Long) rawTxId);
			}
			else if(rawTxId instanceof Double){
				double dblVal = (Double) rawTxId;
				txId = new TxId<Long>((long)dblVal);
			}
			else{
				LOG.error("Failed to parse TxID {}", rawTxId);
				continue;
			}
			
			ITransactionalItem<ReadResult> item = pendingReads.get(txId);
			
			if(item != null){
				ReadResult result = (ReadResult)tx.get("res");
				item.onTransactionComplete(txId, result);
				
				// Completion is one-shot: once removed, a repeat for the same id is logged at
				// debug.
				pendingReads.remove(txId);
			}
			else{
				LOG.debug ("Received read complete notification for invalid transaction ID");
			}
		}
	}
}
