/*
 * A labelled integer slider paired with a spinner, kept in sync over one value in [min, max] that
 * is published as the "value" property. Dragging the custom slider or editing the spinner both go
 * through setValue, which updates the other control and fires the change. The slider can paint an
 * optional background and a fill paint stretched across the range, plus a triangle marker at the
 * current value.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.border.FieldBorder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ColorSlider extends JPanel {
	private JLabel label;
	private SliderComponent slider;
	private JSpinner spinner;
	private int value;
	private int min;
	private int max;

	/**
	 * The label shows only the first character of the localized text, so an empty bundle string
	 * would make substring throw.
	 */
	public ColorSlider(String key, int value, int min, int max) {
		super( new MigLayout("ins 0,fillx") );
		String text = BundleUtil.i18n( "ColorPicker."+key );
		this.value = value;
		this.min = min;
		this.max = max;

		label = new JLabel(text.substring(0,1));
		label.setToolTipText(text);
		slider = new SliderComponent(value, min, max);
		slider.setBorder(new FieldBorder());
		slider.setToolTipText(text);
		spinner = new JSpinner( new SpinnerNumberModel(value, min, max, 1) );
		SelectAllOnFocusListener.install(spinner);

		add( label );
		add( slider, "grow,push,h 22px!" );
		add( spinner, "h 23px!" );

		// Sync loop: slider change calls setValue, which sets the spinner, whose listener calls
		// setValue again. That nested call finds this.value already updated, so the slider does
		// nothing and firePropertyChange with equal old and new values sends nothing. The outer
		// call then fires exactly one event.
		slider.addPropertyChangeListener( "value", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setValue(slider.getValue());
			}
		});

		spinner.getModel().addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setValue( TypeUtilities.toInteger(spinner.getValue()) );
			}
		});
	}

	public void setEnabled(boolean en) {
		super.setEnabled(en);
		label.setEnabled(en);
		slider.setEnabled(en);
		spinner.setEnabled(en);
	}

	/** Set a paint to show in the background of the slider. If null,
	  * nothing will be drawn.
	  * @param backgroundPaint the paint object to use, or <code>null</code>
	  */
	public void setBackgroundPaint(Paint backgroundPaint) {
		slider.setBackgroundPaint(backgroundPaint);
	}

	/** Set a gradient to show in the fill portion of the slider. If null,
	  * nothing will be drawn.
	  * @param fillPaint the paint object to use, or <code>null</code>
	  */
	public void setFillPaint(Paint fillPaint) {
		slider.setFillPaint(fillPaint);
	}

	/** Convenience method to set a horizontal gradient. */
	public void setFillPaint(Color c1, Color c2) {
		// The gradient spans x from 0 to max-min in user space. The scale transform in
		// paintComponent maps that span onto the slider's inner width.
		setFillPaint( new GradientPaint(0, 0, c1, max-min, 0, c2, false) );
	}

	public void setValue(int value) {
		// this.value is assigned before the controls are updated, so re-entrant calls from their
		// listeners see the new value.
		int oldValue = this.value;
		this.value = value;
		slider.setValue(value);
		spinner.setValue(value);
		firePropertyChange("value",oldValue,value);
	}
	public int getValue() { return value; }

	// ============================================================
	private static class SliderComponent extends JComponent {

		private int min;
		private int max;
		private int value;

		private Paint backgroundPaint = null;
		private Paint fillPaint = Color.RED;

		/**
		 * Reused by calculateInnerArea on every paint and mouse event, so no new Rectangle is
		 * allocated each time.
		 */
		private Rectangle rect;
		private AffineTransform tx = new AffineTransform();

		private Shape indicatorShape;
		private int indicatorHeight = -1;

		SliderComponent(int value, int min, int max)  {
			this.value = value;
			this.min = min;
			this.max = max;

			MouseAdapterEx mouseListener = new MouseAdapterEx() {
				public void mousePressed(MouseEvent e) {
					mouseUpdate(e);
				}

				public void mouseDragged(MouseEvent e) {
					mouseUpdate(e);
				}
			};

			addMouseListener(mouseListener);
			addMouseMotionListener(mouseListener);
		}

		private void mouseUpdate(MouseEvent e) {
			if (isEnabled()) {
				rect = SwingUtilities.calculateInnerArea(this, rect);
				int mx = e.getX() - rect.x;
				mx = Math.max(0, mx);
				mx = Math.min(rect.width, mx);
				// Example: inner width 200, range 0–100, pointer 50px in gives 0 + round(50/200 ×
				// 100) = 25. mx is clamped to [0, width] first, and the result is clamped again to
				// [min, max].
				int newValue = min + Math.round((float)mx / rect.width * (max-min));
				newValue = Math.max(min, Math.min(max, newValue));
				setValue(newValue);
			}
		}

		/** Set a paint to show in the background of the slider. If null,
		  * nothing will be drawn.
		  * @param backgroundPaint the paint object to use, or <code>null</code>
		  */
		public void setBackgroundPaint(Paint backgroundPaint) {
			this.backgroundPaint = backgroundPaint;
			repaint();
		}

		/** Set a gradient to show in the fill portion of the slider. If null,
		  * nothing will be drawn.
		  * @param fillPaint the paint object to use, or <code>null</code>
		  */
		public void setFillPaint(Paint fillPaint) {
			this.fillPaint = fillPaint;
			repaint();
		}

		/**
		 * Fires and repaints only on a real change. This is what ends the slider/spinner sync loop
		 * in the outer class.
		 */
		public void setValue(int value) {
			int oldValue = this.value;
			this.value = value;
			if (oldValue != value) {
				firePropertyChange("value",oldValue,value);
				repaint();
			}
		}
		public int getValue() { return value; }

		/**
		 * Two triangles centred on x = 0: one points down from the top edge, and one points up
		 * from height. The shape is cached and rebuilt only when the height changes.
		 */
		private Shape createIndicator(int height) {
			if (indicatorShape == null || indicatorHeight != height) {
				GeneralPath path = new GeneralPath();
				path.moveTo(-5, -1);
				path.lineTo(5, -1);
				path.lineTo(0, 4);
				path.closePath();
				path.moveTo(-5, height);
				path.lineTo(5, height);
				path.lineTo(0, height - 5);
				path.closePath();

				indicatorShape = path;
				indicatorHeight = height;
			}
			return indicatorShape;
		}

		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D)graphics;
			rect = SwingUtilities.calculateInnerArea(this, rect);

			// When disabled, only a flat gray fill is drawn, with no paints and no marker.
			if (!isEnabled()) {
				g.setPaint(java.awt.Color.LIGHT_GRAY);
				g.fill(rect);
				return;
			}

			if (backgroundPaint != null) {
				g.setPaint(backgroundPaint);
				g.fill(rect);
			}

			if (fillPaint != null) {
				// Translates to the inner left edge, then scales x by width/(max-min). For hue
				// 0–360 in a 180px area the scale is 0.5, so one paint unit covers half a pixel.
				tx.setToTranslation(rect.x, 0);
				tx.scale((float)rect.width / (max-min), 1);
				AffineTransform savedTransform = g.getTransform();
				g.transform(tx);
				g.setPaint(fillPaint);
				// The width is max-min+1 so that the column for max itself is covered after
				// scaling.
				g.fillRect(0, rect.y, max-min+1, rect.height);
				g.setTransform(savedTransform);
			}

			Shape indicator = createIndicator( rect.height );
			// Example: value 180 in 0–360 with width 200 puts the marker at rect.x + round(0.5 ×
			// 200) = rect.x + 100.
			float pct = (float)(value-min) / (max-min);
			int pos = rect.x + Math.round(pct * rect.width);
			g.translate(pos, rect.y);
			
			g.setColor(java.awt.Color.BLACK);
			g.fill( indicator );
			g.setColor(java.awt.Color.WHITE);
			g.draw( indicator );

			// Undoes the translate so the Graphics object is returned with its original origin.
			g.translate(-pos, -rect.y);
		}
	}

	public static Paint createCheckeredPaint() {
		return createCheckeredPaint(10, TypeUtilities.getColorFromString("#CCCCCC"), TypeUtilities.getColorFromString("#444444") );
	}

	/**
	 * Draws a 2size×2size tile with c1 on the diagonal squares and c2 on the others; TexturePaint
	 * repeats it to form a checkerboard.
	 */
	public static Paint createCheckeredPaint(int size, Color c1, Color c2) {
		BufferedImage img = new BufferedImage(size*2, size*2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c1);
		g.fillRect(0,    0, size, size);
		g.fillRect(size, size, size, size);
		g.setColor(c2);
		g.fillRect(0, size, size, size);
		g.fillRect(size, 0, size, size);
		g.dispose();
		return new TexturePaint(img, new Rectangle(0,0, size*2, size*2) );
	}
}
