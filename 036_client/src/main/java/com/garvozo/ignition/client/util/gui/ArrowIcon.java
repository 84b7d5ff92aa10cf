/*
 * Icon that draws a small triangle pointing up or down within its width and height, with an
 * optional solid fill and edges in a dark and a light colour. The type starts as ARROW_OFF, for
 * which paintIcon draws nothing and only logs at debug level. setArrowType picks the direction,
 * and the colour setters take effect on the next paint.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Icon to display an up or down arrow
 *
 */
public class ArrowIcon implements Icon
{
	/**
	 * One-pixel, square-ended stroke shared by every instance for the outlines.
	 */
	protected static final Stroke STROKE = new BasicStroke(1.0f,
														   BasicStroke.CAP_BUTT, // end caps
														   BasicStroke.JOIN_MITER);


	protected int w;
	protected int h;
	protected Color light;
	protected Color dark;
	protected Color fill;
	int arrowType;
	public static final int ARROW_UP = 1;
	public static final int ARROW_DOWN = 2;
	public static final int ARROW_OFF = 3;

	private static final LoggerEx log =
		LoggerEx.newBuilder().build(ApplicationScope.getScopePrefix() + ArrowIcon.class.getSimpleName());

	public ArrowIcon() {
		this(9,7);
	}

	public ArrowIcon(int w, int h)
	{
		this.w = w;
		this.h = h;
		light = Color.GREEN;
		dark = Color.RED;
		arrowType = ARROW_OFF;
	}


	public int getIconHeight() {
		return h;
	}
	public int getIconWidth()  {
		return w;
	}
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;
		Color g2Color = g2.getColor();
		Stroke g2Stroke = g2.getStroke();

		// One is taken from each size so that lines ending at x + w or y + h stay inside the icon;
		// with the default 9 by 7, w is 8, h is 6 and the apex sits at x + 4.
		int h = this.h-1;
		int w = this.w-1;
		int halfWidth = w / 2;

		Point2D bl, br, t;

		Polygon s;

		switch(arrowType) {

		case ARROW_UP:

			// The base runs along the bottom and the apex is centred at the top; the fill is
			// painted first so the outlines land on top of it.
			bl = new Point2D.Double(x, y + h);
			br = new Point2D.Double(x + w, y + h);
			t = new Point2D.Double(x + halfWidth, y);

			//fill the arrow
			if (fill != null) {
				s = new Polygon(new int[]{x, x+w, x+halfWidth}, new int[] {y+h, y+h, y}, 3);
				g2.setColor(fill);
				g2.fill(s);
			}

			g2.setStroke(STROKE);
			// The base and right edge take the dark colour, the left edge the light one.
			g2.setColor(dark);
			g2.draw(new Line2D.Double(bl, br));
			g2.draw(new Line2D.Double(br, t));
			g2.setColor(light);
			g2.draw(new Line2D.Double(bl, t));

			break;
		case ARROW_DOWN:

			//fill the arrow
			if (fill != null) {
				s = new Polygon(new int[]{x, x+w, x+halfWidth}, new int[] {y, y, y+h}, 3);
				g2.setColor(fill);
				g2.fill(s);
			}

			g2.setStroke(STROKE);
			// Mirrored for the down arrow: the top and left edges are dark, the right edge light.
			g2.setColor(dark);
			g2.drawLine(x, y, x + w, y);
			g2.drawLine(x, y, x + halfWidth, y + h);
			g2.setColor(light);
			g2.drawLine(x + w, y, x + halfWidth, y + h);
			break;
		default:
			log.debugf("Unknown arrow type %d in paintIcon()", arrowType);
			break;
		}

		// The caller's stroke and colour, saved on entry, are put back so painting leaves the
		// Graphics as it was.
		g2.setStroke(g2Stroke);
		g2.setColor(g2Color);
	}

	public static void main (String[] args){
		JFrame f = new JFrame("test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JLabel l = new JLabel(new ArrowIcon());

		f.getContentPane().setLayout(new FlowLayout());
		f.getContentPane().add(l);

		f.pack();
		f.setVisible(true);
	}

	public int getArrowType() {
		return arrowType;
	}

	public void setArrowType(int type) {
		this.arrowType = type;


	}

	public Color getDark() {
		return dark;
	}

	public void setDark(Color dark) {
		this.dark = dark;
	}

	public Color getLight() {
		return light;
	}

	public void setLight(Color light) {
		this.light = light;
	}

	public Color getFill() {
		return fill;
	}

	public void setFill(Color fill) {
		this.fill = fill;
	}
}
