package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.logging.MDCUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.function.Supplier;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Enhancements to help with logging:
 * * string formatting capabilities - automatic extraction of a trailing Throwable argument
 * * String concatenations
 * * Log4j uses StringBuffer - replaced with StringBuilder, invoked only if needed.
 * * automating MDC usage
 * * using 'ToStinrg' to produce string representation of an object
 * * durations
 * <p>
 * Lazy Evaluation: Also provides ways to avoid/delay expensive string operations using delegates
 * <p>
 * use 'getLoggerSLF4J' to get the underlying slf4j logger, constructed by the builder
 */

public class LoggerEx {

    /**
     * Returns a fresh builder; each builder holds exactly one LoggerEx, so every logger needs its
     * own builder.
     */
    public static Builder newBuilder() {
        return new LoggerEx.Builder();
    }

    /*
     * instance
     */

    /**
     * Default to String Style should produce the legible version of a POJO by default
     */
    public final static ToStringStyle DEFAULT_TO_STRING_STYLE = new ToStringStyle() {
        {
            // Without a class name or identity hash, an ident object renders as its fields only,
            // e.g. [id=7,name=pump].
            setUseClassName(false);
            setUseShortClassName(false);
            setUseIdentityHashCode(false);
            setUseFieldNames(true);
            setContentStart("[");
            setContentEnd("]");
        }
    };

    /**
     * Every logging call dereferences this. It is set only by setLog, the deprecated constructors
     * or the builder's build.
     */
    protected org.slf4j.Logger log;

    /** used in our own toString serialization */
    protected ToStringStyle toStringStyle = DEFAULT_TO_STRING_STYLE;

    protected Object identObj;

    /** you can override this if you don't want to see an identobject */
    protected String identObjStr;

    /** for performance reasons, if the ident object is mutable, do not cache! */
    protected boolean identObjectIsMutable = false;

    /** keeps all the events together */
    protected Marker eventMarker = null;

    /** assumed to be an even number */
    protected Object[] mdcContextKV;

    /*
     * Hidden constructor, must use builder
     */
    private LoggerEx() {
    }

    /**
     * May be used to wrap static logs, i.e. not instance
     *
     * @param subLogger
     */
    @Deprecated
    public LoggerEx(org.apache.log4j.Logger subLogger) {
        this(subLogger, null);
    }

    @Deprecated
    public LoggerEx(org.apache.log4j.Logger subLogger, Object identObj) {
        // Only the name of the log4j logger is used. Output goes through the slf4j logger of the
        // same name.
        log = org.slf4j.LoggerFactory.getLogger(subLogger.getName());
        setIdentObject(identObj);
    }

    /**
     * fully qualified name
     *
     * @return
     */
    public String getName() {
        return getLoggerSLF4J().getName();
    }

    /**
     * Using the same logger from the parent context is convenient, however, it can't be in a seperate
     * thread and retains the mdc context.
     *
     * @param clazz
     * @return
     */
    public LoggerEx createSubLogger(Class<?> clazz) {
        return createSubLogger(clazz.getSimpleName());
    }

    public LoggerEx createSubLogger(String name) {
        // The sub-logger name is the parent name plus a dot, e.g. parent a.b with name Pump gives
        // a.b.Pump.
        String loggerName = this.log.getName() + "." + name;
        LoggerEx sub = new LoggerEx();
        sub.setLog(org.slf4j.LoggerFactory.getLogger(loggerName));
        // The ident string is computed here with the default style, then again by setToStringStyle
        // below. The mutable flag is not copied, so the sub-logger caches this string.
        sub.setIdentObject(this.identObj);
        sub.setEventMarker(this.eventMarker);
        // The MDC pairs array is shared, not copied, but the sub-logger has its own tracker and
        // counter.
        sub.setStaticMDCContextValues(this.mdcContextKV);
        sub.setToStringStyle(this.toStringStyle);
        return sub;
    }

    protected void setStaticMDCContextValues(Object... mdcContextKV) {
        this.mdcContextKV = mdcContextKV;
    }

    protected void setEventMarker(Marker m) {
        this.eventMarker = m;
    }

    public void setIdentObject(Object identObj) {
        this.identObj = identObj;
        // Cached now so an immutable ident object is rendered once rather than on every log call.
        this.identObjStr = generateIdentObjStr();

    }

    public Object getIdentObject() {
        return identObj;
    }

