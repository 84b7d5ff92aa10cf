package com.garvozo.ignition.client.launch;

/**
 * Thrown when the bootstrap cannot set up or run a launch (no cache directory, no gateway
 * addresses, a failed restart ...). The message is shown to the user.
 */
public class LaunchException extends Exception {

    private static final long serialVersionUID = 1L;

    public LaunchException(String message) {
        super(message);
    }

    public LaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
