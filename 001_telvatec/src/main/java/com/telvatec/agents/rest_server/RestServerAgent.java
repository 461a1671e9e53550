/*
 * Plugin entry point that keeps one RestServer per stream ID and routes configuration add, remove
 * and update events to them. start must be called before add, which is ignored while the agent is
 * not started; stop stops every server and blocks further adds. setWriter installs the IWriter
 * that RestApiFactory gives to the readers, writers and browsers the resources create. The methods
 * that touch the map are synchronized on the agent, so events do not interleave.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.IAgentPlugin;
import com.telvatec.common.IStreamRegistrar;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.StreamID;
import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;
import com.telvatec.common.transaction.IWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestServerAgent implements IAgentPlugin
{
    private static final Logger LOG = LoggerFactory.getLogger(RestServerAgent.class);

    /**
     * One server per stream; add asserts that the stream is not yet present.
     */
    private Map<StreamID, RestServer> servers = new HashMap<>();
    /**
     * Gate for add: set by start, cleared by stop.
     */
    private boolean started = false;

    public void setWriter(IWriter writer) {
    	// Must run before any request reaches a resource, since the factory asserts that its
    	// writer is set.
    	RestApiFactory.getInstance().setWriter(writer);
    }

    public void setStreamRegistrar(IStreamRegistrar registrar) {}

    /**
     * Builds one field collection per stream, keyed by its stream ID.
     */
    public synchronized List<StatusFieldCollection> status() {
        List<StatusFieldCollection> s = new ArrayList<>();
        for (Map.Entry<StreamID, RestServer> entry : servers.entrySet()) {
            StatusFieldCollection fields = new StatusFieldCollection(entry.getKey());
            entry.getValue().status(fields);
            s.add(fields);
        }
        return s;
    }

    public synchronized void add(Configuration c) {
    	if (!started) {
    		LOG.warn("Agent received client add after stop. Ignoring.");
    		return;
    	}
        StreamID stream = c.getStream();
        LOG.info("Adding REST server with streamID {}", stream.toString());
        assert (!servers.containsKey(stream));
        RestServer server = new RestServer();
        // RestServer.start logs failures instead of throwing, so the server is stored even when it
        // did not start, and remove still finds it.
        server.start(c);
        servers.put(stream, server);
    }

    public synchronized void remove(Configuration c) {
        StreamID stream = c.getStream();
        LOG.info("Removing REST server with streamID {}", stream.toString());
        assert (servers.containsKey(stream));
        // Checked again because assertions may be disabled; an unknown stream is then ignored.
        if( servers.containsKey(stream) ) {
            servers.get(stream).stop();
            servers.remove(stream);
        }
    }

    public synchronized void update(Configuration cOld, Configuration cNew) {
        StreamID streamOld = cOld.getStream();

        // Updates for streams with no server are ignored.
        if( servers.containsKey(streamOld) )
        {
            StreamID streamNew = cNew.getStream();
            assert streamOld.equals(streamNew);
            LOG.info("Updating REST client instance with streamID {}", streamOld.toString());
            servers.get(streamOld).update(cNew);
        }
    }

    public IProtobufConfigDecoderFactory getProtobufConfigDecoderFactory() {
        return new ConfigDecoderFactory(this);
    }

    public void start() {
        LOG.info("Starting agent");
        started = true;
    }

    public synchronized void stop() {
    	LOG.info("Stopping agent...");
    	started = false;
        // Each server is stopped but its entry stays in the map, so status still lists it.
        for (Map.Entry<StreamID, RestServer> entry : servers.entrySet()) {
            entry.getValue().stop();
        }
        LOG.debug("Agent stopped successfully");
    }
}
