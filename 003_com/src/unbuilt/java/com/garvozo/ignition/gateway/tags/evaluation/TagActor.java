package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

/**
 * An actor is initialized once, may be reconfigured in place through attemptConfiguration, and is
 * ended by destroy with a ShutdownReason.
 */
public interface TagActor {


    /**
     * A classification for this tag actor
     *
     * @return the actor classification
     */
    ActorClassification actorClassification();

    /**
     * Initialize this tag actor with the node context and properties
     *
     * @param context    the node context
     * @param properties the configurations of this actor
     */
    void initialize(NodeContext context, PropertySet properties);

    /**
     * Destroy this actor and its context
     *
     * @param context the node context
     * @param reason  the reason of destruction
     */
    void destroy(NodeContext context, ShutdownReason reason);

    /**
     * Attempt to update the configuration of this tag actor.
     *
     * @param context    the node context
     * @param properties the configurations of this actor
     */
    boolean attemptConfiguration(NodeContext context, VersionedPropertySet properties);

    /**
     * Notify that there is no action configured
     */
    default void noActionConfiguration() {
    }

    /**
     * Notify a path is changing
     *
     * @param newPath a new path to change to
     * @return whether the willful path change is successful. If its the current path, its successful
     */
    default boolean onPathChanged(TagPath newPath) {
        // Accepts every path by default; actors that depend on their path override this to refuse
        // a rename.
        return true;
    }

    /**
     * Notify a graph leased change
     *
     * @param graphLeased if a graph needs to be leased
     */
    default void onLeasedChanged(boolean graphLeased) {
    }

    /**
     * Processes a possible value update
     *
     * @param base a qualified value
     * @return the same value, or a new/modified value.
     */
    QualifiedValue processValue(QualifiedValue base);

    /**
     * Add the browse traits of this tag actor to browse node description
     *
     * @param desc a node description builder
     */
    default void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
    }
}
