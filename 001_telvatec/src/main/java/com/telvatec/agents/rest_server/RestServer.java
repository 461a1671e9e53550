/*
 * Runs one REST endpoint on a Grizzly HTTP server with Jersey resources, configured from a
 * Configuration. start builds the server with createServer and starts it, logging any failure and
 * leaving server null instead of throwing. stop shuts the server down and clears its state so that
 * start can run again. update either restarts the server or passes the new configuration to the
 * live HttpServerBinder that the resources share. For https, the configured certificate and PKCS#8
 * RSA key are loaded into an in-memory key store, after the key is cut free of surrounding bytes
 * with a small DER length parser.
 */
package com.telvatec.agents.rest_server;

import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.logging.Markers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestServer
{
    private static final Logger LOG = LoggerFactory.getLogger(RestServer.class);


    // Constants for DER parsing
    private static final int DER_SEQUENCE_TAG = 0x30;

    /**
     * DER length markers: 0x82 means the next two bytes hold the length, 0x81 the next one byte,
     * and a first byte below 0x80 is the length itself.
     */
    private static final int DER_LENGTH_TWO_BYTE = 0x82;
    private static final int DER_LENGTH_ONE_BYTE = 0x81;
    private static final int DER_LENGTH_SHORT_FORM_MAX = 0x80;

    /**
     * The SEQUENCE tag is searched for only within this many leading bytes.
     */
    private static final int MAX_SEARCH_LENGTH = 100;
    /**
     * A trimmed key shorter than this is discarded and the untrimmed bytes are used.
     */
    private static final int MIN_VALID_KEY_LENGTH = 10;

    /**
     * Null whenever no server is running, including after a failed start.
     */
    private HttpServer server;
    /**
     * Rebuilt by each createServer and injected into the resources; update sends configuration
     * changes through it.
     */
    private HttpServerBinder resourceBinder;
    /**
     * Configuration of the last start; update compares new settings against it.
     */
    private Configuration configuration;

    /**
     * A class loader that automatically decodes URI encoding for URI paths
     */
    private class UrlDecodingClassLoader extends ClassLoader {
        /**
         * Looks up the resource through the parent loader, then percent-decodes the whole URL
         * string and re-encodes only spaces, so %5B becomes [ while a space stays %20. Returns
         * null if the resource is missing or the rebuilt URL cannot be parsed.
         */
        @Override
        public URL getResource(String name) {
            URL url = null;
            try {
                URL resource = super.getResource(name);
                if (resource == null) {
                    return null;
                }
                String encodedRes = URLDecoder.decode( resource.toString(), "UTF-8").replace(" ", "%20");
                url = new URL(encodedRes);
            } catch (MalformedURLException e) {
                RestServer.LOG.error("Failed to parse URL; reason: {}", e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                RestServer.LOG.error("Failed to decode URL; reason: {}", e.getMessage(), e);
            }
            return url;
        }
    }

    /**
     * Result of parseDerLength: contentLength is the declared body length, lengthHeaderSize the
     * size of the length field itself, and isValid is false when the length form is not handled or
     * its bytes run past the array.
     */
    private static class DerLengthInfo {
        final int contentLength;
        final int lengthHeaderSize;
        final boolean isValid;

        DerLengthInfo(int contentLength, int lengthHeaderSize, boolean isValid) {
            this.contentLength = contentLength;
            this.lengthHeaderSize = lengthHeaderSize;
            this.isValid = isValid;
        }
    }

    /**
     * Must be paired with stop before it is called again, because createServer asserts that no
     * binder is left from an earlier run.
     */
    void start(Configuration config) {
        LOG.info("Starting REST server...");
        configuration = config;

        try {
            StringLoaderSingleton.getInstance().updateLocale(Locale.US);
            server = createServer(config);
            assert !server.isStarted();
            // createServer returns the server unstarted so the https listener can be swapped in
            // first.
            server.start();
        } catch (IOException e) {
			LOG.error(Markers.EventLog(), "REST server '{}' - failed to start on '{}', reason: {}",
					configuration.getAgentName(), configuration.getUrl(), e.getMessage());
			// Clearing server means stop will not try to shut down a server that never started.
			server = null;
        	// do not rethrow here
			return;
        } catch (Exception e) {
    		LOG.error("Failed to start REST server", e);
    		assert null == server;
        	// do not rethrow here
			return;
        }

        LOG.info(Markers.EventLog(), "REST server '{}' started at '{}'", configuration.getAgentName(), configuration.getUrl());
    }

    /**
     * Only a running server is shut down, but configuration is always cleared, so update must not
     * run after stop until start has been called again.
     */
    void stop() {
        LOG.info("Stopping REST server...");
        if (null != server) {
            server.shutdown();
            server = null;
        }
        // Cleared, also after a failed start, so that the next createServer finds no binder, as
        // its assertion requires.
        resourceBinder = null;
        configuration = null;
        LOG.info("Stopped REST server.");
    }

    /**
     * Changes that _RestartServer flags cause a full stop and start on the new configuration; any
     * other change goes to the live binder without dropping connections.
     */
    void update(Configuration newConfig) {
        LOG.debug("Updating REST server configuration with stream {}", configuration.getStream());
        assert configuration.getStream().equals(newConfig.getStream());
        if (_RestartServer(configuration, newConfig)) {
            stop();
            start(newConfig);
        }
        else {
            resourceBinder.update(newConfig);
        }
    }

    /**
     * Adds no fields; the agent still lists an entry for this stream.
     */
    void status(StatusFieldCollection status) {
    }

    private HttpServer createServer(Configuration config) throws URISyntaxException, GeneralSecurityException, IOException {
        // Each server gets its own binder; stop clears it before a rebuild.
        assert null == resourceBinder;
        resourceBinder = new HttpServerBinder(config);
        ResourceConfig rc = new ResourceConfig();

        // The Write resource exists only when writes are allowed, which is why _RestartServer
        // restarts on a change to this setting.
        if (config.getAllowWrites()) {
            rc = rc.register( Write.class );
        }

        rc.register(Read.class)
            .register(CORSRequestFilter.class)
            .register(CORSResponseFilter.class)
            .register(Index.class)
            .register(Browse.class)
            .register( JacksonFeature.withoutExceptionMappers() )
            .register( JerseyMapperProvider.class )
            .register( HTTPExceptionMapper.class )
            .register( new AbstractBinder() {
                // Binds this server's single binder instance, so injected HttpServerBinder fields
                // such as Read.httpServer receive it.
                protected void configure() {
                    bind(resourceBinder).to(HttpServerBinder.class);
                }
            });


        //a host other than localhost, a dotted IPv4 address or an IPv6 address
        //is replaced with the wildcard address 0.0.0.0
        String url = config.getUrl();
        Pattern pattern = Pattern.compile("^https?:\\/\\/(.*):[0-9]*\\/.*");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String strHost = matcher.group(1);

            if (!strHost.equals("localhost") && !strHost.matches("^\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}") && !strHost.contains(":")) {
                url = url.substring(0, matcher.start(1)) + "0.0.0.0" + url.substring(matcher.end(1));
            }
        }

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            LOG.error(Markers.EventLog(), "REST server '{}' - url '{}' is not a valid URL: {}.", config.getAgentName(), config.getUrl(), e.getMessage());
            throw e;
        }

        // The last argument leaves the server unstarted; start() starts it after any https
        // listener change.
        HttpServer httpServer = GrizzlyHttpServerFactory.createHttpServer(uri, rc, false);

        //set up our own error pages to replace the Grizzly default page
        httpServer.getServerConfiguration().setDefaultErrorPageGenerator(new ErrorPageGenerator(config.getUrl()));

        // Attach a callback for static files
        httpServer.getServerConfiguration().addHttpHandler(new CLStaticHttpHandler(new UrlDecodingClassLoader(), "/static/"), "/static/");

        String scheme = uri.getScheme();
        // A URL such as localhost:8080/x parses as a URI with no scheme and is rejected here.
        if (null == scheme) {
            LOG.error(Markers.EventLog(), "Unable to start REST server '{}' at '{}'. The URL must begin with 'http://' or 'https://.'", config.getAgentName(), config.getUrl());
            throw new URISyntaxException(config.getUrl(), "Scheme of Rest Server URL is undefined. Should be http or https");
        }
        if (scheme.equals("http")) {
            // Plain http keeps the listener that the factory created.
            return httpServer;
        } else if (!scheme.equals("https")) {
            LOG.error(Markers.EventLog(), "Unable to start REST server '{}' at '{}'. The URL must begin with 'http://' or 'https://.'", config.getAgentName(), config.getUrl());
            throw new URISyntaxException(scheme, "Scheme of Rest Server URL must be http or https");
        }
        assert (scheme.equalsIgnoreCase("https"));
        // Both certificate and key bytes are required for https; if either is absent, start fails
        // with a CertificateException.
        if (config.getCert() == null || config.getPk() == null) {
            LOG.error(Markers.EventLog(), "Unable to start secure REST server '{}' at '{}': missing or invalid certificate.", config.getAgentName(), config.getUrl());
            throw new CertificateException();
        }

        // The server was created with a plain listener; remove it.
        Collection<NetworkListener> listeners = httpServer.getListeners();
        // The factory's listener is plain HTTP on the same host and port, so it is removed to
        // leave the port to the TLS listener.
        for (NetworkListener listener : listeners) {
            httpServer.removeListener(listener.getName());
        }

        // re-add listener with SSL configuration
        NetworkListener secureListener = new NetworkListener("secure-listener", uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort());
        // Uses the host and port of the URI, which may already be rewritten to 0.0.0.0; no port means 443.
        secureListener.setSecure(true);
        secureListener.setSSLEngineConfig(getSslEngineConfigurator(config));

        httpServer.addListener(secureListener);
        return httpServer;
    }



    /**
     * Trims a PKCS#8 PrivateKeyInfo that may be surrounded by extra bytes (e.g. null padding). Locates the
     * DER SEQUENCE tag within the first bytes, reads its DER length and cuts the key to that length. If the
     * length cannot be parsed or exceeds the array, trailing zero bytes are trimmed instead. The original
     * array is returned if no usable SEQUENCE is found or the result would be too short.
     *
     * @param keyBytes the raw key bytes
     * @return the trimmed key bytes
     */
    private byte[] trimPkcs8Key(byte[] keyBytes) {
        byte[] trimmedKey = keyBytes;

        if (keyBytes != null && keyBytes.length > 0) {
            int sequenceStartIndex = findSequenceStart(keyBytes);

            // The tag must not be the last byte, so parseDerLength has a length byte to read.
            if (sequenceStartIndex >= 0 && sequenceStartIndex < keyBytes.length - 1) {
                // Parse the DER length field to find the actual content length
                int derLengthOffset = sequenceStartIndex + 1; // Skip the SEQUENCE tag
                DerLengthInfo lengthInfo = parseDerLength(keyBytes, derLengthOffset);

                int keyEndIndex;
                if (lengthInfo.isValid) {
                    // We have the actual content length from the DER structure
                    int totalKeyLength = 1 + lengthInfo.lengthHeaderSize + lengthInfo.contentLength; // 1 for tag + length header + content
                    // Worked example: two padding bytes then 30 82 04 BD puts the tag at index 2,
                    // with contentLength 0x04BD = 1213 and header size 3. The total is 1 + 3 +
                    // 1213 = 1217 bytes, so the key ends before index 2 + 1217 = 1219.
                    keyEndIndex = sequenceStartIndex + totalKeyLength;

                    // Validate the key length is within bounds
                    if (keyEndIndex > keyBytes.length) {
                        // The declared length runs past the array, so the end is found by
                        // stripping trailing zeros instead.
                        keyEndIndex = trimTrailingZeros(keyBytes, sequenceStartIndex);
                    }
                } else {
                    // Fall back to trimming trailing zeros if DER parsing fails
                    keyEndIndex = trimTrailingZeros(keyBytes, sequenceStartIndex);
                }
                int trimmedKeyLength = keyEndIndex - sequenceStartIndex;
                // Too short a result is treated as a failed parse, and keyBytes is returned
                // unchanged.
                if (trimmedKeyLength >= MIN_VALID_KEY_LENGTH) { // Minimal valid key length check
                    trimmedKey = Arrays.copyOfRange(keyBytes, sequenceStartIndex, keyEndIndex);
                }
            }
        }

        return trimmedKey;
    }

    /**
     * Scans back from the end past 0x00 bytes, never going below sequenceStartIndex, and returns
     * an exclusive end index. For example, bytes 30 03 01 00 00 with a start of 0 give 3.
     */
    private int trimTrailingZeros(byte[] keyBytes, int sequenceStartIndex) {
        int trimmedEndIndex;
        trimmedEndIndex = keyBytes.length;
        while (trimmedEndIndex > sequenceStartIndex && keyBytes[trimmedEndIndex - 1] == 0x00) {
            trimmedEndIndex--;
        }
        return trimmedEndIndex;
    }

    /**
     * Finds the starting index of the DER SEQUENCE pattern in the key bytes.
     *
     * @param keyBytes The key byte array to search
     * @return The index of the SEQUENCE tag, or -1 if not found
     */
    private int findSequenceStart(byte[] keyBytes) {
        int sequenceStartIndex = -1;

        // Check if the content starts with a SEQUENCE
        if (keyBytes.length > 0 && keyBytes[0] == DER_SEQUENCE_TAG) {
            // A key that already starts with the tag needs no search.
            sequenceStartIndex = 0;
        } else {
            // Search for SEQUENCE tag within the first MAX_SEARCH_LENGTH bytes
            int searchLimit = Math.min(keyBytes.length, MAX_SEARCH_LENGTH);
            // Index 0 was checked above, so the scan starts at 1 and returns the first match.
            for (int i = 1; i < searchLimit; i++) {
                if (keyBytes[i] == DER_SEQUENCE_TAG) {
                    sequenceStartIndex = i;
                    break;
                }
            }
        }

        return sequenceStartIndex;
    }

    /**
     * Parses the DER length field at the specified offset.
     * Handles both short form (single byte) and long form (multi-byte) encodings.
     *
     * @param keyBytes The key byte array containing the DER structure
     * @param derLengthOffset The offset where the length field begins
     * @return DerLengthInfo containing the parsed length information
     */
    private DerLengthInfo parseDerLength(byte[] keyBytes, int derLengthOffset) {
        int contentLength = 0;
        int lengthHeaderSize = 0;
        boolean isValid = false;

        if (derLengthOffset < keyBytes.length) {
            // The byte is sign-extended, so 0x80 and above become negative; the long-form markers
            // are therefore compared as (byte) casts.
            int lengthByte = keyBytes[derLengthOffset];

            if (lengthByte == (byte) DER_LENGTH_TWO_BYTE) {
                // Long form with 2 length bytes
                if (derLengthOffset + 2 < keyBytes.length) {
                    // For example, 0x82 0x04 0xBD gives contentLength 1213 with a 3-byte header.
                    contentLength = ((keyBytes[derLengthOffset + 1] & 0xFF) << 8) |
                                   (keyBytes[derLengthOffset + 2] & 0xFF);
                    lengthHeaderSize = 3; // 1 for length indicator + 2 for length bytes
                    isValid = true;
                }
            } else if (lengthByte == (byte) DER_LENGTH_ONE_BYTE) {
                // Long form with 1 length byte
                if (derLengthOffset + 1 < keyBytes.length) {
                    // For example, 0x81 0xA0 gives contentLength 160 with a 2-byte header.
                    contentLength = keyBytes[derLengthOffset + 1] & 0xFF;
                    lengthHeaderSize = 2; // 1 for length indicator + 1 for length byte
                    isValid = true;
                }
            } else if (lengthByte < DER_LENGTH_SHORT_FORM_MAX) {
                // Short form
                contentLength = lengthByte & 0xFF;
                lengthHeaderSize = 1;
                isValid = true;
            }
        }

        return new DerLengthInfo(contentLength, lengthHeaderSize, isValid);
    }

    /**
     * Builds the SSLEngineConfigurator from the configured certificate and private key.
     *
     * @return the SSLEngineConfigurator
     * @throws GeneralSecurityException if the certificate or key cannot be used
     * @throws IOException if the key store cannot be loaded
     */
    private SSLEngineConfigurator getSslEngineConfigurator(Configuration config) throws GeneralSecurityException, IOException {

        SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();

        // create a new keystore in-memory from the cert/pk
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // necessary to load it first before adding certs to it
        ks.load(null, null);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // getCert holds the encoded X.509 certificate bytes.
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(config.getCert()));

        // use a one-element array even though we won't do a chain of more than length 1.
        Certificate[] certChain = new Certificate[1];
        certChain[0] = cert;

        // The key must be RSA in PKCS#8 form; generatePrivate throws for any other key type.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        byte[] rawKeyBytes = config.getPk().getPlainText();
        byte[] trimmedKeyBytes = trimPkcs8Key(rawKeyBytes);
        KeySpec keySpec = new PKCS8EncodedKeySpec(trimmedKeyBytes);
        PrivateKey pk = kf.generatePrivate(keySpec);

        // The same password is given here and to kmf.init, and the two must match for the key
        // manager to recover the key.
        ks.setKeyEntry("pk", pk, "".toCharArray(), certChain);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext sslContext = sslContextConfigurator.createSSLContext();
        kmf.init(ks, "".toCharArray());
        // Null trust managers and a null random source leave those to the provider defaults; only
        // the server's own key is supplied.
        sslContext.init(kmf.getKeyManagers(), null, null);

        // Server mode, with no client certificate requested or required.
        return new SSLEngineConfigurator(sslContext).setClientMode(false).setNeedClientAuth(false).setWantClientAuth(false);
    }


    /**
     * a REST Server only needs to restart when its https certificate/CORS whitelist is altered
     * or when its url/write permissions are changed
     */
    private boolean _RestartServer(Configuration oldConfig, Configuration newConfig)
    {
        // Certificate and key are compared by byte content; any one differing field forces a
        // restart.
        return oldConfig.getAllowWrites() != newConfig.getAllowWrites()
                || !Arrays.equals(oldConfig.getCert(), newConfig.getCert())
                || !Arrays.equals(oldConfig.getPk().getPlainText(),newConfig.getPk().getPlainText())
                || !oldConfig.getUrl().equals(newConfig.getUrl())
                || !oldConfig.getOriginWhitelist().equals(newConfig.getOriginWhitelist());
    }
}
