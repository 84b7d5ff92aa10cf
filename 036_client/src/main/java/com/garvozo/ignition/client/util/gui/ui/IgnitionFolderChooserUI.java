/*
 * Swing UI delegate for a JIDE folder chooser that keeps the base behaviour and toolbar but gives
 * the toolbar buttons vector icons. The UI manager gets it through createUI, and createToolbar
 * decorates the toolbar the superclass builds.
 */
package com.garvozo.ignition.client.util.gui.ui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.plaf.basic.BasicFolderChooserUI;
import com.jidesoft.swing.FolderChooser;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class IgnitionFolderChooserUI extends com.jidesoft.plaf.basic.BasicFolderChooserUI {

    @SuppressWarnings({"UnusedDeclaration"}) // referenced via introspection
    public static javax.swing.plaf.ComponentUI createUI(JComponent c) {
        return new IgnitionFolderChooserUI((FolderChooser) c);
    }

    /**
     * Constructs an IgnitionFolderChooserUI for the specified folder chooser.
     *
     * @param folderChooser a FolderChooser
     */
    public IgnitionFolderChooserUI(FolderChooser folderChooser) {
        super(folderChooser);
    }

    protected JComponent createToolbar() {
        // Builds the base toolbar first so the buttons looked up below exist; the returned value
        // is ignored and _toolbar is returned instead.
        super.createToolbar();

        _toolbar.getButton("FolderChooser.toolbar.refresh").setIcon(VectorIcons.get("refresh"));
        _toolbar.getButton("FolderChooser.toolbar.delete").setIcon(VectorIcons.get("delete"));
        _toolbar.getButton("FolderChooser.toolbar.new").setIcon(VectorIcons.get("folder-new"));
        _toolbar.getButton("FolderChooser.toolbar.mydocuments").setIcon(VectorIcons.get("jump-to-mydoc"));

        // On Windows the desktop button gets a desktop icon, elsewhere a home icon; for example
        // "Windows 11" lowercases to contain "windows", while "Linux" falls to "home".
        String desktopIcon =
                System.getProperty("os.name").toLowerCase().contains("windows") ? "jump-to-desktop" : "home";
        _toolbar.getButton("FolderChooser.toolbar.desktop").setIcon(VectorIcons.get(desktopIcon));

        return _toolbar;
    }

}
