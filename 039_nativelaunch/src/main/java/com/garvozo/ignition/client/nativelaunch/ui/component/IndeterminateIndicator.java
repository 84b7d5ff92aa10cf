/*
 * Draws a ring of six dots in one color with stepped transparency and animates it by shifting
 * which dot is most opaque. An Animator drives a PropertySetter that calls setCycle with values
 * running from 6 down to 0 every 600 ms, looping without end; each change repaints at once, and
 * paintComponent maps cycle onto the color array. setVisible starts the loop on show and stops it
 * on hide, and setCycle stops it once the component is not displayable.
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
 * A standard "waiting" widget.
 *
 */
public class IndeterminateIndicator extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final int COUNT = 6;
	private static final double TWOPI = 2*Math.PI;
	int cycle = 0;
	Color[] colors; 
	private Animator animator;
	
	public IndeterminateIndicator(Color green) {
        setOpaque(false);
        colors = new Color[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // Fills the array backwards: for i from 0 to 5 the alpha is 255, 205, 155, 105, 55, 5,
            // so colors[5] is opaque and colors[0] nearly clear.
            colors[(COUNT-1)-i] = new Color(green.getRed(), green.getGreen(), green.getBlue(), 255-(i*50));
        }
        PropertySetter ps = new PropertySetter(this, "cycle", 
                new Integer[] {Integer.valueOf(COUNT), Integer.valueOf(0)});
        animator = new Animator(600, ps);
        animator.setEndBehavior(Animator.EndBehavior.RESET);
        animator.setRepeatBehavior(Animator.RepeatBehavior.LOOP);
        animator.setRepeatCount(Double.POSITIVE_INFINITY);
    }

    /**
     * we need to intercept the timers to prevent the animation from continuing
     * after it isn't displayed.
     */
    public void stopAnimation() {
        if ( animator.isRunning() ) animator.stop();
    }
    public void startAnimation() {
        if ( !animator.isRunning() )
           animator.start();
    }
    @Override
    public void setVisible(boolean b) {
        boolean old = isVisible();
        super.setVisible(b);
        if ( old != b ) { 
            if ( b )  { 
               startAnimation();
            }
            else  { animator.stop(); }
        }
    }

    /**
     * The only thing that changes per frame is the set of colors in the cycle shift.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        
        // Dot diameter is a quarter of the width, e.g. a width of 40 gives 10.
        int r = Math.round(w / 4f);
        Shape dot = new Ellipse2D.Float(-r/2f, -h/2f, r, r);

        AffineTransform origTx = g2d.getTransform();
        g2d.translate(w/2.0, h/2.0);
        for (int i = 0; i < COUNT; i++) {
            // Cycle 6 and 0 give the same colors through the modulo; with cycle 0 the opaque
            // colors[5] falls on the sixth dot, with cycle 1 on the fifth, so counting down moves
            // the bright dot back one place per step.
            g2d.setColor(colors[(i + cycle) % COUNT]);
            // Rotations add up, 60 degrees per dot, which is why the saved transform is restored
            // afterwards.
            g2d.rotate(TWOPI/COUNT);
            g2d.fill(dot);
        }
        g2d.setTransform(origTx);
    }

    public void setCycle(int cycle) {
        // The animator keeps calling this through the property setter, so this is where the loop
        // ends once the component is no longer displayable.
        if ( !isDisplayable() && animator.isRunning() ) {
            animator.stop();
            return;
        }

        if ( cycle != this.cycle ) {
            this.cycle = cycle;
            // Paints synchronously instead of queueing a repaint.
            paintImmediately(0,0, getWidth(), getHeight());
        }
    }

}
