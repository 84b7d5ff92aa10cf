// Stand-in for com.palantir.ptoss.cinch.core.Binding (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

/**
 * Something bound to a model, told each time the model changes.
 */
public interface Binding {
    /**
     * Called when the model changed.
     *
     * @param changed the parts that changed; empty when the whole model may have changed
     */
    <T extends Enum<?> & ModelUpdate> void update(T... changed);
}
