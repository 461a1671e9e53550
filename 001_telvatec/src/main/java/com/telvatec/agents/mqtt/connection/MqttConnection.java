/*
 * Bridges an MqttClient to the stream system. start creates the client, registers it, installs the
 * callback and starts it, then starts the connection monitor (only when writes are accepted) and
 * the writer; update and stop undo that shared part first. Incoming MQTT messages are parsed as
 * write values and applied as one Write transaction through the SyncWriter. The connectionMonitor
 * field is shared with the callback, which uses it to decide whether publishing may go ahead.
 */
package com.telvatec.agents.mqtt.connection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvatec.agents.mqtt.Configuration;
import com.telvatec.agents.mqtt.MqttUtil;
import com.telvatec.agents.mqtt.WriteValue;
import com.telvatec.common.IStreamRegistrar;
import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.StreamID;
import com.telvatec.common.Value;
import com.telvatec.common.logging.Markers;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.SyncWriter;
import com.telvatec.common.transaction.TransactionalItem;
import com.telvatec.common.transaction.Write;
import com.telvatec.common.transaction.WriteResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttConnection {
	private static final Logger LOG = LoggerFactory.getLogger(MqttConnection.class);
	
	/**
	 * Stays null until start runs, so stop, update and the callback all rely on start having been
	 * called first.
	 */
	private MqttClient client = null;
	/**
	 * With this feature, a payload holding a single JSON object is read as a one-element
	 * WriteValue array, so both the array and the single-object form are accepted.
	 */
	private ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

	private ConnectionMonitor connectionMonitor = null;
	private StreamID streamId;
	private SyncWriter writer;
	
	private class MqttCallbackImpl implements IMqttCallback {
		@Override
		public boolean beginPublish() {
			// With a running connection monitor, publishing proceeds; otherwise try to connect now.
			return (null != connectionMonitor ||  client.attemptConnect());
		}

		@Override
		public void connectionLost(Throwable throwable) {
			// Logs the cause's message when there is one, since it usually holds the real reason.
			LOG.error(Markers.EventLog(), "MQTT agent '{}' disconnected - reason '{}'", 
					client.getAgentName(),
					(throwable.getCause() != null ? throwable.getCause() : throwable).getMessage());
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			String payload = MqttUtil.getStringFromUtf8Bytes(message.getPayload());
			LOG.debug("Write received from topic {}: {}", topic, payload);
			
			// Malformed JSON makes readValue throw an IOException, which is logged below; no write
			// is attempted for that payload.
			try {
				// Deserialize the payload into the write values
				WriteValue[] writeRequest = mapper.readValue(payload, WriteValue[].class);
				
				// Add each write request as TransactionalItem to the serverItems list
				List<ITransactionalItem<WriteResult>> serverItems = new ArrayList<ITransactionalItem<WriteResult>>();
				
				for(WriteValue write : writeRequest) {
					
					Item item = new Item(write.id);
					// Each value is stamped with the local time it was received and GOOD quality,
					// whatever the publisher sent.
					com.telvatec.common.Record itemRecord = new com.telvatec.common.Record(new Value(write.v), 
																	  new Date(), 
																	  com.telvatec.common.Record.QUALITY.GOOD);

					serverItems.add(new TransactionalItem(writer, new ItemRecord(item, itemRecord)));
				}
				
				// All values from one payload go into a single transaction on this connection's
				// stream.
				Write transaction = new Write(serverItems, streamId);
				
				// A failed write surfaces as IWriter.Exception and is only logged, so the callback
				// returns normally.
				writer.write(transaction, 60000L);
			} catch(IOException e) {
				LOG.error(Markers.EventLog(), 
						  "MQTT agent '{}' failed to process write request on topic '{}' - reason: '{}'.",
						  client.getAgentName(), topic, e.getLocalizedMessage());
			} catch (IWriter.Exception e) {
				LOG.error(Markers.EventLog(), 
						  "MQTT agent '{}' failed to apply write request from topic '{}' - reason: '{}'.",
						  client.getAgentName(), topic, e.getLocalizedMessage());
			} 
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken deliveryToken) { }
	}

	public MqttConnection(StreamID streamId, SyncWriter writer){
		this.writer = writer;
		this.streamId = streamId;
	}
	
	public void start(Configuration c, IStreamRegistrar registrar) {
		// Start the client.
		client = new MqttClient();
		// The client is registered on the configured stream before it starts.
		registrar.register(c.getStream(), client);
		// The callback is set before start so that it is in place once the client is running.
		client.setMqttCallback(new MqttCallbackImpl());
		client.start(c);
		
		_startUpdateSharedProc(c);
	}

	public void stop(StreamID stream, IStreamRegistrar registrar) {
		_stopUpdateSharedProc();
		registrar.unregister(stream, client);
		
		client.stop();
	}
	
	public void update(Configuration c) {
		_stopUpdateSharedProc();
		client.update(c);
		_startUpdateSharedProc(c);
	}
	
	private void _startUpdateSharedProc(Configuration c) {
		// Precondition: any earlier monitor must already be stopped and cleared; update meets this
		// by calling _stopUpdateSharedProc first.
		assert(null == connectionMonitor);
		// If we're accepting writes, start the connection monitor.
		if (c.getAcceptWrites()) {
			// Start the monitor.
			connectionMonitor = new ConnectionMonitor(client);
			connectionMonitor.start();
		}
		
		// Start the writer.
		writer.start();
	}
	
	private void _stopUpdateSharedProc() {
		if (null != connectionMonitor) {
			connectionMonitor.stop();
			// Clearing the field makes beginPublish fall back to attemptConnect and keeps the
			// assert in _startUpdateSharedProc satisfied on restart.
			connectionMonitor = null;
		}
		
		// The writer is stopped even when no monitor ran, because _startUpdateSharedProc always
		// starts it.
		writer.stop();	
	}
	
	public StatusFieldCollection getStatus(StreamID streamID) {
		assert client != null : "Must have client to request status";
		StatusFieldCollection fields = new StatusFieldCollection(streamID);
		// The assert is checked only when assertions are enabled; otherwise a missing client
		// yields a collection holding just the stream id.
		if (client != null) { client.status(fields); }
		return fields;
	}
}
