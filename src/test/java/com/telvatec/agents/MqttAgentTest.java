/*
 * Checks the MQTT agent end to end. Each test starts a MqttBroker and a StubPeer, sends an MQTT
 * CONFIGURATION on stream 1 through the peer, and feeds in UPDATE and tag messages. It then
 * compares the lines the broker records, or the EVENTLOG and STATUS lines the peer prints.
 * Resources close in reverse order, so the gateway stops before the broker. The mqtt builder
 * places the test's settings after the defaults, so a setting such as payload or chunk_size can
 * appear twice, and the tests expect the later value to apply.
 */
package com.telvatec.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvatec.MqttBroker;
import com.telvatec.StubPeer;

import org.junit.jupiter.api.Test;

/** The MQTT agent, configured through the gateway by the data-server stand-in, against an embedded broker. */
class MqttAgentTest {
    /**
     * The default template writes a timestamp key filled from TIME and an array named values with
     * id, v, q and t for each item. The Java \\n becomes \n in the configuration text.
     */
    static final String DEFAULT_PAYLOAD = "timestamp |TIME|\\n|values| name=values;itemName=id;itemValue=v;itemQuality=q;itemUnixTimeStamp=t";

    static String mqtt(String action, MqttBroker broker, String settings) {
        return "type: CONFIGURATION stream_id: 1 configuration { agent_type: MQTT agent_name: \"mq\" action: " + action
            + " MQTTConfig { update_rate_ms: 100 buffer_size: 100 chunk_size: 10 timeout_secs: 5 broker: \"" + broker.url()
            + "\" client_id: \"gw\" topic: \"iot/data\" payload: \"" + DEFAULT_PAYLOAD + "\" " + settings + " } }";
    }

    /**
     * Each update has quality true. The value is quoted text, while the expected JSON shows
     * numbers without quotes.
     */
    static String update(String tag, String value, long time) {
        return "type: UPDATE stream_id: 1 updates { update { id: \"" + tag + "\" value: \"" + value + "\" quality: true timestamp: " + time + " } }";
    }

