/*
 * Lets the user pick hue on an outer ring and saturation and luminance on a triangle inside it,
 * with an alpha slider below, all synced with a shared ColorSelectionModel. The hue, sat and lum
 * fields hold the current values; MouseHandler turns a pointer position into new values and sets
 * an HSLColor-built color on the model, and the model's change listener reads that color back into
 * the fields and repaints. The triangle is drawn and hit-tested rotated by the hue, so its corner
 * with saturation 100 and luminance 50 points at the ring slice drawn with those same values.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.color.HSLColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class WheelPanel extends JPanel {

	// radius and size of the circle
	private static final int SIZE = 140; // width/height of widget
	/**
	 * The ring's inner edge sits at radius 70 − 18 = 52, the same distance as the triangle's
	 * corners, so the triangle fits just inside it.
	 */
	private static final int RING_WIDTH = 18;

	private TheWheel wheel;
	private TheTriangle triangle;
	private ColorSlider alphaSlider;
	private ColorSelectionModel model;

	// the center point of the color wheel.
	// don't change this or everything will be wrong
	private Point2D.Float centerPoint = new Point2D.Float(70, 70);

	// make sure stuff doesn't go recursive
	boolean lockout;

	// the current hue, here so when you drag the triangle it doesn't build up floating point error
	private float hue, sat, lum;

	/**
	 * Scratch transform: rotateTriangle sets it to the hue rotation and updateTri to the reverse,
	 * each right before use, so no value carries over between them.
	 */
	AffineTransform tx = new AffineTransform();

	public WheelPanel(ColorSelectionModel colorModel) {

		super(null);

		model = colorModel;

		HSLColor c = new HSLColor(model.getSelectedColor());
		float[] hsl = c.getHSL();
		hue = hsl[0];
		sat = hsl[1];
		lum = hsl[2];

		// hue, sat and lum must be set first, since the triangle's constructor renders its
		// gradient for the current hue.
		wheel = new TheWheel();
		triangle = new TheTriangle();
		// The slider works in percent, 0 to 100; alpha going to HSLColor is divided by 100 and
		// alpha read from it is multiplied by 100.
		alphaSlider = new ColorSlider("Alpha",100,0,100);
		alphaSlider.setFillPaint(HSLColor.toRGB(hue,sat,lum,0), HSLColor.toRGB(hue,sat,lum,1));
		alphaSlider.setBackgroundPaint(ColorSlider.createCheckeredPaint());

		// With a null layout, the wheel and triangle both sit at (0, 0) with size SIZE and overlap
		// on one 140 by 140 area; the mouse handler installed here sees points in that same space
		// as centerPoint.
		JPanel centering = new JPanel(null);
		centering.add(triangle);
		centering.add(wheel);
		centering.setPreferredSize(new Dimension(SIZE,SIZE));

		setLayout(new MigLayout("fill"));
		add(centering, "al 50% 50%,wrap");
		add(alphaSlider,"pushx,growx");

		MouseHandler handler = new MouseHandler();
		handler.install(centering);

		initListeners();
	}
	
	private void initListeners() {

		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {

				if (!lockout) {

					float alpha = ((float)alphaSlider.getValue() / 100);
					model.setSelectedColor(HSLColor.toRGB(hue,sat,lum, alpha));
				}
			}
		};

		alphaSlider.addPropertyChangeListener("value", listener);

		// update the gradients when the model changes
		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// Raised before alphaSlider.setValue, which would otherwise fire the slider
				// listener and send the color back to the model.
				lockout = true;

				HSLColor c = new HSLColor(model.getSelectedColor());
				float[] hsl = c.getHSL();
				sat = hsl[1];
				lum = hsl[2];
				// For grays, black and white the model's hue carries no information, so the last
				// hue is kept and the ring and triangle stay put.
				if (sat > 0 && lum >0 && lum < 100) {
					hue = hsl[0];
				}
				alphaSlider.setValue(Math.round(c.getAlpha() * 100));
				alphaSlider.setFillPaint(HSLColor.toRGB(hue,sat,lum, 0), HSLColor.toRGB(hue,sat,lum, 1));
				triangle.rotateTriangle();
				wheel.repaint();
				triangle.repaint();

				lockout = false;
      }
		});
	}

	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		this.wheel.setEnabled(en);
		this.triangle.setEnabled(en);
		this.alphaSlider.setEnabled(en);
	}

	private void setHue(float hue) {

		// Stored before the model call so the chosen hue survives when the result is gray and the
		// listener keeps the old hue.
		this.hue = hue;
		Color current = model.getSelectedColor();
		Color newColor = HSLColor.toRGB(hue, sat, lum, alphaSlider.getValue() / 100f);
		model.setSelectedColor(newColor);

		if(current.getRGB()==newColor.getRGB()) {
			// model will not fire a change event
			// so repaint
			triangle.rotateTriangle();
			wheel.repaint();
			triangle.repaint();
		}
	}

	private void setLumAndSat(float lum, float sat) {

		// lum and sat arrive as 0–1 fractions and are scaled to the 0–100 range used here; the
		// fields themselves are updated by the model listener.
		Color newColor = HSLColor.toRGB(hue, sat*100f, lum*100f, (float) alphaSlider.getValue() / 100f);
		model.setSelectedColor(newColor);
  }

	private class TheWheel extends JComponent {

		Shape ring;
		Shape indicator;
		Paint huePaint;

		TheWheel() {

			setBounds(0, 0,SIZE,SIZE);
			setOpaque(false);

			final int rw = RING_WIDTH;
			float hs = (float) SIZE/2;

			// The ring spans radii 52 to 69 about the center: the outer circle is inset 1 pixel,
			// the inner one RING_WIDTH.
			Area area = new Area(new Ellipse2D.Double(1,1, SIZE-2, SIZE-2));
			area.subtract(new Area(new Ellipse2D.Double(rw,rw, SIZE-rw*2, SIZE-rw*2)));
			ring = area;

			// will be rotated, making sure it is aligned is easy
			indicator = new Line2D.Float(hs,3,hs,rw-3);

			BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();

			// one pie slice per degree of hue
			Arc2D arc = new Arc2D.Float();
			double ext = 1.0d;

			// Arc2D counts angles counter-clockwise from three o'clock, so with 360 − i + 90.5 hue
			// 0 sits at the top and hue grows clockwise, the same way g.rotate turns the indicator
			// with y pointing down.
			for (int i=0; i<360; ++i) {
				double angle = (360-i + 90.5);
				arc.setArcByCenter(centerPoint.getX(), centerPoint.getY(), centerPoint.x, angle, ext, Arc2D.PIE);

				Color c = HSLColor.toRGB(i, 100, 50);
				g.setColor(c);
				g.fill(arc);
			}

			g.dispose();

			huePaint = new TexturePaint(img, new Rectangle(0, 0, SIZE, SIZE));
		}

		@Override
		protected void paintComponent(Graphics graphics) {

			super.paintComponent(graphics);

			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if(!isEnabled()) {
				g.setColor(Color.LIGHT_GRAY);
				g.fill(ring);
			} else {
				g.setPaint(huePaint);
				g.fill(ring);

				AffineTransform transform = g.getTransform();
				g.rotate(Math.toRadians(hue), centerPoint.getX(), centerPoint.getY());
				g.setColor(Color.BLACK);
				g.draw(indicator);
				g.setTransform(transform);
			}
		}
	}

	private class TheTriangle extends JComponent {

		GeneralPath triangle;  // full size triangle in untransformed coords
		Shape mouseTriangle;   // triangle area transformed into mouse coords
		Rectangle2D.Float triangleBounds;      // bounds in untransformed coords
		Paint gradient;  // full size gradient in untransformed coords
		float gradientHue;
		Ellipse2D.Float indicator = new Ellipse2D.Float();

		TheTriangle() {

			setBounds(0,0,SIZE,SIZE);
			setOpaque(false);

			Point2D.Float p1 = new Point2D.Float(centerPoint.x,centerPoint.y-52f);
			Point2D.Float p2 = new Point2D.Float();
			Point2D.Float p3 = new Point2D.Float();

			DrawingUtilities.rotate(2 * Math.PI / 3, centerPoint, p1, p2);
			DrawingUtilities.rotate(2 * Math.PI / 3, centerPoint, p2, p3);

			triangle = new GeneralPath();
			triangle.moveTo(p1.x, p1.y);
			triangle.lineTo(p2.x, p2.y);
			triangle.lineTo(p3.x, p3.y);
			triangle.closePath();

			triangleBounds = new Rectangle2D.Float();
			triangleBounds.setFrame(triangle.getBounds2D());

			rotateTriangle();
		}

		private void rotateTriangle() {

			tx.setToRotation(Math.toRadians(hue), centerPoint.getX(),centerPoint.getY());
			mouseTriangle = triangle.createTransformedShape(tx);

			// Rebuilt only when missing or when the hue has moved past the 0.01 tolerance, since
			// filling it converts every pixel.
			if (gradient == null || !DrawingUtilities.near(gradientHue,hue, 0.01f)) {

				BufferedImage img = new BufferedImage(
						(int) Math.ceil(triangleBounds.getWidth()),
						(int) Math.ceil(triangleBounds.getHeight()),
						BufferedImage.TYPE_INT_RGB);
				WritableRaster raster = img.getRaster();

				float[] rgb = new float[3];
				int[] values = new int[3];
				float xp, yp;

				for (int x=0; x<triangleBounds.getWidth(); ++x) {

					xp = (float) x / triangleBounds.width;
					// Luminance runs from 0 at the left to 100 at the right; t is a tent, 1 at the
					// middle column and 0 at both ends, giving that column's height as a share of
					// the full height.
					float t = 1 - (Math.abs(xp - 0.5f)*2);

					for (int y=0; y<triangleBounds.getHeight(); ++y) {

						yp =  (1 - ((float) y / triangleBounds.height));
						// Height above the bottom over the column's height, capped at 1, so
						// saturation reaches 100 at the top edge: at xp = 0.25, t = 0.5 and a
						// pixel a quarter of the way up gets 50. At the end columns t is 0 and the
						// infinite quotient is capped to 1.
						yp = Math.min(1,yp/t);

						float l = xp * 100f;
						float s = yp * 100f;
						HSLColor.toRGB(hue,s,l, rgb);

						values[0] = (int) (rgb[0] * 255 + 0.5f);
						values[1] = (int) (rgb[1] * 255 + 0.5f);
						values[2] = (int) (rgb[2] * 255 + 0.5f);

						raster.setPixel(x, y, values);
					}
				}

				gradient = new TexturePaint(img, triangleBounds);
				gradientHue = hue;
			}
		}

		@Override
		protected void paintComponent(Graphics graphics) {

			super.paintComponent(graphics);

			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			AffineTransform transform = g.getTransform();
			// Rotating the graphics instead of the shape lets the unrotated triangle, gradient and
			// indicator math be reused; the saved transform is restored at the end.
			g.rotate(Math.toRadians(hue), centerPoint.getX(),centerPoint.getY());

			if(!isEnabled()) {
				g.setColor(Color.LIGHT_GRAY);
				g.fill(triangle);
			} else {
				g.setPaint(gradient);
				g.fill(triangle);

				g.setPaint(Color.BLACK);
				// Inverse of the gradient mapping: lum 50 and sat 100 give t = 1 and yh equal to
				// the full height, the top corner.
				float l = (lum / 100) * triangleBounds.width;
				float t = 1 - (Math.abs((lum / 100) - 0.5f)*2);
				float ypct = (sat / 100);
				float yh = ypct * t * triangleBounds.height;

				float lumX = triangleBounds.x + l;
				float satY = triangleBounds.y + triangleBounds.height - yh;

				indicator.setFrameFromCenter(lumX, satY,lumX-3,satY-3);
				g.draw(indicator);
			}

			g.setTransform(transform);
		}
	}

	private class MouseHandler extends MouseAdapterEx {

		/**
		 * Remembers whether the press began on the ring ('w') or the triangle ('t'), so a drag
		 * keeps updating that part after the pointer leaves it; '-' means neither.
		 */
		private char drag = '-';

		private void updateWheel(MouseEvent e) {

			double angle = DrawingUtilities.angle(centerPoint,e.getPoint());
			angle += Math.PI / 2;
			setHue((float) Math.toDegrees(angle));
		}

		private void updateTri(MouseEvent e) {

			// transform the mouse coordinates into untransformed
			// (i.e. without the rotation) coordinates
			Point pMouse = e.getPoint();
			// Turning the pointer back by −hue puts it in the triangle's unrotated frame, where
			// triangleBounds and the gradient mapping apply.
			tx.setToRotation(Math.toRadians(-hue), centerPoint.getX(),centerPoint.getY());
			Point2D.Float pt = new Point2D.Float();
			tx.transform(pMouse,pt);

			// find the closest location within
			// the nontransformed triangle
			Point2D inTri = DrawingUtilities.nearestPointInShape(triangle.triangle,pt);

			float x = (float) inTri.getX();
			float y = (float) inTri.getY();
			float w = triangle.triangleBounds.width;
			float h = triangle.triangleBounds.height;

			// from here on, the bounds don't matter since
			// our raw point from the triangle is local (0,0)
			x -= triangle.triangleBounds.x;
			y -= triangle.triangleBounds.y;

			// get coords from (TLHC origin,y down) to (BLHC origin,y up)
			y = h - y;

			// luminance is along the width of the triangle
			float lum = Math.min(1,Math.max(0,x/w));

			// saturation is along the height, but the height
			// depends on the luminance
			float t = 1 - (Math.abs(lum - 0.5f)*2);
			// modH is the triangle's height at this luminance and y becomes the distance below
			// that column's top edge: lum 0.25 gives modH = h/2, and a point h/4 above the bottom
			// gives sat 0.5. At lum 0 or 1 modH is 0 and sat is set to 0 instead of dividing.
			float modH = t * h;
			y = modH - y;
			float sat = modH > 0 ? Math.min(1,Math.max(0,(1-(y/modH)))) : 0;

			setLumAndSat(lum,sat);
		}

		public void mousePressed(MouseEvent e) {

			if(!WheelPanel.this.isEnabled()) {
				return;
			}

			if ((wheel.ring.contains(e.getPoint()))) {

				drag = 'w';
				updateWheel(e);

			} else if(triangle.mouseTriangle.contains(e.getPoint())) {

				drag = 't';
				updateTri(e);
			}
		}

		public void mouseReleased(MouseEvent e) {

			drag = '-';
		}

		public void mouseDragged(MouseEvent e) {

			if(!WheelPanel.this.isEnabled()) {
				return;
			}

			switch (drag) {
				case 't':
					updateTri(e);
					break;
				case 'w':
					updateWheel(e);
					break;
			}
		}
	}
}
