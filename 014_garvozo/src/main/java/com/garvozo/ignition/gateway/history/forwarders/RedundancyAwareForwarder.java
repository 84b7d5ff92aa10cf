package com.garvozo.ignition.gateway.history.forwarders;

import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataStore;
import com.garvozo.ignition.gateway.history.ForwardTransaction;
import com.garvozo.ignition.gateway.history.TransactionSet;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;

import java.util.Date;
import java.util.List;

/**
 * This is an enhanced version of the forwarder for use in redundant environments. It takes the redundancy activity level
 * into account and acts accordingly. Actual forwarding logic is unchanged when operating with Full history.
 *
 */
public class RedundancyAwareForwarder extends ForwarderThread {
    /**
     * Used to read the redundancy state afresh on every call.
     */
    private final GatewayContext context;

    public RedundancyAwareForwarder(GatewayContext context, DataStore store, DataSink sink, long forwardAge, int forwardCount,
            Timeline forwardSchedule, String pipelineName, String engineName) {
        super(store, sink, forwardAge, forwardCount, forwardSchedule, pipelineName, engineName);
        this.context = context;
    }

    /**
     * The state is read separately by the trigger check and by synchedTakeNext, so it may change
     * between them. synchedTakeNext therefore checks it again.
     */
    protected RedundancyState getCurrentState() {
        return context.getRedundancyManager().getCurrentState();
    }

    protected boolean isForwardTriggered() {
        RedundancyState rs = getCurrentState();
        // With less than Full history, only a backup node that is not Active may forward. Primary
        // and independent nodes never do.
        if (rs.getHistoryLevel() != HistoryLevel.Full) {
            if (rs.getRole() != NodeRole.Backup || rs.getActivityLevel() == ActivityLevel.Active) {
                if (this.getLogger().isTraceEnabled()) {
                    this.getLogger().trace("Forward not triggered due to clustering settings.");
                }
                return false;
            }
        }

        return super.isForwardTriggered();
    }

    protected List<ForwardTransaction> synchedTakeNext() throws Exception {
        RedundancyState rs = getCurrentState();
        // if we are running full history, then we operate in the "normal" way
        if (rs.getHistoryLevel() == HistoryLevel.Full) {
            return super.synchedTakeNext();
        }

        // if this node is active or undecided, then we return null as we
        // cannot forward data
        if (rs.getActivityLevel() == ActivityLevel.Undecided || rs.getActivityLevel() == ActivityLevel.Active) {
            // A null result makes run() sleep on its next pass.
            return null;
        }

        // this code is for the backup node: forward only data recorded before the latest master
        // startup; data dated since the master started is marked complete without forwarding.
        Long masterStart = context.getRedundancyManager().getMasterStartTime();
        // Null means no master start time has been received yet. Zero means there is no cutoff.
        if (masterStart == null) {
            // we haven't yet gotten the last master start time, so nothing can be done yet.
            getLogger().trace("Cannot forward data, have not yet received master node activity information.");
            return null;
        }

        // wait is false here, so this call does not block waiting for new data.
        TransactionSet nextSet = this.getStore().takeNext(false, getForwardCount(),
                masterStart == 0 ? null : new Date(masterStart));

        if (getLogger().isTraceEnabled()) {
            getLogger().debug(String.format("Queried data store for redundant backup data, transaction size %d, data timestamp before '%s'. Received %d transactions.",
                    getForwardCount(), masterStart, nextSet == null ? 0 : nextSet.size()));
        }

        // The set is judged empty by its data point count, not its transaction count.
        if (nextSet == null || nextSet.getDataCount() <= 0) {
            // no data older than the master's startup, so take everything and mark it all complete
            nextSet = this.getStore().takeNext(false, getForwardCount(), null);
            if (nextSet != null) {
                if (getLogger().isTraceEnabled()) {
                    getLogger().debug(String.format("Backup node will mark %d transactions complete, since they were generated after the master was started.",
                            nextSet.size()));
                }

                for (ForwardTransaction t : nextSet) {
                    t.markComplete();
                }
            }

            return null;
        } else {
            // take the data and forward it
            return nextSet;
        }
    }
}
