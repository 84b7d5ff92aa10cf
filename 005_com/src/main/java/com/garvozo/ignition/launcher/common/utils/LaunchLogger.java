package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;

import java.util.Arrays;
import java.util.Formatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customized SLF logger wrapper class for use in Ignition launchers.
 * Adds a few niceties, such as an identifying prefix and printf-style formatting, on top of the backing logger.
 */
public class LaunchLogger {

    private Logger log;

    /**
     * Shared across all instances; order of Level constants makes compareTo mean "at least as
     * verbose as".
     */
    private static Level rootLevel = Level.INFO;;

    /**
     * Generates an accepted Builder object for {@link LaunchLogger}
     *
     * @return The custom builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    private LaunchLogger() {
    }

    /**
     * The name of this logger object.
     *
     * @return The logger name.
     */
    public String getName() {
        return log.getName();
    }

    /**
     * Creates a more specific, sub-logger from this logger.
     * If this logger has a name "A", then a sublogger would be "A.B"
     *
     * @param clazz The class which will be used for the sublogger name
     * @return A new {@link LaunchLogger}
     */
    public LaunchLogger createSubLogger(Class<?> clazz) {
        return createSubLogger(clazz.getSimpleName());
    }

    /**
     * Builds a sublogger from the passed in name string
     *
     * @param name suffix name of the new sublogger
     * @return A new {@link LaunchLogger}
     */
    private LaunchLogger createSubLogger(String name) {
        String loggerName = log.getName() + "." + name;

        // First create a new object
        LaunchLogger sub = new LaunchLogger();

        // Then set the backing SLF logger
        sub.setLog(LoggerFactory.getLogger(loggerName));

        return sub;
    }

    /**
     * As a convenience, you should start messages off with an indicating String like "[obj]" where
     * something like the identifier and class of an object would go. This method sets that string so that
     * you don't have to include it in every log message.
     *
     * @param identString the prefix put before every message
     */
    public void setIdentString(String identString) {
        // Prefix is followed by a single space before the message.
        this.identObjStr = identString;
    }

    private String identObjStr;

    /**
     * Optionally formats a message along with an optional set of variables.
     * Will also prepend the {@link #identObjStr} if it is set before the message.
     *
     * @param message The message
     * @param args    The variables
     * @return The formatted string
     */
    protected String createMessage(String message, Object... args) {
        // A non-null empty args array still goes through Formatter, so "%" sequences in the
        // message are interpreted even with no values.
        if (identObjStr == null && args == null) {
            return message;
        }

        StringBuilder sb = new StringBuilder();

        if (identObjStr != null) {
            sb.append(this.identObjStr);
            sb.append(" ");
        }

        if (args != null) {
            Formatter formatter = new Formatter(sb);
            formatter.format(message, args);
            formatter.close();
        } else {
            sb.append(message);
        }

        return sb.toString();
    }

    public org.slf4j.Logger getLogger() {
        return this.log;
    }

    /**
     * Sets the backing SLF logger, meant to be called by {@link Builder}
     *
     * @param log the backing logger
     */
    protected void setLog(org.slf4j.Logger log) {
        this.log = log;
    }

    public void tracef(String message, Object... values) {
        // Both the backing logger and the static rootLevel must allow TRACE; rootLevel can block
        // output even when log4j would emit it.
        if (log.isTraceEnabled() && rootLevel.compareTo(Level.TRACE) <= 0) {
            // A trailing Throwable is peeled off and passed as the exception, so callers can write
            // errorf("msg %s", x, e) with only the leading values formatted.
            if (values != null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
                int ti = values.length - 1;
                Throwable t = (Throwable) values[ti];
                values = Arrays.copyOfRange(values, 0, ti);
                log.trace(createMessage(message, values), t);
            } else if (log.isTraceEnabled()) {
                log.trace(createMessage(message, values));
            }
        }
    }

    /**
     * Explicit-Throwable form for when the exception should not be inferred from the varargs.
     */
    public void tracef(String message, Object[] values, Throwable t) {
        if (log.isTraceEnabled() && rootLevel.compareTo(Level.TRACE) <= 0) {
            log.trace(createMessage(message, values), t);
        }
    }

    public void debugf(String message, Object... values) {
        if (log.isDebugEnabled() && rootLevel.compareTo(Level.DEBUG) <= 0) {
            if (values != null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
                int ti = values.length - 1;
                Throwable t = (Throwable) values[ti];
                values = Arrays.copyOfRange(values, 0, ti);
                log.debug(createMessage(message, values), t);
            } else if (log.isDebugEnabled()) {
                log.debug(createMessage(message, values));
            }
        }

    }

    public void debugf(String message, Object[] values, Throwable t) {
        if (log.isDebugEnabled() && rootLevel.compareTo(Level.DEBUG) <= 0) {
            log.debug(createMessage(message, values), t);
        }
    }

