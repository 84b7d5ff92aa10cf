package com.garvozo.ignition.security.d13n;

/**
 * A {@link CompositeClassRejectListFilter.Logger} that writes to System.out, for code that runs
 * before any logging library is loaded. Debug and trace output is on when the system property
 * named in the constructor is "true" (trace also needs "&lt;property&gt;.trace"). Warnings go to
 * System.err.
 */
public class SysOutLogger implements CompositeClassRejectListFilter.Logger {

    private final String debugProperty;

    public SysOutLogger(String debugProperty) {
        this.debugProperty = debugProperty;
    }

    @Override
    public boolean isDebugEnabled() {
        // The property is read on every call, so changing it at runtime takes effect at once. Only
        // "true", ignoring case, enables debug.
        return Boolean.getBoolean(debugProperty);
    }

    @Override
    public boolean isTraceEnabled() {
        // E.g. with property "x.debug", both "x.debug" and "x.debug.trace" must be "true".
        return isDebugEnabled() && Boolean.getBoolean(debugProperty + ".trace");
    }

    @Override
    public void warn(String msg) {
        // Warnings go to System.err; all other levels go to System.out.
        System.err.println("[CompositeClassRejectListFilter] WARN " + msg);
    }

    @Override
    public void warnf(String msg, Object... args) {
        warn(String.format(msg, args));
    }

    @Override
    public void info(String msg) {
        System.out.println("[CompositeClassRejectListFilter] INFO " + msg);
    }

    @Override
    public void infof(String msg, Object... args) {
        info(String.format(msg, args));
    }

    @Override
    public void debug(String msg) {
        if (isDebugEnabled()) {
            System.out.println("[CompositeClassRejectListFilter] DEBUG " + msg);
        }
    }

    @Override
    public void debugf(String msg, Object... args) {
        // Checked before String.format so disabled output costs no formatting.
        if (isDebugEnabled()) {
            debug(String.format(msg, args));
        }
    }

    @Override
    public void trace(String msg) {
        if (isTraceEnabled()) {
            System.out.println("[CompositeClassRejectListFilter] TRACE " + msg);
        }
    }

    @Override
    public void tracef(String msg, Object... args) {
        if (isTraceEnabled()) {
            trace(String.format(msg, args));
        }
    }
}
