/*
 * Holds an optional fill colour, an optional outline colour and stroke, optional XOR colours for
 * each, and an optional antialias setting, then paints any shape with them. The shorter
 * constructors fill in the thin default stroke, no XOR colours and no antialias preference. paint
 * fills first and then outlines, so the outline lies on top. It changes the colour, stroke and
 * paint mode of the given graphics and leaves them changed afterwards; it restores only the
 * antialias hint.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

public class ShapePaint
{
	private Color fillColor;
	private Color strokeColor;
	private Stroke stroke = DrawingUtilities.THIN_LINE;
	
	private Color fillXOR;
	private Color strokeXOR;

	/**
	 * Null leaves the graphics' existing antialias hint untouched; true or false forces it for the
	 * duration of paint.
	 */
	private Boolean antialias = null;

	public ShapePaint(Color fill, Color stroke)
	{
		this(fill, stroke, DrawingUtilities.THIN_LINE);
	}
	
	public ShapePaint(Color fillColor, Color strokeColor, Stroke stroke)
	{
		this(fillColor, strokeColor, stroke, null, null);
	}
	
	public ShapePaint(Color fillColor, Color strokeColor, Stroke stroke, Color fillXOR, Color strokeXOR)
	{
		this(fillColor, strokeColor, stroke, fillXOR, strokeXOR, null);
	}
	
	public ShapePaint(Color fillColor, Color strokeColor, Stroke stroke, Color fillXOR, Color strokeXOR, Boolean antialias)
	{
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.stroke = stroke;
		this.fillXOR = fillXOR;
		this.strokeXOR = strokeXOR;
		this.antialias = antialias;
	}

	public void paint(Shape shape, Graphics graphics)
	{
		Graphics2D g = (Graphics2D)graphics;
		
		// apply our hint
		Object oldHint = null;
		if (antialias != null)
		{
			oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					antialias.booleanValue() ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		
		// The fill is skipped when its colour is null. A non-null XOR colour switches to XOR mode;
		// otherwise normal paint mode is set explicitly, so XOR mode set on the graphics
		// beforehand is cleared.
		if (fillColor != null)
		{
			if (fillXOR != null)
				g.setXORMode(fillXOR);
			else
				g.setPaintMode();
			g.setColor(fillColor);
			g.fill(shape);
		}
		// The outline needs both a colour and a stroke; if either is null, only the fill is drawn.
		if (strokeColor != null && stroke != null)
		{
			if (strokeXOR != null)
				g.setXORMode(strokeXOR);
			else
				g.setPaintMode();
			g.setColor(strokeColor);
			g.setStroke(stroke);
			g.draw(shape);
		}
		
		// remove our hint.
		if (antialias != null)
		{
			// Puts back the hint read before painting, which may be null if none was set.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
		}
	}
	
	public Color getFillColor()
	{
		return fillColor;
	}

	public Color getStrokeColor()
	{
		return strokeColor;
	}

	public Stroke getStroke()
	{
		return stroke;
	}

	public Color getFillXOR()
	{
		return fillXOR;
	}

	public Color getStrokeXOR()
	{
		return strokeXOR;
	}
}
