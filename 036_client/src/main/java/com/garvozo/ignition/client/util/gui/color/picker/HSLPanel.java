/*
 * Edits the shared selection model through four sliders: hue (0–360), saturation and lightness
 * (0–100), and alpha scaled to 0–100. A move on any slider rebuilds the full color from all four
 * and writes it to the model. A model change resets all sliders and regenerates the saturation,
 * lightness and alpha fill paints, so each slider previews the colors it would produce. The
 * lockout flag separates these two directions.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.util.gui.color.HSLColor;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class HSLPanel extends JPanel {

	ColorSelectionModel model;

	ColorSlider h;
	ColorSlider s;
	ColorSlider l;
	ColorSlider a;

	/**
	 * True while sliders are being set from the model, so their value events are not written back
	 * as a color.
	 */
	boolean lockout = false;

	public HSLPanel(ColorSelectionModel colorSelectionModel) {
		super( new MigLayout("fillx, gapy 2px", "[fill]") );
		this.model = colorSelectionModel;

		HSLColor c = new HSLColor( model.getSelectedColor() );
		float[] hsl = c.getHSL();

		// Initial slider positions come from the model's current color; alpha 0.0–1.0 is scaled to
		// 0–100.
		add(h = new ColorSlider("Hue",Math.round(hsl[0]),0,360), "pushx,wrap");
		add(s = new ColorSlider("Saturation",Math.round(hsl[1]),0,100),"pushx,wrap");
		add(l = new ColorSlider("Lightness",Math.round(hsl[2]),0,100),"pushx,wrap");
		add(a = new ColorSlider("Alpha",Math.round(c.getAlpha() * 100),0,100),"pushx");

		initListeners();

		a.setBackgroundPaint( ColorSlider.createCheckeredPaint() );

		// Cache the hue gradient
		BufferedImage img = new BufferedImage(360, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// This loop variable h shadows the field h until the loop ends; h on the following lines
		// is the slider again.
		for(int h = 0; h < 360; h++) {
			g.setColor( HSLColor.toRGB(h, 100, 50) );
			g.drawLine(h, 0, h, 10);
		}
		g.dispose();

		h.setBackgroundPaint( Color.RED );
		h.setFillPaint( new TexturePaint(img, new Rectangle(0,0,360,10) ) );

		updateGradients();
	}

	public void setEnabled(boolean en) {
		super.setEnabled(en);
		h.setEnabled(en);
		s.setEnabled(en);
		l.setEnabled(en);
		a.setEnabled(en);
	}

	private void initListeners() {
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Without this check, the first setValue in the model listener would push a color
				// mixing one new value with three stale ones back to the model.
				if (!lockout) {
					float hue = h.getValue();
					float saturation = s.getValue();
					float lightness = l.getValue();
					float alpha = a.getValue() / 100f;
					model.setSelectedColor( HSLColor.toRGB(hue, saturation, lightness, alpha) );
				}
			}
		};

		h.addPropertyChangeListener("value", listener);
		s.addPropertyChangeListener("value", listener);
		l.addPropertyChangeListener("value", listener);
		a.addPropertyChangeListener("value", listener);

		model.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				lockout = true;
				HSLColor c = new HSLColor( model.getSelectedColor() );
				float[] hsl = c.getHSL();
				h.setValue(Math.round(hsl[0]));
				s.setValue(Math.round(hsl[1]));
				l.setValue(Math.round(hsl[2]));
				a.setValue(Math.round(c.getAlpha() * 100));
				updateGradients();
				lockout = false;
			}
		});
	}

	/**
	 * Saturation runs from gray to full at the current hue and lightness. Alpha runs from
	 * transparent to opaque at the current HSL. Lightness is drawn as two halves: black to the
	 * pure color at 50, then on to white at 100.
	 */
	private void updateGradients() {
		HSLColor c = new HSLColor( model.getSelectedColor() );
		final float[] hsl = c.getHSL();
		s.setFillPaint( HSLColor.toRGB(hsl[0],0,hsl[2]), HSLColor.toRGB(hsl[0],100,hsl[2]) );
		a.setFillPaint( HSLColor.toRGB(hsl,0), HSLColor.toRGB(hsl,1) );

		BufferedImage img = new BufferedImage(100,10,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();

		g.setPaint( new GradientPaint(0,0, HSLColor.toRGB(hsl[0],hsl[1],0), 50,0, HSLColor.toRGB(hsl[0],hsl[1],50)) );
		g.fillRect(0,0,50,10);
		g.setPaint( new GradientPaint(50,0, HSLColor.toRGB(hsl[0],hsl[1],50), 100,0, HSLColor.toRGB(hsl[0],hsl[1],100)) );
		g.fillRect(50,0,100,10);

		g.dispose();

		l.setFillPaint( new TexturePaint(img, new Rectangle(0,0,100,10)) );
	}

}
