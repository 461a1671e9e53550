/*
 * Bridges an MQTT client to a synchronous writer. Messages handed to the callback are parsed as
 * JSON arrays of id/value pairs and passed to the writer as one write transaction for the stored
 * stream. start creates the client, registers it, installs the callback and starts it, then starts
 * the writer and, when the configuration accepts writes, a connection monitor. stop and update
 * tear these down before stopping or reconfiguring the client. start must run before stop, update,
 * getStatus's client call or any callback, since they all dereference the client.
 */
package com.telvatec.agents.mqtt.connection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvatec.agents.mqtt.Configuration;
import com.telvatec.agents.mqtt.MqttUtil;
import com.telvatec.agents.mqtt.WriteValue;
import com.telvatec.common.IStreamRegistrar;
import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;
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
    private MqttClient client = null;
    private ObjectMapper mapper = new ObjectMapper();
    private ConnectionMonitor connectionMonitor = null;
    private SyncWriter writer;
    private StreamID streamId;


    private class MqttCallbackImpl implements IMqttCallback {
        @Override
        public boolean beginPublish() {
            // With a monitor running, publishing goes ahead without connecting here. Otherwise a
            // connection attempt is made and its result decides whether publishing begins.
            return (null != connectionMonitor) || client.attemptConnect();
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Prefers the wrapped cause's message, since the outer exception may only wrap it. A
            // null cause would throw here.
            Throwable reason = (cause.getCause() != null) ? cause.getCause() : cause;
            LOG.error(Markers.EventLog(), "MQTT agent '{}' disconnected - reason '{}'", client.getAgentName(), reason.getMessage());
        }

        @Override
        public void messageArrived(final String topic, final MqttMessage message) throws Exception {
            final String msg = MqttUtil.getStringFromUtf8Bytes(message.getPayload());

            LOG.debug("Write received from topic {}: {}", topic, msg);
            try {
                // A payload that is not a JSON array of WriteValue objects fails here with an
                // IOException, which Jackson's parse errors extend, so it is logged below and
                // nothing is written.
                final WriteValue[] writeRequest = mapper.readValue(msg,WriteValue[].class);

                // build list of values to write to device:
                List<ITransactionalItem<WriteResult>> serverItems = new ArrayList<>();
                for (WriteValue write : writeRequest){
                    Item item = new Item(write.id);
                    // Every value is stamped with the time of receipt and GOOD quality.
                    Record itemRecord = new Record(new Value(write.v), new Date(), Record.QUALITY.GOOD);
                    serverItems.add(new TransactionalItem(writer, new ItemRecord(item, itemRecord)));
                }

                // conduct write:
                Write transaction = new Write(serverItems, streamId);
                // All items of one message go in a single transaction, and the callback thread
                // blocks until it completes or the timeout ends. An empty array still yields a
                // transaction with no items.
                writer.write(transaction, 60000L); // wait up to 60 seconds to complete the write

            }
            catch( IOException e){
                LOG.error(Markers.EventLog(), "MQTT agent '{}' failed to process write request on topic '{}' - reason: '{}'.", client.getAgentName(), topic, e.getLocalizedMessage());
            }
            catch (IWriter.Exception e) {
                // write failures are not reported
            }
        }
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {}
    }

    public MqttConnection(StreamID streamId, SyncWriter writer){
        this.writer = writer;
        this.streamId = streamId;
    }

    /**
     * The client must exist before it is registered and before _startUpdateSharedProc builds the
     * monitor around it.
     */
    public void start(Configuration c, IStreamRegistrar registrar){
        client = new MqttClient();
        registrar.register(c.getStream(), client);
        client.setMqttCallback(new MqttCallbackImpl());
        client.start(c);
        _startUpdateSharedProc(c);
    }

    public void stop(StreamID stream, IStreamRegistrar registrar){
        _stopUpdateSharedProc();
        client.stop();
        registrar.unregister(stream, client);
    }

    /**
     * Stopping and restarting the monitor around the client update lets the new acceptWrites
     * setting decide whether a monitor runs.
     */
    public void update(Configuration c){
        _stopUpdateSharedProc();
        client.update(c);
        _startUpdateSharedProc(c);
    }

    private void _startUpdateSharedProc(Configuration c){
        // Holds only if any earlier monitor was cleared by _stopUpdateSharedProc; calling start
        // twice without stop trips this when assertions are enabled.
        assert null == connectionMonitor;
        if(c.getAcceptWrites()){
            connectionMonitor = new ConnectionMonitor(client);
            connectionMonitor.start();
        }
        writer.start();
    }

    private void _stopUpdateSharedProc(){
        if( null != connectionMonitor ) {
            connectionMonitor.stop();
            connectionMonitor = null;
        }
        writer.stop();
    }

    public StatusFieldCollection getStatus(final StreamID streamID) {
        assert client != null : "Must have client to request status";
        final StatusFieldCollection fields = new StatusFieldCollection(streamID);
        // With assertions disabled and no client, the returned fields carry only the stream id.
        if (client != null) client.status(fields);
        return fields;
    }
}
