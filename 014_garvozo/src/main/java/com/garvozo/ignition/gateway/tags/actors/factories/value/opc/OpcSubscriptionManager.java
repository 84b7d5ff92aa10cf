/*
 * Declares the lifecycle and subscription calls for a manager of OPC subscriptions: startup with a
 * provider context, shutdown, replacement of its tag group, subscribing and unsubscribing lists of
 * OPC actors, and reading back its group mode and subscription nodes.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.List;

public interface OpcSubscriptionManager {
    void startup(ProviderContext provContext);

    void shutdown();

    void modify(TagGroup newGroup);

    void subscribe(List<OpcActorFactory.OpcActor> opcActors);

    void unsubscribe(List<OpcActorFactory.OpcActor> opcActors);

    TagGroupMode getMode();

    List<OpcSubscriptionNode> getNodes();
}
