/*
 * Wraps a FragileSupplier as a JavaFX ScheduledService. Each scheduled run calls the supplier on a
 * background task; the supplier's return value becomes the service value, and anything it throws
 * fails that run.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.utils.FragileSupplier;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

public class SimpleScheduledService<T> extends ScheduledService<T> {

    LaunchLogger logger = LaunchLogger.newBuilder().build(SimpleScheduledService.class);

    FragileSupplier<T> callHandler;

    public SimpleScheduledService(FragileSupplier<T> callHandler) {
        this.callHandler = callHandler;
    }

    @Override
    protected Task<T> createTask() {
        // A new Task is built for every run because a JavaFX Task can run only once.
        return new Task<>() {
            @Override
            protected T call() throws Exception {
                 return callHandler.get();
            }
        };
    }
}
