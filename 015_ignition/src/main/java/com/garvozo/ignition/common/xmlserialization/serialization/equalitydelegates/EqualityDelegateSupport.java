/*
 * Puts the shared default delegates in front of this instance's own registrations: lookups ask the
 * defaults singleton first, so a locally registered delegate for a class already in the defaults
 * is never used.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

public class EqualityDelegateSupport extends AbstractEqualityDelegateSupport {
    @Override
    protected EqualityDelegate get(Class<?> key) {
        EqualityDelegate delegate = EqualityDelegateSupportDefaults.getInstance().get(key);
        if (delegate != null)
            return delegate;

        return super.get(key);
    }

    @Override
    protected boolean containsKey(Class<?> key) {
        return EqualityDelegateSupportDefaults.getInstance().containsKey(key) || super.containsKey(key);
    }
}
