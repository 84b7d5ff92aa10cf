/*
 * Holds the built-in delegates in one lazily created instance. The constructor registers delegates
 * for Cursor, LineBorder, EventSetDescriptor, MethodDescriptor, GeneralPath and both concrete
 * Ellipse2D and RoundRectangle2D classes. The descriptor delegates send their parts back through
 * safeEquals and safeHashCode via the helpers hashObjects and safeArrayEquals. Nested
 * MethodDescriptors, arrays and other delegated values are therefore handled by the same table.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

import java.awt.Cursor;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;

import javax.swing.border.LineBorder;

class EqualityDelegateSupportDefaults extends AbstractEqualityDelegateSupport {
    private static EqualityDelegateSupportDefaults instance;

    /**
     * Built on the first call and reused afterwards; the constructor fills the table, so the
     * returned instance is fully registered.
     */
    public static EqualityDelegateSupportDefaults getInstance() {
        if (instance == null) {
            instance = new EqualityDelegateSupportDefaults();
        }

        return instance;
    }

    private EqualityDelegateSupportDefaults() {
        initializeDefaultEqualityDelegates();
    }

    private void initializeDefaultEqualityDelegates() {

        registerEqualityDelegate(Cursor.class, new EqualityDelegate<Cursor>() {
            @Override
            public boolean eq(Cursor foo, Cursor bar) {
                // Only the cursor type is compared; the name is ignored.
                return foo.getType() == bar.getType();
            }

            @Override
            public int hash(Cursor foo) {
                return foo.getType();
            }
        });

        registerEqualityDelegate(LineBorder.class, new EqualityDelegate<LineBorder>() {
            @Override
            public boolean eq(LineBorder foo, LineBorder bar) {
                // The rounded-corners flag takes no part in equality or hash.
                return foo.getLineColor().equals(bar.getLineColor()) &&
                        foo.getThickness() == bar.getThickness();
            }

            @Override
            public int hash(LineBorder foo) {
                return hashObjects(foo.getLineColor(), foo.getThickness());
            }
        });

        registerEqualityDelegate(EventSetDescriptor.class, new EqualityDelegate<EventSetDescriptor>(){
            @Override
            public boolean eq(EventSetDescriptor foo, EventSetDescriptor bar) {
                // Listener types are compared by identity. Each listener method descriptor goes
                // through safeEquals, which dispatches back to the MethodDescriptor delegate
                // below.
                return foo.getName().equals(bar.getName()) &&
                        foo.getListenerType() == bar.getListenerType() &&
                        safeArrayEquals(foo.getListenerMethodDescriptors(), bar.getListenerMethodDescriptors()) &&
                        safeEquals(foo.getAddListenerMethod(), bar.getAddListenerMethod()) &&
                        safeEquals(foo.getRemoveListenerMethod(), bar.getRemoveListenerMethod());
            }

            @Override
            public int hash(EventSetDescriptor set) {
                // The descriptor array is passed as a single argument; safeHashCode then recurses
                // into it as an Object array.
                return hashObjects(set.getName(), set.getListenerType(), set.getListenerMethodDescriptors(),
                        set.getAddListenerMethod(), set.getRemoveListenerMethod());
            }
        });

        registerEqualityDelegate(MethodDescriptor.class, new EqualityDelegate<MethodDescriptor>(){
            @Override
            public boolean eq(MethodDescriptor foo, MethodDescriptor bar) {
                // Methods have no delegate here, so they fall through to TypeUtilities.equals. A
                // null parameter array on both sides counts as equal.
                return safeEquals(foo.getMethod(), bar.getMethod()) &&
                        safeArrayEquals(foo.getParameterDescriptors(), bar.getParameterDescriptors());
            }

            @Override
            public int hash(MethodDescriptor m) {
                return hashObjects(m.getMethod(), m.getParameterDescriptors());
            }
        });
        registerEqualityDelegate(GeneralPath.class, new GeneralPathEqualityDelegate());
        // Both concrete subclasses are registered because lookup uses the exact runtime class, so
        // an entry for Ellipse2D itself would never match.
        registerEqualityDelegate(Ellipse2D.Float.class, new Ellipse2DEqualityDelegate());
        registerEqualityDelegate(Ellipse2D.Double.class, new Ellipse2DEqualityDelegate());
        registerEqualityDelegate(RoundRectangle2D.Float.class, new RoundRectangle2DEqualityDelegate());
        registerEqualityDelegate(RoundRectangle2D.Double.class, new RoundRectangle2DEqualityDelegate());
    }

    /**
     * Combines argument hashes in order with the prime 31; hashObjects(a, b) is 31*(31+h(a))+h(b),
     * null entries add 0, and a null args array returns 1.
     */
    private int hashObjects(Object... args) {
        final int prime = 31;
        int result = 1;
        if (args != null) {
            for (Object o : args) {
                result = prime * result + ((o == null) ? 0 : safeHashCode(o));
            }
        }
        return result;
    }

    /**
     * Identity short-circuits first. One null side or a length mismatch fails. Otherwise each pair
     * must pass safeEquals, so elements use their registered delegates.
     */
    private boolean safeArrayEquals(Object[] first, Object[] second) {
        if (first == second)
            return true;
        if (first == null || second == null)
            return false;
        final int length = first.length;
        if (second.length != length)
            return false;
        for (int i = 0; i < length; ++i) {
            if (!safeEquals(first[i], second[i]))
                return false;
        }
        return true;
    }
}
