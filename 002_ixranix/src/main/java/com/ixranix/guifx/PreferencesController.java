/*
 * Controller for the FXML main window. It loads port and checkbox settings from UserPreferences
 * into the controls, keeps the port spinners' text numeric and within 1 to 65535, and turns button
 * actions into ServerController calls. Apply and exit both validate the ports first. They then
 * stop the server and copy the control values into the preferences object, which is saved through
 * Ixranix; apply restarts the server, while exit ends the process. A repeating timeline reveals a
 * new-version banner once a latest version is known.
 */
package com.ixranix.guifx;

import com.ixranix.Ixranix;
import com.ixranix.ServerController;
import com.ixranix.data.feeder.FeedingHints;
import com.ixranix.pref.UserPreferences;
import com.ixranix.pref.WritableUserPreferences;
import com.ixranix.util.TextUtils;
import com.ixranix.util.WebUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for preferences (includes server control).
 */
public class PreferencesController implements Initializable {

    private static Logger logger = LoggerFactory.getLogger(PreferencesController.class.getName());

    /**
     * Bounds for both spinner factories and for the text listener's range check.
     */
    private static final int MIN_PORT = 1, MAX_PORT = 65535;

    private ServerController serverControl;

    /**
     * savePreferences casts this to WritableUserPreferences, so the instance given to the
     * constructor must implement that type.
     */
    private UserPreferences preferences;

    @FXML
    private HBox newVersionMessage;

    @FXML
    private Spinner<Integer> spinnerLibraryPort;

    @FXML
    private Spinner<Integer> spinnerAdminPort;

    @FXML
    private CheckBox checkboxRemoteAdmin;

    @FXML
    private CheckBox checkboxTray;

    @FXML
    private CheckBox checkboxStartup;

    public PreferencesController(ServerController serverControl, UserPreferences preferences) {
        this.serverControl = serverControl;
        this.preferences = preferences;
    }

    @FXML
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        newVersionMessage.setVisible(false);
        // The update check runs on a timer of its own, so its result is polled and shown once known.
        Timeline versionPoll = new Timeline(new KeyFrame(Duration.seconds(5), event -> newVersionMessage.setVisible(Ixranix.getLatestVersion() != null)));
        // The poll never stops, so the banner follows the latest-version value for as long as the
        // controller lives.
        versionPoll.setCycleCount(Animation.INDEFINITE);
        versionPoll.play();

        // Using a spinner factory and StringConverter trims the editor text when it is committed.
        // This does not validate port number correctness though

        SpinnerValueFactory.IntegerSpinnerValueFactory libraryPortFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(MIN_PORT, MAX_PORT, preferences.getLibraryPortNumber());
        // The converter yields 0 for blank or unparsable text, so a bad edit produces a value
        // rather than an exception.
        libraryPortFactory.setConverter(new PortStringConverter());
        spinnerLibraryPort.setValueFactory(libraryPortFactory);
        bindPortValidation(spinnerLibraryPort, MIN_PORT, MAX_PORT);

        SpinnerValueFactory.IntegerSpinnerValueFactory adminPortFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(MIN_PORT, MAX_PORT, preferences.getAdminPortNumber());
        adminPortFactory.setConverter(new PortStringConverter());
        spinnerAdminPort.setValueFactory(adminPortFactory);
        bindPortValidation(spinnerAdminPort, MIN_PORT, MAX_PORT);

