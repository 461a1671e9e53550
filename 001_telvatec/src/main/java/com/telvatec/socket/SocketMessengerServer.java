/*
 * Runs one listener thread over a ConnectionHandler, which does the binding, listening and
 * writing. start binds the port first and then starts the thread, which keeps calling listen until
 * listen returns false or a stop has been requested. stop tells the handler to stop listening,
 * sets the quit flag under lockQuit and waits for the thread to end. The thread is created once in
 * the constructor, and Thread.start throws on a second call, so an instance can be started only
 * once.
 */
package com.telvatec.socket;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketMessengerServer implements Runnable, ISocketMessengerServer
{
    private static final Logger LOG = LoggerFactory.getLogger(SocketMessengerServer.class);

    private boolean localOnly;
    private int port;
    private ConnectionHandler connectionHandler;
    private Thread thread;
    /**
     * lockQuit guards quit, which stop writes and the listener thread reads.
     */
    private final Object lockQuit = new Object();
    private Boolean quit;

    public static class Builder
    {
        private IMessageCompletionHandler messageHandler;
        private boolean localOnly;
        private int port;
        private int readBufferSize;
        private int txSize;
        private long signature;

        /** Builds a SocketMessengerServer - uses default values **/
        Builder(IMessageCompletionHandler messageHandler)
        {
            this.messageHandler = messageHandler;
            readBufferSize = ConnectionHandler.DEFAULT_READ_SIZE;
            txSize = ConnectionHandler.DEFAULT_WRITE_SIZE;
            signature = 0;
        }

        public Builder localOnly(boolean localOnly)
        {
            this.localOnly = localOnly;
            return this;
        }

        public Builder port(int port)
        {
            this.port = port;
            return this;
        }

        public Builder readBufferSize(int readBufferSize)
        {
            this.readBufferSize = readBufferSize;
            return this;
        }

        public Builder txSize(int txSize)
        {
            this.txSize = txSize;
            return this;
        }

        public Builder signature(long signature)
        {
            this.signature = signature;
            return this;
        }

        public SocketMessengerServer build()
        {
            return new SocketMessengerServer(this);
        }
    }

    private SocketMessengerServer(Builder builder)
    {
        localOnly = builder.localOnly;
        port = builder.port;
        connectionHandler = new ConnectionHandler.Builder(builder.messageHandler)
                .readBufferSize(builder.readBufferSize)
                .txSize(builder.txSize)
                .packetSignature(builder.signature)
                .build();
        // The thread runs this object's run method. It is created here but started only in start.
        thread = new Thread(this);
        thread.setName("SocketMessengerServer");
        quit = false;
    }

    @Override
    public synchronized void start() throws IOException
    {
        LOG.debug("Starting socket server");

        // Binding happens before the thread starts, so a bind failure is thrown from start and the
        // listener thread is never started.
        _bind();
        thread.start();
    }

    @Override
    public synchronized void stop()
    {
        try
        {
            synchronized (lockQuit)
            {
                LOG.debug("Stopping socket server");
                // stopListening is needed to make a blocked listen return. The quit flag alone is
                // read only after listen returns.
                connectionHandler.stopListening();
                quit = true;
            }
            // The join happens outside lockQuit. If it were inside, the listener thread could
            // block in _isStopRequested waiting for that lock while stop waits for the thread.
            // Joining a thread that was never started returns at once.
            thread.join();
        }
        catch(InterruptedException e)
        {
            LOG.debug("Exception waiting for thread to exit. Reason {}",  e.getMessage());
        }
    }

    /**
     * Synchronized with start and stop, so a write does not overlap a start or a stop. A channel
     * that is already closed surfaces as ClosedChannelException.
     */
    @Override
    public synchronized void write(byte[] stream) throws ClosedChannelException
    {
        connectionHandler.write(stream);
    }

    @Override
    public void run() {
        LOG.debug("Entered socket server thread");

        // The loop ends when listen returns false, or when it returns true after a stop has been
        // requested.
        while(connectionHandler.listen())
        {
            if(_isStopRequested())
                break;
        }
        LOG.debug("Exiting socket server thread");
    }

    private boolean _isStopRequested()
    {
        synchronized (lockQuit)
        {
            return quit;
        }
    }

    /**
     * Failures are logged and rethrown unchanged, so the IOException reaches the caller of start.
     */
    private void _bind() throws IOException {
        try {
            connectionHandler.bind(localOnly, port);
            LOG.debug("Bind successful");
        } catch (IOException ioe) {
            LOG.debug("Bind failed. Reason: {}", ioe.getMessage());
            throw ioe;
        }

    }
}
