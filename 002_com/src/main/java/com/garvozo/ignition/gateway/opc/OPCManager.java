/*
 * Defines the gateway-wide entry point for OPC work: subscribing and unsubscribing
 * SubscribableNode lists, tuning or cancelling subscriptions by name, reading, writing and
 * browsing by ServerNodeId, and registering OPCServerType factories. CustomSubscriptionManager
 * hands it whole node lists in Subscribed mode and calls read with its parallel id list in Polled
 * mode.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.util.List;

public interface OPCManager extends ExtensionPointManager {


    SROPCServer.State getServerState(String serverName);

    void subscribe(List<? extends SubscribableNode> nodes);

    void unsubscribe(List<? extends SubscribableNode> nodes);

    void setSubscriptionRate(String subscriptionName, int rate);

    void cancelSubscription(String subscriptionName);

    /**
     * Enables auto-cancel for the specified subscription.
     *
     * @param subscriptionName The name of the sub, as given by NodeSubscriptionDefinition.getSubscriptionName().
     */
    void enableAutoCancel(String subscriptionName);

    /**
     * CustomSubscriptionManager matches the returned values by position to the ids passed in, so
     * the i-th value belongs to the i-th id.
     */
    List<QualifiedValue> read(List<ServerNodeId> nodeIds);

    List<Quality> write(List<OPCWriteRequest> requests);

    List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception;

    void addOPCServerType(OPCServerType serverType) throws Exception;

    void removeOPCServerType(OPCServerType serverType) throws Exception;

}
