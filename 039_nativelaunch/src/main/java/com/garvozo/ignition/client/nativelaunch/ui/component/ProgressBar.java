/*
 * Paints a horizontal progress bar in three colors read from the resource bundle and fades it
 * between full and one-third opacity as it is enabled or disabled. Two 350 ms Animators drive
 * setOpacity through PropertySetter, and each opacity change repaints at once. setProgress only
 * stores the percentage, which shows at the next paint.
 */
package com.garvozo.ignition.client.nativelaunch.ui.component;

import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.JComponent;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

/**
 * A simple progress bar that fades out while disabled.
 *
 */
public class ProgressBar extends JComponent {

	private static final long serialVersionUID = 1L;
	
	private ResourceBundle bundle;
	/**
	 * Percent of the width to fill, e.g. progress 37 on a 200-pixel bar fills round(74.0) = 74
	 * pixels.
	 */
	int progress;
	Color fill;
	Color bg;
	Color border;
	/**
	 * Created on the first paint at that paint's size and reused on later paints.
	 */
	BufferedImage bgImg;
	Animator fadeOut;
	Animator fadeIn;
	float opacity = 1f;


	public ProgressBar(ResourceBundle bundle) {
		this.bundle = bundle;
		setOpaque(false);
		// opacity fade animations
		fadeOut = PropertySetter.createAnimator(350, this, "opacity", Float.valueOf(1f), Float.valueOf(0.33f));
		fadeIn = PropertySetter.createAnimator(350, this, "opacity", Float.valueOf(0.33f), Float.valueOf(1f));
		
		fill = ClientLauncherUtil.bundleColor(bundle, "ProgressBar.Fill");
		bg = ClientLauncherUtil.bundleColor(bundle, "ProgressBar.Background");
		border = ClientLauncherUtil.bundleColor(bundle, "ProgressBar.Border");
	}

	public void setOpacity(float opacity) {
		if (opacity != this.opacity) {
			this.opacity = opacity;
			paintImmediately(0,0, getWidth(), getHeight());
		}
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	@Override
	public void setEnabled(boolean b) {
		boolean wasEnabled = isEnabled();
		super.setEnabled(b);
		// The opposite fade is stopped before one starts so the two never set opacity at the same
		// time.
		if (b != wasEnabled) {
			if (b) {
				if (fadeOut.isRunning()) fadeOut.stop();
				fadeIn.start();
			} else {
				if (fadeIn.isRunning()) fadeIn.stop();
				fadeOut.start();
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {

		int w = getWidth();
		int h = getHeight();
		
		Graphics2D g2d = (Graphics2D)g;
		// At full opacity no composite is set, so drawing uses the default.
		if (opacity < 1f) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity)); 
		}
		if (bgImg == null) {
			bgImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D bgImgGraphics = bgImg.createGraphics();
			bgImgGraphics.setPaint(bg);
			bgImgGraphics.fillRect(0, 0, w, h);
			bgImgGraphics.dispose();
		}
		g2d.drawImage(bgImg, 0, 0, this);
		
		g2d.setPaint(fill);
		g2d.fillRect(0, 0, Math.round(w * (progress / 100.0f)), h);
		
		g2d.setPaint(border);
		// Width and height minus one keep the outline inside the component's bounds.
		g2d.drawRect(0, 0, w - 1, h - 1);
	}
	
}
