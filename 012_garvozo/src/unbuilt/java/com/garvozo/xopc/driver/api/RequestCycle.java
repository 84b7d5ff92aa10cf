package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.xopc.driver.api.requests.Request;

import org.jspecify.annotations.Nullable;

/**
 * A request cycle takes a group of Requests and takes care of the details of
 * sending those requests, keeping track of them while the cycle is in
 * progress, and handling them when they have completed their cycle.
 */
public interface RequestCycle<M> {

    /**
     * Allow the RequestCycle to start any threads, timers, or anything else
     * it needs to function.
     */
    void startup();

    /**
     * Shut down this request cycle and prevent any new requests from being
     * posted.
     *
     * @param driverShutdown true if the shutdown is happening at the driver level, false for device disconnects.
     */
    void shutdown(boolean driverShutdown);

    /**
     * Post a message to the queue to be delivered after 'ms' milliseconds
     * have passed.
     *
     * @param request Object providing details about the message, its
     * priority, or any anything else to assist with queueing and delivering the
     * request correctly.
     * @param ms Number of milliseconds to wait prior to posting the message.
     * A value of 0 means to post it immediately.
     */
    void postRequest(Request<M> request, long ms);

    /**
     * This is called by an object that waits on a dataLink for messages to arrive.
     * The key is used to identify the response to a given request.
     *
     * @param message the message that arrived from the device
     * @param key Key to identify the source request.
     */
    void messageArrived(M message, Object key);

    /**
     * Set the number of messages this RequestCycle should send in parallel with this device.
     *
     * @param concurrency Total of messages that can be sent in parallel
     */
    void setConcurrency(int concurrency);

    /**
     * Return the diagnostics bus of this request cycle, if there is one.
     *
     * See {@link SamplingDiagnosticsBus}
     */
    @Nullable
    SamplingDiagnosticsBus getDiagnosticsBus();

}
