/*
 * Keeps result columns in a doubly linked list ordered by ascending maxAvailableTime. Subclasses
 * report progress through setNextAvailableTime, which stores the time and then moves the node
 * forward or back with sortNode until it sits in order with its neighbours. An errored node
 * reports Long.MAX_VALUE, so the next sort pushes it past every node with a finite time. Each link
 * accessor locks only the node it is called on.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractResultNode implements ResultNode {

    private String name;
    protected DataTypeClass type;
    private long nextTime;
    private boolean errored = false;
    private QualityCode errorCode = null;

    protected AbstractResultNode(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataTypeClass getDataType() {
        return type;
    }

    public void setDataType(DataTypeClass type) {
        this.type = type;
    }

    public boolean isErrored() {
        return errored;
    }

    /**
     * Sets the error state without re-sorting, so the node's new Long.MAX_VALUE time changes its
     * position only at the next sortNode that reaches it.
     */
    public void setErrored(QualityCode code) {
        errored = true;
        errorCode = code;
    }

    public QualityCode getErrorCode() {
        return errorCode;
    }

    @Override
    public long maxAvailableTime() {
        if (errored) {
            return Long.MAX_VALUE;
        } else {
            return nextTime;
        }
    }

    protected void setNextAvailableTime(long time) {
        nextTime = time;
        sortNode(this);
    }


    private final AtomicReference<ResultNode> prevNode = new AtomicReference<>(null);
    private final AtomicReference<ResultNode> nextNode = new AtomicReference<>(null);

    @Override
    public synchronized ResultNode getNext() {
        return nextNode.get();
    }

    @Override
    public synchronized void setNext(ResultNode node) {
        nextNode.set(node);
    }

    @Override
    public synchronized ResultNode getPrevious() {
        return prevNode.get();
    }

    @Override
    public void markCompleted(long time) {
        // default impl: no-op
    }

    @Override
    public synchronized void setPrevious(ResultNode node) {
        prevNode.set(node);
    }

    /**
     * Example: with times A=5, B=10 and C=20, B moving to 25 makes the forward pass swap B past C,
     * giving A, C, B. The backward pass stops while the previous node has no previous of its own,
     * so it never moves a node ahead of the front node.
     */
    protected static void sortNode(ResultNode node) {
        // Check for swapping with nextNode
        while(node.getNext() != null && node.getNext().maxAvailableTime() < node.maxAvailableTime()) {
            swapNodes(node, node.getNext());
        }

        // check for swapping with previousNode
        while (node.getPrevious() != null && node.getPrevious().getPrevious() != null &&
                node.getPrevious().maxAvailableTime() > node.maxAvailableTime()) {
            swapNodes(node.getPrevious(), node);
        }
    }

    /**
     * a must sit directly before b. The links are rewired to aPrev, b, a, bNext, and null ends are
     * left unlinked.
     */
    protected static void swapNodes(ResultNode a, ResultNode b) {
        ResultNode aPrev = a.getPrevious();
        ResultNode bNext = b.getNext();

        if(aPrev != null) {
            aPrev.setNext(b);
        }
        b.setPrevious(aPrev);

        b.setNext(a);
        a.setPrevious(b);

        a.setNext(bNext);
        if(bNext != null) {
            bNext.setPrevious(a);
        }
    }
}
