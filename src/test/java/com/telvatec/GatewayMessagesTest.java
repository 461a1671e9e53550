/*
 * Drives a gateway started through Main, with the DataServer from StubPeer as its peer, and checks
 * the results from outside: whether REST server ports open and close, which bodies an Endpoint
 * receives, and which lines the peer prints. The three builders at the top produce the
 * CONFIGURATION and UPDATE texts the tests share. Each test opens its own StubPeer, so each one
 * starts and stops its own gateway. Two tests work without that peer: one swaps System.out to read
 * the usage text, and one adds and removes EventLog sinks and calls a Server directly.
 */
package com.telvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import com.telvatec.common.logging.Markers;
import com.telvatec.eventlog.EventLog;
import com.telvatec.eventlog.EventLogRecord;
import com.telvatec.socket.MessengerHeader;
import com.telvatec.socket.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** The gateway's own message jobs, with the data-server stand-in as its peer. */
class GatewayMessagesTest {
    /**
     * Builds a RESTSERVER configuration whose url listens on the given port, so a test can tell
     * whether the agent exists by whether that port accepts connections.
     */
    static String restServer(long stream, String action, int port) {
        return "type: CONFIGURATION stream_id: " + stream + " configuration { agent_type: RESTSERVER action: " + action
            + " rest_server_config { url: \"http://localhost:" + port + "/gw/\" } }";
    }

    /**
     * Builds a RESTCLIENT ADD with a 100 ms rate and buffer_on_fail set; wide fills wide_format.
     * The payload is placed inside quotes as it stands, so it must not hold a quote of its own.
     */
    static String restClient(long stream, String url, String payload, boolean wide) {
        return "type: CONFIGURATION stream_id: " + stream + " configuration { agent_type: RESTCLIENT agent_name: \"rc\" action: ADD"
            + " rest_client_config { update_rate_ms: 100 buffer_size: 100 chunk_size: 10 timeout_secs: 2 verb: \"post\""
            + " url: \"" + url + "\" payload: \"" + payload + "\" wide_format: " + wide + " buffer_on_fail: true } }";
    }

    /**
     * The value is placed inside quotes, so 2 arrives as text; the expected body {"v":2} shows
     * that the agent writes it as a number.
     */
    static String update(long stream, String tag, String value) {
        return "type: UPDATE stream_id: " + stream + " updates { update { id: \"" + tag + "\" value: \"" + value
            + "\" quality: true timestamp: 1000 } }";
    }

    @Test
    void helpPrintsTheUsage() {
        // System.out is swapped so the usage text can be captured. The finally block restores it
        // even when main throws, so later tests still print to the console.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[] { "-help" });
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Usage:"));
        assertTrue(printed.toString().contains("-localonly"));
    }

