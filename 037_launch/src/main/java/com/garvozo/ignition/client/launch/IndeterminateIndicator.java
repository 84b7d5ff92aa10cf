package com.garvozo.ignition.client.launch;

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
 * This class is an indeterminate progress indicator component
 */
public class IndeterminateIndicator extends JComponent {

    /**
     * Number of dots; also sets the animation length, at 100 ms per dot, 600 ms per loop.
     */
    private static final int COUNT = 6;

    private static final double TWOPI = 2 * Math.PI;

    // State fields
    int cycle = 0;

    // Animation fields
    Color[] colors;
    private Animator animator;

    public IndeterminateIndicator(Color green) {
        setOpaque(false);

        colors = new Color[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // Alpha drops by 50 per dot and is stored in reverse, so colors[5] is opaque (255) and
            // colors[0] is faintest (5); COUNT above 6 would make alpha negative.
            colors[COUNT - 1 - i] = new Color(
                green.getRed(),
                green.getGreen(),
                green.getBlue(),
                255 - i * 50);
        }

        // Animates the cycle property from 6 down to 0 through setCycle; 6 and 0 give the same
        // colours because of the modulo in paintComponent.
        PropertySetter ps =
            new PropertySetter(this, "cycle", new Integer[]{COUNT, 0});
        animator = new Animator(COUNT * 100, ps);
        animator.setEndBehavior(Animator.EndBehavior.RESET);
        animator.setRepeatBehavior(Animator.RepeatBehavior.LOOP);
        animator.setRepeatCount(Double.POSITIVE_INFINITY);
    }

    public void stopAnimation() {
        if (animator.isRunning()) {
            animator.stop();
        }
    }

    public void startAnimation() {
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    public void setVisible(boolean b) {
        boolean old = isVisible();
        super.setVisible(b);
        // The animation only changes when visibility really changes, so repeated calls do not
        // restart it.
        if (old != b) {
            if (b) {
                startAnimation();
            } else {
                animator.stop();
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;

        // enable anti-aliasing
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        // calculate the size of each dot
        int w = getWidth();
        int h = getHeight();
        // Each dot's diameter is a quarter of the width, e.g. width 40 gives r = 10.
        int r = Math.round(w / 4f);

        // create a circle for rendering
        Shape dot = new Ellipse2D.Float(-r / 2f, -h / 2f, r, r);

        // store the original transform AT
        AffineTransform origTx = g2d.getTransform();

        // center the context
        g2d.translate(w / 2.0, h / 2.0);

        // calculate the rotation for each dot
        double delta = TWOPI / COUNT;

        // paint each dot
        for (int i = 0; i < COUNT; i++) {
            // set color
            g2d.setColor(colors[(i + cycle) % COUNT]);

            // rotate to the next dot position
            g2d.rotate(delta);

            // paint a dot
            g2d.fill(dot);
        }

        // restore the original transform
        g2d.setTransform(origTx);
    }

    /**
     * Called by the animator through reflection; the property name "cycle" must match this setter.
     */
    public void setCycle(int cycle) {
        // KLUDGE: if the parent frame is not displayable
        // and the spinner is running - kill animation
        if (!isDisplayable() && animator.isRunning()) {
            animator.stop();
            return;
        }
        // Repaints synchronously only when the value changes, which avoids a redundant paint each
        // tick.
        if (cycle != this.cycle) {
            this.cycle = cycle;
            // lets speed up painting a bit here...
            paintImmediately(0, 0, getWidth(), getHeight());
        }
    }
}
