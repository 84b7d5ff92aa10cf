package com.garvozo.ignition.common;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Carries an exception to the other side of a gateway connection, where its own class may not
 * exist: it keeps the original class name, message, stack trace and chain of causes, and
 * serializes with classes of the platform only.
 */
public class GenericTransferrableException extends Exception implements IExceptionFacade {

    private static final long serialVersionUID = 1L;

    private final String originalClassname;
    private final boolean originalOverridesToString;
    private final String originalToString;

    private GenericTransferrableException(Throwable original, String originalClassname,
                                          boolean originalOverridesToString, GenericTransferrableException cause) {
        // The cause is the converted chain, not the original, so no class of the original chain is
        // serialized.
        super(original.getMessage(), cause);
        this.originalClassname = originalClassname;
        this.originalOverridesToString = originalOverridesToString;
        // Captured here because toString below returns this text, and the original's own
        // formatting may depend on its class.
        this.originalToString = original.toString();
        // Keeps the frames of where the original was thrown, not of where this copy was built.
        setStackTrace(original.getStackTrace());
    }

    /**
     * @return a copy of the exception and its causes that can be sent anywhere; an instance of this
     * class is returned as it is.
     */
    public static GenericTransferrableException createFrom(Throwable t) {
        // An identity map, so distinct causes that are equal() are each converted, and a chain
        // that loops back stops instead of recursing forever.
        return createFrom(t, new IdentityHashMap<>());
    }

    private static GenericTransferrableException createFrom(Throwable t, Map<Throwable, Boolean> seen) {
        if (t instanceof GenericTransferrableException g) {
            return g;
        }
        seen.put(t, Boolean.TRUE);
        Throwable cause = t.getCause();
        GenericTransferrableException transferredCause =
            (cause == null || seen.containsKey(cause)) ? null : createFrom(cause, seen);

        String classname;
        boolean overridesToString;
        // A facade already stands for another type, so its recorded name is used instead of its
        // own class.
        if (t instanceof IExceptionFacade facade) {
            classname = facade.getOriginalClassname();
            overridesToString = facade.originalTypeOverridesToString();
        } else {
            classname = t.getClass().getName();
            overridesToString = declaresToString(t.getClass());
        }
        return new GenericTransferrableException(t, classname, overridesToString, transferredCause);
    }

    private static boolean declaresToString(Class<?> type) {
        try {
            Method m = type.getMethod("toString");
            // getMethod always finds toString, so what matters is the declaring class: a
            // declaration below Throwable counts as an override.
            return m.getDeclaringClass() != Throwable.class && m.getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public String getOriginalClassname() {
        return originalClassname;
    }

    @Override
    public boolean originalTypeOverridesToString() {
        return originalOverridesToString;
    }

    /**
     * The text the original exception gave, e.g. "java.sql.SQLException: Connection refused".
     */
    @Override
    public String toString() {
        return originalToString;
    }
}
