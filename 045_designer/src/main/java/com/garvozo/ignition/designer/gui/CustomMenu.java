package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.swing.JideMenu;

import javax.swing.Icon;

/**
 * A submenu whose items are built by a customizer each time it opens (the menu counterpart of
 * {@link CustomMenuPopupAction}); its text is looked up from the bundle.
 */
public class CustomMenu extends JideMenu {

    public CustomMenu(String bundleKey, Icon icon, JideMenu.PopupMenuCustomizer customizer) {
        // The text is looked up once, here, so it keeps the locale of construction.
        super(BundleUtil.i18n(bundleKey));
        setIcon(icon);
        setPopupMenuCustomizer(customizer);
    }
}
