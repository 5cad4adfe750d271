/*
 * Drives the feed scanner and the embedded web server for one preferences object and one database.
 * startServer either scans at launch or refreshes user access, picks the ports (a command-line
 * value wins over the preferences), schedules periodic scans, builds the user and admin handlers
 * and starts the web server. stopServer undoes this by cancelling the scan timer, aborting any
 * scan and stopping the web server. Other methods empty the caches together with their database
 * rows, remove a user's sessions and bookmarks, and merge feeding hints into a stored parameter.
 */
package com.ixranix;

import com.ixranix.data.database.DatabaseManager;
import com.ixranix.data.feeder.FeedScanner;
import com.ixranix.data.feeder.FeedingHints;
import com.ixranix.pref.UserPreferences;
import com.ixranix.server.AdminHandler;
import com.ixranix.server.UserHandler;
import com.ixranix.server.WebServer;
import com.ixranix.util.TextUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerController {

	private static Logger logger = LoggerFactory.getLogger(ServerController.class.getName());

	private UserPreferences preferences;
	private WebServer webServer;
	public static final String hashMarker = "#";
	private DatabaseManager database;
	private FeedScanner feeder;
	private Timer scanTimer;
	
	/**
	 * Creates the scanner and the web server but starts neither; startServer does that.
	 */
	ServerController(UserPreferences preferences, DatabaseManager database) throws IOException, SQLException {
		this.preferences = preferences;
		this.database = database;

        feeder = new FeedScanner(preferences, database);
        webServer = new WebServer();
	}

    public void startScan() {
        feeder.startScan(null);
    }
	
	/**
	 * The hints are used only when a scan runs at launch. When autoscan is off, they are ignored.
	 */
	public void startServer(FeedingHints hints) throws Exception  {
		logger.info("Starting internal server...");
		if (preferences.isAutoScanAtLaunch()) {
			feeder.startScan(hints);

		} else {
            // Without a scan, the book user access and comic user roots are recomputed from the
            // configured paths and users.
            database.getBookDao().updateUserAccess(preferences.getBooksPaths(), preferences.getUsers());
            database.getComicDao().refreshUserRoots(preferences.getComicsPaths(), preferences.getUsers());
			logger.info("Autoscan is disabled, manually launch or schedule a scan to scan your files");
		}
		int argumentLibraryPort = Ixranix.getLibraryPort();
		// A command-line port above zero wins; the -1 default falls back to the preference. For
		// example, --libraryport 8080 gives 8080 whatever the preferences say.
		final int libraryPort = argumentLibraryPort > 0 ? argumentLibraryPort : preferences.getLibraryPortNumber();
		int argumentAdminPort = Ixranix.getAdminPort();
		final int adminPort = argumentAdminPort > 0 ? argumentAdminPort : preferences.getAdminPortNumber();

		final int autoScanPeriod = preferences.getAutoScanPeriod();
		if (autoScanPeriod > 0) {
	    	scanTimer = new Timer();
	    	// Converts minutes to milliseconds. For example, a period of 30 gives 1,800,000 ms,
	    	// and the first automatic scan runs one period after start, not at once.
	    	int delayms = 60 * autoScanPeriod * 1000;
	    	scanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					logger.info("Launching automatic scan (period = {} minutes)", autoScanPeriod);
		            feeder.startScan(null);
				}
			}, delayms, delayms);
		}

        String reverseProxyPrefix = preferences.getReverseProxyPrefix();
		if (!TextUtils.isBlank(reverseProxyPrefix)) {
            logger.info("Reverse proxy prefix: " + reverseProxyPrefix);

        } else {
            logger.info("Reverse proxy prefix is not activated");
        }

		String host = Ixranix.getHost();
		// A blank host is passed to the web server as null.
		if (TextUtils.isBlank(host)) {
			host = null;
		}

        String keyStore = preferences.getKeyStorePath();
        String keyStorePassword = preferences.getKeyStorePassword();
		UserHandler userHandler = new UserHandler(preferences, database);
		AdminHandler adminHandler = new AdminHandler(preferences, database, feeder, this);

		// Remote admin is on when either the preference or the --remoteadmin flag is set.
		boolean remoteAdmin = preferences.isRemoteAdminEnabled() || Ixranix.isRemoteAdmin();
		webServer.start(host, libraryPort, userHandler, adminPort, adminHandler, keyStore, keyStorePassword, remoteAdmin);
		logger.info("Internal server started. Listening on port {} (library) and {} (admin)", libraryPort, adminPort);
	}
	
	public boolean isServerRunning() {
		return webServer != null && webServer.isRunning();
	}

	public boolean isHttpsEnabled() {
		return webServer != null && webServer.isHttpsEnabled();
	}

	public void stopServer() {
		logger.info("Stopping internal server...");
		if (scanTimer != null) {
			// The timer is cleared so that a later startServer can create a new one.
			scanTimer.cancel();
			scanTimer = null;
		}
        feeder.abortScan();
		if (webServer != null) {
			try {
				webServer.stop();

			} catch (Exception e) {
				logger.error("Error while stopping internal server", e);
			}
		}
		logger.info("Internal server stopped");
	}

	/**
	 * Empties the comics cache folder first, then clears the comics from the database.
	 */
	public void resetComicsCache() {
        Ixranix.cleanComicsCache();
        database.getComicDao().clearComics();
	}

    public void resetBooksCache() {
        Ixranix.cleanBooksCache();
        database.getBookDao().clearBooks();
    }

	/**
	 * Removes the user's sessions and bookmarks.
	 */
	public void clearUserCache(String username) {
		database.getSessionDao().deleteSessions(username);
        database.getBookmarkDao().deleteUserBookmarks(username);
	}

	public void addFeedingHints(FeedingHints hints) {
        // Merges the new hints with those stored under the FeedingHints parameter and writes the
        // result back.
        FeedingHints storedHints = FeedingHints.parseWith(database.getGenericParamDao().getGenericParam("FeedingHints"), hints);
        database.getGenericParamDao().setGenericParam("FeedingHints", FeedingHints.serialize(storedHints));
	}
}
