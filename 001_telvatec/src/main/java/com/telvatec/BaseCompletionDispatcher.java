package com.telvatec;

import com.telvatec.common.TxId;

import java.util.Random;

abstract class BaseCompletionDispatcher implements IMessageHandler {
	/**
	 * Generate a random transaction ID. If the ID already exists in the caller's parent collection
	 * (validated via isUniqueId()), regenerate the transaction ID until it is unique.
	 */
	TxId<Long> getUniqueId() {
		Random r = new Random();
		TxId<Long> id = new TxId<Long>((long) r.nextInt());

		while (!isUniqueId(id)) {
			id = new TxId<Long>((long) r.nextInt());
		}

		return id;
	}

	/**
	 * If the provided transaction ID is unique within the parent collection of the caller.
	 */
	protected abstract boolean isUniqueId(TxId<Long> id);
}
