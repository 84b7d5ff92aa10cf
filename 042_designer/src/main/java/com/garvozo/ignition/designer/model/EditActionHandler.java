package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

/**
 * An interface used by things like the global menu and toolbar to delegate edit behavior to a panel/component.
 * <p>
 * To hook into global edit behavior, such as cut/copy/paste/delete,
 * a panel or other component should implement this interface.
 */

public interface EditActionHandler {

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    /**
     * Whether deleting is allowed at this time. A handler supporting delete does not necessarily return true here -
     * it may not in certain cases, like if nothing is selected.
     */
    boolean canDelete();

    boolean canCopy();

    /**
     * Gets the clipboard so the handler can check the offered data before doPaste runs.
     */
    boolean canPaste(Clipboard clipboard);

    /**
     * Rename is opt-in. Any handler that returns true here must also override doRename.
     */
    default boolean canRename() {
        return false;
    }

    default void doRename() {
        // This fails only when assertions are enabled. Otherwise a call without an override
        // silently does nothing.
        assert false : "Must override";
    }

    /**
     * Attempt to delete the contents of this window.
     * <p>
     * Some windows have a concept of a deletable selection, in which case this should delete
     * only whatever is selected.
     */
    void doDelete();

    /**
     * Create a transferable of whatever is in this window that copying should operate on.
     * <p>
     * Some windows have a concept of a copyable selection, in which case this should return
     * a transferable of only whatever is selected.
     * <p>
     * If whatever operation cannot be performed, it is acceptable to return null.
     *
     * @return the transferable
     */
    Transferable doCopy();

    /**
     * Create a transferable of whatever is in this window that cutting should operate on.
     * <p>
     * Some windows have a concept of a cutable selection, in which case this should return
     * a transferable of only whatever is selected.
     * <p>
     * If whatever operation cannot be performed, it is acceptable to return null.
     *
     * @return the transferable
     */
    Transferable doCut();

    /**
     * Paste the contents of the given transferable into this window.
     * <p>
     * Some windows have a concept of a paste location or selection, in which case this should
     * paste into the selection. The caller can call {@link #canPaste(Clipboard)} beforehand.
     *
     * @param clipboardContents a transferable, the contents of the desktop clipboard
     */
    void doPaste(Transferable clipboardContents);
}
