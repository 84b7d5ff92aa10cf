package com.garvozo.ignition.designer.gui.tristate;

/**
 * A model that features 3 possible states for each item: Off, On, and Mixed
 */
public interface TristateListModel<T> extends Iterable<T> {

	/**
	 * States use 0 = off, 1 = on, 2 = mixed, matching the button model.
	 */
	public int getSize();
	public T get(int index);
	public int getState(int index);
	/**
	 * Implementations are expected to notify listeners so the checkboxes stay in sync.
	 */
	public void setState(int index, int state);
	
	public void addModelListener(TristateListModelListener listener);
	public void removeModelListener(TristateListModelListener listener);
}
