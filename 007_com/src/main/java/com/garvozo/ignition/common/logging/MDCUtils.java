/*
 * Puts key/value pairs into the SLF4J MDC of the calling thread and removes them again on close,
 * so they fit a try-with-resources block. createDetails builds an MDCDetails map from alternating
 * keys and values. put copies each entry into the MDC and returns that same map as an
 * MDCCloseable, and closing it removes every key of the map. Close should run on the thread that
 * called put, since the MDC is per thread.
 */
package com.garvozo.ignition.common.logging;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Utilities for MDC
 *
 */
public class MDCUtils {

    private MDCUtils() {}

    public static final String PROJECT_NAME_KEY = "project-name";
    public static final String DATABASE_MDC_KEY = "database";
    public static final String MODULE_NAME_MDC_KEY = "module-name";
    public static final String SF_DATASINK_MDC_KEY = "store-forward-name";
    public static final String ALARM_NAME_KEY = "alarm-name";
    public static final String ALARM_SOURCE_KEY = "alarm-source";
    public static final String DEVICE_NAME_KEY = "device-name";

    public static MDCDetails createDetails(String... keyValuePairs) {
        MDCDetails ret = new MDCDetails();

        if (keyValuePairs != null && keyValuePairs.length > 0) {
            // Keys and values alternate, so the count must be even; an odd count throws
            // ArrayIndexOutOfBoundsException when it reads the missing last value.
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                ret.put(keyValuePairs[i], keyValuePairs[i + 1]);
            }
        }
        return ret;
    }

    public static MDCCloseable put(MDCDetails details) {
        for(Map.Entry<String,String> entry : details.entrySet()) {
            MDC.put(entry.getKey(), entry.getValue());
        }

        return details;
    }

    public static class MDCDetails extends HashMap<String, String> implements MDCCloseable {

        /**
         * Removes this map's keys from the MDC.
         */
        @Override
        public void close() {
            // Keys are removed outright, so a value set earlier under the same key is not
            // restored.
            for (String key : this.keySet()) {
                MDC.remove(key);
            }
        }

        public MDCDetails extend(String... keyValuePairs) {
            MDCDetails ret = new MDCDetails();
            ret.putAll(this);
            ret.putAll(MDCUtils.createDetails(keyValuePairs));
            return ret;
        }

        public MDCCloseable put() {
            return MDCUtils.put(this);
        }
    }

    @FunctionalInterface
    public interface MDCCloseable extends Closeable {
        /**
         * Overrides Closeable.close() without the checked IOException, so invoking code need not handle it.
         */
        public void close();
    }
}
