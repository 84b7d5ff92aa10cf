/*
 * Button drawn from one of three images, chosen in order: the disabled image when the button is
 * disabled, the rollover image while the pointer is over it, and the default image otherwise. Each
 * image has its own text colour, and the text is drawn in a bold 10-point font. An inner mouse
 * listener sets the rollover flag on enter and clears it on exit, but only while the button is
 * enabled, and then repaints. Text position and colours can be changed after construction through
 * the setters.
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

public class RolloverButton extends JButton {
	private static final long serialVersionUID = 1L;
	
	private ResourceBundle bundle;
	private String buttonText = null;
	private BufferedImage background;
	private BufferedImage rolloverBackground;
	private BufferedImage disabledBackground;
	private Color textDefaultColor;
	private Color textRolloverColor;
	private Color textDisabledColor;
	/**
	 * Baseline position of the text in pixels, used by the rollover and default states.
	 */
	private int textX = 32;
	private int textY = 15;
	
	/**
	 * True while the pointer is over the enabled button, and read by paintComponent to choose the
	 * image.
	 */
	private boolean rollover = false;
	
	public RolloverButton(ResourceBundle bundle, BufferedImage defaultImg, BufferedImage rolloverImg, BufferedImage disabledImg, String text) {
		// Builds everything else first, then sets the image used when the button is disabled.
		this(bundle, defaultImg, rolloverImg, text);
		this.disabledBackground = disabledImg;
	}
	
	public RolloverButton(ResourceBundle bundle, BufferedImage defaultImg, BufferedImage rolloverImg, String text) {
		this.buttonText = text;
		this.background = defaultImg;
		this.rolloverBackground = rolloverImg;
		this.bundle = bundle;
		textDefaultColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.DarkFontColor");
		textRolloverColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.RolloverFontColor");
		textDisabledColor = ClientLauncherUtil.bundleColor(bundle, "ProjectFrame.Button.RolloverFontColor");
		addMouseListener(new RolloverListener());
	}
	
	
	/**
	 * Clears the hover state without repainting, so the change appears at the next repaint.
	 */
	public void resetButton(){
		rollover=false;
	}
	
	public void setTextCoords(int x, int y) {
		this.textX = x;
		this.textY = y;
	}
	
	public void setTextDefaultColor(Color c) {
		this.textDefaultColor = c;
	}
	
	public void setTextRolloverColor(Color c) {
		this.textRolloverColor = c;
	}
	
	public void setTextDisabledColor(Color c) {
		this.textDisabledColor = c;
	}
	
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		// The super call runs first, so the image and text below are drawn over whatever the
		// button paints itself.
		super.paintComponent(g);
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		if( !isEnabled() ) {
			g.drawImage(disabledBackground,0,0,this);
			g.setFont(ClientLauncher.FONT_10_BOLD);
			g.setColor(textDisabledColor);
			g.drawString(buttonText, 32, 15);
		} else if (rollover) {
			g.drawImage(rolloverBackground,0,0,this);
			g.setFont(ClientLauncher.FONT_10_BOLD);
			g.setColor(textRolloverColor);
			g.drawString(buttonText, textX, textY);
		} else {
			g.drawImage(background,0,0,this);
			g.setFont(ClientLauncher.FONT_10_BOLD);
			g.setColor(textDefaultColor);
			g.drawString(buttonText, textX, textY);
		}
	}

	
	private class RolloverListener extends MouseAdapter {
		
		public void mouseEntered(MouseEvent event) {
			// Hover changes are ignored while the button is disabled, so the rollover flag keeps
			// its last value until a later enter or exit.
			if(isEnabled()){
				rollover=true;
				repaint();		
			}
		}
		
		public void mouseExited(MouseEvent event) {
			if(isEnabled()){
				rollover=false;
				repaint();
			}
		}
		
	}
}
