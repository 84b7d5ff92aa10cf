package com.garvozo.ignition.gateway.serviceconnector;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Lookups and listeners are keyed by extension point id; both getters and both listener methods
 * reject null or blank ids with IllegalArgumentException rather than returning empty results.
 */
public interface ServiceConnectorManager {

	/**
	 * Gets the {@link ServiceConnector} instance for a given extension point identifier. If none exists, then this
	 * method will return {@code null}.
	 *
	 * @param extensionPointId the {@link ExtensionPoint} identifier for which to retrieve the
	 *                         {@link ServiceConnector}
	 * @param <C>              specific {@link ServiceConnector} type
	 * @return the requested {@link ServiceConnector} if one exists, or {@code null} if it doesn't
	 * @throws IllegalArgumentException if the argument is {@code null} or if the id is "blank"
	 * @see #getConnectors(String)
	 */
	<C extends ServiceConnector> @Nullable C getConnector(String extensionPointId) throws IllegalArgumentException;

	/**
	 * Gets the list of {@link ServiceConnector ServiceConnectors} that belong to the given {@link ExtensionPoint}.
	 * Only connections that represent active profiles will be returned. Consequently, this method may return an empty
	 * list if the extension point either hasn't been installed or doesn't have any active profiles defined
	 *
	 * @param extensionPointId the extension point ID for which to query
	 * @param <C>              specific {@link ServiceConnector} type
	 * @return a List of ServiceConnectors that belong to the given ExtensionPoint
	 * @throws IllegalArgumentException if the argument is {@code null} or otherwise invalid
	 * @see #getConnector(String)
	 */
	<C extends ServiceConnector> List<C> getConnectors(String extensionPointId) throws IllegalArgumentException;

	/**
	 * Registers a {@link ServiceConnector.StateListener} to receive notifications when a {@link ServiceConnector} is
	 * started or shut down. For example, if an {@link ServiceConnector} of type A was to be <b>started</b> with this
	 * method, the registered {@link ServiceConnector.StateListener}'s
	 * {@link ServiceConnector.StateListener#onStarted(ServiceConnector)} <b>will</b> be called as soon as that
	 * connection is started.
	 * <p>
	 * This method validates that all arguments are non-null and not "blank".
	 *
	 * @param extensionPointId that unique ID string of the {@link ExtensionPoint} which defines the service
	 *                         connection type
	 * @param listener         the listener that receives lifecycle notifications
	 * @param <C>              specific {@link ServiceConnector} type
	 * @throws IllegalArgumentException If any of the provided arguments are {@code null} or malformed in some way
	 * @see #removeLifecycleListener(String, ServiceConnector.StateListener)
	 */
	<C extends ServiceConnector> void addLifecycleListener(String extensionPointId,
	                                                       ServiceConnector.StateListener<C> listener);

	/**
	 * De-register a {@link ServiceConnector.StateListener} to indicate to the callee that it no longer wishes to
	 * receive state notifications. An example case would be if an api user were to register lifecycle listeners when a
	 * UI panel were open, closing the panel should trigger them to be de-registered.
	 *
	 * @param extensionPointId that unique ID string of the extension point which defines the service connection type
	 * @param listener         the listener that was previously registered to receive lifecycle notifications
	 * @param <C>              specific {@link ServiceConnector} type
	 * @throws IllegalArgumentException If any of the provided arguments are {@code null} or malformed in some way
	 */
	<C extends ServiceConnector> void removeLifecycleListener(String extensionPointId,
	                                                          ServiceConnector.StateListener<C> listener);
}
