/*
 * Abstract persistent record that exposes a dashboard's name and config to this package.
 */
package com.garvozo.ignition.gateway.metrics;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

abstract class PersistentMetricsDashboardRecord extends PersistentRecord {

    abstract String getName();

    abstract String getConfig();

}
