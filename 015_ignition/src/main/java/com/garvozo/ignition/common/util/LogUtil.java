package com.garvozo.ignition.common.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.BundleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Utility methods for logging.
 *
 */
public class LogUtil {

    private static Cache<String, Object> msgs;

    /**
     * Created lazily under the class lock; entries expire 60 seconds after being written.
     */
    protected static Cache<String, Object> getMap() {
        synchronized (LogUtil.class) {
            if (msgs == null)
                msgs = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.SECONDS).build();
        }
        return msgs;
    }


    /**
     * Get a {@link Marker} indicating that this logger is generating a system event.
     *
     * @param systemId the event id.
     * @return the marker instance.
     */
    public static Marker getSystemEventMarker(String systemId) {
        return MarkerFactory.getMarker("evt:" + systemId);
    }

    /**
     * Gets a logger for the given logger name in the Ignition namespace.
     *
     * @param loggerName the logger name
     * @return A logger for the given logger name in the Ignition namespace.
     */
    public static LoggerEx getSystemLogger(String loggerName) {
        return getSystemLogger(loggerName, null);
    }


    /**
     * Gets a logger for the given logger name in the Ignition namespace.
     *
     * @param loggerName  the logger name.
     * @param identObject an object to use for identification in the log context
     * @return A logger for the given logger name in the Ignition namespace.
     */
    @SuppressWarnings("ConstantConditions")
    public static LoggerEx getSystemLogger(String loggerName, Object identObject) {
        // Logger names are prefixed with the lower-cased platform name from the bundle, e.g.
        // "platform.x".
        String ignition = BundleUtil.get().getString("platform.name").toLowerCase();
        return LoggerEx.newBuilder()
            .identObject(identObject)
            .build(ignition + "." + loggerName);
    }


    /**
     * Gets a logger for the given module bundle key and log name.
     *
     * @param moduleKey  module bundle key used to translate the moduleKey into a human readable name.
     * @param loggerName module local logger name.
     * @return A logger for the given module bundle key and log name.
     */
    public static LoggerEx getModuleLogger(String moduleKey, String loggerName) {
        return getModuleLogger(moduleKey, loggerName, null);
    }


    /**
     * Gets a logger for the given module bundle key and log name.
     *
     * @param moduleKey   module bundle key used to translate the moduleKey into a human readable name.
     * @param loggerName  module local logger name.
     * @param identObject an object to use for identification in the log context
     * @return A logger for the given module bundle key and log name.
     */
    @SuppressWarnings("ConstantConditions")
    public static LoggerEx getModuleLogger(@NonNull String moduleKey, String loggerName, Object identObject) {
        String name = getModuleLoggerName(moduleKey, loggerName);
        return LoggerEx.newBuilder()
            .identObject(identObject)
            .build(name);
    }


    /**
     * Gets a logger name for the given module bundle key and log name.
     *
     * @param moduleKey  module bundle key used to translate the moduleKey into a human readable name.
     * @param loggerName module local logger name.
     * @return A logger name for the given module bundle key and log name.
     */
    public static String getModuleLoggerName(@NonNull String moduleKey, String loggerName) {
        // Falls back to the raw key when the bundle has no translation for it.
        String name = BundleUtil.get().getString(moduleKey);
        if (name == null) {
            name = moduleKey;
        }
        return name + "." + loggerName;
    }

    /**
     * Returns a logger for the given name.
     *
     * @param loggerName the name of the logger
     * @return a logger for the given name.
     */
    public static LoggerEx getLogger(String loggerName) {
        return getLogger(loggerName, null);
    }


    /**
     * Returns a logger for the given name.
     *
     * @param loggerName  the name of the logger
     * @param identObject an object to use for identification in the log context
     * @return a logger for the given name.
     */
    public static LoggerEx getLogger(String loggerName, Object identObject) {
        return LoggerEx.newBuilder()
            .identObject(identObject)
            .build(loggerName);
    }


    /**
     * Logs a message once per minute with the provided level.
     *
     * @param log     logger to log to
     * @param level   the level to log the message at
     * @param message the message to log
     */
    @Deprecated
    public static void logOncePerMinute(final Logger log, final Level level, final String message) {
        logOncePerMinute(log, level, null, message);
    }


    /**
     * Logs a message once per minute with the provided level.
     *
     * @param log            logger to log to
     * @param level          the level to log the message at
     * @param secondaryLevel an override level for the log message
     * @param message        the message to log
     */
    @Deprecated
    public static void logOncePerMinute(final Logger log, final Level level, final Level secondaryLevel, final String message) {

        boolean doLog = false;
        Level prio = level;
        // The key joins logger name and message, so the same text from different loggers is
        // throttled separately.
        String key = log.getName() + message;

        // Shares the cache and lock with the LoggerEx overloads, so the two families throttle each
        // other for equal keys.
        synchronized (cache) {
            if (!cache.containsKey(key)) {
                // Always a one-minute window here, regardless of any other setting.
                cache.put(key, new LogEvent(TimeUnits.toMillis(1, TimeUnits.MIN)));
                doLog = true;
                startMaintenance();
            } else if (secondaryLevel != null) {
                doLog = true;
                prio = secondaryLevel;
            }

            if (doLog)
                log.log(prio, message);
        }
    }


    /**
     * Logs a messages once per minute with the provided level.
     *
     * @param log     logger to log to
     * @param level   the level to log the message at
     * @param message the message to log
     */
    public static void logOncePerMinute(final LoggerEx log, final Level level, final String message) {
        //noinspection ConstantConditions
        logOncePerMinute(log, level, null, message);
    }


    /**
     * Logs a message once per minute with the provided level.
     *
     * @param log            logger to log to
     * @param level          the level to log the message at
     * @param secondaryLevel an override level for the log message
     * @param message        the message to log
     */
    public static void logOncePerMinute(@NonNull final LoggerEx log, @Nullable final Level level, @Nullable final Level secondaryLevel, final String message) {
        logOncePer(log, level, secondaryLevel, message, 1d, TimeUnits.MIN);
    }


    /**
     * Logs a message once per `unit` of time with the provided level.
     *
     * @param log            logger to log to
     * @param level          the level to log the message at
     * @param secondaryLevel an override level for the log message
     * @param message        the message to log
     * @param time           used to cal unit
     * @param timeUnits      units of time to wait between logging, works in conjuction with time
     */
    public static void logOncePer(@NonNull final LoggerEx log, @Nullable final Level level, @Nullable final Level secondaryLevel, final String message, final Double time, final TimeUnits timeUnits) {
        logOncePer(log, level, secondaryLevel, message, message, time, timeUnits);
    }


    /**
     * Logs a message once per `unit` of time with the provided level.
     *
     * @param log            logger to log to
     * @param level          the level to log the message at
     * @param secondaryLevel an override level for the log message
     * @param cacheKey       the cache key
     * @param message        the message to log
     * @param time           used to cal unit
     * @param timeUnits      units of time to wait between logging, works in conjunction with time
     */
    public static void logOncePer(@NonNull final LoggerEx log, @Nullable final Level level, @Nullable final Level secondaryLevel, final String cacheKey, final String message, final Double time, final TimeUnits timeUnits) {
        logOncePer(log, level, secondaryLevel, cacheKey, message, time, timeUnits, null);
    }


    /**
     * Logs a message once per `unit` of time with the provided level.
     *
     * @param log            logger to log to
     * @param level          the level to log the message at
     * @param secondaryLevel an override level for the log message
     * @param cacheKey       the cache key
     * @param message        the message to log
     * @param time           used to cal unit
     * @param timeUnits      units of time to wait between logging, works in conjunction with time
     * @param t              associated throwable
     */
    public static void logOncePer(@NonNull final LoggerEx log, @Nullable final Level level,
                                  @Nullable final Level secondaryLevel, final String cacheKey,
                                  final String message, final Double time, final TimeUnits timeUnits, @Nullable final Throwable t) {
        boolean doLog = false;
        Level prio = level;
        // Keyed on cacheKey rather than message, so different messages can share one throttle
        // window.
        String key = log.getName() + cacheKey;

        synchronized (LogUtil.cache) {
            // An entry that has expired but not yet been swept still suppresses, so the actual gap
            // can exceed the window by up to the sweep interval, ten seconds.
            if (!LogUtil.cache.containsKey(key)) {
                // For example 1.0 with MIN gives a 60000 ms window from now.
                LogUtil.cache.put(key, new LogEvent(TimeUnits.toMillis(time, timeUnits)));
                doLog = true;
                startMaintenance();
            } else if (secondaryLevel != null) {
                doLog = true;
                prio = secondaryLevel;
            }

            if (doLog) {
                if (t == null) {
                    // Logging happens inside the cache lock, so a slow appender blocks other
                    // throttled callers.
                    logFromLevel(log, prio, message);
                } else {
                    logFromLevel(log, prio, message, t);
                }
            }
        }
    }


    /**
     * Logs a message with associated {@link Throwable}
     *
     * @param log     logger to log to
     * @param level   the level to log the message at
     * @param message the message to log
     * @param t       the throwable associated with the message (may be null)
     */
    public static void logOncePerMinute(final LoggerEx log, final Level level, final String message, final Throwable t) {
        //noinspection ConstantConditions
        logOncePerMinute(log, level, null, message, t);
    }


    /**
     * Logs a message with associated {@link Throwable}
     *
     * @param log            logger to log to
     * @param level          the level to log the message at
     * @param secondaryLevel an override level for the log message
     * @param message        the message to log
     * @param t              the throwable associated with the message (may be null)
     */
    public static void logOncePerMinute(@NonNull final LoggerEx log, @Nullable final Level level, @Nullable final Level secondaryLevel, final String message, final Throwable t) {

        boolean doLog = false;
        Level prio = level;
        String key = log.getName() + message;

        synchronized (cache) {
            if (!cache.containsKey(key)) {
                cache.put(key, new LogEvent(TimeUnits.toMillis(1, TimeUnits.MIN)));
                doLog = true;
                startMaintenance();
            } else if (secondaryLevel != null) {
                doLog = true;
                prio = secondaryLevel;
            }

            if (doLog)
                logFromLevel(log, prio, message, t);
        }
    }


    /**
     * Log with the given level.
     *
     * @param log     The current logger
     * @param level   The log level
     * @param message The log message
     */
    public static void logOnce(LoggerEx log, Level level, String message) {
        logFromLevel(log, level, message);
    }


    /**
     * Log with the given level, and include the {@link Throwable} details.
     *
     * @param log     The current logger
     * @param level   The log level
     * @param message The log message
     * @param t       a {@link Throwable} to include in the log entry
     */
    public static void logOnce(LoggerEx log, Level level, String message, Throwable t) {
        logFromLevel(log, level, message, t);
    }


    /**
     * Log with the given level, and include the {@link Throwable} details.
     *
     * @param logger    The current logger
     * @param level     The log level
     * @param message   The log message
     * @param throwable a {@link Throwable} to include in the log entry
     */
    private static void logFromLevel(LoggerEx logger, Level level, String message, Throwable throwable) {

        // Levels are compared by identity; any level not listed, including null, logs at trace.
        if (Level.FATAL == level) {
            logger.fatal(message, throwable);
        } else if (Level.ERROR == level) {
            logger.error(message, throwable);
        } else if (Level.WARN == level) {
            logger.warn(message, throwable);
        } else if (Level.INFO == level) {
            logger.info(message, throwable);
        } else if (Level.DEBUG == level) {
            logger.debug(message, throwable);
        } else {
            logger.trace(message, throwable);
        }
    }


    /**
     * Log with the given level
     *
     * @param logger  The current logger
     * @param level   The log level
     * @param message The log message
     */
    private static void logFromLevel(LoggerEx logger, Level level, String message) {
        if (Level.FATAL == level) {
            logger.fatal(message);
        } else if (Level.ERROR == level) {
            logger.error(message);
        } else if (Level.WARN == level) {
            logger.warn(message);
        } else if (Level.INFO == level) {
            logger.info(message);
        } else if (Level.DEBUG == level) {
            logger.debug(message);
        } else {
            logger.trace(message);
        }
    }


    /* ************************************ Utility classes *********************************** */

    // Recently logged message keys; expired entries are removed periodically by the maintenance thread.
    private static Map<String, LogEvent> cache = new HashMap<>();

    private static Thread maintThread;


    /**
     * Start log map housekeeping thread.
     */
    protected static void startMaintenance() {
        if (maintThread == null) {
            maintThread = new MaintenenceThread();
            maintThread.start();
        }
    }

    /**
     * Class for defining log event.
     */
    protected static class LogEvent {

        /**
         * Expiration time in milliseconds.
         */
        public long expiration;

        /**
         * Expiry is fixed when the entry is created and is never extended by later repeats.
         */
        public LogEvent(long timeout) {
            expiration = System.currentTimeMillis() + timeout;
        }
    }

    /**
     * Thread to clean up the cache on a regular basis.
     */
    protected static class MaintenenceThread extends Thread {

        private long sleepTimeMs = 10000;

        public MaintenenceThread() {
            super("gateway-log-maintenance");
            // Daemon, so it never keeps the JVM alive.
            this.setDaemon(true);
        }

        @Override
        public void run() {

            try {

                while (true) {
                    Thread.sleep(sleepTimeMs);
                    synchronized (cache) {
                        Iterator<Map.Entry<String, LogEvent>> itr = cache.entrySet().iterator();
                        long now = System.currentTimeMillis();
                        while (itr.hasNext()) {
                            Map.Entry<String, LogEvent> e = itr.next();
                            if (e.getValue().expiration < now)
                                itr.remove();
                        }
                        // The thread exits once the map is empty and clears maintThread under the
                        // cache lock, so the next new entry starts a fresh thread.
                        if (cache.isEmpty()) {
                            maintThread = null;
                            break;
                        }
                    }
                }

            } catch (Exception ex) {
                LogManager.getLogger(LogUtil.class).error("Error running log manager.", ex);
                // After a failure the reference is cleared so a later message can start a new
                // thread.
                maintThread = null;
            }
        }
    }
}
