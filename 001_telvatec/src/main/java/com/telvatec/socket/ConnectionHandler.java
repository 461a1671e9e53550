/*
 * Runs one non-blocking server socket on a Selector. bind opens the listening channel and
 * registers it, and each listen call runs one select round. In that round it accepts clients,
 * feeds received bytes into each client's ReadBuffer and drains its WriteBuffer. write broadcasts
 * a message by queuing it for every connected client and adding write interest, and stopListening
 * closes the selector, the server channel and all client channels. Two monitors are used: lock
 * guards binding and the closing flag, while the instance monitor guards channelClientMap and the
 * write path.
 */
package com.telvatec.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionHandler.class);

    public static final int DEFAULT_READ_SIZE = 1024;
    public static final int DEFAULT_WRITE_SIZE = 1024;

    /**
     * Guards bind, stopListening and the isClosing check in _accept. It is separate from the
     * instance monitor that the synchronized methods use.
     */
    private final Object lock;

    Boolean socketIsBound;
    Boolean isClosing;
    ServerSocketChannel serverChannel;
    Selector selector;
    IMessageCompletionHandler messageHandler;

    /**
     * Holds one ClientConnection per accepted channel. Entries are added in _connectClient and
     * removed in _disconnectClient, both under the instance monitor.
     */
    Map<SocketChannel, ClientConnection> channelClientMap;
    /**
     * A single scratch buffer shared by all clients. Each read overwrites it, so the bytes are
     * handed on in _updateClient before the next read.
     */
    ByteBuffer readBuffer;
    Queue<Byte> writeQueue = new ConcurrentLinkedQueue<>();

    /**
     * The upper bound on the bytes handed to one channel.write call in _write.
     */
    Integer txSize;
    long packetSignature;

    public static class Builder {

        private IMessageCompletionHandler messageHandler;

        private int readBufferSize;

        private int txSize;

        private long packetSignature;

        /**
         * Read and write sizes start at 1024, and packetSignature stays 0 unless it is set.
         */
        Builder(IMessageCompletionHandler messageHandler) {
            this.messageHandler = messageHandler;
            readBufferSize = DEFAULT_READ_SIZE;
            txSize = DEFAULT_WRITE_SIZE;
        }

        public Builder readBufferSize(int readBufferSize) {
            this.readBufferSize = readBufferSize;
            return this;
        }

        public Builder txSize(int writeBytesPerSend) {
            this.txSize = writeBytesPerSend;
            return this;
        }

        public Builder packetSignature(long packetSignature) {
            this.packetSignature = packetSignature;
            return this;
        }

        public ConnectionHandler build() {
            return new ConnectionHandler(this);
        }
    }

    private ConnectionHandler(Builder builder) {
        this.lock = new Object();
        this.readBuffer = ByteBuffer.allocate(builder.readBufferSize);
        this.txSize = builder.txSize;
        this.socketIsBound = false;
        this.packetSignature = builder.packetSignature;
        this.messageHandler = builder.messageHandler;
        this.channelClientMap = new HashMap<>();
        this.isClosing = false;
    }

    /**
     * Only the first call opens anything; later calls return early once selector or serverChannel
     * exists. localOnly binds to the loopback address, and otherwise the socket binds to all
     * interfaces.
     */
    public void bind(boolean localOnly, int port) throws IOException {
        synchronized (lock) {
            // We can only bind one port
            if (selector != null) {
                return;
            }

            if (serverChannel != null) {
                return;
            }

            // socketIsBound is set even when opening or binding throws, so stopListening still
            // attempts to close what was created.
            try {
                // Create the various selectors and register the server channel for *only* incoming connections
                LOG.debug("Binding to port {}. LocalOnly is {}", port, localOnly ? "true" : "false");
                selector = Selector.open();
                serverChannel = ServerSocketChannel.open();
                serverChannel.configureBlocking(false);
                serverChannel.socket().bind(new InetSocketAddress(localOnly ? "127.0.0.1" : "0.0.0.0", port));
                // Only OP_ACCEPT is registered here. Read and write interest is added later on
                // each client channel.
                serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            } finally {
                // We've either succeeded or failed but either way we've attempted to bind
                socketIsBound = true;
            }
        }
    }

    /**
     * The message is pushed to every connected client's write buffer. With no clients connected,
     * it is not queued anywhere.
     */
    public synchronized void write(byte[] message) throws ClosedChannelException {
        LOG.debug("SocketMessenger server received write request of size {}", message.length);
        // Whenever we want to write to the server, we consider this write request to be exactly what we want to send out on the server socket
        // This will immediately start attempts to flush the buffer
        for (Map.Entry<SocketChannel, ClientConnection> e : channelClientMap.entrySet()) {
            e.getValue().getWriteBuffer().push(message);
            // Registering again replaces the key's interest set with read plus write, so the next
            // select reports the channel as writable.
            e.getKey().register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }

        // Wakes a thread blocked in select so it picks up the new write interest without waiting
        // for other traffic.
        selector.wakeup();
    }

    /**
     * Returns true after servicing every ready key. It returns false when the selector has been
     * closed, a key was cancelled during the round, or an I/O error escapes.
     */
    public boolean listen() {
        try {
            assert socketIsBound;
            LOG.debug("Entering select (blocking)");
            selector.select();
            LOG.debug("Returned from select");

            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                // Keys must be removed from the selected set by hand; otherwise the same key is
                // reported again on the next round.
                keys.remove();
                _process(key);
            }
            return true;
        } catch (ClosedSelectorException ex) {
            LOG.debug("Exiting listener. The selection listener was closed.");
        } catch (CancelledKeyException ckex) {
            LOG.debug("A selection key was canceled.");
        } catch (IOException ioex) {
            LOG.debug("Exiting listener due to I/O Error. Reason: {}", ioex.getMessage());
        }
        return false;
    }

    /**
     * Takes lock and then the instance monitor for the client loop, so client channels are not
     * closed while write or connect/disconnect is using channelClientMap.
     */
    public void stopListening() {
        synchronized (lock) {
            LOG.info("ConnectionHandler is setting isClosing state to true.");
            // Set first, so any later _accept rejects new clients.
            isClosing = true;
            if (socketIsBound) {
                try {
                    LOG.debug("Requesting close on server socket selector");
                    // Closing the selector wakes a listen that is blocked in select, and that call
                    // then ends through ClosedSelectorException and returns false.
                    selector.close();
                    LOG.debug("Requesting close on server channel's socket");
                    serverChannel.socket().close();
                    LOG.debug("Requesting close on the server socket channel itself");
                    serverChannel.close();
                    synchronized (this) {
                        for (SocketChannel channel : channelClientMap.keySet()) {
                            channel.close();
                        }
                    }
                } catch (IOException ioex) {
                    LOG.debug("Close failed (I/O exception). Reason: {}", ioex.getMessage());
                }
            }
        }
    }

    /**
     * Checks accept, read and write in that order. isValid is re-checked before each step because
     * an earlier step may have cancelled the key. An IOException closes the channel, cancels the
     * key and removes the client, so the rest of the round continues.
     */
    private void _process(SelectionKey key) throws IOException {
        try {
            if (key.isValid() && key.isAcceptable()) {
                LOG.debug("Client connection acceptable");
                _accept(key);
            }

            if (key.isValid() && key.isReadable()) {
                LOG.debug("Socket is readable");
                _read(key);
            }

            if (key.isValid() && key.isWritable()) {
                LOG.debug("Socket is writable");
                _write(key);
            }
        } catch (IOException ioex) {
            LOG.debug("I/O error encountered while servicing connection. Reason: {}", ioex.getMessage());

            // We've encountered an I/O exception of some sort, so we will close the channel and cancel the key
            // The messageHandler is notified it can proceed to clean up associated resources such as messages queued but not yet sent
            SocketChannel channel = (SocketChannel) key.channel();
            channel.close();
            key.cancel();
            _disconnectClient(channel);
        }
    }

    /**
     * While closing, the pending connection is left on the server channel and not accepted.
     */
    private void _accept(SelectionKey key) throws IOException {
        synchronized (lock) {
            if (isClosing) {
                LOG.debug("Rejecting client connection, the server is closing");
                return;
            }
        }
        // Accept the client. From now on, use the client channel to communicate. This is nonblocking
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        SocketChannel clientSocketChannel = serverSocketChannel.accept();
        // A channel must be non-blocking before it can be registered with the selector.
        clientSocketChannel.configureBlocking(false);

        // Do some housekeeping and then wait for a read using the client channel
        _connectClient(clientSocketChannel);

        LOG.debug("Client connection accepted, registering read selection key");
        // Starts with read interest only; write adds write interest when there is data to send.
        clientSocketChannel.register(selector, SelectionKey.OP_READ);
    }

    /**
     * Does one read per readiness event, up to the capacity of the shared buffer. Anything beyond
     * that arrives on later events.
     */
    private void _read(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        // clear resets the position to 0, so the bytes read always start at array index 0, which
        // _updateClient depends on.
        readBuffer.clear();

        // Read a single iteration
        int bytesRead = channel.read(readBuffer);
        if (bytesRead == -1) {
            // We've tried to read, and yet we got nothing. The client has disconnected
            LOG.debug("Client has disconnected. Closing key/channel to avoid future read notifications.");
            channel.close();
            key.cancel();

            // Do some housekeeping and notify the handler
            _disconnectClient(channel);
            return;
        }

        // When _updateClient returns false it has already removed the client and called
        // onDisconnect, so only the channel and key are released here.
        if (!_updateClient(channel, bytesRead)) {
            // We've read something, but the data has become invalid. Close the channel.
            channel.close();
            key.cancel();
            return;
        }

        LOG.debug("Client read {} bytes", bytesRead);
    }

    /**
     * Sends at most txSize bytes per writable event. Example: with txSize 1024 and 3000 bytes
     * queued, peek returns 1024 bytes. If the socket accepts only 600 of them, pop(600) leaves
     * 2400, and write interest stays on for the next round.
     */
    private synchronized void _write(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();

        // Fetch the next thing we should write - no more than txSize bytes
        WriteBuffer buffer = channelClientMap.get(channel).getWriteBuffer();
        byte[] writeFrame = buffer.peek(txSize);

        LOG.debug("SocketMessenger server attempting to write {} bytes", writeFrame.length);
        if (writeFrame.length > 0) {
            // Write it and remove it; if the write fails, we'll try again
            int bytesWritten = channel.write(ByteBuffer.wrap(writeFrame));
            LOG.debug("SocketMessenger server actually wrote {} bytes", bytesWritten);
            buffer.pop(bytesWritten);

            if (buffer.size() == 0) {
                LOG.debug("Buffer is exhausted, returning selector to OP_READ");
                // Without this, select would keep reporting the idle, always-writable channel and
                // listen would spin.
                key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    private synchronized boolean _updateClient(SocketChannel channel, int bytesRead) {
        try {
            // Hands over the first bytesRead bytes of the shared array, which start at index 0
            // because _read cleared the buffer.
            channelClientMap.get(channel).getReadBuffer().add(readBuffer.array(), bytesRead);
            return true;
        } catch (MessengerHeader.InvalidFormatException ifex) {
            LOG.debug("Invalid data stream detected. Reason: {}", ifex.getMessage());
            _disconnectClient(channel);
            return false;
        }
    }

    private synchronized void _connectClient(SocketChannel channel) {
        LOG.debug("Accepted client connection");
        channelClientMap.put(channel, new ClientConnection(messageHandler, packetSignature));
        // The handler callback runs while the instance monitor is held, after the map already
        // contains the client.
        messageHandler.onConnect();
    }

    private synchronized void _disconnectClient(SocketChannel channel) {
        LOG.debug("Removing client from channel/client map and signalling disconnection");
        channelClientMap.remove(channel);
        // The handler is told after the client's buffers are dropped from the map, so any partly
        // received frame for that client is discarded.
        messageHandler.onDisconnect();
    }
}
