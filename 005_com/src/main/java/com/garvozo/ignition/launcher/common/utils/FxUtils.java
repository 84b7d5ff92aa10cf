package com.garvozo.ignition.launcher.common.utils;

import com.sun.javafx.util.Utils;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class FxUtils {

    /**
     * Given a supplier, returns a future that will be completed with the value returned from the supplier.
     * If called on the JavaFX Application Thread, the supplier will execute immediately! If called on any
     * other thread, the supplier will execute in a later execution cycle of the FX thread.
     *
     * @param supplier - a method that returns a value, likely an FX method that needs to be called from the
     *                 JavaFX Application Thread.
     * @param <T>      The class to be returned by the supplier and future
     * @return a Future that will hold the value returned by the supplier
     */
    public static <T> CompletableFuture<T> supplyFxFuture(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // On the FX thread the supplier runs at once, so the future is already complete on return;
        // elsewhere it is queued.
        if (Platform.isFxApplicationThread()) {
            try {
                future.complete(supplier.get());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        } else {
            Platform.runLater(() -> {
                try {
                    future.complete(supplier.get());
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
        }
        return future;
    }

    /**
     * Gets the {@link Screen} containing the root node of the provided {@link Scene}.
     *
     * @param scene The scene to get the screen of
     */
    public static Screen getCurrentScreen(Scene scene) {
        // Utils comes from the internal com.sun.javafx package rather than the public JavaFX API.
        return Utils.getScreen(scene.getRoot());
    }

    /**
     * Checks whether the window associated with the provided {@link Stage} is taller or wider than the display.
     * If it is, the window will be resized to fit. This method dispatches onto the FxApplicationThread if
     * necessary.
     */
    public static void adjustForSmallDisplays(Stage stage) {
        adjustForSmallDisplays(stage.getScene().getWindow());
    }

    /**
     * Checks whether the provided {@link Window} is taller or wider than the display. If it is, the window
     * will be resized to fit. This method dispatches onto the FxApplicationThread if necessary.
     */
    public static void adjustForSmallDisplays(Window window) {
        if (Platform.isFxApplicationThread()) {
            adjustWindowForSmallDisplays(window);
        } else {
            Platform.runLater(() -> adjustWindowForSmallDisplays(window));
        }
    }

    private static void adjustWindowForSmallDisplays(Window window) {
        // Visual bounds leave out taskbars and docks, so a window clamped to them stays fully
        // usable.
        Rectangle2D bounds = getCurrentScreen(window.getScene()).getVisualBounds();
        boolean adjusted = false;
        if (window.getHeight() > bounds.getHeight()) {
            window.setHeight(bounds.getHeight());
            adjusted = true;
        }
        if (window.getWidth() > bounds.getWidth()) {
            window.setWidth(bounds.getWidth());
            adjusted = true;
        }
        // The window is recentered only when it was shrunk, so a window that fits keeps its
        // position.
        if (adjusted) {
            window.centerOnScreen();
        }
    }

    private FxUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated!");
    }
}
