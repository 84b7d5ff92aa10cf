package com.garvozo.ignition.client.util.gui;

import com.jidesoft.popup.JidePopup;

import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Some convenience methods for adding listeners to Swing components. Consists of many methods with the convention
 * "to*()", which adds a particular type of listener to the target component, optionally invoking a callback when
 * the corresponding event occurs. {@link #toProperty(Component, String, Consumer)} also returns a {@link Runnable},
 * which if invoked, removes the listener from the target component.
 **/
@SuppressWarnings({"unchecked", "unused"})
public class Listen {

    /**
     * Adds a {@link PropertyChangeListener} to {@code component}, invoking {@code consumer} whenever a
     * {@link PropertyChangeEvent} for the named property is received.
     *
     * @param component    the component to register the listener to.
     * @param propertyName the name of the property to listen for changes of.
     * @param consumer     the callback that will accept the property's new value.
     * @return a task that can be invoked later to remove the listener from {@code component}.
     */
    public static Runnable toProperty(Component component, String propertyName, Consumer<Object> consumer) {
        // Only the new value is passed on; the old value and event are dropped.
        PropertyChangeListener listener = evt -> consumer.accept(evt.getNewValue());
        component.addPropertyChangeListener(propertyName, listener);
        // Removal needs both the same property name and the same listener instance, which is why
        // both are captured here.
        return () -> component.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Adds a {@link java.awt.event.ActionListener} to {@code button}, invoking {@code onAction} whenever
     * the button is acted on.
     *
     * @param button   button to listen to
     * @param onAction listener to invoke when actionPerformed happens
     */
    public static ActionListener toAction(AbstractButton button, Runnable onAction) {
        ActionListener listener = e -> onAction.run();
        button.addActionListener(listener);
        return listener;
    }

    /**
     * Adds a {@link java.awt.event.ActionListener} to {@code textField}, invoking {@code onAction} whenever
     * the text field is acted on.
     *
     * @param textField text field to listen to
     * @param onAction  listener to invoke when actionPerformed happens
     */
    public static void toAction(JTextField textField, Runnable onAction) {
        textField.addActionListener(e -> onAction.run());
    }

    /**
     * Begins listening to MouseEvents on the given component and calls the provided runnable
     * whenever the mouse is pressed.
     *
     * @param c component to listen to
     * @param r callback to invoke when mouse pressed
     */
    public static void toPress(JComponent c, Runnable r) {
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                r.run();
            }
        });
    }

    /**
     * Begins listening to MouseEvents on the given component and calls the provided runnable
     * whenever the mouse is double-clicked.
     *
     * @param c component to listen to
     * @param r callback to invoke when the left button is pressed with a click count of 2
     */
    public static void toDoubleClick(JComponent c, Runnable r) {
        // Delegates to the MouseEvent overload, so the same button and click-count rules apply.
        toDoubleClick(c, e -> r.run());
    }

    /**
     * Listens for common right-click "popup trigger" events in a platform-independent way on
     * {@code c} and performs {@code r}.
     *
     * @param c component to listen to
     * @param r callback to invoke when popup is triggered
     */
    public static void toPopupTrigger(JComponent c, Runnable r) {
        toPopupTrigger(c, e -> r.run());
    }

    /**
     * Begins listening to MouseEvents on the given component and calls the provided consumer
     * whenever the mouse is double-clicked.
     *
     * @param c component to listen to
     * @param r callback to invoke when the left button is pressed with a click count of 2
     */
    public static void toDoubleClick(JComponent c, Consumer<MouseEvent> r) {
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Fires on the press of the second click, not on release or on mouseClicked, and
                // only for the left button; a third rapid click has count 3 and is ignored.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    r.accept(e);
                }
            }
        });
    }

    /**
     * Listens for common right-click "popup trigger" mouse events in a platform-independent way on
     * {@code c} and performs {@code r}.
     *
     * @param c component to listen to
     * @param r callback to invoke when popupmenu is triggered, passing along the related mouseEvent
     */
    public static void toPopupTrigger(JComponent c, Consumer<MouseEvent> r) {
        // Popup detection is left to CommonMouseAdapter, which calls onPopupTrigger.
        c.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                r.accept(event);
            }
        });
    }


    /**
     * Attaches a listener that will receive {@link ItemEvent}'s from the given component and
     * invoke the listener with a boolean value indicating if the state was switched on or off.
     *
     * @param checkBox a component that can capture state via an {@link ItemEvent}
     * @param listener a callback to invoke with a boolean indicating the current state
     */
    public static void toStateChange(ItemSelectable checkBox, Consumer<Boolean> listener) {
        // Fires for both selection and deselection, passing true only when the new state is
        // SELECTED.
        checkBox.addItemListener(e -> listener.accept(e.getStateChange() == ItemEvent.SELECTED));
    }

    /**
     * Attaches a listener that will receive {@link ItemEvent} stateChanges when the combo box changes a selected item.
     *
     * @param combobox a component that can capture state via an {@link ItemEvent}
     * @param listener a callback to invoke with the newly selected item
     */
    public static <T> void toCombobox(JComboBox<T> combobox, Consumer<T> listener) {
        // A combo box fires DESELECTED for the old item and SELECTED for the new one; only the
        // latter is forwarded, so the callback runs once per change.
        combobox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                listener.accept((T) e.getItem());
            }
        });
    }

    /**
     * Attaches a listener to the given component that invokes a runnable whenever the component gains focus.
     *
     * @param c component to listen for focus gains on
     * @param r callback to invoke when focus is gained
     */
    public static void toFocusGained(Component c, Runnable r) {
        c.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                r.run();
            }
        });
    }

    /**
     * Attaches a listener to the given component that invokes a runnable whenever the component loses focus.
     *
     * @param c component to listen for focus losses on
     * @param r callback to invoke when focus is lost
     */
    public static void toFocusLost(Component c, Runnable r) {
        c.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                r.run();
            }
        });
    }

    /**
     * Attaches a listener to the {@link JTextComponent} that calls the provided callback whenever the text/document has changed.
     *
     * @param component a component that represents text/document changes
     * @param onChange  a callback to invoke whenever the component has changed.
     *                  This will pass along the current state the text field.
     */
    public static void toDocumentChange(JTextComponent component, Consumer<String> onChange) {
        // Listens to the document current at this call; if setDocument replaces it later, this
        // listener stays on the old one.
        component.getDocument().addDocumentListener(new CatchAllListener() {
            protected void onChange() {
                onChange.accept(component.getText());
            }
        });
    }

    /**
     * Attaches a listener to the {@link Document} that calls the provided callback whenever the text/document has changed.
     *
     * @param document a component that represents text/document changes
     * @param onChange a callback to invoke whenever the component has changed.
     *                 This will pass along the current state the provided document.
     */
    public static void toDocumentChange(Document document, Consumer<String> onChange) {
        document.addDocumentListener(new CatchAllListener() {
            protected void onChange() {
                try {
                    // Reads the whole document from offset 0 to its length, so the range should
                    // always be valid; the checked exception is swallowed and the callback skipped
                    // if it occurs.
                    onChange.accept(document.getText(0, document.getLength()));
                } catch (BadLocationException ignored) {
                }
            }
        });
    }

    /**
     * Attaches a hierarchy listener to the given Component that listens for hierarchy events related to
     * change to the component's {@link Component#isDisplayable() displayable} state.
     *
     * @param component the component to listen to displayability changes on
     * @param onChange  a callback to invoke with the current displayability state whenever
     *                  that state changes.
     */
    public static void toDisplayable(JComponent component, Consumer<Boolean> onChange) {
        // The initial state is captured now, so the callback runs only on later transitions, not
        // for the state at registration.
        component.addHierarchyListener(new DisplayabilityListener(component, onChange));
    }

    /**
     * Convenience method to add a KeyListener to a text field.
     *
     * @param textField  the {@link JTextField} to listen to.
     * @param keyAdapter the KeyAdapter to listen to.
     */
    public static void toKeyEvents(JTextField textField, KeyAdapter keyAdapter) {
        textField.addKeyListener(keyAdapter);
    }


    //Helper class for toDisplayable()
    private static class DisplayabilityListener implements HierarchyListener {
        private final JComponent component;
        private final Consumer<Boolean> listener;
        private boolean displayable;

        private DisplayabilityListener(JComponent component, Consumer<Boolean> listener) {
            this.component = component;
            this.listener = listener;
            // Seeds the last-known state so that the first event reports only a real change.
            this.displayable = component.isDisplayable();
        }

        public void hierarchyChanged(HierarchyEvent e) {
            // Hierarchy events also report parent and showing changes; only displayability changes
            // are handled.
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                boolean nowDisplayable = component.isDisplayable();
                // Several displayability events can arrive without a net change; the callback runs
                // only when the value actually flips.
                if (displayable != nowDisplayable) {
                    displayable = nowDisplayable;
                    listener.accept(nowDisplayable);
                }
            }
        }
    }


    // Each call registers a new adapter on the menu; callers then chain the on* setters.
    public static PopupMenuAdapter toPopupMenu(JidePopup menu) {
        return new PopupMenuAdapter(menu);
    }

    public static PopupMenuAdapter toPopupMenu(JPopupMenu menu) {
        return new PopupMenuAdapter(menu);
    }

    public static PopupMenuAdapter toComboboxPopup(final JComboBox menu) {
        return new PopupMenuAdapter(menu);
    }

    /**
     * Listens for {@link javax.swing.event.PopupMenuEvent}s related to the given menu component.
     */
    public static class PopupMenuAdapter implements PopupMenuListener {
        /**
         * Each callback is optional; unset ones are null and skipped.
         */
        Runnable onWillBecomeVisible;

        Runnable onWillBecomeInvisible;

        Runnable onCanceled;

        private PopupMenuAdapter(JidePopup menu) {
            menu.addPopupMenuListener(this);
        }

        private PopupMenuAdapter(JPopupMenu menu) {
            menu.addPopupMenuListener(this);
        }

        private PopupMenuAdapter(JComboBox comboBox) {
            comboBox.addPopupMenuListener(this);
        }

        /**
         * Set the code to run when the popup menu will become visible.
         * This method can be chained.
         *
         * @param r code to run
         */
        public PopupMenuAdapter onWillBecomeVisible(Runnable r) {
            // Replaces any earlier callback; only one runnable is kept per event type.
            onWillBecomeVisible = r;
            return this;
        }

        /**
         * Set the code to run when the popup menu will become invisible.
         * This method can be chained.
         *
         * @param r code to run
         */
        public PopupMenuAdapter onWillBecomeInvisible(Runnable r) {
            onWillBecomeInvisible = r;
            return this;
        }

        /**
         * Set the code to run when the popup menu has been canceled.
         * This method can be chained.
         *
         * @param r code to run
         */
        public PopupMenuAdapter onCanceled(Runnable r) {
            onCanceled = r;
            return this;
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            if (onWillBecomeVisible != null) {
                onWillBecomeVisible.run();
            }
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            if (onWillBecomeInvisible != null) {
                onWillBecomeInvisible.run();
            }
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
            if (onCanceled != null) {
                onCanceled.run();
            }
        }
    }
}
