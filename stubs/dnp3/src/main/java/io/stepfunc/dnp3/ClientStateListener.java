// Stand-in for io.stepfunc.dnp3.ClientStateListener of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Told each time the state of a TCP client channel changes. */
public interface ClientStateListener {
    void onChange(ClientState state);
}
