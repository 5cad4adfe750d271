/*
 * Runs one Jetty server with two named connectors, library and admin, each routed by a virtual
 * host "@name" to its own context: UserHandler behind library, AdminHandler behind admin. start
 * turns on TLS for both connectors only when isKeyStoreValid can open the keystore, and binds the
 * admin connector to the loopback address unless remote admin is allowed. stop stops and joins the
 * server, then removes and destroys both connectors and throws if any connector remains. All
 * public methods except the constructor are synchronized on the instance.
 */
package com.ixranix.server;

import com.ixranix.util.TextUtils;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {
    private static Logger log = LoggerFactory.getLogger(WebServer.class.getName());

    /**
     * One Server lives as long as this object; each start builds new connectors and handlers for
     * it.
     */
    private Server server = new Server();
    private ServerConnector libraryConnector;
    private ServerConnector adminConnector;
    private boolean httpsEnabled;

    public WebServer() {
        // Makes Jetty stop the server when the JVM shuts down.
        server.setStopAtShutdown(true);
    }

    public synchronized void start(
    		String host, 
    		int port, 
    		UserHandler userHandler, 
    		int adminPort, 
    		AdminHandler adminHandler, 
    		String keyStorePath,String keyStorePass,
            boolean remoteAdmin) throws Exception {
    	
        // Setup Jetty
        if (isKeyStoreValid(keyStorePath, keyStorePass)) {
        	// Trimmed after validation so Jetty gets the same values isKeyStoreValid tested.
        	keyStorePath = keyStorePath.trim();
        	keyStorePass = keyStorePass.trim();
        	
            // A single SslContextFactory serves both connectors, so library and admin present the
            // same certificate.
            SslContextFactory ssl = new SslContextFactory(keyStorePath);
            
            ssl.setKeyStorePassword(keyStorePass);
            
            libraryConnector = new ServerConnector(server, ssl);
            adminConnector = new ServerConnector(server, ssl);
            httpsEnabled = true;
            log.info("HTTPS activated");
        } else {
            httpsEnabled = false;
            // Plain HTTP on both connectors when no keystore is set or it fails to load.
            libraryConnector = new ServerConnector(server);
            adminConnector = new ServerConnector(server);
        }

        libraryConnector.setName("library");
        libraryConnector.setPort(port);
        adminConnector.setName("admin");
        adminConnector.setPort(adminPort);

        // Add as public connector
        libraryConnector.setHost(host);
        // Add as private connector
        if (remoteAdmin) {
        	adminConnector.setHost(host);
        } else {
        	// The admin port then accepts only connections from the same machine.
        	adminConnector.setHost("127.0.0.1");
        }
        server.addConnector(libraryConnector);
        server.addConnector(adminConnector);
        
        // Add library context
        ContextHandler libraryContext = new ContextHandler();
        libraryContext.setHandler(userHandler);
        // Jetty treats "@name" as a connector name, so this context answers only requests arriving
        // on the connector named "library".
        libraryContext.setVirtualHosts(new String[] { "@library" });
        
        // Add admin context
        ContextHandler adminContext = new ContextHandler();
        adminContext.setHandler(adminHandler);
        adminContext.setVirtualHosts(new String[] { "@admin" });


		// Each context ignores requests from the other connector because of its virtual host, so
		// each request is handled by one of them.
		HandlerCollection handlers = new HandlerCollection();
		handlers.addHandler(adminContext);
		handlers.addHandler(libraryContext);
		
		server.setHandler(handlers);
		
        server.start();
    }

    public synchronized void stop() throws Exception {
        // Stopping the server alone does not take the connectors off it; the steps below do that.
        server.stop();

        // Wait for all threads to be terminated
        server.join();

        // Remove and stop connectors
        server.removeConnector(libraryConnector);
        libraryConnector.stop();
        libraryConnector.destroy();

        server.removeConnector(adminConnector);
        adminConnector.stop();
        adminConnector.destroy();

        // Reached only if connectors other than these two were added to the server.
        if (server.getConnectors().length > 0) {
            throw new IllegalStateException("Jetty server should not have any connector at this point");
        }
    }

    synchronized public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    synchronized public boolean isRunning() {
        return server.isRunning();
    }

    /**
     * Returns true only when both values are non-blank and the keystore loads with this password,
     * both trimmed as start uses them.
     */
    private boolean isKeyStoreValid(String keyStorePath, String password) {
        boolean result = false;

        // Check if keystore and password are not blank
        if (!TextUtils.isBlank(keyStorePath) && !TextUtils.isBlank(password)) {
            try {
                // Try to open keystore to check if password is valid
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Trimmed the same way start trims before passing the path to Jetty.
                FileInputStream fis = new FileInputStream(keyStorePath.trim());
                keystore.load(fis, password.trim().toCharArray());

                // List aliases (throws if the keystore was not loaded)
                keystore.aliases();

                // If no exception is thrown above, everything is correct
                result = true;
            } catch (Exception ex) {
                // A missing file, wrong password or unsupported format all end here, and start
                // falls back to plain HTTP.
                log.error("Provided keystore is not valid, HTTPS will NOT be activated", ex);

            }
        }

        return result;
    }
}
