package com.telvatec;

import com.telvatec.common.Item;
import com.telvatec.common.Record;
import com.telvatec.common.StreamID;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IBroker {
	/**
	 * New data is available; delivers this collected data to the data sink corresponding to the provided
	 * stream id.
	 */
	void onData( StreamID stream, Map<Item, Collection<Record>> newData );

	void onItemsRemoved( StreamID stream, List<Item> items );

	void onItemsAdded( StreamID stream, List<Item> items );
}
