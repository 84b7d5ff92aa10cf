/*
 * Sets up client logging through the logback root logger. The first init call attaches an
 * in-memory appender, sets the root level from system properties, and sets the log4j root logger
 * to INFO. Later calls only clear that appender's contents.
 */
package com.garvozo.ignition.client.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.garvozo.ignition.common.util.logging.MemoryAppender;

import org.slf4j.LoggerFactory;

public class ClientLoggingSystem {

    private static boolean init = false;

    public static void init() {
        // The cast requires logback to be the SLF4J binding.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);

        // On repeat calls the appender is found by the name "MemoryAppender". If no appender has
        // that name, nothing is cleared.
        if (init) {
            MemoryAppender ma = (MemoryAppender) root.getAppender("MemoryAppender");
            if (ma != null) {
                ma.clear();
            }
            return;
        }


        MemoryAppender memoryAppender = new MemoryAppender();
        memoryAppender.setContext(lc);
        memoryAppender.start();
        // An appender that already has the new appender's name is removed first, so the root never
        // holds two with that name.
        root.detachAppender(memoryAppender.getName());
        root.addAppender(memoryAppender);


        boolean debug = "true".equals(System.getProperty("javaws.ignition.debug"));
        // A missing or unparseable level string gives null, not a default level.
        Level cmdLvl = Level.toLevel(System.getProperty("javaws.ignition.loglevel"), null);
        Level loglevel = Level.INFO;
        // An explicit level beats the debug flag, which beats INFO. For example, loglevel=WARN
        // with debug=true gives WARN.
        if (cmdLvl != null) {
            // a log level was passed in, use it
            loglevel = cmdLvl;
        } else if (debug) {
            // no passed log level, use debug if passed
            loglevel = Level.DEBUG;
        }
        root.setLevel(loglevel);

        org.apache.log4j.Logger l4j = org.apache.log4j.Logger.getRootLogger();
        l4j.setLevel(org.apache.log4j.Level.INFO);

        init = true;
    }

}
