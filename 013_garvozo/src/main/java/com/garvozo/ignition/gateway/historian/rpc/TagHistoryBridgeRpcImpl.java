/*
 * Serves client tag history RPC calls by streaming results into the current RPC response. Each
 * method wraps the response output stream in a ProtoStreamingDatasetWriter using SERIALIZER and
 * runs its query against the tag history manager of the calling project, named by
 * RpcDelegate.projectName(). Exceptions inside the try are reported through that same writer
 * rather than thrown, so the client finds the failure in the stream. The writer is created before
 * the try, so a failure to obtain the output stream still propagates to the caller.
 */
package com.garvozo.ignition.gateway.historian.rpc;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.historian.rpc.TagHistoryBridgeRpc;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.datasource.FilteredStreamingDatasetWriter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.ProtoStreamingDatasetWriter;

import java.util.Date;
import java.util.List;

public class TagHistoryBridgeRpcImpl
    implements TagHistoryBridgeRpc
{
    /**
     * The context is used only to reach the project manager and, through it, each project's tag
     * history manager.
     */
    private final GatewayContext context;

    public TagHistoryBridgeRpcImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * The arguments go straight into the params constructor. The raw List cast lets the
     * wildcard-typed paths list satisfy that constructor, and the int flags are wrapped in a Flags
     * object.
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-history")
    public void queryTagHistory(List<? extends Path> paths, Date startDate,
                                Date endDate, int returnSize,
                                Aggregate aggregationMode, ReturnFormat format,
                                List<String> aliases, List<Aggregate> colAggModes,
                                int queryFlags, int timeoutMillis) throws Exception {
        ProtoStreamingDatasetWriter writer = new ProtoStreamingDatasetWriter(RpcDelegate.getResponse().getOutputStream(), SERIALIZER);
        try {
            BasicTagHistoryQueryParams params =
                new BasicTagHistoryQueryParams((List) paths, startDate, endDate, returnSize,
                    aggregationMode, format, aliases, colAggModes);
            params.setQueryFlags(new Flags(queryFlags));

            context.getProjectManager().getProjectTagHistoryManager(RpcDelegate.projectName())
                .queryHistory(params, writer);
        } catch(Exception ex) {
            writer.finishWithError(ex);
        }
    }

    /**
     * Calculations are run as a history query with fixed settings: LastValue aggregation, a return
     * size of 1 and the Calculations return format. The caller's list supplies the per-column
     * aggregation modes.
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-history")
    public void queryTagCalculations(List<? extends Path> paths,
                                     List<Aggregate> calculations, Date startDate, Date endDate,
                                     List<String> aliases, int queryFlags) throws Exception {
        ProtoStreamingDatasetWriter writer = new ProtoStreamingDatasetWriter(RpcDelegate.getResponse().getOutputStream(), SERIALIZER);
        try {
            BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams();
            params.setStartDate(startDate);
            params.setEndDate(endDate);
            params.setPaths(paths);
            params.setAliases(aliases);
            params.setAggregationMode(AggregationMode.LastValue);
            params.setColumnAggregationModes(calculations);
            params.setReturnSize(1);
            params.setReturnFormat(ReturnFormat.Calculations);
            params.setQueryFlags(Flags.of(queryFlags));

            // Query results pass through a FilteredStreamingDatasetWriter built with argument 0
            // before reaching the response writer. Errors skip that wrapper and go directly to the
            // unwrapped writer in the catch block.
            FilteredStreamingDatasetWriter filteredWriter = new FilteredStreamingDatasetWriter(writer, 0);
            context.getProjectManager().getProjectTagHistoryManager(RpcDelegate.projectName())
                .queryHistory(params, filteredWriter);
        } catch(Exception ex) {
            writer.finishWithError(ex);
        }
    }

    /**
     * The density query needs no params object, and the manager receives the writer first,
     * followed by the paths and date range.
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "tag-history")
    public void queryTagDensity(List<? extends Path> paths, Date startDate, Date endDate)
        throws Exception {
        ProtoStreamingDatasetWriter writer = new ProtoStreamingDatasetWriter(RpcDelegate.getResponse().getOutputStream(), SERIALIZER);
        try {
            context.getProjectManager().getProjectTagHistoryManager(RpcDelegate.projectName())
                .queryHistoryDensity(writer, paths, startDate, endDate);
        } catch(Exception ex) {
            writer.finishWithError(ex);
        }
    }
}
