package com.garvozo.ignition.common.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.BundleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Utility methods for obtaining loggers, including logging only once per minute.
 */
public class LogUtil
{
    private static Cache<String, Object> msgs;

    /**
     * Guarded by synchronizing on the map itself, which both the log methods and the maintenance
     * thread do.
     */
    private static Map<String, LogEvent> cache = new HashMap<String, LogEvent>();
    /**
     * Non-null while a maintenance thread is running; the thread clears it when it exits.
     */
    private static Thread maintThread;

    /**
     * Built lazily under the class lock. Entries expire 60 seconds after their last write.
     */
    protected static Cache<String, Object> getMap()
    {
        synchronized (LogUtil.class)
        {
            if (msgs == null)
            {
                msgs = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.SECONDS).build();
            }
        }

        return msgs;
    }

    /**
     * Builds a Marker associated with the ID of a system event.
     * @param eventId a system event id.
     * @return an SLF4J {@link Marker} with the event id.
     */
    public static Marker getSystemEventMarker(String eventId)
    {
        // For the event id "42" the marker name is "evt:42".
        String markerId = "evt:" + eventId;
        return MarkerFactory.getMarker(markerId);
    }

    /**
     * Returns a system log instance. The provided logger name is prefixed with the lower-cased platform name.
     */
    public static LoggerEx getSystemLogger(String loggerName)
    {
        return getSystemLogger(loggerName, null);
    }

    public static LoggerEx getSystemLogger(String loggerName, Object identObject)
    {
        // For a bundle value "Gateway" and loggerName "Auth", the logger is named "gateway.Auth".
        String ignition = BundleUtil.get().getString("platform.name").toLowerCase();
        LoggerEx logger = LoggerEx.newBuilder()
            .identObject(identObject)
            .build(ignition + "." + loggerName);
        return logger;
    }

    /**
     * Returns a logger associated with a module whose name is looked up in the translation bundle.
     * @param moduleKey The key in the translation bundle for the module's name. Defaults to
     * be the key itself, if the translation cannot be looked up.
     * @param loggerName The name to append to the module for the logger. For example, the module name
     * could be "Foo", and you could provide "Bar" as the logger name. The resulting logger would then
     * be "Foo.Bar".
     */
    public static LoggerEx getModuleLogger(String moduleKey, String loggerName)
    {
        return getModuleLogger(moduleKey, loggerName, null);
    }

    public static LoggerEx getModuleLogger(@Nonnull String moduleKey, String loggerName, Object identObject)
    {
        String name = BundleUtil.get().getString(moduleKey);
        // A missing translation falls back to the key itself. A null loggerName yields a name
        // ending in ".null".
        if (name == null)
        {
            name = moduleKey;
        }

        return LoggerEx.newBuilder()
            .identObject(identObject)
            .build(name + "." + loggerName);
    }

    /**
     * Returns a standard logger instance using the given name.
     */
    public static LoggerEx getLogger(String loggerName)
    {
        return getLogger(loggerName, null);
    }

    public static LoggerEx getLogger(String loggerName, Object identObject)
    {
        return LoggerEx.newBuilder()
            .identObject(identObject)
            .build(loggerName);
    }


    /**
     *
     * Log to the provided logger, but only if a similar message hasn't been logged in the last minute.
     */
    @Deprecated
    public static void logOncePerMinute(Logger log, Level level, String message)
    {
        logOncePerMinute(log, level, null, message);
    }

    /**
     *
     * Log to the provided logger, but only if a similar message hasn't been logged in the last minute.
     */
    @Deprecated
    public static void logOncePerMinute(Logger log, Level level, Level secondaryLevel, String message)
    {
        boolean doLog = false;
        Level prio = level;

        // Logger name and message are joined with no separator: logger "a.b" and message "fail"
        // give the key "a.bfail".
        String key = log.getName() + message;
        synchronized (cache)
        {
            // The first occurrence records an expiry one minute ahead and starts the sweeper if
            // none is running. Duplicates do not refresh the expiry, so the window runs from the
            // first log, not the latest.
            if (!cache.containsKey(key))
            {
                cache.put(key, new LogEvent(TimeUnits.toMillis(1, TimeUnits.MIN)));
                doLog = true;
                // startMaintenance has no lock of its own. Calling it inside the cache lock keeps
                // two threads from both seeing a null maintThread and starting two sweepers.
                startMaintenance();
            }
            else
            {
                //
                // see if we should convert this to a lower priority
                if (secondaryLevel != null)
                {
                    // With a secondary level, every duplicate is still logged at that level;
                    // without one, duplicates are dropped.
                    doLog = true;
                    prio = secondaryLevel;
                }
            }

            if (doLog)
            {
                log.log(prio, message);
            }
        }
    }

    /**
     * Log to the provided logger, but only if a similar message hasn't been logged in the last minute.
     * @param log The logger to write to
     * @param level The log level
     * @param message The message
     */
    public static void logOncePerMinute(LoggerEx log, Level level, String message)
    {
        logOncePerMinute(log, level, null, message);
    }

    /**
     * Log to the provided logger, but only if a similar message hasn't been logged in the last minute.
     * If the secondary log level is provided as non-null, then that level gets used if a similar message
     * has already been logged.
     * @param log the logger to write to
     * @param level the log level
     * @param secondaryLevel a optional secondary log level to use if a similar log has already been written.
     * @param message the message
     */
    public static void logOncePerMinute(@Nonnull LoggerEx log, @Nullable Level level, @Nullable Level secondaryLevel, String message)
    {
        boolean doLog = false;
        Level prio = level;

        String key = log.getName() + message;
        synchronized (cache)
        {
            if (!cache.containsKey(key))
            {
                cache.put(key, new LogEvent(TimeUnits.toMillis(1, TimeUnits.MIN)));
                doLog = true;
                startMaintenance();
            }
            else
            {
                //
                // see if we should convert this to a lower priority
                if (secondaryLevel != null)
                {
                    doLog = true;
                    prio = secondaryLevel;
                }
            }

            if (doLog)
            {
                // Levels are compared by identity. A null level, or any level not listed here such
                // as ALL, logs at trace. Logging happens inside the lock, so calls for all keys
                // run one at a time.
                if (Level.FATAL == prio)
                {
                    log.fatal(message);
                }
                else if (Level.ERROR == prio)
                {
                    log.error(message);
                }
                else if (Level.WARN == prio)
                {
                    log.warn(message);
                }
                else if (Level.INFO == prio)
                {
                   log.info(message);
                }
                else if (Level.DEBUG == prio)
                {
                    log.debug(message);
                }
                else
                {
                    log.trace(message);
                }
            }
        }
    }

    /**
     * Log to the provided logger, but only if a similar message hasn't been logged in the last minute.
     * Logs along with the provided throwable's stack trace if the message is a new one. If the message
     * is ignored, neither the message nor the throwable is logged.
     * @param log The logger to write to
     * @param level The log level
     * @param message The message
     * @param t the throwable
     */
    public static void logOncePerMinute(LoggerEx log, Level level, String message, Throwable t)
    {
        logOncePerMinute(log, level, null, message, t);
    }

    /**
     * Log to the provided logger, but only if a similar message hasn't been logged in the last minute.
     * Logs along with the provided throwable's stack trace if the message is a new one. If the message
     * is ignored, neither the message nor the throwable is logged.
     * If the secondary log level is provided, then that level gets used if a similar message
     * has already been logged.
     *
     * @param log the logger to write to
     * @param level the log level
     * @param secondaryLevel a optional secondary log level to use if a similar log has already been written.
     * @param message the message
     * @param t the throwable
     */
    public static void logOncePerMinute(@Nonnull LoggerEx log, @Nullable Level level, @Nullable Level secondaryLevel, String message, Throwable t)
    {
        boolean doLog = false;
        Level prio = level;

        String key = log.getName() + message;
        synchronized (cache)
        {
            if (!cache.containsKey(key))
            {
                cache.put(key, new LogEvent(TimeUnits.toMillis(1, TimeUnits.MIN)));
                doLog = true;
                startMaintenance();
            }
            else
            {
                //
                // see if we should convert this to a lower priority
                if (secondaryLevel != null)
                {
                    doLog = true;
                    prio = secondaryLevel;
                }
            }

            if (doLog)
            {

                // Same dispatch as above, passing the throwable along. A dropped duplicate logs
                // neither the message nor the throwable.
                if (Level.FATAL == prio)
                {
                    log.fatal(message, t);
                }
                else if (Level.ERROR == prio)
                {
                    log.error(message, t);
                }
                else if (Level.WARN == prio)
                {
                    log.warn(message, t);
                }
                else if (Level.INFO == prio)
                {
                    log.info(message, t);
                }
                else if (Level.DEBUG == prio)
                {
                    log.debug(message, t);
                }
                else
                {
                    log.trace(message, t);
                }
            }
        }
    }

    /**
     * Each caller in this class holds the cache lock, which keeps at most one sweeper running at a
     * time.
     */
    protected static void startMaintenance()
    {
        if (maintThread == null)
        {
            maintThread = new MaintenenceThread();
            maintThread.start();
        }
    }

    protected static class LogEvent
    {
        public long expiration;

        public LogEvent(long timeout)
        {
            // Expiry is absolute wall-clock time: a one-minute timeout created at 1,000,000 ms
            // expires at 1,060,000 ms.
            this.expiration = System.currentTimeMillis() + timeout;
        }
    }

    protected static class MaintenenceThread extends Thread
    {
        /**
         * Expired entries are removed only on a sweep, so a message stays suppressed for between
         * 60 and about 70 seconds after it was first logged.
         */
        private long sleepTimeMs = 10000;

        public MaintenenceThread()
        {
            super("gateway-log-maintenance");
            // Daemon, so a pending sweep never keeps the JVM from exiting.
            setDaemon(true);
        }

        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    Thread.sleep(sleepTimeMs);

                    // Holding the same lock as the log methods stops a put from slipping in
                    // between the empty check and clearing maintThread.
                    synchronized (LogUtil.cache)
                    {
                        Iterator<Map.Entry<String, LogEvent>> itr = LogUtil.cache.entrySet().iterator();
                        long now = System.currentTimeMillis();
                        while (itr.hasNext())
                        {
                            Map.Entry<String, LogEvent> e = itr.next();
                            // The comparison is strictly less than now, so an entry expiring
                            // exactly now survives until the next sweep.
                            if (e.getValue().expiration < now)
                            {
                                itr.remove();
                            }
                        }

                        // Exit once nothing is left to expire; the next new message starts a fresh
                        // thread.
                        if (LogUtil.cache.size() == 0)
                        {
                            LogUtil.maintThread = null;
                            return;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                //
                // Report the failure and let the next logged message start a new maintenance thread.
                LogManager.getLogger(LogUtil.class).error("Error running log manager.", ex);
                LogUtil.maintThread = null;
            }
        }
    }
}
