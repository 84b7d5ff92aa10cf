/*
 * Contract shared by the polled and subscribed implementations for a tag group's OPC actors:
 * started with properties, then driven by subscribe, unsubscribe, enable toggles and property
 * changes until shutdown.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory.OpcActor;

import java.util.List;

import javax.annotation.Nullable;

interface TagGroupSubscription
{
    void startup(PropertySet properties);

    /**
    * Shutdown this subscription list.
    */
    void shutdown();

    void setEnabled(boolean value);

    void modify(PropertySet properties);

    void subscribe(List<OpcActor> nodes);

    void unsubscribe(List<OpcActor> nodes);

    boolean contains(OpcActor node);


    @Nullable
    TagGroupMode getMode();
    /**
     * Fixed per implementation: Polled or Subscribed.
     */
    OpcDataMode getDataMode();

    List<OpcActor> getNodes();

    /**
     * Polls every subscription at once in polled mode; the subscribed mode does nothing.
     */
    void polledExecute();
}
