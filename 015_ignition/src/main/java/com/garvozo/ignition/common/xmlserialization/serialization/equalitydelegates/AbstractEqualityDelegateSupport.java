/*
 * Keeps a table from exact runtime class to EqualityDelegate and uses it to hash and compare
 * objects without relying on their own equals or hashCode. safeHashCode walks Object arrays
 * element by element and otherwise asks the delegate for the object's class, falling back to
 * hashCode. safeEquals uses a delegate only when both objects have the same class and one is
 * registered, then falls back to TypeUtilities.equals. Subclasses change lookup by overriding get
 * and containsKey.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractEqualityDelegateSupport {
    private final Map<Class<?>, EqualityDelegate> equalityDelegates = new HashMap<>();

    public void registerEqualityDelegate(Class<?> key, EqualityDelegate<?> delegate) {
        // The assert runs only with assertions enabled; without them a second registration
        // silently replaces the first delegate.
        assert !equalityDelegates.containsKey(key) : "EqualityDelegate already exists for " + key;
        equalityDelegates.put(key, delegate);
    }

    public int safeHashCode(Object foo) {
        // A non-array foo must be non-null, since its class is read next.
        if (foo instanceof Object[]) {
            return safeArrayHashCode((Object[]) foo);
        } else {
            EqualityDelegate d = get(foo.getClass());
            if (d == null) {
                return foo.hashCode();
            } else {
                return d.hash(foo);
            }
        }
    }

    private int safeArrayHashCode(Object[] array) {
        if (array == null) {
            return 0;
        } else {
            int result = 1;

            for (Object element : array) {
                // Uses the same 31-based scheme as Arrays.hashCode, but each element goes through
                // safeHashCode, so nested arrays and delegated classes recurse; [a, b] gives
                // 31*(31+h(a))+h(b).
                result = 31 * result + (element == null ? 0 : safeHashCode(element));
            }

            return result;
        }
    }

    public boolean safeEquals(Object foo, Object bar) {
        if (foo == bar) {
            return true;
        }
        if (foo != null && bar != null && foo.getClass() == bar.getClass() && containsKey(foo.getClass())) {
            return get(foo.getClass()).eq(foo, bar);
        }

        // SynthBorder instances are always considered equal
        if (foo != null) {
            // This check runs before bar is looked at, so it holds even for a null or differently
            // typed bar.
            if ("SynthBorder".equals(foo.getClass().getSimpleName()))
                return true;
        }

        return TypeUtilities.equals(foo, bar);
    }

    /**
     * Hook that subclasses override so lookups consult other tables too.
     */
    protected EqualityDelegate get(Class<?> key) {
        return equalityDelegates.get(key);
    }

    protected boolean containsKey(Class<?> key) {
        return equalityDelegates.containsKey(key);
    }
}
