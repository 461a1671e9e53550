package com.telvatec;

import com.telvatec.common.Item;

import java.util.List;
import java.util.Map;

public class TagsRemovedDispatcher implements IMessageHandler {
	private IBroker sink;	//route messages to this guy

	public TagsRemovedDispatcher( IBroker sink ) {
		this.sink = sink;
	}


	public void dispatch( IotApiFrame frame ) {
		/*
		 * Parse tags in.
		 */
		for ( Map<String, Object> i : frame.msg.data ) {
			List<Item> removed = (List<Item>) i.get( "items" );

			/*
			* Send the data, if it exists, and a sink exists.
			*/		
			if ( removed.size() > 0 && sink != null ) {
				sink.onItemsRemoved( frame.msg.stream, removed );
			}
		}
	}

}
