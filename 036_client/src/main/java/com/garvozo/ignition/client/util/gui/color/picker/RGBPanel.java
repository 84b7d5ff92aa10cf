/*
 * Shows four 0–255 sliders for red, green, blue and alpha, kept in step with a shared
 * ColorSelectionModel both ways. A slider move sets a color built from all four sliders; a model
 * change copies the color back into the sliders and redraws their gradients, with lockout raised
 * so that copying isn't sent back.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 *  Panel with a single slider for each component R, G, B, A.
 */
public class RGBPanel extends JPanel {

	ColorSelectionModel model;
	ColorSlider r, g, b, a;
	boolean lockout = false;

	public RGBPanel(ColorSelectionModel colorSelectionModel) {

		super(new MigLayout("fillx, gapy 2px", "[fill]"));
		this.model = colorSelectionModel;

		Color c = model.getSelectedColor();
		add(r = new ColorSlider("Red", c.getRed(), 0, 255), "pushx,wrap");
		add(g = new ColorSlider("Green", c.getGreen(), 0, 255), "pushx,wrap");
		add(b = new ColorSlider("Blue", c.getBlue(), 0, 255), "pushx,wrap");
		add(a = new ColorSlider("Alpha", c.getAlpha(), 0, 255), "pushx");

		initListeners();
		a.setBackgroundPaint(ColorSlider.createCheckeredPaint());
		updateGradients();
	}
	
	/**
	 * Enables or disables all of the sliders along with the panel.
	 */
	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		r.setEnabled(en);
		g.setEnabled(en);
		b.setEnabled(en);
		a.setEnabled(en);
	}
	
	private void initListeners() {

		// notify the model when any slider changes
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {

				// Without this check, setting the red slider from the model would fire here while
				// green, blue and alpha still held old values, pushing a mixed color into the
				// model.
				if (!lockout) {

					model.setSelectedColor(new Color(r.getValue(), g.getValue(), b.getValue(), a.getValue()));
				}
			}
		};

		r.addPropertyChangeListener("value", listener);
		g.addPropertyChangeListener("value", listener);
		b.addPropertyChangeListener("value", listener);
		a.addPropertyChangeListener("value", listener);

		// update the sliders and gradients when the model changes
		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				lockout = true;

				Color c = model.getSelectedColor();
				r.setValue(c.getRed());
				g.setValue(c.getGreen());
				b.setValue(c.getBlue());
				a.setValue(c.getAlpha());

				updateGradients();

				lockout = false;
			}
		});
	}

	/**
	 * Each track shows the color with only that component varied: for a selected (10, 20, 30), red
	 * runs from (0, 20, 30) to (255, 20, 30). Alpha runs from transparent to opaque over the
	 * checkered background.
	 */
	private void updateGradients() {

		Color c = model.getSelectedColor();
		int red = c.getRed();
		int grn = c.getGreen();
		int blu = c.getBlue();

		r.setFillPaint(new Color(0, grn, blu), new Color(255, grn, blu));
		g.setFillPaint(new Color(red, 0, blu), new Color(red, 255, blu));
		b.setFillPaint(new Color(red, grn, 0), new Color(red, grn, 255));
		a.setFillPaint(new Color(red, grn, blu, 0), new Color(red, grn, blu, 255));
	}
}
