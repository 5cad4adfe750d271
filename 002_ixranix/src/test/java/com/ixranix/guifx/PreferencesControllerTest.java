/*
 * Starts the program's main window in this JVM against a temporary work directory, then drives the
 * preferences form on the JavaFX thread and checks the outcome through the saved preferences.json
 * and through socket connects to the two ports. Calls that touch the scene go through onFx, which
 * posts a task and blocks for its result. waitFor repeats such calls until the window or dialog it
 * looks for exists. The work directory and the port numbers are the state the steps share: the
 * file written before launch fixes the starting ports, and each step reads it back to see what was
 * saved.
 */
package com.ixranix.guifx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixranix.Ixranix;
import com.ixranix.TestServer;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the program with its window (in this JVM, under the test display) and drives the
 * preferences window as a user would: the port check of "Apply and restart", then a restart on
 * new ports.
 */
public class PreferencesControllerTest {

    /**
     * The test body runs on its own thread, so a blocked FX call or a dialog that never appears
     * stops the test after three minutes instead of hanging the run.
     */
    @Test
    @Timeout(value = 3, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void applyRefusesEqualPortsThenRestartsOnNewPorts() throws Exception {
        // A failed assumption skips the test rather than failing it when there is no X display or
        // AWT reports a headless environment.
        assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no display");
        Path workDir = Files.createTempDirectory("guitest");
        int libraryPort = TestServer.freePort(), adminPort = TestServer.freePort();
        // Written before main runs, so the program reads these two ports at startup and the first
        // isOpen checks have something to find.
        Files.writeString(workDir.resolve("preferences.json"),
                "{\"libraryPortNumber\":" + libraryPort + ",\"adminPortNumber\":" + adminPort + "}");
        // Launching the program in this JVM may install its own default handler; the finally block
        // puts the saved one back so it does not outlive this test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The window shows up asynchronously after main, so the stage is found by polling on
            // its title prefix rather than taken from a return value.
            Ixranix.main(new String[] {"--workdir", workDir.toString()});
            Stage stage = waitFor(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                    && ((Stage) w).getTitle().startsWith("Ixranix Server - Version ")).map(w -> (Stage) w).findFirst().orElse(null));
            assertEquals(800, stage.getScene().getWidth());
            assertTrue(isOpen(libraryPort) && isOpen(adminPort));

            // equal ports: warning, nothing saved, the server keeps running
            setPorts(stage, adminPort, adminPort);
            // Posted without waiting: if the button's handler shows the warning with a blocking
            // call, onFx would not return until the dialog closed, so the dialog is found by
            // polling instead.
            Platform.runLater(() -> button(stage, "Apply and restart").fire());
            // The warning is taken to be any other showing window whose scene root is a
            // DialogPane.
            DialogPane warning = waitFor(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing())
                    .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null));
            assertEquals("Wrong configuration parameters", warning.getHeaderText());
            assertEquals("Library and admin port must be different", warning.getContentText());
            // Pressing OK closes the dialog, and only after that is the file checked to be
            // unchanged and the old port checked to be still open.
            onFx(() -> { ((Button) warning.lookupButton(ButtonType.OK)).fire(); return null; });
            // The library port is still the one written before launch, so refusing equal ports
            // saved nothing.
            assertEquals(libraryPort, savedPrefs(workDir).get("libraryPortNumber").asInt());
            assertTrue(isOpen(libraryPort));

            // new ports: saved, and the server restarts on them
            int newLibraryPort = TestServer.freePort(), newAdminPort = TestServer.freePort();
            setPorts(stage, newLibraryPort, newAdminPort);
            // This time the handler is awaited, so the checks below assume the file is written and
            // the server is listening on the new ports by the time the handler has returned.
            onFx(() -> { button(stage, "Apply and restart").fire(); return null; });
            assertEquals(newLibraryPort, savedPrefs(workDir).get("libraryPortNumber").asInt());
            assertEquals(newAdminPort, savedPrefs(workDir).get("adminPortNumber").asInt());
            assertTrue(isOpen(newLibraryPort) && isOpen(newAdminPort));
            // A refused connection throws an IOException subclass, so this checks that nothing
            // listens on the old library port any more.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", libraryPort).close());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Reads the file again on every call, so each assertion sees what is on disk at that moment.
     */
    private static JsonNode savedPrefs(Path workDir) throws IOException {
        return new ObjectMapper().readTree(workDir.resolve("preferences.json").toFile());
    }

    @SuppressWarnings("unchecked")
    private static void setPorts(Stage stage, int libraryPort, int adminPort) throws Exception {
        // Spinner values are changed through their value factories on the FX thread, since scene
        // graph changes belong on that thread.
        onFx(() -> {
            ((Spinner<Integer>) stage.getScene().lookup("#spinnerLibraryPort")).getValueFactory().setValue(libraryPort);
            ((Spinner<Integer>) stage.getScene().lookup("#spinnerAdminPort")).getValueFactory().setValue(adminPort);
            return null;
        });
    }

    private static Button button(Stage stage, String text) {
        // lookupAll matches nodes with the "button" style class anywhere under the root; the first
        // one whose text matches exactly is returned, and a missing button fails the test with an
        // AssertionError.
        for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
            if (node instanceof Button && text.equals(((Button) node).getText())) {
                return (Button) node;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private static boolean isOpen(int port) {
        // Returns true only if something accepts a loopback connection on the port; the socket is
        // closed at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static <T> T onFx(Callable<T> callable) throws Exception {
        // Exceptions thrown by the callable come back wrapped in an ExecutionException from get,
        // and a task that has not run within 30 seconds ends in a TimeoutException.
        FutureTask<T> task = new FutureTask<>(callable);
        // Platform.runLater throws IllegalStateException while the FX toolkit is not yet
        // initialized, which is the case waitFor ignores.
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Polls on the FX thread until the callable gives a value. */
    private static <T> T waitFor(Callable<T> callable) throws Exception {
        // A 60 second deadline with a 200 ms pause between tries gives about 300 attempts before
        // the test fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                T value = onFx(callable);
                if (value != null) {
                    return value;
                }
            } catch (IllegalStateException e) {
                // toolkit not started yet
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out");
    }
}
