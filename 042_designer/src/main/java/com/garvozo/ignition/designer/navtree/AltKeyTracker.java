package com.garvozo.ignition.designer.navtree;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Tracks the Alt modifier from every key event in the application, not just one component's
 * events. Any window focus change clears it, so a release missed while another window had focus
 * cannot leave it stuck down.
 */
public class AltKeyTracker {

    private boolean altKeyDown = false;


    public AltKeyTracker() {
        initializeAltKeyTracking();
    }

    public boolean isAltKeyDown() {
        return altKeyDown;
    }


    private void initializeAltKeyTracking() {
        Toolkit.getDefaultToolkit().addAWTEventListener(
            event -> {
                if (event instanceof KeyEvent) {
                    // Both press and release events set this, so it follows the modifier state of
                    // the latest key event.
                    altKeyDown = ((KeyEvent) event).isAltDown();
                }
            },
            AWTEvent.KEY_EVENT_MASK);

        // add a listener to reset the alt key state whenever window focus changes
        Toolkit.getDefaultToolkit().addAWTEventListener(
            (event) -> {
                altKeyDown = false;
            },
            AWTEvent.WINDOW_FOCUS_EVENT_MASK  // Listen for window focus events
        );
    }

}
