/*
 * Holds one REST server agent setup: stream, agent name, base URL, certificate and private key
 * bytes, write permission and the allowed CORS origins. Instances come only from Builder, whose
 * fields start with defaults so that a caller sets only what it has. build stamps the running
 * Version and wraps the key bytes in a Password. HttpServerBinder and the agent read the values
 * through the getters.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.StreamID;
import com.telvatec.common.security.Password;
import com.telvatec.common.serialization.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores agent configurations, convertible to JSON.
 * Use .newBuilder to populate the configuration.
 */
public class Configuration {
    /**
     * version is taken from Version.getVersion() when the object is built, never from the builder.
     */
    private Double version;
    private StreamID stream;
    private String agentName;
    private String url;
    private byte[] cert;
    private Password pk;
    private boolean allowWrites;
    private List<String> originWhitelist;

    /**
     * Marked transient, so Java serialization skips it; the constructor always sets it to "1.0.0".
     */
    private transient String apiVersion;

    /**
     * Builder struct for Configuration.  Use this space to provide and view preset values.
     */
    public static class Builder {
        /**
         * These defaults apply to any setter left uncalled. ConfigDecoderFactory.dispatch sets
         * every field, so they matter only to builders used in other ways.
         */
        private StreamID stream = new StreamID(3L);
        private String agentName = "";
        private String url = "http://localhost:9998/telvatec/";
        private byte[] cert = new byte[0];
        private byte[] pk = new byte[0];
        private boolean allowWrites = false;
        private List<String> originWhitelist = new ArrayList<>();

        Builder() {
        }

        Builder stream(StreamID stream) {
            this.stream = stream;
            return this;
        }

        Builder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        Builder url(String url) {
            this.url = url;
            return this;
        }

        Builder cert(byte[] certBytes) {
            this.cert = certBytes;
            return this;
        }

        /**
         * The key bytes are held raw in the builder and only wrapped in a Password when build
         * runs.
         */
        Builder privateKey(byte[] pkBytes) {
            this.pk = pkBytes;
            return this;
        }

        Builder allowWrites(boolean allowWrites) {
            this.allowWrites = allowWrites;
            return this;
        }

        /**
         * The list is stored by reference, not copied.
         */
        Builder originWhitelist(List<String> originWhitelist) {
            this.originWhitelist = originWhitelist;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }

    /**
     * Private constructor that passes in a Builder as a parameter
     *
     * @param builder properly formatted configuration data
     */
    private Configuration(Builder builder) {
        this.version = Version.getVersion();
        this.stream = builder.stream;
        this.agentName = builder.agentName;
        this.url = builder.url;
        // The cert array and the whitelist list are kept by reference and the getters return them
        // as they are, so changing a returned array or list changes this configuration.
        this.cert = builder.cert;
        this.pk = new Password();
        this.pk.setPassword(builder.pk);
        this.allowWrites = builder.allowWrites;
        this.originWhitelist = builder.originWhitelist;

        this.apiVersion = "1.0.0";
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public StreamID getStream() {
        return stream;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getCert() {
        return cert;
    }

    public Password getPk() {
        return pk;
    }

    public boolean getAllowWrites() {
        return allowWrites;
    }

    public List<String> getOriginWhitelist() {
        return originWhitelist;
    }
}
