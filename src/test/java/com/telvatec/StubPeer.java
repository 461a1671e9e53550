/*
 * Starts the gateway through Main on a free port, then runs a DataServer with that port on a
 * daemon thread, giving it a PrintStream whose println lines go onto a queue. Tests send text
 * messages through send and wait for printed lines with await or find. Both take lines off the
 * queue, so a line that has been passed over cannot be matched again. close shuts the DataServer
 * before stopping the gateway. The static helpers pick free ports and poll a port until it opens
 * or closes.
 */
package com.telvatec;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.telvatec.stubs.DataServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A gateway started through Main with the data-server stand-in connected to it as its peer. */
public class StubPeer implements AutoCloseable {
    public final int port = freePort();
    public final DataServer server;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public StubPeer() throws IOException {
        assertTrue(Main.initialize(0, port, true, 0L));
        // Only println(String) is overridden; any other print call goes to the null stream and is
        // lost.
        server = new DataServer(port, new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                lines.add(line);
            }
        });
        Thread reader = new Thread(server, "stand-in");
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String text) throws IOException {
        server.send(text);
    }

    /** Waits for the next line the stand-in prints that holds every part; earlier lines are skipped. */
    public String await(String... parts) throws InterruptedException {
        String line = find(15000, parts);
        return line != null ? line : fail("the stand-in printed no line with " + String.join(", ", parts));
    }

    /** Like await, but gives null when no such line comes within the given time. */
    public String find(long millis, String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each poll waits only for what is left of the deadline. Lines that lack any of the parts
        // are discarded, so a later await cannot see them.
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            boolean all = true;
            for (String part : parts) {
                // With &=, a line matches only if it holds every part; an empty parts list matches
                // the first line.
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
        Main.stop();
    }

    public static int freePort() {
        // Port 0 lets the system choose. The socket closes before the number is returned, so the
        // port is known to be free only at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until something listens on the port, or until nothing does. */
    public static void awaitListening(int port, boolean listening) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket()) {
                // Each attempt is a fresh connect with a 500 ms limit. A connect that is refused
                // or times out counts as nothing listening.
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                if (listening) {
                    return;
                }
            } catch (IOException e) {
                if (!listening) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        // After 15 s without reaching the wanted state, the test fails with a message naming the
        // port.
        fail("port " + port + (listening ? " never opened" : " never closed"));
    }
}
