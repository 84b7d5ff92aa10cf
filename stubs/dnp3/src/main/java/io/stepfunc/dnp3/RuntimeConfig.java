// Stand-in for io.stepfunc.dnp3.RuntimeConfig of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Settings of a runtime; the driver takes the defaults. */
public final class RuntimeConfig {
}
