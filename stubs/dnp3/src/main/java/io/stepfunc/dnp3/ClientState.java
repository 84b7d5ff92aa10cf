// Stand-in for io.stepfunc.dnp3.ClientState of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum ClientState {
    DISABLED,
    CONNECTING,
    CONNECTED,
    WAIT_AFTER_FAILED_CONNECT,
    WAIT_AFTER_DISCONNECT,
    SHUTDOWN
}
