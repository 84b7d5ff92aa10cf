/*
 * Handles throwables that reach the AWT event thread uncaught, through the hook ErrorUtil.init
 * registers, showing each with its class name and message.
 */
package com.garvozo.ignition.client.util.gui;

public class ErrorUtilAWTExceptionHandler {

    public ErrorUtilAWTExceptionHandler() {
    }

    public void handle(Throwable e) {
        if (e == null) {
            ErrorUtil.showError("Uncaught exception");
        } else {
            String msg = e.getMessage();
            if (msg != null) {
                ErrorUtil.showError("Uncaught " + e.getClass().getSimpleName() + ": " + msg, e);
            } else {
                ErrorUtil.showError("Uncaught " + e.getClass().getSimpleName(), e);
            }
        }
    }
}
