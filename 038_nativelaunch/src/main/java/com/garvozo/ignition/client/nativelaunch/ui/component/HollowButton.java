/*
 * Button that shows only its text, with no border, no filled background and no keyboard focus.
 */
package com.garvozo.ignition.client.nativelaunch.ui.component;

import javax.swing.JButton;

public class HollowButton extends JButton {
	private static final long serialVersionUID = 1L;

	public HollowButton(String text) {
		super(text);
		this.setBorderPainted(false);
		this.setContentAreaFilled(false);
		this.setFocusable(false);
	}
}
