/*
 * Serves as a base for selection controls: initialize stores the design panel, container, delegate
 * and selection list, and uninstall clears them. Subclasses fill the handles list and the insets,
 * which iterator and getInsets expose. selectionRect gives the union of the selected components'
 * bounds in interaction-layer coordinates, so it must be called only between initialize and
 * uninstall.
 */
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ISelectionControl;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public abstract class AbstractSelectionControls implements ISelectionControl
{
	protected DesignPanel panel;
	protected DesignableContainer container;
	protected DesignableDelegate delegate;
	protected List<JComponent> selection;
	
	protected Insets insets = new Insets(0,0,0,0);
	protected List<IHandle> handles = new ArrayList<IHandle>();
	private Rectangle2D selectionRectangle = new Rectangle2D.Double();
	
	/**
	 * A scratch rectangle shared by every instance and by the static getBoundingRect, overwritten
	 * on each bounds lookup.
	 */
	private static Rectangle2D _temp = new Rectangle2D.Double();

	public AbstractSelectionControls()
	{
	}

	public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection)
	{
		this.panel = panel;
		this.container = container;
		this.delegate = delegate;
		this.selection = selection;
	}
	
	public void uninstall()
	{
		panel = null;
		container = null;
		delegate = null;
		selection = null;		
	}

	protected Rectangle2D selectionRect()
	{
		// Refills the same rectangle on each call, so callers holding the previous result see it
		// change.
		selectionRectangle = getBoundingRect(panel,delegate,selection,selectionRectangle);
		return selectionRectangle;
	}

	public static Rectangle2D getBoundingRect(DesignPanel panel, DesignableDelegate delegate, List<JComponent> objects, Rectangle2D rect)
	{
		if (rect == null)	
		{
			rect = new Rectangle2D.Double();
		}
		// An empty list returns this zero rectangle at 0,0.
		rect.setRect(0,0,0,0);

		boolean first = true;
		for (JComponent o : objects)
		{
			_temp = delegate.getBounds(o,panel.getInteractionLayer(),_temp);
			// only the first time do we copy...
			if (first)
			{
				// The first bounds are copied rather than added, because adding to the zeroed
				// rectangle would stretch it to include the origin; for example, bounds at 10,10
				// size 5x5 and 30,20 size 5x5 give 10,10 size 25x15.
				rect.setRect(_temp);
				first = false;
			}
			// After this...
			else
			{
				rect.add(_temp);
			}
		}
		return rect;
	}

	
	/**
	 * Returns an iterator containing IHandle objects 
	 * @see com.garvozo.ignition.designer.designable.IHandle
	 * @return Iterator
	 */
	public Iterator<IHandle> iterator()
	{
		// Iterates the live handles list, so it reflects whatever subclasses have added.
		return handles.iterator();
	}
	
	public Insets getInsets()
	{
		return insets;
	}
	
	/**
	 * Paints nothing by default; subclasses may override it.
	 */
	public void paintBackground(Graphics2D g)
	{
		
	}
}
