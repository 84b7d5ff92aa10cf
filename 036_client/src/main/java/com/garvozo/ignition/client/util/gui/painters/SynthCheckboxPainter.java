/*
 * Paints checkbox backgrounds in a fixed base color and alpha by setting client properties just
 * before the Synthetica painter runs and clearing them right after, so they apply to this paint
 * only.
 */
package com.garvozo.ignition.client.util.gui.painters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import de.javasoft.plaf.synthetica.painter.CheckBoxPainter;

import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.plaf.synth.SynthContext;

public class SynthCheckboxPainter extends CheckBoxPainter {
	/**
	 * Read once per painter from a fresh checkbox, not from the component being painted.
	 */
	private float alpha = IgnitionLookAndFeel.getSyntheticaDefaultAlpha(new JCheckBox());

	public SynthCheckboxPainter() {
	}

	@Override
	public void paintCheckBoxBackground(SynthContext sc, Graphics g, int x, int y, int w, int h) {
		sc.getComponent().putClientProperty("Synthetica.background", IgnitionLookAndFeel.Colors.Base100);
		sc.getComponent().putClientProperty("Synthetica.background.alpha", alpha);
		super.paintCheckBoxBackground(sc, g, x, y, w, h);
		sc.getComponent().putClientProperty("Synthetica.background", null);
		sc.getComponent().putClientProperty("Synthetica.background.alpha", null);
	}
}
