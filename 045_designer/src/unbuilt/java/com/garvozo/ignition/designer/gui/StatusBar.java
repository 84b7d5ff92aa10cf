/*
 * Bottom status bar for the designer. A center strip holds a panel-switcher button, two progress
 * bars and a message label, and a right-side dock holds display components laid out right to left.
 * A gateway connection icon blinks between two alert icons once a second while the connection is
 * invalid. Clicking it opens the reconnect dialog, or opens the gateway address in a browser. A
 * one-second timer shows heap use in megabytes, and the bar itself listens to a second timer that
 * bounces the primary progress bar back and forth as a busy indicator.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.DockableFrameMenu;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.LoggerFactory;

/**
 * Implements ActionListener itself so the busy-bar timer created in startBusyBar can call
 * actionPerformed on it directly.
 */
public class StatusBar extends JPanel implements java.awt.event.ActionListener {

    /**
     * Range of both progress bars, and the turning points of the busy-bar bounce.
     */
    private static final int PROGRESS_MAX = 100;
    private static final int PROGRESS_MIN = 0;

    private JLabel label, memory;
    private Timer timer, memoryTimer;
    private JProgressBar progressBar, secondaryProgressBar;
    JPanel main;
    JLabel debugLabel;
    /**
     * Direction of the busy-bar bounce: true moves the value up, false moves it down.
     */
    private boolean forward;
    private JPanel right;
    private JideButton panelSwitcher;
    private JLabel connectionLabel;

    /**
     * Starts true to match the connected icon set in the constructor; setConnectionValid acts only
     * when the value actually changes.
     */
    boolean connectionValid = true;
    Timer connectionBlinker;
    /**
     * Index into alertIcons, toggled between 0 and 1 on each blinker tick.
     */
    int connectionBlinkerState = 0;
    Icon[] alertIcons = {
        SvgIconUtil.getIcon("server"),
        SvgIconUtil.getIcon("gw-connection-lost")
    };
    IgnitionDesigner designer;

    public StatusBar(IgnitionDesigner d) {

        setLayout(new BorderLayout());

        designer = d;
        setBorder(new CompoundBorder(
                new PartialEtchedBorder(1),
                new EmptyBorder(1, 0, 1, 0)));

        panelSwitcher = new JideButton(new ShowPanelSwitcher());
        panelSwitcher.setText("");
        panelSwitcher.setFocusable(false);

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, PROGRESS_MIN, PROGRESS_MAX);
        progressBar.setVisible(false);

        secondaryProgressBar = new JProgressBar(JProgressBar.HORIZONTAL, PROGRESS_MIN, PROGRESS_MAX);
        secondaryProgressBar.setVisible(false);

        label = new JLabel("");
        label.setName("status-message");

        // right holds components packed to the right of the statusbar
        right = new JPanel(new StatusDockLayout());
        right.setName("status-dock");

