/*
 * Persistent record for a saved metrics dashboard, described by a META named MetricsDashboards.
 * Its Name field is flagged as the primary key and marked unique, and its Config field holds a
 * string.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class MetricsDashboardRecord extends PersistentMetricsDashboardRecord {

    public static final RecordMeta<MetricsDashboardRecord> META = new RecordMeta<>(MetricsDashboardRecord.class, "MetricsDashboards");

    public static final StringField NAME = new StringField(META, "Name", SFieldFlags.SPRIMARY_KEY).setUnique(true);
    public static final StringField CONFIG = new StringField(META, "Config");

    @Override
    public RecordMeta<MetricsDashboardRecord> getMeta() {
        return META;
    }

    @Override
    public String getName() {
        // Both getters read the record's values through the NAME and CONFIG field constants
        // declared on META.
        return getString(NAME);
    }

    @Override
    public String getConfig() {
        return getString(CONFIG);
    }
}
