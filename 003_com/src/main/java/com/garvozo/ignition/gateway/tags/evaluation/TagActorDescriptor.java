package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.List;
import java.util.Optional;

/**
 * TagActor descriptors describe other aspects of the actor besides their implemented logic.
 * For example, the properties and script extensions their UI should display.
 */
public interface TagActorDescriptor {
    /**
     * Get the actor descriptor id
     *
     * @return the id
     */
    String getId();

    /**
     * Get the actor descriptor's classification
     *
     * @return the classification
     */
    ActorClassification getClassification();

    /**
     * Get a factory to build model actors
     *
     * @return the tag actor factory
     */
    TagActorFactory getFactory();

    /**
     * Get a list of script events that can be triggered asynchronously
     *
     * @return a list of script event descriptions
     */
    List<ScriptEventDescription> getScriptEventDefinitions();

    /**
     * Get the tag configuration properties
     *
     * @return the configuration model
     */
    Optional<ConfigurationPropertyModel> getTagPropertyModel();

    /**
     * Get the group configuration properties
     *
     * @return the configuration model
     */
    Optional<ConfigurationPropertyModel> getTagGroupPropertyModel();

    /**
     * The id is used as the callback function name, so it must be unique within one descriptor.
     */
    interface ScriptEventDescription {
        /**
         * The callback script function name
         *
         * @return the script function name
         */
        String getId();

        /**
         * Tooltip info for script writers
         *
         * @return the display name
         */
        LocalizedString getDisplayName();

        /**
         * Name and function parameters
         *
         * @return the function header info
         */
        String getHeader();
    }
}
