/*
 * Declares the local-database record layout for metrics dashboards: rows of the MetricsDashboards
 * table keyed by a Name string field that is both primary key and unique, plus a Config string
 * field. getMeta returns the shared static META, so every instance reports the same table
 * description.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class MetricsDashboardRecord extends PersistentRecord {

    public static final RecordMeta<MetricsDashboardRecord> META = new RecordMeta<>(
        MetricsDashboardRecord.class,
        "MetricsDashboards"
    );

    public static final StringField NAME = new StringField(META, "Name", SFieldFlags.SPRIMARY_KEY).setUnique(true);

    public static final StringField CONFIG = new StringField(META, "Config");

    @Override
    public RecordMeta<MetricsDashboardRecord> getMeta() {
        return META;
    }

}
