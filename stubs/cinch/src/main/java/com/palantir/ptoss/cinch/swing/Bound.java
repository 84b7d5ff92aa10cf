// Stand-in for com.palantir.ptoss.cinch.swing.Bound (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.swing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the value of a component field to a model property named by {@link #to()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bound {

    /**
     * @return the property, "model.property" or "property"
     */
    String to();

    /**
     * Shared parts of the wiring of bound components.
     */
    class Wiring {
        /** Where wiring and bindings report their errors. */
        public static final Logger logger = LoggerFactory.getLogger(Bound.class);

        private Wiring() {
        }
    }
}
