package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>Implementations of this define an alarm journal provider.
 * This defines an contract between journal providers and systems which access alarm journals.</p>
 * 
 * <p>Journal providers allow for persistent storage of alarm events.</p>
 * 
 *
 */
public interface AlarmJournal {
    
    /**
     * System path used as the acknowledging user when an alarm is acknowledged automatically
     * rather than by a person; it is a "tag" path so it fits the same path field as real sources.
     */
    QualifiedPath SYS_ACK_USR_AUTO = QualifiedPath.of("tag", "Auto-Ack");
    /**
     * System path used as the acknowledging user when an alarm is acknowledged because the live
     * event limit was reached.
     */
    QualifiedPath SYS_ACK_USR_EVT_LIMIT = QualifiedPath.of("tag", "Live Event Limit");
    
    /**
     * Starts up this journal provider.
     */
    void startup();
    
    /**
     * Stops this journal provider.
     */
    void shutdown();
    
    /** @return the name of this journal provider */
    @Nullable
    String getName();
    
    /** @return true if this journal provider is enabled, false if not */
    boolean isEnabled();
    
    /**
     * Separate from isEnabled: a provider can be enabled but not yet initialized, so callers
     * should check both before storing or querying.
     */
    boolean isInitialized();
    
    // raw access
    
    /**
     * This allows for low-level access to the alarm journals.
     * 
     * @param providerName the provider name
     * @param globalId the global ID
     * @param path a path indicating how this alarm event was formed
     *  this will usually just be a "tag" element.  For example, /tag/MyConnection/Test/Tag
     * @param state the state of the alarm
     * @param priority the priority of the alarm
     * @param flags a bit mask of additional options
     * @param data the event data
     */
    void storeRawEvent(String providerName, String globalId, String path, int state, int priority, int flags, EventData data);
    
    /**
     * Queries the journals using the specified filter.
     * 
     * @param filter the filter to apply
     * @return the query result
     * @throws Exception if the query fails
     */
    AlarmQueryResult query(@Nonnull AlarmFilter filter)
            throws Exception;
    
    
    // event-aware methods
    
    /**
     * Stores an event using the provided journal and transition information.
     * @param event the event to store
     * @param transition the transition info describing the state of the event
     */
    void storeEvent(AlarmEvent event, AlarmStateTransition transition);
    
    /**
     * Checks to see if the provided event matches the filter this profile is using.
     * @param event the event to check
     * @return true if the event should be stored in this journal
     */
    boolean matchesFilter(AlarmEvent event);
    
    
    // event generation
    
    void storeSystemEvent(@Nonnull QualifiedPath path, @Nullable EventData data);
}
