/*
 * Backup-role state manager that does no redundancy networking. On start it opens a disk sync
 * store in the data directory's "redundant_state" folder. After a delay it replays every stored
 * state update task through the channel message dispatcher, batch by batch in revision order. The
 * reported state is fixed, and every other StateManager member returns null, zero, an empty value
 * or does nothing.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.ChannelMessageDispatcher;
import com.garvozo.ignition.gateway.redundancy.state.sync.DiskSyncManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FakeBackupTestManager implements StateManager {

    /**
     * Only used in the constructor's warning message.
     */
    public static final String ENV_PROP_KEY = "ignition.test.backupstateloader";

    /**
     * Reported by getCurrentState and never changed.
     */
    RedundancyState state = new RedundancyState(NodeRole.Backup, ProjectState.OutOfDate, HistoryLevel.Partial, ActivityLevel.Active);

    GatewayContext context;
    ChannelMessageDispatcher dispatcher;
    RedundancySettings settings;
    DiskSyncManager syncManager;
    Logger log;

    /**
     * Test state manager that replays stored state updates from disk once started.
     */
    public FakeBackupTestManager(GatewayContext context,
                                 ChannelMessageDispatcher dispatcher,
                                 RedundancySettings settings) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.settings = settings;
        this.log = LogManager.getLogger(getClass());
        this.log.warn("TESTING ENVIRONMENT VARIABLE '" + ENV_PROP_KEY + "' IS ENABLED");
    }


    @Override
    public void start() {
        File folder = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), "redundant_state");
        syncManager = new DiskSyncManager(context,
                folder,
                settings.getSystemStateUID(),
                30 * 1024 * 1024);
        // Set before startup, so it takes effect for the replay below.
        syncManager.setDontDeleteAfterForward(true);
        // Turns on every log level for the sync manager's logger.
        syncManager.getLogger().setLevel(Level.ALL);

        syncManager.startup();
        log.info("Started test manager. Will begin loading changes in 10 seconds");

        // The delay is passed as 10_000 with no unit; the log message above describes it as 10
        // seconds.
        context.getExecutionManager().executeOnce(new Runnable() {
            @Override
            public void run() {
                loadState();
            }
        }, 10_000);
    }

    @Override
    public void stop() {

    }


    protected void loadState() {
        Long nextRev = syncManager.getNextAvailableRevision();
        // A value of zero or less means nothing is stored, and only an error is logged.
        if (nextRev > 0) {
            log.info("Starting to load states from disk. First revision available is " + nextRev.toString());

            // The loop below asks for tasks after a given revision, so passing one less includes
            // the first available one. For example, nextRev 5 requests tasks after revision 4.
            List<StateUpdateTask> tasks = syncManager.getNextTasks(nextRev - 1);
            try {
                // A null or empty batch ends the replay.
                while (tasks != null && tasks.size() > 0) {
                    log.info(String.format("Received %d tasks to load.", tasks.size()));
                    for (StateUpdateTask task : tasks) {
                        // Each payload is cast to SRMessage. Any other type throws, and the catch
                        // below stops the replay.
                        dispatcher.dispatchMessage((SRMessage) task.getPayload());
                    }
                    // The next batch starts after the revision of the last task in this batch.
                    tasks = syncManager.getNextTasks(tasks.get(tasks.size() - 1).getRevision());
                }
                log.info("Finished loading all tasks from disk. The database should now match the previous state of the master.");
            } catch (Exception e) {
                // Any error stops the replay partway; messages already dispatched are not undone.
                log.error("Error dispatching tasks.", e);
            }
        } else {
            log.error("No state objects were found.");
        }
    }

    @Override
    public RedundancyState getCurrentState() {
        return state;
    }

    @Override
    public PeerStatus getPeerConnectionStatus() {
        // Never connected, with a last activity time of the epoch and no peer info.
        return new PeerStatus(false, new Date(0), null);
    }

    @Override
    public void updateSettings(RedundancySettings settings) {

    }

    @Override
    public void addRedundancyStateListener(RedundancyStateListener listener) {

    }

    @Override
    public void removeRedundancyStateListener(RedundancyStateListener listener) {

    }

    @Override
    public Long getMasterStartTime() {
        return 0L;
    }

    @Override
    public long getActiveStartTime() {
        return 0;
    }

    @Override
    public List<HttpURL> getMasterHttpAddress() {
        return null;
    }

    @Override
    public NodeInfo getNodeInfo() {
        // Returns a new empty NodeInfo on every call.
        return new NodeInfo();
    }

    @Override
    public NodeInfo getPeerInfo() {
        return null;
    }

    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {

    }

    @Override
    public void forceConfigurationSync() {

    }

    @Override
    public void queueUpdateTask(SRMessage msg) {

    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {

    }

    @Override
    public UUID getSessionId() {
        return null;
    }

    @Override
    public void updatePeerInfo(NodeInfo nodeInfo) {

    }

    @Override
    public ServerId getPeerAddress() {
        return null;
    }

    @Override
    public SynchronizationManager getSynchronizationManager() {
        return null;
    }
}