    /** A published message with the server timestamp, which changes from run to run, blanked out. */
    static String data(String event) {
        // Only the first "timestamp" followed by digits is replaced, which is the top-level key;
        // the per-item times sit under "t" and stay as they are.
        return event.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":T");
    }

    @Test
    void updatesArePublishedInChunksWithTheDefaultTemplate() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // chunk_size 2 with three updates gives two publishes, items 1 and 2 and then item 3
            // alone, each with its own top-level timestamp.
            peer.send(mqtt("ADD", broker, "chunk_size: 2"));
            peer.send("type: UPDATE stream_id: 1 updates { update { id: \"A\" value: \"1\" quality: true timestamp: 1000 }"
                + " update { id: \"A\" value: \"2\" quality: false timestamp: 2000 } update { id: \"A\" value: \"3\" quality: true timestamp: 3000 } }");
            assertEquals("publish iot/data {\"timestamp\":T,\"values\":[{\"id\":\"A\",\"v\":1,\"q\":true,\"t\":1000},{\"id\":\"A\",\"v\":2,\"q\":false,\"t\":2000}]}",
                data(broker.await("publish iot/data")));
            assertEquals("publish iot/data {\"timestamp\":T,\"values\":[{\"id\":\"A\",\"v\":3,\"q\":true,\"t\":3000}]}",
                data(broker.await("publish iot/data")));
        }
    }

    @Test
    void aHandlebarsTemplateGetsTheTagMetadata() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // The Handlebars payload runs over VALUES and writes TAGNAME, VALUE, ADDRESS and
            // DESCRIPTION for each item. TAGSADDED is sent before the update so that the address
            // and description are known when it is published.
            peer.send(mqtt("ADD", broker, "template_engine: HANDLEBARS_ENGINE payload: \"|#each VALUES||TAGNAME|=|VALUE|@|ADDRESS|(|DESCRIPTION|);|/each|\""));
            peer.send("type: TAGSADDED stream_id: 1 tags_added { tags { name: \"A\" description: \"tank\" address: \"40001\" } }");
            peer.send(update("A", "7", 1000));
            assertEquals("publish iot/data A=7@40001(tank);", broker.await("publish iot/data"));
        }
    }

    @Test
    void wideFormatKeepsTheLatestValueOfEachTagAndTagsRemovedDropsThem() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // A rate of 1000 ms lets all three updates arrive before one publish. In wide format
            // A's value 3 replaces its 1, so the list holds A=3 and B=2 in that order.
            peer.send(mqtt("ADD", broker, "update_rate_ms: 1000 wide_format: true payload: \"|values| itemName=id;itemValue=v\""));
            peer.send(update("A", "1", 1000));
            peer.send(update("B", "2", 1000));
            peer.send(update("A", "3", 2000));
            assertEquals("publish iot/data [{\"id\":\"A\",\"v\":3},{\"id\":\"B\",\"v\":2}]", broker.await("publish iot/data"));
            peer.send("type: TAGSREMOVED stream_id: 1 tags_removed { tags: \"A\" }");
            String published = broker.await("publish iot/data");
            // Publishes sent before TAGSREMOVED took effect still list A and are skipped.
            while (published.contains("\"A\"")) {
                published = broker.await("publish iot/data");
            }
            assertEquals("publish iot/data [{\"id\":\"B\",\"v\":2}]", published);
        }
    }

    @Test
    void lifeCycleMessagesAreRetainedAndTheLastWillIsRegistered() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // QoS 1 with a life-cycle topic and a last will; the connect line must end with that
            // will topic and message.
            peer.send(mqtt("ADD", broker, "QOS: 1 life_cycle_topic: \"iot/life\" last_will_message: \"gone\""));
            peer.send(update("A", "1", 1000));
            assertTrue(broker.await("connect gw").endsWith("will=iot/life:gone"));
            broker.await("publish iot/data");
            // After the first data publish, the retained message on the life-cycle topic must be
            // the online text; after REMOVE and the disconnect, it must be the shutdown text.
            assertEquals("Server is online.", broker.retained("iot/life"));

            peer.send(mqtt("REMOVE", broker, "QOS: 1 life_cycle_topic: \"iot/life\""));
            broker.await("disconnect gw");
            assertEquals("Server is shutting down.", broker.retained("iot/life"));
        }
    }

    @Test
    void writesFromTheWriteTopicReachTheDataServerAndMalformedOnesAreLogged() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // The update goes first so the DataServer already holds tag A when the write arrives.
            peer.send(update("A", "1", 1000));
            peer.send(mqtt("ADD", broker, "allow_writes: true write_topic: \"iot/write\""));
            // Waiting for the subscribe makes sure the agent listens before the test publishes. A
            // non-retained message sent before any subscription would not be delivered.
            broker.await("subscribe iot/write");

            broker.publish("iot/write", "[{\"id\":\"A\",\"v\":\"5\"}]");
            assertTrue(peer.await("type: WRITE").contains("id: \"A\" value: \"5\""));
            // The value is polled for up to 5 s, checking every 100 ms until valueOf gives 5.
            for (int i = 0; i < 50 && !"5".equals(peer.server.valueOf("A")); i++) {
                Thread.sleep(100);
            }
            assertEquals("5", peer.server.valueOf("A"));

            // Cut-off JSON must produce an EVENTLOG line about the failure and leave A at 5.
            broker.publish("iot/write", "[{\"id\":");
            peer.await("type: EVENTLOG", "failed to process write request on topic");
            assertEquals("5", peer.server.valueOf("A"));
        }
    }

    @Test
    void aRefusedWriteSubscriptionIsTriedAgain() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // While subscriptions are refused, the agent's subscribe fails and is logged. Once
            // they are allowed again, the agent must retry on its own and report a connection
            // before a write can get through.
            broker.refuseSubscriptions = true;
            peer.send(mqtt("ADD", broker, "allow_writes: true write_topic: \"iot/write\""));
            peer.await("type: EVENTLOG", "failed to publish birthcertificate or subscribe");
            broker.refuseSubscriptions = false;
            peer.await("type: EVENTLOG", "is connected to broker");
            broker.publish("iot/write", "[{\"id\":\"A\",\"v\":\"5\"}]");
            assertTrue(peer.await("type: WRITE").contains("id: \"A\" value: \"5\""));
        }
    }

    @Test
    void userAndPasswordReachTheBroker() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            peer.send(mqtt("ADD", broker, "user: \"ann\" password: \"s3cret\""));
            peer.send(update("A", "1", 1000));
            // The connect line carries the user and password as the broker received them.
            assertTrue(broker.await("connect gw").contains("user=ann password=s3cret"));
        }
    }

    @Test
    void editReconnectsWithTheNewSettingsAndRemoveDisconnects() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            peer.send(mqtt("ADD", broker, ""));
            peer.send(update("A", "1", 1000));
            broker.await("publish iot/data");

            // EDIT changes only the topic. The old client disconnects, and the next update is
            // published on iot/other.
            peer.send(mqtt("EDIT", broker, "topic: \"iot/other\""));
            broker.await("disconnect gw");
            peer.send(update("A", "2", 2000));
            assertTrue(broker.await("publish iot/other").contains("\"v\":2"));

            peer.send(mqtt("REMOVE", broker, "topic: \"iot/other\""));
            broker.await("disconnect gw");
        }
    }

    @Test
    void aFullBufferDropsNewEventsCountsAndLogsThem() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // The broker is closed before the agent is added, so nothing can be published. With
            // buffer_size 2 and three updates, one event is dropped, logged as a warning, and
            // counted in STATUS next to 0 publishes sent.
            broker.close();
            peer.send(mqtt("ADD", broker, "buffer_size: 2"));
            peer.send("type: UPDATE stream_id: 1 updates { update { id: \"A\" value: \"1\" quality: true timestamp: 1000 }"
                + " update { id: \"B\" value: \"2\" quality: true timestamp: 1000 } update { id: \"C\" value: \"3\" quality: true timestamp: 1000 } }");
            assertTrue(peer.await("type: EVENTLOG", "buffer is full").contains("WARN_LEVEL"));
            peer.await("type: STATUS", "key: \"_PublishesSent\" value: \"0\" } fields { key: \"_DroppedEvents\" value: \"1\"");
        }
    }

    @Test
    void aTemplateThatFailsToParseIsLoggedAndNothingIsPublished() throws Exception {
        try (MqttBroker broker = new MqttBroker(); StubPeer peer = new StubPeer()) {
            // A payload of one bare word must fail to parse. The next update is then logged as a
            // failed publish.
            peer.send(mqtt("ADD", broker, "payload: \"nospace\""));
            peer.await("type: EVENTLOG", "failed to parse payload template");
            peer.send(update("A", "1", 1000));
            peer.await("type: EVENTLOG", "failed to publish");
            // Broker events keep being read until 500 ms pass without one, and none of them may be
            // a publish.
            for (String event; (event = broker.next(500)) != null; ) {
                assertTrue(!event.startsWith("publish"), event);
            }
        }
    }
}
