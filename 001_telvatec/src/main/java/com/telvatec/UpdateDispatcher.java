package com.telvatec;

import com.telvatec.common.Item;
import com.telvatec.common.Record;
import com.telvatec.common.Record.QUALITY;
import com.telvatec.common.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDispatcher implements IMessageHandler {
	private static final Logger LOG = LoggerFactory.getLogger( UpdateDispatcher.class );

	private IBroker dataSink;	//route messages to this guy

	public UpdateDispatcher( IBroker dataSink ) {
		this.dataSink = dataSink;
	}


	@SuppressWarnings("unchecked")
	public void dispatch( IotApiFrame frame ) {
		Map<Item, Collection<Record>> ret = new HashMap<Item, Collection<Record>>();

		/*
		*	Parse tags in.
		*/
		for ( Map<String, Object> i : frame.msg.data ) {
			String tagName = (String) i.get( "id" );
			
			String tagValue = sanitizeTagValue(i.get( "v" ));

			Boolean goodQuality = (Boolean) i.get( "q" );
			long tagTimestamp = 0;
			Object rawTimestampObj = i.get( "t" );
			if(rawTimestampObj instanceof Long){
				tagTimestamp = (Long)rawTimestampObj;
			}
			else if(rawTimestampObj instanceof Double){
				double dblVal = (Double) rawTimestampObj;
				tagTimestamp = (long)dblVal;
			}
			else{
				LOG.warn("Failed to parse timestamp for tag {}", tagName);
				assert tagTimestamp == 0;
			}
	
			//	This code creates a valid record structure.
			Item item = new Item(tagName);
			Value value = new Value(tagValue);
			Date date = new Date(tagTimestamp);
			QUALITY quality = goodQuality.booleanValue() ? QUALITY.GOOD : QUALITY.BAD;
			
			Record record = new Record(value, date, quality);
			
			Collection<Record> itemRecords = ret.get(item);
			if(itemRecords == null){
				itemRecords = new ArrayList<Record>();
				ret.put(item, itemRecords);
			}
			
			itemRecords.add(record);
			
		}

		/*
		*	Send the data, if it exists, and a sink exists.
		*/
		if ( ret.size() > 0 && dataSink != null ) {
			dataSink.onData( frame.msg.stream, ret );
		}
	}
	
	/*	For POJO Object, we now sanitize this 
	 *	if it already has quotes in the string value, we leave it alone. If not, JSONObject
	 *  has probably already dealt with it for us. 
	 */
	public String sanitizeTagValue(Object rawTagValue){
		String tagValueString = rawTagValue.toString();
		/*	If the string starts and ends with quote, it was probably quoted to the agent also.
		 * 	Some drivers will send the quotes, plus and any special characters such
		 * 	as \\a or/and \\s for example. This keeps the special characters alive.
		 * 	Just leave it alone, return it as is.*/
		if(!tagValueString.isEmpty() && tagValueString.charAt(0) == '"' && tagValueString.charAt(tagValueString.length() - 1) == '"'){
			return tagValueString;
		}
		
		// Handle special cases for the Json.parse. If tag value for double/float is nan, ind, or inf
		// (such as -nan, 1.#INF, -1.#IND or Infinity) then it faults. Needs to be pushed into the string double quotes
		String[] invalidValues = {"nan","inf","ind"};
		for(String str: invalidValues){
			if(tagValueString.toLowerCase().matches("[-+]?(\\d\\.#q?)?" + str + "(inity|\\(ind\\)|\\d*)")) {
				tagValueString = "\"" + tagValueString + "\"";
				break;
			}
		}
		return tagValueString;
		
	}
}
