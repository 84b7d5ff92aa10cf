/*
 * Link cell of a StateList holding one alarm event, its neighbours, its owning list and the
 * priority used to place it. A simple flag-based lock built on wait/notifyAll lets list code
 * serialize detaching a node. lock blocks until the flag is clear and sets it, and unlock clears
 * it and wakes waiters. detach hands the node to its owning list's remove, or does nothing when no
 * owner is recorded.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;

public class StateNode {

    private StateList list;
    private StateNode prev;
    private StateNode next;
    private AlarmEvent event;
    private AlarmPriority sortedPriority;

    private boolean locked = false;

    public StateNode(AlarmEvent event) {
        this.event = event;
        // Seeded at construction so the priority is defined before any add. setEvent leaves it
        // alone until pinPriority runs again.
        this.sortedPriority = event.getPriority();
    }

    public void setEvent(AlarmEvent event) {
        this.event = event;
    }

    public void setCurrentList(StateList list) {
        this.list = list;
    }

    public StateList getCurrentList() {
        return list;
    }

    public StateNode getNext() {
        return next;
    }

    public void setNext(StateNode val) {
        this.next = val;
    }

    public StateNode getPrev() {
        return prev;
    }

    public void setPrev(StateNode prev) {
        this.prev = prev;
    }


    public AlarmEvent getEvent() {
        return event;
    }

    public AlarmPriority getSortedPriority() {
        return sortedPriority;
    }

    /* called by StateList.add() to set the priority to use for insertion. */
    void pinPriority() {
        sortedPriority = event.getPriority();
    }

    public void lock() throws InterruptedException {
        synchronized (this) {
            while (locked) {
                wait();
            }
            locked = true;
        }
    }

    public void unlock() {
        synchronized (this) {
            if (locked) {
                locked = false;
                notifyAll();
            }
        }
    }

    public void detach() {
        if(list == null) {
            return;
        }
        list.remove(this);
    }

}
