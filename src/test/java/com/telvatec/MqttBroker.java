package com.telvatec;

import static org.junit.jupiter.api.Assertions.fail;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** An embedded Moquette broker on a free port that notes each connect, subscribe, publish and disconnect. */
public class MqttBroker implements AutoCloseable {
    /**
     * The port comes from a probe socket that has already been closed, and is handed to Moquette
     * through the settings below.
     */
    public final int port = StubPeer.freePort();
    /** While set, the broker refuses every subscription. */
    public volatile boolean refuseSubscriptions;
    /**
     * Filled from the broker's threads and drained by the test thread; a blocking queue lets the
     * test wait for a line to arrive.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Server server = new Server();

    public MqttBroker() throws IOException {
        Properties settings = new Properties();
        settings.setProperty("host", "127.0.0.1");
        settings.setProperty("port", Integer.toString(port));
        // With persistence off, each broker starts with no sessions or retained messages from an
        // earlier test.
        settings.setProperty("persistence_enabled", "false");
        settings.setProperty("allow_anonymous", "true");
        server.startServer(new MemoryConfig(settings), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "recorder";
            }

            @Override
            public void onConnect(InterceptConnectMessage m) {
                // A line reads as connect, the client id, then user, password and will. A missing
                // password or will message prints as null, and the tests match on the end of the
                // line or on a substring.
                events.add("connect " + m.getClientID() + " user=" + m.getUsername()
                    + " password=" + (m.getPassword() == null ? null : new String(m.getPassword(), StandardCharsets.UTF_8))
                    + " will=" + m.getWillTopic() + ":" + (m.getWillMessage() == null ? null : new String(m.getWillMessage(), StandardCharsets.UTF_8)));
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage m) {
                events.add("disconnect " + m.getClientID());
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage m) {
                events.add("subscribe " + m.getTopicFilter());
            }

            @Override
            public void onPublish(InterceptPublishMessage m) {
                // The payload is decoded as UTF-8 and joined to the topic by one space, so tests
                // can compare the whole line as publish, topic, body.
                events.add("publish " + m.getTopicName() + " " + m.getPayload().toString(StandardCharsets.UTF_8));
            }

            // Errors in a client session are ignored and add no line.
            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), null, null, new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return true;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                // Read permission decides subscriptions, so while refuseSubscriptions is set,
                // every subscribe an agent sends is refused.
                return !refuseSubscriptions;
            }
        });
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    /** The next event that starts with the prefix; the events before it are skipped. */
    public String await(String prefix) throws InterruptedException {
        // One 20 s deadline covers the whole search. Each poll waits only for the time left; once
        // that is used up, poll gives null and the test fails.
        long end = System.currentTimeMillis() + 20000;
        for (String event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        // fail always throws; its generic return type lets it stand as the method's result.
        return fail("the broker saw no " + prefix);
    }

    /** The next event within the given time, or null. */
    public String next(long millis) throws InterruptedException {
        return events.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void publish(String topic, String message) throws MqttException {
        // The client id tester keeps this connection apart from the agent's gw client. The message
        // is sent with QoS 1 and is not retained.
        MqttClient client = new MqttClient(url(), "tester", new MemoryPersistence());
        client.connect();
        client.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** The message the broker retains on a topic, or null. */
    public String retained(String topic) throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        MqttClient client = new MqttClient(url(), "reader", new MemoryPersistence());
        client.connect();
        client.subscribe(topic, (t, m) -> messages.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
        // A retained message is delivered when the subscription is made. Waiting 5 s gives null
        // when nothing is retained on the topic.
        String message = messages.poll(5, TimeUnit.SECONDS);
        client.disconnect();
        client.close();
        return message;
    }

    @Override
    public void close() {
        // Called at the end of each test's try block, after the resources declared later in that
        // block have closed.
        server.stopServer();
    }
}
