/*
 * Hosts one splash panel and an optional error component, and lays them out with its own
 * CenteringLayout. The splash is centered or pinned to the top-left according to its preferred
 * position. The error is centered when it is set, and later layouts only push it back inside the
 * panel's edges. The background and preferred size follow the current splash, falling back to
 * light gray and zero size when there is none.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.splash.SplashPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class LaunchSplashHolderPanel extends JPanel {
    SplashPanel splash;
    JComponent error;

    public LaunchSplashHolderPanel() {
        super(null);
        setLayout(new CenteringLayout());
    }

    public Color getBackground() {
        // Overriding the getter makes the color follow whichever splash is current, without
        // calling setBackground each time the splash changes.
        return (splash == null) ? Color.LIGHT_GRAY : splash.getSurroundingBackground();
    }

    public boolean isOptimizedDrawingEnabled() {
        // Returning false tells Swing that children may overlap, as the error does over the
        // splash, so Swing paints them in the correct order.
        return false;
    }

    public SplashPanel getSplash() {
        return splash;
    }

    public void setSplash(SplashPanel splash) {
        if (this.splash != null) {
            // The outgoing splash is marked as not displayed before it is removed.
            this.splash.setDisplayed(false);
            remove(this.splash);
        }

        if (splash != null) {
            this.splash = splash;
            add(splash);
        }

        revalidate();
    }

    public JComponent getError() {
        return error;
    }

    public void setError(JComponent error) {
        if (this.error != null) {
            remove(this.error);
        }

        if (error != null) {
            this.error = error;
            // Always add new error content on top of old content.
            add(error, 0);
            // Bounds are set only here, from the panel's current size; later layouts shift the
            // error to keep it inside the panel but never re-center it.
            error.setBounds(getCenteredBounds(error.getPreferredSize()));
        }

        revalidate();
        repaint();
    }

    private Rectangle getCenteredBounds(Dimension dim) {
        Rectangle rect = new Rectangle(getSize());
        // Example: a panel of 800 by 600 and a dim of 300 by 200 give x 250 and y 200. A dim wider
        // than the panel gives a negative x, which is clamped to 0.
        int x = rect.x + (rect.width - dim.width) / 2;
        int y = rect.y + (rect.height - dim.height) / 2;

        return new Rectangle(Math.max(x, 0), Math.max(y, 0), dim.width, dim.height);
    }

    private static Rectangle getAnchoredBounds(Dimension dim) {
        return new Rectangle(dim);
    }

    private class CenteringLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void layoutContainer(Container parent) {
            if (splash != null) {
                // Center the splash panel if it prefers so, otherwise anchor it at the top-left.
                if (splash.getPreferredPosition() == SplashPanel.PreferredPosition.Center) {
                    splash.setBounds(getCenteredBounds(splash.getPreferredSize()));
                } else {
                    splash.setBounds(getAnchoredBounds(splash.getPreferredSize()));
                }
            }

            if (error != null) {
                // Shift the error content back inside the panel if it overflows.
                Dimension size = getSize();
                Rectangle rect = error.getBounds();

                if (rect.x + rect.width > size.width) {
                    // Example: a panel width of 500 and an error at x 400 that is 200 wide
                    // overflows by 100, so x becomes 300. An error wider than the panel is pinned
                    // at 0.
                    rect.x = Math.max(0, size.width - rect.width);
                }

                if (rect.y + rect.height > size.height) {
                    rect.y = Math.max(0, size.height - rect.height);
                }

                error.setBounds(rect);
            }
        }

        public Dimension minimumLayoutSize(Container parent) {
            // The minimum size is the panel's preferred size, which comes from preferredLayoutSize
            // below unless a preferred size was set explicitly.
            return LaunchSplashHolderPanel.this.getPreferredSize();
        }

        public Dimension preferredLayoutSize(Container parent) {
            return (splash == null) ? new Dimension(0, 0) : splash.getPreferredSize();
        }

        public void removeLayoutComponent(Component comp) {
        }
    }
}
