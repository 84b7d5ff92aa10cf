package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.util.Changeable;

/**
 * Undo and redo state for one editing context. Callers should check canUndo or canRedo first,
 * since the interface states no behavior when nothing is available.
 */
public interface UndoDelegateContext extends Changeable {

    /**
     * Are there undoable changes that can be reversed?
     */
    boolean canUndo();

    /**
     * Are there previously undone operations that can be restored?
     */
    boolean canRedo();

    /**
     * Undo the last operation.
     */
    void undo();

    /**
     * If the last operation was an undo, redo that operation.
     */
    void redo();

    /**
     * Get a localized description of the change that will be reversed by an undo operation.
     */
    String getUndoDescription();

    /**
     * Get a localized description of the change that will be applied by a redo operation.
     */
    String getRedoDescription();

}
