/*
 * Fills a JPopupMenu from a published list of DisplayText items and reports the chosen item back
 * through a callback. Each entry gets its own MenuItemAction that holds the item and the callback.
 * The handler added to the context empties the menu.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.gui.DisplayText;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class PopupMenuBinders extends AbstractBinders {

    private PopupMenuBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    static <T extends DisplayText> void bindWithSelection(
        final JPopupMenu menu,
        final PropertyPublisherReadOnly<List<T>> items,
        final Consumer<T> callback,
        final BinderContext binderContext) {

        var context = getContext(menu, binderContext);

        context.addHandler(component -> {
            if (component instanceof JPopupMenu popupMenu) {
                popupMenu.removeAll();
                return true;
            }

            return false;
        });

        items.subscribe(PropertySubscriber.create(
            context,
            value -> {
                // The menu is cleared first, so each publish replaces the entries already there.
                menu.removeAll();
                // Entries keep the order of the published list. An empty list leaves the menu
                // empty.
                for (T t : value) {
                    var action = new MenuItemAction<>(t, callback);
                    JMenuItem menuItem = new JMenuItem(action);
                    menu.add(menuItem);
                }
            }
        ));
    }

    /**
     * Holds one item and the callback. The menu label is read from the item's getText once, at
     * construction, so later changes to that text do not relabel the entry.
     */
    private static class MenuItemAction<T extends DisplayText> extends AbstractAction {
        private final T t;
        private final Consumer<T> callback;

        public MenuItemAction(T t, Consumer<T> callback) {
            super(t.getText());
            this.t = t;
            this.callback = callback;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With a null callback, choosing the entry does nothing.
            if (callback != null) {
                callback.accept(t);
            }
        }
    }
}
