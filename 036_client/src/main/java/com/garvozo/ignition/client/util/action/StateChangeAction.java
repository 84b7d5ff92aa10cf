/*
 * Selectable Swing action that holds a boolean state and announces each change both as a
 * "selected" property change and as ItemEvents to its own listener list. The action registers
 * itself as an item listener at construction, so a subclass's itemStateChanged reacts to every
 * state change. createMenuItem ties a radio menu item to the action in both directions.
 * setSelected fires only when the value actually changes, which stops the two listeners from
 * echoing each other.
 */
package com.garvozo.ignition.client.util.action;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.EventListenerList;

public abstract class StateChangeAction extends BaseAction implements ItemListener, ItemSelectable {
    protected boolean selected = false;
    /**
     * Holds item listeners only; setSelected walks it directly instead of going through a fire
     * method.
     */
    EventListenerList listenerList = new EventListenerList();

    public StateChangeAction(String bundleKey, Icon icon) {
        super(bundleKey, icon);
        addItemListener(this);
    }

    public StateChangeAction(String bundleKey) {
        this(bundleKey, null);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean newValue) {

        if (newValue != selected) {
            boolean oldValue = selected;
            this.selected = newValue;

            firePropertyChange("selected", oldValue, newValue);

            ItemEvent evt = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, newValue ? ItemEvent.SELECTED : ItemEvent.DESELECTED);

            Object[] listeners = listenerList.getListenerList();

            // The array alternates listener class and listener, so stepping back two from the end
            // visits listeners newest first.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ItemListener.class) {
                    ((ItemListener) listeners[i + 1]).itemStateChanged(evt);
                }
            }
        }
    }

    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    /**
     * Follows the ItemSelectable contract of returning null, not an empty array, when nothing is
     * selected.
     */
    public Object[] getSelectedObjects() {
        return selected ? new Object[]{this} : null;
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    /**
     * Empty because state changes arrive through setSelected, for example from the menu item
     * listener in createMenuItem, not through action events.
     */
    public void actionPerformed(ActionEvent e) {
    }

    public JRadioButtonMenuItem createMenuItem(ButtonGroup bg) {
        final JRadioButtonMenuItem item = new JRadioButtonMenuItem(this);
        item.setSelected(isSelected());

        bg.add(item);

        // Menu item to action: clicking the item, or the group deselecting it, updates the
        // action's state.
        item.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setSelected(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        // Action to menu item: a setSelected call from elsewhere moves the item; since setSelected
        // ignores unchanged values, the round trip stops after one pass.
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                item.setSelected(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        return item;
    }
}
