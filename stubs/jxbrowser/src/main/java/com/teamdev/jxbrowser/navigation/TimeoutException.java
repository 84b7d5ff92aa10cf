// Stand-in for the engine's error for a load that did not finish in time.
package com.teamdev.jxbrowser.navigation;

/**
 * A load did not finish within the time given.
 */
public class TimeoutException extends RuntimeException {
    public TimeoutException(String message) {
        super(message);
    }
}
