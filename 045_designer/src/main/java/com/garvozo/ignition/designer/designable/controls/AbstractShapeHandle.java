package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ShapePaint;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Base class for handles built on Shape.
 * Location is kept as a Point2D.Double and mapped to screen coords on painting.
 * To redraw properly handle painters must zoom location and draw drawShape.
 * Handle is also a button. It computes its own bounds that by default are drawShape bounds mapped to screen coords.
 */
public abstract class AbstractShapeHandle implements IHandle
{
	private Point2D.Double location = new Point2D.Double();
	protected Shape drawShape;
	private Rectangle bounds = new Rectangle();
	private Point boundsOffset;

	protected AbstractShapeHandle()
	{
		drawShape = newDrawShape();
		//keep drawShape's bounds
		bounds = drawShape.getBounds();
		// The shape's own top-left (e.g. -5,-5) is kept as an offset added to the zoomed location
		// in getBounds.
		boundsOffset = new Point(bounds.x, bounds.y);
	}

	public void paintHandle(DesignPanel panel, Graphics2D g, ShapePaint paint)
	{
		// Position is recomputed on every paint and hit test so the handle follows its target.
		position(location);
		Point2D location = panel.zoom(this.location); 
		g.translate(location.getX(), location.getY());
		paint.paint(drawShape, g);
		// Undo the translation so the caller's graphics are left as they were.
		g.translate(-location.getX(), -location.getY());
	}

	protected Shape newDrawShape()
	{
		return new Rectangle(-5, -5, 10, 10);
	}
	
	public Rectangle getBounds(DesignPanel panel)
	{
		position(location);
		bounds.x = DrawingUtilities.round(panel.zoom(location.x)) + boundsOffset.x;
		bounds.y = DrawingUtilities.round(panel.zoom(location.y)) + boundsOffset.y;
		// The same Rectangle is returned each time; callers must copy it to keep it.
		return bounds;
	}

	/**
	 * Handle must compute actual position in its virtual coords
	 * @param target receives the handle's position
	 */
	protected abstract void position(Point2D.Double target);

	public String getStatusBarText(int inputMask)
	{
		return null;
	}

	public void onDragEnd(double dX, double dY, int inputMask)
	{

	}

	public void onDragStart(double dX, double dY, int inputMask)
	{
	}

	public void onDrag(double dX, double dY, int inputMask)
	{
	}

	public void onClick(int inputMask)
	{
	}
}
