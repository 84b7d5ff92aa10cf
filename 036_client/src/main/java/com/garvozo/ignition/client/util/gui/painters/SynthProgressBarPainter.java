/*
 * Paints the progress bar fill in the component's foreground color by briefly putting that color
 * into the background client property the Synthetica painter reads.
 */
package com.garvozo.ignition.client.util.gui.painters;

import de.javasoft.plaf.synthetica.painter.ProgressBarPainter;

import java.awt.Graphics;

import javax.swing.plaf.synth.SynthContext;

public class SynthProgressBarPainter extends ProgressBarPainter {

	public SynthProgressBarPainter() {
	}

	@Override
	public void paintProgressBarForeground(SynthContext sc, Graphics g, int x, int y, int w, int h, int orient) {
		//use the fg color for painting the synthetica part
		sc.getComponent().putClientProperty("Synthetica.background", sc.getComponent().getForeground());
		super.paintProgressBarForeground(sc, g, x, y, w, h, orient);
		// Cleared afterward so the override does not affect other painting of this component.
		sc.getComponent().putClientProperty("Synthetica.background", null);
	}
}
