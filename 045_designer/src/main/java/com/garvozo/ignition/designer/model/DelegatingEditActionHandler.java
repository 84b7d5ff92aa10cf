/*
 * Forwards every edit query and action to a swappable inner handler. While no handler is set, it
 * answers false or null, or does nothing. It listens for change events on the current delegate and
 * re-fires them as its own, so listeners attached here need not re-subscribe when the delegate
 * changes. setDelegate moves that listener from the old delegate to the new one.
 */
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DelegatingEditActionHandler extends AbstractEditActionHandler {
    private EditActionHandler delegate;
    /**
     * One shared listener instance, so the exact object added to a delegate can later be removed
     * from it.
     */
    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            fireChangeEvent();
        }
    };

    public DelegatingEditActionHandler(EditActionHandler delegate) {
        super();
        this.delegate = delegate;
        if(this.delegate != null) {
            delegate.addChangeListener(changeListener);
        }
    }

    public EditActionHandler getDelegate() {
        return delegate;
    }

    public void setDelegate(EditActionHandler delegate) {
        if(this.delegate != null) {
            this.delegate.removeChangeListener(changeListener);
        }
        this.delegate = delegate;
        if(this.delegate != null) {
            delegate.addChangeListener(changeListener);
        }
        // Fired even when the new delegate is null, since the enabled state of every action may
        // have changed with the swap.
        fireChangeEvent();
    }

    @Override
    public boolean canDelete() {
        return this.delegate == null ? false : this.delegate.canDelete();
    }

    @Override
    public boolean canCopy() {
        return this.delegate == null ? false : this.delegate.canCopy();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return this.delegate == null ? false : this.delegate.canPaste(clipboard);
    }

    @Override
    public void doDelete() {
        if(this.delegate != null) {
            this.delegate.doDelete();
        }
    }

    @Override
    public Transferable doCopy() {
        return this.delegate == null ? null : this.delegate.doCopy();
    }

    @Override
    public Transferable doCut() {
        return this.delegate == null ? null : this.delegate.doCut();
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        if(this.delegate != null) {
            this.delegate.doPaste(clipboardContents);
        }
    }
}
