/*
 * Keeps registered runtime state providers in step with a redundancy peer. Each posted update gets
 * a revision number and, while the peer is connected, is queued in a memory sync manager. The
 * sending side pulls queued tasks with getTasks, or takes a full snapshot with getFullStates,
 * which also resets the revision and assigns a new UID. The receiving side installs a snapshot
 * with loadFullStates, then applies incremental tasks with loadTasks. isUpToDate compares the UID
 * and revision pair, and appendMetrics reports that pair together with queue size and throughput.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.RuntimeStateSynchronizer;
import com.garvozo.ignition.gateway.redundancy.state.sync.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.state.sync.SimpleMemorySyncManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RuntimeStateManagerImpl implements RuntimeStateManager, RuntimeStateSynchronizer {
    private static final BasicMetricValue MV_TASK_SEND_THOUGHPUT = new BasicMetricValue("redundancy.metrics.rtstate.sendthroughput", "metrics.units.updatesPerSec");
    private static final BasicMetricValue MV_TASK_RECV_THOUGHPUT = new BasicMetricValue("redundancy.metrics.rtstate.recvthroughput", "metrics.units.updatesPerSec");
    private static final BasicMetricValue MV_QUEUE_SIZE = new BasicMetricValue("redundancy.metrics.rtstate.queueSize", "metrics.units.updates");
    private static final BasicMetricValue MV_UID = new BasicMetricValue("redundancy.metrics.rtstate.rtUid", null);
    private static final BasicMetricValue MV_REV = new BasicMetricValue("redundancy.metrics.rtstate.rtRev", null);    
    
    /**
     * Keyed by provider id, so registering a second provider with the same id replaces the first
     * one.
     */
    private Map<String, RuntimeStateProvider> runtimeProviders = Collections.synchronizedMap(new HashMap<String, RuntimeStateProvider>());
    /**
     * Starts with a random UUID as its UID. resetInfo later swaps this UID for a new one.
     */
    private SimpleMemorySyncManager rtSyncManager = new SimpleMemorySyncManager("Redundancy.State.RuntimeStateSynchronizer", UUID.randomUUID().toString());
    /**
     * Counts updates posted since the last reset. It is zero after resetInfo, and loadTasks raises
     * it to the highest revision received.
     */
    private long revision;
    private GatewayContext context;
    private Logger log;
    
    private Meter taskSendThroughput;
    private Meter taskRecvThroughput;
    private Gauge<Integer> queueSize;    
    
    public RuntimeStateManagerImpl(GatewayContext context, RedundancySettings settings) {
        // Bounds the task queue from the settings. applySettings reapplies the same value when the
        // settings change.
        rtSyncManager.setMaxBufferSize(settings.getRuntimeQueueMaxLength());
        revision = 0;
        this.context = context;
        log = LogManager.getLogger("Redundancy.State.RuntimeStateManager");
        taskSendThroughput = context.getMetricRegistry().meter("redundancy.rtstate.taskSendThroughput");
        taskRecvThroughput = context.getMetricRegistry().meter("redundancy.rtstate.taskRecvThroughput");
        // The gauge reads the sync manager's live task count on each call. The Metrics registry
        // rejects a second registration under the same name.
        queueSize = (Gauge<Integer>) context.getMetricRegistry().register("redundancy.rtstate.queueSize", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return rtSyncManager.getTaskCount();
            }            
        });
    }
    
    protected Logger getLogger() {
        return log;
    }
    
    public void applySettings(RedundancySettings settings) {
        rtSyncManager.setMaxBufferSize(settings.getRuntimeQueueMaxLength());
    }
    
    @Override
    public void registerRuntimeProvider(RuntimeStateProvider provider) {
        runtimeProviders.put(provider.getId(), provider);
    }

    @Override
    public void unregisterRuntimeProvider(RuntimeStateProvider provider) {
        if (this.runtimeProviders != null) { 
            try {            
                // Removal goes by the provider's id, so whichever provider is currently registered
                // under that id is dropped.
                this.runtimeProviders.remove(provider.getId());
            }
            catch(Exception e) {
                log.error("Error unregistering runtime state provider.", e);
            }
        }
    }
    
    @Override
    public void postRuntimeUpdate(String runtimeProviderId, Serializable update) {
        if(getLogger().isTraceEnabled())
            getLogger().trace("Update posted for provider '" + runtimeProviderId + "'");
        
        // The revision advances even when no peer is connected. A post while disconnected moves
        // it, for example, from 5 to 6 without queuing a task for revision 6.
        long rev = incrementRevision();
            
        if(context.getRedundancyManager().getPeerConnectionStatus().isConnected()) {
            rtSyncManager.addTask(new StateUpdateTask(rev, new RuntimeStatePayload(runtimeProviderId, update)));
            taskSendThroughput.mark();
        }
    }

    @Override
    public String getUID() {
        // Reading under the lock keeps the UID consistent with a concurrent resetInfo, which
        // changes the UID and the revision together.
        synchronized(this) {
            return rtSyncManager.getUID();
        }
    }

    @Override
    public long getRevision() {
        synchronized(this) {
            return revision;
        }
    }

    @Override
    public boolean isUpToDate(String uid, long revision) {
        synchronized(this) {
            // The UID match ignores case, but the revision must match exactly. With local state
            // ("A", 7), the pair ("a", 7) is up to date and ("A", 6) is not. The nested lock in
            // getUID is reentrant.
            return TypeUtilities.equalsIgnoreCase(getUID(), uid) && this.revision == revision;
        }
    }
    
    protected long incrementRevision() {
        synchronized(this) {
            this.revision++;
            return this.revision;
        }
    }
    
    protected void resetInfo(String newUID) {
        synchronized(this) {
            // Zeroing the revision together with the UID change means numbering restarts at 1
            // under the new UID.
            this.revision = 0;
            rtSyncManager.updateUID(newUID);
        }
    }

    @Override
    public List<StateUpdateTask> getTasks(long revision) {
        // The revision is handed to the sync manager, which selects the next tasks to send from
        // it.
        List<StateUpdateTask> ret = rtSyncManager.getNextTasks(revision);
        
        if( ret != null) {
            // An empty list and a list led by the OUT_OF_DATE marker both become null, as does a
            // null from the sync manager. The caller therefore gets no incremental tasks in any of
            // these cases and cannot tell them apart.
            if(ret.size()==0 || ret.get(0)==StateUpdateTask.OUT_OF_DATE)
                ret=null;
        }
        
        return ret;
    }
    
    /**
     * Collects the full state of every registered provider, then resets the revision and
     * generates a new state UID.
     */
    @Override 
    public Map<String, Serializable> getFullStates() {        
        Map<String, Serializable> ret = new HashMap<String, Serializable>();
        for(Map.Entry<String, RuntimeStateProvider> e : runtimeProviders.entrySet())
            ret.put(e.getKey(), e.getValue().getFullState());
        // The reset happens after the snapshot is taken, so updates posted afterwards are numbered
        // from 1 under the new UID.
        resetInfo(UUID.randomUUID().toString());
       
        if(getLogger().isDebugEnabled())
            getLogger().debug(String.format("Providing full state with %d values. New state UID is '%s'", ret.size(), getUID()));
        
        return ret;
    }
    
    @Override
    public void loadFullStates(Map<String, Serializable> states, String newUID) {
        // The reset comes before the states are applied, so later loadTasks calls raise the
        // revision starting from zero under the given UID.
        resetInfo(newUID);

        for(Map.Entry<String, Serializable> e : states.entrySet()) {
            RuntimeStateProvider p = runtimeProviders.get(e.getKey());
            if(p!=null)
                p.setFullState(e.getValue());
            else
                getLogger().warn(String.format("Full runtime state transfer contained update for non-existent provider '%s'", e.getKey()));
        }
        
        if(getLogger().isDebugEnabled())
            getLogger().debug(String.format("Loaded full state transfer for %d systems, with UID of '%s'", states.size(), newUID));
    }
    
    @Override
    public void loadTasks(List<StateUpdateTask> tasks) {
        for(StateUpdateTask task : tasks) {
            // The cast requires every task payload to be a RuntimeStatePayload. Any other type
            // throws ClassCastException.
            RuntimeStatePayload payload = (RuntimeStatePayload)task.getPayload();
            if(payload != null) { 
                RuntimeStateProvider p = runtimeProviders.get(payload.getProvider());
                if(p!=null)
                    p.updateState(payload.getPayload());
                else
                    getLogger().warn(String.format("Runtime state update received for non-existent provider '%s'", payload.getProvider()));
            }
            else
                getLogger().warn(String.format("Received null runtime state update from other node for revision %s.", task.getRevision()));
                
            // The revision only moves up. Starting at 3, tasks 4 and 5 leave it at 5, while a
            // later task 2 leaves it unchanged. Tasks for unknown providers still count toward
            // this value.
            if(task.getRevision() > revision)
                revision = task.getRevision();
            taskRecvThroughput.mark();
        }
        if(getLogger().isDebugEnabled()) 
            getLogger().debug(String.format("Received and applied %d runtime state updates. Current revision: %s", tasks==null ? 0 : tasks.size(), revision));
    }
    
    public void appendMetrics(List<MetricValue> metrics) {
        metrics.add(MV_UID.updateValue(rtSyncManager.getUID()));
        metrics.add(MV_REV.updateValue(Long.valueOf(revision)));
        // Both throughput values are one-minute moving rates of the meter marks made in
        // postRuntimeUpdate and loadTasks.
        metrics.add(MV_TASK_SEND_THOUGHPUT.updateValue(taskSendThroughput.getOneMinuteRate()));
        metrics.add(MV_TASK_RECV_THOUGHPUT.updateValue(taskRecvThroughput.getOneMinuteRate()));
        metrics.add(MV_QUEUE_SIZE.updateValue(queueSize.getValue()));
    }     
}
