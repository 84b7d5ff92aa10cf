package com.garvozo.ignition.common;

import java.util.LinkedList;

/**
 * A basic typesafe Object pool
 */
public abstract class BasicObjectPool<T> {

    /**
     * First in, first out: checkout takes from the front and checkin appends to the back.
     */
    LinkedList<T> freeObjects = new LinkedList<T>();

    /**
     * When no object is free, a new one is created; create() runs while the pool lock is held.
     */
    public synchronized T checkout() {
        if (freeObjects.size() > 0) {
            return freeObjects.removeFirst();
        } else {
            return create();
        }
    }

    /**
     * Every object passed in is kept, including null or one already in the list, so each should be
     * checked in once per checkout.
     */
    public synchronized void checkin(T obj) {
        freeObjects.add(obj);
    }

    /**
     * Method that must be overridden by subclasses to instantiate the proper type of object
     */
    protected abstract T create();
}
