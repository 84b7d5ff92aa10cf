/*
 * Wraps the look-and-feel's "TextField.border", forwarding insets, opacity and painting unchanged
 * so that any component can be outlined like a text field.
 */
package com.garvozo.ignition.common.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Creates a border that looks like a text field
 */
public class FieldBorder implements Border {

	/**
	 * Fetched once when the border is created and never refreshed afterwards.
	 */
	Border subBorder = UIManager.getBorder("TextField.border");
	
	public Insets getBorderInsets(Component c) {
		return subBorder.getBorderInsets(c);
	}

	public boolean isBorderOpaque() {
		return subBorder.isBorderOpaque();
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		subBorder.paintBorder(c, g, x, y, width, height);
	}

}
