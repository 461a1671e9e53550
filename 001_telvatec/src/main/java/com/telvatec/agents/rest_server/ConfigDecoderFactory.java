/*
 * Turns protobuf configuration messages for REST server agents into Configuration objects and
 * applies them to a RestServerAgent. It keeps one Configuration per stream ID so that edits and
 * removals can pass the agent the object it was given before. dispatch handles one message at a
 * time. reinitialize removes every cached configuration from the agent and then empties the cache.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.StreamID;
import com.telvatec.common.protobuf.IProtobufConfigDecoderFactory;
import com.telvatec.common.protobuf.Iotapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoder that separates the config parsing from the agent implementation.
 * To decode a configuration, call "dispatch" with a configuration object.
 * To remove all decoded configurations from the agent, call "reinitialize."
 */
class ConfigDecoderFactory
        implements
        IProtobufConfigDecoderFactory {
    /**
     * Maps each stream to the last Configuration handed to target. Its entries are what update and
     * remove receive as the old configuration.
     */
    Map<StreamID, Configuration> cache;
    RestServerAgent target;

    /**
     * @param target The RestServerAgent that contains the state that the config decoder will manipulate.
     */
    ConfigDecoderFactory(RestServerAgent target) {
        this.target = target;
        this.cache = new HashMap<>();
    }

    /**
     * Removes all configurations decoded by this factory from the target agent.
     */
    public void reinitialize() {
        for (Map.Entry<StreamID, Configuration> entry : cache.entrySet()) {
            target.remove(entry.getValue());
        }
        cache.clear();
    }

    /**
     * Dispatches a Protobuf config object as the agent-specific Configuration type.
     *
     * @param streamId The destination stream ID of a config
     * @param protobuf The protobuf config
     * @return true if this function decoded a config, false otherwise
     */
    public boolean dispatch(StreamID streamId, Iotapi.Configuration protobuf) {
        // Messages for other agent types are left untouched and reported as not decoded.
        if (protobuf.getAgentType() != Iotapi.Configuration.AgentType.RESTSERVER) {
            return false;
        }

        Iotapi.RestServerConfig in = protobuf.getRestServerConfig();
        // The certificate and PKCS8 key are copied out of protobuf byte strings, and the allowed
        // origins list becomes the CORS whitelist.
        Configuration configuration = Configuration.newBuilder()
                .stream(streamId)
                .agentName(protobuf.getAgentName())
                .url(in.getUrl())
                .cert(in.getCertDer().toByteArray())
                .privateKey(in.getPrivateKeyPkcs8().toByteArray())
                .allowWrites(in.getAllowWrites())
                .originWhitelist(in.getAllowedOriginsList())
                .build();

        // ADD caches and adds the new object; EDIT swaps the cached entry and hands the agent both
        // the old and the new one. REMOVE hands over the cached object and drops the stream from
        // the cache.
        if (protobuf.getAction() == Iotapi.Configuration.Action.ADD) {
            cache.put(streamId, configuration);
            target.add(configuration);
        } else if (protobuf.getAction() == Iotapi.Configuration.Action.EDIT) {
            Configuration oldCfg = cache.get(streamId);
            cache.put(streamId, configuration);
            target.update(oldCfg, configuration);
        } else if (protobuf.getAction() == Iotapi.Configuration.Action.REMOVE) {
            Configuration oldCfg = cache.get(streamId);
            cache.remove(streamId);
            target.remove(oldCfg);
        }
        // True is returned for any REST server message, even one whose action is none of ADD, EDIT
        // or REMOVE and therefore changes nothing.
        return true;
    }
}
