package com.garvozo.ignition.designer.mvvm.messagedisplay;

import com.garvozo.ignition.client.util.gui.CatchAllListener;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Use prompt text support to add prompt text to a component for displaying prompt text in an unset state
 */
class PromptTextSupport {
    /**
     * Repainted on empty-state changes; may differ from the watched text component, as in the
     * combo box.
     */
    private final JComponent repaintComponent;
    private final CatchAllListener listener = createListener();

    private JTextComponent component;
    // Last known empty state of the document, so repaints only happen when it changes
    private Boolean currentEmptyState;

    /**
     * Repaints the given component; the text component to watch is set later via {@link #setComponent(JTextComponent)}.
     */
    public PromptTextSupport(JComponent repaintComponent) {
        this.repaintComponent = repaintComponent;
    }

    /**
     * Assumes the repaint component and edit component is the same
     */
    public PromptTextSupport(JTextComponent component) {
        this.component = component;
        repaintComponent = component;
        attachListener(component);
    }

    public void setComponent(JTextComponent component) {
        // Nothing to do for the same component
        if (this.component == component) {
            return;
        }

        // Detach from the previous component
        detachListenerFromExistingComponent();
        this.component = component;

        // Don't bother attaching to null
        if (component != null) {
            attachListener(component);
        }
    }

    private void attachListener(JTextComponent component) {
        if (component == null) return;
        component.getDocument().addDocumentListener(listener);
    }

    private void detachListenerFromExistingComponent() {
        if (component != null) {
            component.getDocument().removeDocumentListener(listener);
        }
    }

    private CatchAllListener createListener() {
        return new CatchAllListener() {
            @Override
            protected void onChange() {
                handleRepaint();
            }
        };
    }

    private void handleRepaint() {
        // Have to preserve state between whether its changed when remaining empty, etc
        if (currentEmptyState == null || currentEmptyState != documentIsEmpty()) {
            currentEmptyState = documentIsEmpty();
            // If, the state changed, we need to repaint
            repaintComponent.repaint();
        }
    }

    private boolean documentIsEmpty() {
        // With no watched component the state counts as empty.
        if (component == null) return true;
        return component.getDocument().getLength() == 0;
    }

    public static void install(JTextComponent component) {
        PromptTextSupport support = new PromptTextSupport(component);
        // Stored as a client property so uninstall can find and detach it later.
        component.putClientProperty(PromptTextSupport.class, support);
    }

    public static void uninstall(JTextComponent component) {
        if (component == null) return;
        PromptTextSupport support = (PromptTextSupport) component.getClientProperty(PromptTextSupport.class);
        if (support != null) {
            support.detachListenerFromExistingComponent();
            component.putClientProperty(PromptTextSupport.class, null);
        }
    }
}
