/*
 * Focus listener that points a DelegatingEditActionHandler at one given handler while the
 * listened-to component has focus. On focus gain it installs its delegate. On focus loss it clears
 * the delegator only if focus moved to a component inside parent and the delegator still holds
 * this adapter's delegate, so a handler installed by another adapter in between is not removed.
 */
package com.garvozo.ignition.designer.model;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;

public class DelegatingEditActionHandlerFocusAdapter extends FocusAdapter {
    private Component parent;
    private DelegatingEditActionHandler delegator;
    private EditActionHandler delegate;

    public DelegatingEditActionHandlerFocusAdapter(Component parent, DelegatingEditActionHandler delegator, EditActionHandler delegate)
    throws NullPointerException {
        super();

        if(parent == null) {
            throw new NullPointerException("Parent component cannot be null");
        }
        if(delegator == null) {
            throw new NullPointerException("Delegator cannot be null");
        }

        this.parent = parent;
        this.delegator = delegator;
        this.delegate = delegate;
    }

    @Override
    public void focusGained(FocusEvent e) {
        delegator.setDelegate(delegate);
    }

    @Override
    public void focusLost(FocusEvent e) {
        if(e != null && e.getOppositeComponent() != null) {
            if(SwingUtilities.isDescendingFrom(e.getOppositeComponent(), parent) && delegator.getDelegate() == delegate) {
                delegator.setDelegate(null);
            }
        }
   }
}
