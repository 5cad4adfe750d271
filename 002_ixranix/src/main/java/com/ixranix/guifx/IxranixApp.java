/*
 * Starts the JavaFX main window from FXML, using a controller supplied by ApplicationRunner, and
 * adds a system tray icon when the tray is supported and enabled. Implicit exit is off, so closing
 * or hiding the window leaves the process running. A window close request and the tray's Exit item
 * both go through confirmExit, which hands over to the controller's stop-and-exit path on OK.
 * start counts down ApplicationRunner.guiStarted after setup, including when setup threw and was
 * caught.
 */
package com.ixranix.guifx;

import com.ixranix.ApplicationRunner;
import com.ixranix.Ixranix;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IxranixApp extends Application {

    private static Logger logger = LoggerFactory.getLogger(IxranixApp.class.getName());

    private Stage primaryStage;

    /**
     * Set on the first minimize, so the "still running" balloon appears only once per run.
     */
    private boolean messageShown = false;

    /**
     * Stays null when the tray is unsupported, disabled, or addTrayIcon failed before this point;
     * confirmExit checks both tray fields before removing the icon.
     */
    private SystemTray systemTray;

    private TrayIcon trayIcon;

    private PreferencesController controller;

    @Override
    public void start(final Stage primaryStage) throws Exception {
        // Kept for restoreWindow and the tray listeners, which run after start has returned.
        this.primaryStage = primaryStage;

        // Manage unexpected errors
        Thread.setDefaultUncaughtExceptionHandler((t, throwable) -> {
            // An exception left uncaught on any thread shows the error dialog with the closing
            // notice, and then the process ends with status 1.
            ErrorDialog.show(throwable, true, null);
            System.exit(1);
        });

        Platform.setImplicitExit(false); // allows to keep the application running with the window being closed

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/guifx/mainWindow.fxml"));
            // The controller is not created from the FXML, so it is set on the loader before
            // load(), which injects its @FXML fields and calls initialize.
            controller = ApplicationRunner.getGuiController();
            loader.setController(controller);
            Parent root = loader.load();
            primaryStage.getIcons().add(new Image("/guifx/icon.png"));
            primaryStage.setTitle("Ixranix Server - Version " + Ixranix.getBuildInfo().getVersion());
            primaryStage.setScene(new Scene(root, 800, 540));
            primaryStage.setResizable(false);
            // confirmExit may consume this event, which keeps the window open when the user
            // cancels.
            primaryStage.setOnCloseRequest(event -> confirmExit(event));

            if (SystemTray.isSupported() && controller.shouldMinimizeToTray()) {
                addTrayIcon();
            }

            // The window is shown unless all three hold: tray supported, minimize-to-tray on and
            // minimize-on-startup on. For example, tray enabled with startup minimizing off opens
            // the window and also keeps the tray icon.
            if (!SystemTray.isSupported() || !controller.shouldMinimizeToTray() || !controller.shouldMinimizeOnStartup()) {
                restoreWindow();
            }
        } catch (Throwable throwable) {
            logger.error("Error while starting GUI", throwable);
            ErrorDialog.show(throwable, true, "An error occurred while starting the GUI");
        }
        // Reached after success and after a caught failure alike.
        ApplicationRunner.guiStarted.countDown();
    }

    private void addTrayIcon() {
        try {
            ImageIcon icon = new ImageIcon(getClass().getResource("/icon-tray.png"));
            trayIcon = new TrayIcon(icon.getImage());
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("Ixranix server");
            // AWT listeners run on the AWT event thread, so stage changes are posted to the FX
            // thread with runLater.
            trayIcon.addActionListener(event -> Platform.runLater(this::restoreWindow));
            systemTray = SystemTray.getSystemTray();
            systemTray.add(trayIcon);

            // Fires on every change of iconified, including the setIconified(false) in
            // restoreWindow; there, the show() that follows makes the window visible again.
            primaryStage.iconifiedProperty().addListener((ov) -> {
                primaryStage.hide();
                if (!messageShown) {
                    messageShown = true;
                    // displayMessage is an AWT call, so it is queued on the Swing/AWT event thread
                    // rather than run on the FX thread.
                    SwingUtilities.invokeLater(() -> trayIcon.displayMessage("Ixranix server", "Ixranix is still running in the background ", TrayIcon.MessageType.INFO));
                }
            });
            // configure popup
            PopupMenu popup = new PopupMenu();
            MenuItem restore = new MenuItem("Restore");
            restore.addActionListener(event -> Platform.runLater(this::restoreWindow));
            MenuItem exit = new MenuItem("Exit");
            // Passing null tells confirmExit there is no close event to consume on cancel.
            exit.addActionListener(event -> Platform.runLater(() -> confirmExit(null)));
            popup.add(restore);
            popup.add(exit);
            trayIcon.setPopupMenu(popup);
        } catch (Exception e) { // capture Exception to prevent app to stop starting
            logger.error("Could not display tray icon", e);
        }
    }

    private void restoreWindow() {
        if (primaryStage != null) {
            primaryStage.setIconified(false);
            primaryStage.show();
            primaryStage.toFront();
        }
    }

    /**
     *
     * @param event WindowEvent if window was closed, or null if closed from tray
     */
    private void confirmExit(WindowEvent event) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/guifx/icon.png"));
        alert.setTitle("Exit confirmation");
        alert.setHeaderText(null);
        alert.setContentText("Do you want to close Ixranix ?");
        Optional<ButtonType> result = alert.showAndWait();
        // On OK the tray icon is removed before the controller stops the server and ends the
        // process.
        if (result.get() == ButtonType.OK) {
            if (systemTray != null && trayIcon != null) {
                systemTray.remove(trayIcon);
            }
            controller.onStopAndExitClicked();  // system.exit() is called
        } else if (event != null) {
            // if exit confirmation was canceled
            // and if window was closed (not from tray)
            // we should not close the window
            event.consume();
        }
    }

}
