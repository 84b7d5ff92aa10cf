/*
 * Adapts a supplier that may throw into a JavaFX Service, so its work runs on a background thread
 * and its result or exception is delivered through the service's value and failure state.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.utils.FragileSupplier;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Runs a FragileSupplier once per start(). Any exception the supplier throws becomes the service's
 * failure.
 */
public class SimpleService<T> extends Service<T> {

    LaunchLogger logger = LaunchLogger.newBuilder().build(SimpleScheduledService.class);

    FragileSupplier<T> callHandler;

    public SimpleService(FragileSupplier<T> callHandler) {
        this.callHandler = callHandler;
    }

    @Override
    protected Task<T> createTask() {
        // A new Task is built on each start because a JavaFX Task can run only once.
        return new Task<>() {
            @Override
            protected T call() throws Exception {
                return callHandler.get();
            }
        };
    }
}
