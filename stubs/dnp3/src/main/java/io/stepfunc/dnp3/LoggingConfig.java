// Stand-in for io.stepfunc.dnp3.LoggingConfig of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** How the stack formats its log messages. */
public final class LoggingConfig {
    public LogLevel level = LogLevel.INFO;
    public boolean printLevel = true;
    public TimeFormat timeFormat = TimeFormat.SYSTEM;

    public LoggingConfig withPrintLevel(boolean value) {
        this.printLevel = value;
        return this;
    }

    public LoggingConfig withTimeFormat(TimeFormat value) {
        this.timeFormat = value;
        return this;
    }
}
