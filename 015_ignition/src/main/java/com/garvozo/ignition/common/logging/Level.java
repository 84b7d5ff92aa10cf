package com.garvozo.ignition.common.logging;

/**
 * The severity of a log event, independent of the logging implementation.
 */
public enum Level {
    /**
     * from() takes the first constant whose severity reaches the given one, so the constants must
     * stay in rising order.
     */
    TRACE(ch.qos.logback.classic.Level.TRACE),
    DEBUG(ch.qos.logback.classic.Level.DEBUG),
    INFO(ch.qos.logback.classic.Level.INFO),
    WARN(ch.qos.logback.classic.Level.WARN),
    ERROR(ch.qos.logback.classic.Level.ERROR);

    private final ch.qos.logback.classic.Level logbackLevel;

    Level(ch.qos.logback.classic.Level logbackLevel) {
        this.logbackLevel = logbackLevel;
    }

    /**
     * @return the logback level of the same severity
     */
    public ch.qos.logback.classic.Level toLogback() {
        return logbackLevel;
    }

    /**
     * @return the level with the given name, in any case ("warn", "WARN"); ALL counts as TRACE,
     * OFF as ERROR, and a null or unknown name gives DEBUG, as logback reads level names.
     */
    public static Level toLevel(String name) {
        return from(ch.qos.logback.classic.Level.toLevel(name));
    }

    /**
     * @return the level of the same severity as the logback level; ALL counts as TRACE and OFF as ERROR
     */
    public static Level from(ch.qos.logback.classic.Level level) {
        // A null logback level gives null here, while toLevel turns a null name into DEBUG.
        if (level == null) {
            return null;
        }
        for (Level l : values()) {
            if (l.logbackLevel.toInt() >= level.toInt()) {
                return l;
            }
        }
        // Reached only for levels above ERROR, such as OFF.
        return ERROR;
    }
}
