/*
 * create pairs a property name with a function that produces the changed config;
 * ReferencePropertyBuilder uses it for the updater it returns on a match.
 */
package com.garvozo.ignition.gateway.config;

import java.util.function.BiFunction;

/**
 * Updates a config so that its reference points to a new reference name.
 */
public interface ReferenceUpdater<C> {

    String propertyName();

    C update(C original, String newReferenceName);

    static <T> ReferenceUpdater<T> create(String propertyName, BiFunction<T, String, T> change) {
        return new ReferenceUpdater<>() {
            @Override
            public String propertyName() {
                return propertyName;
            }

            @Override
            public T update(T original, String newReferenceName) {
                // Whether original is changed in place or copied depends entirely on the supplied
                // function.
                return change.apply(original, newReferenceName);
            }
        };
    }

}
