package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.model.ConnectionTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.util.Duration;

import javax.net.ssl.SSLException;

public class GatewayConnectSupplier implements FragileSupplier<GatewayInfoBean> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build("GatewayConnect");
    private final AtomicBoolean cancelled;
    private final BaseApplicationConfig launchConfigBean;
    private final SimpleObjectProperty<ConnectionTarget> targetGateway;
    private final SimpleIntegerProperty secondsRemaining;
    private final SimpleIntegerProperty retries;
    private final List<ConnectionTarget> gatewaysToTry;
    private final int timeout;
    private final int totalRetries;

    /**
     * Create a supplier that connects to one of the given gateways.
     *
     * @param launchConfigBean the configuration to connect with (eg, launch json, deploy json).
     * @param gatewaysToTry A list connectionTargets to try to connect to. One of these will then be chosen by this class and return.
     * @param targetGateway A property that this supplier will set every time it decides to try to connect to a gateway.
     * @param secondsRemaining A property that this supplier will set to update the ui with timeout length remaining.
     * @param retries A property that this supplier will set to update the ui with the current number of retries.
     * @param totalRetries the total number of retries for this supplier. -1 means keep retrying indefinitely.
     */
    public GatewayConnectSupplier(
        BaseApplicationConfig launchConfigBean,
        List<ConnectionTarget> gatewaysToTry,
        SimpleObjectProperty<ConnectionTarget> targetGateway,
        SimpleIntegerProperty secondsRemaining,
        SimpleIntegerProperty retries,
        int totalRetries
    ) {
        this.launchConfigBean = launchConfigBean;
        this.gatewaysToTry = gatewaysToTry;
        this.targetGateway = targetGateway;
        this.secondsRemaining = secondsRemaining;
        this.retries = retries;
        cancelled = new AtomicBoolean(false);
        // The starting value of secondsRemaining becomes the per-gateway timeout, so the caller
        // must set it before constructing; the countdown in attemptToConnect resets it back to
        // this value after each attempt.
        timeout = secondsRemaining.get();
        this.totalRetries = totalRetries;
    }


    /**
     * Communicate to the endpoint, returning upon the first success
     * or a SSL certificate validation exception on any endpoint.
     *
     * @return The first endpoint that was a success
     * @throws GatewayConnectionException in the case of an inability to connect
     */
    @Override
    public GatewayInfoBean get() throws GatewayConnectionException, SSLException {
        // Works on a copy so the fallback filtering below never changes the caller's list, which
        // is still read unfiltered when the fallback is picked later.
        List<ConnectionTarget> gateways = new ArrayList<>(gatewaysToTry);
        // remove any fallback entries from the supplier if we are not retrying indefinitely.
        if (totalRetries != -1) {
            // With unlimited retries the fallback entries stay in the rotation; with a retry limit
            // they are only tried once, after the limit is reached.
            gateways.removeIf(connectionTarget ->
                connectionTarget.getRole().equals(ConnectionTarget.Role.FALLBACK.toString()));
        }
        try {
            while (true) {
                for (ConnectionTarget target : gateways) {
                    if (cancelled.get()) {
                        return null;
                    }
                    targetGateway.setValue(target);
                    GatewayInfoBean gatewayInfoBean = attemptToConnect(target);
                    if (gatewayInfoBean != null) {
                        return gatewayInfoBean;
                    } else {
                        target.attemptedRetriesProperty().set(target.attemptedRetriesProperty().get() + 1);
                        if (retries.get() == 0) {
                            LOGGER.infof("Connect attempt to gateway %s failed", target.getGatewayAddress());
                        } else {
                            LOGGER.infof(
                                "Retry attempt %d to gateway %s failed",
                                retries.get(),
                                target.getGatewayAddress()
                            );
                        }
                    }
                }
                // The increment is posted to the FX thread, so the read of retries just below may
                // still see the old value; the limit check can therefore take one extra pass to
                // trip.
                Platform.runLater(() -> {
                    retries.set(retries.get() + 1);
                });
                // if retries exceeds max, attempt any provided fallback before throwing a GatewayConnectionException
                if (totalRetries != -1 && retries.get() >= totalRetries) {
                    // Undoes the last increment so the UI shows the number of retries actually
                    // made rather than one past the limit.
                    Platform.runLater(() -> retries.set(retries.get() - 1));
                    if (cancelled.get()) {
                        return null;
                    }
                    if (launchConfigBean instanceof ApplicationLaunchConfigBean && ((ApplicationLaunchConfigBean) launchConfigBean).getFallbackApplication() != null) {

                        // Assumes the fallback target is the last element of the unfiltered list;
                        // an empty list would throw here.
                        ConnectionTarget target = gatewaysToTry.get(gatewaysToTry.size() - 1);
                        targetGateway.setValue(target);
                        LOGGER.infof(
                            "Attempting fallback gateway %s..",
                            target.getGatewayAddress()
                        );
                        GatewayInfoBean gatewayInfoBean = attemptToConnect(
                            target
                        );
                        if (gatewayInfoBean != null) {
                            return gatewayInfoBean;
                        } else {
                            LOGGER.infof(
                                "Fallback gateway %s connect attempt failed",
                                ((ApplicationLaunchConfigBean) launchConfigBean).getFallbackApplication().getGatewayAddress()
                            );
                        }

                    }
                    // Leaves the loop so the method ends with the generic "Unable to communicate"
                    // exception.
                    break;
                }
            } // end while (true)
        } catch (SSLException e) { //No sense in retrying if we have invalid certificates
            throw e;
        } catch (IOException | InterruptedException | StringUtils.PatternConformanceException e) {
            throw new GatewayConnectionException("Gateway Communication Exception", e);
        }
        throw new GatewayConnectionException("Unable to communicate with Gateway");
    }

    /**
     * Polls one gateway about once a second until it answers as running and active, the countdown
     * runs out, a terminal state ends the attempt, or the supplier is cancelled. Returns null on
     * every outcome except success.
     */
    private GatewayInfoBean attemptToConnect(ConnectionTarget target) throws IOException, InterruptedException, StringUtils.PatternConformanceException {
        String gatewayAddress = target.getGatewayAddress();
        LOGGER.infof("Attempting to connect to gateway %s...", gatewayAddress);

        AtomicBoolean keepTrying = new AtomicBoolean(true);

        // Set up a timeout timeline that will count down to zero over the course of
        // (timeout) seconds.
        // The seconds remaining property shouldn't be able to exceed the timeout number.
        Timeline timeoutTimeline = new Timeline(
            new KeyFrame(
                Duration.seconds(1),
                tick -> Platform.runLater(() -> secondsRemaining.set(secondsRemaining.get() - 1))
            )
        );

        // One-second frames repeated timeout times, so a timeout of 10 gives a 10 second window; a
        // timeout of 0 or less does not give a countdown.
        timeoutTimeline.setCycleCount(timeout);
        // The finished handler is the only thing that ends the polling loop, so early exits below
        // stop the timeline and call this handler directly.
        timeoutTimeline.setOnFinished(event -> {
            keepTrying.set(false);
            // It can be confusing when the 0 seconds remaining but still actively trying to connect.  Reset the time so an endless loop doesn't appear
            // when moving from one failed endpoint to the next.
            secondsRemaining.set(timeout);
        });
        timeoutTimeline.play();

        while (keepTrying.get()) {
            LOGGER.debugf("checking state of gateway %s", gatewayAddress);
            GatewayCommUtil.ContextState state = GatewayCommUtil.getGatewayContextState(
                gatewayAddress,
                secondsRemaining.get()
            );
            LOGGER.debugf("gateway '%s' state: %s", gatewayAddress, state);
            switch (state) {
                case RUNNING:
                    GatewayInfoBean gatewayInfoBean = GatewayCommUtil.getGatewayInfo(
                        gatewayAddress
                    );
                    if (LaunchUtil.isGatewayTooOld(gatewayInfoBean.getPlatformVersion())) {
                        state = GatewayCommUtil.ContextState.INCOMPATIBLE;
                        timeoutTimeline.stop();
                        // Calling stop() does not fire the finished handler, so the handler is run
                        // by hand to clear keepTrying and reset the countdown.
                        Platform.runLater(() -> timeoutTimeline.getOnFinished().handle(new ActionEvent()));
                        break;
                    }
                    if (gatewayInfoBean.getRedundantNodeActiveStatus().equals(GatewayInfoBean.RedundantActiveStatus.ACTIVE)) {
                        return gatewayInfoBean;
                    } else {
                        state = GatewayCommUtil.ContextState.INACTIVE;
                        timeoutTimeline.stop();
                        Platform.runLater(() -> timeoutTimeline.getOnFinished().handle(new ActionEvent()));
                        break;
                    }
                case SSL_CERTIFICATE_MISSING:
                    // If the exception is not an SSLException, the loop keeps polling until the
                    // timeout.
                    Exception exception = state.getThrownException();
                    if (exception instanceof SSLException) {
                        timeoutTimeline.stop();
                        throw (SSLException) exception;
                    }
                    break;
                case STOPPED:
                case INVALID_ADDRESS:
                case FAULTED:
                    if (state == GatewayCommUtil.ContextState.FAULTED) {
                        if (state.getFaultedReason() != null) {
                            LOGGER.warnf("Gateway %s faulted exception: %s", gatewayAddress, state.getFaultedReason());
                        }
                    }
                // STOPPED, INVALID_ADDRESS and FAULTED fall through to here on purpose, so all
                // four give up on this gateway at once.
                case INCOMPATIBLE:
                    timeoutTimeline.stop();
                    Platform.runLater(() -> timeoutTimeline.getOnFinished().handle(new ActionEvent()));
                    break;
            }
            // Runs only when the switch did not return or throw, so the last state seen stays
            // visible on the target.
            target.contextStateProperty().setValue(state);
            if (cancelled.get()) return null;
            // The handler posted by runLater clears keepTrying later, so the loop may run one more
            // time before it ends.
            Thread.sleep(1000);
        }
        return null;
    }

    /**
     * Cancel this supplier. This will cause {@link #get()} to return {@code null}
     *
     * @param cancel whether to cancel or not.
     */
    public void setCancelled(boolean cancel) {
        cancelled.set(cancel);
    }


    /**
     * Thrown by {@link GatewayConnectSupplier#get()} when no gateway could be communicated with.
     */
    public static class GatewayConnectionException extends Exception {

        public GatewayConnectionException(String s) {
            super(s);
        }

        public GatewayConnectionException(String s, Exception e) {
            super(s, e);
        }

    }

}
