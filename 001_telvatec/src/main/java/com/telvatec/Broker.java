/*
 * Routes stream traffic to the data sink registered for each StreamID: agents register and
 * unregister sinks through IStreamRegistrar, while the socket side pushes data, item additions and
 * item removals through IBroker. Messages for a stream with no sink are logged at debug level and
 * dropped.
 */
package com.telvatec;

import com.telvatec.common.IDataSink;
import com.telvatec.common.IStreamRegistrar;
import com.telvatec.common.Item;
import com.telvatec.common.Record;
import com.telvatec.common.StreamID;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Broker implements IStreamRegistrar, IBroker {
	private static final Logger LOG = LoggerFactory.getLogger(Broker.class);

	private Map<StreamID, IDataSink> sinks = new HashMap<StreamID, IDataSink>();

	public void register( StreamID id, IDataSink sink ) {
		// Each stream may have only one sink; this check runs only when assertions are enabled,
		// otherwise a second registration replaces the first.
		assert sinks.get( id ) == null;
		sinks.put( id, sink );
	}

	/**
	 * Unregisters the stream, removing its data sink.
	 */
	public void unregister( StreamID id, IDataSink sink ) {
		assert ( sinks.get( id ) != null );
		// Removal is keyed by stream id alone; the sink argument is not consulted.
		sinks.remove( id );
	}

	/**
	 * Delivers collected data to the registered data sink corresponding to the provided stream id.
	 */
	@Override
	public synchronized void onData( StreamID stream, Map<Item, Collection<Record>> newData ) {
		IDataSink sink = sinks.get(stream);
		if(sink != null){
			sink.onData(newData);
		}
		else{
			LOG.debug( "Dropping data; no such stream: {}", stream.toString() );
		}
		
	}

	@Override
	public void onItemsRemoved( StreamID stream, List<Item> items ) {
		IDataSink sink = sinks.get(stream);
		if ( sink != null ) {
			sink.onItemsRemoved(items);
		} else {
			LOG.debug( "Dropping item removed notification; no such stream: {}", stream.toString() );
		}
	}


	@Override
	public void onItemsAdded( StreamID stream, List<Item> items ) {
		IDataSink sink = sinks.get(stream);
		if ( sink != null ) {
			sink.onItemsAdded(items);
		} else {
			LOG.debug( "Dropping item added notification; no such stream: {}", stream.toString() );
		}
	}
}
