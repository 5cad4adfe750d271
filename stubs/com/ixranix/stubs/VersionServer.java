package com.ixranix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the vendor's version service, which the update check (WebUtils.fetchVendorInfo)
 * asks for the latest released version. Point the program at it with the system property
 * ixranix.versionUrl=http://127.0.0.1:&lt;port&gt;/version.
 *
 * Protocol: GET /version?version=&lt;current&gt;&amp;headless=&lt;true|false&gt; answers 200 with
 * the latest version as plain text (UTF-8). The query is recorded (getLastQuery) and otherwise
 * ignored. Any other path answers 404.
 *
 * Run alone with: java -cp ixranix.jar com.ixranix.stubs.VersionServer &lt;port&gt; &lt;version&gt;
 */
public class VersionServer {

    public static final String PATH = "/version";

    private final HttpServer server;
    private final String latestVersion;
    private volatile String lastQuery;

    private VersionServer(HttpServer server, String latestVersion) {
        this.server = server;
        this.latestVersion = latestVersion;
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) answering latestVersion.
     */
    public static VersionServer start(int port, String latestVersion) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VersionServer versionServer = new VersionServer(httpServer, latestVersion);
        httpServer.createContext("/", exchange -> {
            try {
                byte[] body;
                int status;
                if (PATH.equals(exchange.getRequestURI().getPath()) && "GET".equals(exchange.getRequestMethod())) {
                    versionServer.lastQuery = exchange.getRequestURI().getRawQuery();
                    body = versionServer.latestVersion.getBytes(StandardCharsets.UTF_8);
                    status = 200;
                } else {
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                    status = 404;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return versionServer;
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to put into the ixranix.versionUrl system property. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** The raw query string of the last version request, or null when none came. */
    public String getLastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, latest version. Runs until the process is killed. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: VersionServer <port> <latest version>");
            System.exit(1);
        }
        VersionServer versionServer = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Version server answering " + args[1] + " at " + versionServer.getUrl());
    }
}
