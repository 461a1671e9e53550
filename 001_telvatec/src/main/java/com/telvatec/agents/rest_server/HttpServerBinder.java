/*
 * Holds the current Configuration for injection into resources, filters and the exception mapper.
 * update swaps the reference, so requests handled after it see the new stream, agent name, URL and
 * whitelist. The getters delegate on every call and cache nothing.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.StreamID;

import java.util.List;

/**
 * A class that allows the HTTP server to monitor configuration data.
 * Pass this into a HTTP server to allow access to streamID and authentication data.
 */
public class HttpServerBinder {

    private Configuration configuration;

    public HttpServerBinder(Configuration configuration) {
        update(configuration);
    }

    public void update(Configuration configuration) {
        this.configuration = configuration;
    }

    public StreamID getStreamID() {
        return configuration.getStream();
    }

    public String getAgentName() {
        return configuration.getAgentName();
    }

    public String getUrl() {
        return configuration.getUrl();
    }

    public List<String> getOriginWhitelist() {
        return configuration.getOriginWhitelist();
    }
}
