package com.garvozo.ignition.designer.gui;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableBar;
import com.jidesoft.swing.TableSearchable;
import com.jidesoft.swing.TreeSearchable;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * Some gui-building helper methods to install search functionality into components.
 * For JTable, JTree, etc.
 *
 *
 */
public class SearchUtility {
// ====================================== Static Builder Methods  ==============================================
    
    /**
     * Create and install a search UI for the given JTable into the given parent panel.  
     * The given parent panel is assumed to use BorderLayout.  The search bar will open in the South spot.
     * @param table a table to search
     * @param parent the panel it is in
     * @return the search bar that was installed
     */
    public static CustomBar install (JTable table, JPanel parent) {
        // Searching is case-insensitive, repeats, and runs 30 ms after typing.
        Searchable searchable = new TableSearchable(table);
        searchable.setCaseSensitive(false);
        searchable.setSearchingDelay(30);
        searchable.setRepeats(true);

        // Nothing is added to the parent yet; the installer adds the bar only when it is opened.
        BorderLayoutInstaller installer = new BorderLayoutInstaller(parent, table);

        CustomBar bar = new CustomBar(searchable, installer);
        return bar;
    }
    
    /**
     * Create and install a search UI for the given JTree into the given parent panel.  Calls {@link #install(javax.swing.JTree, javax.swing.JPanel, boolean)} 
     * with recursive set to true.
     * @param tree a tree to search
     * @param parent the panel it is in
     * @return the search bar that was installed
     */
    public static CustomBar install(JTree tree, JPanel parent) {
        return install(tree, parent, true);
    }
    
    /**
     * Create and install a search UI for the given JTree into the given parent panel.  The searchable for this uses
     * the {@link CustomTreeSearchable} class, which uses the name of the last path component as the name to search on
     * when it is a JComponent.  Use {@link #install(javax.swing.JTree, javax.swing.JPanel, com.jidesoft.swing.TreeSearchable)} if this 
     * presumption doesn't hold.  The given parent panel is assumed to use BorderLayout.  The search bar will open in the South spot.
     * @param tree a tree to search
     * @param parent the panel it is in
     * @param recursive whether or not to search all children.  False searches only top-level nodes. {@link TreeSearchable#setRecursive(boolean)}
     * @return the search bar that was installed
     */
    public static CustomBar install(JTree tree, JPanel parent, boolean recursive) {
        // CustomTreeSearchable defaults to recursive; this replaces that with the argument.
        TreeSearchable searchable = new CustomTreeSearchable(tree);
        searchable.setRecursive(recursive);
        return install(tree, parent, searchable);
    }
    
    public static CustomBar install(JTree tree, JPanel parent, TreeSearchable searchable) {
        CustomBar bar = new CustomBar(searchable, new BorderLayoutInstaller(parent, tree));
        return bar;
    }

    public static class CustomTreeSearchable extends TreeSearchable {

        public CustomTreeSearchable(JTree tree) {
            super(tree);

            setRepeats(true);
            setCaseSensitive(false);
            setRecursive(true);
            setSearchingDelay(30);
        }

        @Override
        protected String convertElementToString(Object o) {
            // Elements are TreePaths. A JComponent node is matched by its getName(), and any other
            // node uses the default conversion.
            TreePath path = (TreePath) o;
            if (path.getLastPathComponent() instanceof JComponent)
                return ((JComponent)path.getLastPathComponent()).getName();
            else
                return super.convertElementToString(o);
        }
    }

    /**
     * Just overrides some defaults to make it nicer for compactified jide components.
     */
    public static class CustomBar extends SearchableBar {

        /**
         * This field has no initializer. If createTextField runs during the superclass
         * constructor, an initializer here would overwrite that value afterwards.
         */
        JTextField field;
        Action openSearchAction;

        public CustomBar(Searchable searchable, Installer installer) {
            super(searchable);
            setInstaller(installer);

            //Action that opens the search bar and focuses its field
            openSearchAction = new AbstractAction("Search", IconUtil.getIcon("find", IconUtil.S_16)) {
                public void actionPerformed(ActionEvent e) {
                    // The bar is opened through the installer first, so its field is in the
                    // hierarchy before it gets focus.
                    CustomBar.this.getInstaller().openSearchBar(CustomBar.this);
                    CustomBar.this.focusSearchField();
                }
            };

            // The searchable's component must be a JComponent or this cast throws. Ctrl+F works
            // only while that component has focus.
            JComponent comp = (JComponent) searchable.getComponent();
            comp.getInputMap(JComponent.WHEN_FOCUSED).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "openSearchBar");
            comp.getActionMap().put("openSearchBar", openSearchAction);

            setCompact(true);
            //Hide some of the optional buttons
            setVisibleButtons(getVisibleButtons() & ~4);
            setVisibleButtons(getVisibleButtons() & ~0x10);
            setVisibleButtons(getVisibleButtons() & ~8);
        }

        @Override
        protected JTextField createTextField() {
            field = super.createTextField();
            return field;
        }

        @Override
        protected AbstractButton createFindNextButton(AbstractAction action) {
            // Narrow 2-pixel margins keep the compact bar small.
            AbstractButton b = super.createFindNextButton(action); b.setMargin(new Insets(2, 2, 2, 2));
            return b;
        }

        @Override
        protected AbstractButton createFindPrevButton(AbstractAction action) {
            AbstractButton b = super.createFindPrevButton(action); b.setMargin(new Insets(2, 2, 2, 2));
            return b;
        }

        public JTextField getField() {
            return field;
        }

        public Action getOpenSearchAction() {
            return openSearchAction;
        }
    }
    
    /**
     * Installs the SearchBar into the parent, assuming the parent uses BorderLayout.  When searchbar is opened, it is put into the bottom.
     * When it is closed, the component passed into the constructor is asked to requestFocus().
     */
    public static class BorderLayoutInstaller implements SearchableBar.Installer {
        JPanel panel;
        JComponent component;

        public BorderLayoutInstaller(JPanel parent, JComponent comp) {
            this.panel = parent;
            component = comp;
        }

        /**
         * This takes the bar out, lays the parent out again, and returns focus to the searched
         * component.
         */
        public void closeSearchBar(SearchableBar bar) {
            panel.remove(bar);
            panel.invalidate();
            panel.revalidate();
            component.requestFocus();
        }

        public void openSearchBar(SearchableBar bar) {
            // The bar takes the parent's BorderLayout south slot, and any component already there
            // is displaced.
            panel.add(bar, BorderLayout.SOUTH);
            panel.invalidate();
            panel.revalidate();
        }
    }
        
}
