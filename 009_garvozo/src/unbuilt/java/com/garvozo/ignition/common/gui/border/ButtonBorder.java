package com.garvozo.ignition.common.gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Creates a border that looks like a button
 */
public class ButtonBorder implements Border {

	/**
	 * Looked up once per instance, so a later look-and-feel change does not reach an existing
	 * ButtonBorder.
	 */
	Border subBorder = UIManager.getBorder("Button.border");
	JButton fakeButton = new JButton("");
	
	public ButtonBorder() {
		fakeButton.setMargin(new Insets(0, 0, 0, 0));
	}
	
	public Insets getBorderInsets(Component c) {
		return subBorder.getBorderInsets(c);
	}

	public boolean isBorderOpaque() {
		return subBorder.isBorderOpaque();
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if(c instanceof AbstractButton)
			subBorder.paintBorder(c, g, x, y, width, height);
		else {
			fakeButton.setSize(c.getSize());
			subBorder.paintBorder(fakeButton, g, x, y, width, height);
		}
	}

}
