package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.Listen;

import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Utility class providing binding methods for Swing buttons.
 * This class is not designed to be instantiated directly.
 * It provides static methods to register event listeners
 * and manage their lifecycle through a {@link BinderContext}.
 */
public final class ButtonBinders extends AbstractBinders {


    /**
     * Private constructor to prevent instantiation of the utility class.
     * This class is designed to be used as a collection of static methods
     * and should not be instantiated.
     *
     * @throws UnsupportedOperationException if an attempt is made to instantiate the class
     */
    private ButtonBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Binds the custom implementation of the click event to the specified button.
     *
     * @param button         the {@link AbstractButton} to be bound to the click event
     * @param onClick        the {@link Runnable} containing the action to be executed when the button is clicked
     * @param binderContext  the context in which the binding is managed
     */
    static void bind(AbstractButton button, Runnable onClick, BinderContext binderContext) {

        var context = getContext(button, binderContext);
        // Listen.toAction returns the listener it registered on the button, which is recorded here
        // for later removal.
        var actionListener = Listen.toAction(button, onClick);

        context.addListener(actionListener);

        context.addHandler(component -> {
            // Only JButton is matched, so listeners on other AbstractButton types such as toggle
            // buttons are not removed by this handler.
            if (component instanceof JButton boundButton) {
                Set<EventListener> listeners = context.getListeners();
                for (var listener : listeners) {
                    if (listener instanceof ActionListener boundActionListener) {
                        boundButton.removeActionListener(boundActionListener);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Removes all action listeners from the specified buttons.
     *
     * @param buttons one or more {@link AbstractButton} instances from which all action listeners should be removed
     */
    @SuppressWarnings("unused")
    public static void removeAllActionListeners(AbstractButton... buttons) {
        // Removes every action listener, including ones never added through a binder. The array is
        // copied by getActionListeners, so removing while looping is fine.
        for (AbstractButton button : buttons) {
            var listeners = button.getActionListeners();
            for (ActionListener listener : listeners) {
                button.removeActionListener(listener);
            }
        }
    }

}