        // Places the tooltip 25 pixels above the label's top edge at the cursor's x position.
        connectionLabel = new JLabel(SvgIconUtil.getIcon("gw-connected")) {
            @Override
            public Point getToolTipLocation(MouseEvent event) {
                return new Point(event.getPoint().x, -25);
            }
        };
        connectionLabel.setToolTipText(BundleUtil.get().getString("StatusBar.ConnectionGood"));
        // Added first at index 0. Later displays are also inserted at 0, which pushes this icon to
        // the rightmost slot of the dock.
        addDisplay(connectionLabel);
        connectionLabel.addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        if (!connectionValid) {
                            designer.getConnectionHealthListener().showReconnectDialog();
                        } else {
                            browseGatewayUrl();
                        }
                    }
                }
        );

        // Started and stopped only by setConnectionValid; each tick flips to the other alert icon.
        connectionBlinker = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                connectionBlinkerState = (connectionBlinkerState + 1) % 2;
                connectionLabel.setIcon(alertIcons[connectionBlinkerState]);
            }
        });

        memory = new JLabel();
        memory.setName("status-mem");
        memory.setToolTipText(BundleUtil.get().getString("StatusBar.MemoryTooltip"));
        memoryTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Example: 268,435,456 used bytes shows as 256. If the heap maximum is undefined,
                // getMax returns -1 and the integer division shows 0.
                MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

                long used = usage.getUsed();
                long max = usage.getMax();

                memory.setText(String.format("%d / %d mb",
                        used / (1024 * 1024),
                        max / (1024 * 1024)));
            }
        });
        memoryTimer.start();

        // Inserted at index 0, so the memory display sits left of the connection icon.
        addDisplay(memory);

        // main panel holds controls for messages and progress bars
        main = new JPanel(new MigLayout("ins 0, fillx"));
        main.setName("status-main");
        main.add(panelSwitcher);
        // In MigLayout, hidemode 2 gives a hidden bar zero size and zero gaps, and w 60! fixes the
        // bar's width at 60 pixels.
        main.add(progressBar, "hidemode 2,w 60!");
        main.add(secondaryProgressBar, "hidemode 2,w 60!");
        // The message label takes all remaining horizontal space.
        main.add(label, "pushx, growx");

        add(main, BorderLayout.CENTER);
        add(right, BorderLayout.EAST);
    }

    private void browseGatewayUrl() {
        GatewayInterface gw = GatewayConnectionManager.getInstance().getGatewayInterface();
        try {
            // Any failure to build the address or launch the browser is logged instead of being
            // thrown into the mouse handler.
            BrowserLauncher.openURL(gw.getGatewayAddress().toString(gw.isSSL()));
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass())
                    .error("Error browsing Gateway URL", ex);
        }
    }

    /**
     * The popup is built on the first click and then reused on later clicks.
     */
    private class ShowPanelSwitcher extends AbstractAction {

        JPopupMenu popup;

        public ShowPanelSwitcher() {
            super("switcher", IconUtil.getRootIcon("panels.png"));
            putValue(SHORT_DESCRIPTION, BundleUtil.i18n("Designer.PanelSwitcher"));
        }

        public void actionPerformed(ActionEvent e) {
            if (popup == null) {
                popup = DockableFrameMenu.createPopupMenu(designer);
            }

            Dimension size = popup.getPreferredSize();

            // The negative y offset of the popup's own height places the popup above the button,
            // since the bar sits at the bottom of the window.
            popup.show(panelSwitcher, 0, -size.height);
        }
    }

    public void setConnectionValid(boolean connectionValid) {
        // Repeated calls with the same state are ignored, so the blinker is not restarted and the
        // icon is not reset.
        if (this.connectionValid != connectionValid) {
            this.connectionValid = connectionValid;

            if (connectionValid) {
                connectionBlinker.stop();
            } else {
                connectionBlinker.start();
            }

            connectionLabel.setIcon(SvgIconUtil.getIcon(connectionValid ? "gw-connected" : "gw-connection-lost"));
            // The resource key becomes StatusBar.ConnectionGood or StatusBar.ConnectionBad.
            connectionLabel.setToolTipText(BundleUtil.get().getString("StatusBar.Connection" + (connectionValid ? "Good" : "Bad")));
        }
    }

    public void addDisplay(JComponent component) {
        addDisplay(component, 0);
    }

    /**
     * Lower indices sit further left in the dock, because StatusDockLayout packs from the last
     * index at the right edge.
     */
    public void addDisplay(JComponent component, int index) {
        // wrap all displays so they are separated from each other
        Border border = new CompoundBorder(
                new PartialEtchedBorder(8),
                new EmptyBorder(0, 4, 0, 4));
        component.setBorder(border);
        right.add(component, index);
        right.revalidate();
    }

    /**
     * Packs components right to left, each at its preferred width and the full dock height.
     * Example: dock width 300 with preferred widths 80 and 50 puts index 1 at x 250 and index 0 at
     * x 170. A dock narrower than the total gives the leftmost components negative x.
     */
    private static class StatusDockLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public void layoutContainer(Container parent) {
            int h = parent.getHeight();
            int w = parent.getWidth();
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
                Component c = parent.getComponent(i);
                Dimension pref = c.getPreferredSize();
                c.setBounds(w - pref.width, 0, pref.width, h);
                w -= pref.width;
            }
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        /**
         * Width is the sum of the preferred widths, and height is the tallest preferred height;
         * minimumLayoutSize returns the same value.
         */
        public Dimension preferredLayoutSize(Container parent) {
            int w = 0;
            int h = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Dimension d = parent.getComponent(i).getPreferredSize();
                w += d.width;
                h = Math.max(h, d.height);
            }
            return new Dimension(w, h);
        }
    }

    public void removeDisplay(JComponent component) {
        right.remove(component);
        right.revalidate();
    }

    public void setMessage(String message) {
        setMessage(message, false);
    }

    /**
     * paintImmediate lays out the strip and paints the label synchronously, so the text is drawn
     * before control returns to the event loop.
     */
    public void setMessage(String message, boolean paintImmediate) {
        // Resets the color to black, which undoes the red left by setErrorMessage.
        label.setForeground(Color.black);
        label.setText(message);

        if (paintImmediate) {
            main.doLayout();
            label.paintImmediately(0, 0, label.getWidth(), label.getHeight());
        }

    }

    /**
     * Keeps the current color; a red error color stays until the next setMessage.
     */
    public void clearMessage() {
        label.setText("");
    }

    public String getMessage() {
        return label.getText();
    }

    public void setErrorMessage(String message) {
        label.setForeground(Color.red);
        label.setText(message);
        label.repaint();
    }

    public void startBusyBar() {
        // Direction is reset on every call, but a timer is created only when none is running, so
        // repeated calls never stack timers.
        forward = true;

        if (timer == null) {
            setMessage("");
            progressBar.setVisible(true);

            // Each 15 ms tick moves the value by 1, so one sweep from 0 to 100 takes about 1.5
            // seconds.
            timer = new Timer(15, this);
            timer.start();
        }
    }

    public void stopBusyBar() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        progressBar.setVisible(false);
        // Reset to 0 so the next busy sweep starts from the left.
        progressBar.setValue(0);
    }

    /**
     * Bounce trace: at 100 moving forward, the direction flips and the value becomes 99. At 0
     * moving back, it flips and becomes 1.
     */
    public void actionPerformed(ActionEvent evt) {
        int value = progressBar.getValue();

        if (forward) {
            if (value < PROGRESS_MAX) {
                progressBar.setValue(value + 1);
            } else {
                forward = false;
                progressBar.setValue(value - 1);
            }
        } else {
            if (value > PROGRESS_MIN) {
                progressBar.setValue(value - 1);
            } else {
                forward = true;
                progressBar.setValue(value + 1);
            }
        }
    }

    public void setProgressBarVisible(boolean b) {
        // Changes visibility only; the busy timer is neither started nor stopped here.
        progressBar.setVisible(b);
        main.invalidate();
        main.validate();
        main.paintImmediately(0, 0, main.getWidth(), main.getHeight());
    }

    public void setProgressBarValue(int i) {
        // Updates only while the bar is visible and the value differs, which avoids needless
        // synchronous repaints.
        if (progressBar.isVisible() && i != progressBar.getValue()) {
            progressBar.setValue(i);
            progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
        }
    }

    public void setSecondaryProgressBarVisible(boolean b) {
        secondaryProgressBar.setVisible(b);
        main.invalidate();
        main.validate();
        main.paintImmediately(0, 0, main.getWidth(), main.getHeight());
    }

    public void setSecondaryProgressBarValue(int i) {
        if (secondaryProgressBar.isVisible() && i != secondaryProgressBar.getValue()) {
            secondaryProgressBar.setValue(i);
            secondaryProgressBar.paintImmediately(0, 0, secondaryProgressBar.getWidth(), secondaryProgressBar.getHeight());
        }
    }
}
