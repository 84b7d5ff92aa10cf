package com.garvozo.ignition.common;

import java.util.LinkedList;

/**
 * Utility class that creates, maintains, and supplies instances of type T specified by extending classes.
 * 
 * @param <T> type of the pooled objects
 */
public abstract class BasicObjectPool<T> {

	/**
	 * Free instances are kept here. Checkout takes the oldest one first.
	 */
	LinkedList<T> freeObjects = new LinkedList<T>();
	
	public synchronized T checkout() {
		if (!freeObjects.isEmpty()) {
			return freeObjects.removeFirst();
		}
		else {
			return create();
		}
	}
	
	/**
	 * There is no null check and no duplicate check, so checking the same object in twice lets two
	 * callers receive it.
	 */
	public synchronized void checkin(T obj) {
		freeObjects.add(obj);
	}
	
	protected abstract T create();
	
}
