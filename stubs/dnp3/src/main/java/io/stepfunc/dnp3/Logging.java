// Stand-in for io.stepfunc.dnp3.Logging of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.time.Instant;

/** Where the stack sends its log messages. */
public final class Logging {
    private static volatile LoggingConfig config = new LoggingConfig();
    private static volatile Logger logger;

    private Logging() {
    }

    public static void configure(LoggingConfig config, Logger logger) {
        Logging.config = config;
        Logging.logger = logger;
    }

    static void log(LogLevel level, String message) {
        Logger l = logger;
        LoggingConfig c = config;
        if (l == null || level.ordinal() > c.level.ordinal()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (c.timeFormat != TimeFormat.NONE) {
            line.append(Instant.now()).append(' ');
        }
        if (c.printLevel) {
            line.append(level).append(' ');
        }
        l.onMessage(level, line.append(message).toString());
    }
}
