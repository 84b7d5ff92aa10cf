package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.NonNull;

/**
 * The {@code AlarmManager} is the central access point for the alarming subsystem on a local gateway.
 *
 * @see AlarmProvider
 * @see AlarmFilter
 */
public interface AlarmManager extends AlarmShelfManager {

    /**
     * System ids used to identify alarm state and shelf state for redundancy; both sides must use
     * the same strings, so changing them breaks matching between peers.
     */
    String REDUNDANCY_SYSID = "alarm-system";
    String REDUNDANCY_SHELF_SYSID = "alarm-shelf";

    /**
     * Register an alarm to be managed by the evaluation system. The alarm represents a collection of evaluation method nodes, which can
     * include tags, scripts, references to other alarms, etc. When a state change occurs in any associated node, the alarm will be
     * evaluated to determine alarm state changes.
     *
     * @param alarmPath         the path and name of the alarm
     * @param valueSource       the value source providing evaluation method reference names to value sources that can drive evaluation
     * @param alarmConfig       the alarm configuration
     * @param parseContext      the parse context for the alarm and its evaluation methods. Provides the context for parsing path and
     *                          expression references.
     * @return an alarm evaluator instance used to externally manage evaluation of the alarm configuration.
     */
    AlarmEvaluator registerAlarm(
            QualifiedPath alarmPath,
            PropertyValueSource valueSource,
            AlarmConfiguration alarmConfig,
            ExpressionParseContext parseContext);

    /**
     * Acknowledge the alarms with the given alarm ids
     *
     * @param alarmIds the set of alarm ids to acknowledge
     * @param eventData metadata about the event
     * @return true if any alarms were acknowledged, otherwise false
     */
    @Deprecated
    boolean acknowledge(Collection<UUID> alarmIds, EventData eventData);

    /**
     * Acknowledge the alarms with the given alarm ids
     *
     * @param alarmIds the set of alarm ids to acknowledge
     * @param eventData   metadata about the event
     * @return a set of the acknowledged alarm ids
     */
    Set<UUID> acknowledgeBulk(Collection<UUID> alarmIds, EventData eventData);

    /**
     * Add an alarm listener for events under a given path.
     * @param filter the path to listen to
     * @param listener the listener to listen for events
     */
    void addListener(QualifiedPath filter, AlarmListener listener);

    /**
     * Remove an alarm listener for events under a given path.
     * @param filter the path used to listen for events
     * @param listener the listener to remove
     */
    void removeListener(QualifiedPath filter, AlarmListener listener);

    /**
     * Query the current alarm status.
     *
     * @param filter the filter to apply to the current alarms
     * @return the alarms that match the given filter
     */
    @NonNull
    AlarmQueryResult queryStatus(AlarmFilter filter);

    /**
     * Discover available journal providers, which may include providers for historical journals, notifications journals, and audit
     * journals.
     *
     * @return the names of the available journal providers
     */
    @NonNull
    List<String> getAvailableJournalProfiles();

    /**
     * Query for historical alarm journal details.
     *
     * @param journal the name of the journal provider to query
     * @param filter the filter object to search for historical entries
     * @return the historical journal details for the requested provider
     */
    @NonNull
    AlarmQueryResult queryJournal(String journal, AlarmFilter filter);

    /**
     * Resolve alarm events based on active ids.
     *
     * @param activeIds The ids to resolve
     * @return the matching events
     */
    @NonNull
    List<AlarmEvent> getEvents(Collection<UUID> activeIds);

    /**
     * @return the registered journal manager
     */
    AlarmJournalManager getJournalManager();

    /**
     * @return the set of registered extended configuration properties which exist in addition to the base properties of an alarm
     *         configuration.
     */
    @NonNull
    Collection<AlarmProperty<?>> getExtendedConfigProperties();

    /**
     * Register additional properties that extend the properties provided with an alarm configuration, but should still be available for
     * evaluation in alarm configurations. This must be called after the manager has started and before any alarm configurations that
     * might use the properties are parsed. To unregister the properties, use {@link #unregisterExtendedConfigProperties}.
     *
     * @param owner       the owner of the extended properties
     * @param configProps the set of properties to add to the extended properties
     */
    void registerExtendedConfigProperties(String owner, AlarmProperty<?>... configProps);

    /**
     * Unregister the extended properties for the given owner. When an alarm provider is removed, this should be called to remove the
     * properties being served by that provider.
     *
     * @param owner the property owner
     */
    void unregisterExtendedConfigProperties(String owner);

    /**
     * @return the property resolver for the alarm manager
     */
    PropertyResolver getPropertyResolver();

    /**
     * Register an alarm event source/provider with the manager. The underlying alarm event source/provider should be started.
     *
     * @param alarmProvider the alarm event source/provider to add
     */
    void registerAlarmProvider(AlarmProvider alarmProvider);

    /**
     * Unregister an alarm event source/provider from the manager.
     *
     * @param alarmProvider the alarm event source/provider to remove
     */
    void unregisterAlarmProvider(AlarmProvider alarmProvider);

    /**
     * Returns the {@link AlarmAggregator} used for subscribing to summary notifications.
     * @return the alarm aggregator
     */
    AlarmAggregator getAlarmAggregator();

}
