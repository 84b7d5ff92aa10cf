/*
 * Tracks one alarm event's progress through a pipeline as a tree of contexts. The tree starts from
 * a root made by newRootContext, and transition adds child contexts that share the root's pipeline
 * path and event. destroy on a childless context notifies its listeners and detaches it from its
 * parent; when that empties the parent's child list, the parent is destroyed in turn, so teardown
 * cascades upward. Block name and status are volatile and set without locking, while the child
 * list and the listeners are guarded by each context's own monitor.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.ArrayList;
import java.util.List;

import org.python.google.common.collect.ImmutableList;

public class TrackingContext {
                private final AlarmEvent alarmEvent;
                /**
                 * Every context starts with this block name from the constructor; only the root
                 * keeps it, because transition overwrites it.
                 */
                public static final String ROOT_BLOCK_NAME = "TRACKING_CONTEXT_ROOT";

                public static TrackingContext newRootContext(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
                                return new TrackingContext(pipelinePath, alarmEvent);
                }

                /**
                 * Called in registration order each time destroy runs on a context that has no
                 * children.
                 */
                private final List<OnDestroyed> onDestroyedListeners = new ArrayList<OnDestroyed>();
                private final long timestamp;
                /**
                 * Volatile because the setters and getters are unsynchronized, so another thread
                 * sees the latest value without taking the lock.
                 */
                private volatile String blockName;
                private volatile String status;
                private volatile QualifiedPath pipelinePath;

                private TrackingContext(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
                                this.blockName = ROOT_BLOCK_NAME;
                                this.status = "";
                                this.timestamp = System.currentTimeMillis();
                                this.pipelinePath = pipelinePath;
                                this.alarmEvent = alarmEvent;
                }

                private final List<TrackingContext> children = new ArrayList<TrackingContext>();
                private TrackingContext parent = null;

                /**
                 * The child gets the same pipeline path and event but its own timestamp, an empty
                 * block name and the status "Transitioning...". It is linked under this context's
                 * lock.
                 */
                public synchronized TrackingContext transition() {
                                TrackingContext tc = new TrackingContext(pipelinePath, alarmEvent);
                                tc.blockName = "";
                                tc.status = "Transitioning...";
                                tc.parent = this;
                                children.add(tc);
                                return tc;
                }

                /**
                 * Does nothing while children remain, so a context outlives all of its
                 * transitions. For example, with a root holding children A and B, A.destroy
                 * detaches A and stops there because B remains; B.destroy then empties the root
                 * and fires the root's listeners.
                 */
                public synchronized void destroy() {
                                if (!children.isEmpty())
                                                return;

                                for (OnDestroyed od : onDestroyedListeners) {
                                                od.destroyed(this);
                                }

                                if (parent != null) {
                                                // Holds this context's lock and then the parent's
                                                // lock, child before parent, all the way up the
                                                // cascade.
                                                synchronized (parent) {
                                                                parent.children.remove(this);
                                                                if (parent.children.size() == 0) {
                                                                                parent.destroy();
                                                                }
                                                }
                                }
                }

                /**
                 * Returns this so registrations can be chained onto transition().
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
                                // Copies the list while holding the lock, so callers can iterate
                                // over the copy without the lock and won't see later changes.
                                return ImmutableList.copyOf(children);
                }

                @Override
                public String toString() {
                                return "TrackingContext [pipeline=" + pipelinePath + ", alarmEvent=" + alarmEvent + ", blockName=" + blockName + ", status=" + status
                                                                + "]";
                }

                public static interface OnDestroyed {
                                public void destroyed(TrackingContext trackingContext);
                }
}
