// Stand-in for io.stepfunc.dnp3.EndpointList of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The host:port endpoints that a TCP client channel connects to. */
public final class EndpointList {
    public final String mainEndpoint;

    public EndpointList(String mainEndpoint) {
        this.mainEndpoint = mainEndpoint;
    }

    @Override
    public String toString() {
        return mainEndpoint;
    }
}