        // Checkboxes start from the saved values, and their changes reach preferences only through
        // savePreferences.
        checkboxRemoteAdmin.setSelected(preferences.isRemoteAdminEnabled());
        checkboxStartup.setSelected(preferences.doMinimizeOnStartup());
        checkboxTray.setSelected(preferences.doMinimizeToTray());
    }

    /**
     * Read by IxranixApp at startup. It reflects the saved preferences, not checkbox changes
     * that have not been saved.
     */
    boolean shouldMinimizeToTray() {
        return preferences.doMinimizeToTray();
    }

    /**
     * Reads the saved value, like shouldMinimizeToTray, not the checkbox.
     */
    boolean shouldMinimizeOnStartup() {
        return preferences.doMinimizeOnStartup();
    }

    @FXML
    private void exploreLogFolder() throws IOException {
        // Desktop calls into GTK, which hangs on the FX thread, so the folder opens on a thread of its own.
        new Thread(() -> {
        try {
            // A failure is logged on this worker thread, and the error dialog is posted back to
            // the FX thread.
            Desktop.getDesktop().open(new File(Ixranix.getLogsDir()));
        } catch (IOException e) {
            String logMsg = "Could not open log folder";
            logger.error(logMsg, e);
            Platform.runLater(() -> ErrorDialog.show(e, false, logMsg));
        }
        }).start();
    }

    @FXML
    private void openLibrary() {
        String protocol = serverControl.isHttpsEnabled() ? "https" : "http";
        WebUtils.openInBrowser(protocol + "://localhost:" + preferences.getLibraryPortNumber() + getContextPath());
    }

    @FXML
    private void openAdmin() {
        String protocol = serverControl.isHttpsEnabled() ? "https" : "http";
        WebUtils.openInBrowser(protocol + "://localhost:" + preferences.getAdminPortNumber() + getContextPath() + "admin");
    }

    @FXML
    private void onApplyAndRestartClicked() throws Exception {

        // Validation comes before any stop, so an invalid pair leaves the running server and the
        // saved preferences untouched.
        String errorMessage = validatePorts();
        if (errorMessage != null) {
            showWarning("Wrong configuration parameters", errorMessage);
            return;
        }

        logger.info("Applying preferences modifications and restarting server");
        // Order is stop, save, start, so the server comes back up after the new ports have been
        // written.
        serverControl.stopServer();
        savePreferences();
        FeedingHints hints = new FeedingHints(false, false, false, false, false);
        serverControl.startServer(hints);
    }

    @FXML
    void onStopAndExitClicked() {
        // Also called by IxranixApp after exit confirmation. It always ends the process with
        // status 0 and stops the server even when settings are invalid.
        String errorMessage = validatePorts();
        if (errorMessage != null) {
            // invalid settings are reported and not saved
            showWarning("Wrong configuration parameters", errorMessage + "\nModified settings will not be saved");
        }
        logger.info("Stopping Ixranix at user's request");
        serverControl.stopServer();
        if (errorMessage == null) {
            // save corrected preferences
            savePreferences();
        }
        // The warning above blocks until dismissed, so the user sees it before the process ends.
        System.exit(0);
    }

    @FXML
    private void onRemoteAdminHelpClicked() {
        showInfo("Check this to allow access to the administration page from the network. \n\nWhen unchecked, you will only be able to access the administration page from this computer (recommended).");
    }

    /**
     * showAndWait blocks the calling FX handler until the user closes the alert.
     */
    private void showWarning(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText(header);
        alert.setContentText(content);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/guifx/icon.png"));
        alert.showAndWait();
    }

    private void showInfo(String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(content);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/guifx/icon.png"));
        alert.showAndWait();
    }

    private <T> void commitSpinnerText(Spinner<T> spinner) {
        // Commits the editor text to the spinner value through the value factory's converter.

        String spinnerText = spinner.getEditor().getText();

        SpinnerValueFactory<T> valueFactory = spinner.getValueFactory();
        // A missing factory or converter leaves the spinner value unchanged.
        if (valueFactory != null) {
            StringConverter<T> converter = valueFactory.getConverter();
            if (converter != null) {
                // Blank editor text becomes 0 through PortStringConverter, and that value goes
                // straight to setValue.
                T value = converter.fromString(spinnerText);
                valueFactory.setValue(value);
            }
        }
    }

    /**
     * Attaches two listeners: focus gain and loss commit the editor text, and every text change is
     * filtered.
     */
    private <T> void bindPortValidation(Spinner<T> spinner, int minPort, int maxPort) {

        // commit the editor text whenever the focus changes
        spinner.focusedProperty().addListener((observable, oldValue, newValue) -> commitSpinnerText(spinner));

        // keep only digits in the editor and reject values outside the port range
        StringProperty textProperty = spinner.getEditor().textProperty();

        textProperty.addListener((observable, oldValue, newValue) -> {

            // Non-digits are stripped, for example "8a0" becomes "80"; setting the text triggers
            // this listener again with the cleaned string.
            if (!newValue.matches("\\d*")) {
                textProperty.setValue(newValue.replaceAll("[^\\d]", ""));
            }

            if (!TextUtils.isBlank(newValue)) {
                try {
                    int val = Integer.valueOf(newValue);
                    // Out-of-range numbers revert the edit. For example, typing a sixth digit into
                    // 65535 gives 655350, which is reset to 65535. Blank text passes and is left
                    // to the converter.
                    if (val < minPort || val > maxPort) {
                        textProperty.setValue(oldValue);
                    }
                } catch (Exception e) {
                    // A parse failure also reverts, for example a digit string too long for an
                    // int.
                    textProperty.setValue(oldValue);
                }
            }
        });

    }


    private String getContextPath() {
        String contextPath = preferences.getReverseProxyPrefix();
        // A blank prefix gives "/" and prefix books gives "/books/", so callers can append a path
        // directly.
        contextPath = TextUtils.isBlank(contextPath) ? "/" : "/" + contextPath + "/";
        return contextPath;
    }

    private String validatePorts() {
        String errorMessage;

        // Checks for null first, then compares int values, since == on two Integer objects would
        // compare identity; returns null when both ports are valid.
        if (spinnerLibraryPort.getValue() == null || spinnerAdminPort.getValue() == null) {
            errorMessage = "Both library and admin port must be defined";
        } else if (spinnerLibraryPort.getValue().intValue() == spinnerAdminPort.getValue().intValue()) {
            errorMessage = "Library and admin port must be different";
        } else {
            errorMessage = null;
        }
        return errorMessage;
    }

    private void savePreferences() {
        // The five control values are copied into the in-memory preferences before saving, so they
        // change even if the save then fails.
        WritableUserPreferences pref = (WritableUserPreferences) preferences;
        pref.setLibraryPortNumber(spinnerLibraryPort.getValue());
        pref.setAdminPortNumber(spinnerAdminPort.getValue());
        pref.setRemoteAdminEnabled(checkboxRemoteAdmin.isSelected());
        pref.setMinimizeToTray(checkboxTray.isSelected());
        pref.setMinimizeOnStartup(checkboxStartup.isSelected());
        try {
            Ixranix.savePreferences(preferences);
        } catch (IOException e) {
            String logMsg = "Could not save preferences";
            logger.error(logMsg, e);
            // A save failure is reported but not rethrown, so callers carry on; apply still
            // restarts the server, and exit still ends the process.
            ErrorDialog.show(e, false, logMsg);
        }
    }

}
