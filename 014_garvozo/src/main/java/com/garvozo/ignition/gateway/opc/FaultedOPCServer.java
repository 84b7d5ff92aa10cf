package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;
import com.garvozo.ignition.gateway.util.RepeatValueList;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for an OPC server that could not be created (unknown type, or its creation failed):
 * it keeps the server's name and type, reports itself faulted with the reason, answers reads and
 * writes with a not-connected quality and refuses to browse.
 */
class FaultedOPCServer implements SROPCServer {

    /**
     * One value shared by every read: no value, with a bad not-connected quality carrying the
     * faulted-server message key.
     */
    private static final QualifiedValue BAD_SERVER_FAULTED =
        new BasicQualifiedValue(null, QualityCode.Bad_NotConnected.derive("OPC.Errors.BadOp_FaultedServer"));

    private final String serverType;
    private final String serverName;
    private final Throwable problem;
    private final StatMetric readStats = new StatMetric();
    private final StatMetric writeStats = new StatMetric();
    private final StatMetric updateStats = new StatMetric();

    FaultedOPCServer(String serverType, String serverName, Throwable problem) {
        this.serverType = serverType;
        this.serverName = serverName;
        this.problem = problem;
    }

    /**
     * A faulted server takes no part in subscriptions.
     */
    @Override
    public void startup(SubscriptionModel subModel) {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<QualifiedValue> read(List<ServerNodeId> nodeIds) {
        // One answer per requested node, all the same value.
        return new RepeatValueList<>(BAD_SERVER_FAULTED, nodeIds.size());
    }

    @Override
    public List<Quality> write(List<OPCWriteRequest> requests) {
        // Each write request gets the OPC_WAITING quality; nothing is written.
        return new RepeatValueList<>(DataQuality.OPC_WAITING, requests.size());
    }

    @Override
    public List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception {
        // The stored problem becomes the cause, so a browse error shows why the server is faulted.
        throw new Exception("Cannot browse, server is faulted.", problem);
    }

    /**
     * Nothing to check: a faulted server stays faulted until it is replaced.
     */
    @Override
    public void verifyConnectionState() {
    }

    @Override
    public State getState() {
        return State.FAULTED;
    }

    @Override
    public Throwable getProblem() {
        return problem;
    }

    @Override
    public String getName() {
        return serverName;
    }

    @Override
    public List<String> getAliases() {
        return Collections.emptyList();
    }

    @Override
    public String getType() {
        return serverType;
    }

    @Override
    public StatMetric getReadStats() {
        return readStats;
    }

    @Override
    public StatMetric getWriteStats() {
        return writeStats;
    }

    @Override
    public StatMetric getUpdateStats() {
        return updateStats;
    }

    @Override
    public boolean isEnabled() {
        // Enabled and faulted at the same time: the fault is reported through getState, not by
        // disabling the server.
        return true;
    }
}
