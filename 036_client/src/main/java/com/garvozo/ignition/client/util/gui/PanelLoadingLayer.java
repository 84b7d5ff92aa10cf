/*
 * Swing JLayer decoration that lays a grey veil and a rotating twelve-spoke indicator over a panel
 * while work runs. start launches a Swing Timer whose ticks advance the angle and the fade counter
 * and fire a "step" property change. LayerUI routes that change to applyPropertyChange, which
 * repaints the layer, and paint then draws the veil and spokes scaled by fadeCount / fadeLimit.
 * stop only sets fadingOut, and the timer ends the animation once the fade reaches zero. main is a
 * small demo that stops the layer four seconds after the first click.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.LayerUI;

/**
 * Layer that greys out a panel and draws a spinning busy indicator over it.
 */
public class PanelLoadingLayer extends LayerUI<JPanel> implements ActionListener {
    /**
     * True from start until the fade-out finishes; paint adds nothing while it is false.
     */
    protected boolean running;
    protected boolean fadingOut;
    protected Timer timer;
    protected int angle;
    /**
     * Fade level from 0 to fadeLimit; divided by fadeLimit, it is the opacity of the veil and
     * spokes.
     */
    protected int fadeCount;
    protected int fadeLimit = 15;

    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
        if (!running) {
            return;
        }

        // Draws on a copy so that rotation, composite and stroke changes do not leak into later
        // painting.
        Graphics2D g2 = (Graphics2D) g.create();

        try {
            paintFade(g2, c.getWidth(), c.getHeight());
            paintIndicator(g2, c);
        } finally {
            g2.dispose();
        }
    }

    protected void paintFade(Graphics2D g, int w, int h) {
        float fade = (float) fadeCount / fadeLimit;
        Composite composite = g.getComposite();
        g.setColor(Color.gray);
        // At full fade the grey fill is opaque and hides the panel beneath.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f * fade));
        g.fillRect(0, 0, w, h);
        g.setComposite(composite);
    }

    protected void paintIndicator(Graphics2D g, JComponent c) {
        float fade = (float) fadeCount / fadeLimit;
        int w = c.getWidth();
        int h = c.getHeight();
        // Spoke unit, at most 30 px and a fifth of the shorter side. A 300 by 200 panel gives
        // min(40, 30) = 30, spokes running from 30 to 60 px from the centre, and a stroke width of
        // 30 / 4 = 7.
        int s = Math.min(Math.min(w, h) / 5, 30);
        int cx = w / 2;
        int cy = h / 2;

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(s / 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setPaint(Color.white);
        g.rotate((Math.PI * angle) / 180, cx, cy);

        // Each pass draws one spoke, turns 30 degrees back and lowers the alpha, so the twelve
        // spokes fade into a trail behind the leading one.
        for (int i = 0; i < 12; i++) {
            float scale = (11f - i) / 11f;
            g.drawLine(cx + s, cy, cx + 2 * s, cy);
            g.rotate(-Math.PI / 6, cx, cy);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, scale * fade));
        }
    }

    public void start() {
        // A call while already running, including during a fade-out, is ignored.
        if (running) {
            return;
        }

        // Start a Swing timer that drives the animation.
        running = true;
        fadingOut = false;
        // Starts at the limit, so the veil appears fully at once rather than fading in.
        fadeCount = 15;
        // 1000 / 24 is 41 ms, about 24 ticks a second.
        timer = new Timer(1000 / 24, this);
        timer.start();
    }

    public void stop() {
        fadingOut = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (running) {
            // LayerUI delivers this event to applyPropertyChange for each layer using this UI,
            // which repaints. The old and new values 0 and 1 differ, so the event is not dropped
            // as unchanged.
            firePropertyChange("step", 0, 1);

            // At 3 degrees a tick, one full turn takes 120 ticks, about 4.9 seconds.
            angle += 3;
            if (angle >= 360) {
                angle = 0;
            }

            if (fadingOut) {
                // After stop, fadeCount falls by one per tick. From 15 that takes 15 ticks, about
                // 0.6 seconds, before the timer stops.
                if (--fadeCount <= 0) {
                    running = false;
                    timer.stop();
                }
            } else if (fadeCount < fadeLimit) {
                fadeCount++;
            }
        }
    }

    @Override
    public void applyPropertyChange(PropertyChangeEvent e, JLayer<? extends JPanel> l) {
        if ("step".equals(e.getPropertyName())) {
            l.repaint();
        }
    }

    /**
     * Demo: the button starts the layer, and a one-shot four-second timer then calls stop.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame f = new JFrame("LayerTest");
            PanelLoadingLayer layerUI = new PanelLoadingLayer();
            JPanel panel = new JPanel();
            JLayer<JPanel> jlayer = new JLayer<>(panel, layerUI);
            Timer stopper = new Timer(4000, ae -> layerUI.stop());
            stopper.setRepeats(false);
            JButton button = new JButton("animate");
            button.addActionListener(ae -> {
                layerUI.start();
                if (!stopper.isRunning()) {
                    stopper.start();
                }
            });
            panel.add(button);
            f.add(jlayer);
            f.setSize(300, 200);
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.setLocationRelativeTo(null);
            f.setVisible(true);
        });
    }
}
