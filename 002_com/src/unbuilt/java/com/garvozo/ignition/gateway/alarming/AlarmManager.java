package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The AlarmManager handles tracking of AlarmConfigurations, evaluation of their state, tracking transient states,
 * querying the historical alarm journal, and handling event notifications.
 */
public interface AlarmManager {
    /**
     * Shared system id string exposed as a constant on the manager interface.
     */
    String REDUNDANCY_SYSID = "_alarm_system_";

    /**
     * Register an AlarmConfiguration for evaluation.
     * @param sourcePath    path of the alarm source to watch for values
     * @param config        the configuration of the alarm to register
     * @param basexpCtx     a parse context to use in resolving properties in the config.
     * @return an AlarmEvaluator which will deal with the given configuration.
     */
    public AlarmEvaluator registerAlarm(QualifiedPath sourcePath, AlarmConfiguration config, ExpressionParseContext basexpCtx);

    /**
     * Register a collection of alarm paths to be unshelved after the specified duration. The unshelving
     * operation will operate as if it was performed by the person specified in who.
     * 
     * @param shelvedPaths  path of alarms to shelve
     * @param duration      the millisecond duration to shelve for
     * @param who           the person to tag this unshelving event with
     */
    public void shelve(Collection<Path> shelvedPaths, int duration, QualifiedPath who);

    /**
     * Fetch a list of currently shelved paths.
     * @return the list of shelved paths
     */
    public List<ShelvedPath> getShelvedPaths();

    /**
     * Register an acknowledgement of the specified alarms.
     * @param ids           ids of alarms to ack
     * @param ackData       the acknowledgement data to attach to the event(s)
     */
    public void acknowledge(Collection<UUID> ids, EventData ackData);
    
    /**
     * Add an {@link AlarmListener} for the given alarm paths.
     * @param paths         alarm paths to watch
     * @param l             listener to add
     */
    public void addListener(QualifiedPath paths, AlarmListener l);
    
    /**
     * Removes a listener added with addListener for the same paths.
     */
    public void removeListener(QualifiedPath paths, AlarmListener l);

    /**
     * Query currently tracked alarm state information.
     * @param filter        a filter to use for trimming down data
     * @return the result of the query
     */
    public AlarmQueryResult queryStatus(AlarmFilter filter);

    /**
     * List the available alarm journal profiles.
     * @return the list of available journal profile names
     */
    public List<String> getAvailableJournalProfiles();
    
    /**
     * Query the alarm history journal for the given profile.
     * @param journalProfile profile to query
     * @param filter filter to apply to results
     * @return the result of the query
     */
    public AlarmQueryResult queryJournal(String journalProfile, AlarmFilter filter);

    /**
     * Fetches alarm events by ID.
     */
    public List<AlarmEvent> getEvents(Collection<UUID> events);

    /**
     * Get a set of all extended alarm properties, across all namespaces.
     * @return the list of registered extended properties
     */
    public Collection<AlarmProperty<?>> getExtendedConfigProperties();
    
    /**
     * Register additional properties into the alarm configuration system under the
     * given namespace.
     * @param namespace The namespace group under which to register this extended property
     * @param props The properties to register as defined extended alarming props
     */
    public void registerExtendedConfigProperties(String namespace, AlarmProperty<?>... props);

    /**
     * Unregisters all the extended properties under a namespace.
     * @param namespace The namespace to eliminate
     */
    public void unregisterExtendedConfigProperties(String namespace);

    /**
     * Get a PropertyResolver for the AlarmManager's properties.
     */
    public PropertyResolver getPropertyResolver();
}