    public void infof(String message, Object... values) {
        if (log.isInfoEnabled() && rootLevel.compareTo(Level.INFO) <= 0) {
            if (values != null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
                int ti = values.length - 1;
                Throwable t = (Throwable) values[ti];
                values = Arrays.copyOfRange(values, 0, ti);
                log.info(createMessage(message, values), t);
            } else if (log.isInfoEnabled()) {
                log.info(createMessage(message, values));
            }
        }
    }

    public void infof(String message, Object[] values, Throwable t) {
        if (log.isInfoEnabled() && rootLevel.compareTo(Level.INFO) <= 0) {
            log.info(createMessage(message, values), t);
        }
    }

    public void warnf(String message, Object... values) {
        if (log.isWarnEnabled() && rootLevel.compareTo(Level.WARN) <= 0) {
            if (values != null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
                int ti = values.length - 1;
                Throwable t = (Throwable) values[ti];
                values = Arrays.copyOfRange(values, 0, ti);
                log.warn(createMessage(message, values), t);
            } else if (log.isWarnEnabled()) {
                log.warn(createMessage(message, values));
            }
        }
    }

    public void warnf(String message, Object[] values, Throwable t) {
        if (log.isWarnEnabled() && rootLevel.compareTo(Level.WARN) <= 0) {
            log.warn(createMessage(message, values), t);
        }
    }

    public void errorf(String message, Object... values) {
        if (log.isErrorEnabled() && rootLevel.compareTo(Level.ERROR) <= 0) {
            if (values != null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
                int ti = values.length - 1;
                Throwable t = (Throwable) values[ti];
                values = Arrays.copyOfRange(values, 0, ti);
                log.error(createMessage(message, values), t);
            } else if (log.isErrorEnabled()) {
                log.error(createMessage(message, values));
            }
        }
    }

    public void errorf(String message, Object[] values, Throwable t) {
        if (log.isErrorEnabled() && rootLevel.compareTo(Level.ERROR) <= 0) {
            log.error(createMessage(message, values), t);
        }
    }
    public static class Builder {
        LaunchLogger ret;

        public Builder() {
            ret = new LaunchLogger();
        }

        public Builder identString(String identString) {
            ret.setIdentString(identString);
            return this;
        }

        /**
         * New loggers take the current rootLevel at build time; later root changes update only
         * ROOT and BaseLauncher.LOGGER directly.
         */
        public LaunchLogger build(Class<?> loggerClass) {
            ret.setLog(LoggerFactory.getLogger(loggerClass));
            ret.setLoggerLevel(rootLevel);
            return ret;
        }

        public LaunchLogger build(String loggerName) {
            ret.setLog(LoggerFactory.getLogger(loggerName));
            ret.setLoggerLevel(rootLevel);
            return ret;
        }

        public LaunchLogger build(String parentName, String thisName) {
            return build(parentName + "." + thisName);
        }
    }

    @FunctionalInterface
    public interface LogFunction {
        void apply(String message, Object... values);
    }

    public enum Level {
        /**
         * Declaration order runs from most to least verbose and is relied on by the compareTo
         * checks.
         */
        TRACE, DEBUG, INFO, WARN, ERROR;

        public LogFunction getFunction(LaunchLogger logger) {
            switch(this) {
                case TRACE: return logger::tracef;
                case DEBUG: return logger::debugf;
                case INFO:  return logger::infof;
                case WARN:  return logger::warnf;
                case ERROR: return logger::errorf;
                default: throw new IllegalStateException("Unexpected value: " + this);
            }
        }
    }

    public void setLoggerLevel(final Level level) {
        // Maps by name onto log4j, so each constant must keep a log4j level name; unknown names
        // fall back to log4j's default.
        org.apache.log4j.Logger.getLogger(this.getName()).setLevel(org.apache.log4j.Level.toLevel(level.name()));
    }

    /**
     * Changes the global ROOT level, the BaseLauncher logger and the static rootLevel filter used
     * by every instance.
     */
    public void setRootLoggerLevel(final Level level) {
        org.apache.log4j.Logger.getLogger("ROOT").setLevel(org.apache.log4j.Level.toLevel(level.name()));
        BaseLauncher.LOGGER.setLoggerLevel(level);
        rootLevel = level;
    }
    public static Level getRootLevel() { return rootLevel; }

    public void setLogFileLocation(final String logFileLocation) {
        // Assumes the root logger has a RollingFileAppender named "StandardAppender"; otherwise
        // this throws a NullPointerException or ClassCastException.
        RollingFileAppender rootAppender = (RollingFileAppender) LogManager.getRootLogger()
                .getAppender("StandardAppender");
        rootAppender.setFile(logFileLocation);
        // The next line makes the above set actually apply. Not latching without this.
        rootAppender.activateOptions();
    }

    public static class RuntimeExceptionLogger implements Thread.UncaughtExceptionHandler {

        private static final LaunchLogger LOG = LaunchLogger.newBuilder().build("RuntimeException");

        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            // The exception is the trailing value, so it is logged with its stack trace rather
            // than formatted.
            LOG.errorf("Uncaught exception in thread: %s", t.getName(), ex);
        }
    }
}
