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

/**
 * REST server hosting the agent's resources.
 */
public class RestServer
{
    private static final Logger LOG = LoggerFactory.getLogger(RestServer.class);
    private HttpServer server;
    private HttpServerBinder resourceBinder;
    private Configuration configuration;

    /**
     * Serves classpath resources to the /static/ handler. It fully URL-decodes the URL found by
     * the default parent loader and then re-encodes only the spaces, so "file:/a%20b/%5Bx%5D.css"
     * becomes "file:/a%20b/[x].css".
     */
    private class UrlDecodingClassLoader extends ClassLoader
    {
        // The getResource function is a JDK defined method.
        @Override
        public URL getResource(String name)
        {
            URL url = null;
            try
            {   // decode the resource URL, then re-encode spaces as %20
                URL resource = super.getResource(name);
                if (resource == null)
                {
                    // A missing resource stays null, which the static handler treats as not found.
                    return null;
                }
                String encodedRes = URLDecoder.decode(resource.toString(), "UTF-8").
                        replace(" ", "%20");
                url = new URL(encodedRes);
            }
            catch (MalformedURLException e)
            {
                LOG.error("Failed to parse URL; reason: {}", e.getMessage(), e);
            }
            catch (UnsupportedEncodingException e)
            {
                LOG.error("Failed to decode URL; reason: {}", e.getMessage(), e);
            }
            // After a logged decoding or parsing error this is still null, so the resource is
            // treated as absent.
            return url;
        }
    }

    void start(Configuration config)
    {
        LOG.info("Starting REST server...");
        this.configuration = config;
        try
        {
            // Resets shared localized strings to US English before each start.
            StringLoaderSingleton.getInstance().updateLocale(Locale.US); // reset locale
            server = createServer(config);
            assert !server.isStarted();
            // The server was created unstarted, so it begins listening only here, after all
            // handlers and listeners are in place.
            server.start();
        }
        catch (IOException e)
        {
            LOG.error(Markers.EventLog(),
                    "REST server '{}' - failed to start on '{}', reason: {}",
                configuration.getAgentName(),
                configuration.getUrl(),
                e.getMessage());
            // Clearing the server lets stop skip shutting down a server that never started.
            server = null;
            return;
        }
        catch (Exception e)
        {
            // URL syntax errors and certificate or key errors from createServer land here;
            // createServer has already written their event-log entry.
            LOG.error("Failed to start REST server", e);
            assert null==server;
            return;
        }

        LOG.info(Markers.EventLog(), "REST server '{}' started at '{}'",
            configuration.getAgentName(),
            configuration.getUrl());
    }

    void stop()
    {
        LOG.info("Stopping REST server...");
        if (server != null)
        {
            server.shutdown();
            server = null;
            // Dropping the binder satisfies the null assertion in createServer on the next start.
            resourceBinder = null;
        }
        configuration = null;
        LOG.info("Stopped REST server.");
    }

    void update(Configuration newConfig)
    {
        // Needs a configuration from an earlier start, and the stream must stay the same across
        // updates.
        LOG.debug("Updating REST server configuration with stream {}", configuration.getStream());
        assert configuration.getStream().equals(newConfig.getStream());

        // Any setting that is fixed when the listener is built forces a full stop and start; all
        // other changes are applied in place.
        if (_RestartServer(this.configuration, newConfig))
        {
            stop();
            start(newConfig);
        }
        else
        {
            // Hands the new configuration to the live binder without dropping any connections.
            resourceBinder.update(newConfig);
        }
    }

    void status(StatusFieldCollection status)
    {
        // no status information reported
    }

