/*
 * Buffers data changes and publishes them to an MQTT broker through a Paho client. onData attaches
 * registered item metadata and adds the records to a Cache. A periodic publish thread peeks that
 * buffer, formats the records with the template engine and publishes them, and pops them only
 * after every publish succeeded. The connection is made separately by attemptConnect: it connects,
 * publishes a retained birth message, and subscribes to the write topic. start builds the state
 * and client, update tears down, applies the new configuration and rebuilds, and stop tears down.
 * dataLock guards the configuration, buffer and counters shared by the data callbacks, the publish
 * thread and status.
 */
package com.telvatec.agents.mqtt.connection;

import com.telvatec.agents.mqtt.Configuration;
import com.telvatec.agents.mqtt.LifeCycleMessages;
import com.telvatec.agents.mqtt.MqttUtil;
import com.telvatec.agents.mqtt.format.MqttMessageFormatter;
import com.telvatec.agents.mqtt.format.MqttPublish;
import com.telvatec.agents.mqtt.format.SingleTopicFormat;
import com.telvatec.common.IDataSink;
import com.telvatec.common.Item;
import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.datastorage.Cache;
import com.telvatec.common.logging.Markers;
import com.telvatec.common.logging.Messenger;
import com.telvatec.common.payload.ITemplateEngine;
import com.telvatec.common.payload.InvalidTemplate;
import com.telvatec.common.payload.InvalidTemplateException;
import com.telvatec.common.payload.TemplateEngineConfig;
import com.telvatec.common.payload.TemplateEngineFactory;
import com.telvatec.common.security.SSLContextFactory;
import com.telvatec.common.threading.KEPThread;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClient implements IDataSink, IAttemptConnect {
    private static final Logger LOG = LoggerFactory.getLogger(MqttClient.class);
    /**
     * Passed to the Messenger that gates the buffer-full warning in onData.
     */
    private static final int bufferOverrunMessageTimeoutMS = 1000;
    /**
     * Upper bound teardown waits for the shutdown-message thread before stopping it.
     */
    private static final long gracefulShutdownTimeout = 10000;
    private static final TimeUnit gracefulShutdownTimeUnit = TimeUnit.MILLISECONDS;
    /**
     * Holds the configuration, template engine, buffer and item map. It is created in start and
     * changed in place by update under dataLock.
     */
    private _Data dataBinder;
    private final Object dataLock = new Object();

    private MemoryPersistence persistence;
    private org.eclipse.paho.client.mqttv3.MqttClient client;
    private KEPThread publishThread = new KEPThread();
    private static final String threadName = "MQTT Runner";
    private Messenger messenger;
    private IMqttCallback callback;
    /**
     * Publishes and drops counted since the last status call, which reports them and resets both
     * to zero.
     */
    private long publishesSentDelta = 0;
    private long droppedDataDelta = 0;
    private LifeCycleMessages lifeCycleMessages;
    /**
     * Lets only the first failure in a run of connect or post-connect failures be logged. A
     * success or an update re-arms it.
     */
    private boolean bLogConnectionError = true;
    private boolean bPostConnectDone = false; // birth message and write subscription done on the current connection

    public void setMqttCallback(IMqttCallback callback) {
        this.callback = callback;
    }

    /**
     * Groups the state that a configuration change replaces, so update can swap it in one step
     * under dataLock.
     */
    private class _Data {
        private Configuration configuration;
        private ITemplateEngine templateEngine;
        private Cache buffer;
        private Map<String, Item> itemMap;

        /**
         * update runs before itemMap is assigned, so update must not touch itemMap.
         */
        _Data(Configuration configuration) {
            update(configuration);
            itemMap = new HashMap<>();
        }

        void update(Configuration configuration) {
            // The first call creates the buffer. Later calls hand the existing buffer to
            // Cache.update together with the new wide-format flag, buffer size and chunk size.
            if (buffer == null) {
                buffer = Cache.create(configuration.getWideFormat(), configuration.getBufferSize(), configuration.getChunkSize());
            } else {
                buffer = Cache.update(buffer, configuration.getWideFormat(), configuration.getBufferSize(), configuration.getChunkSize());
            }

            this.configuration = configuration;
            // A template that fails to parse is replaced by an InvalidTemplate, so the rest of the
            // configuration is still applied and the failure is reported in the event log.
            try {
                TemplateEngineConfig tec = this.configuration.getTemplateEngineConfig();
                this.templateEngine = TemplateEngineFactory.create(tec.getEngineType(), tec.getTemplate());
            } catch (ParseException e) {
                LOG.error(Markers.EventLog(), "MQTT agent '{}' failed to parse payload template.", this.configuration.getAgentName());
                this.templateEngine = new InvalidTemplate();
            }
            LOG.debug("MQTT agent applied a new configuration:");
            LOG.debug("Update Rate MS = {}", this.configuration.getUpdateRateMS());
            LOG.debug("Buffer Size = {}", this.configuration.getBufferSize());
            LOG.debug("Chunk Size = {}", this.configuration.getChunkSize());
            LOG.debug("Wide Format = {}", this.configuration.getWideFormat());
            LOG.debug("Timeout Secs = {}", this.configuration.getTimeoutSecs());
            LOG.debug("Broker = {}", this.configuration.getBroker());
            LOG.debug("QoS = {}", this.configuration.getQualityOfService());
            LOG.debug("User = {}", this.configuration.getUser());
            LOG.debug("Password = {}", "****************"); // Never log the password in clear text.
            LOG.debug("MQTT Client ID = {}", this.configuration.getClientId());
            LOG.debug("MQTT Topic = {}", this.configuration.getTopic());
            LOG.debug("Payload = {}", this.templateEngine);
            LOG.debug("Life Cycle topic = {}", this.configuration.getLifeCycleTopic().isEmpty() ? "disabled" : this.configuration.getLifeCycleTopic());
            LOG.debug("Last Will Message = {}", this.configuration.getLastWillMessage().isEmpty() ? "disabled" : this.configuration.getLastWillMessage());
            LOG.debug("Use  Client Certificate = {}", this.configuration.getUseClientCertificate() ? "Enabled" : "Disabled");
            LOG.debug("TLS Version = {}", this.configuration.getTLSVersion().toString());
            LOG.debug("Client certificate = {}", this.configuration.getCert().length > 0 ? "Present" : "Missing");
            LOG.debug("Private key = {}", this.configuration.getPk().getPlainText().length > 0 ? "Present" : "Missing");
        }
    }


    public String getAgentName() {
        return dataBinder.configuration.getAgentName();
    }

    /**
     * Takes a copy of the configuration under the lock, so connecting works on a stable snapshot.
     * If the client is already connected but the post-connect steps failed before, only those
     * steps are retried. Returns true only when both the connection and the post-connect steps are
     * done.
     */
    @Override
    public boolean attemptConnect() {
        // No client was created, such as for an invalid broker address.
        if (client == null) {
            return false;
        }
        // Return immediately if we are already connected and the birth message and write subscription went out.
        if (client.isConnected() && bPostConnectDone) {
            return true;
        }
        Configuration c;
        synchronized (dataLock) {
            c = Configuration.newInstance(dataBinder.configuration);
        }
        return (client.isConnected() || _doConnect(c)) && _doPostConnect(c);
    }

    /**
     * Returns true on a successful connect. A failure is logged only while bLogConnectionError is
     * set, so repeated retries log once.
     */
    private boolean _doConnect(Configuration c) {
        try {
            client.connect(_getConnectOptions(c));
            bLogConnectionError = true;
            return true;
        } catch (MqttSecurityException e) {
            if (bLogConnectionError) {
                bLogConnectionError = false;
                LOG.error(Markers.EventLog(), "MQTT agent '{}' failed to connect - reason: '{}'.", c.getAgentName(), MqttUtil.FormatPahoException(e));
            }
        } catch (MqttException e) {
            // An interruption wrapped as the cause is re-asserted on the thread instead of being
            // logged.
            if (e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else  if (bLogConnectionError) {
                bLogConnectionError = false;
                LOG.error(Markers.EventLog(), "MQTT agent '{}' failed to connect - reason: '{}'.", c.getAgentName(), MqttUtil.FormatPahoException(e));
            }
        }
        return false;
    }

    private boolean _doPostConnect(Configuration c) {
        String lifeCycleTopic = c.getLifeCycleTopic();
        try {
            /*
                If a life cycle topic is configured, publish the birth message on it with the
                retain flag set, so a subscriber receives it on first acquisition of the topic.
                The matching last will message is registered in the connect options.
             */
            if (!lifeCycleTopic.isEmpty()) {
                // Published with retain set and the configured QoS. This is the same topic on
                // which the will and the shutdown message are later retained.
                client.publish(lifeCycleTopic, lifeCycleMessages.getBirthMessage().getBytes(), c.getQualityOfService(), true);
                LOG.info("MQTT agent '{}' published birth certificate {} on topic {}.", c.getAgentName(),
                        lifeCycleMessages.getBirthMessage(), lifeCycleTopic);
            }

            /*
                if we are accepting writes, add a subscriber.
             */
            if (dataBinder.configuration.getAcceptWrites()) {
                // The write topic is subscribed at QoS 0, whatever QoS is configured.
                client.subscribe(c.getWriteTopic(), 0);
                LOG.info("MQTT agent '{}' listening for writes on topic {}.", c.getAgentName(), c.getWriteTopic());
            }

            LOG.info(Markers.EventLog(), "MQTT agent '{}' is connected to broker '{}'", c.getAgentName(), c.getBroker());
            // With this set, later attemptConnect calls return at once while the connection stays
            // up.
            bPostConnectDone = true;
            bLogConnectionError = true;
            return true;

        } catch (MqttException e) {
            // Cleared so the next attemptConnect repeats the birth publish and the subscription.
            bPostConnectDone = false;
            if (bLogConnectionError) {
                bLogConnectionError = false;
                LOG.error(Markers.EventLog(), "MQTT agent '{}' connected, but failed to publish birthcertificate or subscribe to incoming writes: {}"
                        , c.getAgentName(), e.getMessage());
            }
            return false;
        }
    }

    private MqttConnectOptions _getConnectOptions(Configuration c) {
        MqttConnectOptions connOpts = new MqttConnectOptions();

        // If the user specifies a life cycle topic, then set the last will and testament.
        if (!c.getLifeCycleTopic().isEmpty()) {
            // The will is retained with the same QoS as the birth message, so a broker-side
            // disconnect replaces the retained birth message with the last will message.
            connOpts.setWill(c.getLifeCycleTopic() , c.getLastWillMessage().getBytes(),c.getQualityOfService(),true);
        }

        connOpts.setCleanSession(true);

        boolean bSsl = false;
        try {
            String[] serverUrlArray = {MqttUtil.pahoSanitizeBrokerURL(c.getBroker())};
            connOpts.setServerURIs(serverUrlArray);
            bSsl = new URI(serverUrlArray[0]).getScheme().equals("ssl");
        } catch (URISyntaxException e) {
            LOG.error("Invalid MQTT Broker URI: {}", c.getBroker(), e);
        }


        if (bSsl) {
            try {
                // The SSL context combines the client certificate, the private key, the
                // use-certificate flag, the Windows trust store and the chosen TLS version. If
                // building it fails, the options are left without a custom socket factory.
                SSLContext context = SSLContextFactory.newBuilder()
                    .certificate(c.getCert())
                    .privateKey(c.getPk())
                    .useCertificate(c.getUseClientCertificate())
                    .useWindowsTrustStore(true)
                    .tlsVersion(c.getTLSVersion())
                    .build().getSSLContext();
                connOpts.setSocketFactory(context.getSocketFactory());
            }
            catch (SSLContextFactory.SSLContextFactoryException e) {
                LOG.warn("Didn't set the Paho socket factory because somethig went wrong creating it", e);
            }
        }
        String user = c.getUser();
        // A null, empty or whitespace-only user name is not sent. The password below is always
        // set, even when it is empty.
        if (user != null && !user.trim().isEmpty()) {
            connOpts.setUserName(c.getUser());
        }
        connOpts.setPassword(c.getPassword().toCharArray());
        connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // The configured timeout is applied in seconds.
        connOpts.setConnectionTimeout(c.getTimeoutSecs());
        return connOpts;
    }

    /**
     * Formats the records with the template engine and publishes them.
     * MQTT exceptions and template engine exceptions are passed up the stack.
     * @param records - contains the data that will be applied to the template engine
     */
    private void _publish(List<ItemRecord> records) throws MqttException, InvalidTemplateException {
        List<MqttPublish> events;
        int qos;
        String agentName;
        // The formatter is built under the lock, so it uses the template engine and topic that are
        // current at this moment. The network publishes below run outside the lock.
        synchronized (dataLock) {
            Configuration c = (dataBinder.configuration);
            MqttMessageFormatter messageFormatter =
                    new SingleTopicFormat(dataBinder.templateEngine, c.getTopic());
            events = messageFormatter.formatItemRecords(records);
            qos = c.getQualityOfService();
            agentName = c.getAgentName();
        }
        for (MqttPublish event : events) {
            String cleanTopic = MqttUtil.cleanTopic(event.getTopic());
            // Messages are published with retain off. If one publish throws, the loop stops:
            // earlier events have already gone out, and because nothing is popped, the whole batch
            // is peeked again on the next run.
            client.publish(cleanTopic, event.getMessage(), qos, false);
        }
        // The count is of records, not of MQTT messages.
        LOG.info("MQTT agent '{}' published {} records", agentName, records.size());
    }

    /**
     * wideFormat is fixed when the runner is built; update builds a new runner with the new value.
     */
    private class _Runner implements Runnable {
        private boolean bLogError = true;
        private final boolean wideFormat;

        _Runner(boolean wideFormat) {
            this.wideFormat = wideFormat;
        }
        /**
         * Peeks the buffer and processes the records found there. While processing succeeds
         * and the format is not wide, it peeks again, until the buffer is empty or a
         * publish fails.
         */
        @Override
        public void run() {
            List<ItemRecord> records = _peek();
            while (!records.isEmpty() && (_process(records) && !wideFormat)) records = _peek();
        }

        private boolean _process(List<ItemRecord> records) {
            // Without a client, or when beginPublish returns false, nothing is published and the
            // records stay buffered for the next tick.
            if (client == null || !callback.beginPublish()) return false;
            try {
                _publish(records);
                // Records are popped only after a successful publish, so a failed batch stays at
                // the head of the buffer. Each successful batch counts as one publish, whatever
                // its size.
                _pop(records.size());
                bLogError = true;
                return true;
            } catch (InvalidTemplateException e) {
                // bLogError limits logging to the first failure of a run of failures; a success
                // re-arms it.
                if (bLogError) {
                    bLogError = false;
                    LOG.error(Markers.EventLog(), "MQTT agent '{}' failed to publish - reason: '{}'.",
                            dataBinder.configuration.getAgentName(), e.getLocalizedMessage());
                }
            } catch (MqttException e) {
                if (e.getCause() instanceof InterruptedException) {
                    // An interruption wrapped as the cause is re-asserted on the thread instead of
                    // being logged.
                    Thread.currentThread().interrupt();
                } else  if (bLogError) {
                    bLogError = false;
                    LOG.error(Markers.EventLog(), "MQTT agent '{}' failed to publish - reason: '{}'.",
                            dataBinder.configuration.getAgentName(), MqttUtil.FormatPahoException(e));
                }
            }

            return false;
        }
    }

    public void onData(Map<Item, Collection<Record>> newData) {
        List<ItemRecord> itemRecordList = new ArrayList<>();

        for (Map.Entry<Item, Collection<Record>> entry : newData.entrySet()) {
            for (Record record : entry.getValue()) {
                // When the name matches an item registered through onItemsAdded, that registered
                // Item is used. Otherwise the incoming key is used as it is.
                Item temp = dataBinder.itemMap.get(entry.getKey().getName());
                if (temp != null) {
                    itemRecordList.add(new ItemRecord(temp, record));
                } else {
                    LOG.debug("Failed Applying Tag Metadata...");
                    itemRecordList.add(new ItemRecord(entry.getKey(), record));
                }
            }
        }

        synchronized (dataLock) {
            LOG.debug("MQTT agent '{}' processing {} records", dataBinder.configuration.getAgentName(), itemRecordList.size());
            // A rejected add counts as one drop per onData call, however many records it held. The
            // warning is logged only when the messenger returns non-empty text.
            if (!dataBinder.buffer.add(itemRecordList)) {
                ++droppedDataDelta;
                messenger.offer(
                    String.format("The MQTT agent '%s' published events buffer is full. Dropping new data change events",
                            dataBinder.configuration.getAgentName())
                );
                String warning = messenger.fetch();
                if (!warning.isEmpty())
                    LOG.warn(Markers.EventLog(), warning);
            }
        }
    }

    public void onItemsRemoved(List<Item> items) {
        synchronized (dataLock) {
            // Buffered entries and item-map entries are dropped only in wide format. In narrow
            // format, removed items stay in the item map.
            if (dataBinder.configuration.getWideFormat()) {
                dataBinder.buffer.drop(items);
                for (Item i : items) {
                    dataBinder.itemMap.remove(i.getName());
                }
            }
        }
    }

    public void onItemsAdded(List<Item> items) {
        synchronized (dataLock) {
            LOG.debug("MQTT agent '{}' processing {} items", dataBinder.configuration.getAgentName(), items.size());
            for (Item i : items) {
                // An item with a name already present replaces the earlier entry.
                dataBinder.itemMap.put(i.getName(), i);
            }
        }
    }

    public void start(Configuration config) {
        lifeCycleMessages = new LifeCycleMessages(Locale.US);
        messenger = new Messenger(bufferOverrunMessageTimeoutMS);
        // dataBinder must exist before _setupConnection, because client creation and the runner
        // both read its configuration.
        dataBinder = new _Data(config);
        _setupConnection();
    }

    public  void stop() {
        _teardownConnection();
        // Cleared only after teardown, which still reads the configuration for the shutdown
        // message and for logging.
        dataBinder.configuration = null;
    }

    public void update(Configuration configuration) {
        LOG.debug("MQTT agent stream '{}' name '{}' processing update.",
                dataBinder.configuration.getStream(), dataBinder.configuration.getAgentName());
        // Teardown runs with the old configuration, so the publish thread stops and the shutdown
        // message goes out on the old life cycle topic. Re-arming the log flag lets the first
        // failure with the new configuration be reported.
        _teardownConnection();
        bLogConnectionError = true;
        synchronized (dataLock) {
            LOG.debug("Updating configuration");
            dataBinder.update(configuration);
        }
        _setupConnection();
    }

    private void _setupConnection() {
        // Only the client and the publish thread are set up here. The publish thread runs every
        // updateRateMS; the broker connection itself is made by attemptConnect.
        _createClient();
        publishThread.start(new _Runner(dataBinder.configuration.getWideFormat()),
                dataBinder.configuration.getUpdateRateMS(), threadName);
    }

    /**
     * Returns false on any exception, which makes _teardownConnection fall back to a forcible
     * disconnect.
     */
    private boolean _disconnectConnection() {
        try {
            if (client != null) {
                if (client.isConnected()) {
                    LOG.debug("Disconnecting client (waiting for outstanding operations to complete)");
                    client.disconnect();
                }
                client.close();
                if (persistence != null) {
                    persistence.close();
                }
            }

        } catch (MqttException e) {
            LOG.warn("MQTT client disconnection failed for agent {}. Reason: {}", dataBinder.configuration.getAgentName(), e);
            return false;
        } catch (NullPointerException e) {
            LOG.warn("MQTT client disconnection failed for agent {}. NullPtr Exception", dataBinder.configuration.getAgentName(), e);
            return false;
        }
        return true;
    }

    private void _teardownConnection() {
        // attempt a 'normal' disconnect
        LOG.debug("Stopping publish thread.");
        // The publish thread stops first, so no batch publish overlaps the shutdown message or the
        // disconnect.
        publishThread.stop();
        if (_requiresShutdownNotification()) {
            _publishShutdownAndWait();
        }
        if (! _disconnectConnection()) {
            //if that fails, attempt more forceful disconnect
            try {
                if (client != null) {
                    LOG.debug("Attempting to disconnect forcibly");
                    // Paho's forcible disconnect, with 500 ms each for quiescing and for the
                    // disconnect.
                    client.disconnectForcibly(500, 500);
                }
                client.close();
                if (persistence != null) {
                    persistence.close();
                }
            } catch (MqttException e) {
                LOG.warn("MQTT client disconnectForcibly failed for agent {}. Reason: {}", dataBinder.configuration.getAgentName(), e);
            } catch (NullPointerException e) {
                LOG.warn("MQTT client disconnectForcibly failed for agent {}. NullPtr Exception", dataBinder.configuration.getAgentName(), e);
            }
        }
    }

    public void status(StatusFieldCollection fields) {
        // Reading and resetting happen under the lock, so increments made in _pop and onData
        // between the two steps are not lost.
        synchronized (dataLock) {
            fields.addField("_PublishesSent", Long.toString(publishesSentDelta));
            publishesSentDelta = 0;
            fields.addField("_DroppedEvents", Long.toString(droppedDataDelta));
            droppedDataDelta = 0;
        }
    }

    void _createClient() {
        try {
            LOG.debug("Creating new MQTT client with broker {} and id {}", dataBinder.configuration.getBroker(),dataBinder.configuration.getClientId());
            persistence = new MemoryPersistence();
            client = new org.eclipse.paho.client.mqttv3.MqttClient(
                    MqttUtil.pahoSanitizeBrokerURL(dataBinder.configuration.getBroker()),
                    dataBinder.configuration.getClientId(), persistence);
            // The callback is attached only if it was set before the client was created.
            if (callback != null) {
                client.setCallback(callback);
            }
        }catch(MqttException ex) {
            // Any failure is logged and leaves client without a new assignment from this call.
            // attemptConnect and _process treat a null client as unable to connect or publish.
            LOG.warn(Markers.EventLog(), "MQTT agent '{}' failed to start - reason '{}'", dataBinder.configuration.getAgentName(), ex.getMessage());
        }catch(IllegalArgumentException ex) {
            LOG.warn(Markers.EventLog(), "MQTT agent '{}' failed to start - Invalid URI '{}'",
                    dataBinder.configuration.getAgentName(),ex.getMessage());
        }catch( NullPointerException ex) {
            LOG.warn(Markers.EventLog(), "MQTT agent '{}'.failed to start", dataBinder.configuration.getAgentName(), ex);
        }
    }

    List<ItemRecord> _peek() {
        synchronized (dataLock) {
            return dataBinder.buffer.peek();
        }
    }

    void _pop(int count) {
        synchronized (dataLock) {
            dataBinder.buffer.pop(count);
            // Counts one publish per popped batch.
            ++publishesSentDelta;
        }
    }

    private boolean _requiresShutdownNotification() {
        // A shutdown message is needed only while connected and when a life cycle topic is
        // configured.
        return (client!=null && client.isConnected()) && ! dataBinder.configuration.getLifeCycleTopic().isEmpty();
    }
    private void _publishShutdownAndWait() {
        KEPThread thread = new KEPThread();
        // The publish runs on its own thread so that teardown waits at most
        // gracefulShutdownTimeout. The message is retained, so it replaces the birth message on
        // the life cycle topic.
        thread.start(new Runnable() {
            @Override
            public void run() {

                try {
                    client.publish(dataBinder.configuration.getLifeCycleTopic(),
                        lifeCycleMessages.getShutdownMessage().getBytes(),
                        dataBinder.configuration.getQualityOfService(),true);
                    LOG.info("MQTT agent '{}' published shutdown message {} on topic {}.",
                            dataBinder.configuration.getAgentName(),
                            lifeCycleMessages.getShutdownMessage(),
                            dataBinder.configuration.getLifeCycleTopic());
                } catch (MqttException e) {
                    LOG.error(Markers.EventLog(),
                            "MQTT agent '{}' failed to publish shutdown message - reason: '{}'.",
                            dataBinder.configuration.getAgentName(), MqttUtil.FormatPahoException(e));
                }
            }
        }, "PublishShutdown");
        // Waits up to 10000 ms, then stops the thread whether or not the publish finished.
        thread.join(gracefulShutdownTimeout, gracefulShutdownTimeUnit);
        thread.stop();
    }

}
