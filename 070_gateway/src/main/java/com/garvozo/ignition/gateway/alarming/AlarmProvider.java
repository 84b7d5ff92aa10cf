package com.garvozo.ignition.gateway.alarming;

import java.util.Optional;

/**
 * <p>
 * The {@code AlarmProvider} interface provides access to an alarm event source for query and management operations.
 * </p>
 */
public interface AlarmProvider {

    /**
     * @return the provider name
     */
    String getName();

    /**
     * @return the query provider for current details, if possible
     */
    Optional<AlarmQueryProvider> getQueryProvider();

    /**
     * @return the notification provider, if possible
     */
    Optional<AlarmNotificationProvider> getNotificationProvider();

    /**
     * @return true if provider is local or false if it is remote
     */
    default boolean isLocal() { return true; }

}
