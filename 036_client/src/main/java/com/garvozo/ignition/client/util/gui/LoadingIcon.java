package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * This implementation requires a single thread - the swing event dispatch thread, or EDT - because it uses
 * {@link Timer} internally.
 * <p/>
 * For a version that works without requiring the EDT, see {@link Unsafe}
 **/
public class LoadingIcon implements Icon, ActionListener {

    /**
     * Drawn as two opposite quarter arcs that rotate as pct moves from 0 to 1.
     */
    Color color = Color.GRAY;

    Component parent;
    Timer timer;

    float pct;
    float step;

    public LoadingIcon() {
        // 50 ms between frames; with step .06 a full turn takes about 17 ticks, roughly 0.85 s.
        this(50);
    }

    public LoadingIcon(int delay) {
        initTimer(delay);
        step = .06f;
    }

    protected void initTimer(int delay) {
        timer = new Timer(delay, this);
    }

    public int getIconHeight() {
        return 16;
    }

    public int getIconWidth() {
        return 16;
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    public void paintIcon(Component c, Graphics g2d, int x, int y) {
        if (parent == null) {
            // The first component that paints the icon becomes the one repainted on each tick;
            // until something paints it, ticks do nothing.
            parent = c;
        }

        Graphics2D g = (Graphics2D) g2d;
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        Color oldColor = g.getColor();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // offset circle "pieces" by 180 degrees
        int animationDegrees = Math.round(360 * (1 - pct));

        g.setColor(color);
        g.fillArc(x, y, getIconWidth(), getIconHeight(), animationDegrees, 90);
        // Second arc sits 180 degrees opposite the first. Java's % can give a negative result,
        // e.g. 90 - 180 = -90, which fillArc accepts as a clockwise angle, so it still draws
        // correctly.
        g.fillArc(x, y, getIconWidth(), getIconHeight(), (animationDegrees - 180) % 360, 90);

        g.setColor(oldColor);
        // Restores colour and antialiasing so the caller's Graphics is left as it was found.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

    public void actionPerformed(ActionEvent e) {
        if (parent != null) {
            pct += step;
            if (pct > 1.0f) {
                // Wraps pct back into the 0 to 1 range, e.g. 0.98 + 0.06 = 1.04 becomes 0.04.
                pct -= 1.0f;
            }

            repaintParent();
        }
    }

    protected void repaintParent() {
        parent.repaint();
    }


    /**
     * A LoadingIcon implementation that is safe to use outside the EDT. It can be {@link #start() started},
     * {@link #stop() stopped} and {@link #paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     * painted} arbitrarily, on any thread - but "safe" does not mean "healthy". Given that the EDT is the only thread
     * that should be manipulating the UI anyway, this might not even be terribly useful.
     * <p/>
     * When using the {@code Component} passed to {@code paintIcon()}, be sure to wrap access to that component
     * in the proper manner: Any synchronous call to a {@link Component} should be wrapped in
     * {@code synchronize (parent) { }}, and any asynchronous call should be queued up on the EDT via
     * {@link EventQueue#invokeLater(Runnable)}.
     */
    public static class Unsafe extends LoadingIcon {

        /**
         * One daemon timer thread is shared by all instances and never blocks JVM exit.
         */
        static java.util.Timer utilTimer;

        long delay;
        TimerTask task;

        protected void initTimer(int delay) {
            synchronized (Unsafe.class) {
                if (utilTimer == null) {
                    utilTimer = new java.util.Timer("LoadingIconTimer", true);
                }
            }

            this.delay = delay;
        }

        @Override
        public synchronized void start() {
            // Ignores repeated starts while a task is already scheduled.
            if (task == null) {
                this.task = new TimerTask() {
                    @Override
                    public void run() {
                        actionPerformed(null);
                    }
                };

                utilTimer.schedule(task, delay, delay);
            }
        }

        @Override
        public synchronized void stop() {
            if (task != null) {
                task.cancel();
                // Clearing the task lets a later start() schedule a new one.
                task = null;

                // Repaints the container on the EDT so that the last frame drawn off the EDT is
                // cleared.
                if (parent != null && parent.getParent() != null) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            parent.getParent().repaint();
                        }
                    });
                }
            }
        }

        /**
         * Called from the timer thread, so it paints synchronously rather than queuing a repaint.
         */
        protected void repaintParent() {
            ((JComponent) parent).paintImmediately(0, 0, parent.getWidth(), parent.getHeight());
        }
    }
}
