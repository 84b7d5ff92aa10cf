// Stand-in for the engine's connection to its Chromium process. The stand-in starts no such
// process: every call through the connection fails with IllegalStateException, saying so.
package com.teamdev.jxbrowser.internal.rpc.transport;

/**
 * The channel over which the engine's service stubs call into the Chromium process.
 */
public final class Connection {

    private final String name;

    public Connection(String name) {
        this.name = name;
    }

    /**
     * Sends one request of a service and returns its reply.
     *
     * @throws IllegalStateException always: the stand-in has no Chromium process to answer
     */
    public <T> T call(String service, String method, Object request) {
        throw new IllegalStateException(String.format(
            "%s.%s is not available: the browser engine stand-in (%s) runs no Chromium process",
            service, method, name));
    }

    @Override
    public String toString() {
        return "Connection[" + name + "]";
    }
}
