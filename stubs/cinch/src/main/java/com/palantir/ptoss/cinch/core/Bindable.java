// Stand-in for com.palantir.ptoss.cinch.core.Bindable (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose fields carry binding annotations, wired by {@link Bindings#bind(Object)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bindable {
}
