/*
 * Keeps callers from waiting on socket I/O. write offers a frame to a bounded queue and returns
 * false at once when the queue is full, while a dedicated thread takes frames in first-in,
 * first-out order and passes each to the socket server. start starts the socket server before the
 * write thread. stop stops the socket server first and then interrupts and joins the write thread.
 */
package com.telvatec.socket;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteServer implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(WriteServer.class);

    private ISocketMessengerServer server;
    private BlockingQueue<byte[]> queue;
    /**
     * The queue's fixed size. Once this many frames are waiting, write refuses new ones.
     */
    private final int capacity;
    private Thread thread;

    WriteServer(final ISocketMessengerServer server, int capacity)
    {
        this.capacity = capacity;
        this.server = server;
        thread = new Thread(this);
        thread.setName("WriteServiceThread");
        queue = new ArrayBlockingQueue<>(capacity);
    }

    public void start() throws IOException
    {
        LOG.debug("Starting Socket Messenger Server");
        this.server.start();
        LOG.debug("Starting write service thread");
        thread.start();
    }

    public void stop()
    {
        try
        {
            LOG.debug("Stopping Socket Messenger Server");
            server.stop();

            LOG.debug("Stopping Write service thread.");
            thread.interrupt();
            thread.join();
        }
        catch(InterruptedException e)
        {
            LOG.debug("Exception waiting for thread to exit. Reason {}",  e.getMessage());
        }
    }

    public boolean write(byte[]frame)
    {
        // offer does not block. A full queue gives false, which Server turns into a failed
        // request.
        if(!queue.offer(frame))
        {
            LOG.warn("The write queue is currently at capacity.");
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        while(true) {
            try {
                // take blocks until a frame arrives. The interrupt sent by stop ends the loop, and
                // any frames still queued are not sent.
                byte[] frame = queue.take();
                try {
                    // A failed send, including one on a closed channel, is logged and that frame
                    // is dropped. The thread then goes on with the next frame.
                    server.write(frame);
                } catch (IOException e) {
                    LOG.error("Write failed. Reason = {}", e.getMessage());
                }
            } catch (InterruptedException e)
            {
                LOG.debug("WriteService thread interrupted.");
                break;
            }
        }
    }
}
