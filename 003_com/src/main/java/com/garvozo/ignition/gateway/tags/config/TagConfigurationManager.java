package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertyModelContributor;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;

/**
 * Provides access to a variety of configuration-related settings, configuration, or registries.
 */
public interface TagConfigurationManager {

    /**
     * This model is the one the registered tag property contributors act on.
     */
    ConfigurationPropertyModel getTagPropertyModel();

    ConfigurationPropertyModel getTagGroupPropertyModel();

    ActorManagementFactory getTagActorRegistry();

    /**
     * Registers a new ActorFactory with the system. See {@link TagActorFactory} for details.
     */
    void registerActorFactory(TagActorFactory factory);

     /**
      * Reverses registerActorFactory for the same factory instance.
      */
     void unregisterActorFactory(TagActorFactory factory);
    /**
     * Registers a {@link PropertyModelContributor} that will be consulted each time a tag's configureation property
     * model is requested. Contributors may do a variety of things, including adding additional properties, removing
     * or disabling existing properties, or changing property data types.
     *
     * @param supplier a PropertyModelContributor to register
     */
    void registerTagPropertyContributor(PropertyModelContributor supplier);

    /**
     * Reverses registerTagPropertyContributor. Contributors are consulted on each model request,
     * so removal shows on the next request.
     */
    void unregisterTagPropertyContributor(PropertyModelContributor supplier);

    /**
     * Registers a {@link PropertyModelContributor} that will be consulted each time a tag group's configureation
     * property model is requested. Tag Group configuration is the configuration option that applies to all tags
     * within a group - so contributions to this set will show up in every tag's config.
     *
     * @param supplier - a PropertyModelContributor to register
     */
    void registerTagGroupPropertyContributor(PropertyModelContributor supplier);

    /**
     * Reverses registerTagGroupPropertyContributor. Its contributions reach every tag's config, so
     * removal affects all tags in the group.
     */
    void unregisterTagGroupPropertyContributor(PropertyModelContributor supplier);
}