    /**
     * Returns null when there is no ident object, which leaves log lines unprefixed.
     */
    protected String generateIdentObjStr() {
        if (identObj == null)
            return null;
        // a string is already a string, don't let toStringStyle mess with it
        if (identObj instanceof String)
            return (String) identObj;
        // Reflection reads the object's fields, so a later change to a field shows only if the
        // object is marked mutable.
        return ToStringBuilder.reflectionToString(identObj, toStringStyle);
    }

    public void setToStringStyle(ToStringStyle toStringStyle) {
        this.toStringStyle = toStringStyle;
        // Recomputed so the cached prefix matches the new style.
        identObjStr = generateIdentObjStr();
    }

    public ToStringStyle getToStringStyle() {
        return this.toStringStyle;
    }

    /**
     * Mutable objects must be marked as such as they will otherwise cache string representations
     *
     * @param identObjectIsMutable
     */
    public void setIdentObjectIsMutable(boolean identObjectIsMutable) {
        this.identObjectIsMutable = identObjectIsMutable;
    }

    public boolean isIdentObjectIsMutable() {
        return identObjectIsMutable;
    }

    /**
     * Builds the prefix, a space, then the formatted message. Formatting uses java.util.Formatter,
     * so placeholders are %s style, not slf4j {}. A varargs call with no arguments passes an empty
     * array, not null, so the message is still parsed as a format string and a literal percent
     * must be written as %%.
     */
    protected String createMessage(String message, Object... args) {
        String prefix = null;

        // A mutable ident object is rendered again for every message.
        if (isIdentObjectIsMutable())
            prefix = generateIdentObjStr();
        else
            prefix = identObjStr;

        // Only an explicit null args array skips formatting entirely.
        if (prefix == null && args == null)
            return message;

        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
            sb.append(" ");
        }

