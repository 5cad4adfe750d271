/*
 * Builds and shows a modal error alert whose header holds a short message and whose content area
 * holds the full stack trace of a throwable. Callers use the static show method. It builds and
 * displays the dialog only when Ixranix does not report headless mode, and otherwise does nothing.
 */
package com.ixranix.guifx;

import com.ixranix.Ixranix;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * User notification for unexpected error.
 */
public class ErrorDialog extends Alert {

    private ErrorDialog(Throwable throwable, boolean mustExit, String text) {
        super(AlertType.ERROR);
        setTitle("Error");
        initModality(Modality.APPLICATION_MODAL);

        // A null text falls back to the generic sentence, and mustExit appends the closing notice,
        // so (null, true) gives the generic sentence followed by the closing line. The flag only
        // changes the wording; the dialog ends nothing itself.
        if (text == null) {
            text = "An unexpected error occured.";
        }
        if (mustExit) {
            text += " \nThe application will close.";
        }
        setHeaderText(text);
        addIcon();

        Label label = new Label("Detailed message:");
        // The trace is shown read-only and unwrapped, and the unbounded max sizes let the text
        // area and grid stretch with the dialog.
        TextArea textArea = new TextArea(stackTraceToString(throwable));
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);
        getDialogPane().setContent(expContent);
    }

    public static void show(Throwable throwable, boolean appExit, String text) {
        if (!Ixranix.isHeadless()) {
            // showAndWait blocks the caller until the user dismisses the dialog.
            new ErrorDialog(throwable, appExit, text).showAndWait();
        }
    }

    private void addIcon() {
        // The alert's own window is reached through its dialog pane's scene so that it can carry
        // the application icon.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/guifx/icon.png"));
    }

    private String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the trace, with its causes, into the in-memory writer, whose
        // buffer becomes the text area's content.
        throwable.printStackTrace(pw);
        return sw.toString();
    }
}
