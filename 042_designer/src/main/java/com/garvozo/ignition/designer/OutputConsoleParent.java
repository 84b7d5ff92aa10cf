/*
 * Gives the docked "Console" popup an edit handler that allows copying and nothing else. canDelete
 * and canPaste return false and their do-methods do nothing, while doCopy wraps the shared
 * OutputConsole text in a plain-text clipboard selection.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.OutputConsole;
import com.garvozo.ignition.designer.model.AbstractEditActionHandler;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.jidesoft.docking.DockingManager;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * The dockable popup parent for the output console, supporting copy of its contents.
 */
class OutputConsoleParent extends DockableFramePopupWindowParent implements EditHandlingFrame {

    private final EditActionHandler handler = new AbstractEditActionHandler() {

        @Override
        public boolean canDelete() {
            return false;
        }

        @Override
        public boolean canCopy() {
            return true;
        }

        @Override
        public boolean canPaste(Clipboard clipboard) {
            return false;
        }

        @Override
        public void doDelete() {}

        @Override
        public Transferable doCopy() {
            // The text is read from the console instance at the moment the copy runs, not when
            // this handler was built.
            return new StringSelection(OutputConsole.getInstance().copy());
        }

        @Override
        public Transferable doCut() {
            // Returning null means a cut produces no clipboard content.
            return null;
        }

        @Override
        public void doPaste(Transferable clipboardContents) {}
    };

    public OutputConsoleParent(DockingManager manager) {
        super("Console", VectorIcons.get("console"), manager);
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return handler;
    }
}
