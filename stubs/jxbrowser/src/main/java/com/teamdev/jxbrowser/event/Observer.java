// Stand-in for the engine's event observer.
package com.teamdev.jxbrowser.event;

/**
 * Receives the events of one type that an engine object delivers.
 */
@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
