package com.ixranix;

import com.ixranix.guifx.PreferencesController;
import com.ixranix.guifx.IxranixApp;
import com.ixranix.pref.UserPreferences;

import javafx.application.Application;

public class ApplicationRunner {

    private ServerController server;
    /**
     * Static so code outside this instance can reach it through getGuiController once the
     * constructor has run. It must be set before the FX application asks for it.
     */
    private static PreferencesController guiController;
	
    public ApplicationRunner(ServerController server, UserPreferences prefs) {
        this.server = server;
        guiController = new PreferencesController(server, prefs);
    }

    public static PreferencesController getGuiController() {
        return guiController;
    }
    
    public void launchGui() throws Exception {
        // Application.launch blocks until the FX application exits, so it gets its own thread. The
        // server starts on the caller's thread meanwhile.
        new Thread(() -> Application.launch(IxranixApp.class)).start();
        server.startServer(null);
    }
}
