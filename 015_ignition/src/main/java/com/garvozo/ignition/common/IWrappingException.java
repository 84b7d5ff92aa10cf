package com.garvozo.ignition.common;

/**
 * Marker for exceptions that only wrap another exception (their cause) and add nothing of their own. Compact stack
 * traces skip them and show the wrapped exception instead.
 */
public interface IWrappingException {
}
