/*
 * Getter-only view of a journal's storage settings: minimum priority, shelving, event data types
 * and their individual flags, three filter strings and the prune period. LocalJournalRecord
 * implements it from persisted columns.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;

import java.util.EnumSet;

public interface LocalJournalConfig {
    AlarmPriority getMinimumPriority();
    boolean getStoreShelved();
    EnumSet<EventPropertyType> getEventTypesToStore();
    String getSourceFilter();
    String getPathFilter();
    String getPathOrSourceFilter();
    boolean getStatConf();
    boolean getDynConf();
    boolean getStatAsscData();
    boolean getDynAsscData();
    long getPrunePeriodMS();
    /**
     * Whether events from alarms whose evaluation gets enabled or disabled are stored.
     */
    boolean shouldStoreFromEnabledChange();
}
