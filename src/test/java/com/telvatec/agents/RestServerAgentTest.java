package com.telvatec.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.telvatec.StubPeer;
import com.telvatec.common.protobuf.Iotapi;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/** The REST server agent, configured through the gateway by the data-server stand-in. */
class RestServerAgentTest {
    /**
     * Pinned to HTTP/1.1 because the JDK client defaults to HTTP/2, and on plain http that adds an
     * upgrade attempt to every request.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own free
     * port and url.
     */
    private final int port = StubPeer.freePort();
    /**
     * The trailing slash lets paths such as "read" be appended directly, and get("") hits the base
     * path itself, which serves the landing page.
     */
    private final String url = "http://localhost:" + port + "/gw/";

    /** Adds a REST server on stream 1 and gives the stand-in the tags A (1) and B ("x"). */
    private StubPeer gateway(String settings) throws Exception {
        // The ADD must be sent, and the port seen listening, before any update or request is sent;
        // otherwise an early HTTP call could be refused.
        StubPeer peer = new StubPeer();
        peer.send(config("ADD", "rest1", url, settings));
        StubPeer.awaitListening(port, true);
        // A's value is the JSON number 1. B's Java escaping yields the text-format string "\"x\"",
        // so its value is the JSON string "x". Read results keep these types, as v:1 and v:"x".
        peer.send("type: UPDATE stream_id: 1 updates { update { id: \"A\" value: \"1\" quality: true timestamp: 1000 }"
            + " update { id: \"B\" value: \"\\\"x\\\"\" quality: true timestamp: 2000 } }");
        return peer;
    }

