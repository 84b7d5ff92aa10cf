/*
 * Declares the remote calls, under the "historian" package ID, that query tag history,
 * calculations and density over a date range for a list of paths, plus the serializer those calls
 * use. Each query returns void and may throw any Exception.
 */
package com.garvozo.ignition.common.historian.rpc;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.historian.rpc.adapters.AggregateAdapter;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;

import java.util.Date;
import java.util.List;

@RpcInterface(packageId = "historian")
public interface TagHistoryBridgeRpc {

    void queryTagHistory(
        List<? extends Path> paths,
        Date startDate,
        Date endDate,
        int maxExpectedNumSamples,
        Aggregate aggregate,
        ReturnFormat returnFormat,
        List<String> flags,
        List<Aggregate> aggregates,
        int skip,
        int limit
    ) throws Exception;

    void queryTagCalculations(
        List<? extends Path> paths, List<Aggregate> aggregates, Date startDate, Date endDate,
        List<String> flags, int limit
    ) throws Exception;

    void queryTagDensity(
        List<? extends Path> paths,
        Date startDate,
        Date endDate
    ) throws Exception;

    /**
     * Registers AggregateAdapter, so Aggregate values are converted to and from bytes through that
     * adapter.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .addBinaryAdapter(Aggregate.class, AggregateAdapter.getInstance())
        .build();
}
