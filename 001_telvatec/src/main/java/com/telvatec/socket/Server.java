/*
 * Connects callers to socket clients in both directions: write, read, browse, status and event-log
 * requests are encoded as frames by FrameBuilder and queued on a WriteServer, while binary frames
 * from clients go to a FrameParser that routes each Message type to a dispatcher built in the
 * constructor. Write, read and browse first register their items with a completion dispatcher,
 * which hands out the transaction ids that go into the frame; the parser later delivers
 * completions to that same dispatcher. A client count kept by onConnect and onDisconnect gates
 * every request. start must run before any request is sent, because the request methods
 * dereference the server field once a client is counted.
 */
package com.telvatec.socket;

import com.telvatec.BrowseCompletionDispatcher;
import com.telvatec.ConfigurationDecoder;
import com.telvatec.IBroker;
import com.telvatec.IMessageHandler;
import com.telvatec.Message;
import com.telvatec.ReadCompletionDispatcher;
import com.telvatec.TagsAddedDispatcher;
import com.telvatec.TagsRemovedDispatcher;
import com.telvatec.UpdateDispatcher;
import com.telvatec.WriteCompletionDispatcher;
import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.TxId;
import com.telvatec.common.transaction.Browse;
import com.telvatec.common.transaction.BrowseResult;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.ITransactor;
import com.telvatec.common.transaction.IWriter;
import com.telvatec.common.transaction.Read;
import com.telvatec.common.transaction.ReadResult;
import com.telvatec.common.transaction.Write;
import com.telvatec.common.transaction.WriteResult;
import com.telvatec.eventlog.EventLogRecord;
import com.telvatec.eventlog.ILogSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server implements IWriter, IMessageCompletionHandler, ILogSink<EventLogRecord> {
    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    /**
     * These three dispatchers are shared. The request methods add pending ids to them, and
     * frameParser delivers the matching completion messages to them, because the same instances
     * are put into its map.
     */
    private BrowseCompletionDispatcher browseCompleteDispatcher;
    private ReadCompletionDispatcher readCompleteDispatcher;
    private WriteCompletionDispatcher writeCompleteDispatcher;
    /**
     * Guarded by clientCountLock rather than the Server monitor. This lets the unsynchronized
     * onDisconnect update it while a synchronized request method is running.
     */
    private Integer clientCount;
    private final Object clientCountLock = new Object();
    private ByteArrayOutputStream writeBuffer;
    private ByteArrayOutputStream eventLogBuffer;
    /**
     * These settings are copied from the Builder and passed to a new SocketMessengerServer on
     * every start.
     */
    private Integer readBufferSize;
    private Integer txSize;
    private FrameParser frameParser;
    private Integer port;
    private Long signature;
    private Boolean localOnly;
    /**
     * Null until start and set back to null by stop. Request methods use it without a null check.
     */
    private WriteServer server;

    /**
     * Collects the settings for a Server. Only the buffer sizes have defaults.
     */
    static public class Builder
    {
        private IBroker broker;
        private ConfigurationDecoder decoder;
        private Integer readBufferSize;
        private Integer txSize;
        private Integer port;
        private Boolean localOnly;
        private Long signature;

        /**
         * port, localOnly and signature stay null unless they are set. start unboxes them into the
         * int, boolean and long parameters of SocketMessengerServer.Builder, so each of them must
         * be set before start or it throws NullPointerException.
         */
        private Builder(IBroker broker)
        {
            this.broker = broker;
            readBufferSize = ConnectionHandler.DEFAULT_READ_SIZE;
            txSize = ConnectionHandler.DEFAULT_WRITE_SIZE;
        }

        public Builder configurationDecoder(ConfigurationDecoder decoder)
        {
            this.decoder = decoder;
            return this;
        }

        public Builder readBufferSize(int readBufferSize)
        {
            this.readBufferSize = readBufferSize;
            return this;
        }

        /**
         * Takes the bytes per send and stores them as txSize, which is passed on to the
         * ConnectionHandler.
         */
        public Builder txSize(int writeBytesPerSend)
        {
            this.txSize = writeBytesPerSend;
            return this;
        }

        public Builder port(int port)
        {
            this.port = port;
            return this;
        }

        public Builder localOnly(boolean localOnly)
        {
            this.localOnly = localOnly;
            return this;
        }

        public Builder signature(long signature)
        {
            this.signature = signature;
            return this;
        }

        public Server build()
        {
            return new Server(this);
        }
    }

    private Server(final Builder builder)
    {
        writeCompleteDispatcher = new WriteCompletionDispatcher();
        readCompleteDispatcher = new ReadCompletionDispatcher();
        browseCompleteDispatcher = new BrowseCompletionDispatcher();

        // Keyed by the incoming message type. Update and tag-list messages go to dispatchers that
        // feed the broker. Completion messages go to the dispatcher fields, so they resolve the
        // ids those fields handed out.
        Map<Message, IMessageHandler> dispatchers = new HashMap<>();
        dispatchers.put(Message.UPDATE, new UpdateDispatcher(builder.broker));
        dispatchers.put(Message.WRITECOMPLETE, writeCompleteDispatcher);
        dispatchers.put(Message.READCOMPLETE, readCompleteDispatcher);
        dispatchers.put(Message.BROWSECOMPLETE, browseCompleteDispatcher);
        dispatchers.put(Message.TAGSREMOVED, new TagsRemovedDispatcher(builder.broker));
        dispatchers.put(Message.TAGSADDED, new TagsAddedDispatcher(builder.broker));
        frameParser = new FrameParser(dispatchers, builder.decoder);
        clientCount = 0;
        readBufferSize = builder.readBufferSize;
        txSize = builder.txSize;
        port = builder.port;
        localOnly = builder.localOnly;
        signature = builder.signature;
    }

    static public Builder newBuilder(final IBroker broker)
    {
        return new Builder(broker);
    }

    /**
     * Bounds the WriteServer queue. With 100 frames waiting, the next request's offer fails and
     * the request reports an error instead of blocking.
     */
    private static final int maxOutstandingWrites = 100;

    public void start() throws IOException
    {
        // Stopping first means a second call to start shuts down the running server and its
        // threads before a new server binds the port.
        stop();
        LOG.info("Building Socket Messenger Server");
        server = new WriteServer(new SocketMessengerServer.Builder(this).localOnly(localOnly)
                .port(port).readBufferSize(readBufferSize).txSize(txSize).signature(signature).build(),
                maxOutstandingWrites);
        LOG.info("Starting SocketMessengerServer");
        server.start();
        LOG.info("SocketMessengerServer start completed.");
    }

    public void stop()
    {
        if (server != null) {
            LOG.info("Stopping SocketMessengerServer server...");
            server.stop();
            server = null;
            LOG.info("SocketMessengerServer stopped.");
        }
    }

    /**
     * Event-log records are best effort. With no client connected, or when encoding or queueing
     * fails, the record is dropped and only logged; nothing is thrown to the logging caller.
     */
    @Override
    public synchronized void appendLog(EventLogRecord loggingEvent)
    {
        if (!_canTransact())
        {
            LOG.warn("The socket server received an event log message but there are no connected clients.");
            return;
        }

        try
        {
            // The frame builder takes a list, so the single record is wrapped in a one-element
            // list.
            List<EventLogRecord> eventLogRecords = new ArrayList<>();
            eventLogRecords.add(loggingEvent);

            if (!server.write(FrameBuilder.eventLogToSocketMessengerProtocol(eventLogRecords, signature))) {
                LOG.warn("The socket server received a appendLog request but was unable to complete it");
            }
        } catch (IOException ioe)
        {
            LOG.debug("The socket server received a event log request but was unable to encode it for transport");
        }
    }

    /**
     * Returns the id-to-item map once the frame is queued, not once it is sent. The WriteResult
     * arrives later through writeCompleteDispatcher when the client answers.
     */
    synchronized public Map<TxId<Long>, ITransactionalItem<WriteResult>> writeItem(final Write tx) throws IWriter.Exception
    {
        if (!_canTransact())
        {
            LOG.warn("The socket server received a write request but there are no connected data sources.");
            throw new IWriter.Exception("The socket server received a write request but there are no connected data sources.");
        }

        // The ids must exist before encoding because the frame carries them. Registering first
        // also means a fast completion from the client finds its pending entry.
        Map<TxId<Long>, ITransactionalItem<WriteResult>> ids = writeCompleteDispatcher.add(tx.getItems());
        try
        {
            if (!server.write(FrameBuilder.writeToSocketMessengerProtocol(tx.getCredentials(), ids, tx.getStreamId(), signature))) {
                LOG.debug("The socket server received a writeItem request but was unable to complete it");
                // If the queue is full, the pending ids are removed again, so no entry is left
                // waiting for a frame that was never sent.
                cancelWrite(ids);
                throw new IWriter.Exception("The socket server received a writeItem request but was unable to complete it");
            }
        } catch (IOException e) {
            LOG.debug("The socket server received a write request but was unable to encode it for transport");
            cancelWrite(ids);
            throw new IWriter.Exception("The socket server received a write request but was unable to encode it for transport");
        }
        return ids;
    }

    /**
     * Follows the same register, encode, queue and cancel-on-failure order as writeItem, using the
     * read dispatcher.
     */
    synchronized public Map<TxId<Long>, ITransactionalItem<ReadResult>> readItem(final Read rx) throws IWriter.Exception
    {
        if (!_canTransact())
        {
            LOG.warn("The socket server received a read request but there are no connected data sources.");
            throw new IWriter.Exception("The socket server received a read request but there are no connected data sources.");
        }

        Map<TxId<Long>, ITransactionalItem<ReadResult>> ids = readCompleteDispatcher.add(rx.getItems());
        try
        {
            if (!server.write(FrameBuilder.readToSocketMessengerProtocol(rx.getCredentials(), ids, rx.getStreamId(), signature))) {
                LOG.debug("The socket server received a readItem request but was unable to complete it");
                cancelRead(ids);
                throw new IWriter.Exception("The socket server received a readItem request but was unable to complete it");
            }
        } catch (IOException e) {
            LOG.debug("The socket server received a read request but was unable to encode it for transport");
            cancelRead(ids);
            throw new IWriter.Exception("The socket server received a read request but was unable to encode it for transport");
        }
        return ids;
    }

    /**
     * A browse registers the single browser transactor and gets one id back, rather than a map per
     * item. On failure that one id is removed.
     */
    synchronized public TxId<Long> browse(final ITransactor<BrowseResult> browser, final Browse b) throws IWriter.Exception
    {
        if (!_canTransact())
        {
            LOG.warn("The socket server received a browse request but there are no connected data sources.");
            throw new IWriter.Exception("The socket server received a browse request but there are no connected data sources.");
        }

        TxId<Long> id = browseCompleteDispatcher.add(browser);

        try
        {
            if (!server.write(FrameBuilder.browseToSocketMessengerProtocol(b.getCredentials(), id, browser, b.getStreamId(), signature))) {
                LOG.debug("The socket server received a browse request but was unable to complete it");
                cancelBrowse(id);
                throw new IWriter.Exception("The socket server received a browse request but was unable to complete it");
            }
        } catch (IOException e) {
            LOG.debug("The socket server received a browse request but was unable to encode it for transport");
            cancelBrowse(id);
            throw new IWriter.Exception("The socket server received a browse request but was unable to encode it for transport");
        }
        return id;
    }

    /**
     * Unlike the other requests, a status call with no client connected returns quietly rather
     * than throwing. Nothing is registered, so a failure has nothing to cancel.
     */
    @Override
    synchronized public void status(List<StatusFieldCollection> status) throws IWriter.Exception
    {
        if (!_canTransact())
        {
            LOG.debug("The socket server received a status request but there are no connected data sources.");
            return;
        }

        try
        {
            if (!server.write(FrameBuilder.statusToSocketMessengerProtocol(status, signature))) {
                LOG.debug("The socket server received a status request but was unable to complete it");
                throw new IWriter.Exception("The socket server received a status request but was unable to complete it");
            }
        } catch (IOException e) {
            LOG.debug("The socket server received a status request but was unable to encode it for transport");
            throw new IWriter.Exception("The socket server received a status request but was unable to encode it for transport");
        }

    }

    /**
     * Removes pending write ids from the completion dispatcher. writeItem calls it when a frame
     * cannot be encoded or queued.
     */
    public void cancelWrite(final Map<TxId<Long>, ITransactionalItem<WriteResult>> ids)
    {
        writeCompleteDispatcher.remove(ids);
    }

    public void cancelRead(final Map<TxId<Long>, ITransactionalItem<ReadResult>> ids)
    {
        readCompleteDispatcher.remove(ids);
    }

    public void cancelBrowse(final TxId<Long> id)
    {
        browseCompleteDispatcher.remove(id);
    }

    /**
     * Any exception from parsing or dispatching is caught and logged, so one malformed frame is
     * not propagated to the calling connection code.
     */
    @Override
    public void onMessage(byte[] bytes) {
        LOG.debug("onMessage (binary) message size is {} bytes",  bytes.length);
        try
        {
            LOG.debug("Binary frame received. Wire size is {} bytes", bytes.length);
            frameParser.fromClientGoogleProtocolBuffers(bytes);
        }
        catch(java.lang.Exception e)
        {
            LOG.warn("The Gateway was unable to process a message from the client. Reason: \"{}\"",  e.getMessage());
        }
    }

    /**
     * Locks clientCountLock inside the Server monitor, so the count stays consistent with
     * onDisconnect, which takes only clientCountLock.
     */
    @Override
    synchronized public void onConnect() {
        synchronized (clientCountLock) {
            ++clientCount;
        }
    }

    @Override
    public void onDisconnect() {
        synchronized (clientCountLock) {
            --clientCount;
            // This assert is checked only when the JVM runs with assertions enabled.
            assert(clientCount >= 0);
        }
    }


    /**
     * True while at least one client is counted as connected. Every request method checks it
     * before using the server.
     */
    private boolean _canTransact()
    {
        synchronized (clientCountLock)
        {
            return clientCount > 0;
        }
    }

}
