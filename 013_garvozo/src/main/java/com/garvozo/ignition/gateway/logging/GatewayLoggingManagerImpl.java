/*
 * Keeps the gateway's view of logging: on startup it opens an optional database log reader for
 * queries, attaches an appender to the root logger, and starts a daemon reaper thread. The
 * appender hands each event to every live monitoring session. Each session lazily installs its own
 * turbo filter and keeps up to 100 accepted events, converted to LogEvent and stored newest first.
 * The reaper closes sessions idle for more than 30 seconds. Session creation and cleanup share the
 * manager's lock, while the appender reads the copy-on-write list without locking. Known log
 * properties merge the registry's values with keys found in the database.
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
import com.garvozo.ignition.common.SystemProps;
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

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Logging manager implementation for display in the gateway. Extends
 * base implementation and adds querying ability.
 */
public class GatewayLoggingManagerImpl extends LoggingManagerImpl implements GatewayLoggingManager {
	// Maximum size for the in-memory log buffer for a single
	// MonitoringSessionImpl session.
	protected static final int MAX_MEMORY_BUFFER = 100;

	// Timeout for a monitoring session.
	protected static final int SESSION_LIFETIME = 30 * 1000;
	/**
	 * Copy-on-write lets the appender iterate a snapshot with no lock, while additions and
	 * removals happen under synchronized(this).
	 */
	List<MonitoringSessionImpl> sessions = new CopyOnWriteArrayList<>();

	private SessionDelegatingAppender delegatingAppender;

	private MonitoringSessionReaper reaper;

	/**
	 * Stays null when the database log property is blank, and queryLogEvents and
	 * collectKnownLogProperties check for that before using it.
	 */
	private SQLiteAppenderReader logReader = null;

	private LogPropertyRegistry logPropertyRegistry;

	@Override
	public void startup() {
		super.startup();

		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

		String sqliteLog = SystemProps.GATEWAY_SQLITE_LOG.getValue();
		if (StringUtils.isBlank(sqliteLog)) {
			log.warn("The database log appender is not installed, the gateway will not be able to query logs. " +
			             "Other appenders may be installed and may be logging successfully, but the events will not " +
			             "be displayed in the gateway.");
		}
		else {
			logReader = new SQLiteAppenderReader();
			// The reader is assigned before initialize, so it stays set even if initialize throws,
			// and later query failures are caught in queryLogEvents.
			try {
				logReader.initialize(sqliteLog);
			}
			catch (Exception e) {
				log.error("Error initializing database log reader. Logging may still occur successfully, but log " +
				              "events will not be available for display in the gateway.", e);
			}
		}


		delegatingAppender = new SessionDelegatingAppender();
		delegatingAppender.setName("session-delegating");
		// AppenderBase ignores events until the appender is started, so start() must come before
		// it is attached to the root logger.
		delegatingAppender.start();

		loggerContext.getLogger("ROOT").addAppender(delegatingAppender);

		reaper = new MonitoringSessionReaper();
		reaper.start();

		// Every RootFilter's system turbo filter defers to the base filter's decision for each
		// event.
		RootFilter.getInstances().forEach(rf -> rf.setSystemTurboFilter(event -> baseFilter().wasAcceptedBy(event)));
	}

	@Override
	public void shutdown() {
		super.shutdown();
		if (reaper != null) {
			// cancel only sets a flag, so the thread ends at its next loop check, up to 10 seconds
			// later.
			reaper.cancel();
			reaper = null;
		}
	}

	// Call to close or reap sessions that haven't been used in a while.
	protected void cleanupSessions() {
		// This uses the same lock as getOrCreateMonitoringSession, so a lookup cannot interleave
		// with a removal of the same session.
		synchronized (this) {
			log.trace("Running monitoring session reaper against {} sessions.", sessions.size());
			Set<MonitoringSessionImpl> toRemove = null;
			Iterator<MonitoringSessionImpl> itr = sessions.iterator();

			while (itr.hasNext()) {
				MonitoringSessionImpl s = itr.next();
				if (s.isExpired()) {
					log.debug("Monitoring session {} has expired, will be removed.", s.getId());
					if (toRemove == null) {
						toRemove = new HashSet<>();
					}
					toRemove.add(s);

					// Closing stops the session's filter and removes it from the logger context's
					// turbo filters, so it no longer affects logging.
					s.close();
				}
			}

			if (toRemove != null) {
				// Removal comes after the loop in a single call, and the iterator above walks a
				// snapshot that this call does not change.
				sessions.removeAll(toRemove);
			}
		}
	}

