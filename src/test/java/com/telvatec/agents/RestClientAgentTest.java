/*
 * Checks the REST client agent end to end. Each test opens Endpoints as HTTP targets and a
 * StubPeer, configures a RESTCLIENT on stream 1, sends updates, and reads the requests the
 * endpoints record. Setting Endpoint.status chooses the HTTP answer, so a test can make posts fail
 * and later succeed. Settings follow the defaults in the configuration text, and when a setting
 * appears twice, the later value is the one expected to apply.
 */
package com.telvatec.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvatec.Endpoint;
import com.telvatec.StubPeer;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The REST client agent, configured through the gateway by the data-server stand-in, posting to a JDK HTTP server. */
class RestClientAgentTest {
    /**
     * The same default template as the MQTT tests; the Java \\n becomes \n in the text that is
     * sent.
     */
    static final String DEFAULT_PAYLOAD = "timestamp |TIME|\\n|values| name=values;itemName=id;itemValue=v;itemQuality=q;itemUnixTimeStamp=t";

    /**
     * Defaults: 100 ms rate, buffer of 100, chunks of 10, 2 s timeout, POST, and buffer_on_fail
     * true.
     */
    static String restClient(String action, String url, String settings) {
        return "type: CONFIGURATION stream_id: 1 configuration { agent_type: RESTCLIENT agent_name: \"rc\" action: " + action
            + " rest_client_config { update_rate_ms: 100 buffer_size: 100 chunk_size: 10 timeout_secs: 2 verb: \"post\""
            + " url: \"" + url + "\" payload: \"" + DEFAULT_PAYLOAD + "\" buffer_on_fail: true " + settings + " } }";
    }

    static String update(String tag, String value, long time) {
        return "type: UPDATE stream_id: 1 updates { update { id: \"" + tag + "\" value: \"" + value + "\" quality: true timestamp: " + time + " } }";
    }

