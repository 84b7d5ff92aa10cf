/*
 * Keeps tasks in one linked list sorted by revision, which is also the lock for every read and
 * change. addTask inserts in order and, once the list grows past maxBufferSize, clears it and sets
 * an empty uid, after which further tasks are dropped until updateUID sets another value.
 * getNextTasks removes tasks at or below the requested revision and returns the rest only if their
 * revisions run on without a gap. startup and shutdown register and remove the size and limit
 * gauges.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.codahale.metrics.Gauge;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;

import java.util.LinkedList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Basic StateSyncManager implementation that uses a simple
 * in-memory linked list to hold and track pending tasks. The size of 
 * the queue is responsible for reporting when a node is out of date.
 */
public class SimpleMemorySyncManager implements StateSyncManager {

    private GatewayContext context;
    private LinkedList<StateUpdateTask> updateList;
    private String logName;
    private String uid;
    private String gaugeName;
    /**
     * Default limit, replaced by setMaxBufferSize or by the runtime queue length from
     * updateSettings.
     */
    private int maxBufferSize = 200;

    /**
     * @param gaugeName The name the metric should have in the history manager.
     */
    public SimpleMemorySyncManager(String logName, String uid, String gaugeName, GatewayContext context) {
        super();
        updateList = new LinkedList<>();
        this.logName = logName;
        this.uid = uid;
        this.gaugeName = gaugeName;
        this.context = context;
    }

    protected Logger getLogger() {
        return LogManager.getLogger(logName);
    }

    public void setMaxBufferSize( int value ) {
        this.maxBufferSize =  value;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public void addTask(StateUpdateTask task) {

        if( task == null ) {
            return;
        }

        synchronized( updateList ) {
            //Add in order.

            if( TypeUtilities.equals("",uid) ) {
                if( getLogger().isTraceEnabled() ) {
                    getLogger().trace("Skipping addition of task- the system has already missed some an need to perform a restore.");
                }
                return;
            }

            // Scans from the tail for the last task with a smaller revision and inserts after it,
            // e.g. new revision 6 into 3, 5, 8 stops at 5 and gives 3, 5, 6, 8; a task equal to an
            // existing revision goes before it.
            int insPos = -1;
            for( int i=(updateList.size()-1); i>=0; i-- ) {

                if( task.getRevision() > updateList.get(i).getRevision() ) {
                    insPos = i + 1;
                    break;
                }
            }

            // No older task was found, so the new one goes at the front.
            if( insPos < 0 ) {
                updateList.addFirst(task);
            } else {
                updateList.add(insPos,task);
            }

            // With the default of 200, the 201st queued task triggers the reset; updateUID
            // reenters the same monitor, which Java allows, and clears the list.
            if( updateList.size() > maxBufferSize ) {
                getLogger().info("Task queue has exceeded its allowed length. No further tasks will be stored until a full state restore is performed.");
                updateUID("");
            }
        }
    }

    @Override
    public StateUpdateTaskList getNextTasks(long revision) {

        StateUpdateTask task = null;
        StateUpdateTaskList ret = new StateUpdateTaskList();

        synchronized( updateList ) {

            // clean up aged out or seen tasks
            while( updateList.size() > 0 && revision >= updateList.peek().getRevision() ) {
                updateList.poll();
            }

            //Add new tasks
            int i = 0;
            // Example with revision 10 and remaining tasks 11, 12, 14: 11 and 12 match 10 + i + 1,
            // but 14 is not 13, so only the OUT_OF_DATE sentinel is returned and the list is left
            // as it is.
            while( i < updateList.size() ) {
                task = updateList.get(i);

                //If the incoming revision is not exactly i + next value, default out of date
                if( task.getRevision() == revision + i + 1 ) {
                    ret.add(task);
                    i++;
                } else {
                    if( getLogger().isDebugEnabled() ) {
                        getLogger().debug("The master node is missing a revision. A full transfer will be performed.");
                    }
                    ret = null;
                    break;
                }
            }

            if( ret == null ) {
                ret = new StateUpdateTaskList();
                ret.add(StateUpdateTask.OUT_OF_DATE);
                return ret;
            }
            else if( ret.size() > 0 ) {
                if(getLogger().isDebugEnabled()){
                    getLogger().debug(String.format("Backup node has requested revision %d. Returning %d tasks.",revision, ret.size()));
                }
                return ret;
            }
            // Null means every queued revision is at or below the requested one.
            return null;
        }
    }

    /**
     * Clears the list on every call, even when the uid is unchanged.
     */
    @Override
    public void updateUID(String value) {
        synchronized( updateList ) {
            uid = value;
            updateList.clear();
        }
    }

    @Override
    public int getTaskCount() {
        synchronized( updateList ) {
            return updateList.size();
        }
    }

    @Override
    public void startup() {
        context.getMetricHistoryManager().registerGauge(() -> TypeUtilities.toDouble(getTaskCount()), gaugeName, 60000, 1440);
        // The limit gauge reads the field each time it reports, so changes from updateSettings
        // show without registering it again.
        Gauge<Double> maxQueue = () -> (double)maxBufferSize;
        context.getMetricRegistry().register(gaugeName + "_max", maxQueue);
    }

    @Override
    public void shutdown() {
        context.getMetricHistoryManager().unregisterMetric(gaugeName);
        context.getMetricRegistry().remove(gaugeName + "_max");
    }


    @Override
    public void updateSettings(RedundancySettings settings) {
        maxBufferSize = settings.getRuntimeQueueMaxLength();
    }
}
