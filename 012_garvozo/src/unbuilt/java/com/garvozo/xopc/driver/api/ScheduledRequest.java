/*
 * Wraps a Request so that it repeats at a fixed rate. After a send is refused, a response
 * completes with Done, or a failure is reported, this same object is posted back to the
 * RequestCycle with a delay worked out in reschedule. The post, send and receive times are kept in
 * volatile fields so that every thread sees the latest values. Each received response also reports
 * the time spent queued and the time on the wire to the diagnostics bus, when one is present. Once
 * canceled, the request stops rescheduling itself, and equality depends only on its items and
 * rate.
 */
package com.garvozo.xopc.driver.api;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;

public class ScheduledRequest<M> implements Request<M> {

    /**
     * Lower bound for every delay that reschedule computes, so a request is never posted with a
     * negative delay.
     */
    private static final int minimumDelay = 0;
    private volatile boolean canceled = false;

    /**
     * A value of -1 means "not yet recorded". Both reschedule and the diagnostics need all three
     * timestamps to be greater than zero before they use them.
     */
    private volatile long lastSend = -1;
    private volatile long lastPost = -1;
    private volatile long lastReceive = -1;
    /**
     * Starts with the value given to the constructor. It is changed only by reschedule, and only
     * once all three timestamps are known.
     */
    private volatile long idealSendTime = -1;

    private volatile Timer.Context context;

    private final Request<M> request;
    private final RequestCycle<M> requestCycle;
    private final int rate;
    private final List<AggregateSubscriptionItem> items;

    public ScheduledRequest(Request<M> request, RequestCycle<M> requestCycle, int rate, List<AggregateSubscriptionItem> items, long idealSendTime) {
        this.request = request;
        this.requestCycle = requestCycle;
        this.rate = rate;
        this.items = items;
        this.idealSendTime = idealSendTime;
    }

    /**
     * The send time is recorded before handing off to the wrapped request, so queue and execution
     * times are measured from this attempt.
     */
    public boolean sendMessage() {
        if (canceled) {
            return false;
        }

        lastSend = System.currentTimeMillis();

        // Return true if message sent
        if (request.sendMessage()) {
            return true;

        } else {
            // When the wrapped request does not send, it is reposted at once. Here lastReceive
            // comes from an earlier cycle and is older than the new lastSend, so reschedule counts
            // the full getTimeout() as wire time, which usually pushes the delay down to
            // minimumDelay.
            context = null; // Don't track things that didn't
                            // really get sent

            reschedule();
            return false;
        }
    }

    @Override
    public Object getKey() {
        return request.getKey();
    }

    /**
     * Once canceled, this returns Done without calling the wrapped request and does not repost
     * itself.
     */
    public ReceiveAction receiveMessage(M m, Object requestKey) {
        if (canceled) {
            return ReceiveAction.Done;
        }

        try {
            if (context != null) {
                context.stop();
                context = null;
            }

            ReceiveAction action = request.receiveMessage(m, requestKey);
            // The receive time is taken after the wrapped request has handled the response, so the
            // execution time includes that handling.
            lastReceive = System.currentTimeMillis();

            maybeSendSamplingDiagnostics();

            // Only Done reschedules. Any other action leaves the request unposted here, waiting
            // for more calls.
            if (action == ReceiveAction.Done) {
                reschedule();
            }

            return action;

        } catch (Throwable t) {
            LoggerEx logger = LoggerEx.newBuilder().build(getClass());
            String errorMessage = String.format("Uncaught Throwable invoking %s#receiveMessage: %s",
                request.getClass(), t);
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, errorMessage);

            // After an uncaught Throwable, the request is reposted after the full rate. The
            // timestamps are not updated, and Done is returned so the caller stops waiting on this
            // cycle.
            requestCycle.postRequest(this, rate);

            return ReceiveAction.Done;
        }
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        // The wrapped request is told of the failure even when canceled, but only an uncanceled
        // request stamps lastReceive and reschedules.
        request.fail(type, state, ex);

        if (!canceled) {
            if (context != null) {
                context.stop();
                context = null;
            }

            lastReceive = System.currentTimeMillis();

            reschedule();
        }
    }

    @Override
    public int getTimeout() {
        return request.getTimeout();
    }

    @Override
    public final boolean isRetryAllowed() {
        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return request.getPriority();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public List<AggregateSubscriptionItem> getItems() {
        return items;
    }

    public int getRate() {
        return rate;
    }

    public long getIdealSendTime() {
        return idealSendTime;
    }

    public long getLastSend() {
        return lastSend;
    }

    public long getLastPost() {
        return lastPost;
    }

    public long getLastReceive() {
        return lastReceive;
    }

    /**
     * Converts the millisecond timestamps to nanoseconds and uses the rate as the sampling group.
     * Example: post 1000, send 1030, receive 1080 gives a queue time of 30,000,000 ns and an
     * execution time of 50,000,000 ns.
     */
    private void maybeSendSamplingDiagnostics() {
        SamplingDiagnosticsBus diagnosticsBus = requestCycle.getDiagnosticsBus();

        if (diagnosticsBus != null && lastSend > 0 && lastPost > 0 && lastReceive > 0) {

            long executionDurationNanos = TimeUnit.NANOSECONDS.convert(
                lastReceive - lastSend,
                TimeUnit.MILLISECONDS
            );
            long queueDurationNanos = TimeUnit.NANOSECONDS.convert(
                lastSend - lastPost,
                TimeUnit.MILLISECONDS
            );

            // get sample group
            int samplingGroup = this.getRate();

            // send timings
            var timingData = new SamplingDiagnosticsEvent.ScheduledTimingData(samplingGroup, queueDurationNanos, executionDurationNanos);
            diagnosticsBus.send(timingData);
        }
    }

    /**
     * Computes the next delay as the rate minus the wire time and the queue time, then clamps it
     * to the range minimumDelay..rate. Example: rate 1000, lastPost 10000, lastSend 10020 and
     * lastReceive 10070 give 1000 - 50 - 20 = 930.
     */
    private void reschedule() {
        // Until all three timestamps are known, the request is reposted after the full rate, never
        // less than minimumDelay.
        long delay = Math.max(rate, minimumDelay);

        long now = System.currentTimeMillis();

        // Only adjust the delay once send, post and receive times are all known
        if (lastSend > 0 && lastPost > 0 && lastReceive > 0) {
            // Ok try and figure out an appropriate delay here
            delay = rate;

            // If lastReceive is older than lastSend, the current send has not been answered yet,
            // so the timeout stands in for the wire time.
            long timeOnWire = (lastReceive >= lastSend) ? (lastReceive - lastSend) : getTimeout();
            long timeInQueue = (lastSend - lastPost);

            // If our request was faster or slower than expected, adjust
            delay -= timeOnWire;

            // If we spent time queued up, adjust
            delay -= timeInQueue;

            delay = Math.min(delay, rate); // Don't ever make the delay larger than the rate
            delay = Math.max(delay, minimumDelay); // Don't ever underflow

            idealSendTime = now + delay;
        }

        // lastPost is set to the time the request should leave the queue, not to the time it was
        // posted. The next timeInQueue therefore measures only how late the send was.
        lastPost = now + delay;

        requestCycle.postRequest(this, delay);
    }

    /**
     * Only items and rate go into the hash and equality. The wrapped request and the timestamps do
     * not, so two schedules with the same items and rate compare equal.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        result = prime * result + rate;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScheduledRequest<?> other = (ScheduledRequest<?>) obj;
        if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;
        if (rate != other.rate)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return request != null ? String.format("ScheduledRequest[%s]", request) : "ScheduledRequest[null]";
    }
}