	@Override
	public MonitoringSession getOrCreateMonitoringSession(String id) {
		synchronized (this) {
			for (MonitoringSessionImpl msi : sessions) {
				// Ids match ignoring case, so "Abc" and "abc" reach the same session.
				if (msi.getId().equalsIgnoreCase(id)) {
					return msi;
				}
			}

			// A new session has no filter yet, and its first maybeAppend call creates and
			// registers one through filter().
			MonitoringSessionImpl newSession = new MonitoringSessionImpl(id);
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
		}
		else {
			long start = System.currentTimeMillis();
			log.debug("Starting log query for filter: {}", filter);
			try {
				res = logReader.query(filter);
				// The guard skips formatting the duration and counting results when debug output
				// is off.
				if (log.isDebugEnabled()) {
					log.debug("Completed query in {} with {} results for filter {}",
					          FormatUtil.formatDurationSince(start),
					          res.getEvents().size(),
					          filter);
				}
			}
			catch (Exception e) {
				log.error("Error querying log events.", e);
			}
		}

		// A missing reader or a failed query both give an empty LogResults rather than null.
		return res == null ? new LogResults(null) : res;
	}

	@Override
	public LogPropertyRegistry getLogPropertyRegistry() {
		// The registry is created on first use and then reused, so later registrations stay in the
		// same instance.
		if (logPropertyRegistry == null) {
			logPropertyRegistry = new LogPropertyRegistryImpl();
		}
		return logPropertyRegistry;
	}


	/**
	 * Collect a Multimap of known key-value pairs that have been set for log message grouping.
	 * Starts from the LogPropertyRegistry and adds any keys from the log database that the
	 * registry does not already contain.
	 *
	 * @return A Multimap of key-value pairs of all known log properties
	 */
	public Multimap<String, String> collectKnownLogProperties() {
		Multimap<String, String> map = HashMultimap.create();
		// The cast holds because getLogPropertyRegistry only ever creates a
		// LogPropertyRegistryImpl for this private field.
		map.putAll(((LogPropertyRegistryImpl) getLogPropertyRegistry()).keyValueMap());

		if (logReader == null) {
			log.debug("Attempted query for known Log filter Properties, but log reader is not available");
		}
		else {

			long start = System.currentTimeMillis();
			log.debug("Starting log property query for known properties");
			Multimap<String, String> loggedPropsMap = logReader.queryForKnownProperties();
			log.debug("Completed query in {} with {} results",
			          FormatUtil.formatDurationSince(start),
			          loggedPropsMap.size());
			map = selectiveLogPropertyMerge(map, loggedPropsMap);
		}

		return map;

	}


	/**
	 * Registry entries win for any key they share with the database, and the database adds only
	 * new keys. For example, registry {k:[a]} and database {k:[b], u:[x]} give {k:[a], u:[x]}. The
	 * registry map is changed in place and returned.
	 */
	private Multimap<String, String> selectiveLogPropertyMerge(Multimap<String, String> registryMap,
	                                                           Multimap<String, String> logDbMap) {

		logDbMap.keySet()
		 		.stream()
		 		.filter(key -> !registryMap.containsKey(key))
		 		.forEach(key -> registryMap.putAll(key, logDbMap.get(key)));

		return registryMap;
	}

	/**
	 * Delegates the copy to the reader, and the result may be null.
	 */
	public @Nullable File dumpLogsDb(GatewayContext context) {
		log.debug("Logs db clone initiated at {}", System.currentTimeMillis());
		File clone = logReader.cloneLogsDb(context);
		log.debug("Logs db clone completed at {}", System.currentTimeMillis());
		return clone;
	}

	public @Nullable File dumpLogsDbToFile(String filePath) {
		log.debug("Logs db clone initiated at {}", System.currentTimeMillis());
		File clone = logReader.cloneLogsDb(filePath);
		log.debug("Logs db clone completed at {}", System.currentTimeMillis());
		return clone;
	}

