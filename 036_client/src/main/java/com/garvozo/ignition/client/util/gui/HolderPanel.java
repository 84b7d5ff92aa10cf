/*
 * Keeps at most one component at a time, or the empty placeholder when there is none. Every change
 * goes through setComponent, which calls the subclass hooks onComponentRemoved and
 * onComponentAdded and lets wrap put a container around the new component.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class HolderPanel<T extends JComponent> extends JPanel {
    private JComponent emptyPlaceholder;

    private T component;

    public HolderPanel() {
        this(null, null);
    }

    public HolderPanel( JComponent emptyPlaceholder) {
        this(emptyPlaceholder, null);
    }

    public HolderPanel( JComponent emptyPlaceholder, T initialComponent) {
        super(new FillingLayout());
        this.emptyPlaceholder = emptyPlaceholder;
        setComponent(initialComponent);
    }

    public T getComponent() {
        return component;
    }

    public void setComponentLater(final T component) {
        // This defers the swap to the AWT event thread, so it can be requested from any thread.
        EventQueue.invokeLater(() -> setComponent(component));
    }

    public void setComponent(T component) {
        // Setting the same non-null component again does nothing. Setting null while the panel
        // already holds null still rebuilds it, which re-adds the placeholder.
        if (component != null && this.component == component) return;

        if (this.component != null) {
            onComponentRemoved(this.component);
        }

        removeAll();

        this.component = component;

        if (component != null){
            add(wrap(component));
            onComponentAdded(component);
        } else if (emptyPlaceholder != null){
            add(emptyPlaceholder);
        }
        revalidate();
        repaint();
    }

    /**
     * Subclasses can return a container around the component. getComponent still returns the
     * unwrapped component.
     */
    protected JComponent wrap(T component) {
        return component;
    }

    protected void onComponentRemoved( T oldComponent) {
    }

    protected void onComponentAdded(T newComponent) {
    }
}