    private HttpServer
    createServer(Configuration config) throws URISyntaxException, GeneralSecurityException, IOException
    {
        assert null==resourceBinder;
        resourceBinder = new HttpServerBinder(config); // listener configuration and resources
        ResourceConfig rc = new ResourceConfig();
        // Write is registered only when writes are allowed, so toggling that flag needs a restart,
        // which _RestartServer detects.
        if (config.getAllowWrites())
        {
            rc = rc.register(Write.class);
        }
        rc
            .register(Read.class)
            .register(CORSRequestFilter.class)
            .register(CORSResponseFilter.class)
            .register(Index.class)
            .register(Browse.class)
            .register(JacksonFeature.class)
            .register(JerseyMapperProvider.class)
            .register(HTTPExceptionMapper.class)
            .register(new AbstractBinder() { @Override protected void configure() {
                bind(resourceBinder).to(HttpServerBinder.class);
            }});
        String url = config.getUrl();
        Pattern pattern = Pattern.compile("^https?:\\/\\/(.*):[0-9]*\\/.*");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String strHost = matcher.group(1);
            // bind to all interfaces unless the host is localhost, an IPv4 address or an IPv6 address
            if (!(strHost.equals("localhost") || strHost.matches("^\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}") || strHost.contains(":"))) {
                url = url.substring(0, matcher.start(1)) + "0.0.0.0" + url.substring(matcher.end(1));
            }
        }
        final URI uri;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            LOG.error(Markers.EventLog(),
                    "REST server '{}' - url '{}' is not a valid URL: {}.",
                config.getAgentName(),
                config.getUrl(),
                e.getMessage());
            throw e;
        }
        // false creates the server without starting it, which start relies on.
        HttpServer httpServer = GrizzlyHttpServerFactory.createHttpServer(uri, rc, false);
        // The error page is given the URL as configured, not the rewritten one.
        httpServer.getServerConfiguration().setDefaultErrorPageGenerator(new ErrorPageGenerator(config.getUrl()));
        httpServer.getServerConfiguration().addHttpHandler(
            new CLStaticHttpHandler(new UrlDecodingClassLoader(), new String[] { "/static/" }), "/static/");
        String scheme = uri.getScheme();
        // A URL without a scheme, such as "/api", is rejected here.
        if (null==scheme)
        {
            LOG.error(Markers.EventLog(),
                    "Unable to start REST server '{}' at '{}'. The URL must begin with 'http://' or 'https://.'",
                config.getAgentName(),
                config.getUrl());
            throw new URISyntaxException(config.getUrl(), "Scheme of Rest Server URL is undefined. Should be http or https");
        }
        if (scheme.equals("http"))
        {
            return httpServer;
        }
        if (!scheme.equals("https"))
        {
            LOG.error(Markers.EventLog(),
                    "Unable to start REST server '{}' at '{}'. The URL must begin with 'http://' or 'https://.'",
                config.getAgentName(),
                config.getUrl());
            throw new URISyntaxException(scheme, "Scheme of Rest Server URL must be http or https");
        }
        assert scheme.equalsIgnoreCase("https");
        // Both a certificate and a private key are required; if either is missing, control falls
        // through to the CertificateException below.
        if (null!=config.getCert() && null!=config.getPk())
        {
            Collection<NetworkListener> listeners = httpServer.getListeners();
            for (NetworkListener listener : listeners)
            {
                // Removes the plain listener that the factory created from the URI, so the TLS
                // listener does not compete for the same port.
                httpServer.removeListener(listener.getName());
            }
            // The secure listener uses the host and port of the rewritten URI.
            NetworkListener secureListener = new NetworkListener("secure-listener", uri.getHost(), uri.getPort());
            secureListener.setSecure(true);
            secureListener.setSSLEngineConfig(getSslEngineConfigurator(config));
            httpServer.addListener(secureListener);
            return httpServer;
        }
        LOG.error(Markers.EventLog(),
            "Unable to start secure REST server '{}' at '{}': missing or invalid certificate.",
            config.getAgentName(),
            config.getUrl());
        throw new CertificateException();
    }

    private SSLEngineConfigurator
    getSslEngineConfigurator(Configuration config) throws GeneralSecurityException, IOException
    {
        SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();

        // in-memory key store holding the configured certificate and its PKCS#8 (DER) private key
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory key store.
        ks.load(null, null);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The certificate bytes are parsed as X.509, giving a chain of one certificate with no
        // intermediates.
        Certificate cert = cf.generateCertificate(new ByteArrayInputStream(config.getCert()));
        Certificate[] certChain = {cert};
        // The private key must be RSA in PKCS#8 encoding; any other key type fails here with a
        // security exception.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        KeySpec keySpec = new PKCS8EncodedKeySpec(config.getPk().getPlainText());
        PrivateKey pk = kf.generatePrivate(keySpec);

        // The entry password is empty and must match the password given to kmf.init below, or the
        // key manager cannot recover the key.
        ks.setKeyEntry("pk", pk, "".toCharArray(), certChain);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext sslContext = sslContextConfigurator.createSSLContext();

        kmf.init(ks,"".toCharArray());
        // Null trust managers and null randomness select the platform defaults.
        sslContext.init(kmf.getKeyManagers(), null, null);

        // Server mode with client certificates neither requested nor required.
        return new SSLEngineConfigurator(sslContext)
            .setClientMode(false)
            .setNeedClientAuth(false)
            .setWantClientAuth(false);
    }

    private boolean
    _RestartServer(Configuration oldConfig, Configuration newConfig)
    {
        // Compares the write flag, the certificate bytes, the decrypted key bytes, the URL and the
        // origin whitelist; a null key on both sides counts as equal.
        return oldConfig.getAllowWrites() != newConfig.getAllowWrites() ||
                !Arrays.equals(oldConfig.getCert(), newConfig.getCert()) ||
                !Arrays.equals(null == oldConfig.getPk() ? null : oldConfig.getPk().getPlainText(),
                        null == newConfig.getPk() ? null : newConfig.getPk().getPlainText()) ||
                !oldConfig.getUrl().equals(newConfig.getUrl()) ||
                !oldConfig.getOriginWhitelist().equals(newConfig.getOriginWhitelist());
    }
}
