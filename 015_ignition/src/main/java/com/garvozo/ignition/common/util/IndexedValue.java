package com.garvozo.ignition.common.util;

/**
 * Pairs a value with an integer index so items can be matched to their original positions.
 */
public class IndexedValue<T>
{
	private T inItem;
	private Integer index;

	public IndexedValue(final T inItem, final Integer index)
	{

		this.inItem = inItem;
		this.index = index;
	}

	public T getValue()
	{
		return inItem;
	}

	public Integer getIndex()
	{
		return index;
	}
}
