/*
 * Fixed set of categories that a CommonTaskLink is grouped under.
 */
package com.garvozo.ignition.gateway.web.pages.config.overviewmeta;

public enum ConfigOverviewCategory {
    PLATFORM,
    NETWORKING,
    SECURITY,
    CONNECTIONS,
    SYSTEMS,
    DATA_ACQUISITION
}
