/*
 * Orders sibling components by where they appear in their parent's child iteration from the
 * delegate, in ascending or reversed order. Both static helpers walk the children matching by
 * identity and throw IllegalArgumentException when the item is absent.
 */
package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.designer.designable.DesignableDelegate;

import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * Compares two objects based on their z-order (child index). It is assumed the objects are siblings in the same
 * container.
 *
 */
public class ZOrderComparator implements Comparator<JComponent>
{
	DesignableDelegate delegate;
	boolean reverseOrder;

	public ZOrderComparator(DesignableDelegate delegate, boolean reverseOrder)
	{
		this.delegate = delegate;
		this.reverseOrder = reverseOrder;
	}

	public int compare(JComponent o1, JComponent o2)
	{
		// Checked only when assertions are enabled; indices taken from different parents would not
		// compare meaningfully.
		assert delegate.getParent(o1) == delegate.getParent(o2);

		Integer i1, i2;
		if (reverseOrder)
		{
			i1 = getZOrderReverse(delegate, o1);
			i2 = getZOrderReverse(delegate, o2);
		}
		else
		{
			i1 = getZOrder(delegate, o1);
			i2 = getZOrder(delegate, o2);
		}

		// Example with three children, o1 first and o2 last: forward order gives 0 versus 2, so o1
		// sorts first; reverse order gives 3 versus 1, so o1 sorts last.
		return i1.compareTo(i2);
	}

	public static int getZOrderReverse(DesignableDelegate delegate, JComponent item)
	{
		JComponent parent = delegate.getParent(item);
		int count = delegate.getChildCount(parent);

		int i = 0;
		Iterator<? extends JComponent> iter = delegate.findChildren(parent);
		while (iter.hasNext())
		{
			JComponent curr = iter.next();
			if (curr == item)
			{
				// Yields values from count down to 1 rather than count-1 down to 0; only the
				// relative order matters to compare.
				return count - i;
			}
			i++;
		}
		throw new IllegalArgumentException("Item \"" + item + "\" wasn't found within its parent.");
	}

	public static int getZOrder(DesignableDelegate delegate, JComponent item)
	{
		JComponent parent = delegate.getParent(item);

		int i = 0;
		Iterator<? extends JComponent> iter = delegate.findChildren(parent);
		while (iter.hasNext())
		{
			JComponent curr = iter.next();
			if (curr == item)
			{
				return i;
			}
			i++;
		}
		throw new IllegalArgumentException("Item \"" + item + "\" wasn't found within its parent.");
	}
}