    @Test
    void aPortInUseEndsTheStartWithoutAnException() throws Exception {
        // Binding the socket first makes the gateway's port busy, and initialize must then return
        // false rather than throw. Closing the try block frees the port again.
        try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            assertFalse(Main.initialize(0, taken.getLocalPort(), true, 0L));
        }
    }

    @Test
    void configurationAddEditRemoveReachTheAgentAndResetRemovesEveryAgent() throws Exception {
        // The ports are chosen up front so that each configuration can name where its server
        // listens, and the test can then poll those same ports.
        int first = StubPeer.freePort(), second = StubPeer.freePort(), third = StubPeer.freePort();
        try (StubPeer peer = new StubPeer()) {
            peer.send(restServer(1, "ADD", first));
            StubPeer.awaitListening(first, true);
            // EDIT on the same stream moves the agent, so the new port must open and the old one
            // must close.
            peer.send(restServer(1, "EDIT", second));
            StubPeer.awaitListening(second, true);
            StubPeer.awaitListening(first, false);
            // REMOVE names the port the agent uses now; that port must close.
            peer.send(restServer(1, "REMOVE", second));
            StubPeer.awaitListening(second, false);

            // a RESET after a REMOVE still removes the agents added after it
            peer.send(restServer(2, "ADD", third));
            StubPeer.awaitListening(third, true);
            // RESET carries no stream id, yet it must still close the server of stream 2.
            peer.send("type: RESET");
            StubPeer.awaitListening(third, false);
        }
    }

    @Test
    void updatesReachTheSinkOfTheirStreamAndOthersAreDropped() throws Exception {
        try (StubPeer peer = new StubPeer(); Endpoint endpoint = new Endpoint()) {
            // The client agent is on stream 1; stream 2 has no agent, so its update must produce
            // no request.
            peer.send(restClient(1, endpoint.url(), "|values| itemName=id;itemValue=v", false));
            peer.send(update(2, "Other", "1"));
            peer.send(update(1, "Mine", "2"));
            // Only Mine reaches the endpoint. The 300 ms sleep gives a late request for Other time
            // to arrive, so that isEmpty would catch it.
            assertEquals("[{\"id\":\"Mine\",\"v\":2}]", endpoint.next().body);
            Thread.sleep(300);
            assertTrue(endpoint.requests.isEmpty());
        }
    }

    @Test
    void tagMetadataAndTagRemovalReachTheAgentOfTheStream() throws Exception {
        try (StubPeer peer = new StubPeer(); Endpoint endpoint = new Endpoint()) {
            // wide_format true keeps the latest row of each tag, so each post lists every tag seen
            // so far. B is never named in TAGSADDED, so its address and description come out as
            // empty strings.
            peer.send(restClient(1, endpoint.url(), "|values| itemName=id;itemAddress=a;itemDescription=d", true));
            peer.send("type: TAGSADDED stream_id: 1 tags_added { tags { name: \"A\" description: \"first\" address: \"40001\" } }");
            peer.send(update(1, "A", "1"));
            peer.send(update(1, "B", "2"));
            // Posts made before B's update arrives list only A, so requests are skipped until one
            // of them holds B.
            Endpoint.Request request = endpoint.next();
            while (!request.body.contains("\"B\"")) {
                request = endpoint.next();
            }
            assertEquals("[{\"id\":\"A\",\"a\":\"40001\",\"d\":\"first\"},{\"id\":\"B\",\"a\":\"\",\"d\":\"\"}]", request.body);

            peer.send("type: TAGSREMOVED stream_id: 1 tags_removed { tags: \"A\" }");
            // Posts already under way may still list A; the loop waits for the first post made
            // after the removal takes effect.
            while (request.body.contains("\"A\"")) {
                request = endpoint.next();
            }
            assertEquals("[{\"id\":\"B\",\"a\":\"\",\"d\":\"\"}]", request.body);
        }
    }

    @Test
    void statusWithEachAgentsFieldsReachesTheDataServer() throws Exception {
        try (StubPeer peer = new StubPeer(); Endpoint endpoint = new Endpoint()) {
            peer.send(restClient(3, endpoint.url(), "|values| itemName=id", false));
            // await skips earlier lines until it finds a STATUS for stream 3, whose fields must
            // include both counters the agent reports.
            String status = peer.await("type: STATUS", "stream_id: 3");
            assertTrue(status.contains("key: \"_PublishesSent\""));
            assertTrue(status.contains("key: \"_DroppedEvents\""));
        }
    }

    @Test
    void eventLogRecordsReachTheDataServer() throws Exception {
        try (StubPeer peer = new StubPeer()) {
            // the records sent before the gateway has accepted the connection go nowhere
            for (int i = 0; i < 20; i++) {
                // Twenty warnings, 100 ms apart, span about two seconds, so some of them are
                // logged after the gateway has taken the connection and reach the peer as EVENTLOG
                // lines.
                LoggerFactory.getLogger(GatewayMessagesTest.class).warn(Markers.EventLog(), "tank {} low", i);
                Thread.sleep(100);
            }
            // This log call has no EventLog marker; the assertions below look only for EVENTLOG
            // lines with the tank text and WARN severity.
            LoggerFactory.getLogger(GatewayMessagesTest.class).info("not an event");
            assertTrue(peer.await("type: EVENTLOG").contains("message: \"tank "));
            assertTrue(peer.await("type: EVENTLOG").contains("severity: WARN_LEVEL"));
        }
    }

    @Test
    void eachEventLogSinkIsRemovedAloneAndAServerNotStartedDropsTheRecord() {
        List<String> kept = new ArrayList<>(), removed = new ArrayList<>();
        // addSink returns a name that removeAppender accepts. The second sink is removed at once,
        // so only the first one sees the warning.
        String keptName = EventLog.addSink(record -> kept.add(record.getMessage()));
        EventLog.removeAppender(EventLog.addSink(record -> removed.add(record.getMessage())));
        LoggerFactory.getLogger(GatewayMessagesTest.class).warn(Markers.EventLog(), "valve open");
        // The kept sink is removed before the assertions, so log events from later tests do not
        // land in its list.
        EventLog.removeAppender(keptName);
        assertEquals(List.of("valve open"), kept);
        assertTrue(removed.isEmpty());

        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(GatewayMessagesTest.class);
        // The Server is built but never started; the test passes as long as appendLog returns
        // without throwing.
        Server.newBuilder(null).signature(0).build().appendLog(new EventLogRecord(new LoggingEvent("", logger, Level.WARN, "valve shut", null, null)));
    }

    @Test
    void aFrameWithAForeignSignatureClosesThatConnection() throws Exception {
        try (StubPeer peer = new StubPeer(); Socket socket = new Socket("127.0.0.1", peer.port)) {
            // A header with signature 7 and a 2-byte body goes out first. read must then return
            // -1, the end of the stream, showing the gateway closed the socket; if the 10 s
            // timeout ran out first, read would throw instead.
            socket.getOutputStream().write(MessengerHeader.writeHeader(
                MessengerHeader.getNewBuilder().packetSignature(7).messageLength(2).build()));
            socket.getOutputStream().write(new byte[] { 8, 1 });
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            assertEquals(-1, in.read());
        }
    }
}
