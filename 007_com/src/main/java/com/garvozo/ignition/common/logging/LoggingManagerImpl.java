/*
 * Implements LogFilterSettings on the logback LoggerContext obtained through SLF4J. Per-logger
 * levels go straight to logback loggers. Every MDC property level or filter call goes through one
 * LoggingSystemTurboFilter, which baseFilter creates lazily and adds to the context's turbo
 * filters. startup clears the context's turbo filters and attaches a LevelChangePropagator.
 * shutdown stops and removes the base filter and stops the propagator.
 */
package com.garvozo.ignition.common.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.jul.LevelChangePropagator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingManagerImpl implements LogFilterSettings {

    protected Logger log;

    private LoggingSystemTurboFilter baseFilter;
    private LevelChangePropagator levelChangePropagator;

    public LoggingManagerImpl() {
        log = LoggerFactory.getLogger(getClass());
    }


    public void startup() {
        // Removes every turbo filter on the shared context, not only the ones this class added.
        getLoggerContext().resetTurboFilterList();

        // Level-change propagator - forwards logback level changes to java.util.logging (must
        // be manually created and attached to logger context).
        if (levelChangePropagator == null) {
            levelChangePropagator = new LevelChangePropagator();
            levelChangePropagator.setContext(getLoggerContext());
            getLoggerContext().addListener(levelChangePropagator);
            levelChangePropagator.start();
        }
    }

    public void shutdown() {
        if (baseFilter != null) {
            baseFilter.stop();
            getLoggerContext().getTurboFilterList().remove(baseFilter);
        }

        if (levelChangePropagator != null && levelChangePropagator.isStarted())
            levelChangePropagator.stop();
    }

    /**
     * Synchronized so that concurrent first calls create and attach only one filter. Later calls
     * return that same instance.
     */
    protected synchronized LoggingSystemTurboFilter baseFilter() {
        if (baseFilter == null) {
            baseFilter = new LoggingSystemTurboFilter();
            baseFilter.start();
            getLoggerContext().addTurboFilter(baseFilter);
        }

        return baseFilter;
    }

    public void setLevel(String logger, Level level) {
        // Converts this package's Level to logback's form. Logback creates the named logger if it
        // does not exist yet.
        getLoggerContext().getLogger(logger).setLevel(level.toLogback());
    }

    public void setPropertyLevel(String key, String value, Level level) {
        baseFilter().setLevel(key, value, level.toLogback());
        log.debug("Property Level Set: [k={}, v={}, l={}]", key, value, level);
    }

    public void clearPropertyLevel(String key, String value) {
        // A null level removes the level for that value. The turbo filter drops the key once it
        // has no levels or value filters left.
        baseFilter().setLevel(key, value, null);
        log.debug("Property Level Unset: [k={}, v={}]", key, value);
    }

    public void clearPropertyLevels() {
        baseFilter().clearLevels();
    }

    public void addPropertyFilter(String key, String value) {
        baseFilter().addFilter(key, value);
        log.debug("Filter added: [k={}, v={}]", key, value);
    }

    public void removePropertyFilter(String key, String value) {
        baseFilter().removeFilter(key, value);
        log.debug("Filter removed: [k={}, v={}]", key, value);
    }

    public Map<String, Map<String, Level>> propertyFilterSettings() {
        // Creates the base filter if needed. Returns a new map built by the filter, so changing it
        // does not affect filtering.
        return baseFilter().keyFilterValues();
    }

    /**
     * The cast only succeeds when logback is the SLF4J binding. Otherwise it throws
     * ClassCastException.
     */
    protected LoggerContext getLoggerContext() {
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

}
