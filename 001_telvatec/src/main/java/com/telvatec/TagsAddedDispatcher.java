package com.telvatec;

import com.telvatec.common.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TagsAddedDispatcher implements IMessageHandler {
	private IBroker sink;	//route messages to this guy

	public TagsAddedDispatcher( IBroker sink ) {
		this.sink = sink;
	}


	public void dispatch( IotApiFrame frame ) {
		List<Item> added = new ArrayList<Item>();

		/*
		*	Parse tags in.
		*/
		for ( Map<String, Object> i : frame.msg.data ) {
			String itemName = (String) i.get( "name" );
			String tagDescription = (String) i.get( "description" );
			String tagAddress = (String) i.get( "address" );
			Boolean tagClientAccess = (Boolean) i.get( "clientaccess" );

			Item props = new Item( itemName, tagDescription, tagAddress, tagClientAccess );

			added.add( props );
		}

		/*
		* Send the data, if it exists, and a sink exists.
		*/		
		if ( added.size() > 0 && sink != null ) {
			sink.onItemsAdded( frame.msg.stream, added );
		}
	}

}
