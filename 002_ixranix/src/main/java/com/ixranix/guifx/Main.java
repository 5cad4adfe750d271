package com.ixranix.guifx;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        // Starts the JavaFX runtime, which creates IxranixApp and calls its start method.
        Application.launch(IxranixApp.class, args);
    }
}
