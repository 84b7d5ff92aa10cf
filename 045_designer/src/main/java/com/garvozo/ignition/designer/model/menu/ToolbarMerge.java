package com.garvozo.ignition.designer.model.menu;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.action.CommandBar;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;

public class ToolbarMerge extends AbstractMenuMerge {
    public ToolbarMerge(String name) {
        this(name, name);
    }

    public ToolbarMerge(String name, String display) {
        super(name, display);
    }

    @Override
    public void add(int separatorGroup, IMenuMergeModel item) {
        // Any nested merge is rejected, because a CommandBar cannot hold another bar.
        if (item instanceof AbstractMenuMerge) {
            throw new IllegalArgumentException("Cannot nest toolbars.");
        }
        super.add(separatorGroup, item);
    }

    /**
     * Add the object to the model in the current separator group.
     */
    public void add(AbstractButton button) {
        add(currentImplicitGroup, button);
    }

    /**
     * Add the object to the model in the given separator group.
     */
    public void add(int separatorGroup, AbstractButton button) {
        // Calls super with a wrapper, which skips the nesting check since the wrapper is not an
        // AbstractMenuMerge.
        super.add(separatorGroup, new BasicItemMerge(button));
    }

    /**
     * Add the object to the model in the given separator group.
     */
    @Override
    public void add(int separatorGroup, Action action) {
        // Actions become icon-only toolbar buttons rather than menu items.
        super.add(separatorGroup, new ActionToolbarItemMerge(action));
    }

    @Override
    protected void addSeparator(JComponent menu) {
        ((CommandBar) menu).addSeparator();
    }

    @Override
    public JComponent createMenu() {
        // The name serves both as the bar's key and as the component name that findSubMenu matches
        // on.
        CommandBar bar = new CommandBar(name);
        bar.setName(name);
        bar.setTitle(BundleUtil.get().getStringLenient(displayKey));
        return bar;
    }
}
