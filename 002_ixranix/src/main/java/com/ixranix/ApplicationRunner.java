package com.ixranix;

import com.ixranix.guifx.PreferencesController;
import com.ixranix.guifx.IxranixApp;
import com.ixranix.pref.UserPreferences;

import java.util.concurrent.CountDownLatch;

import javafx.application.Application;

public class ApplicationRunner {

    private ServerController server;
    /**
     * Static so code outside this instance can reach it through getGuiController once the
     * constructor has run. It must be set before the FX application asks for it.
     */
    private static PreferencesController guiController;

    /** Counted down by IxranixApp once its window is set up, or when the FX launch ends. */
    public static final CountDownLatch guiStarted = new CountDownLatch(1);
	
    public ApplicationRunner(ServerController server, UserPreferences prefs) {
        this.server = server;
        guiController = new PreferencesController(server, prefs);
    }

    public static PreferencesController getGuiController() {
        return guiController;
    }
    
    public void launchGui() throws Exception {
        // Application.launch blocks until the FX application exits, so it gets its own thread. The
        // server starts on the caller's thread once the window is up, so that start errors find the
        // FX thread running and show above the window.
        new Thread(() -> {
            try {
                Application.launch(IxranixApp.class);
            } finally {
                guiStarted.countDown();
            }
        }).start();
        guiStarted.await();
        server.startServer(null);
    }
}
