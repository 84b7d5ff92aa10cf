/*
 * Forwards each message of the reject-list filter's logger to a LaunchLogger at the same level.
 * The debug and trace checks are answered by the logger that LaunchLogger's getLogger returns.
 */
package com.garvozo.ignition.launcher.common.d13n;

import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;

/**
 * Adapts a LaunchLogger to the logger interface CompositeClassRejectListFilter writes to.
 */
public class LaunchLoggerLogger implements CompositeClassRejectListFilter.Logger {
    private final LaunchLogger log;

    public LaunchLoggerLogger(LaunchLogger log) {
        this.log = log;
    }

    @Override
    public boolean isDebugEnabled() {
        return log.getLogger().isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return log.getLogger().isTraceEnabled();
    }

    @Override
    public void warn(String msg) {
        // The plain-message methods pass the text as the argument of "%s", so a "%" inside the
        // message is printed as it is and not read as a format directive.
        log.warnf("%s", msg);
    }

    @Override
    public void warnf(String msg, Object... args) {
        log.warnf(msg, args);
    }

    @Override
    public void info(String msg) {
        log.infof("%s", msg);
    }

    @Override
    public void infof(String msg, Object... args) {
        log.infof(msg, args);
    }

    @Override
    public void debug(String msg) {
        log.debugf("%s", msg);
    }

    @Override
    public void debugf(String msg, Object... args) {
        log.debugf(msg, args);
    }

    @Override
    public void trace(String msg) {
        log.tracef("%s", msg);
    }

    @Override
    public void tracef(String msg, Object... args) {
        log.tracef(msg, args);
    }
}
