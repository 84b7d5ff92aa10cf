/*
 * Periodically asks one or more gateways for their context state and reports a single combined
 * state. Each scheduled run calls runningOrUnknown on the shared daemon thread pool. That method
 * queries every address and keeps the minimum by ContextState's natural order. When more than one
 * address is given, a running gateway whose redundant node is not active counts as INACTIVE.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.StringUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.util.Duration;

public class StatusPingService extends SimpleScheduledService<GatewayCommUtil.ContextState> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(StatusPingService.class);
    private static final ExecutorService EXECUTOR_SERVICE =
            Executors.newCachedThreadPool(new DaemonThreadFactory("status-ping-thread-%s"));

    /**
     * Both values are read from system properties. PERIOD is turned into seconds for the schedule,
     * and TIMEOUT is passed as is to getGatewayContextState for each gateway.
     */
    private static final int PERIOD = Integer.getInteger("ignition.status.period", 5);
    private static final int TIMEOUT = Integer.getInteger("ignition.status.timeout", 3);

    public StatusPingService(String gatewayAddress) {
        this(List.of(gatewayAddress));
    }

    public StatusPingService(List<String> gatewayAddresses) {
        // The lambda keeps a reference to the given list, so every period re-checks the same
        // addresses through runningOrUnknown.
        super(() -> runningOrUnknown(gatewayAddresses));
        setExecutor(EXECUTOR_SERVICE);
        setPeriod(Duration.seconds(PERIOD));
    }

    /**
     * Checks every given gateway and combines the results into the lowest status in natural order.
     *
     * @param gatewayAddresses the addresses of the gateways to check, e.g. both nodes of a redundant pair.
     * @return the combined {@link GatewayCommUtil.ContextState}, or UNKNOWN if no address was given
     */
    private static GatewayCommUtil.ContextState runningOrUnknown(List<String> gatewayAddresses) {
        // min follows the enum's declaration order, so a single gateway in an earlier-declared
        // state decides the combined result, and an empty list yields UNKNOWN. isRedundant is true
        // only for two or more addresses, so the single-address constructor never triggers the
        // active-node check.
        return gatewayAddresses.stream()
                .peek(gw -> LOGGER.debugf("Checking gateway: %s", gw))
                .map(gw -> getStatus(gw, gatewayAddresses.size() > 1))
                .peek(status -> LOGGER.debugf("Gateway status '%s'", status))
                .min(Comparator.naturalOrder())
                .orElse(GatewayCommUtil.ContextState.UNKNOWN);
    }

    @Override
    protected void failed() {
        super.failed();
        LOGGER.errorf("Service failed");
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        LOGGER.tracef("Service cancelled");
    }

    private static GatewayCommUtil.ContextState getStatus(String gatewayAddress, boolean isRedundant) {
        GatewayCommUtil.ContextState state = GatewayCommUtil.getGatewayContextState(gatewayAddress, TIMEOUT);
        // Only a RUNNING answer is refined. The extra getGatewayInfo request is not given TIMEOUT.
        if (isRedundant && GatewayCommUtil.ContextState.RUNNING == state) {
            // If that request throws IOException, or its reply fails pattern conformance (which is
            // logged), the state stays RUNNING.
            try {
                GatewayInfoBean gatewayInfoBean = GatewayCommUtil.getGatewayInfo(gatewayAddress);
                if (!gatewayInfoBean.getRedundantNodeActiveStatus()
                        .equals(GatewayInfoBean.RedundantActiveStatus.ACTIVE)
                ) {
                    state = GatewayCommUtil.ContextState.INACTIVE;
                }
            } catch (StringUtils.PatternConformanceException e) {
                LOGGER.warnf("Unexpected response for gateway info", e);
            } catch (IOException ignored) {}
        }
        return state;
    }
}
