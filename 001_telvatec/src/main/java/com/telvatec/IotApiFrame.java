package com.telvatec;

import com.telvatec.common.StreamID;

import java.util.ArrayList;
import java.util.Map;

/**
 * Envelope class for IoT API messages.
 */
public class IotApiFrame {
	public class MessageBody {
		public StreamID stream;
		public ArrayList<Map> data = new ArrayList<Map>();	//generic property descriptor

		MessageBody() { }
	}

	public Integer ver;
	public Message evt;
	public MessageBody msg = new MessageBody();		//message body
}
