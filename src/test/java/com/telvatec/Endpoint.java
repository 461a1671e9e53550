package com.telvatec;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP endpoint on a free port that keeps each request it receives and answers with a set status. */
public class Endpoint implements AutoCloseable {
    /** One received request: its method, headers and body. */
    public static class Request {
        public String method;
        public com.sun.net.httpserver.Headers headers;
        public String body;
    }

    public final HttpServer server;
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    public volatile int status = 200;

    public Endpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.headers = exchange.getRequestHeaders();
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(r);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/in";
    }

    /** The next request, or null after 15 s. */
    public Request next() throws InterruptedException {
        return requests.poll(15, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
