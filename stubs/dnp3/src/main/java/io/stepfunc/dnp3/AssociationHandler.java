// Stand-in for io.stepfunc.dnp3.AssociationHandler of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Gives the stack the master's clock for time synchronization. */
public interface AssociationHandler {
    UtcTimestamp getCurrentTime();
}
