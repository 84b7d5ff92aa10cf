// Stand-in for com.palantir.ptoss.cinch.core.DefaultBindableModel (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of bindable models: keeps the bindings and tells each of them when a subclass calls
 * {@link #update()}.
 */
public class DefaultBindableModel implements BindableModel {
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();

    @Override
    public void bind(Binding toBind) {
        if (toBind != null && !bindings.contains(toBind)) {
            bindings.add(toBind);
        }
    }

    @Override
    public void unbind(Binding toUnbind) {
        bindings.remove(toUnbind);
    }

    @Override
    public void update() {
        for (Binding binding : bindings) {
            binding.update();
        }
    }
}
