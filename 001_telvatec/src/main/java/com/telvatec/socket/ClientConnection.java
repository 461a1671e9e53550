/*
 * Holds the two per-connection buffers for one client socket. Incoming bytes go to a ReadBuffer,
 * which is given the message handler and packet signature, and outgoing bytes wait in a
 * WriteBuffer.
 */
package com.telvatec.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnection {

    final static Logger LOG = LoggerFactory.getLogger(ClientConnection.class);

    ReadBuffer readBuffer;
    WriteBuffer writeBuffer;

    /**
     * Each accepted channel gets its own instance, so partial frames and unsent bytes never mix
     * between clients.
     */
    ClientConnection(IMessageCompletionHandler messageHandler, long packetSignature) {
        readBuffer = new ReadBuffer(messageHandler, packetSignature);
        writeBuffer = new WriteBuffer();
    }

    ReadBuffer getReadBuffer() {
        return readBuffer;
    }

    WriteBuffer getWriteBuffer() {
        return writeBuffer;
    }
}
