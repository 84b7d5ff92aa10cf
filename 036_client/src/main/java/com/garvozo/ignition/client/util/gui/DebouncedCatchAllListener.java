package com.garvozo.ignition.client.util.gui;

import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Similar to {@link CatchAllListener}, but will not fire until some "debounce timeout" has passed since the last event.
 */
public class DebouncedCatchAllListener extends CatchAllListener implements Disposable {
    private Timer timer;

    /**
     * Runs at the first event of each burst, before the listener fires for it; null for none.
     */
    private Runnable onStart;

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

    /**
     * Listens to the component's current document: the callback runs once delay ms have passed
     * since the last change.
     */
    public static DebouncedCatchAllListener install(JTextComponent component, Runnable callback, int delay) {
        return install(component.getDocument(), callback, null, delay);
    }

    /**
     * As {@link #install(JTextComponent, Runnable, int)}, with onStart run at the first change of
     * each burst.
     */
    public static DebouncedCatchAllListener install(JTextComponent component, Runnable callback, Runnable onStart,
                                                    int delay) {
        return install(component.getDocument(), callback, onStart, delay);
    }

    public static DebouncedCatchAllListener install(Document document, Runnable callback, int delay) {
        return install(document, callback, null, delay);
    }

    /**
     * Listens to the document: onStart (if not null) runs at the first change of each burst, and
     * the callback once delay ms have passed since the last change.
     */
    public static DebouncedCatchAllListener install(Document document, Runnable callback, Runnable onStart,
                                                    int delay) {
        DebouncedCatchAllListener listener = new DebouncedCatchAllListener(delay, e -> callback.run());
        listener.onStart = onStart;
        document.addDocumentListener(listener);
        return listener;
    }

    @Override
    protected void onChange() {
        // Restarting on each change pushes firing out until delay ms after the last event.
        if (timer.isRunning()) {
            timer.stop();
        } else if (onStart != null) {
            onStart.run();
        }

        timer.start();
    }

    /**
     * Stops a pending run of the listener.
     */
    @Override
    public void dispose() {
        timer.stop();
    }
}
