// Stand-in for the engine's logger: writes to the java.util.logging logger
// "com.teamdev.jxbrowser", and to the file named by the "jxbrowser.logging.file" property.
package com.teamdev.jxbrowser.logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * The engine's log.
 */
public final class Logger {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");
    private static boolean fileHandlerAdded;

    private Logger() {
    }

    /**
     * Sets how much the engine logs.
     */
    public static void level(Level level) {
        LOGGER.setLevel(level.julLevel());
        addFileHandlerIfAsked();
    }

    public static void debug(String message) {
        log(java.util.logging.Level.FINE, message);
    }

    /**
     * Logs a message whose {0}, {1}... placeholders are filled with the arguments, the way
     * {@link java.text.MessageFormat} does.
     */
    public static void debug(String pattern, Object... arguments) {
        if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
            log(java.util.logging.Level.FINE, java.text.MessageFormat.format(pattern, arguments));
        }
    }

    public static void info(String message) {
        log(java.util.logging.Level.INFO, message);
    }

    public static void warn(String message) {
        log(java.util.logging.Level.WARNING, message);
    }

    public static void error(String message, Throwable error) {
        addFileHandlerIfAsked();
        LOGGER.log(java.util.logging.Level.SEVERE, message, error);
    }

    private static void log(java.util.logging.Level level, String message) {
        addFileHandlerIfAsked();
        LOGGER.log(level, message);
    }

    private static synchronized void addFileHandlerIfAsked() {
        String file = System.getProperty("jxbrowser.logging.file");
        if (fileHandlerAdded || file == null || file.isBlank()) {
            return;
        }
        fileHandlerAdded = true;
        try {
            FileHandler handler = new FileHandler(file, true);
            handler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(handler);
        } catch (IOException | SecurityException e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Unable to log to " + file, e);
        }
    }
}
