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

import javax.annotation.Nonnull;

/**
 * The alarm system for the gateway. This is used to manage and look up alarms that may exist
 * in a variety of different contexts: alarms active on the gateway, alarms configured in
 * devices, tag, etc...<p>
 * Alarms contain three major parts: an event, a state machine, and a listener list. Alarm
 * events represent the properties of an alarm, as well as the current evaluated state of
 * that alarm. The evaluated state of the alarm, also known as the event status, will update during
 * every evaluation. Whenever this state moves, the alarm will transition to the next state on the
 * Alarm State Machine. Finally, an alarm will be associated with a list of listeners which
 * will be notified of any state changes for the alarm.<br>
 */
public interface AlarmManager extends AlarmShelfManager {

    /**
     * System id strings used to tell alarm state and shelf state apart in redundancy traffic;
     * changing either breaks agreement with peers that use the old value.
     */
    String REDUNDANCY_SYSID = "_alarm_system_";
    
    String REDUNDANCY_SHELF_SYSID = "_alarmshelf_";

    /**
     * Creates an alarm with the given path, source, and configuration.
     *
     * @param path The path which the alarm will have once transitioned to the active state.
     * @param source Represents the source of this alarm
     * @param config The alarm configuration settings.
     * @param parseContext expression parse context within which the alarm is to performed
     * @return alarm instance
     */
    AlarmEvaluator registerAlarm(QualifiedPath path, PropertyValueSource source,
                                 AlarmConfiguration config, ExpressionParseContext parseContext);

    /**
     * Acknowledges a list of alarms.
     * @deprecated use {@link #acknowledgeBulk(Collection, EventData)} instead, as it returns the not found events
     *
     * @param ids The list of alarm ids to acknowledge.
     * @param ackData contains nonnull ack note and date.
     * @return True if all alarms were acknowledged successfully. False if the alarm was not found or
     * if it cannot be acknowledged.
     */
    @Deprecated boolean acknowledge(Collection<UUID> ids, EventData ackData);

    /**
     * Acknowledges a list of alarms.
     * @param ids The list of alarm ids to acknowledge.
     * @param ackData contains nonnull ack note and date.
     * @return The UUIDs specified, but not found.
     */
    Set<UUID> acknowledgeBulk(Collection<UUID> ids, EventData ackData);

    /**
     * Adds a listener to the listener list of an alarm. It is expected that
     * the listener will remove itself when it no longer needs to listen for events.
     *
     * @param path    The source path of the alarm to listen to.
     * @param listener The listener to be added to the existing alarm listener list.
     */
    void addListener(QualifiedPath path, AlarmListener listener);

    /**
     * Removes an alarm listener from the alarm listener list of an alarm{@link AlarmEvaluator}. The
     * listener that is being removed must have been previously added to the listener list.
     *
     * @param path    The source path of the alarm to remove the listener from.
     * @param listener The listener to be removed from the existing alarm listener list.
     */
    void removeListener(QualifiedPath path, AlarmListener listener);

    /**
     * Looks up alarms that match the given query parameters.
     *
     * @param query The query to search for matching alarms with.
     * @return A list of alarms matching the query description as an {@link AlarmQueryResult}
     */
    @Nonnull
    AlarmQueryResult queryStatus(AlarmFilter query);

    /**
     * Lists the available journal profiles
     * @return a List<String> of profile names.
     */
    @Nonnull
    List<String> getAvailableJournalProfiles();

    /**
     * Looks up alarms that match the given query parameters from the alarm journal.
     *
     * @param profile The journal profile to query.
     * @param query The query to search for matching alarms with.
     * @return A list of alarms matching the query description as an {@link AlarmQueryResult}
     */
    @Nonnull
    AlarmQueryResult queryJournal(String profile, AlarmFilter query);

    // This isn't how clients should retrieve alarms. Instead, use #queryStatus or #queryJournal as
    // appropriate. Use this only for 'views' that already have the UUIDs stored.
    @Nonnull
    List<AlarmEvent> getEvents(Collection<UUID> eventIds);

    /**
     * Gets the alarm journal manager. This is responsible for storing and retrieving historical
     * events.
     */
    AlarmJournalManager getJournalManager();

    /**
     * Retrieves a collection containing all extended configuration properties for alarms.
     *
     * @return The collection of all extended configuration properties.
     */
    @Nonnull
    Collection<AlarmProperty<?>> getExtendedConfigProperties();

    /**
     * Registers the properties into the system that represent extended configuration settings. These
     * settings will be dynamically added to every alarm in the system.
     *
     * @param namespace    The namespace of the properties to be added. This will prefix
     *                     every config property before being added.
     * @param properties The properties to be added. These will be added
     *                     to the configuration templates and pages.
     */
    void registerExtendedConfigProperties(final String namespace, AlarmProperty<?>... properties);

    /**
     * Unregisters properties in the system that represent extended configuration settings. These
     * settings were previously dynamically added to every alarm in the system. This will remove all
     * of the properties belonging to the given namespace.
     *
     * @param namespace The namespace to remove. This will remove every property belonging
     *                  to only this namespace.
     */
    void unregisterExtendedConfigProperties(String namespace);

    /**
     * Retrieves the {@link PropertyResolver} which is used to resolve property references
     * inside alarm config expressions.
     *
     * @return The property resolver.
     */
    PropertyResolver getPropertyResolver();

    /**
     * Register an {@link AlarmProvider} that can supply alarm query and notification services.
     *
     * @param provider the provider
     */
    void registerAlarmProvider(AlarmProvider provider);

    /**
     * Unregisters a provider that can supply alarm query and notification services.
     *
     * @param provider the provider
     */
    void unregisterAlarmProvider(AlarmProvider provider);
}
