package com.garvozo.ignition.launcher.common.model;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One gateway that a connect attempt may try, with the attempts made on it and the state it last
 * answered with (both shown in the connect dialog's details table).
 */
public class ConnectionTarget {

    /**
     * Why the gateway is in the list: the application's own gateway, one of its redundant backups,
     * or the gateway of its fallback application.
     */
    public enum Role {
        PRIMARY,
        BACKUP,
        FALLBACK
    }

    private final String gatewayAddress;
    private final Role role;
    private final int timeout;
    /**
     * Starts at zero retries and UNKNOWN state; JavaFX properties let the details table follow
     * updates.
     */
    private final IntegerProperty attemptedRetries = new SimpleIntegerProperty(0);
    private final ObjectProperty<GatewayCommUtil.ContextState> contextState =
        new SimpleObjectProperty<>(GatewayCommUtil.ContextState.UNKNOWN);

    public ConnectionTarget(String gatewayAddress, Role role, int timeout) {
        this.gatewayAddress = gatewayAddress;
        this.role = role;
        this.timeout = timeout;
    }

    /**
     * The targets of an application, each with the application's own timeout.
     */
    public static List<ConnectionTarget> getTargets(ApplicationLaunchConfigBean launchConfigBean) {
        return getTargets(launchConfigBean, launchConfigBean.getTimeout());
    }

    /**
     * The application's gateway first, then its redundant backups where the launcher supports
     * redundancy, and last the gateway of its fallback application, if it has one.
     *
     * @param timeout seconds each target is given to answer
     */
    public static List<ConnectionTarget> getTargets(BaseApplicationConfig launchConfigBean, int timeout) {
        List<ConnectionTarget> targets = new ArrayList<>();
        // Every target gets the same timeout.
        targets.add(new ConnectionTarget(launchConfigBean.getGatewayAddress(), Role.PRIMARY, timeout));
        // Without redundancy support, the list holds at most the primary and the fallback.
        if (BaseLauncher.REDUNDANCY_SUPPORTED) {
            // getGatewayInfo() is dereferenced here, so it must not be null when redundancy is
            // supported.
            for (String backup : launchConfigBean.getGatewayInfo().getRedundantBackups()) {
                targets.add(new ConnectionTarget(backup, Role.BACKUP, timeout));
            }
        }
        // Only an ApplicationLaunchConfigBean can contribute a FALLBACK target, and only its
        // fallback's own address is added, not that gateway's backups.
        if (launchConfigBean instanceof ApplicationLaunchConfigBean appBean && appBean.getFallbackApplication() != null) {
            targets.add(new ConnectionTarget(appBean.getFallbackApplication().getGatewayAddress(), Role.FALLBACK, timeout));
        }
        return targets;
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    /**
     * @return the role's name, e.g. "FALLBACK"
     */
    public String getRole() {
        return role.toString();
    }

    public int getTimeout() {
        return timeout;
    }

    public IntegerProperty attemptedRetriesProperty() {
        return attemptedRetries;
    }

    public int getAttemptedRetries() {
        return attemptedRetries.get();
    }

    public ObjectProperty<GatewayCommUtil.ContextState> contextStateProperty() {
        return contextState;
    }

    public GatewayCommUtil.ContextState getContextState() {
        return contextState.get();
    }
}
