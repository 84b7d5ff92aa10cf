// Part of the stand-in for the commercial SQL query builder's metadata (com.adbs.ast, no registry serves it): the update bracket of metadata objects.
package com.adbs.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of database metadata whose changes may be bracketed by {@link #beginUpdate()} and
 * {@link #endUpdate()}: its listeners are told once, when the outermost bracket ends (or at once,
 * for a change outside any bracket).
 */
public abstract class MetadataObject {

    private final List<Runnable> changeListeners = new ArrayList<>();
    private int updates;
    private boolean changed;

    public void beginUpdate() {
        updates++;
    }

    public void endUpdate() {
        if (updates > 0 && --updates == 0 && changed) {
            changed = false;
            fireChanged();
        }
    }

    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    /**
     * Records a change, told to the listeners now or when the update ends.
     */
    protected void changed() {
        if (updates > 0) {
            changed = true;
        } else {
            fireChanged();
        }
    }

    private void fireChanged() {
        for (Runnable l : new ArrayList<>(changeListeners)) {
            l.run();
        }
    }
}
