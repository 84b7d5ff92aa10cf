/*
 * Defines the per-device request pipeline: start it, post delayed requests, feed replies back by
 * key, cap in-flight requests, and shut it down.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.xopc.driver.api.requests.Request;

import javax.annotation.Nullable;

public interface RequestCycle<M> {

    /**
     * Called when RequestCycle is started.
     */
    void startup();

    void shutdown(boolean driverShutdown);

    void postRequest(Request<M> request, long delay);

    void messageArrived(M message, Object key);

    void setConcurrency(int concurrency);

    @Nullable
    SamplingDiagnosticsBus getDiagnosticsBus();
}
