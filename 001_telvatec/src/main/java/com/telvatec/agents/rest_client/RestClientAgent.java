package com.telvatec.agents.rest_client;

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

/**
 * This is the boss class of the REST client agent. It keeps track of the goings-on of the various REST client instances.
 */
public class RestClientAgent implements IAgentPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(RestClientAgent.class);
    private IStreamRegistrar registrar;
    private Map<StreamID, RestClient> clients;
    private boolean started = false;

    /**
     * Default constructor
     */
    public RestClientAgent() {
        clients = new HashMap<>();
    }

    /**
     * Sets up the agent to write its results.
     * @param writer The environment's writer object. This agent simply ignores it.
     */
    @Override
    public void setWriter(IWriter writer) {
        // We don't need the writer so we'll just ignore it.
    }

    /**
     * Sets the stream registrar used to register and unregister the clients' streams.
     * @param registrar Stream registrar. We use it to manage input streams.
     */
    @Override
    public void setStreamRegistrar(IStreamRegistrar registrar) {
        this.registrar = registrar;
    }

    /**
     * Provide the status of all the configured clients.
     * @return One status field collection per configured client, keyed by its stream ID.
     */
    @Override
    public synchronized List<StatusFieldCollection> status() {
        List<StatusFieldCollection> s = new ArrayList<>();
        for(Map.Entry<StreamID, RestClient> entry : clients.entrySet()) {
            StatusFieldCollection fields = new StatusFieldCollection(entry.getKey());
            entry.getValue().status(fields);
            s.add(fields);
        }
        return s;
    }

    /**
     * Add a REST client.
     * @param c The decoded Configuration object for the REST client.
     */
    public synchronized void add(Configuration c) {
        // If we're not supposed to be doing anything, just bail.
        if (!started) {
            LOG.warn("Agent received client add after stop. Ignoring.");
            return;
        }

        // Add the client
        StreamID stream = c.getStream();        
        LOG.info("Adding REST client with streamID '{}' and name '{}'", stream.toString(), c.getAgentName());
        assert !clients.containsKey(stream);
        RestClient client = new RestClient();
        registrar.register(stream, client);
        client.start(c);
        clients.put(stream, client);
    }

    /**
     * Remove a REST client.
     * @param c The decoded Configuration object for the REST client.
     */
    public synchronized void remove(Configuration c) {
        StreamID stream = c.getStream();
        LOG.info("Removing REST client with streamID '{}' and name '{}'", stream.toString(), c.getAgentName());
        assert clients.containsKey(stream);
        if (clients.containsKey(stream)) {
            registrar.unregister(stream, clients.get(stream));
            clients.get(stream).stop();
            clients.remove(stream);
        }
    }

    /**
     * Update a REST client.
     * @param cOld The old version of the decoded Configuration object.
     * @param cNew The new version of the decoded Configuration object.
     */
    public synchronized void update(Configuration cOld, Configuration cNew) {
        StreamID streamOld = cOld.getStream();
        if (clients.containsKey(streamOld)) {
            // The stream ID is expected to stay the same across an update.
            StreamID streamNew = cNew.getStream();
            assert streamOld.equals(streamNew);
            LOG.info("Updating REST client instance with streamID '{}' and name '{}'", streamOld.toString(), cOld.getAgentName());
            clients.get(streamOld).update(cNew);
        }
    }

    /**
     * Returns the factory object used to create Configuration objects from Protobuf config packets.
     * @return The factory object used to create Configuration objects from Protobuf config packets.
     */
    @Override
    public IProtobufConfigDecoderFactory getProtobufConfigDecoderFactory() {
        return new ConfigDecoderFactory(this);
    }

    /**
     * Starts the agent.
     */
    @Override
    public void start() {
        LOG.info("REST client agent started");
        started = true;
    }

    /**
     * Stops the agent.
     */
    @Override
    public synchronized void stop() {
        LOG.info("REST client agent stopping...");
        started = false;
        // Unregister all clients from the stream registrar, then disconnect them
        for(HashMap.Entry<StreamID, RestClient> entry : clients.entrySet()) {
            registrar.unregister(entry.getKey(), entry.getValue());
            entry.getValue().stop();
        }

        // Clear the clients collection.
        clients.clear();
        LOG.debug("REST client agent stopped successfully");
    }
}
