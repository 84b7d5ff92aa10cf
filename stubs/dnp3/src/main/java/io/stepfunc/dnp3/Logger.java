// Stand-in for io.stepfunc.dnp3.Logger of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Receives the log messages of the stack. */
public interface Logger {
    void onMessage(LogLevel level, String message);
}
