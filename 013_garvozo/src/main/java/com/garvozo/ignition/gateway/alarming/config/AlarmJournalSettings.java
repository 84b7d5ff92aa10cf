package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The settings an alarm journal runs with, built from the journal's configuration: where events are
 * stored, which events are stored and for how long.
 *
 * @param journalName                   the name of the journal
 * @param databaseName                  the datasource events are stored in; null for a local journal
 * @param eventTableName                the table of the events
 * @param eventDataTableName            the table of the events' properties
 * @param enabled                       whether the journal stores events
 * @param queryOnly                     whether the journal is only queried and never stores events
 * @param useSf                         whether events go through store and forward
 * @param allowShelved                  whether events of shelved alarms are stored
 * @param allowEnabledChanges           whether events caused by enabling or disabling an alarm are stored
 * @param minimumPriority               the lowest priority, as its int value, of the events stored
 * @param pruningPeriod                 how long events are kept in milliseconds; 0 keeps them forever
 * @param storedEventProperties         the kinds of event properties stored with the events
 * @param sourceFilterList              patterns one of which an event's source must match; empty matches all
 * @param displayPathFilterList         patterns one of which an event's display path must match; empty matches all
 * @param displayPathOrSourceFilterList patterns one of which an event's source or display path must match; empty
 *                                      matches all
 */
public record AlarmJournalSettings(
    String journalName,
    @Nullable String databaseName,
    String eventTableName,
    String eventDataTableName,
    boolean enabled,
    boolean queryOnly,
    boolean useSf,
    boolean allowShelved,
    boolean allowEnabledChanges,
    int minimumPriority,
    long pruningPeriod,
    Set<EventPropertyType> storedEventProperties,
    List<SimplePatternSearcher> sourceFilterList,
    List<SimplePatternSearcher> displayPathFilterList,
    List<SimplePatternSearcher> displayPathOrSourceFilterList
) {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public String journalName;
        public @Nullable String databaseName;
        public String eventTableName;
        public String eventDataTableName;
        public boolean enabled;
        public boolean queryOnly;
        public boolean useSf;
        public boolean allowShelved;
        public boolean allowEnabledChanges;
        public int minimumPriority;
        public long pruningPeriod;

        private final Set<EventPropertyType> storedEventProperties = EnumSet.noneOf(EventPropertyType.class);
        private final List<SimplePatternSearcher> sourceFilters = new ArrayList<>();
        private final List<SimplePatternSearcher> displayPathFilters = new ArrayList<>();
        private final List<SimplePatternSearcher> displayPathOrSourceFilters = new ArrayList<>();

        private Builder() {
        }

        /**
         * Sets the plain fields of the builder.
         */
        public Builder with(Consumer<Builder> settings) {
            settings.accept(this);
            return this;
        }

        public Builder withStoredEventProperties(Consumer<Set<EventPropertyType>> properties) {
            properties.accept(storedEventProperties);
            return this;
        }

        public Builder withSourceFilters(Consumer<List<SimplePatternSearcher>> filters) {
            filters.accept(sourceFilters);
            return this;
        }

        public Builder withDisplayPathFilters(Consumer<List<SimplePatternSearcher>> filters) {
            filters.accept(displayPathFilters);
            return this;
        }

        public Builder withDisplayPathOrSourceFilters(Consumer<List<SimplePatternSearcher>> filters) {
            filters.accept(displayPathOrSourceFilters);
            return this;
        }

        /**
         * Adds the comma separated patterns of a configured source filter, e.g. "a*, b".
         */
        public Builder sourceFilters(@Nullable String filter) {
            sourceFilters.addAll(parseFilter(filter));
            return this;
        }

        public Builder displayPathFilters(@Nullable String filter) {
            displayPathFilters.addAll(parseFilter(filter));
            return this;
        }

        public Builder displayPathOrSourceFilters(@Nullable String filter) {
            displayPathOrSourceFilters.addAll(parseFilter(filter));
            return this;
        }

        public AlarmJournalSettings build() {
            return new AlarmJournalSettings(
                journalName,
                databaseName,
                eventTableName,
                eventDataTableName,
                enabled,
                queryOnly,
                useSf,
                allowShelved,
                allowEnabledChanges,
                minimumPriority,
                pruningPeriod,
                Collections.unmodifiableSet(EnumSet.copyOf(storedEventProperties)),
                List.copyOf(sourceFilters),
                List.copyOf(displayPathFilters),
                List.copyOf(displayPathOrSourceFilters)
            );
        }

        private static List<SimplePatternSearcher> parseFilter(@Nullable String filter) {
            List<SimplePatternSearcher> patterns = new ArrayList<>();
            if (StringUtils.isNotBlank(filter)) {
                for (String pattern : filter.split(",")) {
                    String trimmed = pattern.trim();
                    if (!trimmed.isEmpty()) {
                        patterns.add(new SimplePatternSearcher(trimmed, true));
                    }
                }
            }
            return patterns;
        }
    }
}
