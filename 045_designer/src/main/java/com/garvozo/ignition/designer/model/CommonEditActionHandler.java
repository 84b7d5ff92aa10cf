/*
 * Base for edit handlers bound to one non-null Swing component. Every action is enabled only while
 * that component holds keyboard focus, and cut is built from the subclass's copy and delete.
 */
package com.garvozo.ignition.designer.model;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

public abstract class CommonEditActionHandler<T extends Component> extends AbstractEditActionHandler {
    private final T component;

    public CommonEditActionHandler(T component) throws NullPointerException {
        super();

        if(component == null) {
            throw new NullPointerException("Component cannot be null.");
        }
        this.component = component;
    }

    public T getComponent() {
        return component;
    }

    @Override
    public boolean canDelete() {
        return this.component.isFocusOwner();
    }

    @Override
    public boolean canCopy() {
        return this.component.isFocusOwner();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return this.component.isFocusOwner();
    }

    @Override
    public Transferable doCut() {
        // Copy must run before delete, or the selection would already be gone and the returned
        // Transferable would hold nothing.
        Transferable copy = doCopy();
        doDelete();
        return copy;
    }
}
