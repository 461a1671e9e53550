package com.telvatec.socket;

import java.io.IOException;

/**
 * Interface for a socket messenger server.
 * 
 */
public interface ISocketMessengerServer {
    /**
     * Starts listening for a client connection
     */
    public void start() throws IOException;

    /**
     * Stops listening for connections and closes any active connection
     */
    public void stop();

    /**
     * Writes a message for output
     * @param message the message to encapsulate
     */
    public void write(byte[] message) throws IOException;

}
