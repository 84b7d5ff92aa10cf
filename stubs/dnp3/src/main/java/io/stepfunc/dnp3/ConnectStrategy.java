// Stand-in for io.stepfunc.dnp3.ConnectStrategy of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** How a TCP client channel retries its connection; the driver takes the defaults. */
public final class ConnectStrategy {
}
