package com.garvozo.ignition.alarming.pipelines;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking context objects follow the progress of pipeline operations on an alarm event.
 * <p>
 * This provides a general way to track these sorts of events and is helpful for
 * debugging. Tracking contexts form a tree: {@link #transition()} creates a child context
 * of the current one.
 */
public class TrackingContext {

    /**
     * The block name of a new root TrackingContext, shown until another block name is set.
     */
    public static final String ROOT_BLOCK_NAME = "TRACKING_CONTEXT_ROOT";

    /**
     * Simple callback to allow you to set custom logic to be run when a {@link TrackingContext} is destroyed.
     * A {@link TrackingContext} is only destroyed once all of its children TrackingContexts are destroyed.
     */
    public interface OnDestroyed {
        void destroyed(TrackingContext context);
    }

    /**
     * Creates a new root tracking context.
     * @param pipelinePath The pipeline this tracking context belongs to.
     * @param alarmEvent The alarm event being acted on. Note that it is possible for the same alarm event to be associated
     *                     with multiple TrackingContexts, even in the same tree.
     * @return A new root TrackingContext
     */
    public static TrackingContext newRootContext(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        return new TrackingContext(pipelinePath, alarmEvent);
    }
	
    private final AlarmEvent alarmEvent;
    private final List<OnDestroyed> onDestroyedListeners = new ArrayList<OnDestroyed>();
    private final long timestamp = System.currentTimeMillis();
	/**
	 * Volatile because the setters and getters are not synchronized; a write from one thread is
	 * visible to readers on another.
	 */
	private volatile String blockName = ROOT_BLOCK_NAME;
	private volatile String status = "";
	private final QualifiedPath pipelinePath;
	
    private TrackingContext(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
		this.pipelinePath = pipelinePath;
    	this.alarmEvent = alarmEvent;
	}
	
	private final List<TrackingContext> children = new ArrayList<TrackingContext>();
	private TrackingContext parent = null;
	
	/**
	 * Transition to a new tracking context, created as a child of this one with the same pipeline and
	 * alarm event, an empty block name and a "Transitioning..." status.
	 * @return a new {@link TrackingContext} (associated with this one)
	 */
	public synchronized TrackingContext transition() {
	    TrackingContext childContext = new TrackingContext(pipelinePath, alarmEvent);
	    // A child starts with an empty block name, not ROOT_BLOCK_NAME, so only a root shows the
	    // root name before a block is set.
	    childContext.blockName = "";
	    childContext.status = "Transitioning...";
	    childContext.parent = this;
	    children.add(childContext);
		return childContext;
	}
	
	/**
	 * Destroys this tracking context and notifies its {@link OnDestroyed} listeners. If this tracking context
	 * still has child tracking contexts, nothing happens. Once destroyed, it is removed from its parent, and
	 * the parent is destroyed as well when it has no children left.
	 */
	public synchronized void destroy() {
	    // A context with live children is left untouched, so no listeners fire and it stays in its
	    // parent; the last child's destroy will come back here.
	    if (!children.isEmpty()) {
	        // not destroyable until all children are destroyed!
	        return;
	    }
	    
	    // Listeners run while this context's monitor is held. Calling destroy twice on a childless
	    // context notifies them again and again tries to remove it from the parent.
	    for (OnDestroyed onDestroyed : onDestroyedListeners) {
	        onDestroyed.destroyed(this);
	    }
	    
	    if (parent != null) {
	        // Takes the parent's monitor while still holding this one, locking child before
	        // parent, so the removal and the empty check are atomic with respect to other children
	        // destroying at the same time.
	        synchronized(parent) {
	            parent.children.remove(this);
	            if (parent.children.isEmpty()) {
	                // Recursion up the tree: a parent whose last child has just gone is destroyed
	                // in turn, firing its own listeners, up to the root.
	                parent.destroy();
	            }
	        }
	    }
	}
	
	/**
	 * Returns this so listener registration can be chained onto newRootContext or transition.
	 */
	public synchronized TrackingContext addOnDestroyed(OnDestroyed onDestroyed) {
	    onDestroyedListeners.add(onDestroyed);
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
	
	/**
	 * Sets the status of this tracking context. The status can be anything.
	 * @param status the string representing the tracking context's current state
	 */
	public void setStatus(String status) {
	    this.status = status;
	}
	
	/**
	 * Sets the name of the pipeline block currently being executed.
	 * @param blockName the name of the block being currently executed.
	 */
	public void setBlockName(String blockName) {
	    this.blockName = blockName;
	}

    public QualifiedPath getPipelinePath() {
        return pipelinePath;
    }
	
    public synchronized List<TrackingContext> getChildren() {
        // Returns a snapshot taken under the lock, so callers can iterate without seeing later
        // transitions or removals.
        return ImmutableList.copyOf(children);
    }

    @Override
    public String toString() {
        return "TrackingContext [pipeline=" + pipelinePath + ", alarmEvent=" + alarmEvent + ", blockName=" + blockName + ", status=" + status + "]";
    }
	
	
}