        if (args != null) {
            Formatter formatter = new Formatter(sb);
            formatter.format(message, args);

            // 'close' is only to attempt to close resources, does not do anything at the moment
            formatter.close();
        } else {
            sb.append(message);
        }
        return sb.toString();
    }

    @Deprecated
    public org.apache.log4j.Logger getLogger() {
        return org.apache.log4j.LogManager.getLogger(log.getName());
    }

    public org.slf4j.Logger getLoggerSLF4J() {
        return log;
    }

    protected void setLog(org.slf4j.Logger log) {
        this.log = log;
    }

    /**
     * A trailing Throwable is removed from the format arguments and passed to slf4j as the
     * exception, e.g. tracef("read %s failed", path, ex) formats with path only. The level is
     * checked first, so nothing is formatted when trace is off.
     */
    public void tracef(String message, Object... args) {
        // MDC values are put before the level check and removed by the close below once this
        // thread's count drops to zero.
        MDCClosable m = mdcSet();
        if (log.isTraceEnabled()) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                int ti = args.length - 1;
                Throwable t = (Throwable) args[ti];
                args = Arrays.copyOfRange(args, 0, ti);
                log.trace(createMessage(message, args), t);
            } else {
                log.trace(createMessage(message, args));
            }
        }
        m.close();
    }

    /**
     * args is formatted as given; nothing is taken from its end.
     */
    public void tracef(String message, Object[] args, Throwable t) {
        MDCClosable m = mdcSet();
        if (log.isTraceEnabled())
            log.trace(createMessage(message, args), t);
        m.close();
    }

    /**
     * The supplier runs only when trace is enabled.
     */
    public void tracex(Supplier<String> messageSupplier) {
        MDCClosable m = mdcSet();
        if (log.isTraceEnabled())
            log.trace(messageSupplier.get());
        m.close();
    }

    public void tracex(Throwable t, Supplier<String> messageSupplier) {
        MDCClosable m = mdcSet();
        if (log.isTraceEnabled())
            log.trace(messageSupplier.get(), t);
        m.close();
    }

    /**
     * Same Throwable extraction as tracef, gated on the debug level.
     */
    public void debugf(String message, Object... args) {
        MDCClosable m = mdcSet();

        if (log.isDebugEnabled()) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                int ti = args.length - 1;
                Throwable t = (Throwable) args[ti];
                args = Arrays.copyOfRange(args, 0, ti);
                log.debug(createMessage(message, args), t);
            } else {
                log.debug(createMessage(message, args));
            }
        }

        m.close();
    }

    public void debugf(String message, Object[] args, Throwable t) {
        MDCClosable m = mdcSet();
        if (log.isDebugEnabled())
            log.debug(createMessage(message, args), t);
        m.close();
    }

    public void debugx(Supplier<String> messageSupplier) {
        MDCClosable m = mdcSet();
        if (log.isDebugEnabled())
            log.debug(messageSupplier.get());
        m.close();
    }

    public void debugx(Throwable t, Supplier<String> messageSupplier) {
        MDCClosable m = mdcSet();
        if (log.isDebugEnabled())
            log.debug(messageSupplier.get(), t);
        m.close();
    }

    /**
     * Unlike trace and debug, there is no level check here, so the message is always formatted
     * even when info is off.
     */
    public void infof(String message, Object... args) {
        MDCClosable m = mdcSet();
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            int ti = args.length - 1;
            Throwable t = (Throwable) args[ti];
            args = Arrays.copyOfRange(args, 0, ti);
            log.info(createMessage(message, args), t);
        } else {
            log.info(createMessage(message, args));
        }
        m.close();
    }

    public void infof(String message, Object[] args, Throwable t) {
        MDCClosable m = mdcSet();
        log.info(createMessage(message, args), t);
        m.close();
    }

    /**
     * As with infof, the message is always formatted and a trailing Throwable becomes the
     * exception.
     */
    public void warnf(String message, Object... args) {
        MDCClosable m = mdcSet();
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            int ti = args.length - 1;
            Throwable t = (Throwable) args[ti];
            args = Arrays.copyOfRange(args, 0, ti);
            log.warn(createMessage(message, args), t);
        } else {
            log.warn(createMessage(message, args));
        }
        m.close();
    }

    public void warnf(String message, Object[] args, Throwable t) {
        MDCClosable m = mdcSet();
        log.warn(createMessage(message, args), t);
        m.close();
    }

    public void errorf(String message, Object... args) {
        MDCClosable m = mdcSet();
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            int ti = args.length - 1;
            Throwable t = (Throwable) args[ti];
            args = Arrays.copyOfRange(args, 0, ti);
            log.error(createMessage(message, args), t);
        } else {
            log.error(createMessage(message, args));
        }
        m.close();
    }

    public void errorf(String message, Object[] args, Throwable t) {
        MDCClosable m = mdcSet();
        log.error(createMessage(message, args), t);
        m.close();
    }

    /**
     * The {} is an slf4j placeholder filled with the built message, so braces inside the message
     * are not treated as placeholders. For example, disk full logs as ###Fatal-disk full at error
     * level.
     */
    private static final String FATAL_PREFIX = "###Fatal-{}";

    public void fatalf(String message, Object... args) {
        MDCClosable m = mdcSet();
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            int ti = args.length - 1;
            Throwable t = (Throwable) args[ti];
            args = Arrays.copyOfRange(args, 0, ti);
            // slf4j uses the word 'error', so we do for compatibility
            log.error(FATAL_PREFIX, createMessage(message, args), t);
        } else {
            // slf4j uses the word 'error', so we do for compatibility
            log.error(FATAL_PREFIX, createMessage(message, args));
        }
        m.close();
    }

    public void fatalf(String message, Object[] args, Throwable t) {
        MDCClosable m = mdcSet();
        // slf4j uses the word 'error', so we do for compatibility
        log.error(FATAL_PREFIX, createMessage(message, args), t);
        m.close();
    }

    /**
     * Event methods use slf4j {} placeholders, add no ident prefix, and pass the event marker.
     * That marker is null unless the builder's eventSystem was called.
     */
    public void traceEvent(String message, Object... args) {
        MDCClosable m = mdcSet();
        log.trace(eventMarker, message, args);
        m.close();
    }

    public void debugEvent(String message, Object... args) {
        MDCClosable m = mdcSet();
        log.debug(eventMarker, message, args);
        m.close();
    }

    public void infoEvent(String message, Object... args) {
        MDCClosable m = mdcSet();
        log.info(eventMarker, message, args);
        m.close();
    }

    public void warnEvent(String message, Object... args) {
        MDCClosable m = mdcSet();
        log.warn(eventMarker, message, args);
        m.close();
    }

    public void errorEvent(String message, Object... args) {
        MDCClosable m = mdcSet();
        log.error(eventMarker, message, args);
        m.close();
    }

    @Deprecated
    public static void log(Class<?> clazz, Level level, MDCUtils.MDCDetails mdc, String message, Object... args) {
        org.slf4j.LoggerFactory.getLogger(clazz);
    }

    /**
     * Goes straight to the slf4j MDC, outside the counted tracker, so the key stays until it is
     * removed.
     */
    public void mdcPut(String key, String value) {
        MDC.put(key, value);
    }

    public void mdcRemove(String key) {
        MDC.remove(key);
    }

    /**
     * Closing removes the key; it does not restore any value the key held before.
     */
    public MDCClosable mdcPutClosable(final String key, String value) {
        MDC.put(key, value);
        return new MDCClosable() {
            @Override
            public void close() {
                MDC.remove(key);
            }
        };
    }

    /*
     * Closable Durations
     */
    public Closeable traceDuration(String message) {
        // START is logged at the same level the tracker later uses for FINISHED.
        tracef("START - %s", message);
        return new DurationTracker(message, Level.TRACE);
    }

    public Closeable debugDuration(String message) {
        debugf("START - %s", message);
        return new DurationTracker(message, Level.DEBUG);
    }

    public Closeable infoDuration(String message) {
        infof("START - %s", message);
        return new DurationTracker(message, Level.INFO);
    }

    protected enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Only TRACE, DEBUG and INFO write a FINISHED line; any other level closes silently.
     */
    protected class DurationTracker implements Closeable {
        // closable tracker delegate for the duration methods
        long start;
        String message;
        Level level;

        public DurationTracker(String msg, Level level) {
            this.message = msg;
            this.level = level;
            // Wall-clock milliseconds; the elapsed time is measured at close.
            this.start = System.currentTimeMillis();
        }

        @Override
        public void close() throws IOException {
            switch (level) {
                case TRACE:
                    tracef("FINISHED %s - %s", FormatUtil.formatDurationSince(this.start), this.message);
                    break;
                case DEBUG:
                    debugf("FINISHED %s - %s", FormatUtil.formatDurationSince(this.start), this.message);
                    break;
                case INFO:
                    infof("FINISHED %s - %s", FormatUtil.formatDurationSince(this.start), this.message);
                    break;
            }
        }
    }

    /*
     * Quicklog implementation
     */
    public void trace(String message) {
        // Quicklog methods add the ident prefix by concatenation only, so % and {} in the message
        // are printed literally.
        MDCClosable m = mdcSet();
        log.trace(addPrefix(message));
        m.close();
    }

    public void trace(String message, Throwable t) {
        MDCClosable m = mdcSet();
        log.trace(addPrefix(message), t);
        m.close();
    }

    public void debug(String message) {
        MDCClosable m = mdcSet();
        log.debug(addPrefix(message));
        m.close();
    }

    public void debug(String message, Throwable t) {
        MDCClosable m = mdcSet();
        log.debug(addPrefix(message), t);
        m.close();
    }

    public void error(String message) {
        MDCClosable m = mdcSet();
        log.error(addPrefix(message));
        m.close();
    }

    public void error(String message, Throwable t) {
        MDCClosable m = mdcSet();
        log.error(addPrefix(message), t);
        m.close();
    }

    public void fatal(String message) {
        MDCClosable m = mdcSet();
        log.error(FATAL_PREFIX, addPrefix(message));
        m.close();
    }

    public void fatal(String message, Throwable t) {
        MDCClosable m = mdcSet();
        log.error(FATAL_PREFIX, addPrefix(message), t);
        m.close();
    }

    public void info(String message) {
        MDCClosable m = mdcSet();
        log.info(addPrefix(message));
        m.close();
    }

    public void info(String message, Throwable t) {
        MDCClosable m = mdcSet();
        log.info(addPrefix(message), t);
        m.close();
    }

    public void warn(String message) {
        MDCClosable m = mdcSet();
        log.warn(addPrefix(message));
        m.close();
    }

    public void warn(String message, Throwable t) {
        MDCClosable m = mdcSet();
        log.warn(addPrefix(message), t);
        m.close();
    }

    /**
     * Same prefix rule as createMessage, without formatting. For example, ident [id=7] with
     * message started gives [id=7] started.
     */
    private String addPrefix(String message) {
        String prefix = null;

        if (isIdentObjectIsMutable())
            prefix = generateIdentObjStr();
        else
            prefix = identObjStr;

        if (prefix != null)
            return prefix + " " + message;
        else
            return message;
    }

    /**
     * Expose the underlying logger's enable state.
     */
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    /*
     * Builder
     */
    public static class Builder {

        /**
         * One instance per builder: every build call returns this same object, so a second build
         * reconfigures the logger already returned.
         */
        LoggerEx ret = new LoggerEx();

        /**
         * The ident string is cached with the style in effect at this point.
         */
        public Builder identObject(Object identObj) {
            ret.setIdentObject(identObj);
            return this;
        }

        /**
         * For efficiency, identObj is by default considered final
         *
         * @param identObj
         * @return
         */
        public Builder mutableIdentObject(Object identObj) {
            ret.setIdentObject(identObj);
            ret.setIdentObjectIsMutable(true);
            return this;
        }

        /**
         * These are automatically set in the MDC while logging
         *
         * @param keyValues key value pairs
         * @return
         */
        public Builder mdcContext(Object... keyValues) {
            // Arguments are key, value pairs. The even count is checked only when assertions are
            // enabled.
            assert keyValues.length % 2 == 0;
            // The caller's array is modified in place and kept without copying.
            for (int i = 0; i < keyValues.length; i++) {
                if (keyValues[i] == null) {
                    // null keys are rejected, null values become empty strings
                    if (i % 2 == 0) {
                        throw new NullPointerException("MDC Key cannot be null.");
                    } else {
                        keyValues[i] = "";
                    }
                }
            }
            ret.setStaticMDCContextValues(keyValues);
            return this;
        }

        /**
         * Use this method in the builder to mark this logger as 'event' logger
         * using the a standard marker mechanism defined by slf!
         *
         * @param systemId
         * @return
         */
        public Builder eventSystem(String systemId) {
            ret.eventMarker = LogUtil.getSystemEventMarker(systemId);
            return this;
        }

        public LoggerEx build(Class<?> loggerClass) {
            ret.setLog(org.slf4j.LoggerFactory.getLogger(loggerClass));

            return ret;
        }

        public LoggerEx build(String loggerName) {
            ret.setLog(org.slf4j.LoggerFactory.getLogger(loggerName));

            return ret;
        }

        /**
         * Joins the names with a dot, e.g. (a.b, c) gives logger a.b.c.
         */
        public LoggerEx build(String parentName, String thisName) {
            return build(parentName + "." + thisName);
        }
    }

    /*
     * This class is much more convenient to use, as it hides the manual process of removing keys, and tracks the values
     * for a certain number of uses, i.e. the mdc values won't disappear until the counter runs out. This is useful in
     * situations where code calls logging methods many times, and each of their methods need the mdc set to log for
     * that function.
     * <p/>
     * NOTE: A tradeoff to using this class, is that when returned, from one of functions methods, the mdc is set for
     * ALL subsequent logging requests. This may or may not be acceptable. If in doubt, easiest to stick with 'manual' method
     * of removing the map.
     */

    // for efficiency, only create one mdc tracker instance per logger, no need to create hundreds of objects
    private InternalMDCClosable mdcTracker = new InternalMDCClosable();

    /**
     * Call this method in order to set the mdc context and use a closeable mechanism to
     * ensure the values are removed in a controlled fashion.
     */
    public MDCClosable mdcSet() {
        // Every call increments this thread's counter, and the MDC pairs are put only on the first
        // of nested calls. Each call must be matched by one close.
        mdcTracker.set();
        return mdcTracker;
    }

    /**
     * This MUST be called in a finally block to make sure the mdc values are actually cleaned up!
     */
    public void mdcClose() {
        mdcTracker.close();
    }

    /**
     * The base close does nothing; the subclass supplies the removal.
     */
    public static class MDCClosable implements AutoCloseable {
        public void close() {
            // place holder
        }
    }

    /**
     * this class maintains the counter for openings and closings.
     */
    protected class InternalMDCClosable extends MDCClosable {

        /**
         * Names actually put on the opening call, so the last close removes exactly those.
         */
        String[] keys = null;
        /**
         * Opens not yet closed, per thread, as the MDC itself is per thread.
         */
        transient final ThreadLocal<int[]> counter = ThreadLocal.withInitial(() -> new int[1]);

        public InternalMDCClosable() {
        }

        public void set() {
            // set the MDC values!
            if (mdcContextKV != null && mdcContextKV.length > 0) {
                int[] count = counter.get();
                synchronized (this) {
                    // Values are put only on the 0 to 1 transition; nested opens reuse them.
                    if (count[0] == 0) {
                        keys = new String[mdcContextKV.length / 2];
                        for (int i = 0, j = 0; i < mdcContextKV.length; i += 2, j++) {
                            String k = keys[j] = mdcContextKV[i].toString();
                            // Values are converted with toString. mdcContext has already turned
                            // null values into empty strings.
                            String v = mdcContextKV[i + 1].toString();
                            MDC.put(k, v);
                        }
                    }
                }
                count[0]++;
            }
        }

        protected void unset() {
            // make sure you only remove on the 0 tick
            if (mdcContextKV != null && mdcContextKV.length > 0) {
                int[] count = counter.get();
                synchronized (this) {
                    count[0]--;
                    // Extra closes are clamped so the count never goes below zero and a later open
                    // still puts the values.
                    if (count[0] < 0)
                        count[0] = 0;
                    if (count[0] == 0) {
                        if (keys != null) {
                            for (String k : keys) {
                                MDC.remove(k);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            unset();
        }
    }
}
