/*
 * Bar that fills a share of its width given as a percent, drawn over a background colour and
 * inside a one-pixel border, with all three colours read from the resource bundle. Enabling or
 * disabling the bar fades it between full opacity and 0.33 over 350 ms. The two animators call
 * setOpacity by reflection, and paintComponent applies that opacity as an alpha composite.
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

public class ProgressBar extends JComponent {
	private static final long serialVersionUID = 1L;
	private ResourceBundle bundle;
	int progress;
	Color fill;
	Color bg;
	Color border;
	/**
	 * Background fill created on the first paint at the size the component has then, and reused on
	 * later paints.
	 */
	BufferedImage bgImg;
	Animator fadeOut;
	Animator fadeIn;
	float opacity = 1f;
	
	public ProgressBar(ResourceBundle bundle) {
		this.bundle = bundle;
		setOpaque(false);
		// Each animator stops the other before it starts, so only one fade is running at any time.
		fadeOut = PropertySetter.createAnimator(350, this, "opacity", new Float[] {1f,0.33f});
		fadeIn = PropertySetter.createAnimator(350, this, "opacity", new Float[] {0.33f, 1f});
		fill = ClientLauncherUtil.bundleColor(bundle, "ProgressBar.Fill");
		bg = ClientLauncherUtil.bundleColor(bundle, "ProgressBar.Background");
		border = ClientLauncherUtil.bundleColor(bundle, "ProgressBar.Border");
	}
	
	public void setOpacity(float opacity) {
		// Skipping unchanged values avoids needless immediate repaints while the animators step.
		if( opacity != this.opacity ) {
			this.opacity = opacity;
			paintImmediately(0,0,getWidth(), getHeight());
		}
	}
	
	public int getProgress() {
		return progress;
	}
	
	/**
	 * @param progress 0 to 100
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public void setEnabled(boolean b) {
		boolean wasEnabled = isEnabled();
		super.setEnabled(b);
		// Fades only when the enabled state actually changes.
		if( b != wasEnabled ) {
			if( b ) {
				if( fadeOut.isRunning() ) fadeOut.stop();
				fadeIn.start();
			} else {
				if( fadeIn.isRunning() ) fadeIn.stop();
				fadeOut.start();
			}
		}
	}
	
	protected void paintComponent( Graphics graphics ) {
		int w = getWidth();
		int h = getHeight();
		
		Graphics2D g = (Graphics2D) graphics;
		
		// Full opacity leaves the composite as it is, and lower values blend everything drawn
		// after this point.
		if( opacity < 1 ) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		}
		if( bgImg == null ) {
			bgImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D bgImgGraphics = bgImg.createGraphics();
			bgImgGraphics.setPaint(bg);
			bgImgGraphics.fillRect(0,0,w,h);
			bgImgGraphics.dispose();
		}
		
		g.drawImage(bgImg,0,0,this);
		
		g.setPaint(fill);
		// Fill width is the rounded share of the width; for example, w = 200 and progress 45 give
		// 90 pixels.
		g.fillRect(0,0,Math.round(w*(progress/100f)), h);
		
		g.setPaint(border);
		// Uses w-1 and h-1 because drawRect draws one pixel past the given width and height.
		g.drawRect(0,0,w-1,h-1);
	}
}