	/**
	 * Copies the event's time, level, optional marker, logger name and formatted message into a
	 * LogEvent. Each throwable in the cause chain adds its first line, then tab-indented frames,
	 * then an omitted-frames line. For example, 10 frames with 4 in common with the enclosing
	 * trace give 6 frame lines plus "... 4 common frames omitted".
	 */
	protected LogEvent toLogEvent(ILoggingEvent evt) {
		LogEvent ret = new LogEvent();
		ret.setTimestamp(evt.getTimeStamp());
		ret.setLevel(Level.from(evt.getLevel()));
		if (evt.getMarker() != null) {
			ret.setMarker(evt.getMarker().toString());
		}
		ret.setLoggerName(evt.getLoggerName());
		ret.setMessage(evt.getFormattedMessage());

		IThrowableProxy tp = evt.getThrowableProxy();
		if (tp != null) {
			List<String> frames = new ArrayList<>();

			while (tp != null) {
				StringBuilder buf = new StringBuilder();
				ThrowableProxyUtil.subjoinFirstLine(buf, tp);
				frames.add(buf.toString());

				int commonFrames = tp.getCommonFrames();
				StackTraceElementProxy[] stepArray = tp.getStackTraceElementProxyArray();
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

	protected class MonitoringSessionImpl implements MonitoringSession {
		protected LoggingSystemTurboFilter filter;
		/**
		 * push adds at the head and removeLast drops the oldest, so the list is newest first and
		 * capped at MAX_MEMORY_BUFFER.
		 */
		protected LinkedList<LogEvent> memoryBuffer = new LinkedList<>();
		private String id;
		/**
		 * Client calls update this through touch(), but maybeAppend does not, so incoming events
		 * alone do not keep a session alive.
		 */
		private long lastUsed = System.currentTimeMillis();

		public MonitoringSessionImpl(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void keepalive() {
			touch();
		}

		public void reset() {
			touch();
			filter().clear();
		}

		/**
		 * The filter is also removed from the context's turbo filter list, so it stops applying
		 * after the session closes.
		 */
		public void close() {
			if (filter != null) {
				filter.stop();
			}
			getLoggerContext().getTurboFilterList().remove(filter);
			log.debug("Monitoring session {} closed", id);
		}

		@Override
		public List<LogEvent> getLogMessages(long sinceTime) {
			touch();

			List<LogEvent> ret = new ArrayList<>();

			// This takes the same lock as maybeAppend, so reads never see the buffer halfway
			// through a push or trim.
			synchronized (memoryBuffer) {
				// The comparison is strict: with sinceTime 1000, an event at 1000 is left out and
				// one at 1001 is returned, keeping newest-first order.
				ret = memoryBuffer.stream()
				                  .filter(e -> e.getTimestamp() > sinceTime)
				                  .collect(Collectors.toList());
			}

			return ret;
		}

		protected void touch() {
			lastUsed = System.currentTimeMillis();
		}

		public boolean isExpired() {
			// A session expires after more than 30000 ms without a client call. With the reaper's
			// 10-second cycle, it is removed between 30 and about 40 seconds of idleness.
			return System.currentTimeMillis() - lastUsed > SESSION_LIFETIME;
		}

		/**
		 * Synchronized so that concurrent first calls create and register only one filter for the
		 * session.
		 */
		public synchronized LoggingSystemTurboFilter filter() {
			if (filter == null) {
				filter = new LoggingSystemTurboFilter();
				filter.start();
				getLoggerContext().addTurboFilter(filter);
			}
			return filter;
		}

		public void setLevel(String logger, Level level) {
			touch();
			// This changes the manager-wide logger level, not anything held by this session's
			// filter.
			GatewayLoggingManagerImpl.this.setLevel(logger, level);
		}

		@Override
		public void setPropertyLevel(String key, String value, Level level) {
			touch();
			filter().setLevel(key, value, level.toLogback());
			log.debug("Session: {} Property Level Set: [k={}, v={}, l={}]", id, key, value, level);
		}

		public void clearPropertyLevel(String key, String value) {
			touch();
			// A null level removes the level set for this key and value.
			filter().setLevel(key, value, null);
			log.debug("Session: {} Property Level Unset: [k={}, v={}]", id, key, value);
		}

		public void clearPropertyLevels() {
			touch();
			filter().clearLevels();
			log.debug("Session: {} Cleared all property levels", id);
		}

		public Map<String, Map<String, Level>> propertyFilterSettings() {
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

		/**
		 * Called by the delegating appender for every logged event, and it converts only the
		 * events this session's filter accepts.
		 */
		public void maybeAppend(ILoggingEvent evt) {
			if (filter().wasAcceptedBy(evt)) {
				synchronized (memoryBuffer) {
					memoryBuffer.push(toLogEvent(evt));

					// The loop trims the oldest entries until at most MAX_MEMORY_BUFFER remain.
					while (memoryBuffer.size() > MAX_MEMORY_BUFFER) {
						memoryBuffer.removeLast();
					}
				}
			}
		}
	}

	protected class SessionDelegatingAppender extends AppenderBase<ILoggingEvent> {
		@Override
		protected void append(ILoggingEvent eventObject) {
			// This iterates the current snapshot of the sessions list, so sessions added or
			// removed meanwhile do not disturb the loop.
			for (MonitoringSessionImpl msi : sessions) {
				msi.maybeAppend(eventObject);
			}
		}
	}

	/**
	 * Thread responsible for cleaning up unused sessions.
	 */
	protected class MonitoringSessionReaper extends Thread {
		/**
		 * volatile makes a cancel from the shutdown thread visible to the reaper loop.
		 */
		volatile boolean canceled = false;

		public MonitoringSessionReaper() {
			super("gateway-log-monitoring-session-reaper");
			setDaemon(true);
		}

		public void cancel() {
			canceled = true;
		}

		@Override
		public void run() {
			while (!canceled && isAlive()) {
				try {
					cleanupSessions();
				}
				catch (Exception e) {
					LoggerFactory.getLogger(getClass()).error("Error executing monitoring session cleanup.", e);
				}

				try {
					// An interrupt during this sleep ends the thread at once.
					Thread.sleep(10000);
				}
				catch (InterruptedException ignored) {
					return;
				}
			}
		}
	}
}
