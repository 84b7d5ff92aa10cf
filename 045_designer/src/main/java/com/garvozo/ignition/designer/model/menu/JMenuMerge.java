package com.garvozo.ignition.designer.model.menu;

import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Merges menu items and sub menus into a {@link JMenu}.
 */
public class JMenuMerge extends AbstractMenuMerge {

    private final List<ButtonActionBinding> bindings;

    public JMenuMerge(String name) {
        this(name, name);
    }

    public JMenuMerge(String name, final String displayKey) {
        this(name, displayKey, null);
    }

    public JMenuMerge(String name, final String displayKey, final Icon icon) {
        super(name, displayKey, icon);
        // Each binding keeps listeners attached until dispose() is called, so a discarded merge
        // should be disposed.
        bindings = new ArrayList<>(0);
    }

    // =================================================================================
    // ======================== Dynamic API ====================
    // =================================================================================

    public void addCheckBox(StateChangeAction action) {
        addCheckBox(currentImplicitGroup, action);
    }

    public void addRadioGroup(StateChangeAction... actions) {
        addRadioGroup(currentImplicitGroup, actions);
    }

    public void add(JMenuItem menuItem) {
        add(currentImplicitGroup, menuItem);
    }

    /**
     * Add the object to the model in the current separator group.
     */
    public void add(JMenu menu) {
        add(currentImplicitGroup, menu);
    }

    /**
     * Genericization of the way we merge in checkboxen.
     */
    public void addCheckBox(int separatorGroup, StateChangeAction action) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
        // Sets the initial state before binding, so the first sync does not fire the action's
        // listeners.
        item.setSelected(action.isSelected());
        bind(action, item);
        add(separatorGroup, item);
    }

    /**
     * Genericization of the way we merge in radio items.
     */
    public void addRadioGroup(int separatorGroup, StateChangeAction... actions) {
        // All items in the group go into the same separator group and are mutually exclusive
        // through the ButtonGroup.
        ButtonGroup bg = new ButtonGroup();

        for (StateChangeAction action : actions) {
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            item.setSelected(action.isSelected());
            bind(action, item);
            bg.add(item);
            add(separatorGroup, item);
        }
    }

    /**
     * Keeps the selected state of a {@link StateChangeAction} and an {@link AbstractButton} in sync.
     * <p/>
     * When the item changes, the action's "Selected" property is modified, and vice versa.
     *
     * @param action the action to bind to
     * @param item   the item to bind
     */
    private void bind(StateChangeAction action, AbstractButton item) {
        bindings.add(new ButtonActionBinding(action, item));
    }

    /**
     * Add the object to the model in the given separator group.
     */
    public void add(int separatorGroup, JMenuItem menuItem) {
        add(separatorGroup, new BasicItemMerge(menuItem));
    }

    /**
     * Add the object to the model in the given separator group.
     */
    public void add(int separatorGroup, JMenu menu) {
        add(separatorGroup, new BasicItemMerge(menu));
    }

    // =================================================================================
    // ===================== Menu-specific Methods ===========================
    // =================================================================================

    @Override
    public JComponent install(JComponent menuToInstall) {
        // The checks make a wrong parent fail early with a clear message, instead of as a
        // ClassCastException inside addSeparator or ActionMenuItemMerge.
        if (!(menuToInstall instanceof JMenu)) {
            throw new IllegalArgumentException("JMenuMerge needs to be installed on a JMenu");
        }
        return super.install(menuToInstall);
    }

    @Override
    public void uninstall(JComponent menuToUninstall) {
        if (!(menuToUninstall instanceof JMenu)) {
            throw new IllegalArgumentException("JMenuMerge needs to be uninstalled on a JMenu");
        }
        super.uninstall(menuToUninstall);
    }

    @Override
    public JMenu createMenu() {
        // The mnemonic is applied only when the bundle value is exactly one character. Other
        // lengths and null are ignored.
        JMenu menu = new JMenu(BundleUtil.get().getStringLenient(displayKey));
        String mnem = BundleUtil.get().getString(displayKey + ".Mnemonic"); //$NON-NLS-1$
        if (mnem != null && mnem.length() == 1) {
            menu.setMnemonic(mnem.charAt(0));
        }
        if (icon != null) {
            menu.setIcon(icon);
        }
        // The name is the key findSubMenu uses to match this menu on later merges, so it must stay
        // stable.
        menu.setName(name);
        return menu;
    }

    @Override
    protected void addSeparator(JComponent menu) {
        ((JMenu) menu).addSeparator();
    }

    // =================================================================================
    // ================= JMenuItem Hacks ======================
    // =================================================================================

    /**
     * Removes all bindings between {@link StateChangeAction}s and their items created by this merge.
     */
    public void dispose() {
        // Detaches all listeners in both directions and clears each item's action, so neither the
        // actions nor the items keep each other reachable.
        bindings.forEach(binding -> binding.remove());
        bindings.clear();
    }

    private static class ButtonActionBinding {
        private final StateChangeAction action;
        private final AbstractButton item;
        private final ItemListener actionListener;
        private final ItemListener itemListener;

        private ButtonActionBinding(StateChangeAction action, AbstractButton item) {
            this.action = action;
            this.item = item;

            // Connect the action to the menuitem.
            this.actionListener = e -> item.setSelected(e.getStateChange() == ItemEvent.SELECTED);

            // Connect the item to the action.
            this.itemListener = e -> action.setSelected(e.getStateChange() == ItemEvent.SELECTED);

            // Add the listeners to the action and item
            action.addItemListener(actionListener);
            // Both directions are listened to. Setting a state that is already current fires no
            // ItemEvent, which ends the back-and-forth between the two.
            item.addItemListener(itemListener);
        }

        private void remove() {
            // this removes the listeners and clears the item's action.
            action.removeItemListener(actionListener);
            item.removeItemListener(itemListener);
            item.setAction(null);
        }
    }
}
