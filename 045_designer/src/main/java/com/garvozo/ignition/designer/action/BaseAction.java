/*
 * Thin designer-package subclass of the client utility BaseAction. Both constructors and both
 * static createButton factories forward their arguments unchanged, and the one-argument factory
 * passes a null icon.
 */
package com.garvozo.ignition.designer.action;

import javax.swing.Icon;
import javax.swing.JButton;

@Deprecated
public abstract class BaseAction extends com.garvozo.ignition.client.util.action.BaseAction {
    public BaseAction(String name, Icon icon) {
        super(name, icon);
    }

    public BaseAction(String name) {
        super(name);
    }

    @Deprecated
    public static JButton createButton(String bundleName) {
        return com.garvozo.ignition.client.util.action.BaseAction.createButton(bundleName, null);
    }

    @Deprecated
    public static JButton createButton(String bundleName, Icon icon) {
        return com.garvozo.ignition.client.util.action.BaseAction.createButton(bundleName, icon);
    }
}
