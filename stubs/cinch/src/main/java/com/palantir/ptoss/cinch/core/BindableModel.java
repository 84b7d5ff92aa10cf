// Stand-in for com.palantir.ptoss.cinch.core.BindableModel (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

/**
 * A model whose bindings are told when it changes.
 */
public interface BindableModel {
    void bind(Binding toBind);

    void unbind(Binding toUnbind);

    /** Tells every binding that the model changed. */
    void update();
}
