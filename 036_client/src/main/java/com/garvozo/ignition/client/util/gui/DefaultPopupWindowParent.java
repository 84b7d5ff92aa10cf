/*
 * Hosts popup contents in a top-level frame with brand icons and a BorderLayout content pane,
 * putting the contents in the center and an optional toolbar at the top. Closing the frame from
 * its title bar is routed through close, which hides and disposes it, and disposal then notifies
 * the contents. A lifecycle listener disposes the frame at client shutdown. When an SVG icon name
 * is set, the window icon is redrawn white on focus gain and in the default icon color on focus
 * loss.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.util.ClientLifecycle;
import com.garvozo.ignition.client.util.ClientLifecycleListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

public class DefaultPopupWindowParent extends JFrame implements PopupWindowParent {
    PopupWindowContents panel;
    private String popupWindowSvgIconImageName = null;

    public DefaultPopupWindowParent() {
        setIconImages(BootstrapSwing.getBrandIcons());
        // The close button does nothing by itself, so windowClosing can send it through close().
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                DefaultPopupWindowParent.this.close();
            }

            public void windowClosed(WindowEvent e) {
                // Reads panel, so setContents must have run before the frame is disposed.
                panel.notifyClosed();
            }
        });
        getContentPane().setLayout(new BorderLayout());

        // Disposes the frame at client shutdown even if it is still open.
        ClientLifecycle.addListener(new FrameDestroyer(this));

        addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
                onFocusGained(e);
            }

            public void windowLostFocus(WindowEvent e) {
                onFocusLost(e);
            }
        });
    }

    // Concrete methods

    public void close() {
        setVisible(false);
        dispose();
    }

    public void open() {
        // Packs first so the frame takes its size from the contents and toolbar added before
        // opening.
        pack();
        setVisible(true);
        // toFront is deferred to a later event, after the show has been processed. The frame stays
        // on top only when the ignition.fullscreen system property is exactly "true".
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                toFront();

                if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                    setAlwaysOnTop(true);
                }
            }
        });
    }

    public void setContents(PopupWindowContents contents) {
        this.panel = contents;
        getContentPane().add(panel.getComponent(), BorderLayout.CENTER);
    }

    public java.awt.Component getComponent() {
        return this;
    }

    public void setDefaultButton(JButton b) {
        getRootPane().setDefaultButton(b);
    }

    /**
     * Uses the whole default screen size: with a 1920x1080 screen and an 800x600 frame it lands at
     * (560, 240). Call it after open or pack so getSize returns the real size.
     */
    public void center() {
        Dimension dim = getSize();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle rect = new Rectangle(0, 0, d.width, d.height);

        int x = rect.x + (rect.width - dim.width) / 2;
        int y = rect.y + (rect.height - dim.height) / 2;

        setLocation(x, y);
    }

    public void setToolBar(final AbstractButton[] buttons) {
        JToolBar tbar = new JToolBar();
        tbar.setFloatable(false);
        tbar.setRollover(true);
        for (AbstractButton b : buttons) {
            tbar.add(b);
        }
        getContentPane().add(tbar, BorderLayout.NORTH);
    }

    public void setPopupWindowSvgIconImage(String iconName) {
        popupWindowSvgIconImageName = iconName;
        // Draws the icon at once in white, the same color used while the frame is focused.
        updatePopupWindowSvgIconImage(Color.WHITE);
    }

    public void onFocusGained(WindowEvent e) {
        if (popupWindowSvgIconImageName != null) {
            updatePopupWindowSvgIconImage(Color.WHITE);
        }
    }

    public void onFocusLost(WindowEvent e) {
        if (popupWindowSvgIconImageName != null) {
            updatePopupWindowSvgIconImage(IgnitionLookAndFeel.Colors.IconDefault);
        }
    }

    private void updatePopupWindowSvgIconImage(final Color color) {
        VectorIcon icon = VectorIcons.get(popupWindowSvgIconImageName, color);

        // Renders the vector icon into an ARGB image of the icon's size. setIconImage then
        // replaces the brand icon list with this single image.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

        icon.paintIcon(this, image.getGraphics(), 0, 0);

        this.setIconImage(image);
    }

    private static class FrameDestroyer implements ClientLifecycleListener {
        Window w;

        private FrameDestroyer(Window window) {
            this.w = window;
        }

        /**
         * A notification by the client controller that the client is in the process of quitting.
         * Clients should take this opportunity to "clean up," or do anything else that makes sense.
         */
        public void clientShutdown() {
            if (w.isVisible()) {
                w.setVisible(false);
            }
            w.dispose();
        }
    }
}
