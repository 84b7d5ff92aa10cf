/*
 * A JButton whose face is painted entirely in paintComponent: a background image and a bold text
 * label, both chosen from three states. Disabled takes precedence over rollover, and rollover over
 * the default state. The inner RolloverListener sets and clears the rollover flag on mouse enter
 * and exit, but only while the button is enabled.
 */
package com.garvozo.ignition.client.nativelaunch.ui.component;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.JButton;

/**
 * A smartly-rendered jbutton with some behavior that
 * swaps out colors and images automatically on rollover.
 *
 */
public class RolloverButton extends JButton {

	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unused")
	private ResourceBundle bundle;
	private String buttonText = null;
	private BufferedImage background;
	private BufferedImage rolloverBackground;
	private BufferedImage disabledBackground;
	private Color textDefaultColor;
	private Color textRolloverColor;
	private Color textDisabledColor;
	/**
	 * Baseline position for drawString in component pixels; defaults to 32, 15 and changed through
	 * setTextCoords.
	 */
	private int textX = 32;
	private int textY = 15;
	/**
	 * Changed only by the listener while enabled and by resetButton, so if the button is disabled
	 * while hovered the flag stays set until one of those clears it.
	 */
	private boolean rollover = false;
	
	/**
	 * Use this constructor when the button can be disabled; the four-argument one leaves
	 * disabledBackground unset.
	 */
	public RolloverButton(ResourceBundle bundle, 
			BufferedImage background, BufferedImage rolloverBackground, BufferedImage disabledBackground, 
			String buttonText) {
		// Delegates the shared setup, then adds the disabled image.
		this(bundle, background, rolloverBackground, buttonText);
		this.disabledBackground = disabledBackground;
	}

	public RolloverButton(ResourceBundle bundle, BufferedImage background,
			BufferedImage rolloverBackground, String buttonText) {
		this.buttonText = buttonText;
		this.background = background;
		this.rolloverBackground = rolloverBackground;
		this.bundle = bundle;
		textDefaultColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.DarkFontColor");
		textRolloverColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.RolloverFontColor");
		textDisabledColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.RolloverFontColor");
		addMouseListener(new RolloverListener());
	}

	/**
	 * Clears the hover state without repainting; the change shows on the next paint.
	 */
	public void resetButton() {
		rollover = false;
	}
	
	public void setTextCoords(int x, int y) {
		this.textX = x;
		this.textY = y;
	}
	
	public void setTextDefaultColor(Color color) {
		textDefaultColor = color;
	}
	
	public void setTextRolloverColor(Color color) {
		textRolloverColor = color;
	}

	public void setTextDisabledColor(Color color) {
		textDisabledColor = color;
	}

	@Override
	protected void paintComponent(Graphics g) {
	    Graphics2D g2d = (Graphics2D)g;
		// The superclass paint runs first, and the chosen image and text are drawn over it.
		super.paintComponent(g2d);
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (!isEnabled()) {
			g2d.drawImage(disabledBackground, 0, 0, this);
			g2d.setFont(ClientLauncher.FONT_10_BOLD);
			g2d.setColor(textDisabledColor);
			g2d.drawString(buttonText, textX, textY);
		} else if (rollover) {
			// if we are in rollover, use the rolloverBackground and the rolloverColors
			g2d.drawImage(rolloverBackground, 0, 0, this);
			g2d.setFont(ClientLauncher.FONT_10_BOLD);
			g2d.setColor(textRolloverColor);
			g2d.drawString(buttonText, textX, textY);
		} else {
			// default
			g2d.drawImage(background, 0, 0, this);
			g2d.setFont(ClientLauncher.FONT_10_BOLD);
			g2d.setColor(textDefaultColor);
			g2d.drawString(buttonText, textX, textY);
		}
	}
	
	private class RolloverListener extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent event) {
			// Events while disabled change nothing, so the rollover state at the moment of
			// disabling is kept.
			if (isEnabled()) {
				rollover = true;
				repaint();
			}
		}
		@Override
		public void mouseExited(MouseEvent event) {
			if (isEnabled()) {
				rollover = false;
				repaint();
			}
		}
	}
	
}
