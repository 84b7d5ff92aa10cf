/*
 * Connects logback to the gateway's log viewing and live monitoring. On startup it opens a
 * SQLite-backed reader if a system property names one, attaches an appender to the root logger,
 * and starts a daemon reaper thread. The appender passes each event to every open monitoring
 * session. Each session lazily registers its own turbo filter on the logger context and keeps a
 * bounded, newest-first buffer of accepted events that clients poll by timestamp; the reaper
 * closes sessions left idle past the lifetime. Log queries and property listings use the reader
 * when there is one, and otherwise return empty or registry-only results.
 */
package com.garvozo.ignition.gateway.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.LogResults;
import com.garvozo.ignition.common.logging.LoggingManagerImpl;
import com.garvozo.ignition.common.logging.LoggingSystemTurboFilter;
import com.garvozo.ignition.common.logging.MonitoringSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.logging.RootFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class GatewayLoggingManagerImpl extends LoggingManagerImpl implements GatewayLoggingManager {
    /**
     * Upper bound on events kept per session; maybeAppend trims the oldest entries once a push
     * takes the buffer past 100.
     */
    protected static final int MAX_MEMORY_BUFFER = 100;
    /**
     * Idle time in milliseconds (30 s) after which isExpired reports true. The reaper sweeps about
     * every 10 s, so an idle session can last roughly 30 to 40 s before it is closed.
     */
    protected static final int SESSION_LIFETIME = 30000;

    /**
     * A copy-on-write list lets the appender iterate on logging threads without locking, while
     * creation and cleanup change the list under synchronized(this).
     */
    List<MonitoringSessionImpl> sessions = new CopyOnWriteArrayList<>();
    private SessionDelegatingAppender delegatingAppender;
    private MonitoringSessionReaper reaper;
    /**
     * Left null when no SQLite path is configured; each reader-backed method below checks for null
     * before using it.
     */
    private SQLiteAppenderReader logReader = null;

    private LogPropertyRegistry logPropertyRegistry;

    @Override
    public void startup() {
        super.startup();
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // A missing or blank property means no reader is created, so queries return empty results
        // and property listings come only from the registry.
        String sqliteLog = System.getProperty("gateway.sqlite_log", "");
        if (StringUtils.isBlank(sqliteLog)) {
            log.warn("The database log appender is not installed, the gateway will not be able to query logs. Other" +
                                 " appenders may be installed and may be logging successfully, but the events" +
                                 " will not be displayed in the gateway.");
        } else {
            logReader = new SQLiteAppenderReader();
            try {
                // A failure here is logged and startup continues, so the appender and reaper below
                // are still installed.
                logReader.initialize(sqliteLog);
            } catch (Exception e) {
                log.error("Error initializing database log reader. Logging may still occur successfully," +
                                  " but log events will not be available for display in the gateway.", e);
            }
        }

        delegatingAppender = new SessionDelegatingAppender();
        delegatingAppender.setName("session-delegating");
        // The appender is started before it is attached, because logback's AppenderBase ignores
        // events while it is not started.
        delegatingAppender.start();
        // Attached to the ROOT logger, so every event that reaches root is passed to the open
        // sessions.
        lc.getLogger("ROOT").addAppender(delegatingAppender);

        reaper = new MonitoringSessionReaper();
        reaper.start();

        // Add a filter to all RootFilter instances that point to the GatewayLoggingManager
        RootFilter.getInstances().forEach(rf -> rf.setSystemTurboFilter(event -> baseFilter().wasAcceptedBy(event)));
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Cancelling only sets a flag that the reaper checks between sweeps, so the thread can
        // stay in its 10 s sleep a little longer before it exits.
        if (reaper != null) {
            reaper.cancel();
            reaper = null;
        }
    }

    protected void cleanupSessions() {
        // Holding the manager's monitor means getOrCreateMonitoringSession cannot hand out a
        // session while it is being closed and removed.
        synchronized (this) {
            log.trace("Running monitoring session reaper against {} sessions.", sessions.size());
            // Allocated only when something has expired. Expired sessions are closed during the
            // pass and removed in one removeAll after it.
            Set<MonitoringSessionImpl> toRemove = null;
            Iterator<MonitoringSessionImpl> itr = sessions.iterator();
            while (itr.hasNext()) {
                MonitoringSessionImpl s = itr.next();
                if (s.isExpired()) {
                    log.debug("Monitoring session {} has expired, will be removed.", s.getId());
                    if (toRemove == null) toRemove = new HashSet<>();
                    toRemove.add(s);
                    s.close();
                }
            }
            if (toRemove != null) {
                sessions.removeAll(toRemove);
            }
        }
    }

    @Override
    public MonitoringSession getOrCreateMonitoringSession(String id) {
        synchronized (this) {
            for (MonitoringSessionImpl msi : sessions) {
                // Ids match case-insensitively, so "ABC" and "abc" share one session. An existing
                // session is returned without refreshing its last-used time.
                if (msi.getId().equalsIgnoreCase(id)) {
                    return msi;
                }
            }

            MonitoringSessionImpl newSession = new MonitoringSessionImpl(id);
            // start() sets lastUsed, so the new session counts as fresh for the first reaper
            // sweep.
            newSession.start();
            sessions.add(newSession);
            return newSession;
        }
    }

    @Override
    public LogResults queryLogEvents(LogQueryConfig filter) {
        LogResults res = null;

        if (logReader == null) {
            log.debug("Attempted to query logs, but log reader is not available.");
        } else {
            long start = System.currentTimeMillis();
            log.debug("Starting log query for filter: {}", filter);
            try {
                res = logReader.query(filter);
                if (log.isDebugEnabled()) {
                    log.debug("Completed query in {} with {} results for filter {}",
                              FormatUtil.formatDurationSince(start), res.getEvents().size(), filter);
                }
            } catch (Exception e) {
                log.error("Error querying log events.", e);
            }
        }

        // Never returns null: a missing reader or a failed query gives an empty LogResults.
        return (res == null ? new LogResults(null) : res);
    }

    @Override
    public LogPropertyRegistry getLogPropertyRegistry() {
        // Created lazily on first call; this getter is the only place the field is assigned.
        if (logPropertyRegistry == null) {
            logPropertyRegistry = new LogPropertyRegistryImpl();
        }
        return logPropertyRegistry;
    }

    /**
     * Combine all known log properties from the descriptor registry and database into a single map with duplicates removed.
     * Hint: log property values appear in multiple components, but the unique key is what's needed for the property filter. <br/>
     * First we prioritize the in memory descriptors that exist in the registry.
     * These will include descriptions, and we want to ensure that we maintain those descriptions.
     * In the event that a descriptor has been removed for any reason, or the list becomes out of sync we will then
     * fall back to what is stored in the database
     *
     * @return map of unique log property key and values
     */
    public Multimap<String, String> collectKnownLogProperties() {
        Multimap<String, String> map = HashMultimap.create();
        // The cast works because getLogPropertyRegistry only ever stores a
        // LogPropertyRegistryImpl. The registry's pairs are copied in first so that they take
        // precedence over the database.
        map.putAll(((LogPropertyRegistryImpl) getLogPropertyRegistry()).keyValueMap());

        if (logReader == null) {
            log.debug("Attempted query for known Log filter Properties, but log reader is not available");
        }
        else {
            long start = System.currentTimeMillis();
            log.debug("Starting log property query for known properties");
            Multimap<String, String> loggedPropsMap = logReader.queryForKnownProperties();
            log.debug("Completed query in {} with {} results"
                    , FormatUtil.formatDurationSince(start), map.size());
            // Database keys are added only when the registry lacks them; see
            // selectiveLogPropertyMerge.
            map = selectiveLogPropertyMerge(map, loggedPropsMap);
        }
        return map;
    }

    /**
     * Selectively merge missing keys only into the map.  Attempt to enforce the notion that the registry takes precedence over
     * the database if the key exists in both, but selectively execute the merge of the persisted log properties if the key
     * isn't found in the registry.
     * @param registryMap The map containing our in memory log property descriptors
     * @param logDbMap The map of keys and values retrieved from the log database
     * @return The merged maps, delegating to values found in the registry if both maps contain the same key
     */
    private Multimap<String, String> selectiveLogPropertyMerge(Multimap<String, String> registryMap, Multimap<String, String> logDbMap) {
        // Adds whole keys, never single values, and changes registryMap in place. Example:
        // registry {env:[prod]} and db {env:[dev], site:[a,b]} give {env:[prod], site:[a,b]}; db's
        // env values are dropped because the registry already has env.
        logDbMap.keySet().stream().filter(key -> !registryMap.containsKey(key)).forEach(key -> registryMap.putAll(key, logDbMap.get(key)));
        return registryMap;
    }

    @Nullable
    public File dumpLogsDb(GatewayContext context) {
        if (logReader == null) {
            log.debug("Attempted to clone logs db, but log reader is not available.");
            return null;
        }
        log.debug("Logs db clone initiated at {}", System.currentTimeMillis());
        // The reader produces the copy; the two timestamps in the debug lines bracket how long it
        // takes.
        File clone = logReader.cloneLogsDb(context);
        log.debug("Logs db clone completed at {}", System.currentTimeMillis());
        return clone;
    }

    /**
     * Converts a logback event into the gateway's LogEvent form: the marker as a string, the
     * message with its arguments filled in, and any throwable flattened into text lines laid out
     * the way logback prints stack traces.
     */
    protected LogEvent toLogEvent(ILoggingEvent evt) {
        LogEvent ret = new LogEvent();
        ret.setTimestamp(evt.getTimeStamp());
        ret.setLevel(com.garvozo.ignition.common.logging.Level.from(evt.getLevel()));
        if (evt.getMarker() != null) {
            ret.setMarker(evt.getMarker().toString());
        }
        ret.setLoggerName(evt.getLoggerName());
        ret.setMessage(evt.getFormattedMessage());
        IThrowableProxy tp = evt.getThrowableProxy();
        if (tp != null) {
            List<String> frames = new ArrayList<>();
            // Only the cause chain is followed. Each throwable adds its first line, then its own
            // frames, then a summary line for any frames it shares with the enclosing trace.
            while (tp != null) {
                StringBuilder buf = new StringBuilder();
                ThrowableProxyUtil.subjoinFirstLine(buf, tp);
                frames.add(buf.toString());

                int commonFrames = tp.getCommonFrames();
                StackTraceElementProxy[] stepArray = tp.getStackTraceElementProxyArray();
                // Frames shared with the enclosing throwable are skipped. Example: 12 frames with
                // 8 in common prints the first 4, then "... 8 common frames omitted".
                for (int i = 0; i < stepArray.length - commonFrames; i++) {
                    StringBuilder sb = new StringBuilder();
                    sb.append('\t');
                    ThrowableProxyUtil.subjoinSTEP(sb, stepArray[i]);
                    frames.add(sb.toString());
                }
                if (commonFrames > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append('\t').append("... ").append(commonFrames).append(" common frames omitted");
                    frames.add(sb.toString());
                }

                tp = tp.getCause();
            }
            ret.setException(frames.toArray(new String[frames.size()]));
        }
        return ret;
    }

    /**
     * Runs on whichever thread logs the event, and each session applies its own filter to decide
     * whether to keep it.
     */
    protected class SessionDelegatingAppender extends AppenderBase<ILoggingEvent> {

        @Override
        protected void append(ILoggingEvent eventObject) {
            for (MonitoringSessionImpl msi : sessions) {
                msi.maybeAppend(eventObject);
            }
        }
    }

    /**
     * Background sweeper for idle sessions. It is a daemon thread, so it does not keep the JVM
     * running at exit.
     */
    protected class MonitoringSessionReaper extends Thread {
        volatile boolean canceled = false;

        public MonitoringSessionReaper() {
            super("gateway-log-monitoring-session-reaper");
            this.setDaemon(true);
        }

        public void cancel() {
            this.canceled = true;
        }

        @Override
        public void run() {
            // isAlive() is always true while run() is executing, so in practice the loop ends on
            // cancel or on interrupt.
            while (!canceled && this.isAlive()) {
                try {
                    // Exceptions from a sweep are logged and do not end the thread, so one failure
                    // does not stop later cleanups.
                    cleanupSessions();
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("Error executing monitoring session cleanup.", e);
                }

                try {
                    // Sweeps every 10 s; an interrupt during the sleep ends the thread at once.
                    Thread.sleep(10000L);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }
    }

    /**
     * A single client's monitoring view. Most operations call touch() to count as activity and
     * call filter(), which creates and registers the session's turbo filter the first time.
     */
    protected class MonitoringSessionImpl implements MonitoringSession {
        protected LoggingSystemTurboFilter filter;

        /**
         * Newest event is at the head because push adds at the front. Access is guarded by
         * synchronizing on the list itself.
         */
        protected LinkedList<LogEvent> memoryBuffer = new LinkedList<>();
        private String id;
        private long lastUsed = System.currentTimeMillis();

        public MonitoringSessionImpl(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Signals that the session is still being used for monitoring and that it should not be removed.
         */
        public void keepalive() {
            touch();
        }

        public void reset() {
            touch();
            // filter() creates and registers a filter even when the session has none yet.
            filter().clear();
        }

        public void close() {
            if (filter != null) filter.stop();
            // If filter() was never called, the field is null and removing null from the list has
            // no effect.
            getLoggerContext().getTurboFilterList().remove(filter);
            log.debug("Monitoring session {} closed", id);
        }

        @Override
        public List<LogEvent> getLogMessages(long sinceTime) {
            // Polling refreshes the session, so a client that keeps calling this stays alive.
            touch();
            List<LogEvent> results = new ArrayList<>();
            synchronized (memoryBuffer) {
                // The comparison is strict, so passing the newest timestamp already seen returns
                // only later events. The result is newest first, matching the buffer's order.
                return memoryBuffer.stream()
                        .filter(e -> e.getTimestamp() > sinceTime)
                        .collect(Collectors.toList());
            }
        }

        protected void touch() {
            lastUsed = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // Example: lastUsed 0 and now 30001 gives expired; at now 30000 the session is still
            // live.
            return (System.currentTimeMillis() - lastUsed) > SESSION_LIFETIME;
        }

        /**
         * Synchronized on the session so two callers cannot create two filters. The new filter is
         * added to the logger context's turbo filter list, which close() later removes it from.
         */
        public synchronized LoggingSystemTurboFilter filter() {
            if (filter == null) {
                filter = new LoggingSystemTurboFilter();
                filter.start();
                getLoggerContext().addTurboFilter(filter);
            }

            return filter;
        }

        public void setLevel(String logger, com.garvozo.ignition.common.logging.Level level) {
            touch();
            // Delegates to the manager's setLevel, not to this session's filter.
            GatewayLoggingManagerImpl.this.setLevel(logger, level);
        }

        @Override
        public void setPropertyLevel(String key, String value, Level level) {
            touch();
            // Converts the gateway level to logback's level before storing it per key/value pair.
            filter().setLevel(key, value, level.toLogback());
            log.debug("Session: {} Property Level Set: [k={}, v={}, l={}]", id, key, value, level);
        }

        public void clearPropertyLevel(String key, String value) {
            touch();
            // A null level is what this session passes to unset one key/value pair.
            filter().setLevel(key, value, null);
            log.debug("Session: {} Property Level Unset: [k={}, v={}]", id, key, value);
        }

        public void clearPropertyLevels() {
            touch();
            filter().clearLevels();
            log.debug("Session: {} Cleared all property levels", id);
        }

        public Map<String, Map<String, Level>> propertyFilterSettings() {
            // Calling this creates the session's filter if it did not exist.
            return filter().keyFilterValues();
        }

        @Override
        public void addPropertyFilter(String key, String value) {
            touch();
            filter().addFilter(key, value);
            log.debug("Session: {} filter() added: [k={}, v={}]", id, key, value);
        }

        public void removePropertyFilter(String key, String value) {
            touch();
            filter().removeFilter(key, value);
            log.debug("Session: {} filter() removed: [k={}, v={}]", id, key, value);
        }

        public void start() {
            touch();
            log.debug("Monitoring session {} started", id);
        }

        public void maybeAppend(ILoggingEvent evt) {
            // On the first event this creates and registers the session's filter, even if the
            // client never configured one.
            if (filter().wasAcceptedBy(evt)) {
                // TODO: Consider setting up a "base filter" that filters out what the user sets in configuration.
                synchronized (memoryBuffer) {
                    // Adding at the head and trimming the tail keeps the newest 100: with 100
                    // held, the 101st push drops the oldest.
                    memoryBuffer.push(toLogEvent(evt));
                    while (memoryBuffer.size() > MAX_MEMORY_BUFFER) {
                        memoryBuffer.removeLast();
                    }
                }

            }
        }
    }
}
