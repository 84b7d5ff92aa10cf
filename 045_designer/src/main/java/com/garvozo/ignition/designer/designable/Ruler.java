/*
 * Draws a horizontal or vertical pixel ruler beside the design panel, with a tick every 10 pixels,
 * a longer tick every 20, and a label every 100 showing the unzoomed value. It also draws a
 * triangular marker that follows the mouse over the panel's interaction layer. The abstract base
 * owns the paint loop and the mouse listener, and the two nested subclasses supply the geometry
 * for their axis. Moving or dragging the mouse calls updateMarker, which stores the new position
 * and repaints only a band around the old and new positions; leaving the layer sets the marker to
 * -1, which hides it.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.util.gui.MouseAdapterEx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

public abstract class Ruler extends JPanel
{

	public static class XAxis extends Ruler
	{
		public XAxis(DesignPanel panel)
		{
			super(panel);
			setPreferredSize(new Dimension(10000, 12));
			setBorder(new MatteBorder(0,0,1,0,Color.GRAY));
		}
		
		protected void initMarker(GeneralPath markerShape)
		{
			markerShape.moveTo(0, 5);
			markerShape.lineTo(3, 9);
			markerShape.lineTo(7, 5);
			markerShape.closePath();	
		}
		
		/**
		 * Repaints a strip 10 pixels wider on each side than the span between the old and new
		 * positions, enough to cover the marker (it is 7 pixels wide, shifted left by 3); for
		 * example, old 50 and new 60 repaint x 40 with width 30.
		 */
		protected void updateMarker(MouseEvent event)
		{
			int oldMarker = marker;
			marker = event == null ? -1 : event.getX(); 
			int left = Math.min(oldMarker, marker)-10;
			int right = Math.max(oldMarker, marker)+10;
			paintImmediately(Math.max(0,left), 0, right-left, getHeight());
		}
		
		protected void translateMarker(Graphics g, int marker)
		{
			// Shifts left by 3 so the triangle's tip, at x 3 in the marker shape, sits on the
			// mouse coordinate.
			g.translate(marker - 3, 0);
		}
		
		protected int offset(Rectangle r)
		{
			return r.x;
		}
		
		protected int extent(Rectangle r)
		{
			return r.width;
		}
		
		protected void paintTick(Graphics2D g, int value, int len, Rectangle r)
		{
			g.drawLine(value, r.y+r.height, value, r.y+r.height-len);
		}
		
		protected void paintLabel(Graphics2D g, int pos, int value, Rectangle area)
		{
			// Draws at a fixed baseline of 7, just right of the tick, so the text fits above the
			// long ticks in the 12-pixel-high ruler.
			g.drawString(Integer.toString(value), pos + 2, 7);	
		}
		
		public int getGuideType()
		{
			return 0;
		}
		
		public int getGuidePosition(Point p)
		{
			return p.y;
		}		
	}
	
	public static class YAxis extends Ruler
	{
		public YAxis(DesignPanel designPanel)
		{
			super(designPanel);
			setPreferredSize(new Dimension(12, 10000));
			setBorder(new MatteBorder(0,0,0,1,Color.GRAY));
		}
		
		protected void initMarker(GeneralPath markerShape)
		{
			markerShape.moveTo(5, -1);
			markerShape.lineTo(9, 3);
			markerShape.lineTo(5, 7);
			markerShape.closePath();
		}
		
		protected void updateMarker(MouseEvent event)
		{
			int oldMarker = marker;
			marker = event == null ? -1 : event.getY(); 
			int top = Math.min(oldMarker, marker)-10;
			int bottom = Math.max(oldMarker, marker)+10;
			paintImmediately(0, Math.max(0,top), getWidth(), bottom-top);
		}
		
		protected void translateMarker(Graphics g, int marker)
		{
			g.translate(0, marker - 3);
		}
		
		protected int offset(Rectangle r)
		{
			return r.y;
		}
		
		protected int extent(Rectangle r)
		{
			return r.height;
		}
		
		protected void paintTick(Graphics2D g, int value, int len, Rectangle r)
		{
			g.drawLine(r.x+r.width, value, r.x+r.width-len, value);
		}
		
		protected void paintLabel(Graphics2D g, int pos, int value, Rectangle area)
		{
			int c = 0;
			// Splits the value into decimal digits, least significant first, keeping at most 10; a
			// value of 0 yields no digits and no label.
			for (int v = value; v > 0 && c < scratch.length; v /= 10)
			{
				scratch[c++] = numbers[v % 10];
			}
			float height = g.getFontMetrics().getHeight()*0.75f;
			float y = pos + height;
			float x = area.x + 2;
			// Draws the digits from most significant down, one per step of three quarters of the
			// font height, so the label reads top to bottom in the narrow ruler; for example, 250
			// is stored as 0,5,2 and drawn as 2, 5, 0.
			for (int i = c - 1; i >= 0; i--)
			{
				g.drawString(scratch[i], x, y);
				y += height;
			}						
		}
		
		private String[] scratch = new String[10];
		private String[] numbers = {"0","1","2","3","4","5","6","7","8","9"};
		
		public int getGuideType()
		{
			return 1;
		}
		
		public int getGuidePosition(Point p)
		{
			return p.x;
		}		
	}
	
	/**
	 * Mouse position along the ruler's axis; paintComponent draws it only when greater than 0, so
	 * the initial 0 and the -1 set on exit both hide the marker.
	 */
	protected int marker = 0;
	private GeneralPath markerShape;
	private DesignPanel panel;
	
	protected Ruler(DesignPanel designPanel)
	{
		panel = designPanel;
		setOpaque(true);
		setFont(new Font("Dialog", 0, 8));	
		final JComponent interactionLayer = designPanel.getInteractionLayer();
		InteractionLayer.bindFocusBackground(interactionLayer, this);
					
		// The listener is installed on the interaction layer rather than on the ruler, so the
		// marker tracks the mouse while it is over the design area.
		MouseAdapterEx listener = new MouseAdapterEx()
		{
			public void mouseMoved(MouseEvent e)
			{
				updateMarker(e);
			}
			
			public void mouseDragged(MouseEvent e)
			{
				updateMarker(e);
			}
			
			public void mouseExited(MouseEvent e)
			{
				updateMarker(null);
			}
		};
		listener.install(interactionLayer);
		markerShape = new GeneralPath();
		// Runs inside the base constructor before the subclass constructor finishes, so
		// implementations may only use the path they are given.
		initMarker(markerShape);
	}

	protected abstract void initMarker(GeneralPath markerShape);
	protected abstract void updateMarker(MouseEvent event);
	protected abstract void translateMarker(Graphics g, int marker);
	protected abstract int offset(Rectangle rect);
	protected abstract int extent(Rectangle rect);
	protected abstract void paintTick(Graphics2D g, int value, int len, Rectangle area);
	protected abstract void paintLabel(Graphics2D g, int pos, int value, Rectangle area);
	public abstract int getGuideType();
	public abstract int getGuidePosition(Point p);
	
	/**
	 * Reused on every paint and refilled by calculateInnerArea and getClipBounds, rather than
	 * allocated each time.
	 */
	Rectangle area = new Rectangle();
	Rectangle clip = new Rectangle();
	
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		super.paintComponent(g2);
		
		area = SwingUtilities.calculateInnerArea(this, area);
		g2.getClipBounds(clip);
		AffineTransform origTx = g2.getTransform();
		g2.setColor(Color.black);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// Gives minor ticks every 20 pixels and the loop step every 10 pixels.
		int major = 100;		
				
		int minor = major / 5;
		int inc = minor/2;
		
		
		int offset = offset(clip);
		int extent = extent(clip);
		// Starts 50 pixels before the clip and rounds down to a multiple of 10; for example, a
		// clip at x 137 with width 200 starts at 87, rounds to 80, and paints 80 through 330.
		int start = Math.max(0, offset - 50); //underscan
		
		//look backwards to the nearest tick position in case it was culled
		while (start > 0 && start % inc != 0)
		{
			start--;
		}
		
		//paint
		for (int v = start; v < offset + extent; v+=inc)
		{
			// Position 0 gets no tick.
			if (v != 0)
			{
				boolean label = false;
				int len;
				if (v % major == 0) 
				{
					len = 10;
					label = true;
				}
				else if (v % minor == 0) 
				{
					len = 5;
				}
				else 
				{
					len = 2;
				}
				
				paintTick(g2, v, len, area);
				// The tick is placed at the zoomed pixel, but the label shows panel.unzoom of it,
				// so labels give design coordinates.
				if (label) paintLabel(g2, v, panel.unzoom(v), area);
			}
		}
			
		if (marker > 0)
		{
			translateMarker(g2, marker);
			// XOR with white inverts whatever lies under the marker, so it stays visible over the
			// ticks.
			g2.setXORMode(Color.WHITE);
			g2.fill(markerShape);
		}
		// Undoes the translation made by translateMarker.
		g2.setTransform(origTx);
	}
	

}
