package com.garvozo.ignition.alarming.pipelines;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * TrackingContext represents the metadata about processing a single alarm through the whole alarm notification pipeline.
 * <p>
 * While a single alarm is moving through the pipeline, the TrackingContext for that alarm will constantly be updated with the block it's currently processing, the status
 * of that event, and other metadata. The TrackingContext can expose the current state of the pipeline, as well as the current path that an alarm has taken through the
 * pipeline.
 */
public class TrackingContext {

    /**
     * Creates a new TrackingContext. Each alarm event that starts the flow of an Alarm notification pipe should
     * get a new tracking context.
     *
     * @return a new TrackingContext
     */
    public static TrackingContext newRootContext(QualifiedPath pipelinePath, AlarmEvent evt) {
        return new TrackingContext(pipelinePath, evt);
    }

    private final AlarmEvent alarmEvent;
    /**
     * These listeners run only when this context is actually destroyed, that is, when it has no
     * remaining children.
     */
    private final List<OnDestroyed> onDestroyedListeners = new ArrayList<>();

    public static final String ROOT_BLOCK_NAME = "TRACKING_CONTEXT_ROOT";

    private final long timestamp = System.currentTimeMillis();
    /**
     * The volatile fields can be read from any thread without locking. Readers may see status and
     * blockName from different updates.
     */
    private volatile String blockName = ROOT_BLOCK_NAME;
    private volatile String status = "";

    /**
     * QualifiedPath of the pipeline that is currently being executed.
     */
    private volatile QualifiedPath pipelinePath;

    private TrackingContext(QualifiedPath pipelinePath, AlarmEvent evt) {
        this.pipelinePath = pipelinePath;
        this.alarmEvent = evt;
    }

    /**
     * The tree links below are guarded by this object's lock.
     */
    private final List<TrackingContext> children = new ArrayList<>();
    private TrackingContext parent = null;

    /**
     * Transitioning a TrackingContext creates a child TrackingContext object with an empty block name
     * and the status "Transitioning...".
     * <p>
     * Notes:
     * -A transitioning tracking context will always have at least one child. Children are garbage collected up
     * to their parent as soon as all children are destroyed.
     *
     * @return a new child TrackingContext object for the transitioning context
     */
    public synchronized TrackingContext transition() {
        // The child keeps the same pipeline path and event, but it starts with an empty block
        // name.
        TrackingContext child = new TrackingContext(pipelinePath, alarmEvent);
        child.blockName = "";
        child.status = "Transitioning...";
        child.parent = this;

        children.add(child);
        return child;
    }

    /**
     * Destroys and cleans up all the resources held by this tracking context
     */
    public synchronized void destroy() {

        // A destroy call made while children are still alive is ignored. The context is cleaned up
        // later, when its last child is destroyed.
        if (!children.isEmpty()) {
            // Something somewhere is trying to delete this structure but there are still active children. Ignore.
            return;
        }

        for (OnDestroyed onDestroyed : onDestroyedListeners) {
            onDestroyed.destroyed(this);
        }

        if (parent != null) {
            // This takes the parent's lock while the child's lock is still held, so locks are
            // always acquired child-first, walking up the tree. The parent's destroy then
            // continues up the tree, so a root whose children are all gone is destroyed too.
            synchronized (parent) {
                parent.children.remove(this);

                if (parent.children.isEmpty()) {
                    parent.destroy();
                }
            }
        }
    }

    public static interface OnDestroyed {
        void destroyed(TrackingContext context);
    }

    public synchronized TrackingContext addOnDestroyed(OnDestroyed listener) {
        onDestroyedListeners.add(listener);
        return this;
    }


    public AlarmEvent getAlarmEvent() {
        return alarmEvent;
    }

    public String getBlockName() {
        return blockName;
    }

    public String getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    public QualifiedPath getPipelinePath() {
        return pipelinePath;
    }

    public synchronized List<TrackingContext> getChildren() {
        // Returns a snapshot copy, so callers can iterate over it without holding the lock.
        return ImmutableList.copyOf(children);
    }

    @Override
    public String toString() {
        return "TrackingContext [pipeline=" + pipelinePath + ", alarmEvent=" + alarmEvent + ", blockName=" + blockName + ", status=" + status + "]";
    }

}
