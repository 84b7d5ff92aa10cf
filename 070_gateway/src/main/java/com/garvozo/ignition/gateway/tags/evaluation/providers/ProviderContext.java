package com.garvozo.ignition.gateway.tags.evaluation.providers;

import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;

/**
 * The interface for interacting with the provider that created the Node tree.
 */
public interface ProviderContext {
	/**
	 * Get the name of this provider.
	 * @return the name of the provider this instance is executing for
	 */
	public String getName();

	/**
	 * Get the gateway context that this provider runs within.
	 *
	 * @return the instance of the gateway this provider runs within
	 */
	public GatewayContext getGatewayContext();

	/**
	 * Get the {@link ActorManagementFactory} for this provider instance.
	 *
	 * @return the {@link ActorManagementFactory} for this provider
	 */
	public ActorManagementFactory getActorFactory();

	/**
	 * Get the {@link TagGroupManager} for this provider.
	 *
	 * @return the TagGroupManager for this provider
	 */
	public TagGroupManager getTagGroupManager();

	/**
	 * Get the {@link BatchContext} that this provider uses to schedule work.
	 *
	 * @return the BatchContext for this provider instance
	 */
	public BatchContext getBatchContext();

	/**
	 * Get the default {@link Datasource} for this provider context.
	 *
	 * @return The {@link Datasource} for this provider if one exists
	 */
	public Datasource getDefaultDatasource();

	/**
	 * Returns a logger specifically for the nodes created by this provider.
	 *
	 * @return  a logger
	 */
	public LoggerEx getLogger();

	/**
	 * Gives the configuration property model this provider uses.
	 */
	public ConfigurationPropertyModel getConfigPropertyModel();

	/**
	 * Indicates whether this context is active.
	 *
	 * @return true if the provider is active
	 */
	public boolean isActive();

	/**
	 * Indicate whether this context is running. The default implementation returns false.
	 *
	 * @return true if the provider is running
	 */
	public default boolean isRunning() {
		// Implementations that do not override this always report not running, even while active.
		return false;
	}
}
