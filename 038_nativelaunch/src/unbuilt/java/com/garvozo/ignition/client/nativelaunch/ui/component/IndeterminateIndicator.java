/*
 * Draws a ring of six dots around the centre of the component, each with a different alpha of one
 * base colour. An animator steps the cycle property from 6 down to 0 every 600 ms and repeats
 * forever, which shifts which dot gets which alpha so the fade appears to travel around the ring.
 * Showing the component starts the animation and hiding it stops it, and setCycle repaints on each
 * change.
 */
package com.garvozo.ignition.client.nativelaunch.ui.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

/**
 * This class represents a simple panel that will draw a series of "dots"
 * whose relative to each other's transparency vary based on the "cycle"
 * property, which is animated.
 */
public class IndeterminateIndicator extends JComponent {
	private static final long serialVersionUID = 1L;
	int COUNT = 6;
	double TWOPI = Math.PI*2;
	int cycle = 0;
	/**
	 * Alphas from opaque to nearly clear, indexed by (dot + cycle) mod COUNT when painting.
	 */
	Color[] colors;
	
	private Animator animator;
	
	
	public IndeterminateIndicator(Color base) {
		super();
		setOpaque(false);
		colors = new Color[COUNT];
		for( int i = 0; i < COUNT ; i++ ) {
			// With COUNT 6, i from 0 to 5 gives alphas 255, 205, 155, 105, 55 and 5, stored from
			// index 5 down to index 0, so colors[5] is opaque and colors[0] is almost invisible.
			colors[COUNT-1-i] = new Color(base.getRed(), base.getGreen(), base.getBlue(), 255-i*50);
		}
		
		// PropertySetter drives the animation by calling setCycle by reflection, moving from 6 to
		// 0 over each run.
		PropertySetter  ps = new PropertySetter(this, "cycle",
				new Integer[] {Integer.valueOf(COUNT), Integer.valueOf(0)});
		
		animator = new Animator(600, ps);
		animator.setEndBehavior(Animator.EndBehavior.RESET);
		animator.setRepeatBehavior(Animator.RepeatBehavior.LOOP);
		animator.setRepeatCount(Double.POSITIVE_INFINITY);
	}
	
	public void stopAnimation() {
		if( animator.isRunning()) {
			animator.stop();
		}
	}
	
	public void startAnimation() {
		if(!animator.isRunning()){
			animator.start();
		}
	}
		
	public void setVisible(boolean b) {
		boolean old = isVisible();
		super.setVisible(b);
		// Only a real change of visibility starts or stops the animator.
		if( old != b  ) {
			if( b ) {
				startAnimation();
			} else {
				animator.stop();
			}
		}
	}
	

	protected void paintComponent( Graphics g ) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		
		final int w = getWidth();
		final int h = getHeight();
		
		// Dot diameter is a quarter of the width; for example, a width of 24 gives r = 6.
		int r = Math.round(w/4f);
		// After the translate to the centre, this dot spans x from -r/2 to r/2 and starts at the
		// top edge, so each rotation places a copy around the rim.
		final Shape dot = new Ellipse2D.Float(-r/2f, -h/2f, r, r);
	        
            AffineTransform origTx = g2d.getTransform();
            g2d.translate(w/2d, h/2d);
            
            for( int i = 0; i < COUNT; i ++ ) {
            	// For example, with cycle 2 the first dot uses colors[2] and the fourth uses
            	// colors[5]; because cycle 6 gives the same mapping as cycle 0, the loop has no
            	// visible jump.
            	g2d.setColor(colors[(i+cycle)%COUNT]);
            	// Rotations add up, so the i-th dot is drawn at (i+1) times 60 degrees.
            	g2d.rotate(TWOPI/COUNT);
            	g2d.fill(dot);
            }
            
            // Restores the transform so that later painting with this Graphics is not translated
            // or rotated.
            g2d.setTransform(origTx);
	}
	
	
	public void setCycle(int cycle) {
		// Stops the animator once the component is no longer displayable, so a removed indicator
		// does not keep animating.
		if( !isDisplayable() ) {
			if( animator.isRunning() ) {
				animator.stop();
				return;
			}
		}
		
		if( cycle != this.cycle ) {
			this.cycle = cycle;
			// paintImmediately redraws at once rather than queuing a repaint, so every animation
			// step is shown.
			paintImmediately(0,0,getWidth(),getHeight());
		}
	}
}
