/*
 * Builds a menu of UDT type definitions from which instances are created, with folders shown as
 * nested submenus. Subclasses supply the designer context and the Action for each type, and either
 * fill the types field or override getTypes. The root popup is rebuilt from getTypes each time it
 * opens. Every level is sorted alphanumerically by full path and moves overflowing entries into a
 * "more" submenu so that it fits the screen height.
 */
package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.client.tags.tree.TagRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.swing.JideMenu;

import java.awt.Font;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class UdtInstanceMenu extends JideMenu {

    protected String currentProvider;

    /**
     * Cached types for currentProvider; null means none are loaded and the popup shows the
     * placeholder item.
     */
    protected List<TypeDefBrowseValue> types;

    protected JMenuItem noneAvailable = new JMenuItem(BundleUtil.get().getStringLenient("tags.udt.noneavailable"));

    public UdtInstanceMenu() {
        super(BundleUtil.get().getStringLenient("tags.objects.ComplexTypeInstance.Name"));

        noneAvailable.setFont(getFont().deriveFont(Font.ITALIC));
        noneAvailable.setEnabled(false);

        setIcon(IconUtil.getRootIcon("tags/tree-udt-instance.png"));
        setPopupMenuCustomizer(createRootCustomizer());
    }

    protected PopupMenuCustomizer createRootCustomizer() {
        // The root is an unnamed FolderMenu that fetches getTypes on every open, so a changed
        // provider or reloaded types show without rebuilding the menu.
        return new FolderMenu(null, null, null) {
            @Override
            public void customize(JPopupMenu menu) {
                setTypes(UdtInstanceMenu.this.getTypes());
                super.customize(menu);
            }
        };
    }

    protected List<TypeDefBrowseValue> getTypes() {
        return types;
    }

    public void updateCurrentProvider(String provider) {
        // The comparison ignores case, so a provider name differing only in case keeps the cached
        // types; a real change clears them.
        if (!TypeUtilities.equalsIgnoreCase(currentProvider, provider)) {
            currentProvider = provider;
            types = null;
        }
    }

    protected abstract DesignerContext getContext();

    protected abstract Action getActionFor(TypeDefBrowseValue type);

    protected class FolderMenu extends JideMenu implements PopupMenuCustomizer {

        String provider;
        List<TypeDefBrowseValue> types;

        public FolderMenu(String name, String provider, List<TypeDefBrowseValue> types) {
            this.provider = provider;
            setTypes(types);
            setPopupMenuCustomizer(this);

            setText(name);
            setIcon(TagRenderer.closedFolderIcon);
        }

        void setTypes(List<TypeDefBrowseValue> types) {
            // Sorts a new list and leaves null as null, which customize shows as the placeholder
            // item. The alphanumeric comparator orders numbers by value, so a path ending in 2
            // sorts before one ending in 10.
            if (types != null) {
                // ensure we're always sorted
                types = types.stream()
                    .sorted(
                        Comparator.comparing(tdbv -> tdbv.getPath().toStringFull(), new AlphanumComparator(false)))
                    .collect(Collectors.toList());
            }
            this.types = types;
        }

        public void customize(JPopupMenu menu) {
            // Emptied first because the same popup is refilled each time it opens.
            menu.removeAll();
            if (types != null) {
                fillSizedMenu(menu, types);
            } else {
                menu.add(noneAvailable);
            }
        }

        protected void fillSizedMenu(JComponent sizedMenu, List<TypeDefBrowseValue> types) {
            final JMenu subMenu = new JMenu(BundleUtil.get().getStringLenient("Menu.NewUDTInstance.MoreLabel"));

            if (types != null && !types.isEmpty()) {
                // The usable height is the frame screen's height less a margin of 30.
                int windowHeight = getContext().getFrame().getGraphicsConfiguration().getBounds().height - 30;
                int heightUsed = 0;
                boolean done = false;
                for (int i = 0; !done && i < types.size(); i++) {
                    TypeDefBrowseValue d = types.get(i);
                    JMenuItem menuItem = null;
                    // A folder becomes a nested FolderMenu over its children, which sorts them and
                    // fills its own popup only when that popup opens.
                    if (d.isFolder()) {
                        // for folders create a new FolderMenu
                        menuItem = new FolderMenu(
                            d.getPath().getItemName(),
                            provider,
                            (List) d.getChildren().orElse(Collections.emptyList()));
                    } else {
                        Action action = getActionFor(d);
                        // Types without an action are skipped and take no height.
                        if (action != null) {
                            menuItem = new JMenuItem(action);
                        }
                    }

                    if (menuItem != null) {
                        int menuItemHeight = menuItem.getPreferredSize().height;
                        // Room for the "more" item is always reserved. With an available height of
                        // 1050, items 20 high and a "more" item 20 high, an item fits while
                        // heightUsed is at most 1010, so 51 items are added and the 52nd starts
                        // the submenu.
                        if (windowHeight >= heightUsed + menuItemHeight + subMenu.getPreferredSize().height) {
                            heightUsed += menuItemHeight;
                            sizedMenu.add(menuItem);
                        } else {
                            // The remaining types, starting with the one that did not fit, are
                            // placed in the submenu by recursion, which may nest another "more"
                            // level.
                            fillSizedMenu(subMenu, types.subList(i, types.size()));
                            sizedMenu.add(subMenu);
                            done = true;
                        }
                    }
                }
            } else {
                // Used for both a null and an empty list.
                sizedMenu.add(noneAvailable);
            }
        }
    }
}
