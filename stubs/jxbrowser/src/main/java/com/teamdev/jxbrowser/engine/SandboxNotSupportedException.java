// Stand-in for the engine's error when Chromium's sandbox cannot run on this system.
package com.teamdev.jxbrowser.engine;

/**
 * The operating system does not support Chromium's sandbox.
 */
public final class SandboxNotSupportedException extends RuntimeException {
    public SandboxNotSupportedException(String message) {
        super(message);
    }
}
