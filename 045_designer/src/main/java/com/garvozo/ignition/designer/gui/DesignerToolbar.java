/*
 * A JIDE CommandBar that turns actions into icon-only toolbar buttons. Each add method builds a
 * button, passes it through configureButton to strip its text, focus and mnemonic and name it
 * after the action command, then adds it to the bar. Toggle buttons keep their selected state
 * bound both ways to a StateChangeAction, and split buttons follow the main action's enabled state
 * through EnabledListener.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideToggleButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

public class DesignerToolbar extends CommandBar {
    /**
     * The name doubles as the title key, and only this constructor docks the bar first on the top
     * side.
     */
    public DesignerToolbar(String name) {
        this(name, name);
        getContext().setInitSide(SwingConstants.TOP);
        getContext().setInitIndex(0);
    }
    
    public DesignerToolbar(String name, String titleKey) {
        super(name);
        setTitle(BundleUtil.i18n(titleKey));
        IgnitionLookAndFeel.setOpaque(this, false);
    }

    public JideButton addButton(Action action) {
        JideButton button = new JideButton(action);
        configureButton(button);
        add(button);
        return button;
    }

    public JideToggleButton addToggleButton(StateChangeAction action) {
        return addToggleButton(action, null);
    }
    /**
     * The group is optional; with null the toggle works on its own.
     */
    public JideToggleButton addToggleButton(StateChangeAction action, ButtonGroup bg) {
        JideToggleButton button = newToggleButton(action);
        add(button);
        if (bg != null) {
            bg.add(button);
        }
        return button;
    }

    /**
     * The ButtonGroup is created here and not returned, so the set of buttons in the group is
     * fixed once this call ends.
     */
    public void addRadioGroup(StateChangeAction... actions) {
        ButtonGroup bg = new ButtonGroup();
        for (StateChangeAction action : actions) {
            JideToggleButton item = newToggleButton(action);
            item.setSelected(action.isSelected());
            bg.add(item);
            add(item);
        }
    }

    protected JideToggleButton newToggleButton(StateChangeAction action) {
        JideToggleButton button = new JideToggleButton(action);
        // Binding both ways means a click updates the action and a change to the action elsewhere
        // updates the button; the setSelected below syncs them before either listener has fired.
        Listen.toStateChange(button, action::setSelected);
        Listen.toStateChange(action, button::setSelected);
        button.setSelected(action.isSelected());
        configureButton(button);
        return button;
    }

    public JideSplitButton addSplitButton(Action mainAction, Action... otherActions) {
        JideSplitButton button = new JideSplitButton(mainAction);
        // The command string is copied from the action so configureButton can use it as the
        // component name, which is null when the action has none.
        button.setActionCommand((String)mainAction.getValue(Action.ACTION_COMMAND_KEY));
        if (otherActions != null) {
            for (Action otherAction : otherActions) {
                JMenuItem menuItem = new JMenuItem(otherAction);
                menuItem.setActionCommand((String)otherAction.getValue(Action.ACTION_COMMAND_KEY));
                button.add(menuItem);
            }
        }
        // Only the main action is watched; the menu items take their enabled state from their own
        // actions.
        mainAction.addPropertyChangeListener(new EnabledListener(button));
        configureButton(button);
        add(button);
        return button;
    }

    public void addSplitButtonMenuItem(JideSplitButton button, Action action) {
        if (action != null) {
            JMenuItem menuItem = new JMenuItem(action);
            menuItem.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
            button.add(menuItem);
        }
    }

    protected void configureButton(AbstractButton button) {
        // Clearing text and setting hideActionText keeps the button icon-only even when the action
        // supplies a name.
        button.setText("");
        button.setFocusable(false);
        button.putClientProperty("hideActionText", Boolean.TRUE);
        button.setDisplayedMnemonicIndex(-1);
        button.setMnemonic(0);
        button.setName(button.getActionCommand());
    }

    private static class EnabledListener implements PropertyChangeListener {
        JideSplitButton component;

        public EnabledListener(JideSplitButton component) {
            this.component = component;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("enabled".equals(evt.getPropertyName())) {
                // setButtonEnabled is used instead of setEnabled, so the main part follows the
                // action while the drop-down part is left as it is.
                component.setButtonEnabled((Boolean)evt.getNewValue());
            }
        }
    }
}
