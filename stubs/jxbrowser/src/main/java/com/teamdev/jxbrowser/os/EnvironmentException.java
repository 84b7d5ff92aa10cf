// Stand-in for the engine's error for an unsupported environment.
package com.teamdev.jxbrowser.os;

/**
 * The operating system or processor is not one the engine runs on.
 */
public class EnvironmentException extends RuntimeException {
    public EnvironmentException(String message) {
        super(message);
    }
}
