/*
 * Lets a metric report a description and units for a locale. The no-argument forms use the JVM's
 * default locale.
 */
package com.garvozo.ignition.gateway.metrics;

import java.util.Locale;

public interface DescriptiveMetric {
    default String getDescription() {
        return getDescription(Locale.getDefault());
    }

    String getDescription(Locale locale);

    default String getUnits() {
        return getUnits(Locale.getDefault());
    }

    String getUnits(Locale locale);
}
