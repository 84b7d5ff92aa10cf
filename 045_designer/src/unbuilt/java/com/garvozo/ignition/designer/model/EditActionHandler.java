package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

/**
 * Abstraction layer for edit (delete/cut/copy/paste) operations
 * in the designer application
 */
public interface EditActionHandler {

    /**
     * Listeners are notified when the can* answers may have changed, so bound UI actions can
     * refresh their enabled state.
     */
    void addChangeListener(ChangeListener listener);

    /**
     * Must receive the same instance that was passed to addChangeListener.
     * DelegatingEditActionHandler relies on this when it swaps delegates.
     */
    void removeChangeListener(ChangeListener listener);

    /**
     * Checks if the current context is eligible for deletion
     *
     * @return true if the current context can be deleted, false otherwise
     */
    boolean canDelete();

    /**
     * Checks if the current context is eligible for copying/cutting
     *
     * @return true if the current context can be copied or cut, false otherwise
     */
    boolean canCopy();

    /**
     * Indicates if a paste operation is possible in the current context
     * @return true if a paste operation is possible in the current context
     */
    boolean canPaste(Clipboard clipboard);

    /**
     * Handles when an item is deleted
     */
    void doDelete();

    /**
     * Returns a Transferable of the selected object
     * @return a Transferable of the selected object
     */
    Transferable doCopy();

    /**
     * Returns a Transferable of the selected object
     * @return a Transferable of the selected object
     */
    Transferable doCut();

    /**
     * Places the given transferable objects onto the current context
     * @param clipboardContents the objects to place
     */
    void doPaste(Transferable clipboardContents);

}
