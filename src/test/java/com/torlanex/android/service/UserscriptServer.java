/*
 * Serves fixed texts over HTTP on a free loopback port and builds userscript texts for the tests
 * to load. The handler looks up the request path in served when each request arrives, so tests may
 * change served at any time after construction.
 */
package com.torlanex.android.service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support: an HTTP server on 127.0.0.1 serving the texts put in {@link #served} by path
 * (404 for others), and userscript texts to serve.
 */
public class UserscriptServer implements AutoCloseable {

    public final Map<String, String> served = new HashMap<>();
    private final HttpServer server;

    public UserscriptServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The second argument is the body length, with -1 meaning no body. An unknown path
            // gets 404 with no body, and a path mapped to an empty text gets 200 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * @return a userscript with the header fields the screens show
     */
    public static String script(String name, String version, String match) {
        // The header holds name, version, description, homepage, one @include and one @match; the
        // tests read back name, version and the @match value, and the body is a single console.log
        // line.
        return "// ==UserScript==\n// @name " + name + "\n// @version " + version + "\n// @description About " + name
                + "\n// @homepage https://example.org/" + name + "\n// @include https://example.org/*\n// @match " + match
                + "\n// ==/UserScript==\nconsole.log(1);\n";
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
