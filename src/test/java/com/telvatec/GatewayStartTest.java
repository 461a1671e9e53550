/*
 * Starts the gateway on a free port, connects once and stops it. It then binds the same port to
 * show that stop released it, because the ServerSocket constructor throws while the port is still
 * held.
 */
package com.telvatec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class GatewayStartTest {
    @Test
    void startsAcceptsAConnectionAndStops() throws Exception {
        int port = StubPeer.freePort();
        assertTrue(Main.initialize(0, port, true, 0L));
        try (Socket s = new Socket("127.0.0.1", port)) {
            assertTrue(s.isConnected());
        } finally {
            Main.stop();
        }
        // the port is free again once stopped
        new ServerSocket(port, 0, java.net.InetAddress.getByName("127.0.0.1")).close();
    }
}
