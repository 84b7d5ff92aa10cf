/*
 * For fully opaque buttons, computes a darkened color, puts it in the background client property
 * for the length of the superclass paint, then restores the earlier value; translucent buttons are
 * painted unchanged.
 */
package com.garvozo.ignition.client.util.gui.painters;

import de.javasoft.plaf.synthetica.SyntheticaState;
import de.javasoft.plaf.synthetica.painter.ToggleButtonPainter;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A toggle button painter that darkens an opaque background when the
 * button is hovered and again when it is selected.
 */
public class SynthToggleButtonPainter extends ToggleButtonPainter {

	public SynthToggleButtonPainter() {
	}

	@Override
	public void paintToggleButtonBackground(JComponent c, SyntheticaState state, String segmentPosition, Graphics g,
	                                        int x, int y, int w, int h) {
		AbstractButton button = (AbstractButton) c;
		// Alpha 255 means fully opaque; any other background skips the darkening.
		if (button.getBackground().getAlpha() == 255) {
			Color oldProp = (Color) button.getClientProperty("Synthetica.background");
			Color newColor = oldProp;
			// Starts from an existing override when one is set, otherwise from the button's own
			// background.
			if (newColor == null) {
				newColor = button.getBackground();
			}

			//darken background when hovered and when selected
			if (state.isSet(SyntheticaState.State.HOVER)) {
				newColor = getDarkerColor(newColor);
			}
			if (button.isSelected()) {
				newColor = getDarkerColor(newColor);
			}

			button.putClientProperty("Synthetica.background", newColor);
			super.paintToggleButtonBackground(c, state, segmentPosition, g, x, y, w, h);
			// Restores the previous value, possibly null, so the darkening does not build up over
			// repeated paints.
			button.putClientProperty("Synthetica.background", oldProp);
		} else {
			super.paintToggleButtonBackground(c, state, segmentPosition, g, x, y, w, h);
		}
	}

	private Color getDarkerColor(Color col) {
		// Each channel drops by 25, clamped at 0, with alpha kept; hovered and selected together
		// drop 50, e.g. (200,100,10) becomes (150,50,0).
		int up = 25;
		return new Color(Math.max(col.getRed() - up, 0), Math.max(col.getGreen() - up, 0),
		                 Math.max(col.getBlue() - up, 0), col.getAlpha());
	}

}
