package com.garvozo.ignition.designer.location;

/**
 * Interface that can be implemented by objects which are capable of self-locating a sub-element described by a
 * {@link Location}.
 */
@FunctionalInterface
public interface Locatable {

    /**
     * Self-locate the given subcomponent within this locatable component.
     * Implementations may hand off to child components by calling {@link #forward(Object, Location)}.
     *
     * @param location Details identifying the component
     */
    void locate(Location location);

    /**
     * Passes the location on to the given object if it is {@link Locatable}; otherwise does nothing.
     */
    static void forward(Object o, Location location) {
        // A null object fails the instanceof test, so forwarding to an absent child does nothing
        // instead of throwing.
        if (o instanceof Locatable l) {
            l.locate(location);
        }
    }

}
