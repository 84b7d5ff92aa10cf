package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

/**
 * <p>Convenience node for easy implementation of some simple history node functionality. Hooks are left open for
 * data reading implementations.</p>
 */
public abstract class AbstractHistoryNode implements HistoryNode {

    /**
     * Time up to which this node's data is available; the list of nodes is kept ordered by this
     * value.
     */
    private long nextTime;
    /**
     * Once set, the flag is never cleared, so an errored node stays errored for the rest of the
     * query.
     */
    private boolean errored = false;
    private DataQuality errorCode = null;

    public boolean isErrored(){ return errored; }
    public void setErrored(DataQuality errorCode) {
        this.errored = true;
        this.errorCode = errorCode;
    }
    public DataQuality getErrorCode() { return errorCode; }

    @Override
    public long maxAvailableTime() {
        // An errored node reports the largest possible time, so shiftNodes moves it toward the end
        // of the list and it never holds back the other nodes.
        if (errored) {
            return Long.MAX_VALUE;
        }

        return nextTime;
    }

    /**
     * Sets the next available time for the given column to consume
     * @param time the time to set the next column value for
     */
    protected void setNextAvailableTime(long time) {
        // The time must be stored before shiftNodes runs, because shiftNodes compares it with the
        // time of the next node.
        nextTime = time;
        shiftNodes();
        // Reports this node up the list to whichever earlier node keeps the last value change.
        setLastValueChange(this);
    }

    private HistoryNode prevNode = null;
    private HistoryNode nextNode = null;

    public HistoryNode getNext() {
        return nextNode;
    }

    public void setNext(HistoryNode node) {
        nextNode = node;
    }

    public HistoryNode getPrevious() {
        return prevNode;
    }

    /**
     * This node keeps no value-change record of its own. It passes the call up the previous links,
     * and the call is dropped if there is no previous node.
     */
    @Override
    public void setLastValueChange(HistoryNode node) {
        if (prevNode != null) {
            prevNode.setLastValueChange(node);
        }
    }

    @Override
    public HistoryNode getLastValueChange() {
        // Returns null when there is no previous node to ask.
        return prevNode != null ? prevNode.getLastValueChange() : null;
    }

    public void setPrevious(HistoryNode node) {
        prevNode = node;
    }

    /**
     * Place the node back where it should be in the linked list
     */
    protected void shiftNodes() {
        // Check if we need to shift.  If we consumed the data too fast, then
        // the next node may be ahead of us
        while (nextNode != null && nextNode.maxAvailableTime() < maxAvailableTime()) {
            // Saved before relinking, because nextNode.getNext() is overwritten below.
            HistoryNode newNext = nextNode.getNext();
            // Shift us up a notch
            prevNode.setNext(nextNode);
            // This step assumes prevNode is non-null. A node with no predecessor would throw here
            // when it needs to shift.
            nextNode.setPrevious(prevNode);

            // Reordered nodes - now they are in the order:
            // prevNode <--> nextNode <--> this <--> newNext

            // Now fix next
            nextNode.setNext(this);

            // Now fix us
            setPrevious(nextNode);
            // Each pass moves the node one place; the loop repeats until the node reaches its
            // sorted position.
            setNext(newNext);

            // And fix the node after us
            if (newNext != null) {
                newNext.setPrevious(this);
            }
        }
    }
}
