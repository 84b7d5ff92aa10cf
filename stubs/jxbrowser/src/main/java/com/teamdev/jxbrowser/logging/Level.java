// Stand-in for the engine's logging levels.
package com.teamdev.jxbrowser.logging;

/**
 * How much the engine logs, from everything (ALL) to nothing (OFF).
 */
public enum Level {
    ALL(java.util.logging.Level.ALL),
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO),
    WARNING(java.util.logging.Level.WARNING),
    ERROR(java.util.logging.Level.SEVERE),
    OFF(java.util.logging.Level.OFF);

    private final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }

    java.util.logging.Level julLevel() {
        return julLevel;
    }
}
