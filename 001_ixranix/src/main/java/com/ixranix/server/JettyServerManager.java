/*
 * Runs one Jetty server with two connectors, "library" and "admin", and routes each to its own
 * handler through named virtual hosts. start builds the connectors, binds them, installs the
 * handlers and starts the server. The connectors use HTTPS with one shared SSL factory when the
 * keystore loads, and plain HTTP otherwise. stop shuts the server down and removes both
 * connectors, so it relies on start having created them. All three public methods are synchronized
 * on the manager.
 */
package com.ixranix.server;

import com.ixranix.util.StringUtils;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServerManager {

    private static Logger LOG = LoggerFactory.getLogger(JettyServerManager.class.getName());

    private Server server = new Server();

    private ServerConnector libraryConnector;

    private ServerConnector adminConnector;

    private boolean httpsEnabled;

    public JettyServerManager() {
        // Has Jetty stop the server when the JVM shuts down.
        server.setStopAtShutdown(true);
    }

    public synchronized void start(String host, int libraryPort, LibraryHandler libraryHandler,
            int adminPort, AdminSessionHandler adminHandler, String keyStorePath, String keyStorePass,
            boolean isBindAdminPublic) throws Exception {

        // The keystore is test-loaded first. If that fails, the server falls back to plain HTTP
        // with a logged error rather than failing to start.
        if (isKeystoreValid(keyStorePath, keyStorePass)) {
            keyStorePath = keyStorePath.trim();
            keyStorePass = keyStorePass.trim();

            // SSL Context
            SslContextFactory.Server sslFactory = new SslContextFactory.Server();
            sslFactory.setKeyStoreResource(Resource.newResource(keyStorePath));
            sslFactory.setKeyStorePassword(keyStorePass);

            // Both connectors share one SSL factory and so serve the same certificate.
            this.libraryConnector = new ServerConnector(server, sslFactory);
            adminConnector = new ServerConnector(server, sslFactory);
            httpsEnabled = true;

            LOG.info("HTTPS activated");
        } else {
            httpsEnabled = false;

            // Plain HTTP
            this.libraryConnector = new ServerConnector(server);
            adminConnector = new ServerConnector(server);
        }

        libraryConnector.setName("library");
        libraryConnector.setPort(libraryPort);
        adminConnector.setName("admin");
        adminConnector.setPort(adminPort);

        // The library binds to the given host; the admin binds to it too
        // when public admin access is enabled, otherwise only to localhost.

        libraryConnector.setHost(host);
        if(isBindAdminPublic)
            adminConnector.setHost(host);
        else adminConnector.setHost("127.0.0.1");

        server.addConnector(libraryConnector);
        server.addConnector(adminConnector);

        ContextHandler libraryVirtualHost = new ContextHandler();
        libraryVirtualHost.setHandler(libraryHandler);
        // The "@" form matches the connector by name, so these strings must equal the names given
        // to the connectors above.
        libraryVirtualHost.setVirtualHosts(new String[] { "@library" });

        ContextHandler adminVirtualHost = new ContextHandler();
        adminVirtualHost.setHandler(adminHandler);
        adminVirtualHost.setVirtualHosts(new String[] { "@admin" });

        // The collection offers each request to both contexts, and each context accepts only
        // requests from its own connector.
        HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(adminVirtualHost);
        handlers.addHandler(libraryVirtualHost);

        server.setHandler(handlers);
        server.start();
    }

    public synchronized void stop() throws Exception {

        server.stop();
        // join waits for the server threads to finish before the connectors are torn down.
        server.join();
        server.removeConnector(libraryConnector);
        libraryConnector.stop();
        libraryConnector.destroy();
        server.removeConnector(adminConnector);
        adminConnector.stop();
        adminConnector.destroy();

        // Guards against connectors other than these two having been added to the server.
        if (server.getConnectors().length > 0) {
            throw new IllegalStateException("Jetty server should not have any connector at this point");
        }
    }

    public synchronized boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    /**
     * Returns true only when both values are non-empty and the file loads as a keystore of the JVM
     * default type with this password.
     */
    private boolean isKeystoreValid(String keyStorePath, String keyStorePassword) {
        boolean valid = false;

        if (!StringUtils.isEmpty(keyStorePath) && !StringUtils.isEmpty(keyStorePassword)) {
            try (FileInputStream in = new FileInputStream(keyStorePath)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(in, keyStorePassword.toCharArray());
                ks.aliases();
                valid = true;
            } catch (Exception e) {
                LOG.error("Provided keystore is not valid, HTTPS will NOT be activated", e);
            }
        }

        return valid;
    }

}
