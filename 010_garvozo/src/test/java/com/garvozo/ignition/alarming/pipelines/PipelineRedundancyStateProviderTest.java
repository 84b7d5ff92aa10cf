/*
 * Checks that the pipeline redundancy state provider on the active node still reports an alarm in
 * a full pull after its add was already sent in an earlier partial pull. One event is added to one
 * pipeline, a partial pull consumes that change, and the full pull's change operations are then
 * read as create operations carrying pipeline state updates. The assertion expects exactly one
 * such operation, and it must hold the added event.
 */
package com.garvozo.ignition.alarming.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.alarming.Fakes;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PipelineRedundancyStateProviderTest {

    // The active node of a redundant pair.
    private final PipelineRedundancyStateProvider provider = new PipelineRedundancyStateProvider(
        Fakes.of(GatewayContext.class, Map.of(
            "getMetricRegistry", new MetricRegistry(),
            "getRedundancyManager", Fakes.of(RedundancyManager.class, Map.of("isActive", true)))));

    private final QualifiedPath pipeline = QualifiedPath.of("project", "plant", "pipeline", "Operators");

    private final BasicAlarmEvent event = new BasicAlarmEvent(
        QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);

    @Test
    @SuppressWarnings("unchecked")
    void fullPullSendsAnAlarmWhoseAddWentOutInAnEarlierPartialPull() throws Exception {
        provider.addAlarmEvent(pipeline, event);
        // A fresh version token and snapshot take the event's add out as a partial change first.
        provider.pullPartial(VersionToken.newToken(), new BasicRedundancySnapshot(true));

        // The backup asks for the whole state, as it does after a restart.
        RedundancyDiff diff = provider.pullFull(new BasicRedundancySnapshot(true)).getData();

        // Each change op is cast to a create op; the list must hold exactly one, carrying this
        // event's id.
        assertEquals(List.of(event.getId()), diff.getChangeOps().stream()
            .map(op -> ((RedundancyChangeOp.CreateOp<PipelineRedundancyStateProvider.StateUpdate>) op).getValue().event.getId())
            .toList());
    }
}
