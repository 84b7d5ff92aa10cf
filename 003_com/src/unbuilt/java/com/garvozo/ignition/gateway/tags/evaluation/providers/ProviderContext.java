package com.garvozo.ignition.gateway.tags.evaluation.providers;

import com.garvozo.ignition.common.NamedId;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;

/**
 * Provider-wide services shared by every node of one tag provider.
 */
public interface ProviderContext {
    /**
     * Return the NamedId of the provider this context is for.
     *
     * @return the NamedId consisting of name and id
     */
    NamedId getNamedId();

    /**
     * Return the name of the provider this context is for.
     *
     * @return the name of the provider
     */
    default String getName() {
        // Shortcut for the name part of getNamedId().
        return getNamedId().getName();
    }

    /**
     * get the GatewayContext of the provider
     *
     * @return the provider's GatewayContext
     */
    GatewayContext getGatewayContext();

    /**
     * Factory for the actors that run against this provider.
     */
    ActorManagementFactory getActorFactory();

    /**
     * Expose an interface for running group processes against this provider
     *
     * @return the provider's TagGroupManager
     */
    TagGroupManager getTagGroupManager();

    /**
     * Return the provider's BatchContext
     *
     * @return the provider's active BatchContext
     */
    BatchContext getBatchContext();

    /**
     * Datasource used by default for this provider.
     */
    Datasource getDefaultDatasource();

    /**
     * Return this provider's log.
     *
     * @return the provider's logger
     */
    LoggerEx getLogger();

    /**
     * Return this provider's ConfigurationPropertyModel
     *
     * @return the provider's ConfigurationPropertyModel
     */
    ConfigurationPropertyModel getConfigPropertyModel();

    /**
     * Return if the provider is currently 'active'
     *
     * @return true if the provider is currently active
     */
    boolean isActive();

}