    /**
     * The settings text is pasted raw inside rest_server_config, so it must be valid text-format
     * fields or empty.
     */
    private static String config(String action, String name, String url, String settings) {
        return "type: CONFIGURATION stream_id: 1 configuration { agent_type: RESTSERVER agent_name: \"" + name + "\" action: " + action
            + " rest_server_config { url: \"" + url + "\" " + settings + " } }";
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url + path)));
    }

    private HttpResponse<String> post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    @Test
    void theLandingPageNamesProductAgentAndUrl() throws Exception {
        try (StubPeer peer = gateway("")) {
            String page = get("").body();
            assertTrue(page.contains("IoT Gateway"));
            assertTrue(page.contains("rest1"));
            assertTrue(page.contains(url));
        }
    }

    @Test
    void readAnswersWithTheDataServersValues() throws Exception {
        // C was never updated, so it fails with s false, reason "Invalid tag", an empty v and t 0.
        // A and B carry the timestamps from the UPDATE.
        String expected = "{\"readResults\":[{\"id\":\"A\",\"s\":true,\"r\":\"\",\"v\":1,\"t\":1000},"
            + "{\"id\":\"B\",\"s\":true,\"r\":\"\",\"v\":\"x\",\"t\":2000},"
            + "{\"id\":\"C\",\"s\":false,\"r\":\"Invalid tag\",\"v\":\"\",\"t\":0}]}";
        try (StubPeer peer = gateway("")) {
            assertEquals(expected, get("read?ids=A&ids=B&ids=C").body());
            // A JSON array in a POST body must give the same answer as repeated ids query
            // parameters.
            assertEquals(expected, post("read", "[\"A\",\"B\",\"C\"]").body());
        }
    }

    @Test
    void writeStoresTheValueAtTheDataServerOnlyWhenWritesAreAllowed() throws Exception {
        try (StubPeer peer = gateway("allow_writes: true")) {
            // Write results carry only id, status and reason. The values 7 and "off" keep their
            // JSON types when read back below.
            assertEquals("{\"writeResults\":[{\"id\":\"A\",\"s\":true,\"r\":\"\"},{\"id\":\"B\",\"s\":true,\"r\":\"\"}]}",
                post("write", "[{\"id\":\"A\",\"v\":7},{\"id\":\"B\",\"v\":\"off\"}]").body());
            String read = get("read?ids=A&ids=B").body();
            assertTrue(read.contains("\"id\":\"A\",\"s\":true,\"r\":\"\",\"v\":7,"), read);
            assertTrue(read.contains("\"id\":\"B\",\"s\":true,\"r\":\"\",\"v\":\"off\","), read);
        }
        // Without allow_writes the write endpoint does not exist, so the gateway answers 404 and
        // tag A still holds "1".
        try (StubPeer peer = gateway("")) {
            HttpResponse<String> refused = post("write", "[{\"id\":\"A\",\"v\":\"5\"}]");
            assertEquals(404, refused.statusCode());
            assertTrue(refused.body().contains("404 Not Found"));
            assertEquals("1", peer.server.valueOf("A"));
        }
    }

    @Test
    void browseListsTheDataServersTagsAndBasicCredentialsReachIt() throws Exception {
        try (StubPeer peer = gateway("")) {
            // The password itself holds a colon. The credentials must be split at the first colon
            // only, giving user bob and password pa:ss.
            String basic = "Basic " + Base64.getEncoder().encodeToString("bob:pa:ss".getBytes());
            HttpResponse<String> browse = send(HttpRequest.newBuilder(URI.create(url + "browse")).header("Authorization", basic));
            assertEquals("{\"browseResults\":[{\"id\":\"A\"},{\"id\":\"B\"}],\"succeeded\":true,\"reason\":\"\"}", browse.body());
            assertTrue(peer.await("type: BROWSE").contains("credentials { user: \"bob\" password: \"pa:ss\" }"));
        }
    }

    @Test
    void errorsGetTheirPages() throws Exception {
        try (StubPeer peer = gateway("")) {
            HttpResponse<String> missing = get("nothing");
            assertEquals(404, missing.statusCode());
            assertTrue(missing.body().contains("404 Not Found"));

            // outside the base path Grizzly itself answers, with no exception for the page
            HttpResponse<String> outside = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/elsewhere")));
            assertEquals(404, outside.statusCode());
            assertTrue(outside.body().contains("404 Not Found"));

            // A truncated JSON array is a parse error and must give a 400 page, not a 500.
            HttpResponse<String> malformed = post("read", "[\"A\",");
            assertEquals(400, malformed.statusCode());
            assertTrue(malformed.body().contains("400 Bad Request"));

            // The gateway may notice the lost connection only after a delay. The loop polls up to
            // 50 times at 100 ms, about 5 s, until reads fail with 500.
            peer.server.close();
            HttpResponse<String> unconnected = get("read?ids=A");
            for (int i = 0; i < 50 && unconnected.statusCode() != 500; i++) {
                Thread.sleep(100);
                unconnected = get("read?ids=A");
            }
            assertEquals(500, unconnected.statusCode());
            assertTrue(unconnected.body().contains("no connected data sources"));
        }
    }

    @Test
    void corsAdmitsOnlyTheAllowedOrigins() throws Exception {
        try (StubPeer peer = gateway("allowed_origins: \"http://good.example\"")) {
            // An Origin missing from allowed_origins is refused outright with 403.
            HttpResponse<String> foreign = send(HttpRequest.newBuilder(URI.create(url + "browse")).header("Origin", "http://evil.example"));
            assertEquals(403, foreign.statusCode());

            HttpResponse<String> listed = send(HttpRequest.newBuilder(URI.create(url + "browse")).header("Origin", "http://good.example"));
            assertEquals(200, listed.statusCode());
            assertEquals("http://good.example", listed.headers().firstValue("Access-Control-Allow-Origin").orElse(""));

            // An OPTIONS preflight must list both read methods and echo back the requested header.
            HttpResponse<String> preflight = send(HttpRequest.newBuilder(URI.create(url + "read")).header("Origin", "http://good.example")
                .header("Access-Control-Request-Headers", "Content-Type").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
            assertEquals("GET,POST", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
            assertEquals("Content-Type", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(""));
        }
    }

    @Test
    void httpsServesTheSameResourcesOverTls() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "server.p12");
        // The key is self-signed, with a SAN of localhost so the client's hostname check passes;
        // it is valid for two days, which is enough for a test.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "server", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        // Only a zero exit code means the keystore file exists and can be loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        String https = "https://localhost:" + port + "/gw/";
        // Built with the protobuf builder because the certificate (DER) and private key (PKCS#8)
        // are raw bytes taken from the keystore.
        Iotapi.IotApiMessage add = Iotapi.IotApiMessage.newBuilder().setType(Iotapi.IotApiMessage.MessageType.CONFIGURATION).setStreamId(1)
            .setConfiguration(Iotapi.Configuration.newBuilder().setAgentType(Iotapi.Configuration.AgentType.RESTSERVER)
                .setRestServerConfig(Iotapi.RestServerConfig.newBuilder().setUrl(https)
                    .setCertDer(ByteString.copyFrom(keys.getCertificate("server").getEncoded()))
                    .setPrivateKeyPkcs8(ByteString.copyFrom(keys.getKey("server", "secret".toCharArray()).getEncoded()))))
            .build();

        // The client trusts the same keystore, so the self-signed certificate is accepted. A null
        // key manager array means no client certificate is sent.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        try (StubPeer peer = new StubPeer()) {
            peer.send(add.toString());
            StubPeer.awaitListening(port, true);
            peer.send("type: UPDATE stream_id: 1 updates { update { id: \"A\" value: \"1\" quality: true timestamp: 1000 } }");
            // A separate client is needed, since the shared one has no TLS context for this
            // certificate.
            HttpResponse<String> read = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(tls).build()
                .send(HttpRequest.newBuilder(URI.create(https + "read?ids=A")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("{\"readResults\":[{\"id\":\"A\",\"s\":true,\"r\":\"\",\"v\":1,\"t\":1000}]}", read.body());

            // a URL with no port listens on the https port 443
            peer.send(add.toBuilder().setConfiguration(add.getConfiguration().toBuilder().setAction(Iotapi.Configuration.Action.EDIT)
                .setRestServerConfig(add.getConfiguration().getRestServerConfig().toBuilder().setUrl("https://localhost/gw/"))).build().toString());
            StubPeer.awaitListening(443, true);
            read = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(tls).build()
                .send(HttpRequest.newBuilder(URI.create("https://localhost/gw/read?ids=A")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, read.statusCode());
        }
    }

    @Test
    void editRestartsOnNewSettingsOrUpdatesTheNameAndRemoveFreesThePort() throws Exception {
        try (StubPeer peer = gateway("")) {
            // Only the name changes here, so the check just waits for the landing page to show it.
            peer.send(config("EDIT", "renamed", url, ""));
            for (int i = 0; i < 50 && !get("").body().contains("renamed"); i++) {
                Thread.sleep(100);
            }
            assertTrue(get("").body().contains("renamed"));

            // The start event for rest1 is awaited first. The one awaited after the settings
            // change can then only come from a restart under the new name.
            peer.await("type: EVENTLOG", "rest1", "started at");
            peer.send(config("EDIT", "renamed", url, "allow_writes: true"));
            peer.await("type: EVENTLOG", "renamed", "started at");
            // A 200 proves that the restart applied allow_writes: true.
            assertEquals(200, post("write", "[{\"id\":\"A\",\"v\":\"5\"}]").statusCode());

            int other = StubPeer.freePort();
            // Changing the URL must move the listener: the new port opens and the old one is
            // released.
            peer.send(config("EDIT", "renamed", "http://localhost:" + other + "/gw/", ""));
            StubPeer.awaitListening(other, true);
            StubPeer.awaitListening(port, false);

            // REMOVE must stop the server and free its current port.
            peer.send(config("REMOVE", "renamed", "http://localhost:" + other + "/gw/", ""));
            StubPeer.awaitListening(other, false);
        }
    }
}
