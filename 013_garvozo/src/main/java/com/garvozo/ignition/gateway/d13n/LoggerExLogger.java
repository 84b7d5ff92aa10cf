/*
 * Adapts a LoggerEx to the Logger interface that CompositeClassRejectListFilter expects; each
 * method passes its arguments unchanged to the wrapped logger and returns its result.
 */
package com.garvozo.ignition.gateway.d13n;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;

public class LoggerExLogger implements CompositeClassRejectListFilter.Logger {
    private final LoggerEx log;

    public LoggerExLogger(LoggerEx log) {
        this.log = log;
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    @Override
    public void warn(String msg) {
        log.warn(msg);
    }

    @Override
    public void warnf(String msg, Object... args) {
        // The varargs array is passed on as is, so formatting follows whatever LoggerEx.warnf does
        // with it; the other ...f methods work the same way.
        log.warnf(msg, args);
    }

    @Override
    public void info(String msg) {
        log.info(msg);
    }

    @Override
    public void infof(String msg, Object... args) {
        log.infof(msg, args);
    }

    @Override
    public void debug(String msg) {
        log.debug(msg);
    }

    @Override
    public void debugf(String msg, Object... args) {
        log.debugf(msg, args);
    }

    @Override
    public void trace(String msg) {
        log.trace(msg);
    }

    @Override
    public void tracef(String msg, Object... args) {
        log.tracef(msg, args);
    }
}
