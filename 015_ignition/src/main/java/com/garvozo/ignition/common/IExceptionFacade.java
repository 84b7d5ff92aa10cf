package com.garvozo.ignition.common;

/**
 * Implemented by exceptions that stand in for an exception of another type, typically one thrown on the other side
 * of a gateway connection whose class is not available here. Formatting code asks the facade about the original
 * type instead of reflecting on the facade's own class.
 */
public interface IExceptionFacade {

    /**
     * @return the fully qualified class name of the exception this one stands in for
     */
    String getOriginalClassname();

    /**
     * @return true if the original exception type declares its own {@code toString()}, in which case its text is
     * shown as is
     */
    boolean originalTypeOverridesToString();
}
