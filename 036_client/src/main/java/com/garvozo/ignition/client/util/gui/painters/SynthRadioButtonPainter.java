/*
 * Paints radio button backgrounds in a fixed base color and alpha by setting client properties
 * just before the Synthetica painter runs and clearing them right after, so they apply to this
 * paint only.
 */
package com.garvozo.ignition.client.util.gui.painters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import de.javasoft.plaf.synthetica.painter.RadioButtonPainter;

import java.awt.Graphics;

import javax.swing.JRadioButton;
import javax.swing.plaf.synth.SynthContext;

public class SynthRadioButtonPainter extends RadioButtonPainter {
	/**
	 * Read once per painter from a fresh radio button, not from the component being painted.
	 */
	private float alpha = IgnitionLookAndFeel.getSyntheticaDefaultAlpha(new JRadioButton());

	public SynthRadioButtonPainter() {
	}

	@Override
	public void paintRadioButtonBackground(SynthContext sc, Graphics g, int x, int y, int w, int h) {
		sc.getComponent().putClientProperty("Synthetica.background", IgnitionLookAndFeel.Colors.Base100);
		sc.getComponent().putClientProperty("Synthetica.background.alpha", alpha);
		super.paintRadioButtonBackground(sc, g, x, y, w, h);
		sc.getComponent().putClientProperty("Synthetica.background", null);
		sc.getComponent().putClientProperty("Synthetica.background.alpha", null);
	}

}
