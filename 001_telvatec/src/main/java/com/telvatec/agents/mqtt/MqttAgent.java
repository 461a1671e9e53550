/*
 * Owns one MqttConnection per StreamID and starts, updates, stops and reports on these connections
 * as configuration changes arrive through ConfigDecoderFactory. Every method that touches the
 * connection map is synchronized on the agent, so changes and status snapshots do not interleave.
 * The started flag gates new connections: add has no effect until start is called. stop shuts down
 * and forgets every connection, after which adds are ignored until start runs again.
 */
package com.telvatec.agents.mqtt;

import com.telvatec.agents.mqtt.connection.MqttConnection;
import com.telvatec.common.IAgentPlugin;
import com.telvatec.common.IStreamRegistrar;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.StreamID;
import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.SyncWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttAgent implements IAgentPlugin {
    private static final Logger LOG = LoggerFactory.getLogger(MqttAgent.class);
    private IStreamRegistrar registrar;
    /**
     * Live connections keyed by stream; filled only by add and emptied by remove and stop.
     */
    private Map<StreamID, MqttConnection> clients;
    private IWriter writer;

    private boolean started = false;

    public MqttAgent() {
        clients = new HashMap<StreamID, MqttConnection>();
    }

    @Override
    public void setWriter(IWriter writer) {
        this.writer = writer;
    }

    @Override
    public void setStreamRegistrar(IStreamRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public IProtobufConfigDecoderFactory getProtobufConfigDecoderFactory() {
        // Each call returns a new factory with its own empty configuration cache.
        return new ConfigDecoderFactory(this);
    }

    @Override
    public synchronized List<StatusFieldCollection> status() {
        List<StatusFieldCollection> s = new ArrayList<StatusFieldCollection>();
        for(Map.Entry<StreamID, MqttConnection> entry : clients.entrySet()) {
            StatusFieldCollection fields = entry.getValue().getStatus(entry.getKey());
            s.add(fields);
        }
        return s;
    }

    /**
     * Needs setWriter and setStreamRegistrar to have been called first, since the writer is
     * wrapped for the connection and the registrar is passed to the connection's start.
     */
    public synchronized void add(Configuration c) {
        if (!started) {
            LOG.warn("Agent received client add after stop. Ignoring.");
            return;
        }

        StreamID stream = c.getStream();

        LOG.info("Adding MQTT instance with streamID {}", stream.toString());

        assert !clients.containsKey(stream);

        // each connection writes through its own SyncWriter wrapped around the agent writer
        SyncWriter sWriter = new SyncWriter(writer);
        MqttConnection connection = new MqttConnection(stream, sWriter);
        connection.start(c, registrar);
        clients.put(stream, connection);

    }

    public synchronized void remove(Configuration c) {
        StreamID stream = c.getStream();
        LOG.info("Removing MQTT instance with streamID {}", stream.toString());

        assert clients.containsKey(stream);

        // Repeats the assertion as a real check, so that with assertions off, removing an unknown
        // stream only logs and does nothing else.
        if(clients.containsKey(stream)) {
            MqttConnection connection = clients.get(stream);
            connection.stop(stream, registrar);
            clients.remove(stream);
        }
    }

    /**
     * Updates the existing connection in place with the new configuration; if no connection exists
     * for the old stream, the call is silently ignored. Unlike add, this does not check started.
     */
    public synchronized void update(Configuration cOld, Configuration cNew) {
        StreamID streamOld = cOld.getStream();
        if (clients.containsKey(streamOld)) {
            StreamID streamNew = cNew.getStream();
            assert streamOld.equals(streamNew);
            LOG.info("Updating MQTT instance with streamID {}", streamOld.toString());
            final MqttConnection connection = clients.get(streamOld);
            connection.update(cNew);
        }
    }

    public synchronized void start() {
        LOG.info("Starting agent");
        started = true;
    }

    public synchronized void stop() {
        LOG.info("Stopping agent...");
        // Cleared first, so adds arriving after stop returns are refused even though the map is
        // then empty.
        started = false;
        for (Map.Entry<StreamID, MqttConnection> entry : clients.entrySet()) {
            MqttConnection connection = entry.getValue();
            connection.stop(entry.getKey(), registrar);
        }
        clients.clear();
        LOG.debug("Agent stop complete");
    }
}
