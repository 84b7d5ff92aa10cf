/*
 * Checked exception, with an optional cause, raised when a route mounter's configuration fails
 * validation.
 */
package com.garvozo.ignition.gateway.dataroutes;

public class RouteMounterValidationException extends Exception {
    public RouteMounterValidationException(String msg) {
        super(msg);
    }

    public RouteMounterValidationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
