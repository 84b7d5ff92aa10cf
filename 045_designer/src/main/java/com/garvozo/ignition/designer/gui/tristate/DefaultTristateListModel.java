/*
 * Keeps its own copy of the items beside an int array of states of the same length, all 0 at the
 * start. setState stores a new state and sends one event to each registered listener, but sends
 * nothing when the state is unchanged.
 */
package com.garvozo.ignition.designer.gui.tristate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TristateListModel over a fixed list of items, each starting off (state 0).
 */
public class DefaultTristateListModel<T> implements TristateListModel<T> {

	private final List<T> items;
	private final int[] states;
	/**
	 * Listeners are iterated over a snapshot, so a listener may add or remove listeners from
	 * inside stateChanged.
	 */
	private final List<TristateListModelListener> listeners = new CopyOnWriteArrayList<>();

	public DefaultTristateListModel(List<T> items) {
		// Both the copy and the array are sized when the model is built, so items and states stay
		// aligned by index; an index outside 0..size-1 throws.
		this.items = new ArrayList<>(items);
		this.states = new int[items.size()];
	}

	public int getSize() {
		return items.size();
	}

	public T get(int index) {
		return items.get(index);
	}

	public int getState(int index) {
		return states[index];
	}

	public void setState(int index, int state) {
		if (states[index] != state) {
			states[index] = state;
			TristateListModelEvent event = new TristateListModelEvent(this, index, state);
			for (TristateListModelListener l : listeners) {
				l.stateChanged(event);
			}
		}
	}

	public void addModelListener(TristateListModelListener listener) {
		listeners.add(listener);
	}

	public void removeModelListener(TristateListModelListener listener) {
		listeners.remove(listener);
	}

	public Iterator<T> iterator() {
		return items.iterator();
	}
}
