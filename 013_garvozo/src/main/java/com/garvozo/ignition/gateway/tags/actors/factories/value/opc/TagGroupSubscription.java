package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory.OpcActor;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Defines contract that Tag Group subscriptions implement.
 */
interface TagGroupSubscription {

    void startup(PropertySet properties);

    void shutdown();

    void setEnabled(boolean value);

    void modify(PropertySet properties);

    void subscribe(List<OpcActor> nodes);

    void unsubscribe(List<OpcActor> nodes);

    boolean contains(OpcActor node);

    /**
     * May be null.
     */
    @Nullable
    TagGroupMode getMode();

    /**
     * The data mode that this subscribed's nodes are under.
     * @return a non-null data mode; either polled or subscribed.
     */
    OpcDataMode getDataMode();

    /**
     * Returns the nodes currently tracked by this subscription.
     */
    List<OpcActor> getNodes();

    /**
     * Executes a poll of this subscription's nodes, where the mode supports it.
     */
    void polledExecute();

}
