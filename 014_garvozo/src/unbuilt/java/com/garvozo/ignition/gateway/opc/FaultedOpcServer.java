/*
 * Stands in for an OPC connection that failed: it reports the FAULTED state, answers reads and
 * writes with a Bad_NotConnected result, and fails browsing with an exception wrapping the stored
 * fault. startup registers a listener on the subscription model under the server name that marks
 * newly created nodes Bad_NotConnected, and shutdown removes it. shutdown must follow startup,
 * since only startup sets the model and listener.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;
import com.garvozo.ignition.gateway.util.RepeatValueList;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

/**
 * A proxy {@link OpcConnection} used when a connection is faulted and unavailable.
 */
class FaultedOpcServer implements OpcConnection {
    /**
     * One shared value with a null payload and a Bad_NotConnected quality derived with a
     * faulted-server message key, reused for every read and write.
     */
    private static final QualifiedValue BAD_SERVER_FAULTED = new BasicQualifiedValue(
        null,
        QualityUtils.derive(QualityCode.Bad_NotConnected, "OPC.Errors.BadOp_FaultedServer")
    );

    /**
     * volatile so a shutdown on another thread sees the model and listener stored by startup.
     */
    private volatile OpcSubscriptionModel model;
    private volatile OpcSubscriptionModel.ModelChangeListener listener;

    private final String serverType;
    private final String serverName;
    private final Throwable faultReason;

    FaultedOpcServer(String serverType, String serverName, Throwable faultReason) {
        this.serverType = serverType;
        this.serverName = serverName;
        this.faultReason = faultReason;
    }

    @Override
    public void startup(OpcSubscriptionModel model) {
        this.model = model;
        listener = new OpcSubscriptionModel.ModelChangeListener() {
            @Override
            public void onSubscriptionCreated(String subscriptionName, PropertySet properties) { }

            @Override
            public void onSubscriptionModified(String subscriptionName, PropertySet properties) { }

            @Override
            public void onSubscriptionDeleted(String subscriptionName) { }

            @Override
            public void onNodesCreated(String subscriptionName, List<? extends OpcSubscriptionNode> nodes) {
                // Only nodes created after startup are marked; nodes that existed before are not
                // touched by this listener.
                nodes.forEach(n -> n.setQuality(QualityCode.Bad_NotConnected));
            }

            @Override
            public void onNodesModified(String subscriptionName, List<? extends OpcSubscriptionNode> nodes) { }

            @Override
            public void onNodesDeleted(String subscriptionName, List<? extends OpcSubscriptionNode> nodes) { }
        };

        model.addModelChangeListener(serverName, listener);
    }

    @Override
    public void shutdown() {
        model.removeModelChangeListener(serverName, listener);
    }

    @Override
    public String getName() {
        return serverName;
    }

    @Override
    public String getType() {
        return serverType;
    }

    @Override
    public State getState() {
        return State.FAULTED;
    }

    @Override
    public LocalDateTime getConnectionTimestamp() {
        return null;
    }

    @Override
    public List<String> getAliases() {
        return Collections.emptyList();
    }

    @Override
    public List<OPCBrowseElement> browse(ServerNodeId node) throws Exception {
        // The stored fault becomes the cause, so callers can see why the server is down.
        throw new Exception("Cannot browse, server is faulted.", faultReason);
    }

    @Override
    public List<QualifiedValue> read(List<ServerNodeId> nodes) {
        // Built from the shared value and the request size, giving one result per requested node,
        // e.g. three nodes give three faulted entries aligned with the request.
        return new RepeatValueList<>(BAD_SERVER_FAULTED, nodes.size());
    }

    @Override
    public List<QualityCode> write(List<OPCWriteRequest> writes) {
        // Writes get the same treatment, using only the quality code of the shared value.
        return new RepeatValueList<>(BAD_SERVER_FAULTED.getQuality(), writes.size());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Throwable getFault() {
        return faultReason;
    }
}
