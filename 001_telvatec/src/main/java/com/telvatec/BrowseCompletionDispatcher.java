/*
 * Tracks browse requests awaiting completion: add stores an ITransactor under a fresh random TxId,
 * and dispatch matches each completion entry in a frame to its transactor, delivers the
 * BrowseResult and forgets the id. add, remove and dispatch are synchronized on the dispatcher.
 */
package com.telvatec;

import com.telvatec.common.TxId;
import com.telvatec.common.transaction.BrowseResult;
import com.telvatec.common.transaction.ITransactor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseCompletionDispatcher extends BaseCompletionDispatcher {
	private static final Logger LOG = LoggerFactory.getLogger(BrowseCompletionDispatcher.class);

	private HashMap<TxId<Long>, ITransactor<BrowseResult>> pendingBrowses = new HashMap<TxId<Long>, ITransactor<BrowseResult>>();

	public synchronized TxId<Long> add(ITransactor<BrowseResult> browser) {
		TxId<Long> id = getUniqueId();
		pendingBrowses.put(id, browser);

		return id;
	}

	public synchronized void remove(TxId<Long> id) {
		pendingBrowses.remove(id);
	}

	@Override
	protected boolean isUniqueId(TxId<Long> id) {
		return pendingBrowses.get(id) == null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void dispatch(IotApiFrame frame) {
		for(Map tx :  frame.msg.data ){
			// The id may arrive as a Long or a Double; a Double such as 42.0 is truncated to 42,
			// and any other type is logged and the entry skipped.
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
			
			ITransactor<BrowseResult> browser = pendingBrowses.get(txId);
			
			if(browser != null){
				BrowseResult result = (BrowseResult)tx.get("res");
				browser.onTransactionComplete(txId, result);
				
				// Removing after delivery means a repeated completion for the same id falls to the
				// debug branch.
				pendingBrowses.remove(txId);
			}
			else{
				LOG.debug ("Received read complete notification for invalid transaction ID");
			}
		}
	}
}
