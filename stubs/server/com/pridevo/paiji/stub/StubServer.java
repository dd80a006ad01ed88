/*
 * STAND-IN for the servers Paiji talks to that cannot be had here: the team server
 * (BuildConfig.SERVER_URL, see TeamApi) and the public weather / address web APIs (see WebApis).
 * One plain HTTP server on a local port; the app reaches it through its server-address settings.
 */
package com.pridevo.paiji.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StubServer {
    private final HttpServer http;

    private StubServer(HttpServer http) { this.http = http; }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TeamApi.register(http);
        WebApis.register(http);
        // Any other path (NetworkTimeResolver's HEAD on the base address) gets a 404 with a Date header.
        http.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        http.start();
        return new StubServer(http);
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on " + s.baseUrl());
    }
}
