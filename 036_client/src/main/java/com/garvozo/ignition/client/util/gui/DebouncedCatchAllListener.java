package com.garvozo.ignition.client.util.gui;

import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Similar to {@link CatchAllListener}, but will not fire until some "debounce timeout" has passed since the last event.
 */
public class DebouncedCatchAllListener extends CatchAllListener {
    private Timer timer;

    public DebouncedCatchAllListener(ActionListener listener) {
        this(1000, listener);
    }

    public DebouncedCatchAllListener(int delay, ActionListener listener) {
        // Non-repeating, so the listener fires once per quiet period.
        timer = new Timer(delay, listener);
        timer.setRepeats(false);
    }

    public static void install(JTextComponent component, Runnable callback) {
        component.getDocument().addDocumentListener(new DebouncedCatchAllListener(e -> callback.run()));
    }

    @Override
    protected void onChange() {
        // Restarting on each change pushes firing out until delay ms after the last event.
        if (timer.isRunning()) {
            timer.stop();
        }

        timer.start();
    }
}
