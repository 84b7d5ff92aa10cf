package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Template for a {@link javax.swing.JLabel} that indicates that a single component or panel has started some
 * asynchronous work and is waiting on a result.
 * <p>
 * This class is provided with some default icons and background; subclasses and consumers should have no trouble
 * creating their own styles based on the looks of this component. The label always reports itself as not opaque;
 * when {@link #isFillBackground() fillBackground} is set, the overridden {@link #paintComponent(Graphics)
 * paintComponent()} method fills the background before painting the label.
 **/
public class LoadingLabel extends JLabel {

    /**
     * Loaded once in a static field and shared by every label.
     */
    public static ImageIcon LOADING_GIF = new ImageIcon(LoadingLabel.class.getResource("/images/loading.gif"));
    public static Color SEMI_TRANSPARENT = new Color(255, 255, 255, 150);

    protected boolean fillBackground = true;

    public LoadingLabel() {
        super(BundleUtil.i18n("words.loading") + "...");
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);
    }

    /**
     * Always reports non-opaque so that Swing paints what lies behind it, which lets a
     * semi-transparent background show through.
     */
    public boolean isOpaque() {
        return false;
    }

    public void setFillBackground(boolean fill) {
        fillBackground = fill;
    }

    public boolean isFillBackground() {
        return fillBackground;
    }

    protected void paintComponent(Graphics g_) {

        if (fillBackground) {
            g_.setColor(getBackground());
            // Fills manually because the label is never opaque; with a colour like
            // SEMI_TRANSPARENT the content behind stays partly visible.
            g_.fillRect(0, 0, getWidth(), getHeight());
        }

        super.paintComponent(g_);
    }
}