    @Test
    void updatesArePostedWithTheDefaultTemplateAsJson() throws Exception {
        try (Endpoint endpoint = new Endpoint(); StubPeer peer = new StubPeer()) {
            peer.send(restClient("ADD", endpoint.url(), ""));
            peer.send(update("A", "1", 1000));
            Endpoint.Request request = endpoint.next();
            assertEquals("POST", request.method);
            // With no media_type the body goes out as application/json, and with no username there
            // is no Authorization header.
            assertEquals("application/json", request.headers.getFirst("Content-Type"));
            assertNull(request.headers.getFirst("Authorization"));
            // The timestamp digits change from run to run, so the top-level value is blanked
            // before comparing.
            assertEquals("{\"timestamp\":T,\"values\":[{\"id\":\"A\",\"v\":1,\"q\":true,\"t\":1000}]}",
                request.body.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":T"));

            // only a special number such as -1.#IND is quoted, not a word that holds those letters
            peer.send(update("B", "[\\\"Indiana\\\"]", 2000));
            assertTrue(endpoint.next().body.contains("{\"id\":\"B\",\"v\":[\"Indiana\"],"));
            peer.send(update("C", "-1.#IND", 3000));
            // The value -1.#IND must come out as a quoted string.
            assertTrue(endpoint.next().body.contains("{\"id\":\"C\",\"v\":\"-1.#IND\","));
        }
    }

    @Test
    void putCarriesTheMediaTypeHeadersCredentialsAndAHandlebarsPayload() throws Exception {
        try (Endpoint endpoint = new Endpoint(); StubPeer peer = new StubPeer()) {
            // Sets media_type TEXT_PLAIN, one extra header, credentials and a Handlebars payload.
            // With a single update the template yields "A=1 ", trailing space included.
            peer.send(restClient("ADD", endpoint.url(), "verb: \"put\" media_type: TEXT_PLAIN username: \"ann\" password: \"s3cret\""
                + " headers { key: \"X-Site\" value: \"north\" } template_engine: HANDLEBARS_ENGINE payload: \"|#each VALUES||TAGNAME|=|VALUE| |/each|\""));
            peer.send(update("A", "1", 1000));
            Endpoint.Request request = endpoint.next();
            assertEquals("PUT", request.method);
            assertEquals("text/plain", request.headers.getFirst("Content-Type"));
            assertEquals("north", request.headers.getFirst("X-Site"));
            // The Authorization header must carry the expected Basic value for the configured
            // credentials.
            assertEquals("Basic YW5uOnMzY3JldA==", request.headers.getFirst("Authorization"));
            assertEquals("A=1 ", request.body);
        }
    }

    @Test
    void aFailedAnswerKeepsTheRecordsOnlyWhenBufferOnFail() throws Exception {
        try (Endpoint endpoint = new Endpoint(); StubPeer peer = new StubPeer()) {
            // Status 500 makes the first post fail. That post still reaches the endpoint, and an
            // EVENTLOG line with the HTTP error follows.
            endpoint.status = 500;
            peer.send(restClient("ADD", endpoint.url(), "payload: \"|values| itemName=id;itemValue=v\""));
            peer.send(update("A", "1", 1000));
            assertEquals("[{\"id\":\"A\",\"v\":1}]", endpoint.next().body);
            peer.await("type: EVENTLOG", "returned HTTP error \\'500\\'");
            endpoint.status = 200;
            // Once the status is back to 200, the buffered batch must be posted again. The loop
            // then drains any further request that arrives within 300 ms and sets request to null,
            // so a second resend makes the comparison with "" fail.
            Endpoint.Request request = endpoint.next();
            while (endpoint.requests.poll(300, TimeUnit.MILLISECONDS) != null) {
                request = null;
            }
            assertEquals("[{\"id\":\"A\",\"v\":1}]", request == null ? "" : request.body);
        }
        try (Endpoint endpoint = new Endpoint(); StubPeer peer = new StubPeer()) {
            endpoint.status = 500;
            // With buffer_on_fail false the failed batch is not kept, so no second request may
            // arrive within 500 ms.
            peer.send(restClient("ADD", endpoint.url(), "payload: \"|values| itemName=id;itemValue=v\" buffer_on_fail: false"));
            peer.send(update("A", "1", 1000));
            assertEquals("[{\"id\":\"A\",\"v\":1}]", endpoint.next().body);
            assertNull(endpoint.requests.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void anUnreachableUrlIsLoggedOnce() throws Exception {
        try (StubPeer peer = new StubPeer()) {
            // A free port with nothing listening makes each post fail to connect. The failure must
            // be logged once, with no second such EVENTLOG line within 1 s.
            peer.send(restClient("ADD", "http://127.0.0.1:" + StubPeer.freePort() + "/in", ""));
            peer.send(update("A", "1", 1000));
            peer.await("type: EVENTLOG", "publish failed");
            assertNull(peer.find(1000, "type: EVENTLOG", "publish failed"));
        }
    }

    @Test
    void wideFormatSendsOnlyTheLatestValueOfEachTag() throws Exception {
        try (Endpoint endpoint = new Endpoint(); StubPeer peer = new StubPeer()) {
            // The 1000 ms rate gathers all three updates into one post, in which A=3 has replaced
            // A=1.
            peer.send(restClient("ADD", endpoint.url(), "update_rate_ms: 1000 wide_format: true payload: \"|values| itemName=id;itemValue=v\""));
            peer.send(update("A", "1", 1000));
            peer.send(update("B", "2", 1000));
            peer.send(update("A", "3", 2000));
            assertEquals("[{\"id\":\"A\",\"v\":3},{\"id\":\"B\",\"v\":2}]", endpoint.next().body);
        }
    }

    @Test
    void editAppliesTheNewUrlAndRemoveStopsSending() throws Exception {
        try (Endpoint first = new Endpoint(); Endpoint second = new Endpoint(); StubPeer peer = new StubPeer()) {
            peer.send(restClient("ADD", first.url(), ""));
            peer.send(update("A", "1", 1000));
            assertTrue(first.next().body.contains("\"v\":1"));

            // After EDIT the next update goes to the second endpoint. After REMOVE nothing goes
            // anywhere, and the first endpoint must have received nothing since the edit.
            peer.send(restClient("EDIT", second.url(), ""));
            peer.send(update("A", "2", 2000));
            assertTrue(second.next().body.contains("\"v\":2"));

            peer.send(restClient("REMOVE", second.url(), ""));
            peer.send(update("A", "3", 3000));
            assertNull(second.requests.poll(500, TimeUnit.MILLISECONDS));
            assertTrue(first.requests.isEmpty());
        }
    }

    @Test
    void statusCarriesThePublishesSentAndTheDroppedEvents() throws Exception {
        try (Endpoint endpoint = new Endpoint(); StubPeer peer = new StubPeer()) {
            endpoint.status = 500;
            peer.send(restClient("ADD", endpoint.url(), "buffer_size: 2"));
            // With status 500 and buffer_size 2, the third update finds the buffer full and is
            // dropped, giving one dropped event. Once the endpoint answers 200, the next STATUS
            // must show one publish sent and 0 dropped.
            peer.send("type: UPDATE stream_id: 1 updates { update { id: \"A\" value: \"1\" quality: true timestamp: 1000 }"
                + " update { id: \"B\" value: \"2\" quality: true timestamp: 1000 } update { id: \"C\" value: \"3\" quality: true timestamp: 1000 } }");
            peer.await("type: EVENTLOG", "buffer is full");
            peer.await("type: STATUS", "key: \"_PublishesSent\" value: \"0\" } fields { key: \"_DroppedEvents\" value: \"1\"");
            endpoint.status = 200;
            peer.await("type: STATUS", "key: \"_PublishesSent\" value: \"1\" } fields { key: \"_DroppedEvents\" value: \"0\"");
        }
    }
}
